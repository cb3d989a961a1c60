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
  private int mandatory;
  private int alarmSeconds;
  private String createDate;
  private int tempOver, tempUnder;
  
  // gui
  private boolean done;
  
  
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
  
  
  public int getTempOver()
  {
    return tempOver;
  }
  
  
  public int getTempUnder()
  {
    return tempUnder;
  }
  
  
  public boolean isDone()
  {
    return done;
  }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeString(name);
    dest.writeInt(position);
    dest.writeInt(mandatory);
    dest.writeInt(alarmSeconds);
    dest.writeString(createDate);
    dest.writeInt(tempOver);		
    dest.writeInt(tempUnder);		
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
	 * Packs name and the alarm temperatures (over, under) into one column. For example, "Dry" with
	 * 5 and 3 gives "Dry#!#5#!#3".
	 */
	public String serialize()
	{
		return name + SEPARATOR + tempOver + SEPARATOR + tempUnder;
	}


	/**
	 * Reads these columns in order: 0 id, 1 the serialized name/temperatures, 2 position, 3
	 * mandatory, 4 alarm seconds, 5 create date.
	 */
	public Action(Cursor data) 
	{
    id = data.getInt(0);
		String[] sparr = data.getString(1).split(SEPARATOR);
    name = sparr[0];
    
    // A value with other than three parts, such as a plain name or a name that itself contains
    // SEPARATOR, keeps both temperatures at 0. The name is still taken from the first part.
    if (sparr.length != 3)
    {
      tempOver = 0;
      tempUnder = 0;
    }
    else
    {
  		// If either number fails to parse, both temperatures are reset to 0.
  		try {
        tempOver = Integer.parseInt(sparr[1]);
        tempUnder = Integer.parseInt(sparr[2]);
  		} 
      catch (Exception ex)
      {
        tempOver = 0;
        tempUnder = 0;
      }
    }
    
    position = data.getInt(2);
    mandatory = data.getInt(3);
    alarmSeconds = data.getInt(4);
    createDate = data.getString(5);

    // Rows loaded from the cursor always start with the GUI flag off.
    done = false;
	}
  
  
  public int getAlarmSeconds()
  {
    return alarmSeconds;
  }
  
  
  public void setMandatory(int i)
  {
    mandatory = i;
  }
  
  
  public int getMandatory()
  {
    return mandatory;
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
    mandatory = source.readInt();
    alarmSeconds = source.readInt();
    createDate = source.readString();
    tempOver = source.readInt();
    tempUnder = source.readInt();
  }


  public void setPosition(int i)
  {
    position = i;
  }


  public void setName(String string)
  {
    name = string;
  }


  public void setTempOver(int i)
  {
    tempOver = i;
  }


  public void setTempUnder(int i)
  {
    tempUnder = i;
  }


  public void setAlarmSeconds(int i)
  {
    alarmSeconds = i;
  }


  public void setDone(boolean b)
  {
    done = b;
  }
}
