/*
 * A read-only holder: nothing in the class assigns a field and it has only getters, so every value
 * comes from whatever fills the fields. Strings that are never filled read as null, and
 * TotalNumberRatings reads as 0.
 */
package dk.solrato.nm.commoncode.model;

/**
 * A craftsman's company details, as MAPI's GetSupplierFull gives them.
 */
public class CompleteSupplierModel
{
	private int TotalNumberRatings;
	
	private String Name;
	private String Cvr;
	private String Address;
	private String Zipcode;
	private String City;
	private String Email;
	private String Telephone;
	
	public String getName()
	{
		return Name;
	}
	
	public String getCvr()
	{
		return Cvr;
	}
	
	public String getAddress()
	{
		return Address;
	}
	
	public String getZipcode()
	{
		return Zipcode;
	}
	
	public String getCity()
	{
		return City;
	}
	
	public String getEmail()
	{
		return Email;
	}
	
	public String getTelephone()
	{
		return Telephone;
	}
	
	public int getTotalNumberRatings()
	{
		return TotalNumberRatings;
	}
}
