/*
 * Holds one coffee roast with its batch, its coffees and its temperature curve, and moves it
 * between the database, Android parcels and export files. A roast is built from a joined cursor
 * row or a Parcel, and loadRelated then fills the coffee list that toJson, exportToXml and
 * exportToCsv read, so it must run before any export that lists coffees. The curve text is parsed,
 * sorted and rebuilt whenever a constructor, the setter or the lazy getter takes it in, and
 * measuringPointEntries keeps the split entries in step with it. saveFromJson works the other way:
 * it inserts a roast, its batch and its coffees from a JSON object into the database, unless a
 * roast with the same external id is already stored.
 */
package alex.coffeeroasterpro.data;

import alex.coffeeroasterfree.R;
import alex.coffeeroasterpro.AppUtils;
import alex.coffeeroasterpro.database.CoffeeTable;
import alex.coffeeroasterpro.database.DatabaseHelper;
import alex.coffeeroasterpro.database.RoastBatchCoffeeTable;
import alex.coffeeroasterpro.database.RoastBatchTable;
import alex.coffeeroasterpro.database.RoastTable;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * A roast record with its batch details, coffees and temperature curve. It is read from a cursor
 * row or a Parcel, imported from JSON, and exported as XML, CSV or JSON. A batchId of -1 means the
 * roast belongs to no batch. A coffeeId >= 0 is the id of the single coffee that loadRelated loads.
 */
public class Roast implements Parcelable {
    /**
     * Database id of the roast. It is read from cursor column 6 and carried through the parcel.
     */
    private int roastId;
    // details for grouping roasts in a batch
    private int batchId;
    /**
     * The "_id" the roast had in imported JSON. saveFromJson uses it to skip roasts that are
     * already stored, and toJson writes it back as "idexternal" when it is set.
     */
    private String externalId;
    /**
     * Shown by getBatchDisplayName and describeEntry, and exported only when batchId is 0 or more.
     */
    private String batchName;
    private String batchInfo;
    private String batchCreateDate;
    private String roastDate;
    private String roastInfo;
    private String roastMethod;
    private int roasterId;
    /**
     * Kept as text. The XML export appends a degree sign, while the CSV and JSON exports write it
     * as stored.
     */
    private String ambientTemp;
    private boolean externalCooling;
    /**
     * Read from cursor column 13. loadCoffees replaces a value of zero or less with the sum of the
     * coffee weights, and loadRelated uses it as the weight of a single coffee. It is not carried
     * in the parcel, so a roast rebuilt from a parcel has 0.0.
     */
    private double batchSize;
    private String weightLoss;
    /**
     * Index into the roastdegree string array. All three exports leave the degree of roast out
     * when it is negative.
     */
    private int degreeIndex;
    /**
     * Index into the taste string array, used directly as an array index by all three exports.
     */
    private int tasteScore;
    private String tasteNote;
    private String roastName;
    private String roasterType;
    private String roasterName;
    private String roasterInfo;
    /**
     * Display text built by AppUtils.formatRoaster from the cursor row and written to every
     * export. Only the cursor constructor sets it.
     */
    private String roaster;
    /**
     * The curve split at semicolons, one string per point. Each entry is parsed by MeasurePoint
     * during export.
     */
    private List<String> measuringPointEntries;
    /**
     * One description per loaded coffee, built by loadCoffees or addCoffee.
     */
    private String coffeeSummary;
    /**
     * Null until loadCoffees or addCoffee runs. The exports iterate it, so exports that list
     * coffees need loadRelated first.
     */
    private List<Coffee> coffees;
    /**
     * Id of a coffee roasted on its own. When it is 0 or more, loadRelated loads that coffee, and
     * the exports list coffees even without a batch.
     */
    private int coffeeId;
    private String measuringPoints; // text list separated by semicolon : roast temperatures and times

    /**
     * Leaves every field at its Java default: lists and texts null, numbers 0 and booleans false.
     * getMeasuringPointEntries builds the entry list on first use.
     */
    public Roast() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so the two methods must
     * change together. batchSize, roaster, coffees and coffeeSummary are not in the parcel and
     * stay at their defaults, so they must be reloaded when needed.
     */
    public Roast(Parcel in) {
        // De-serialization
        this.batchId = in.readInt();
        this.batchName = in.readString();
        this.batchInfo = in.readString();
        this.batchCreateDate = in.readString();
        this.roastDate = in.readString();
        this.roastInfo = in.readString();
        this.roastId = in.readInt();
        this.roastMethod = in.readString();
        this.roasterId = in.readInt();
        this.ambientTemp = in.readString();
        // writeToParcel stores the flag as 1 or 0, so 1 reads back as true and 0 as false.
        this.externalCooling = in.readInt()==1;
        this.tasteScore = in.readInt();
        this.tasteNote = in.readString();
        this.degreeIndex = in.readInt();
        this.measuringPoints = in.readString();
        // The curve text is normalised the same way on every path in: parsed into a
        // MeasurePointList, sorted and rebuilt. measuringPointEntries therefore follow the sorted order.
        if (this.measuringPoints!=null && this.measuringPoints.length()>0) {
            MeasurePointList pointList = new MeasurePointList(measuringPoints);
            Collections.sort(pointList);
            measuringPoints = pointList.toString();
        }
      	// Arrays.asList gives a fixed-size list, so callers cannot add or remove points through
      	// getMeasuringPointEntries. A null curve gives an empty ArrayList instead.
      	this.measuringPointEntries = (this.measuringPoints!=null? Arrays.asList(this.measuringPoints.split(";")) : new ArrayList<String>());
        this.weightLoss = in.readString();
        this.roasterName = in.readString();
        this.roasterType = in.readString();
        this.roasterInfo = in.readString();
        this.coffeeId = in.readInt();
        this.roastName = in.readString();
        this.externalId = in.readString();
    }

