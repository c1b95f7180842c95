/*
 * Carries one assignment's data and lets it pass between Android components as a Parcelable. The
 * private Parcel constructor must read fields in exactly the order writeToParcel writes them, so a
 * new field has to go in at the same position in both. Status crosses the parcel as its enum
 * constant name and is restored by setStatusFromString. The public constructor fills most strings
 * with empty text and creates an empty customer and an empty picture list, while the Parcel
 * constructor holds only what it reads.
 */
package dk.solrato.nm.commoncode.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import dk.solrato.nm.commoncode.util.Strings;

import java.util.ArrayList;

public class AssignmentModel implements Parcelable 
{
	private static final String Tag = AssignmentModel.class.getSimpleName();
	
	/**
	 * The external id, reached through getExternalId and setExternalId; InternalId is kept
	 * separately.
	 */
	private int Id;
	private int InternalId;
	
	private boolean IsLocal = false;
	private boolean IsExternal;
	
	private AssignmentStatus Status;
	
	private String DisplayId;
	private String Name;
	private String Description;
	private String UserNote;
	private String AccessDate;
	private String CreateDate;
	private String InternalDescription;
	private String InternalStatus;
	private String Reminder;
	
	private ArrayList<PictureModel> Pictures;
	
	private CustomerModel Customer;

	public AssignmentModel()
	{
	    Id = 0;
		// A new assignment starts as Closed; DisplayId, Reminder, InternalId and IsExternal keep
		// Java defaults (null, 0, false).
		Status = AssignmentStatus.Closed;
		Name = "";
		Description = "";
		AccessDate = "";
		CreateDate = "";
		UserNote = "";
		Customer = new CustomerModel();
		Pictures = new ArrayList<PictureModel>();
		InternalDescription = "";
		InternalStatus = "";
	}
	
	private AssignmentModel(Parcel in)
	{
		Id = in.readInt();
		InternalId = in.readInt();
		
		// Booleans travel as ints, 1 for true and 0 for false; IsExternal at the end uses the same
		// encoding.
		IsLocal = (in.readInt() == 1);
		
		DisplayId = in.readString();
		
		// A written status of "null" or any other unknown name makes setStatusFromString throw.
		// The error is only logged, and Status stays null because this constructor never sets a
		// default.
		try
        {
			setStatusFromString(in.readString());
        }
        catch(Exception ex)
        {
        	Log.e(Tag, "Error ocurred during deserialization.", ex);
        }
		
		Name = in.readString();
		Description = in.readString();
		UserNote = in.readString();
        
		AccessDate = in.readString();
		
        CreateDate = in.readString();
        
        Reminder = in.readString();
        
        // Reads the customer with CustomerModel's class loader, matching the writeParcelable call
        // in writeToParcel.
        Customer = in.readParcelable(CustomerModel.class.getClassLoader());
        
        Pictures = new ArrayList<PictureModel>();
        
        // Fills a fresh list through PictureModel.CREATOR, the counterpart of writeTypedList in
        // writeToParcel.
        in.readTypedList(Pictures, PictureModel.CREATOR);         

        InternalDescription = in.readString();
        InternalStatus = in.readString();
        
        IsExternal = (in.readInt() == 1);
	}
	
	/**
	 * Matches s exactly against each constant's name, so "Closed" gives Closed but "closed"
	 * throws; a null s throws NullPointerException from equals.
	 */
	public void setStatusFromString(String s) throws Exception
	{
		if(s.equals(String.valueOf(AssignmentStatus.New)))
			Status = AssignmentStatus.New;
		else if(s.equals(String.valueOf(AssignmentStatus.Closed)))
			Status = AssignmentStatus.Closed;
		else if(s.equals(String.valueOf(AssignmentStatus.Pending)))
			Status = AssignmentStatus.Pending;
		else if(s.equals(String.valueOf(AssignmentStatus.Processing)))
			Status = AssignmentStatus.Processing;
		else if(s.equals(String.valueOf(AssignmentStatus.MadeOffer)))
			Status = AssignmentStatus.MadeOffer;
		else if(s.equals(String.valueOf(AssignmentStatus.Rejected)))
			Status = AssignmentStatus.Rejected;
		else if(s.equals(String.valueOf(AssignmentStatus.WonAssignment)))
			Status = AssignmentStatus.WonAssignment;
		else
			throw new Exception("Unknown status.");
	}

