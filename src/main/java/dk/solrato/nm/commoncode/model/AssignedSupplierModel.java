package dk.solrato.nm.commoncode.model;

/**
 * A craftsman found for an assignment, with the last message of his dialog. LastMessageOwner is
 * the user type (1 or 2) of whoever wrote the last message.
 */
public class AssignedSupplierModel
{
	private int Id;
	private int LastMessageOwner;
	private int MessageCount;
	
	private String Name;
	private String LastMessage;
	private String LastMessageTime;
	
	public int getId()
	{
		return Id;
	}
	
	public String getName()
	{
		return Name;
	}
	
	public String getLastMessage()
	{
		return LastMessage;
	}
	
	public String getLastMessageTime()
	{
		return LastMessageTime;
	}
	
	public int getLastMessageOwner()
	{
		return LastMessageOwner;
	}
	
	public int getMessageCount()
	{
		return MessageCount;
	}
}
