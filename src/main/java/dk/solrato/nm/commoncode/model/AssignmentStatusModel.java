/*
 * Plain holder for a status text and a next action date, both strings left null until set;
 * StatusFragment only checks that an instance came back.
 */
package dk.solrato.nm.commoncode.model;

public class AssignmentStatusModel 
{
	private String Text;
	private String NextActionDate;
	
	public String getText() 
    {
	    return Text;
    }
	
	public void setText(String text) 
    {
	    Text = text;
    }
	
	public String getNextActionDate() 
    {
	    return NextActionDate;
    }
	
	public void setNextActionDate(String nextActionDate) 
    {
	    NextActionDate = nextActionDate;
    }
}
