package dk.solrato.nm.commoncode.model;

import android.content.Context;
import android.widget.ListView;

/**
 * A page of the main screen: the list of one group of assignments.
 */
public class TypedListView extends ListView
{
	private AssignmentListType Name;
	
	public TypedListView(Context context, AssignmentListType name)
	{
		super(context);
		Name = name;
	}
	
	public AssignmentListType getName()
	{
		return Name;
	}
}
