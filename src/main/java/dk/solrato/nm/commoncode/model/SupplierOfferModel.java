/*
 * Holds one offer with getters for every field. IsAccepted is the only field with a setter, so
 * deciding an offer changes this model locally and nothing else here.
 */
package dk.solrato.nm.commoncode.model;

/**
 * An offer from a craftsman. IsAccepted is null while the customer has not decided.
 */
public class SupplierOfferModel
{
	private int Id;
	private int SupplierId;
	private int BinaryId;
	
	private double Price;
	
	/**
	 * A boxed Boolean, so callers of isIsAccepted must check for null before unboxing, or a
	 * NullPointerException follows.
	 */
	private Boolean IsAccepted;
	
	private String SupplierName;
	private String Description;
	private String CreateDate;
	private String OfferReadDate;
	
	public int getId()
	{
		return Id;
	}
	
	public int getSupplierId()
	{
		return SupplierId;
	}
	
	public String getSupplierName()
	{
		return SupplierName;
	}
	
	public String getDescription()
	{
		return Description;
	}
	
	public double getPrice()
	{
		return Price;
	}
	
	public String getCreateDate()
	{
		return CreateDate;
	}
	
	public int getBinaryId()
	{
		return BinaryId;
	}
	
	public String getOfferReadDate()
	{
		return OfferReadDate;
	}
	
	public Boolean isIsAccepted()
	{
		return IsAccepted;
	}
	
	public void setIsAccepted(Boolean isAccepted)
	{
		IsAccepted = isAccepted;
	}
}
