/*
 * Builds the points of one roast from a ";"-separated string. toString writes each raw line plus
 * ";", which splits back into the same points. An empty string yields one all-zero point.
 */
package alex.coffeeroasterpro.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MeasurePointList 
  extends ArrayList<MeasurePoint> 
{
  
  private List<String> parts;
  
  public MeasurePointList(String data)
  {
    parts = Arrays.asList(data.split(";"));
    for (int i = 0; i < parts.size(); i++)
    {
      MeasurePoint mp = new MeasurePoint(parts.get(i));
      add(mp);      
    }
  }
  
  
  @Override
  public String toString()
  {
    StringBuffer result = new StringBuffer("");
    for (MeasurePoint mp: this)
    {
      result.append(mp.toString() + ";");
    }
    return result.toString();
  }
  
  
  public MeasurePointList()
  {
  }
}
