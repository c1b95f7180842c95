package dk.solrato.nm.commoncode.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcelable. The unseen changes of one assignment, per craftsman. The three ints are written
 * first, then each change as its type name and count, and the Parcel constructor reads them back in
 * that same order.
 */
public class PushModel implements Parcelable
{
	private int AssignmentId;
	private int SupplierId;
	private int NumberOfChanges;
	
	private ArrayList<PushChangesModel> PushChanges = new ArrayList<PushChangesModel>();
	
	private PushModel(Parcel in)
	{
		AssignmentId = in.readInt();
		SupplierId = in.readInt();
		NumberOfChanges = in.readInt();
		
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			String type = in.readString();
			PushChanges.add(type == null ? null
					: new PushChangesModel(PushChangesModel.PushType.valueOf(type), in.readInt()));
		}
	}
	
	public int getAssignmentId()
	{
		return AssignmentId;
	}
	
	public int getSupplierId()
	{
		return SupplierId;
	}
	
	public int getNumberOfChanges()
	{
		return NumberOfChanges;
	}
	
	public void setNumberOfChanges(int numberOfChanges)
	{
		NumberOfChanges = numberOfChanges;
	}
	
	public ArrayList<PushChangesModel> getPushChanges()
	{
		return PushChanges;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(AssignmentId);
		out.writeInt(SupplierId);
		out.writeInt(NumberOfChanges);
		
		// A null change, or one of an unknown type, is written as a null type alone.
		out.writeInt(PushChanges == null ? 0 : PushChanges.size());
		if (PushChanges != null) {
			for (PushChangesModel change : PushChanges) {
				if (change == null || change.getType() == null) {
					out.writeString(null);
				} else {
					out.writeString(change.getType().name());
					out.writeInt(change.getCount());
				}
			}
		}
	}
	
	public static final Parcelable.Creator<PushModel> CREATOR = new Parcelable.Creator<PushModel>()
	{
		public PushModel createFromParcel(Parcel in)
		{
			return new PushModel(in);
		}
		
		public PushModel[] newArray(int size)
		{
			return new PushModel[size];
		}
	};
}
