/*
 * Exports roasts that have not yet been synced as a JSON string, and records the server's status
 * for roasts it has already received. toJson runs two queries over the same roast, batch and
 * roaster join. Each row goes through Roast, loadRelated and Roast.toJson into a single array.
 * saveRoasts takes the replies as value pairs, and each pair is written back with
 * RoastTable.updateStatusSql. The cursors are kept in fields and handed to the activity, which
 * manages their lifecycle.
 */
package alex.coffeeroasterpro;

import alex.coffeeroasterpro.data.Roast;
import alex.coffeeroasterpro.database.DatabaseHelper;
import alex.coffeeroasterpro.database.RoastBatchTable;
import alex.coffeeroasterpro.database.RoastTable;
import alex.coffeeroasterpro.database.RoasterTable;

import android.app.Activity;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoastExporter {

    private DatabaseHelper database;
    private final Activity activity;
    /**
     * Row cap used as the LIMIT of each query separately, so one export holds up to twice this
     * many roasts (limit 50 gives at most 100).
     */
    private int limit;
    private Cursor roastCursor;
    private Cursor filteredCursor;

    /**
     * The database helper is built from the activity here and reused by every later query and
     * update.
     */
    RoastExporter(Activity activity, int limit) {
        this.activity = activity;
        this.limit = limit;
        database = new DatabaseHelper(activity);
    }

    /**
     * Returns a JSON string of the form {"roasts":[...]}, or an empty string when neither query
     * yields a row. Callers must test for the empty string before parsing.
     */
    public String toJson() throws JSONException {
        JSONArray roastJsonArray = new JSONArray();

        // First query: roasts whose external id is null or empty and whose record status is null
        // or empty. The INNER JOIN drops roasts with no matching roaster, and the LEFT JOIN keeps
        // roasts that have no batch.
        roastCursor =
                database.getReadableDatabase().query(
                        "(" + RoastTable.tableName + " LEFT OUTER JOIN " +
                                RoastBatchTable.tableName +
                                " ON roastbatch._id = roast.roastbatchid) " +
                                "INNER JOIN " +
                                RoasterTable.tableName +
                                " ON roast.roaster = roaster._id ",
                                    RoastTable.allJoinedColumns,
                                    "("+
                                        RoastTable.externalIdColumn +
                                        " is null or " +
                                        RoastTable.externalIdColumn +
                                        " = ? ) and (" +
                                        RoastTable.recordStatusColumn +
                                        " is null or " +
                                        RoastTable.recordStatusColumn +
                                        " =? )",
                                    new String[]{"",""},
                                    null, null, null,
                                    "" + limit
                );

        // Second query: roasts with record status "U". The first query only accepts a null or
        // empty status, so no row is returned by both queries.
        filteredCursor =
                database.getReadableDatabase().query(
                        "(" + RoastTable.tableName + " LEFT OUTER JOIN " +
                                RoastBatchTable.tableName +
                                " ON roastbatch._id = roast.roastbatchid) " +
                                "INNER JOIN " +
                                RoasterTable.tableName +
                                " ON roast.roaster = roaster._id ",
                        RoastTable.allJoinedColumns,
                        RoastTable.recordStatusColumn +
                                " =? ",
                        new String[]{"U"},
                        null, null, null,
                        "" + limit
                );


        //noinspection deprecation
        activity.startManagingCursor(roastCursor);
        // Neither cursor is closed in this class, so the activity is left to deactivate and close
        // them with its lifecycle.
        activity.startManagingCursor(filteredCursor);

        if (roastCursor != null) {
            roastCursor.moveToFirst();
            // On an empty cursor moveToFirst fails and isFirst is false, so the loop is skipped
            // and nothing is appended.
            if (roastCursor.isFirst()) {
                while (!roastCursor.isAfterLast()) {
                    Roast roast = new Roast(roastCursor);
                    roast.loadRelated(activity, database);
                    JSONObject roastJsonObject = roast.toJson(activity);
                    roastJsonArray.put(roastJsonObject);
                    roastCursor.moveToNext();
                }
            }
        }
        if (filteredCursor != null) {
            filteredCursor.moveToFirst();
            if (filteredCursor.isFirst()) {
                while (!filteredCursor.isAfterLast()) {
                    Roast roast = new Roast(filteredCursor);
                    roast.loadRelated(activity, database);
                    JSONObject roastJsonObject = roast.toJson(activity);
                    roastJsonArray.put(roastJsonObject);
                    filteredCursor.moveToNext();
                }
            }

        }

        // An empty array means nothing to export, so no wrapper object is built.
        if(roastJsonArray.length() > 0) {
            JSONObject wrapper = new JSONObject();
            wrapper.put("roasts", roastJsonArray);
            return wrapper.toString();
        }
        else { return ""; }

    }

    /**
     * Reads the array as consecutive pairs and binds each pair as the two arguments of
     * updateStatusSql. For example, length 4 runs two updates, (uuid[0], uuid[1]) and (uuid[2],
     * uuid[3]).
     */
    public void saveRoasts(String[] uuid) {
        // The index steps by two and reads index + 1. An odd-length array therefore throws
        // ArrayIndexOutOfBoundsException at its last element, after the earlier pairs have already
        // been committed.
        for (int uuid_count = 0; uuid_count < uuid.length; uuid_count = uuid_count + 2) {
            try {
            // Each pair gets its own transaction. endTransaction in the finally block rolls the
            // update back unless setTransactionSuccessful was reached.
            database.getWritableDatabase().beginTransaction();
            database.getWritableDatabase().execSQL(RoastTable.updateStatusSql,
                    new Object[] { uuid[uuid_count], uuid[uuid_count + 1] });
            database.getWritableDatabase().setTransactionSuccessful();
            } finally {
                database.getWritableDatabase().endTransaction();
            }
        }
    }

}
