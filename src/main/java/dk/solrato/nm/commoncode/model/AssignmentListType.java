package dk.solrato.nm.commoncode.model;

/**
 * List groups for assignments. The day limit x is not defined here.
 */
public enum AssignmentListType
{
	InProgress,         //The enum represents assignments that are in progress.
	RecentlyClosed,     //The enum represents closed assignments that occurred the last x days.
	Closed              //The enum represents closed assignments that have been closed for longer than x days.	
}
