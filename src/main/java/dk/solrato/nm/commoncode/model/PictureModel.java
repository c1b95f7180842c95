/*
 * Describes one picture with internal and external ids, a local flag, thumbnail and full URLs, an
 * original path, an owner type and an optional thumbnail bitmap, and parcels all of them.
 * AssignmentModel writes its picture list through writeTypedList and rebuilds it with CREATOR. For
 * that reason the field order shared by writeToParcel and the Parcel constructor must stay in
 * step.
 */
package dk.solrato.nm.commoncode.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class PictureModel implements Parcelable
{
	private int InternalId;
	private int InternalAssignmentId;
	/**
	 * The external id, exposed through getExternalId and setExternalId.
	 */
	private int PictureId;
	
	private boolean IsLocal = false;
	
	private String UrlThumbnail;
	private String UrlFull;
	private String OriginalPath;
	
	/**
	 * Exposed through getType and setType rather than through accessors named after the field.
	 */
	private int OwnerType;
	
	private Bitmap Thumbnail;
	
	/**
	 * Leaves every field at its Java default: ids 0, IsLocal false, and strings and bitmap null.
	 */
	public PictureModel()
	{
	}
	
	private PictureModel(Parcel in)
	{
		InternalId = in.readInt();
		InternalAssignmentId = in.readInt();
		PictureId = in.readInt();
		
		IsLocal = (in.readInt() == 1);
		
		UrlThumbnail = in.readString();
		UrlFull = in.readString();
		OriginalPath = in.readString();
		
		OwnerType = in.readInt();
		
		// Rebuilds the bitmap with Bitmap's class loader; a null Thumbnail written by
		// writeParcelable comes back as null.
		Thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
	}
	
	public int getInternalAssignmentId()
	{
		return InternalAssignmentId;
	}

	public void setInternalAssignmentId(int internalAssignmentId)
	{
		InternalAssignmentId = internalAssignmentId;
	}

	public boolean getIsLocal()
	{
		return IsLocal;
	}

	public void setIsLocal(boolean isLocal)
	{
		IsLocal = isLocal;
	}

	public String getUrlThumbnail()
	{
		return UrlThumbnail;
	}

	public void setUrlThumbnail(String urlThumbnail)
	{
		UrlThumbnail = urlThumbnail;
	}

	public String getUrlFull()
	{
		return UrlFull;
	}

	public void setUrlFull(String urlFull)
	{
		UrlFull = urlFull;
	}

	public String getOriginalPath()
	{
		return OriginalPath;
	}

	public void setOriginalPath(String originalPath)
	{
		OriginalPath = originalPath;
	}

	public int getType()
	{
		return OwnerType;
	}

	public void setType(int type)
	{
		OwnerType = type;
	}
	
	public Bitmap getThumbnail()
	{
		return Thumbnail;
	}

	public void setThumbnail(Bitmap b)
	{
		Thumbnail = b;
	}
	
	public int getInternalId()
    {
	    return InternalId;
    }
	
	public void setInternalId(int id)
    {
	    InternalId = id;
    }
		
	public int getExternalId()
    {
	    return PictureId;
    }
	
	public void setExternalId(int id)
    {
	    PictureId = id;
    }
	
	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) 
	{
		// Writes three ints, the local flag as 1 or 0, three strings, the owner type and the
		// bitmap, in the order the Parcel constructor reads them back.
		out.writeInt(InternalId);
		out.writeInt(InternalAssignmentId);
		out.writeInt(PictureId);
		
        out.writeInt(IsLocal ? 1 : 0);
        
        out.writeString(UrlThumbnail);
        out.writeString(UrlFull);
        out.writeString(OriginalPath);

        out.writeInt(OwnerType);

        // Writes the bitmap as a return value, whatever the flags passed in.
        out.writeParcelable(Thumbnail, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	}
	
	public static final Parcelable.Creator<PictureModel> CREATOR = new Parcelable.Creator<PictureModel>() 
	{
	     public PictureModel createFromParcel(Parcel in) 
	     {
	         return new PictureModel(in);
	     }
	
	     public PictureModel[] newArray(int size) 
	     {
	         return new PictureModel[size];
	     }
	};
}