    /**
     * Used by Android to rebuild Roast objects, and arrays of them, from parcels through the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<Roast> CREATOR
            = new Parcelable.Creator<Roast>() {
        public Roast createFromParcel(Parcel in) {
            return new Roast(in);
        }

        public Roast[] newArray(int size) {
            return new Roast[size];
        }
    };

    /**
     * Imports a roast from JSON unless a roast with the same string "_id" is already stored, and
     * returns true only when it inserted one. A blend with coffees becomes a roast batch, and an
     * existing batch is reused when one with the same name and info exists; the roast then points
     * to that batch. A blend with an empty coffee array makes the roast point to the first entry
     * of the top-level "coffee" array instead. A missing required key throws JSONException, and a
     * value of the wrong type throws ClassCastException from the casts.
     */
    public static boolean saveFromJson(JSONObject jObject, Activity activity, DatabaseHelper dbHelper) throws JSONException {
        String externalId = (String) jObject.get("_id");

        // import roast only if it does not yet exist
        Cursor cursor = dbHelper.getReadableDatabase().query(RoastTable.tableName, RoastTable.columns, RoastTable.externalIdColumn + " = ? ", new String[]{externalId}, null, null, null, null);
        // startManagingCursor ties the cursor's lifecycle to the activity, so it is not closed
        // here; the same holds for every managed cursor below.
        activity.startManagingCursor(cursor);
        if (!cursor.moveToFirst()) {
            // read Blend
            JSONObject blend = (JSONObject) jObject.get("blend");

            JSONArray bcoffees = (JSONArray) blend.get("coffee");
            long rbId = -1; // roastbatch/blend
            // Sized at least 1, so the single-coffee path can store its id in slot 0 when the
            // blend lists no coffees.
            String[] coffeeids = new String[Math.max(bcoffees.length(), 1)];
            String[] coffeeweights = new String[Math.max(bcoffees.length(), 1)];
            if (bcoffees.length() > 0) {
                for (int i = 0; i < bcoffees.length(); i++) {
                    JSONObject bcoffee = bcoffees.getJSONObject(i);
                    // Each coffee is found or created. Slot 0 of the result is its row id and slot
                    // 1 is its amount text from the JSON.
                    String[] ids = saveCoffeeFromJson(bcoffee, activity, dbHelper);
                    coffeeids[i] = ids[0];
                    coffeeweights[i] = ids[1];
                }

                // Import roastbatch

            String rbInfo = (String) blend.get("info");
            String rbName = (String) blend.get("name");

            // A batch counts as the same one only when both the name and the info text match
            // exactly.
            Cursor batchCursor = dbHelper.getReadableDatabase().query(RoastBatchTable.tableName, RoastBatchTable.columns,
                    RoastBatchTable.tableName + "." + RoastBatchTable.nameColumn + " = ? AND " +
                            RoastBatchTable.tableName + "." + RoastBatchTable.additionalInfoColumn + " = ?",
                    new String[]{rbName, rbInfo}, null, null, null);
            activity.startManagingCursor(batchCursor);
            if (!batchCursor.moveToFirst()) {
                if (coffeeids.length > 0) {
                    // The batch row, the id lookup and the coffee links are committed together in
                    // one transaction.
                    dbHelper.getWritableDatabase().beginTransaction();

                    dbHelper.getWritableDatabase().execSQL(RoastBatchTable.insertSql, new Object[]{rbName, rbInfo});
                    // Reads back the row id SQLite assigned to the batch that was just inserted.
                    Cursor rowIdCursor = dbHelper.getReadableDatabase().rawQuery("SELECT last_insert_rowid()", null);
                    activity.startManagingCursor(rowIdCursor);
                    rowIdCursor.moveToFirst();
                    rbId = rowIdCursor.getLong(0);

                    // clear old list
                    dbHelper.getWritableDatabase().execSQL(RoastBatchCoffeeTable.deleteSql, new Object[]{rbId});

                    // create batchcoffeelist:
                    for (int i = 0; i < coffeeids.length; i++) {
                        // Writes one link row per coffee, holding the batch id, the coffee id and
                        // the amount, in the order the blend listed them.
                        dbHelper.getWritableDatabase().execSQL(RoastBatchCoffeeTable.insertSql,
                                new Object[]{rbId, coffeeids[i], coffeeweights[i]});
                    }

                    dbHelper.getWritableDatabase().setTransactionSuccessful();
                    dbHelper.getWritableDatabase().endTransaction();
                }
            } else {
                // For an existing batch, its id from column 0 is reused and no coffee links are
                // written.
                rbId = batchCursor.getLong(0);
            }
        } else {
            // With no blend coffees, the roast is tied to the first coffee of the top-level
            // "coffee" array, and rbId stays -1.
            JSONArray jCoffees = (JSONArray) jObject.get("coffee");
            JSONObject bcoffee = jCoffees.getJSONObject(0);
            coffeeids[0] = saveCoffeeFromJson(bcoffee, activity, dbHelper)[0];
        }

        // Import roast:
            JSONObject roastTaste = (JSONObject) jObject.get("taste");
            // The taste info is optional. The score text is matched against the taste array to get
            // the stored index.
            String notes = "";
            if (roastTaste.has("info")) {
                notes = (String) roastTaste.get("info");
            }
            int tasteScore = AppUtils.indexOfSpinnerItem((String) roastTaste.get("score"), R.array.taste, activity);

            String date = AppUtils.convertTimezone((String)jObject.get("date"), true);

            String roaster = (String)jObject.get("roaster");
            // Replaces the roaster text with the id that AppUtils.findOrInsertId finds or inserts.
            roaster = AppUtils.findOrInsertId(roaster, dbHelper, activity);

            // Only Boolean.TRUE stores 1; false stores 0.
            Boolean extcooling = (Boolean) jObject.get("extcooling");
            // A weight loss or batch size that is missing, null or not a number becomes 0.0.
            Double weightloss = parseOptionalDouble(jObject, "weightloss");
            Double batchsize = parseOptionalDouble(jObject, "batchsize");
            String additionalInfo = "";
            if (jObject.has("info")) {
                additionalInfo = (String)jObject.get("info");
            }
            String name = (String)jObject.get("name");
            String tempcurve = (String)jObject.get("tmpcurve");
            int degreeIndex = AppUtils.indexOfSpinnerItem((String) jObject.get("degreeofroast"), R.array.roastdegree, activity);
            String ambientTemp = (String)jObject.get("atemp");

            // The roast is inserted in its own transaction, committed separately from the batch
            // written above.
            dbHelper.getWritableDatabase().beginTransaction();
            // The argument order must match the placeholders of RoastTable.insertExternalIdSql.
            // With a batch (rbId of 0 or more), the coffee id column gets -1. Without one, rbId is
            // -1 and the coffee id comes from coffeeids[0].
            dbHelper.getWritableDatabase().execSQL(RoastTable.insertExternalIdSql,
                    new Object[]{date, rbId,
                            // notes
                            additionalInfo, "",
                            // roaster
                            roaster,
                            // ambienttemp:
                            ambientTemp,
                            // external cooling:
                            Boolean.TRUE.equals(extcooling) ? 1 : 0,
                            // tasteScore:
                            tasteScore,
                            notes, batchsize, degreeIndex, tempcurve, weightloss, rbId < 0 ? coffeeids[0] : -1, name, externalId});
            dbHelper.getWritableDatabase().setTransactionSuccessful();
            dbHelper.getWritableDatabase().endTransaction();

            return true;
        }

        // Reached only for a duplicate external id, and nothing is written.
        return false;
    }

