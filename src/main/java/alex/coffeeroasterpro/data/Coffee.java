package alex.coffeeroasterpro.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One green coffee. Only id, name and the text fields travel through a parcel.
 */
public class Coffee 
   implements Parcelable
{
        
  // values
  private int id;
  private String name;
  private String origin;
  private int grade;
  private String region;
  private String country;
  private String farm;
  private String notes;
  private String process;
  private double weight;


  public Coffee()
  {
  }


	@Override
	public int describeContents() { 
		return 0; 
  }
	
  
	@Override
	public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeString(name);
    dest.writeString(origin);
    dest.writeInt(grade);
    dest.writeString(region);		
    dest.writeString(country);		
    dest.writeString(farm);		
    dest.writeString(notes);		
    dest.writeString(process);		
	}  


	public static final Parcelable.Creator<Coffee> CREATOR = new Parcelable.Creator<Coffee>() {
		
		@Override
		public Coffee[] newArray(int size) {
			return new Coffee[size];
		}
		
		@Override
		public Coffee createFromParcel(Parcel source) {
			return new Coffee(source);
		}
	};
  
  
  /**
   * Reads columns 0 to 8 in the order id, name, origin, grade, region, country, farm, notes,
   * process.
   */
  public Coffee(Cursor data) 
  {
    id = data.getInt(0);
    name = data.getString(1);
    origin = data.getString(2);
    grade = data.getInt(3);
    region = data.getString(4);
    country = data.getString(5);
    farm = data.getString(6);
    notes = data.getString(7);
    process = data.getString(8);
  }
  
  
  public String getProcess()
  {
    return process;
  }
  
  
  public String getCountry()
  {
    return country;
  }
  
  
  public String getOrigin()
  {
    return origin;
  }
  
  
  public double getWeight()
  {
    return weight;
  }
  
  
  public String getRegion()
  {
    return region;
  }
  
  
  public String getFarm()
  {
    return farm;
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
   * Every text field must be non-null because each one is compared with "". For example, name
   * "House", origin "Huila", region "Pitalito", process "Washed" and country "Colombia" with
   * multiline give "House, Huila, \nPitalito, Washed, Colombia".
   */
  public String formatDescription(boolean multiline, boolean includeWeight)
  {
    // When region, process and country are empty and no weight is shown, no second line can
    // follow. The line break is then dropped, and the comma after the name stays only if origin is
    // non-empty.
    boolean noComma = region.equals("") && process.equals("") && country.equals("") && !includeWeight;
    if (noComma)
    {
      // nothing for a second line
      multiline = false;
      noComma = origin.equals("");
    }
    return 
        name 
        + (noComma ? "" : ", ") 
        + (origin.equals("") ? " " : origin + ", ")
        + (multiline ? "\n" : "")
        + (region.equals("") ? "" : region + ", ")
        + (process.equals("") ? "" : process + ", ")
        + (country.equals("") ? "" : country)
        + (includeWeight ? " (" + weight + ")" : "");
  }
  
  
  public String getDescription(boolean multiline)
  {
    return formatDescription(multiline, false);
  }
  
  
  public int getGrade()
  {
    return grade;
  }


  public String getNotes()
  {
    return notes;
  }


  public Coffee(Parcel source)
  {
    id = source.readInt();
    name = source.readString();
    origin = source.readString();
    grade = source.readInt();
    region = source.readString();
    country = source.readString();
    farm = source.readString();
    notes = source.readString();
    process = source.readString();
  }


  public void setGrade(int i)
  {
    grade = i;    
  }


  public void setCountry(String string)
  {
    country = string;
  }


  public void setProcess(String string)
  {
    process = string;
  }


  public void setOrigin(String string)
  {
    origin = string;
  }


  public void setRegion(String string)
  {
    region = string;
  }


  public void setName(String string)
  {
    name = string;
  }


  public void setNotes(String string)
  {
    notes = string;
  }


  public void setFarm(String string)
  {
    farm = string;
  }


  public void setWeight(double d)
  {
    weight = d;
  }
  
  
  /**
   * Two coffees are equal when id and name match. All other fields are ignored.
   */
  @Override
  public boolean equals(Object object)
  {
    if (object instanceof Coffee) {
      Coffee c = (Coffee)object;
      if ((c.getId() != getId()) || !c.getName().equals(getName()))
        return false;
    } else {
      return false;
    }
    
    return true;
  }  
}
