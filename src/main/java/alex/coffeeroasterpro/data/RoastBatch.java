/*
 * Holds one roast batch's id, name, date and notes, filled from a cursor or from a Parcel, with
 * setters for name and notes only.
 */
package alex.coffeeroasterpro.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class RoastBatch 
   implements Parcelable
{
        
  // values
  private int id;
  private String date;
  private String name;
  private String notes;


  public RoastBatch()
  {
  }


	@Override
	public int describeContents() { 
		return 0; 
  }
	
  
	/**
	 * The order id, name, date, notes must match RoastBatch(Parcel) exactly.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeString(name);
    dest.writeString(date);
    dest.writeString(notes);
	}  


	public static final Parcelable.Creator<RoastBatch> CREATOR = new Parcelable.Creator<RoastBatch>() {
		
		@Override
		public RoastBatch[] newArray(int size) {
			return new RoastBatch[size];
		}
		
		@Override
		public RoastBatch createFromParcel(Parcel source) {
			return new RoastBatch(source);
		}
	};
  
  
  /**
   * Column order is id, name, date, notes, and the cursor must already be positioned on a row.
   */
  public RoastBatch(Cursor data) 
  {
    id = data.getInt(0);
    name = data.getString(1);
    date = data.getString(2);
    notes = data.getString(3);
  }
  
  
  public int getId()
  {
    return id;
  }
  
  
  public String getName()
  {
    return name;
  }
  
  
  /**
   * The html flag is ignored. A name "Kenya" with date d gives "Kenya (d)", and a null name or
   * date appears as the text "null".
   */
  public CharSequence formatTitle(boolean html)
  {
    // Name followed by date
    return name + " (" + date + ")";
  }

  
  public String getNotes()
  {
    return notes;
  }


  public RoastBatch(Parcel source)
  {
    id = source.readInt();
    name = source.readString();
    date = source.readString();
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
}
