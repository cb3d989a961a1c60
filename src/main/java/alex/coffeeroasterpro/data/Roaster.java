/*
 * Holds a roaster's name, model, create date and notes, loaded from a cursor or a Parcel.
 * formatDescription joins the non-empty parts into one line.
 */
package alex.coffeeroasterpro.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class Roaster 
   implements Parcelable
{	
	
  // values
  private String name;
  private String model;
  private String createDate;
  private String notes;


  public Roaster()
  {
  }


	@Override
	public int describeContents() { 
		return 0; 
  }
	
  
	/**
	 * The order name, model, create date, notes must match Roaster(Parcel), and no id is carried.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(name);
    dest.writeString(model);
    dest.writeString(createDate);
    dest.writeString(notes);
	}  


	public static final Parcelable.Creator<Roaster> CREATOR = new Parcelable.Creator<Roaster>() {
		
		@Override
		public Roaster[] newArray(int size) {
			return new Roaster[size];
		}
		
		@Override
		public Roaster createFromParcel(Parcel source) {
			return new Roaster(source);
		}
	};  
	
	
  /**
   * Column 0 is not read. Name, model, create date and notes come from columns 1 to 4.
   */
  public Roaster(Cursor data) 
  {
    name = data.getString(1);
    model = data.getString(2);
    createDate = data.getString(3);
    notes = data.getString(4);
  }
  
  
  public String getModel()
  {
    return model;
  }
  
  
  public String getName()
  {
    return name;
  }


  public String getNotes()
  {
    return notes;
  }


  public Roaster(Parcel source)
  {
    name = source.readString();
    model = source.readString();
    createDate = source.readString();
    notes = source.readString();
  }


  public void setNotes(String string)
  {
    notes = string;
  }


  public void setName(String string)
  {
    name = string;
  }


  public void setModel(String string)
  {
    model = string;
  }


  /**
   * Model and notes must be non-null, since each is compared with "". Empty ones are left out
   * along with their comma, so name "R1", model "" and notes "small" give "R1, small". The html
   * flag is ignored.
   */
  public String formatDescription(boolean html)
  {
    return name + (model.equals("") ? "" : ", " + model) + (notes.equals("") ? "" : ", " + notes);
  }
}
