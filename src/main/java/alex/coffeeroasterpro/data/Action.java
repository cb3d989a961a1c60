package alex.coffeeroasterpro.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One step of a roast. Parcels and database rows both carry its fields in a fixed order.
 */
public class Action
   implements Parcelable
{
      
  // values
  private int id;
  private String name;
  private int position;
  private int rank;
  private int alarmSeconds;
  private String note;
  private int heat, fan;
  
  // gui
  private boolean enabled;
  
  
  public Action()
  {
    
  }
  
  
  public int getId()
  {
    return id;
  }
  
  public int describeContents()
  {
    return 0;
  }
  

  public String getName()
  {
    return name;
  }
  
  
  public int getPosition()
  {
    return position;
  }
  
  
  public int getHeat()
  {
    return heat;
  }
  
  
  public int getFan()
  {
    return fan;
  }
  
  
  public boolean isEnabled()
  {
    return enabled;
  }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeString(name);
    dest.writeInt(position);
    dest.writeInt(rank);
    dest.writeInt(alarmSeconds);
    dest.writeString(note);
    dest.writeInt(heat);		
    dest.writeInt(fan);		
	}  
	
	
	public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
		
		@Override
		public Action[] newArray(int size) {
			return new Action[size];
		}
		
		@Override
		public Action createFromParcel(Parcel source) {
			return new Action(source);
		}
	};	
	
	
	public static String SEPARATOR = "#!#";
	
	/**
	 * Packs name, heat and fan into one column. For example, "Dry" with heat 5 and fan 3 gives
	 * "Dry#!#5#!#3".
	 */
	public String serialize()
	{
		return name + SEPARATOR + heat + SEPARATOR + fan;
	}


	/**
	 * Reads these columns in order: 0 id, 1 the serialized name/heat/fan, 2 position, 3 rank, 4
	 * alarm seconds, 5 note.
	 */
	public Action(Cursor data) 
	{
    id = data.getInt(0);
		String[] sparr = data.getString(1).split(SEPARATOR);
    name = sparr[0];
    
    // A value with other than three parts, such as a plain name or a name that itself contains
    // SEPARATOR, keeps heat and fan at 0. The name is still taken from the first part.
    if (sparr.length != 3)
    {
      heat = 0;
      fan = 0;
    }
    else
    {
  		// If either number fails to parse, both heat and fan are reset to 0.
  		try {
        heat = Integer.parseInt(sparr[1]);
        fan = Integer.parseInt(sparr[2]);
  		} 
      catch (Exception ex)
      {
        heat = 0;
        fan = 0;
      }
    }
    
    position = data.getInt(2);
    rank = data.getInt(3);
    alarmSeconds = data.getInt(4);
    note = data.getString(5);

    // Rows loaded from the cursor always start with the GUI flag off.
    enabled = false;
	}
  
  
  public int getAlarmSeconds()
  {
    return alarmSeconds;
  }
  
  
  public void setRank(int r)
  {
    rank = r;
  }
  
  
  public int getRank()
  {
    return rank;
  }


  /**
   * For example, position 2, name "Charge" and alarm 30 give "2: Charge (alarm after 30 seconds)".
   * An alarm of 0 or less adds no hint.
   */
  public String formatLabel(boolean html, boolean includePosition)
  {
    // Optional position prefix, then name and alarm hint
    String result = (includePosition ? position + ": " : "");
    result += name;
    if (alarmSeconds > 0)
      result += " (alarm after " + alarmSeconds + " seconds)";
    return result;
  }
  
  
  public String getLabel(boolean html)
  {
    return formatLabel(html, true);
  }


  public Action(Parcel source)
  {
    id = source.readInt();
    name = source.readString();
    position = source.readInt();
    rank = source.readInt();
    alarmSeconds = source.readInt();
    note = source.readString();
    heat = source.readInt();
    fan = source.readInt();
  }


  public void setPosition(int i)
  {
    position = i;
  }


  public void setName(String string)
  {
    name = string;
  }


  public void setHeat(int h)
  {
    heat = h;
  }


  public void setFan(int f)
  {
    fan = f;
  }


  public void setAlarmSeconds(int i)
  {
    alarmSeconds = i;
  }


  public void setEnabled(boolean b)
  {
    enabled = b;
  }
}
