package dk.solrato.nm.commoncode.model;

/**
 * One of a craftsman's top ratings: its title, the rater's name, the comment and the stars.
 */
public class RatingViewModel
{
	private float Rating;
	
	private String Title;
	private String Name;
	private String Text;
	
	public String getTitle()
	{
		return Title;
	}
	
	public String getName()
	{
		return Name;
	}
	
	public String getText()
	{
		return Text;
	}
	
	public float getRating()
	{
		return Rating;
	}
}
