/*
 * Activity that counts batches, coffees and roasts and sums the batch size of every roast. The
 * four values are put into a string resource through the markers #0 to #3. All work happens once
 * in onCreate, with queries read straight from the database helper.
 */
package alex.coffeeroasterpro;

import alex.coffeeroasterfree.R;
import alex.coffeeroasterpro.data.Roast;
import alex.coffeeroasterpro.database.CoffeeTable;
import alex.coffeeroasterpro.database.DatabaseHelper;
import alex.coffeeroasterpro.database.RoastBatchTable;
import alex.coffeeroasterpro.database.RoastTable;
import alex.coffeeroasterpro.database.RoasterTable;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class StatisticsView extends AppCompatActivity {
    private SharedPreferences pref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme is set before super.onCreate and setContentView so that the inflated layout
        // picks up the light style.
        if (pref.getBoolean("lightTheme", false)) {
            setTheme(R.style.AlexThemeLight);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statisticsview);
        TextView tvStatistics = (TextView) findViewById(R.id.tvStatisticsText);

        DatabaseHelper database = new DatabaseHelper(getBaseContext());

        //count the number of batches
        int countBatches = 0;
        // Only the row count is used, so the cursor is closed at once after getCount.
        Cursor curQueryBatches = database.getReadableDatabase().query(RoastBatchTable.tableName, RoastBatchTable.columns, null, null, null, null, null);
        if (curQueryBatches != null) {
            countBatches = curQueryBatches.getCount();
            curQueryBatches.close();
        }

        //count the number of coffees
        int countCoffees = 0;
        Cursor curQueryCoffees = database.getReadableDatabase().query(CoffeeTable.tableName, CoffeeTable.columns, null, null, null, null, null);
        if (curQueryCoffees != null) {
            countCoffees = curQueryCoffees.getCount();
            curQueryCoffees.close();
        }

        //count the number of roasts and total roast size
        Cursor curQuery = database.getReadableDatabase().query("(" + RoastTable.tableName + " LEFT OUTER JOIN " + RoastBatchTable.tableName + " ON roastbatch._id = roast.roastbatchid) INNER JOIN " + RoasterTable.tableName + " ON roast.roaster = roaster._id ", RoastTable.allJoinedColumns, null, null, null, null, null);
        int countRoasts = 0;
        double totalRoastSize = 0.0;
        // The roast count and the sum both come from the joined query. A roast whose roaster row
        // is missing is left out of both because of the INNER JOIN.
        if (curQuery != null) {
            countRoasts = curQuery.getCount();
            // This cursor is not closed here; the activity manages it, unlike the two count
            // cursors above.
            startManagingCursor(curQuery);
            curQuery.moveToFirst();
            if (curQuery.isFirst()) {
                while (!curQuery.isAfterLast()) {

                    Roast roast = new Roast(curQuery);
                    // loadRelated runs before getBatchSize, so the size can draw on the related
                    // records it loads.
                    roast.loadRelated(this, database);

                    // Sizes add up as a double, so three roasts of 0.5 give 1.5.
                    totalRoastSize += roast.getBatchSize();
                    curQuery.moveToNext();
                }
            }
        }
        //show the stats
        String labelText = getResources().getString(R.string.tvStatisticsText);
        // Each marker in the resource text is replaced by plain string concatenation. A total of
        // 1.5 appears as "1.5", and a whole sum appears with a trailing ".0".
        labelText = labelText.replace("#0", "" + countRoasts);
        labelText = labelText.replace("#1", "" + countCoffees);
        labelText = labelText.replace("#2", "" + countBatches);
        labelText = labelText.replace("#3", "" + totalRoastSize);
        tvStatistics.setText(labelText);
    }
}
