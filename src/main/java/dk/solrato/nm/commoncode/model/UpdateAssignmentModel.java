/*
 * Keeps an assignment's title, description, reminder and user note as plain strings, each stored
 * exactly as its setter receives it, null included.
 */
package dk.solrato.nm.commoncode.model;

/**
 * The values an assignment was saved with.
 */
public class UpdateAssignmentModel
{
	private String Title;
	private String Description;
	private String Reminder;
	private String UserNote;
	
	public void setTitle(String title)
	{
		Title = title;
	}
	
	public void setDescription(String description)
	{
		Description = description;
	}
	
	public void setReminder(String reminder)
	{
		Reminder = reminder;
	}
	
	public void setUserNote(String userNote)
	{
		UserNote = userNote;
	}
}
