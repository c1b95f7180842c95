package dk.solrato.nm.commoncode.model;

/**
 * Kind of change made to an assignment.
 */
public enum AssignmentChangeType
{
	Created,         //New created assignment
	Updated,         //Change to data on assignment, i.e. message, picture, updated status and so on.
	Deleted          //Deleted assignment.
}
