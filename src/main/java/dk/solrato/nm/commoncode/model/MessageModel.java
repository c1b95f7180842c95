/*
 * Holds one message's id, owner type, type, creation date and text, with no validation. The
 * constants below are short codes of the same type as Type, but setType accepts any short, not
 * only these.
 */
package dk.solrato.nm.commoncode.model;

public class MessageModel 
{
	/**
	 * Codes 0 to 5, named for added text, added or removed pictures and notes, and status changes.
	 */
	public static final short TextMessageAdded = 0;
	public static final short PictureAdded = 1;
	public static final short PictureRemoved = 2;
	public static final short NoteAdded = 3;
	public static final short NoteRemoved = 4;
	public static final short StatusChanged = 5;
	
	private int MessageId;
	
	private short OwnerType;
	private short Type;
	
	private String CreatedDate;
	
	private String Text;
	
	public int getId()
    {
	    return MessageId;
    }
	
	public void setId(int id)
    {
	    MessageId = id;
    }
	
	public String getText()
    {
	    return Text;
    }
	
	public void setText(String text)
    {
	    Text = text;
    }
	
	public short getType()
    {
	    return Type;
    }
	
	public void setType(short type)
    {
	    Type = type;
    }
	
	public short getOwnerType()
    {
	    return OwnerType;
    }
	
	public void setOwnerType(short ownerType)
    {
	    OwnerType = ownerType;
    }
	
	public String getCreatedDate()
    {
	    return CreatedDate;
    }
	
	public void setCreatedDate(String createdDate)
    {
	    CreatedDate = createdDate;
    }
}
