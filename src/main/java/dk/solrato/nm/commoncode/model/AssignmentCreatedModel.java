package dk.solrato.nm.commoncode.model;

/**
 * Login result that also carries an assignment id.
 */
public class AssignmentCreatedModel extends LoginResult
{
	/**
	 * Null until setAssignmentId is called. The constructor never sets it.
	 */
	private String assignmentId;
	
	public AssignmentCreatedModel(String userId, String userType)
	{
		super(userId, userType);
	}

	public String getAssignmentId()
	{
		return assignmentId;
	}
	
	public void setAssignmentId(String id)
	{
		assignmentId = id;
	}
}
