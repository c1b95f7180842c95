package dk.solrato.nm.commoncode.model;

/**
 * MAPI's answer to a rating: the rating it stored, or the error why it did not.
 */
public class RateSupplierModel
{
	private int Rating;
	
	private boolean JobDone;
	
	private String Comment;
	
	private String Error;
	
	public String getError()
	{
		return Error;
	}
}
