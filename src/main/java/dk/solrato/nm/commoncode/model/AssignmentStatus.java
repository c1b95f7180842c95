/*
 * The states an assignment can be in; AssignmentModel parcels them by constant name.
 */
package dk.solrato.nm.commoncode.model;

public enum AssignmentStatus
{
	New,
	Processing,
	Closed,
	Pending,
	MadeOffer,
	Rejected,
	WonAssignment
}
