package dk.solrato.nm.commoncode.model;

/**
 * The number of unseen changes of one kind. The names of PushType are the types that
 * ServiceWrapper.updatePushChanges sends.
 */
public class PushChangesModel
{
	public enum PushType
	{
		Status,
		Picture,
		Dialog,
		Offer
	}
	
	private PushType Type;
	
	private int Count;
	
	PushChangesModel(PushType type, int count)
	{
		Type = type;
		Count = count;
	}
	
	public PushType getType()
	{
		return Type;
	}
	
	public int getCount()
	{
		return Count;
	}
	
	public void setCount(int count)
	{
		Count = count;
	}
}
