/*
 * Opens or builds the SQLite file coffeeroasterpro.db at schema version 4. A new install runs
 * every CREATE statement and seeds fixed roaster, action and input rows. An older file gets only
 * the ALTER and input-table steps its version lacks. onConfigure runs before either path and turns
 * off write-ahead logging on API 28 and newer.
 */
package alex.coffeeroasterpro.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

public class DatabaseHelper extends SQLiteOpenHelper {


    public DatabaseHelper(Context ctx) {
        super(ctx, "coffeeroasterpro.db", null, 4);
    }

    /**
     * Parameters are name, ordernr, mendatory and alarm. ordernr runs 0 to 3, so "add coffee"
     * sorts first under ActionTable's order column.
     */
    private void insertActions(SQLiteDatabase db) {
        db.execSQL(ActionTable.insertSql, new Object[] {"add coffee","0","0","0"});
        db.execSQL(ActionTable.insertSql, new Object[] {"1. crack (start)","1","0","0"});
        db.execSQL(ActionTable.insertSql, new Object[] {"1. crack (end)","2","0","0"});
        db.execSQL(ActionTable.insertSql, new Object[] {"2. crack (start)","3","0","0"});
    }

    private void insertRoasters(SQLiteDatabase db) {
        // Inserted first, so in a new database this row gets _id 1, the lowest AUTOINCREMENT
        // value.
        db.execSQL(RoasterTable.insertSql, new Object[] {"NoSelection","",""});
        db.execSQL(RoasterTable.insertSql, new Object[] {"Gene","",""});
        db.execSQL(RoasterTable.insertSql, new Object[] {"Behmor","",""});
        db.execSQL(RoasterTable.insertSql, new Object[] {"Alpenroest","",""});
        db.execSQL(RoasterTable.insertSql, new Object[] {"i-Roast","",""});
        db.execSQL(RoasterTable.insertSql, new Object[] {"Popcorn","",""});
        db.execSQL(RoasterTable.insertSql, new Object[] {"Grill","",""});
        db.execSQL(RoasterTable.insertSql, new Object[] {"Imex CR-100","",""});
        db.execSQL(RoasterTable.insertSql, new Object[] {"Others","",""});
        db.execSQL(RoasterTable.insertSql, new Object[] {"Ambex","",""});
        db.execSQL(RoasterTable.insertSql, new Object[] {"PROASTER","",""});

    }

    /**
     * Creates the input table before seeding it. The statement has no IF NOT EXISTS, so this may
     * run only on a database that lacks that table.
     */
    private void insertInputs(SQLiteDatabase db) {
        db.execSQL(InputTable.createTableSql);
        // The seven values map to name, enabled, type, buttonvalues, min, max and orientation. Fan
        // is type 1 with two labels in one ';'-separated string, while Drum Speed is type 0 with a
        // range of 30 to 70.
        db.execSQL(InputTable.insertSql, new Object[] {"Fan","0","1","Fan on;Fan off","","","0"});
        db.execSQL(InputTable.insertSql, new Object[] {"Drum Speed","0","0","","30","70",""});

    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            db.disableWriteAheadLogging();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // RoastTable.createTableSql already contains roastname, _idexternal and recordstatus, so
        // new installs need none of the ALTER steps in onUpgrade.
        db.execSQL(CoffeeTable.createTableSql);
        db.execSQL(RoastTable.createTableSql);
        db.execSQL(RoastBatchTable.createTableSql);
        db.execSQL(RoastBatchCoffeeTable.createTableSql);
        db.execSQL(RoasterTable.createTableSql);
        db.execSQL(ActionTable.createTableSql);
        insertInputs(db);
        insertRoasters(db);
        insertActions(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each branch applies every step its version lacks. From 2, _idexternal and recordstatus
        // are added and the input table is created; from 3, only the input table is created.
        // newVersion is not read.
        if(oldVersion == 1){
            db.execSQL(RoastTable.addRoastNameSql);
            db.execSQL(RoastTable.addExternalIdSql);
            db.execSQL(RoastTable.addRecordStatusSql);
            insertInputs(db);
        }
        else if(oldVersion == 2) {
            db.execSQL(RoastTable.addExternalIdSql);
            db.execSQL(RoastTable.addRecordStatusSql);
            insertInputs(db);
        }
        else if(oldVersion == 3) {
            insertInputs(db);
        }

    }
}
