package dk.solrato.nm.commoncode.model;

/**
 * MAPI's answer to a change. After CommitNewAssignment it also holds the new assignment's ids.
 */
public class SynchronizationResult
{
	private boolean IsSuccess;
	
	private int ExternalId;
	
	private String DisplayId;
	
	public boolean getIsSuccess()
	{
		return IsSuccess;
	}
	
	public int getExternalId()
	{
		return ExternalId;
	}
	
	public String getDisplayId()
	{
		return DisplayId;
	}
}
