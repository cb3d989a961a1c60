/*
 * Robolectric tests for the saved-roast screens: RoastView showing, editing, saving, deleting and
 * exporting a roast, the Edit screen for single measure points, taking or picking a picture, XML
 * import from the roast list and drawing in Chart. Each test first writes rows straight into the
 * database through the helpers exec, coffee, roast and batchRoast. It then opens activities with
 * open and follows the intents they start by hand, because Robolectric does not launch the next
 * activity itself. Result activities such as Edit, the camera and the gallery are answered by
 * handing their result back with receiveResult. The static helpers click, text, type and
 * assertStarted are package-visible so other tests can reuse them.
 */
package alex.coffeeroasterpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import alex.coffeeroasterfree.R;
import alex.coffeeroasterpro.data.MeasurePoint;
import alex.coffeeroasterpro.data.MeasurePointList;
import alex.coffeeroasterpro.database.*;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

/** Saved roasts: RoastView, Edit, picture, export, XML import and Chart. MainMenuTest uses its helpers. */
@RunWith(RobolectricTestRunner.class)
public class SavedRoastTest {
    // measure points as RoastingView logs them
    static final String MP = "00:00 @ 20 °C ;00:30 @ 60 °C ;01:00 @ 90 °C ;01:30 @ 110 °C ;02:00 @ 130 °C ;"
            + "03:00 @ 160 °C 1. crack (start);03:30 @ 170 °C ;04:00 @ 180 °C ;";
    /**
     * Application, database helper and roast counter are rebuilt for each test, so rows written in
     * one test are not seen by the next.
     */
    Application app;
    DatabaseHelper db;
    /**
     * Number of roasts inserted by roast so far; it makes each roast's date day and its name R1,
     * R2 and so on unique and predictable.
     */
    int roasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new DatabaseHelper(app);
        // Storage counts as mounted by default, so export and picture code can write to the
        // external files dir; saveWithoutStorageKeepsTheEditedName overrides this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Runs one insert and returns the new row's id as the largest _id of the table. The table is
     * taken as the third space-separated word of the statement, so the SQL must start as INSERT
     * INTO table.
     */
    long exec(String sql, Object... args) {
        db.getWritableDatabase().execSQL(sql, args);
        return DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT max(_id) FROM " + sql.split(" ")[2], null);
    }

    /**
     * Inserts a coffee with fixed details and only the name varied, and returns its id.
     */
    long coffee(String name) {
        return exec(CoffeeTable.insertSql, name, "Ethiopia", 1, 2020, "Shop", "info", "2021-01-02", "Heirloom");
    }

    /**
     * Inserts a roast on day 1 to 9 of May 2021 at 10:00, named R plus the counter, with batch
     * size 200 and the given measure points. The first roast of a test is 2021-05-01 and R1. Pass
     * -1 for whichever of batch or coffee is unused.
     */
    long roast(long batch, long coffee, String mp) {
        return exec(RoastTable.insertStatusSql, "2021-05-0" + ++roasts + " 10:00:00", batch, "notes", "", 2, "20", 0, 1,
                "fruity", 200, 2, mp, "30", coffee, "R" + roasts);
    }

    /**
     * Builds a batch named Blend holding 120 of Yirga and 80 of Sidamo, then a roast of that batch
     * with no single coffee (-1).
     */
    long batchRoast() {
        long batch = exec(RoastBatchTable.insertSql, "Blend", "house");
        exec(RoastBatchCoffeeTable.insertSql, batch, coffee("Yirga"), 120);
        exec(RoastBatchCoffeeTable.insertSql, batch, coffee("Sidamo"), 80);
        return roast(batch, -1, MP);
    }

    /**
     * Reads one column or SQL expression of the roast row with this id, as a string; count(*)
     * gives 1 or 0 to test whether the row exists.
     */
    String col(long id, String c) {
        return DatabaseUtils.stringForQuery(db.getReadableDatabase(), "SELECT " + c + " FROM roast WHERE _id=" + id, null);
    }