	public int getInternalId()
	{
		return InternalId;
	}

	public void setInternalId(int id)
	{
		InternalId = id;
	}

	public boolean getIsLocal()
	{
		return IsLocal;
	}

	public void setIsLocal(boolean isLocal)
	{
		IsLocal = isLocal;
	}
	
	public boolean getIsExternal()
	{
		return IsExternal;
	}

	public void setIsExternal(boolean isExternal)
	{
		IsExternal = isExternal;
	}
	
	/**
	 * Returns an empty string whenever Strings.isNullOrEmpty holds for Reminder, so the public
	 * constructor's unset Reminder reaches callers as empty text rather than null.
	 */
	public final String getReminder() 
    {
		if(Strings.isNullOrEmpty(Reminder))
			return "";
		else
			return Reminder;
    }

	public void setReminder(String rem) 
    {
		Reminder = rem;
    }

	public final String getUserNote()
	{
		return UserNote;
	}

	public void setUserNote(String note)
	{
		UserNote = note;
	}

	/**
	 * Uses the same empty-string fallback as getReminder.
	 */
	public String getAccessDate()
	{
		if(Strings.isNullOrEmpty(AccessDate))
		   return "";
		else
		   return AccessDate;
	}

	public String getCreateDate() 
	{
	    return CreateDate;
	}

	public void setCreateDate(String createDate) 
	{
	    CreateDate = createDate;
	}

	public CustomerModel getCustomer()
	{
		return Customer;
	}

	public String getDescription()
	{
		return Description;
	}
	
	public String getDisplayId()
	{
		return DisplayId;
	}
	
	public int getExternalId()
	{
		return Id;
	}

	public String getInternalDescription()
	{
		return InternalDescription;
	}

	public String getInternalStatus()
	{
		return InternalStatus;
	}

	public String getName()
	{
		return Name;
	}

	/**
	 * Returns the stored list itself, so callers that change it change this model.
	 */
	public ArrayList<PictureModel> getPictures()
	{
		return Pictures;
	}

	public AssignmentStatus getStatus()
	{
		return Status;
	}

	public void setAccessDate(String adgangsDato)
	{
		AccessDate = adgangsDato;
	}

	public void setCustomer(CustomerModel kunde)
	{
		Customer = kunde;
	}

	public void setDescription(String beskrivelse)
	{
		Description = beskrivelse;
	}
	
	public void setDisplayId(String id)
	{
		DisplayId = id;
	}
	
	public void setExternalId(int id)
	{
		Id = id;
	}

	public void setInternalDescription(String byggestartBeskrivelse)
	{
		InternalDescription = byggestartBeskrivelse;
	}

	public void setInternalStatus(String internStatus)
	{
		InternalStatus = internStatus;
	}

	public void setName(String overskrift)
	{
		Name = overskrift;
	}

	public void setPictures(ArrayList<PictureModel> billeder)
	{
		Pictures = billeder;
	}

	public void setStatus(AssignmentStatus status)
	{
		Status = status;
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) 
	{
		// This order is the wire format read by the Parcel constructor; reordering either side
		// shifts every later field.
		out.writeInt(Id);
		out.writeInt(InternalId);
		
		out.writeInt(IsLocal ? 1 : 0);
		
		out.writeString(DisplayId);
		// Writes the constant's name, or the text "null" when Status is unset.
		out.writeString(String.valueOf(Status));
        out.writeString(Name);
        out.writeString(Description);
        out.writeString(UserNote);
		out.writeString(AccessDate);
        out.writeString(CreateDate);            
        out.writeString(Reminder);            
        out.writeParcelable(Customer, flags);
        out.writeTypedList(Pictures);
        out.writeString(InternalDescription);
        out.writeString(InternalStatus);
        out.writeInt(IsExternal ? 1 : 0);
    }

	public static final Parcelable.Creator<AssignmentModel> CREATOR
	        = new Parcelable.Creator<AssignmentModel>() 
	{
	    public AssignmentModel createFromParcel(Parcel in) 
	    {
	    	return new AssignmentModel(in);
	    }
	
	    public AssignmentModel[] newArray(int size) 
	    {
	        return new AssignmentModel[size];
	    }
	};
}
