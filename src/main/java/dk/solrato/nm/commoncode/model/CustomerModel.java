/*
 * Holds a customer's contact details plus two internal ids, and can be written into a Parcel,
 * which is how AssignmentModel carries its Customer. The Parcel constructor reads the ids and then
 * the six strings in the same order writeToParcel writes them. That order also matches the
 * parameters of the full constructor.
 */
package dk.solrato.nm.commoncode.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomerModel implements Parcelable 
{
	private int InternalId;
	private int InternalAssignmentId;
	
    private String Address;
    private String City;
    private String Email;
    private String Name;
	private String Telephone;
    private String Zipcode;
   
    public CustomerModel()
    {
    	// The no-argument constructor marks InternalId as -1 and leaves InternalAssignmentId at 0;
    	// every string starts empty rather than null.
    	InternalId = -1;
    	
    	Name = "";
    	Address = "";
        Zipcode = "";
        City = "";
        Email = "";
        Telephone = "";
    }
    
	/**
	 * The parameters follow the parcel order, with zipcode before city; the first one sets
	 * InternalId.
	 */
	public CustomerModel(
			int id, 
			int internalAssignmentId, 
			String name, 
			String address, 
			String zipcode, 
			String city, 
			String email, 
			String telephone)
	{
		InternalId = id;
		InternalAssignmentId = internalAssignmentId;
		
		Name = name;
        Address = address;
        Zipcode = zipcode;
        City = city;
        Email = email;
        Telephone = telephone;
	}
	
	/**
	 * Must read in the order writeToParcel writes. Swapping two reads mixes up fields of the same
	 * type without any error, for example Zipcode and City.
	 */
	private CustomerModel(Parcel in)
	{
		InternalId = in.readInt();
		InternalAssignmentId = in.readInt();
		
        Name = in.readString();
        Address = in.readString();
        Zipcode = in.readString();
        City = in.readString();
        Email = in.readString();
        Telephone = in.readString();
	}
	
	public void setInternalId(int id)
	{
		InternalId = id;
	}
	
	public final int getInternalId()
	{
		return InternalId;
	}
	
	public void setInternalAssignmentId(int id)
	{
		InternalAssignmentId = id;
	}
	
	public final int getInternalAssignmentId()
	{
		return InternalAssignmentId;
	}

    public String getAddress() 
    {
        return Address;
    }

    public String getCity() 
    {
        return City;
    }

    public String getEmail() 
    {
        return Email;
    }

    public String getName() 
    {
        return Name;
    }

    public String getTelephone() 
    {
        return Telephone;
    }
    
    public String getZipcode() 
    {
        return Zipcode;
    }

    public void setAddress(String adresse) 
    {
        Address = adresse;
    }

    public void setCity(String by) 
    {
        City = by;
    }

    public void setEmail(String email) 
    {
        Email = email;
    }

    public void setName(String navn) 
    {
        Name = navn;
    }

    public void setTelephone(String telefon) 
    {
        Telephone = telefon;
    }

    public void setZipcode(String postnummer) 
    {
        Zipcode = postnummer;
    }

	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) 
	{
		// The two ints go first, then Name, Address, Zipcode, City, Email and Telephone, as the
		// Parcel constructor expects.
		out.writeInt(InternalId);
		out.writeInt(InternalAssignmentId);
		
        out.writeString(Name);
        out.writeString(Address);
        out.writeString(Zipcode);
        out.writeString(City);
        out.writeString(Email);
        out.writeString(Telephone);
    }

	/**
	 * CREATOR is the field Android looks up when AssignmentModel calls readParcelable with this
	 * class's loader.
	 */
	public static final Parcelable.Creator<CustomerModel> CREATOR
            = new Parcelable.Creator<CustomerModel>() 
	{
        public CustomerModel createFromParcel(Parcel in) 
        {
            return new CustomerModel(in);
        }
    
        public CustomerModel[] newArray(int size) 
        {
            return new CustomerModel[size];
        }
    };
}
