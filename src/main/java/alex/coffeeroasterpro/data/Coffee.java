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
  private String country;
  private int processing;
  private String cropYear;
  private String boughtFrom;
  private String additionalInfo;
  private String purchaseDate;
  private String varietal;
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
    dest.writeString(country);
    dest.writeInt(processing);
    dest.writeString(cropYear);		
    dest.writeString(boughtFrom);		
    dest.writeString(additionalInfo);		
    dest.writeString(purchaseDate);		
    dest.writeString(varietal);		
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
   * Reads columns 0 to 8 in the order id, name, country, processing, crop year, bought from,
   * additional info, purchase date, varietal.
   */
  public Coffee(Cursor data) 
  {
    id = data.getInt(0);
    name = data.getString(1);
    country = data.getString(2);
    processing = data.getInt(3);
    cropYear = data.getString(4);
    boughtFrom = data.getString(5);
    additionalInfo = data.getString(6);
    purchaseDate = data.getString(7);
    varietal = data.getString(8);
  }
  
  
  public String getVarietal()
  {
    return varietal;
  }
  
  
  public String getBoughtFrom()
  {
    return boughtFrom;
  }
  
  
  public String getCountry()
  {
    return country;
  }
  
  
  public double getWeight()
  {
    return weight;
  }
  
  
  public String getCropYear()
  {
    return cropYear;
  }
  
  
  public String getAdditionalInfo()
  {
    return additionalInfo;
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
   * "House", country "Colombia", crop year "2019", varietal "Caturra" and bought from "Shop" with
   * multiline give "House, Colombia, \n2019, Caturra, Shop".
   */
  public String formatDescription(boolean multiline, boolean includeWeight)
  {
    // When crop year, varietal and bought from are empty and no weight is shown, no second line can
    // follow. The line break is then dropped, and the comma after the name stays only if country is
    // non-empty.
    boolean noComma = cropYear.equals("") && varietal.equals("") && boughtFrom.equals("") && !includeWeight;
    if (noComma)
    {
      // nothing for a second line
      multiline = false;
      noComma = country.equals("");
    }
    return 
        name 
        + (noComma ? "" : ", ") 
        + (country.equals("") ? " " : country + ", ")
        + (multiline ? "\n" : "")
        + (cropYear.equals("") ? "" : cropYear + ", ")
        + (varietal.equals("") ? "" : varietal + ", ")
        + (boughtFrom.equals("") ? "" : boughtFrom)
        + (includeWeight ? " (" + weight + ")" : "");
  }
  
  
  public String getDescription(boolean multiline)
  {
    return formatDescription(multiline, false);
  }
  
  
  public int getProcessing()
  {
    return processing;
  }


  public String getPurchaseDate()
  {
    return purchaseDate;
  }


  public Coffee(Parcel source)
  {
    id = source.readInt();
    name = source.readString();
    country = source.readString();
    processing = source.readInt();
    cropYear = source.readString();
    boughtFrom = source.readString();
    additionalInfo = source.readString();
    purchaseDate = source.readString();
    varietal = source.readString();
  }


  public void setProcessing(int i)
  {
    processing = i;    
  }


  public void setBoughtFrom(String string)
  {
    boughtFrom = string;
  }


  public void setVarietal(String string)
  {
    varietal = string;
  }


  public void setCountry(String string)
  {
    country = string;
  }


  public void setCropYear(String string)
  {
    cropYear = string;
  }


  public void setName(String string)
  {
    name = string;
  }


  public void setPurchaseDate(String string)
  {
    purchaseDate = string;
  }


  public void setAdditionalInfo(String string)
  {
    additionalInfo = string;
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
