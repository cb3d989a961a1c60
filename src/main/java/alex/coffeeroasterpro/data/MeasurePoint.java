/*
 * Parses one recorded roast point from a text line into elapsed seconds, temperature, optional fan
 * speed, text and up to two notes, keeping the original line in raw for toString. Points travel as
 * Parcels and sort by seconds through compareTo. formatWithInputs reads raw again to append
 * recorded input values, using a list of Input definitions.
 */
package alex.coffeeroasterpro.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class MeasurePoint 
   implements Parcelable, Comparable<MeasurePoint>
{
	
  // values
  private int temperature;
  private String text;
  private String raw;
	private String primaryNote = "", secondaryNote = "";
  private boolean visible = true;
  private int seconds, fanSpeed;
  
  
	public static final Parcelable.Creator<MeasurePoint> CREATOR = new Parcelable.Creator<MeasurePoint>() {
		
		@Override
		public MeasurePoint[] newArray(int size) {
			return new MeasurePoint[size];
		}
		
		@Override
		public MeasurePoint createFromParcel(Parcel source) {
			return new MeasurePoint(source);
		}
	};
  
	
	/**
	 * Expects "m:ss @ t °.." with an optional "/ f °.." part. For "1:30 @ 200 °C Dry", seconds is
	 * 1*60+30 = 90, temperature is 200 and text is "Dry". Each number ends one character before
	 * its terminator, and text starts three characters after the last degree sign used.
	 */
	public MeasurePoint(String src) 
	{ 
    raw = src;
	
    try
    {
      int i = src.indexOf("\u00B0");					
      int ci = raw.indexOf(":");
      seconds = Integer.parseInt(raw.substring(0, ci)) * 60 
        + Integer.parseInt(raw.substring(ci + 1, raw.indexOf("@") - 1));
      
      temperature = Integer.parseInt(raw.substring(raw.indexOf("@") + 2, raw.indexOf("\u00B0") - 1));
      if (raw.indexOf("/") == -1)
      {
        text = raw.substring(raw.indexOf("\u00B0") + 3 > raw.length() ? raw.length() : raw.indexOf("\u00B0") + 3, raw.length());
      }
      else
      {
        text = raw.substring(raw.indexOf("\u00B0", i + 1) + 3 > raw.length() ? raw.length() : raw.indexOf("\u00B0", i + 1) + 3, raw.length());
        fanSpeed = Integer.parseInt(raw.substring(raw.indexOf("/") + 2, raw.indexOf("\u00B0", i + 1) - 1));
      }
      
      // With "Dry||b||c", text is "Dry", secondaryNote is "b" and primaryNote is "c". With a
      // single "||", only primaryNote is set.
      int fnp = text.indexOf("||");
      if (fnp >= 0)
      {
        primaryNote = text.substring(fnp + 2, text.length());
        text = text.substring(0, fnp);
      }
			
			if ((fnp = primaryNote.indexOf("||")) >= 0)
			{
				secondaryNote = primaryNote.substring(0, fnp);
				primaryNote = primaryNote.substring(fnp + 2, primaryNote.length());
			}
    } 
    catch (Exception e)
    {
			e.printStackTrace();
      // On any parse error the numbers drop to 0 and text to "", while raw keeps the input line
      // and the notes stay empty.
      temperature = 0;
      text = "";
      fanSpeed = 0;
      seconds = 0;
    }		
		
	}
		
  
  public String getText()
  {
    return text;
  }
  

  public String getSecondaryNote()
  {
    return secondaryNote;
  }
  
  
  public String getPrimaryNote()
  {
    return primaryNote;
  }
  
  
  public int getTemperature()
  {
    return temperature;
  }
  
  
  public int getFanSpeed()
  {
    return fanSpeed;
  }
  
  
  public int getSeconds()
  {
    return seconds;
  }
  
  
  public void setVisible(boolean b)
  {
    visible = b;
  }
  
  
  public boolean isVisible()
  {
    return visible;
  }
  
  
  public String toString()
  {
    return raw;
  }


	@Override
	public int describeContents() { return 0; }

	
	/**
	 * Field order must match MeasurePoint(Parcel), and visible is written as 1 or 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(seconds);
    dest.writeInt(temperature);
    dest.writeString(text);
    dest.writeInt(fanSpeed);
    dest.writeString(raw);
    dest.writeString(primaryNote);
    dest.writeString(secondaryNote);
    dest.writeInt(visible ? 1 : 0);
	}


	/**
	 * Orders points by time. Equal seconds return 0.
	 */
	public int compareTo(MeasurePoint another) {
    return Integer.compare(seconds, another.getSeconds());
  }


  public MeasurePoint(Parcel source)
  {
    seconds = source.readInt();
    temperature = source.readInt();
    text = source.readString();
    fanSpeed = source.readInt();
    raw = source.readString();
    primaryNote = source.readString();
    secondaryNote = source.readString();
    visible = source.readInt() == 1;
  }


  /**
   * Returns raw unchanged when it has no "||". If the count of "|"-separated values differs from
   * inputList's size, only the part before the first "||" is returned. Values come from the third
   * "||" part when there are three parts, otherwise from the second. For raw "x||2" and one choice
   * input with values "a;b", the result is "x" followed by a new line "Name: b".
   */
  public String formatWithInputs(List<Input> inputList)
  {
		String[] sparr = raw.split("\\|\\|");
		// Simple point without associated inputs
		if (sparr.length == 1)
			return sparr[0];
		String inputData = (sparr.length == 3) ? sparr[2] : sparr[1];
		String[] inputValues = inputData.split("\\|");
		
		if (inputList.size() != inputValues.length)
			return sparr[0];
			
		String result = sparr[0];
		for (int i = 0; i < inputValues.length; i++)
		{
			Input input = inputList.get(i);
			// type 0 is a numeric input, others hold a 1-based index into the value list
			result += "\n" 
				+ input.getName() + ": "
				+ (input.getType() == 0 ? inputValues[i] : input.valueAt(inputValues[i]));
		}
    return result;
  }
  
}