    <T extends Activity> T open(Class<T> c, Intent i) {
        // setup() runs the activity through create, start and resume, so its views are filled when
        // this returns.
        return Robolectric.buildActivity(c, i.setClass(app, c)).setup().get();
    }

    RoastView roastView(long id, int editMode) {
        // editMode is passed through unchanged; the tests use 1 for a roast opened for editing and
        // 0 for plain viewing.
        return open(RoastView.class, new Intent().putExtra("id", id).putExtra("editMode", editMode));
    }

    /** Clicks the first (newest) roast of the roast list opened with these extras. */
    Intent firstOfList(Intent extras) {
        // The list only creates its rows once populateItems lays them out; item 0 is the newest
        // roast, since roast days count upward.
        LstView list = open(LstView.class, extras.putExtra("listtype", LstView.ROAST_TYPE));
        ListView lv = list.findViewById(R.id.list);
        shadowOf(lv).populateItems();
        shadowOf(lv).performItemClick(0);
        return shadowOf(list).getNextStartedActivity();
    }

    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // Idling the main looper runs the work the button posted, such as the database change and
        // the next started activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    static void assertStarted(Class<?> c, Activity from) {
        // Only the component class of the next started activity is compared; its extras and flags
        // are not checked.
        assertEquals(c.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void roastViewShowsEditsAndSaves() {
        // The list opened by firstOfList shows this single roast, so clicking it opens RoastView
        // with the list's own intent.
        long id = roast(-1, coffee("Yirga"), MP);
        RoastView v = open(RoastView.class, firstOfList(new Intent()));
        assertTrue(text(v, R.id.tvCoffee).startsWith("Yirga"));
        assertEquals("--", text(v, R.id.etRoastBatch));
        assertEquals(2, ((Spinner) v.findViewById(R.id.etRoaster)).getSelectedItemId());
        assertEquals("200.0", text(v, R.id.etBatchSize));
        // 15 % loss on the batch of 200 gives the final weight of 170.0 checked next.
        assertTrue(text(v, R.id.tvEinbrand).endsWith("(15.0%)"));
        assertEquals("170.0", text(v, R.id.etFinalWeight));
        assertEquals(2, ((Spinner) v.findViewById(R.id.spRoastDegree)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) v.findViewById(R.id.spTaste)).getSelectedItemPosition());
        LinearLayout mps = v.findViewById(R.id.layoutAP);
        // MP holds eight points; the collapsed list shows six of them and a + button, seven
        // children in all.
        assertEquals(7, mps.getChildCount());
        v.findViewById(R.id.btnExpand).performClick();
        // Expanded, all eight points plus + make nine children.
        assertEquals(9, mps.getChildCount());
        v.findViewById(R.id.btnExpand).performClick();
        v.findViewById(R.id.btnExpandWithText).performClick();
        // Only one point of MP carries text, 1. crack (start), which leaves two children in this
        // mode.
        assertEquals(2, mps.getChildCount());
        assertFalse(v.findViewById(R.id.etAInfo).isEnabled());
        v.findViewById(R.id.btnEdit).performClick();
        type(v, R.id.etAInfo, "even");
        type(v, R.id.etEinbrand, "40");
        ((Spinner) v.findViewById(R.id.spRoastDegree)).setSelection(4);
        ((Spinner) v.findViewById(R.id.etRoaster)).setSelection(4);
        v.findViewById(R.id.btnSave).performClick();
        // Roaster spinner position 4 is stored as roaster id 5, while the roast degree position 4
        // is stored as 4.
        assertEquals("even|40|4|5", col(id, "ainfo||'|'||einbrand||'|'||roastdegree||'|'||roaster"));
        assertStarted(CoffeeRoasterPro.class, v);
    }

    /** A roast as RoastingView's "results" writes it, opened in RoastView as it opens it. */
    RoastView results() {
        // Inserts a roast through insertSql with MP and Yirga and opens it in edit mode 1.
        return roastView(exec(RoastTable.insertSql, -1, null, "", 1, "20", false, null, null, null, null, MP, null, coffee("Yirga"), ""), 1);
    }

