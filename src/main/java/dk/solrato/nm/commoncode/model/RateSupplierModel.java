package dk.solrato.nm.commoncode.model;

/**
 * MAPI's answer to a rating: the rating it stored.
 */
public class RateSupplierModel
{
	private int Rating;
	
	private boolean JobDone;
	
	private String Comment;
}
