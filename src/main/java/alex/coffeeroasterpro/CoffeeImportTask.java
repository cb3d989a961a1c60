/*
 * Saves each element of a JSON array to the database as either a coffee or a roast, chosen by a
 * constructor flag, then reports the outcome in one toast. doInBackground sorts the elements into
 * saved, already present or failed and returns those three counts. The AsyncTask framework passes
 * the counts to onPostExecute on the UI thread once the loop finishes. All save calls share one
 * DatabaseHelper built in the constructor from the given activity.
 */
package alex.coffeeroasterpro;

import alex.coffeeroasterfree.R;
import alex.coffeeroasterpro.data.Roast;
import alex.coffeeroasterpro.database.DatabaseHelper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoffeeImportTask extends AsyncTask<Void, Void, Integer[]> {
    private final JSONArray jsonArray;
    private final Context context;
    private final DatabaseHelper storage;
    private final Activity activity;
    private final boolean isCoffee; // Are we importing a coffee or a roast?
    public CoffeeImportTask(JSONArray jsonArray, Activity activity, boolean isCoffee) {
        this.jsonArray = jsonArray;
        this.activity=activity;
        this.context = activity.getBaseContext();
        this.isCoffee=isCoffee;
        storage=new DatabaseHelper(activity);
    }

    @Override
    protected Integer[] doInBackground(Void... params) {
        AppUtils.getHttpClient();
        int saved=0;
        int exists=0;
        int errors=0;
        for(int i=0;i<jsonArray.length();i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                boolean added=false;
                if(isCoffee){
                    String[] coffeeInfos=Roast.saveCoffeeFromJson(jsonObject, activity, storage);
                    added= (coffeeInfos[2].length()>0); // Counts as added when the third value is non-empty
                }else{
                    added=Roast.saveFromJson(jsonObject, activity, storage);
                }
                if(added) saved++;
                else exists++;
            }catch (Exception e){
                e.printStackTrace();
                errors++;
            }
        }
        return new Integer[]{saved, errors, exists};
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Integer[] results){
        super.onPostExecute(results);
        // Nothing is shown unless some count is above zero, so an empty array produces no toast.
        // Lines follow the order existing, added, failed, and a newline is inserted only when text
        // already precedes it. For example, saved 3, errors 1 and exists 2 give the exist line
        // with 2, then the added line with 3, then the failed line with 1.
        if(context!=null && results!=null && (results[0]>0 || results[1]>0 || results[2]>0)){
            String message="";
            if(results[2]>0) message=results[2]+" "+(isCoffee?activity.getResources().getString(R.string.messageDownloadExistCoffee):activity.getResources().getString(R.string.messageDownloadExist));
            if(results[0]>0){message+=(!message.equals(""))?"\n":"";
                message+=results[0] + " " + (isCoffee?activity.getResources().getString(R.string.messageDownloadAddedCoffee):activity.getResources().getString(R.string.messageDownloadAdded));}
            if(results[1]>0){message+=(!message.equals(""))?"\n":"";
                message+=String.valueOf(results[1])+" "+activity.getResources().getString(R.string.messageDownloadFailed);}

            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
