/*
 * Static helpers shared by the app's screens. They format percentages, mm:ss times and roaster
 * labels, shift stored date strings between UTC and local time, copy images with optional JPEG
 * recompression, refresh the media index, and run SQLite work on the roast and roaster tables.
 * formatPercent feeds getDevelopmentRatio, and formatMmSs feeds formatTime. setTimeNow and
 * getSavedTime share one preference key through saveTime, and the two-argument copyImage does the
 * byte copy for the other copy methods. The only state kept is one lazily built HTTP client.
 */
package alex.coffeeroasterpro;

import alex.coffeeroasterpro.data.MeasurePoint;
import alex.coffeeroasterpro.data.Roast;
import alex.coffeeroasterpro.database.DatabaseHelper;
import alex.coffeeroasterpro.database.RoastTable;
import alex.coffeeroasterpro.database.RoasterTable;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.ArrayAdapter;

import okhttp3.OkHttpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class AppUtils {

    private static OkHttpClient httpClient;

    /**
     * Returns the share of mTotal left after mValue, rounded to a whole percent: 480 and 600 give
     * 1 - 0.8 = 0.2, so "20%". A value past the total gives a negative percent.
     */
    public static String formatPercent(double mValue, double mTotal) {
        return Math.round((1 - mValue / mTotal) * 100) + "%";
    }

    public static String toLocalTime(String src) {
        return convertTimezone(src, false);
    }

    /**
     * Text already holding a colon is taken as formatted and returned as is. Otherwise it must be
     * a whole count of seconds: "125" gives "02:05", and anything unparsable gives "00:00".
     */
    public static CharSequence formatTime(String time) {
        if (time.contains(":")) {
            return time;
        }
        try {
            long seconds = Long.valueOf(time);
            return formatMmSs(seconds);
        } catch (NumberFormatException n) {
            return "00:00";
        }
    }

    /**
     * An empty string comes back unchanged instead of reaching substring(0, -1).
     */
    public static String dropLastChar(String text) {
        return (text.length() > 0) ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * Keeps the path from the first "alex" onward, prefixed with "Android/data/" and ending in a
     * slash; a null dir or a path without it gives an empty string.
     */
    public static String getDataPath(File externalFilesDir) {
        if (externalFilesDir != null && externalFilesDir.toString().indexOf("alex") >= 0) {
            return "Android/data/" + externalFilesDir.toString().substring(externalFilesDir.toString().indexOf("alex"), externalFilesDir.toString().length()) + "/";
        }
        return "";
    }

    public static void setTimeNow(SharedPreferences sharedPrefs) {
        saveTime(sharedPrefs, System.currentTimeMillis());
    }

    /**
     * Columns 17 to 19 are read by position, so this depends on the column order of the cursor's
     * query. An empty type or info is dropped along with its separator: "A", "", "B" gives "A,
     * B".
     */
    public static String formatRoaster(Cursor mCursor) {
        String name = mCursor.getString(17), type = mCursor.getString(18), info = mCursor.getString(19);
        return name + (type.equals("") ? "" : ", " + type) + (info.equals("") ? "" : ", " + info);
    }

    /**
     * Pads minutes and seconds to two digits; minutes are not wrapped into hours, so 3725 gives
     * "62:05".
     */
    public static CharSequence formatMmSs(long seconds) {
        return (((seconds / 60) < 10) ? "0" + (seconds / 60) : (seconds / 60) + "") + ":" + (((seconds % 60) < 10) ? "0" + (seconds % 60) : (seconds % 60) + "");
    }

    /**
     * Tries four layouts in turn, each in the catch of the one before: SQL timestamp, a month name
     * in the default locale, an English month name followed by a dot, then ISO with a 'T'. Results
     * are written as "yyyy-MM-dd HH:mm:ss". toUTC subtracts the local offset, otherwise it is
     * added; with a one-hour offset, "2020-01-05 12:00:00" becomes "2020-01-05 13:00:00". Input
     * matching none is returned unchanged.
     */
    public static String convertTimezone(String mDate, boolean toUTC) {
        String toReturn = mDate;
        // The offset is looked up at the parsed instant, so daylight saving for that date is
        // applied.
        int sign = toUTC ? -1 : 1;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            java.sql.Timestamp time = java.sql.Timestamp.valueOf(mDate);
            // Adds the zone offset to the seconds field. Date rolls overflow over, so an offset of
            // 7200 moves the time two hours on.
            time.setSeconds(time.getSeconds() + sign * TimeZone.getDefault().getOffset(time.getTime()) / 1000);
            toReturn = format.format(time);
        } catch (IllegalArgumentException notTimestamp) {
            try {
                SimpleDateFormat ff = new SimpleDateFormat("yyyy-MMM-dd HH:mm");
                SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                java.sql.Timestamp time = java.sql.Timestamp.valueOf(ft.format(ff.parse(mDate)));
                // The month-name pattern has no seconds, so the field is zero here and setting it
                // to the offset amounts to adding it.
                time.setSeconds(sign * TimeZone.getDefault().getOffset(time.getTime()) / 1000);
                toReturn = format.format(time);
            } catch (ParseException notShortMonth) {
                try {
                    SimpleDateFormat ff = new SimpleDateFormat("yyyy-MMM.-dd HH:mm", Locale.ENGLISH);
                    SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    java.sql.Timestamp time = java.sql.Timestamp.valueOf(ft.format(ff.parse(mDate)));
                    time.setSeconds(sign * TimeZone.getDefault().getOffset(time.getTime()) / 1000);
                    toReturn = format.format(time);
                } catch (ParseException notDottedMonth) {
                    try {
                        // ISO time in UTC, for example "2020-01-05T12:30:00.123456Z"; the fraction
                        // and the 'Z' after the seconds are left unread.
                        SimpleDateFormat ff = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        java.sql.Timestamp time = java.sql.Timestamp.valueOf(ft.format(ff.parse(mDate)));
                        time.setSeconds(time.getSeconds() + sign * TimeZone.getDefault().getOffset(time.getTime()) / 1000);
                        toReturn = format.format(time);
                    } catch (ParseException notIso) {
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * From KitKat on, asks the media scanner to index just this file and logs the reported path
     * and URI. Older systems get a media-mounted broadcast for the whole external storage root
     * instead.
     */
    @SuppressLint("NewApi")
    public static void scanMedia(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MediaScannerConnection.scanFile(
                    context,
                    new String[]{file.toString()},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
        } else {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" +  Environment.getExternalStorageDirectory())));
        }
    }

    /**
     * Returns at once when both files share a name, comparing names only, not folders. A quality
     * of 0 or more re-encodes the decoded image as JPEG, clamped to 1..100 (150 becomes 100, 0
     * becomes 1). A negative quality, or a failed decode or encode, copies the original bytes.
     * With remove set, the source is deleted afterwards, making this a move.
     */
    public static void copyImage(File source, File destination, int quality, boolean remove) throws IOException {
        if (source.getName().equals(destination.getName())) return;
        InputStream in = null;
        if (quality >= 0) try {
            quality = Math.max(1, Math.min(100, quality));
            Bitmap bmp = BitmapFactory.decodeFile(source.getAbsolutePath());
            ByteArrayOutputStream outputData = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, outputData);
            in = new ByteArrayInputStream(outputData.toByteArray());
        } catch (Exception e) {
            in = null;
        }
        if (in == null) in = new FileInputStream(source);
        copyImage(in, destination);
        if (remove) source.delete();
    }

    /**
     * Copies the bytes as they are and closes both streams, also when the copy fails.
     */
    public static void copyImage(InputStream in, File destination) throws IOException {
        try (in; OutputStream out = new FileOutputStream(destination)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
        }
    }

    public static void copyImageKeep(File source, File destination, int quality) throws IOException {
        copyImage(source, destination, quality, false);
    }

    /**
     * Reads one Java-serialized object from the string's bytes in the default charset; any failure
     * is only printed and gives null.
     */
    public static Object deserialize(String serializedObject) {
        Object obtainedObj = null;
        try {
            byte b[] = serializedObject.getBytes();
            ByteArrayInputStream bi = new ByteArrayInputStream(b);
            ObjectInputStream si = new ObjectInputStream(bi);
            obtainedObj = si.readObject();
        } catch (Exception e) {
            System.out.println(e);
        }
        return obtainedObj;
    }

    /**
     * Scales so the width matches the display width, keeping the aspect ratio: 1000x500 on a
     * 500-pixel display gives px 2 and 500x250. A reported width of 0 is taken as 200.
     */
    public static Bitmap scaleToScreen(Bitmap src, Activity theActivity) {
        final float px = (float) src.getWidth() / (float) (theActivity.getWindowManager().getDefaultDisplay().getWidth() == 0 ? 200 : theActivity.getWindowManager().getDefaultDisplay().getWidth());
        return Bitmap.createScaledBitmap(src, (int)(src.getWidth() / px), (int)(src.getHeight() / px), true);
    }

    /**
     * Uses the first entry longer than one character that holds the crack-start label and compares
     * its seconds with the last entry's, giving the share of the roast after that point. No such
     * entry gives an empty string.
     */
    public static String getDevelopmentRatio(Roast r) {
        for (int i = 0; i < r.getMeasuringPointEntries().size(); i++) {
            if (r.getMeasuringPointEntries().get(i).length() > 1) {
                if (r.getMeasuringPointEntries().get(i).contains("1. crack (start)")) {
                    MeasurePoint crackPoint = new MeasurePoint(r.getMeasuringPointEntries().get(i));
                    MeasurePoint lastPoint = new MeasurePoint(r.getMeasuringPointEntries().get(r.getMeasuringPointEntries().size() - 1));
                    return formatPercent(crackPoint.getSeconds(), lastPoint.getSeconds());
                }
            }
        }
        return "";
    }

    /**
     * Deletes each roast whose id is in cursor column 0, all in one transaction. The cursor must
     * already sit on its first row, or nothing is deleted, and it is left past the last row. An
     * SQLException skips setTransactionSuccessful, so deletes already run are rolled back and the
     * error is not passed on.
     */
    public static void deleteRows(DatabaseHelper db, Cursor roastids) {
        try {
            db.getWritableDatabase().beginTransaction();
            if (roastids != null && roastids.isFirst()) {
                while (!roastids.isAfterLast()) {
                    db.getWritableDatabase().execSQL(RoastTable.deleteSql, new Object[] { roastids.getInt(0) });
                    roastids.moveToNext();
                }
            }
            db.getWritableDatabase().setTransactionSuccessful();
        } catch (SQLException se) {
        } finally {
            db.getWritableDatabase().endTransaction();
        }
    }

    /**
     * Gives 0 when no time has been saved yet.
     */
    public static long getSavedTime(SharedPreferences sharedPrefs) {
        return sharedPrefs.getLong("time", 0);
    }

    /**
     * A null preferences object is skipped; apply writes in the background.
     */
    public static void saveTime(SharedPreferences sharedPrefs, long currentTimeMillis) {
        if (sharedPrefs != null) sharedPrefs.edit().putLong("time", currentTimeMillis).apply();
    }

    /**
     * The client is built on the first call and reused for every later one.
     */
    public static OkHttpClient getHttpClient() {
        if (httpClient == null)
            httpClient = new OkHttpClient();
        return httpClient;
    }

    /**
     * Returns the value's position among the string-array resource's items; a value not found
     * gives 0, the same as a match on the first item.
     */
    public static int indexOfSpinnerItem(String value, int resource, Context context) {
        ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(context, resource, android.R.layout.simple_spinner_item);

        for (int i = 0; i < adapter.getCount(); i++)
            if (value.equals(adapter.getItem(i))) return i;
        return 0;
    }

    /**
     * Turns a "name, type, info" label back into a roaster id. Three comma parts are name, type
     * and info, and two parts are name and info with an empty type. One part, or more than three,
     * leaves the whole untrimmed value as the name. An exact match on all three columns returns
     * its id from column 0; otherwise a row is inserted and its new id returned as a string.
     */
    public static String findOrInsertId(String value, DatabaseHelper mDbHelper, Activity activity) {
        String name = value, type = "", info = "", id = "";
        String[] parts = value.split(",");
        if (parts.length == 3) {
            name = parts[0].trim();
            type = parts[1].trim();
            info = parts[2].trim();
        } else if (parts.length == 2) {
            name = parts[0].trim();
            info = parts[1].trim();
        }

        Cursor findCursor = mDbHelper.getReadableDatabase().query(RoasterTable.tableName, RoasterTable.columns,
                RoasterTable.nameColumn + " = ? AND " + RoasterTable.typeColumn + " = ? AND " + RoasterTable.additionalInfoColumn + " = ? ",
                new String[] {name, type, info}, null, null, null);
        if (findCursor.moveToFirst()) {
            id = String.valueOf(findCursor.getLong(0));
        } else {
            try {
                mDbHelper.getWritableDatabase().beginTransaction();
                mDbHelper.getWritableDatabase().execSQL(RoasterTable.insertSql, new Object[] {name, type, info} );
                // last_insert_rowid is per connection, so it is read inside the same transaction
                // right after the insert; startManagingCursor hands closing this cursor to the
                // activity.
                Cursor rowIdCur = mDbHelper.getReadableDatabase().rawQuery("SELECT last_insert_rowid()", null);
                activity.startManagingCursor(rowIdCur);
                rowIdCur.moveToFirst();
                id = String.valueOf(rowIdCur.getLong(0));
                mDbHelper.getWritableDatabase().setTransactionSuccessful();
            } finally {
                mDbHelper.getWritableDatabase().endTransaction();
            }
        }
        findCursor.close();
        return id;
    }
}