    @Test
    public void measurePointsAreEditedAddedAndDeletedThroughEdit() {
        RoastView v = results();
        long id = v.currentId;
        LinearLayout mps = v.findViewById(R.id.layoutAP);
        // Child 1 is the 00:30 point, so Edit splits its time into minutes 0 and seconds 30.
        Edit e = edit(v, mps.getChildAt(1));
        assertEquals("0:30", text(e, R.id.etTimeM) + ":" + text(e, R.id.etTimeS));
        type(e, R.id.etTemp, "65");
        answer(v, e, R.id.btnSave);
        assertEquals("00:30 @ 65 °C ", ((Button) mps.getChildAt(1)).getText().toString());
        // The last child is +, so Edit opens with Delete hidden, and saving there appends a new
        // point.
        e = edit(v, mps.getChildAt(mps.getChildCount() - 1));
        assertEquals(View.GONE, e.findViewById(R.id.btnDelete).getVisibility());
        type(e, R.id.etTimeM, "5");
        type(e, R.id.etTemp, "195");
        type(e, R.id.etAction, "drop");
        answer(v, e, R.id.btnSave);
        // Deletes the 00:00 point, the first child.
        answer(v, edit(v, mps.getChildAt(0)), R.id.btnDelete);
        v.findViewById(R.id.btnSave).performClick();
        // "00:00 @ 20 °C ;" is 15 characters, so substring(15) is MP without its first point, then
        // the 00:30 change and the appended 5-minute point.
        assertEquals(MP.substring(15).replace("30 @ 60", "30 @ 65") + "05:00 @ 195 °C drop;", col(id, "measuringpoints"));
    }

    @Test
    public void saveWithoutStorageKeepsTheEditedName() {
        // With storage removed, saving must still write the roast to the database and return to
        // the main screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        RoastView v = results();
        type(v, R.id.etRoastName, "Monday");
        v.findViewById(R.id.btnSave).performClick();
        assertEquals("Monday", col(v.currentId, "roastname"));
        assertStarted(CoffeeRoasterPro.class, v);
    }

    @Test
    public void saveAndExportWritesTheChosenRoasterAndBatchSize() throws Exception {
        RoastView v = results();
        ((Spinner) v.findViewById(R.id.etRoaster)).setSelection(4);
        type(v, R.id.etBatchSize, "250");
        v.findViewById(R.id.btnSaveAndExport).performClick();
        String csv = read("roast_" + v.currentId + ".txt");
        assertTrue(csv.contains("\namount;250.0\n") && csv.contains("\nroaster;i-Roast\n"));
        String xml = read("roast_" + v.currentId + ".xml");
        assertTrue(xml.contains("<roaster>i-Roast</roaster>") && xml.contains("<amount>250.0</amount>"));
    }

