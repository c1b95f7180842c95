package dk.solrato.nm.commoncode.model;

/**
 * A craftsman found for the customer's assignment, as the overview lists him.
 */
public class StatusSupplierModel
{
	private int Id;
	
	private float AverageRating;
	
	private boolean IsAppUser;
	
	private String Name;
	private String FoundDate;
	
	public int getId()
	{
		return Id;
	}
	
	public String getName()
	{
		return Name;
	}
	
	public float getAverageRating()
	{
		return AverageRating;
	}
	
	public String getFoundDate()
	{
		return FoundDate;
	}
	
	public boolean isIsAppUser()
	{
		return IsAppUser;
	}
}
