package dk.solrato.nm.commoncode.model;

/**
 * Kinds of field an assignment holds, one per constant.
 */
public enum AssignmentFieldType
{
	Title,           //The field to hold the title.
	Description,     //The field to hold the description.
	Note,            //The field to hold the note.
	Picture,         //The fields that holds pictures.
	Message,         //The field that holds messages.
	Status,          //The field that holds the status of the assignment.
	NewAssignment,   //The field to hold new assignment.
	Reminder         //The field to hold the reminder.
}