    @Test
    public void plusAfterACancelledPointEditAppends() {
        RoastView v = results();
        LinearLayout mps = v.findViewById(R.id.layoutAP);
        Edit e = edit(v, mps.getChildAt(1));
        // Back closes Edit without a save; its result still goes to RoastView, so the point chosen
        // before is let go again.
        e.onBackPressed();
        shadowOf(v).receiveResult(new Intent(app, Edit.class), shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        e = edit(v, mps.getChildAt(mps.getChildCount() - 1));
        type(e, R.id.etTimeM, "5");
        type(e, R.id.etTemp, "195");
        answer(v, e, R.id.btnSave);
        v.findViewById(R.id.btnSave).performClick();
        // After the cancelled edit, + still appends rather than changing point 1, so MP stays
        // whole and gains one point.
        assertEquals(MP + "05:00 @ 195 °C ;", col(v.currentId, "measuringpoints"));
    }

    /**
     * Native graphics give text real sizes, so each child of the laid-out list gets a measured
     * height.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text sizes
    public void collapsedListShowsSixPointsAndPlus() {
        RoastView v = results();
        View root = v.getWindow().getDecorView();
        // Measures and lays out the whole window at an exact 480 by 800, as on a small phone
        // screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        LinearLayout mps = v.findViewById(R.id.layoutAP);
        assertEquals(7, mps.getChildCount());
        for (int i = 0; i < 7; i++) assertTrue("point " + i, mps.getChildAt(i).getHeight() > 0);
        assertEquals("+", ((Button) mps.getChildAt(6)).getText().toString());
    }

    /**
     * Clicking a point starts Edit for a result; the started intent is opened as the Edit
     * activity.
     */
    Edit edit(RoastView v, View point) {
        point.performClick();
        return open(Edit.class, shadowOf(v).getNextStartedActivityForResult().intent);
    }

    /**
     * Presses a button in Edit, then returns Edit's result code and intent to RoastView. This
     * stands in for the result delivery Robolectric does not perform on its own.
     */
    void answer(RoastView v, Edit e, int button) {
        e.findViewById(button).performClick();
        shadowOf(v).receiveResult(new Intent(app, Edit.class), shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
    }

    @Test
    public void datePickerSetsTheRoastDate() {
        long id = roast(-1, coffee("Yirga"), MP);
        RoastView v = roastView(id, 1);
        assertEquals("2021-05-01", text(v, R.id.btnRoastDate));
        v.findViewById(R.id.btnRoastDate).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker p = d.getDatePicker();
        // DatePicker months count from 0, so May 1 shows as month 4.
        assertEquals("2021-4-1", p.getYear() + "-" + p.getMonth() + "-" + p.getDayOfMonth());
        // Month 2 is March, so the button then shows 2021-03-04.
        p.updateDate(2021, 2, 4);
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2021-03-04", text(v, R.id.btnRoastDate));
        v.findViewById(R.id.btnSave).performClick();
        // The saved date carries the time 12:00:00, not the 10:00:00 it was inserted with.
        assertEquals("2021-03-04 12:00:00", col(id, "createdate"));
    }

    /** The gallery app's side: answers the DATA column with the picked file's path. */
    public static class Gallery extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[] {u.getPath()});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A gallery that gives no file path, only the image itself. */
    public static class Cloud extends Gallery {
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[] {null});
            return c;
        }
        public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            // The file is opened read-only; the reader gets its bytes but cannot change the photo.
            return ParcelFileDescriptor.open(new File(u.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /**
     * Writes a blank 40 by 30 image as a JPEG at quality 90, enough for the app to decode a
     * picture.
     */
    static void jpeg(String file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void pictureFromCameraOrGalleryIsKeptAsRoastJpg() throws Exception {
        // Both permissions are granted up front so the picture buttons start their intents without
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        ComponentName cam = new ComponentName("camera", "camera.Capture");
        // The capture filter needs the default category, because implicit activity intents only
        // resolve to filters that include it.
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cam);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cam, capture);
        long id = roast(-1, coffee("Yirga"), MP);
        // Whichever way a picture arrives, saving stores it as roast_<id>.jpg in the app's
        // external files dir.
        File kept = new File(app.getExternalFilesDir(null), "roast_" + id + ".jpg");
        RoastView v = roastView(id, 1);
        v.findViewById(R.id.btnTakePicture).performClick();
        Intent shot = shadowOf(v).getNextStartedActivityForResult().intent;
        // the camera writes the file the uri names (ParcelFileDescriptor.close fails in Robolectric on Java 17)
        jpeg(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shadowOf(v).receiveResult(shot, Activity.RESULT_OK, null);
        v.findViewById(R.id.btnSave).performClick();
        assertTrue(kept.length() > 0);
        // That jpg is the only file left in the dir, so the camera's temporary file did not remain
        // next to it.
        assertEquals(1, kept.getParentFile().list().length);

        kept.delete();
        // From here the picture comes from a gallery that hands back a file path.
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        File photo = new File(app.getFilesDir(), "photo.jpg");
        // The photo lies in internal files, so the check below shows that saving copied it in full
        // to the kept name.
        jpeg(photo.getPath());
        v = roastView(id, 1);
        v.findViewById(R.id.btnAddImage).performClick();
        Intent pick = shadowOf(v).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Appending the absolute path to the authority makes Gallery answer the photo's own path.
        shadowOf(v).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery" + photo)));
        assertNotNull(((ImageView) v.findViewById(R.id.ivImage)).getDrawable());
        v.findViewById(R.id.btnSave).performClick();
        assertEquals(photo.length(), kept.length());

        // a gallery without file paths, then a capture while the screen was recreated
        kept.delete();
        // Cloud gives no path, so the copy must come from the file the provider opens.
        Robolectric.setupContentProvider(Cloud.class, "cloud");
        v = roastView(id, 1);
        v.findViewById(R.id.btnAddImage).performClick();
        shadowOf(v).receiveResult(shadowOf(v).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://cloud" + photo)));
        v.findViewById(R.id.btnSave).performClick();
        assertEquals(photo.length(), kept.length());
        kept.delete();
        // A controller is kept so the same RoastView can be recreated while the camera is open.
        ActivityController<RoastView> c = Robolectric.buildActivity(RoastView.class,
                new Intent(app, RoastView.class).putExtra("id", id).putExtra("editMode", 1)).setup();
        c.get().findViewById(R.id.btnTakePicture).performClick();
        shot = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        String taken = ((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        jpeg(taken);
        c.recreate();
        // After recreation, the result is handed in directly with request code 99; the output path
        // of the capture must outlast the new instance.
        c.get().onActivityResult(99, Activity.RESULT_OK, null);
        c.get().findViewById(R.id.btnSave).performClick();
        // Saving keeps the picture under the roast's name and removes the temporary capture file.
        assertTrue(kept.length() > 0 && !new File(taken).exists());
    }

    @Test
    public void deleteAsksThenRemovesTheRoast() {
        long id = roast(-1, coffee("Yirga"), MP);
        RoastView v = roastView(id, 0);
        v.findViewById(R.id.btnDelete).performClick();
        // The negative button leaves the row, as count 1 shows; only the positive one deletes it
        // and returns to the main screen.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1", col(id, "count(*)"));
        v.findViewById(R.id.btnDelete).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", col(id, "count(*)"));
        assertStarted(CoffeeRoasterPro.class, v);
    }

    @Test
    public void readOnlyWhenOpenedWithNoActionAllowed() {
        roast(-1, coffee("Yirga"), MP);
        // With NO_ACTION_ALLOWED in the list intent, RoastView turns off editing, deleting, export
        // and the info field.
        RoastView v = open(RoastView.class, firstOfList(new Intent().putExtra("actiontype", LstView.NO_ACTION_ALLOWED)));
        for (int b : new int[] {R.id.btnEdit, R.id.btnDelete, R.id.btnSaveAndExport, R.id.etAInfo})
            assertFalse(v.findViewById(b).isEnabled());
    }

    /**
     * Reads an exported file back from the external files dir as UTF-8, which keeps °C intact.
     */
    String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), name).toPath()), "UTF-8");
    }

