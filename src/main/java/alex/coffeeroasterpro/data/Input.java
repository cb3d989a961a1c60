/*
 * Describes one input that can be recorded with a roast: either numeric with a min and max (type
 * 0) or a choice list kept as ";"-joined values. Instances come from a database cursor, travel
 * between components as a Parcel, and convert to and from an "@"-separated string through
 * serialize and the String constructor. valueAt turns a stored 1-based choice number into its
 * text, which MeasurePoint.formatWithInputs uses when listing a point's inputs.
 */
package alex.coffeeroasterpro.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class Input 
   implements Parcelable
{

  // values
  private int id;
  private String name;
  private int active;
  private int type;
  private String values;
  private int min, max, orientation;


  public Input()
  {
  }
  
  
	@Override
	public int describeContents() { 
		return 0; 
  }
  

  // Serialization format is 
  // 		Name@TypeCode@Min@Max for numeric (type 0), 
  //		Name@TypeCode@Value1@Value2@Value3@... for enums
	public String serialize()
  {
    // Id, enabled flag and orientation are not part of this form. For example, "Beans" of type 1
    // with values "a;b" gives "Beans@1@a@b".
    String result = name + "@" + getType();
		if (getType() == 0)
			result += "@" + getMin() + "@" + getMax();
		else 
			result += "@" + getValues().replace(";", "@");
    return result;
  }
  
  
  /**
   * Reverses serialize. "Beans@1@a@b" gives name "Beans", type 1 and values "a;b", while
   * "Heat@0@0@10" sets min 0 and max 10. A bad number or a missing part stops parsing silently;
   * fields already set keep their values and the rest stay at Java defaults.
   */
  public Input(String serialized)
  {
    String[] sparr = serialized.split("@");
    name = sparr[0];
		
		try 
		{
			type = Integer.parseInt(sparr[1]);
			
			if (type == 0)
			{
				min = Integer.parseInt(sparr[2]);
				max = Integer.parseInt(sparr[3]);
			}
			else 
			{
				values = "";
				for (int i = 2; i < sparr.length; i++)
					values += (i > 2 ? ";" : "") + sparr[i];
			}
		}
		catch (Exception ex) { }
  }

  
	public static final Parcelable.Creator<Input> CREATOR = new Parcelable.Creator<Input>() {
		
		@Override
		public Input[] newArray(int size) {
			return new Input[size];
		}
		
		@Override
		public Input createFromParcel(Parcel source) {
			return new Input(source);
		}
	};  
	
	
  /**
   * Reads columns 0 to 7 in the order id, name, enabled, type, values, min, max, orientation.
   */
  public Input(Cursor data) 
  {
    id = data.getInt(0);
    name = data.getString(1);
    active = data.getInt(2);
    type = data.getInt(3);
    values = data.getString(4);
    min = data.getInt(5);
    max = data.getInt(6);
    orientation = data.getInt(7);
  }
  
  
  /**
   * Parses idx as a 1-based position in values, so with "a;b;c" the index "2" gives "b". A
   * non-numeric index, 0, a position past the end, or null values each return "".
   */
  public String valueAt(String idx)
  {
		try
		{
			int i = Integer.parseInt(idx);
			String[] arr = values.split(";");
			return arr[i - 1];
		}		
		catch (Exception e)
		{
			return "";
		}
  }


  public int getOrientation()
  {
    return orientation;
  }
  
  
  public int getType()
  {
    return type;
  }
  
  
  public int getMin()
  {
    return min;
  }
  
  
  public String getValues()
  {
    return values;
  }
  
    
  public int getMax()
  {
    return max;
  }

		
	@Override
	public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeString(name);
    dest.writeInt(active);
    dest.writeInt(type);
    dest.writeString(values);		
    dest.writeInt(min);		
    dest.writeInt(max);		
    dest.writeInt(orientation);		
	}  
	

  /**
   * Reads in exactly the order writeToParcel writes, so changing one without the other misaligns
   * every later field.
   */
  public Input(Parcel source)
  {
    id = source.readInt();
    name = source.readString();
    active = source.readInt();
    type = source.readInt();
    values = source.readString();
    min = source.readInt();
    max = source.readInt();
    orientation = source.readInt();
  }
  
  
  public String getName()
  {
    return name;
  }

  
  public int getActive()
  {
    return active;
  }


  public void setActive(int i)
  {
    active = i;
  }


  public void setName(String string)
  {
    name = string;
  }


  public void setType(int i)
  {
    type = i;
  }


  /**
   * Removes every "|" character, drops empty entries and rejoins the rest with ";", so "a;;b|c;"
   * becomes "a;bc". If nothing remains, values becomes "X".
   */
  public void setValues(String string)
  {
    String cleaned = "";
		String[] sparr = string.replace("|", "").split(";");
		for (int i = 0; i < sparr.length; i++)
			if (sparr[i].length() > 0)
				cleaned += sparr[i] + ";";
		if (cleaned.length() > 0)
			cleaned = cleaned.substring(0, cleaned.length() - 1);
			
		values = (cleaned.length() == 0) ? "X" : cleaned;
		
  }


  public void setMin(int i)
  {
    min = i;
  }


  public void setMax(int i)
  {
    max = i;
  }


  public void setOrientation(int i)
  {
    orientation = i;
  }


  /**
   * The html flag has no effect, and the plain name is returned.
   */
  public String getLabel(boolean html)
  {
    return name;
  }
}
