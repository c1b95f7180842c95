package dk.solrato.nm.commoncode.model;

/**
 * One stored change of an assignment, waiting to be sent to MAPI.
 */
public class SynchronizationCommand
{
	private AssignmentChangeType Type;
	private AssignmentFieldType Field;
	
	private String Value;
	
	public SynchronizationCommand(AssignmentChangeType type, AssignmentFieldType field, String value)
	{
		Type = type;
		Field = field;
		Value = value;
	}
	
	public AssignmentChangeType getType()
	{
		return Type;
	}
	
	public AssignmentFieldType getField()
	{
		return Field;
	}
	
	public String getValue()
	{
		return Value;
	}
}