    @Test
    public void saveAndExportWritesXmlCssAndCsv() throws Exception {
        long id = batchRoast();
        RoastView v = roastView(id, 1);
        assertEquals("Blend", text(v, R.id.etRoastBatch));
        // A batch roast lists each coffee of the batch on its own line with its amount in
        // brackets.
        assertTrue(text(v, R.id.tvCoffee).matches("Yirga, .*\\(120.0\\)\nSidamo, .*\\(80.0\\)"));
        type(v, R.id.etRoastName, "Sunday");
        v.findViewById(R.id.btnSaveAndExport).performClick();
        assertEquals("Sunday", col(id, "roastname"));
        String xml = read("roast_" + id + ".xml");
        // The XML declaration is followed straight away by a stylesheet line pointing at
        // roast.css, which is written next to the XML.
        assertTrue(xml.contains("?><?xml-stylesheet type=\"text/css\" href=\"roast.css\" ?>"));
        for (String s : new String[] {"<name>Blend</name>", "<name>Sidamo</name>", "<amount>80.0</amount>",
                "<roaster>Gene</roaster>", "<degree_of_roast>City+</degree_of_roast>", "<roast_name>Sunday</roast_name>",
                "action=\"1. crack (start)\" time=\"180\" temperature=\"160\"", "<taste score=\"Poor\">fruity</taste>"})
            assertTrue(s, xml.contains(s));
        // roast.css holds the app's css string resource followed by one newline.
        assertEquals(app.getString(R.string.css) + "\n", read("roast.css"));
        String csv = read("roast_" + id + ".txt");
        for (String s : new String[] {"\nname;Blend\n", "\nbatch_size;200.0\n",
                "\ndevelopment_time_ratio;25%\n", "\n1. crack (start);180;160;0\n"})
            assertTrue(s, csv.contains(s));
        Intent main = shadowOf(v).getNextStartedActivity();
        assertEquals(CoffeeRoasterPro.class.getName(), main.getComponent().getClassName());
        // CLEAR_TOP is set on the intent back to the main screen.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** Rows of the queries, the measure points column as the points' seconds, text and temperature. */
    String dump(String sqls) {
        // Every cell of every row is joined with |, without ids, so two databases with different
        // _id values can still compare equal.
        String r = "";
        for (String sql : sqls.split(";"))
            try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
                while (c.moveToNext())
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        String v = c.getString(i);
                        // The points column is parsed and rewritten per point, so a formatting
                        // difference between the stored and the imported points string does not
                        // affect the comparison.
                        if (c.getColumnName(i).equals("measuringpoints")) {
                            v = "";
                            for (MeasurePoint p : new MeasurePointList(c.getString(i)))
                                v += p.getSeconds() + p.getText() + p.getTemperature() + ";";
                        }
                        r += v + "|";
                    }
            }
        return r;
    }

    @Test
    public void exportedXmlImportsIntoAFreshDatabaseOnce() {
        // One batch roast and one single-coffee roast whose crack text is changed to first, so
        // both kinds pass through export and import.
        long[] ids = {batchRoast(), roast(-1, coffee("Kenya"), MP.replace("1. crack", "first"))};
        // Each query orders its rows by a data column, because the ids and insert order differ
        // after the import.
        String q = "SELECT sort,country,processing,cropyear,boughtfrom,ainfo,purchasedate,varietal FROM coffee ORDER BY 1;"
                + "SELECT r.name,additionalinfo,sort,amount FROM roastbatch r,roastbatch2coffee b,coffee c"
                + " WHERE roastbatchid=r._id AND coffeeid=c._id ORDER BY 3;"
                + "SELECT measuringpoints,r.createdate,r.ainfo,o.name,atemp,extcooling,taste,ainfotaste,batchsize,roastdegree,"
                + "einbrand,roastname,c.sort,b.name FROM roast r JOIN roaster o ON o._id=roaster LEFT JOIN coffee c"
                + " ON c._id=coffeeid LEFT JOIN roastbatch b ON b._id=roastbatchid ORDER BY 2";
        String before = dump(q);
        // Exporting from view mode 0 writes roast_<id>.xml for each roast.
        for (long id : ids) roastView(id, 0).findViewById(R.id.btnSaveAndExport).performClick();
        db.close();
        // Closing first lets the file be deleted; opening the list then starts from a new, empty
        // database.
        app.deleteDatabase("coffeeroasterpro.db");
        LstView list = open(LstView.class, new Intent().putExtra("listtype", LstView.ROAST_TYPE));
        // Four rounds import each file twice, ids[0], ids[1], ids[0], ids[1]. The dump after them
        // must equal the one before, so the second import of a file adds no rows.
        for (int n = 0; n < 4; n++) {
            // Menu item 2 opens the dialog listing the XML files to import.
            shadowOf(list).clickMenuItem(2);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ListAdapter files = d.getListView().getAdapter();
            for (int i = 0; i < files.getCount(); i++)
                if (files.getItem(i).equals("roast_" + ids[n % 2] + ".xml")) shadowOf(d).clickOnItem(i);
        }
        assertEquals(before, dump(q));
    }

    @Test
    public void importPickerListsNewFilesAndKeepsTheAdditionalPointsOfABatchWithoutCoffee() throws IOException {
        LstView list = open(LstView.class, new Intent().putExtra("listtype", LstView.ROAST_TYPE));
        // The picker is opened once before hand.xml exists. The second opening lists it, so the
        // list is read again on each opening.
        shadowOf(list).clickMenuItem(2);
        Files.write(new File(app.getExternalFilesDir(null), "hand.xml").toPath(), ("<roast><roastbatch><name>Lot 7</name></roastbatch>"
                + "<roast_date>2021-06-01 10:00:00</roast_date><roaster>Gene</roaster><temperature_curve>"
                + "<measuring_point time=\"0\" temperature=\"20\"/><additonal_measuring_points>"
                + "<measuring_point action=\"first\" time=\"180\" temperature=\"160\"/></additonal_measuring_points>"
                + "</temperature_curve><taste score=\"Poor\">ok</taste></roast>").getBytes("UTF-8"));
        shadowOf(list).clickMenuItem(2);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("hand.xml", d.getListView().getAdapter().getItem(0));
        shadowOf(d).clickOnItem(0);
        // The additional point is merged into the curve at 180 s, shown as 03:00, and the batch
        // that names no coffee is stored with batch and coffee ids -1.
        assertEquals("00:00 @ 20 °C ;03:00 @ 160 °C first;|-1|-1", DatabaseUtils.stringForQuery(db.getReadableDatabase(),
                "SELECT measuringpoints||'|'||roastbatchid||'|'||coffeeid FROM roast", null));
    }

    /**
     * Draws the chart view, the first child of the content frame, onto an 800 by 600 bitmap; its
     * shadow then records the texts and lines drawn.
     */
    ShadowCanvas draw(Chart c) {
        Canvas cv = new Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888));
        ((ViewGroup) c.findViewById(android.R.id.content)).getChildAt(0).draw(cv);
        return shadowOf(cv);
    }

    /**
     * Joins the drawn texts in drawing order, each followed by |.
     */
    static String texts(ShadowCanvas s) {
        String r = "";
        for (int i = 0; i < s.getTextHistoryCount(); i++) r += s.getDrawnTextEvent(i).text + "|";
        return r;
    }

    @Test
    public void chartDrawsRoastsAddedChartsAndMenuModes() {
        // xmax 8 with xstep 120 s gives the time labels 02 to 08; ymin 100 with ystep 50 gives the
        // labels 150° to 250°.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("xmax", "8").putString("xstep", "120")
                .putString("ymin", "100").putString("ystep", "50").putBoolean("showROR", true).commit();
        long id = roast(-1, coffee("Yirga"), MP);
        roast(-1, coffee("Kenya"), MP.replace("1. crack", "first"));
        RoastView v = roastView(id, 0);
        v.findViewById(R.id.btnViewChart).performClick();
        Chart c = open(Chart.class, shadowOf(v).getNextStartedActivity());
        ShadowCanvas s = draw(c);
        // Line count with one roast, used below to show that removing added charts draws the same
        // as before.
        int lines = s.getLinePaintHistoryCount();
        // axes from the preferences, the roast's label, its event text and (showROR) its rate of rise
        assertTrue(texts(s).matches("02\\|04\\|06\\|08\\|150°\\|200°\\|250°\\|2021-.*\nR1\n.*\\|1\\. crack \\(start\\)\\|30° \\|"));
        // Add chart starts a roast list; its first item is the newer roast R2, whose crack text is
        // first.
        shadowOf(c).clickMenuItem(R.id.menuAddChart);
        c = open(Chart.class, firstOfList(shadowOf(c).getNextStartedActivity()));
        assertTrue(texts(draw(c)).matches("(?s).*\nR1\n.*\nR2\n.*\\|first \\(start\\)\\|30° \\|"));
        shadowOf(c).clickMenuItem(R.id.menuRemoveCharts);
        s = draw(c);
        assertEquals(lines, s.getLinePaintHistoryCount());
        assertFalse(texts(s).contains("R2"));
        shadowOf(c).clickMenuItem(R.id.menuFit);
        s = draw(c);
        assertTrue(texts(s).contains("|70°|120°|"));
        shadowOf(c).clickMenuItem(R.id.menuShowTempChangeRate);
        // Switching the rate of rise on adds seven lines, one for each gap between MP's eight
        // points.
        assertEquals(s.getLinePaintHistoryCount() + 7, draw(c).getLinePaintHistoryCount());
        shadowOf(c).clickMenuItem(R.id.menuShowText);
        assertTrue(texts(draw(c)).endsWith("°|"));
        shadowOf(c).clickMenuItem(R.id.menuRandomC);
        s = draw(c);
        // With random colours, the last line drawn is not full red.
        assertNotEquals(255, Color.red(s.getDrawnLine(s.getLinePaintHistoryCount() - 1).paint.getColor()));

        // the roast in progress, as RoastingView opens it
        Chart live = open(Chart.class, new Intent().putExtra("mpoints", MP).putExtra("name", "roast in progress"));
        Menu m = shadowOf(live).getOptionsMenu();
        // A roast in progress is not a saved roast, so the add and remove chart items are hidden.
        assertFalse(m.findItem(R.id.menuAddChart).isVisible() || m.findItem(R.id.menuRemoveCharts).isVisible());
        shadowOf(live).clickMenuItem(R.id.menuBack);
        assertTrue(live.isFinishing());
        // With no points in the intent, the chart finishes at once.
        assertTrue(open(Chart.class, new Intent().putExtra("mpoints", "").putExtra("name", "roast in progress")).isFinishing());
    }

    /**
     * Saves a roast with the given points, opens it in RoastView and follows its chart button into
     * Chart.
     */
    Chart chartOf(String mp) {
        RoastView v = roastView(roast(-1, coffee("Yirga"), mp), 0);
        v.findViewById(R.id.btnViewChart).performClick();
        return open(Chart.class, shadowOf(v).getNextStartedActivity());
    }

    @Test
    public void rateCurveLeavesWithTheTextModeAndComesBackOnce() {
        Chart c = chartOf(MP);
        int lines = draw(c).getLinePaintHistoryCount();
        shadowOf(c).clickMenuItem(R.id.menuShowTempChangeRate);
        // Text mode hides the rate curve, so the line count falls back to the first drawing.
        shadowOf(c).clickMenuItem(R.id.menuShowText);
        assertEquals(lines, draw(c).getLinePaintHistoryCount());
        shadowOf(c).clickMenuItem(R.id.menuShowTempChangeRate);
        // Switching the rate back on adds the seven rate lines once, not a second set.
        assertEquals(lines + 7, draw(c).getLinePaintHistoryCount());
    }

    @Test
    public void chartWithoutMeasurePointsTakesItsMenuAndATap() {
        Chart c = chartOf("");
        // None of these items may fail on a roast without points.
        for (int item : new int[] {R.id.menuShowTempChangeRate, R.id.menuAddChart, R.id.menuRemoveCharts})
            shadowOf(c).clickMenuItem(item);
        View chart = ((ViewGroup) c.findViewById(android.R.id.content)).getChildAt(0);
        // A down and an up at the same spot 50 ms apart make a tap; idling one second runs
        // anything it posted before drawing.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(draw(c)).contains("No measure points"));
    }

    @Test
    public void measurePointKeepsItsTextNotesAndVisibilityThroughAParcel() {
        // After the point's text, the ||-separated parts are read as the secondary note and then
        // the primary note.
        MeasurePoint p = new MeasurePoint("00:30 @ 150 °C add coffee||second||first");
        p.setVisible(false);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(p, 0);
        parcel.setDataPosition(0);
        MeasurePoint q = parcel.readParcelable(MeasurePoint.class.getClassLoader());
        // The parcel round trip keeps the text, both notes and the hidden flag.
        assertEquals(p.toString(), q.toString());
        assertEquals("second first", q.getSecondaryNote() + " " + q.getPrimaryNote());
        assertFalse(q.isVisible());
        // Formatting with an empty input list gives the point without its notes.
        assertEquals("00:30 @ 150 °C add coffee", q.formatWithInputs(new ArrayList<>()));
    }
}