    /**
     * Rebuilds the coffee list from a batch-coffee join cursor, starting at its first row, with
     * each weight taken from column 11. When batchSize is zero or less, it becomes the sum of
     * those weights; for example, weights 250 and 150 give 400.0. coffeeSummary joins each
     * formatDescription(false, true) with newlines and adds none after the last. An empty cursor
     * leaves an empty list and an empty summary, and a non-positive batch size becomes 0.
     */
    public void loadCoffees(Cursor cursor) {
        coffees = new ArrayList<Coffee>();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // coffee itself:
                Coffee coffee = new Coffee(cursor);
                // weight:
                coffee.setWeight(cursor.getDouble(11));

                coffees.add(coffee);
                cursor.moveToNext();
            }
        }
        coffeeSummary = "";
        if (batchSize <= 0) {
            batchSize = 0;
            for (int i = 0; i < coffees.size(); i++) {
                batchSize += coffees.get(i).getWeight();
            }
        }
        for (int i = 0; i < coffees.size(); i++) {
            coffeeSummary += coffees.get(i).formatDescription(false, true)
                    + (i == coffees.size() - 1 ? "" : "\n");
        }
    }

    public String getAmbientTemp() {
        return ambientTemp;
    }

    public double getBatchSize() {
        return batchSize;
    }

    public void setWeightLoss(String weightLoss) {
        this.weightLoss = weightLoss;
    }

    public void setRoastName(String roastName) {
        this.roastName = roastName;
    }

    /**
     * Same normalisation as the constructors, so setting a curve re-sorts it and rebuilds
     * measuringPointEntries.
     */
    public void setMeasuringPoints(String measuringPoints) {
        if (measuringPoints!=null && measuringPoints.length()>0) {
            MeasurePointList pointList = new MeasurePointList(measuringPoints);
            Collections.sort(pointList);
            this.measuringPoints = pointList.toString();
        } else {
            // Null or empty text is stored as given. Empty text then splits into a list holding
            // one empty string, while null gives an empty list.
            this.measuringPoints = measuringPoints;
        }
        this.measuringPointEntries = (this.measuringPoints!=null? Arrays.asList(this.measuringPoints.split(";")) : new ArrayList<String>());
    }

    public String getRoastDate() {
        return roastDate;
    }

    public String getWeightLoss() {
        return weightLoss;
    }

    public int getDegreeIndex() {
        return degreeIndex;
    }

    public int getRoastId() {
        return roastId;
    }

    public String getRoastName() {
        return roastName;
    }

    public int getBatchId() {
        return batchId;
    }

    /**
     * Only -1 shows "--". Any other id shows batchName, even when that is null.
     */
    public String getBatchDisplayName() {
        return (batchId == -1 ? "--" : batchName);
    }

    public int getRoasterId() {
        return roasterId;
    }

    public int getTasteScore() {
        return tasteScore;
    }

    public String getMeasuringPoints() {
        return measuringPoints;
    }

    /**
     * Built lazily when the curve was never parsed. The sorted text is also written back to
     * measuringPoints.
     */
    public List<String> getMeasuringPointEntries() {
        // Only the default constructor leaves the list null. The other constructors and
        // setMeasuringPoints build it eagerly.
        if (measuringPointEntries==null) {
            if (measuringPoints!=null && measuringPoints.length()>0) {
                MeasurePointList pointList = new MeasurePointList(measuringPoints);
                Collections.sort(pointList);
                measuringPoints = pointList.toString();
                measuringPointEntries = Arrays.asList(measuringPoints.split(";"));
            } else {
                // create emtpy array
                measuringPointEntries = new ArrayList<String>();
            }
        }
        return measuringPointEntries;
    }

    public boolean isExternalCooling() {
        return externalCooling;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must mirror Roast(Parcel). The curve text goes out already sorted, and the boolean
     * is written as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(batchId);
        dest.writeString(batchName);
        dest.writeString(batchInfo);
        dest.writeString(batchCreateDate);
        dest.writeString(roastDate);
        dest.writeString(roastInfo);
        dest.writeInt(roastId);
        dest.writeString(roastMethod);
        dest.writeInt(roasterId);
        dest.writeString(ambientTemp);
        dest.writeInt(externalCooling?1:0);
        dest.writeInt(tasteScore);
        dest.writeString(tasteNote);
        dest.writeInt(degreeIndex);
        dest.writeString(measuringPoints);
        dest.writeString(weightLoss);
        dest.writeString(roasterName);
        dest.writeString(roasterType);
        dest.writeString(roasterInfo);
        dest.writeInt(coffeeId);
        dest.writeString(roastName);
        dest.writeString(externalId);
    }

    /**
     * Reads one row by the fixed column positions 0 to 22, so the query that builds the cursor
     * must keep that column order. Batch size sits at 13 and is read after the others. Column 10
     * must hold non-null text, where "1" means external cooling.
     */
    public Roast(Cursor cursor) {
        batchId = cursor.getInt(0);
        batchName = cursor.getString(1);
        batchInfo = cursor.getString(2);
        batchCreateDate = cursor.getString(3);
        roastDate = cursor.getString(4);
        roastInfo = cursor.getString(5);
        roastId = cursor.getInt(6);
        roastMethod = cursor.getString(7);
        roasterId = cursor.getInt(8);
        ambientTemp = cursor.getString(9);
        externalCooling = cursor.getString(10).equals("1");
        tasteScore = cursor.getInt(11);
        tasteNote = cursor.getString(12);
        degreeIndex = cursor.getInt(14);
        measuringPoints = cursor.getString(15);
        if (measuringPoints!=null && measuringPoints.length()>0) {
            MeasurePointList pointList = new MeasurePointList(measuringPoints);
            Collections.sort(pointList);
            measuringPoints = pointList.toString();
        }
        weightLoss = cursor.getString(16);
        roasterName = cursor.getString(17);
        roasterType = cursor.getString(18);
        roasterInfo = cursor.getString(19);
        coffeeId = cursor.getInt(20);
        roastName = cursor.getString(21);
        batchSize = cursor.getDouble(13);
        externalId = cursor.getString(22);

        // Builds the roaster display text from the same row.
        roaster = AppUtils.formatRoaster(cursor);

        measuringPointEntries = (measuringPoints!=null? Arrays.asList(measuringPoints.split(";")) : new ArrayList<String>());
    }

    public void setAmbientTemp(String ambientTemp) {
        this.ambientTemp = ambientTemp;
    }

    public void setRoastDate(String roastDate) {
        this.roastDate = roastDate;
    }

    public int getCoffeeId() {
        return coffeeId;
    }

    public List<Coffee> getCoffees() {
        return coffees;
    }

    public void setTasteScore(int tasteScore) {
        this.tasteScore = tasteScore;
    }

    public String getCoffeeSummary() {
        return coffeeSummary;
    }

    /**
     * Replaces any earlier coffee list with a list holding only this coffee, so a batch list
     * loaded before is discarded. The summary is that coffee's formatDescription(false, false)
     * with no newline.
     */
    public void addCoffee(Coffee coffee) {
        coffees = new ArrayList<Coffee>();
        coffees.add(coffee);
        coffeeSummary = "";
        for (int i=0;i<coffees.size();i++) {
            coffeeSummary += coffees.get(i).formatDescription(false, false);
        }
    }

    /**
     * Returns 0.0 when the key is missing or holds JSON null, since JSONObject.NULL equals null. A
     * Double value is returned as it is, and an Integer is widened, so 3 gives 3.0. Any other
     * type, such as the string "3.5", also gives 0.0.
     */
    private static Double parseOptionalDouble(JSONObject jObject, String name) throws JSONException {
        if (!jObject.has(name))
            return 0.0;

        if (jObject.get(name).equals(null))
            return 0.0;

        if (jObject.get(name) instanceof Double) {
            return (Double) jObject.get(name);
        } else if (jObject.get(name) instanceof Integer) {
            return (1.0 * (Integer) jObject.get(name));
        }

        return 0.0;
    }

    /**
     * Finds a coffee whose crop year, name (sort column), country and shop all match, or inserts a
     * new one. It returns the row id, the amount text and "+" when it inserted the coffee,
     * otherwise "". A JSON null year becomes "", and an integer year 2019 becomes "2019". The shop
     * may be plain text or an object whose "name" is used; anything else gives "". The processing
     * text is stored as its index in the processing array.
     */
    public static String[] saveCoffeeFromJson(JSONObject cObject, Activity activity, DatabaseHelper dbHelper) throws JSONException {
        String name = (String) cObject.get("name");
        String country = (String) cObject.get("country");
        String year = "";
        if (!cObject.get("year").equals(null)) {
            year = "" + (Integer) cObject.get("year");
        }
        String shop = "";
        if (cObject.get("shop") instanceof String) {
            shop = (String) cObject.get("shop");
        } else if (cObject.get("shop") instanceof JSONObject) {
            shop = ((JSONObject) cObject.get("shop")).getString("name");
        }
        String processing = (String) cObject.get("processing");
        String date = "";
        if (cObject.has("date")) {
            date = (String) cObject.get("date");
        }
        String varietal = (String) cObject.get("varietal");
        String info = "";
        if (cObject.has("info")) {
            info = (String) cObject.get("info");
        }

        // weight, relation to roast/blend:
        String amount = "";
        // The amount is kept as JSON text. A missing or null amount gives "", which saveFromJson
        // then stores as the weight of the coffee link.
        if (cObject.has("amount") && !cObject.get("amount").equals(null)) {
            amount = (String) cObject.get("amount");
        }

        boolean created = false;
        Cursor cursor = dbHelper.getReadableDatabase().query(CoffeeTable.tableName, CoffeeTable.columns,
                CoffeeTable.tableName + "." + CoffeeTable.cropYearColumn + " = ? AND " +
                        CoffeeTable.tableName + "." + CoffeeTable.sortColumn + " = ? AND " +
                        CoffeeTable.tableName + "." + CoffeeTable.countryColumn + " = ? AND " +
                        CoffeeTable.tableName + "." + CoffeeTable.boughtFromColumn + " = ?",

                new String[]{year, name, country, shop}, null, null, null);
        activity.startManagingCursor(cursor);
        long id = -1;

        if (!cursor.moveToFirst()) {
            // coffee doesn't exist yet, create coffee
            int processingId = AppUtils.indexOfSpinnerItem(processing, R.array.processing, activity);
            // The finally block ends the transaction even when the insert throws. Without
            // setTransactionSuccessful, the insert is rolled back.
            try {
                dbHelper.getWritableDatabase().beginTransaction();
                dbHelper.getWritableDatabase().execSQL(CoffeeTable.insertSql,
                        new Object[]{
                                name,
                                country,
                                processingId,
                                year,
                                shop,
                                info,
                                date,
                                varietal
                        });
                Cursor rowIdCursor = dbHelper.getReadableDatabase().rawQuery("SELECT last_insert_rowid()", null);
                activity.startManagingCursor(rowIdCursor);
                rowIdCursor.moveToFirst();
                // Reads back the row id SQLite gave the new coffee.
                id = rowIdCursor.getLong(0);
                dbHelper.getWritableDatabase().setTransactionSuccessful();
            } finally {
                dbHelper.getWritableDatabase().endTransaction();
            }
            created = true;
        } else {
            // coffee exists, use its id
            id = cursor.getLong(0);
        }

        return new String[]{String.valueOf(id), amount, created?"+":""};
    }

    /**
     * Writes the roast as an indented XML file named roast_<roastId>.xml and shows a toast with
     * the path or a failure message. The roastId argument, not the field, names the file and fills
     * the root id. The coffee list must be loaded when the roast has a batch or a coffee id.
     */
    public void exportToXml(long roastId, Context context) {
        String exportFile = "roast_" + roastId + ".xml";

        // The file lives in the app's external files directory. The delete and createNewFile calls
        // give a fresh empty file, and a failure to create it is only logged.
        File file = new File(context.getExternalFilesDir(null), exportFile);
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.e("IOException", "exception in exportToXML() method");
        }

        //write the output to the created file
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Log.e("FileNotFoundException", "can't create FileOutputStream");
        }

        XmlSerializer serializer = Xml.newSerializer();
        try {
            serializer.setOutput(outputStream, "UTF-8");
            serializer.startDocument(null, Boolean.TRUE);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            // Flushing pushes the XML declaration out to the stream first, so the stylesheet
            // instruction written straight to the stream lands after it and not before.
            serializer.flush();
            outputStream.write("<?xml-stylesheet type=\"text/css\" href=\"roast.css\" ?>".getBytes());

            // export content
            serializer.startTag(null, "roast");
            serializer.attribute(null, "id", String.valueOf(roastId));
            {
                // A batch nests its name, info and coffees in a roastbatch element. A
                // single-coffee roast writes its coffees directly under roast, and otherwise no
                // coffee is written.
                if (batchId >= 0) {
                    serializer.startTag(null, "roastbatch");
                    serializer.attribute(null, "id", String.valueOf(batchId));
                    {
                        serializer.startTag(null, "name");
                        serializer.text(batchName);
                        serializer.endTag(null, "name");

                        serializer.startTag(null, "additional_information");
                        serializer.text(batchInfo);
                        serializer.endTag(null, "additional_information");

                        writeCoffeesXml(context, serializer);
                    }
                    serializer.endTag(null, "roastbatch");
                } else {

                    if (coffeeId >= 0) {
                        writeCoffeesXml(context, serializer);
                    }
                }

                serializer.startTag(null, "roast_date");
                // The roast date is converted with AppUtils.toLocalTime, as in the JSON and CSV
                // exports.
                serializer.text(AppUtils.toLocalTime(roastDate));
                serializer.endTag(null, "roast_date");

                serializer.startTag(null, "roaster");
                serializer.text(roaster);
                serializer.endTag(null, "roaster");

                serializer.startTag(null, "external_cooling");
                serializer.text(Boolean.toString(externalCooling));
                serializer.endTag(null, "external_cooling");

                serializer.startTag(null, "batch_size");
                serializer.text("" + batchSize);
                serializer.endTag(null, "batch_size");

                serializer.startTag(null, "weight_loss");
                serializer.text(weightLoss);
                serializer.endTag(null, "weight_loss");

                serializer.startTag(null, "development_time_ratio");
                serializer.text("" + AppUtils.getDevelopmentRatio(this));
                serializer.endTag(null, "development_time_ratio");

                if (degreeIndex >= 0) {
                    serializer.startTag(null, "degree_of_roast");
                    String degree = context.getResources().getStringArray(R.array.roastdegree)[degreeIndex];
                    serializer.text(degree);
                    serializer.endTag(null, "degree_of_roast");
                }

                serializer.startTag(null, "ambient_temperature");
                serializer.text(ambientTemp+"\u00B0");
                serializer.endTag(null, "ambient_temperature");

                // The optional texts are written only when they are not null.
                if (roastInfo != null) {
                    serializer.startTag(null, "additional_roast_information");
                        serializer.text(roastInfo);
                    serializer.endTag(null, "additional_roast_information");
                }

                if (roastName!=null) {
                    serializer.startTag(null, "roast_name");
                    serializer.text(roastName);
                    serializer.endTag(null, "roast_name");
                }

                serializer.startTag(null, "temperature_curve");
                // Points get ids starting at 1. Each entry is parsed by MeasurePoint, and the
                // temperature_target attribute carries its getFanSpeed value.
                if (measuringPointEntries!=null) {
                    for (int i = 0; i < measuringPointEntries.size(); i++) {
                        MeasurePoint mPoint = new MeasurePoint(measuringPointEntries.get(i));

                        serializer.startTag(null, "measuring_point");
                            serializer.attribute(null, "id", "" + (i + 1));
                            serializer.attribute(null, "action", mPoint.getText());
                            serializer.attribute(null, "time", ""+mPoint.getSeconds());
                            serializer.attribute(null, "temperature", ""+mPoint.getTemperature());
                            serializer.attribute(null, "temperature_target", ""+mPoint.getFanSpeed());
                        serializer.endTag(null, "measuring_point");
                    }
                }
                serializer.endTag(null, "temperature_curve");

                // tasteScore indexes the taste array directly to get the score label.
                serializer.startTag(null, "taste");
                    serializer.attribute(null, "score", context.getResources().getStringArray(R.array.taste)[tasteScore]);
                    serializer.text(tasteNote);
                serializer.endTag(null, "taste");
            }
            serializer.endTag(null, "roast");

            serializer.endDocument();

            serializer.flush();

            //finally we close the file stream
            outputStream.close();
            AppUtils.scanMedia(context, file);
            Toast.makeText(context, file.getAbsolutePath() + " " + context.getResources().getString(R.string.messageExport), Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            Toast.makeText(context, context.getResources().getString(R.string.messageExportFailed) + " " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            Log.e("Exception", e + "error occurred while creating xml file");
            try {
                if (outputStream != null) outputStream.close();
            } catch (IOException closeFailed) {
            }
        }

    }

    /**
     * Builds a JSON object for the roast. A batch goes under "rb", with its coffees in
     * "rb"."coffees", while a single-coffee roast puts "coffees" at the top level. Index fields
     * are turned into their text labels from the string arrays, the date goes through
     * AppUtils.toLocalTime, and "tmpcurve" holds the sorted curve text.
     */
    public JSONObject toJson(Context context) throws JSONException {
        JSONObject jObject = new JSONObject();

        jObject.put("id", String.valueOf(this.roastId));

        if (batchId >= 0) {
            JSONObject jBlend = new JSONObject();
            jBlend.put("id", String.valueOf(this.batchId));
            jBlend.put("name", this.batchName);
            jBlend.put("info", this.batchInfo);
            addCoffeesJson(jBlend, context);
            jObject.put("rb", jBlend);
        } else {
            if (coffeeId >= 0) {
                addCoffeesJson(jObject, context);
            }
        }

        jObject.put("date", AppUtils.toLocalTime(this.roastDate));
        jObject.put("roaster", this.roaster);
        // extcooling is written as the text "true" or "false", not as a JSON boolean.
        jObject.put("extcooling", Boolean.toString(this.externalCooling));
        jObject.put("batchsize", this.batchSize);
        jObject.put("weightloss", this.weightLoss);
        // dtr is computed from this roast by AppUtils.getDevelopmentRatio rather than stored.
        jObject.put("dtr", AppUtils.getDevelopmentRatio(this));

        if (degreeIndex >= 0) {
            String degree = context.getResources().getStringArray(R.array.roastdegree)[this.degreeIndex];
            jObject.put("degreeofroast", degree);
        }

        jObject.put("atemp", this.ambientTemp);

        if (this.roastInfo != null) {
            jObject.put("info", this.roastInfo);
        }
        if (roastName != null) {
            jObject.put("name", this.roastName);
        }

        jObject.put("tmpcurve", this.measuringPoints);

        // The JSONObject for this taste
        JSONObject jTaste = new JSONObject();
        jTaste.put("score", context.getResources().getStringArray(R.array.taste)[this.tasteScore]);
        jTaste.put("info", this.tasteNote);

        jObject.put("taste", jTaste);

        if (externalId != null) {
            jObject.put("idexternal", this.externalId);
        }

        return jObject;
    }

    /**
     * Adds a "coffees" array to the given object, with one entry per loaded coffee. The id and the
     * weight are written as text, so a weight of 250.0 becomes "250.0", and processing becomes the
     * label at the coffee's index. A coffee list that was never loaded makes the loop throw
     * NullPointerException.
     */
    private void addCoffeesJson(JSONObject jBlend, Context context) throws JSONException {
        JSONArray jCoffees = new JSONArray();
        for (int i = 0; i < coffees.size(); i++) {
            Coffee coffee = coffees.get(i);
            JSONObject jCoffee = new JSONObject();
            jCoffee.put("id", String.valueOf(coffee.getId()));
            jCoffee.put("name", coffee.getName());
            jCoffee.put("country", coffee.getCountry());
            jCoffee.put("year", coffee.getCropYear());

            jCoffee.put("shop", coffee.getBoughtFrom());

            jCoffee.put("processing", context.getResources().getStringArray(R.array.processing)[coffee.getProcessing()]);
            jCoffee.put("date", coffee.getPurchaseDate());
            jCoffee.put("varietal", coffee.getVarietal());
            jCoffee.put("info", coffee.getAdditionalInfo());

            jCoffee.put("amount", String.valueOf(coffee.getWeight()));
            jCoffees.put(jCoffee);
        }
        jBlend.put("coffees", jCoffees);
    }


    /**
     * Writes one coffee element per loaded coffee, in list order, with the same fields as the JSON
     * and CSV exports and the weight as the amount text.
     */
    private void writeCoffeesXml(Context context, XmlSerializer serializer) throws IOException {
        for (int i = 0; i < coffees.size(); i++) {
            Coffee coffee = coffees.get(i);

            serializer.startTag(null, "coffee");
            serializer.attribute(null, "id", String.valueOf(coffee.getId()));

            serializer.startTag(null, "name");
            serializer.text(coffee.getName());
            serializer.endTag(null, "name");

            serializer.startTag(null, "country");
            serializer.text(coffee.getCountry());
            serializer.endTag(null, "country");

            serializer.startTag(null, "year");
            serializer.text(coffee.getCropYear());
            serializer.endTag(null, "year");

            serializer.startTag(null, "shop");
            serializer.text(coffee.getBoughtFrom());
            serializer.endTag(null, "shop");

            serializer.startTag(null, "processing");
            serializer.text(context.getResources().getStringArray(R.array.processing)[coffee.getProcessing()]);
            serializer.endTag(null, "processing");

            serializer.startTag(null, "purchase_date");
            serializer.text(coffee.getPurchaseDate());
            serializer.endTag(null, "purchase_date");

            serializer.startTag(null, "varietal");
            serializer.text(coffee.getVarietal());
            serializer.endTag(null, "varietal");

            serializer.startTag(null, "additional_information");
            serializer.text(coffee.getAdditionalInfo());
            serializer.endTag(null, "additional_information");

            serializer.startTag(null, "amount");
            serializer.text(String.valueOf(coffee.getWeight()));
            serializer.endTag(null, "amount");

            serializer.endTag(null, "coffee");
        }
    }

    /**
     * Writes the roast as semicolon-separated key;value lines to roast_<roastId>.txt in the
     * external files directory. The sections roast, roastbatch, coffee, roast details,
     * temperature_curve and taste are separated by blank lines. The roastbatch and coffee headings
     * are always printed, and the batch lines only when batchId is 0 or more. The coffee list is
     * iterated unconditionally, so with coffees unloaded the catch shows the failure toast.
     */
    public void exportToCsv(long roastId, Context context) {
        String exportFile = "roast_" + roastId + ".txt";

        //write the output to the created file
        FileOutputStream outputStream = null;
        File file = new File(context.getExternalFilesDir(null), exportFile);
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.e("IOException", "exception in exportToCSV() method");
        }

        try {
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Log.e("FileNotFoundException", "can't create FileOutputStream");
        }

        PrintStream printStream = new PrintStream(outputStream);
        try {
            // export to csv:
            printStream.println("roast");
            printStream.println("id;" + String.valueOf(roastId));
            printStream.println("");

            printStream.println("roastbatch");
            if (batchId >= 0) {
                printStream.println("id;" + batchId);
                printStream.println("name;" + batchName);
                printStream.println("additional_information;" + batchInfo);
            }

            printStream.println("coffee");

            for (int i = 0; i < coffees.size(); i++) {
                Coffee coffee = coffees.get(i);

                printStream.println("id;" + coffee.getId());
                printStream.println("name;" + coffee.getName());
                printStream.println("country;" + coffee.getCountry());
                printStream.println("year;" + coffee.getCropYear());
                printStream.println("shop;" + coffee.getBoughtFrom());

                printStream.println("processing;" + context.getResources().getStringArray(R.array.processing)[coffee.getProcessing()]);
                printStream.println("varietal;" + coffee.getVarietal());

                printStream.println("purchase_date;" + coffee.getPurchaseDate());
                printStream.println("additional_information;" + coffee.getAdditionalInfo());
                printStream.println("amount;" + coffee.getWeight());
            }
            printStream.println("");
            printStream.println("roast");
            printStream.println("roast_date;" + AppUtils.toLocalTime(roastDate));
            printStream.println("roaster;" + roaster);
            printStream.println("external_cooling;" + externalCooling);
            printStream.println("batch_size;" + batchSize);
            printStream.println("weight_loss;" + weightLoss);
            printStream.println("development_time_ratio;" + AppUtils.getDevelopmentRatio(this));

            if (degreeIndex >= 0) {
                String degree = context.getResources().getStringArray(R.array.roastdegree)[degreeIndex];
                printStream.println("degree_of_roast;" + degree);
            }

            printStream.println("ambient_temperature;" + ambientTemp);

            if (roastInfo != null) {
                printStream.println("additional_roast_information;" + roastInfo);
            }
            if (roastName != null) {
                printStream.println("roast_name;" + roastName);
            }

            printStream.println("");
            printStream.println("temperature_curve");
            printStream.println(";time_in_seconds;temperature;target temperature");

            if (measuringPointEntries!=null) {
                for (int i = 0; i < measuringPointEntries.size(); i++) {
                    MeasurePoint mPoint = new MeasurePoint(measuringPointEntries.get(i));
                    // Each curve row is text;seconds;temperature;fan speed value, matching the
                    // header row above.
                    printStream.println(mPoint.getText() + ";" + mPoint.getSeconds() + ";" + mPoint.getTemperature() + ";" + mPoint.getFanSpeed());
                }
            }
            printStream.println("");
            printStream.println("taste");
            printStream.println("score;" + context.getResources().getStringArray(R.array.taste)[tasteScore]);
            printStream.println("additional_information;" + tasteNote);

            printStream.close();

            AppUtils.scanMedia(context, file);

            Toast.makeText(context, file.getAbsolutePath() + " " + context.getResources().getString(R.string.messageExport), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(context, context.getResources().getString(R.string.messageExportFailed) + " " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            Log.e("Exception", "error occurred while creating csv file");
        } finally {
            // Covers the failure path as well; closing a PrintStream that is already closed does
            // nothing.
            printStream.close();
        }
    }

    public void setRoasterId(int roasterId) {
        this.roasterId = roasterId;
    }

    public String getTasteNote() {
        return tasteNote;
    }

    public void setTasteNote(String tasteNote) {
        this.tasteNote = tasteNote;
    }

    public void setBatchSize(double batchSize) {
        this.batchSize = batchSize;
    }

    public void setDegreeIndex(int degreeIndex) {
        this.degreeIndex = degreeIndex;
    }

    public String getRoastInfo() {
        return roastInfo;
    }

    public void setRoastInfo(String roastInfo) {
        this.roastInfo = roastInfo;
    }

    public void setExternalCooling(boolean externalCooling) {
        this.externalCooling = externalCooling;
    }

    /**
     * Builds a list label: the local date, then the roast name on its own line when it is
     * non-empty, then either the given coffee's description or the batch name. For a roast named
     * Test with no coffee, the label is the date, then ": \nTest\n", then the roastbatch label, ":
     * " and batchName.
     */
    public String describeEntry(boolean degreeOfRoast, Coffee coffee, Context context) {
        String roastLabel = "";
        if (roastName!=null && roastName.length()>0) {
            roastLabel = "\n" + roastName ;
        }

        return AppUtils.toLocalTime(roastDate)+ ": " + roastLabel +
                (coffee!=null?
                        "\n" + context.getResources().getString(R.string.coffee) + ": " + coffee.getDescription(false) :
                        "\n" + context.getResources().getString(R.string.roastbatch) + ": " + batchName) ;
    }

    /**
     * Fills coffees from the database. It first loads all coffees linked to batchId with their
     * amounts, then, when coffeeId is 0 or more, that single coffee weighted with batchSize. The
     * order matters: loadCoffees may first replace a non-positive batchSize with the sum of the
     * batch weights, and addCoffee then replaces the whole list, so a single coffee wins over the
     * batch links.
     */
    public void loadRelated(Activity activity, DatabaseHelper dbHelper) {
        // lookup coffees related to this roast batch:
        Cursor batchCoffeeCursor = dbHelper.getReadableDatabase().query(RoastBatchCoffeeTable.tableName + " INNER JOIN " + CoffeeTable.tableName + " ON " +
                        RoastBatchCoffeeTable.tableName + "." + RoastBatchCoffeeTable.coffeeIdColumn + " = " +
                        CoffeeTable.tableName + "." + CoffeeTable.idColumn
                , RoastBatchCoffeeTable.columns,
                RoastBatchCoffeeTable.roastBatchIdColumn + " = ?",
                new String[]{String.valueOf(getBatchId())}, null, null, null);
        activity.startManagingCursor(batchCoffeeCursor);
        batchCoffeeCursor.moveToFirst();
        // moveToFirst followed by isFirst is true only when the query returned at least one row.
        // Otherwise coffees keeps its earlier value.
        if (batchCoffeeCursor != null && batchCoffeeCursor.isFirst()) {
            loadCoffees(batchCoffeeCursor);
        }

        // single coffee roast: load the coffee and use the batch size as its weight
        if (getCoffeeId() >= 0) {
            Cursor beansCursor = dbHelper.getReadableDatabase().query(CoffeeTable.tableName, CoffeeTable.columns, CoffeeTable.idColumn + " = ?",
                    new String[]{String.valueOf(getCoffeeId())}, null, null, null);
            activity.startManagingCursor(beansCursor);
            beansCursor.moveToFirst();
            if (beansCursor != null && beansCursor.isFirst()) {
                Coffee coffee = new Coffee(beansCursor);
                // A single coffee gets the whole batch size as its weight.
                coffee.setWeight(getBatchSize());
                addCoffee(coffee);
            }
        }
    }

}
