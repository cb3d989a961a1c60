/*
 * Robolectric tests for the editors of coffees, roasters, roast batches, actions and inputs, each
 * opened with "id" and "editMode" extras. Id -1 with editMode 1 creates a record; an existing id
 * with editMode 0 shows it read-only until Edit is pressed. Helpers set text, click, pick spinner
 * items and answer the latest alert dialog, idling the main looper after each step so listeners
 * and posted work finish before the next assertion. Tables are prepared with raw SQL and read back
 * through rows, which flattens a query into one string so a whole table is compared in one
 * assertion. Gallery serves a picked image's file path to the coffee editor's picture code.
 */
package alex.coffeeroasterpro;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alex.coffeeroasterfree.R;
import alex.coffeeroasterpro.database.CoffeeTable;
import alex.coffeeroasterpro.database.DatabaseHelper;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The record editors (coffee, roaster, roast batch, action, input) opened as LstView opens them. */
@RunWith(RobolectricTestRunner.class)
public class RecordEditorsTest {
    /**
     * The Robolectric application; it is the context for every DatabaseHelper and editor intent
     * here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The gallery app's media provider: answers the picked uri with the file path of the image. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test before the provider is registered. query answers any uri with one row
         * whose single value is this path, under the requested projection.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[] {path});
            return c;
        }
        /**
         * Reports every uri as a JPEG image. insert, delete and update do nothing and report
         * nothing changed.
         */
        @Override public String getType(Uri u) { return "image/jpeg"; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * setup() creates, starts and resumes the editor. Id -1 with editMode 1 opens a new record; an
     * existing id with editMode 0 opens it for viewing.
     */
    private <T extends Activity> T open(Class<T> c, long id, int editMode) {
        return Robolectric.buildActivity(c, new Intent(app, c).putExtra("id", id).putExtra("editMode", editMode)).setup().get();
    }

    /**
     * Each call opens a new DatabaseHelper, so writes go to the same database the editors use.
     */
    private void exec(String sql, Object... args) {
        new DatabaseHelper(app).getWritableDatabase().execSQL(sql, args);
    }

    /**
     * Joins a row's columns with "|" and ends each row with ";". For example, rows (1, Kenya) and
     * (2, Brazil) give "1|Kenya;2|Brazil;", and no rows give "".
     */
    private String rows(String sql) {
        Cursor c = new DatabaseHelper(app).getReadableDatabase().rawQuery(sql, null);
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) b.append(i > 0 ? "|" : "").append(c.getString(i));
            b.append(";");
        }
        c.close();
        return b.toString();
    }

    /**
     * Runs pending main-looper tasks so text watchers, spinner selection callbacks and dialog
     * actions take effect before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Setting text fires the field's text watchers, which turn Save on or off.
     */
    private static void set(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void select(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        idle();
    }

    /**
     * Clicks a button of the most recently shown alert dialog, then idles so its action completes.
     */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Presses Delete, checks the first confirmation text and confirms it. Callers then check
     * whether a second warning follows.
     */
    private static void delete(Activity a) {
        click(a, R.id.btnDelete);
        assertEquals(a.getString(R.string.messageDelete), dialogMessage());
        answer(BUTTON_POSITIVE);
    }

    /**
     * Writes a 40 by 30 single-colour JPEG. Each test picture uses a different colour, so byte
     * comparisons tell which picture was kept.
     */
    private static void jpeg(File f, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void coffeeIsSavedOnlyWithANameThenShownAndEdited() {
        // Save stays disabled until the name field is non-empty, and turns off again when the name
        // is cleared.
        CoffeeView v = open(CoffeeView.class, -1, 1);
        View save = v.findViewById(R.id.btnSave);
        assertFalse(save.isEnabled());
        set(v, R.id.etCoffee, "Kenya AA");
        assertTrue(save.isEnabled());
        set(v, R.id.etCoffee, "");
        assertFalse(save.isEnabled());
        set(v, R.id.etCoffee, "Kenya AA");
        set(v, R.id.etCountry, "Kenya");
        // Spinner position 2 is stored as processing 2.
        select(v, R.id.spProcessing, 2);
        set(v, R.id.etCropYear, "2023");
        set(v, R.id.etBoughtFrom, "Shop A");
        set(v, R.id.etAInfo, "fruity");
        set(v, R.id.etCoffeeVarietal, "SL28");
        click(v, R.id.btnPurchaseDate);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based: month 4 with day 6 of 2024 is stored as "5-6-2024 ",
        // with a trailing space.
        date.updateDate(2024, 4, 6);
        date.getButton(BUTTON_POSITIVE).performClick();
        idle();
        click(v, R.id.btnSave);
        // Saving starts the main screen.
        assertEquals(CoffeeRoasterPro.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1|Kenya AA|Kenya|2|2023|Shop A|fruity|5-6-2024 |SL28;",
                rows("SELECT _id,sort,country,processing,cropyear,boughtfrom,ainfo,purchasedate,varietal FROM coffee"));

        CoffeeView second = open(CoffeeView.class, -1, 1);
        // The bought-from suggestions are taken from earlier coffees, so "Shop A" is offered
        // first.
        assertEquals("Shop A", ((AutoCompleteTextView) second.findViewById(R.id.etBoughtFrom)).getAdapter().getItem(0));
        set(second, R.id.etCoffee, "Brazil");
        click(second, R.id.btnSave);

        // View mode shows the stored values with fields disabled and Save hidden; Edit enables the
        // fields.
        CoffeeView shown = open(CoffeeView.class, 1, 0);
        assertEquals("Kenya", text(shown, R.id.etCountry));
        assertEquals("5-6-2024 ", text(shown, R.id.btnPurchaseDate));
        assertEquals(2, ((Spinner) shown.findViewById(R.id.spProcessing)).getSelectedItemPosition());
        assertFalse(shown.findViewById(R.id.etCoffee).isEnabled());
        assertEquals(View.GONE, shown.findViewById(R.id.btnSave).getVisibility());
        click(shown, R.id.btnEdit);
        assertTrue(shown.findViewById(R.id.etCoffee).isEnabled());
        set(shown, R.id.etCoffee, "Kenya AB");
        set(shown, R.id.etCropYear, "2024");
        click(shown, R.id.btnSave);
        // Only the edited columns change. Brazil's unset fields are stored as empty strings.
        assertEquals("1|Kenya AB|2024|Shop A|5-6-2024 ;2|Brazil|||;",
                rows("SELECT _id,sort,cropyear,boughtfrom,purchasedate FROM coffee ORDER BY _id"));
    }

    @Test
    public void deletingACoffeeWarnsAndDeletesItsRoastsAndBatches() {
        // Coffees A and B form batch 1, which has roast 1. Coffee A has its own roast 2, and
        // coffee C has roast 3. The unused one of roastbatchid and coffeeid is -1.
        exec("INSERT INTO coffee(sort) VALUES ('A'),('B'),('C')");
        exec("INSERT INTO roastbatch(name) VALUES ('Blend of A and B')");
        exec("INSERT INTO roastbatch2coffee(roastbatchid,coffeeid,amount) VALUES (1,1,100),(1,2,100)");
        exec("INSERT INTO roast(roastbatchid,coffeeid,roaster) VALUES (1,-1,1),(-1,1,1),(-1,3,1)");
        CoffeeView v = open(CoffeeView.class, 1, 0);
        // Deleting asks twice: the delete confirmation, then the coffee warning. Declining the
        // warning leaves all three coffees.
        delete(v);
        assertEquals(v.getString(R.string.messagecoffeewarning), dialogMessage());
        answer(BUTTON_NEGATIVE);
        assertEquals("1;2;3;", rows("SELECT _id FROM coffee"));
        delete(v);
        // Confirming removes coffee 1, its roast 2, batch 1 and the batch's roast 1. Roast 3 of
        // coffee C stays, and coffee B survives the batch deletion.
        answer(BUTTON_POSITIVE);
        assertEquals("2;3;", rows("SELECT _id FROM coffee"));
        assertEquals("3;", rows("SELECT _id FROM roast"));
        assertEquals("", rows("SELECT _id FROM roastbatch"));
        assertEquals(CoffeeRoasterPro.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());

        // B was only in the deleted batch: it goes after the first question
        delete(open(CoffeeView.class, 2, 0));
        // Coffee B is deleted after only one confirmation, and roast 3 is still untouched.
        assertEquals("3;", rows("SELECT _id FROM coffee"));
        assertEquals("3;", rows("SELECT _id FROM roast"));
    }

    @Test
    public void coffeePictureFromCameraOrGalleryIsKeptAsCoffeeId() throws Exception {
        // Mounted storage, granted permissions and a resolvable camera activity let Take picture
        // start the capture intent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        CoffeeView v = open(CoffeeView.class, -1, 1);
        set(v, R.id.etCoffee, "Kenya");
        click(v, R.id.btnTakePicture);
        // The capture intent carries an output uri. The test writes a red JPEG at that path to act
        // as the camera's result.
        Intent shot = shadowOf(v).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new File(output.getPath()), 0xffff0000);
        // RESULT_OK followed by Save stores the picture as coffee_1.jpg, named after the new
        // coffee's id 1, and the folder holds only that file.
        shadowOf(v).receiveResult(shot, Activity.RESULT_OK, null);
        click(v, R.id.btnSave);
        File dir = v.getExternalFilesDir(null);
        assertArrayEquals(new String[] {"coffee_1.jpg"}, dir.list());

        File picked = new File(app.getCacheDir(), "IMG_1.jpg");
        jpeg(picked, 0xff0000ff);
        // The path is set before Gallery is registered under the "media" authority that the picked
        // content uri names.
        Gallery.path = picked.getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        CoffeeView shown = open(CoffeeView.class, 1, 0);
        click(shown, R.id.btnEdit);
        click(shown, R.id.btnAddImage);
        Intent pick = shadowOf(shown).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Picking from the gallery replaces coffee_1.jpg with the blue picture's bytes and leaves
        // no extra file.
        shadowOf(shown).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(dir, "coffee_1.jpg").toPath()));
        assertArrayEquals(new String[] {"coffee_1.jpg"}, dir.list());

        // a gallery without file paths, then a capture while the screen was recreated
        Robolectric.setupContentProvider(SavedRoastTest.Cloud.class, "cloud");
        jpeg(picked, 0xff00ff00);
        shown = open(CoffeeView.class, 1, 1);
        click(shown, R.id.btnAddImage);
        shadowOf(shown).receiveResult(shadowOf(shown).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://cloud" + picked)));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(dir, "coffee_1.jpg").toPath()));
        // The capture is started, the activity is recreated, and the result is delivered straight
        // to the new instance with request code 99. After saving, only coffee_1.jpg may remain.
        ActivityController<CoffeeView> c = Robolectric.buildActivity(CoffeeView.class,
                new Intent(app, CoffeeView.class).putExtra("id", 1L).putExtra("editMode", 1)).setup();
        click(c.get(), R.id.btnTakePicture);
        shot = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        jpeg(new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 0xffffff00);
        c.recreate();
        c.get().onActivityResult(99, Activity.RESULT_OK, null);
        click(c.get(), R.id.btnSave);
        assertArrayEquals(new String[] {"coffee_1.jpg"}, dir.list());
    }

    @Test
    public void roasterIsCreatedShownEditedAndDeletedUnlessARoastUsesIt() {
        RoasterView v = open(RoasterView.class, -1, 1);
        set(v, R.id.etRoasterName, "Drum");
        set(v, R.id.etRoasterType, "SR800");
        set(v, R.id.etRoasterInfo, "gas");
        click(v, R.id.btnSave);
        // The new roaster is expected to get _id 12.
        assertEquals("12|Drum|SR800|gas;", rows("SELECT _id,name,type,additionalinfo FROM roaster WHERE name='Drum'"));

        RoasterView shown = open(RoasterView.class, 12, 0);
        assertEquals("SR800", text(shown, R.id.etRoasterType));
        assertFalse(shown.findViewById(R.id.etRoasterInfo).isEnabled());
        click(shown, R.id.btnEdit);
        set(shown, R.id.etRoasterInfo, "electric");
        click(shown, R.id.btnSave);
        // Only additionalinfo changed; name and type keep their saved values.
        assertEquals("12|Drum|SR800|electric;", rows("SELECT _id,name,type,additionalinfo FROM roaster WHERE _id>=12"));

        // A roast now uses roaster 12, so deleting it shows the roaster warning toast and keeps
        // it. Deleting unused roaster 2, the one named Gene according to the last assertion,
        // leaves 11 roasters.
        exec("INSERT INTO roast(roastbatchid,coffeeid,roaster) VALUES (-1,-1,12)");
        delete(shown);
        assertEquals(shown.getString(R.string.messageroasterwarning), ShadowToast.getTextOfLatestToast());
        delete(open(RoasterView.class, 2, 0));
        assertEquals("11;", rows("SELECT count(*) FROM roaster"));
        assertEquals("", rows("SELECT _id FROM roaster WHERE name='Gene'"));
    }

    /**
     * Opens the coffee list from the intent the batch editor started and clicks a row. The list
     * must finish on the click, and its result code and intent are handed back to the editor as
     * the activity result.
     */
    private void pickCoffee(RoastBatchView v, int position) {
        click(v, R.id.btnRoastBatchAddCoffee);
        ShadowActivity.IntentForResult started = shadowOf(v).getNextStartedActivityForResult();
        LstView list = Robolectric.buildActivity(LstView.class, started.intent).setup().get();
        ListView rows = list.findViewById(R.id.list);
        rows.performItemClick(null, position, rows.getAdapter().getItemId(position));
        assertTrue(list.isFinishing());
        shadowOf(v).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    }

    /**
     * Child row of card i in the batch's coffee table. As used below, row 0 holds the name, row 1
     * holds the amount at child 1, and row 2 holds the remove control at child 0.
     */
    private static ViewGroup card(Activity a, int i, int row) {
        return (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.tblRoastBatchCoffees)).getChildAt(i)).getChildAt(row);
    }

    @Test
    public void roastBatchTakesCoffeesFromTheListAndIsSavedOnlyWithNameAndCoffee() {
        // Kenya is id 1 and Brazil id 2. The concatenation sets createdate to '2024-01-01' and
        // '2024-01-02', so Brazil is the newer one.
        exec(CoffeeTable.insertSql, "Kenya", "KE", 0, "2023", "", "", "", "");
        exec(CoffeeTable.insertSql, "Brazil", "BR", 1, "2023", "", "", "", "");
        exec("UPDATE coffee SET createdate = '2024-01-0' || _id");
        RoastBatchView v = open(RoastBatchView.class, -1, 1);
        View save = v.findViewById(R.id.btnSave);
        set(v, R.id.etRoastBatchName, "House");
        // A name alone does not enable Save; the batch also needs a coffee.
        assertFalse(save.isEnabled());
        pickCoffee(v, 1); // the list shows the newest first: Brazil, Kenya
        assertTrue(save.isEnabled());
        // Picks Brazil, then Kenya again. Only 2 cards result, so a coffee already in the batch is
        // not added twice.
        pickCoffee(v, 0);
        pickCoffee(v, 1);
        assertEquals(2, ((ViewGroup) v.findViewById(R.id.tblRoastBatchCoffees)).getChildCount());
        assertTrue(((TextView) card(v, 0, 0).getChildAt(0)).getText().toString().startsWith("Kenya"));
        ((TextView) card(v, 0, 1).getChildAt(1)).setText("250");
        ((TextView) card(v, 1, 1).getChildAt(1)).setText("100");
        set(v, R.id.etRoastBatchName, "");
        assertFalse(save.isEnabled());
        set(v, R.id.etRoastBatchName, "House");
        set(v, R.id.etRoastBatchAdditionalInfo, "espresso");
        // Removes the second card (Brazil), so only Kenya with 250 is saved.
        card(v, 1, 2).getChildAt(0).performClick();
        click(v, R.id.btnSave);
        assertEquals("1|House|espresso;", rows("SELECT _id,name,additionalinfo FROM roastbatch"));
        assertEquals("1|1|250;", rows("SELECT roastbatchid,coffeeid,amount FROM roastbatch2coffee"));

        RoastBatchView shown = open(RoastBatchView.class, 1, 0);
        assertEquals("House", text(shown, R.id.etRoastBatchName));
        // The stored amount is shown as "250.0", and adding coffees is disabled until Edit.
        assertEquals("250.0", ((TextView) card(shown, 0, 1).getChildAt(1)).getText().toString());
        assertFalse(shown.findViewById(R.id.btnRoastBatchAddCoffee).isEnabled());
        click(shown, R.id.btnEdit);
        // Removing the only coffee disables Save. Picking Brazil enables it again, and since no
        // amount is typed Brazil is saved with 0.
        card(shown, 0, 2).getChildAt(0).performClick();
        assertFalse(shown.findViewById(R.id.btnSave).isEnabled());
        pickCoffee(shown, 0);
        click(shown, R.id.btnSave);
        assertEquals("1|2|0;", rows("SELECT roastbatchid,coffeeid,amount FROM roastbatch2coffee"));
    }

    @Test
    public void deletingARoastBatchWarnsAndDeletesItsRoasts() {
        // Batch 1 has roast 1 and coffee A with 100; batch 2 has only roast 2.
        exec("INSERT INTO roastbatch(name) VALUES ('One'),('Two')");
        exec("INSERT INTO roast(roastbatchid,coffeeid,roaster) VALUES (1,-1,1),(2,-1,1)");
        exec(CoffeeTable.insertSql, "A", "", 0, "", "", "", "", "");
        exec("INSERT INTO roastbatch2coffee(roastbatchid,coffeeid,amount) VALUES (1,1,100)");
        RoastBatchView v = open(RoastBatchView.class, 1, 0);
        delete(v);
        // Deleting a batch asks twice: the delete confirmation, then the batch warning. Declining
        // the warning keeps both batches.
        assertEquals(v.getString(R.string.messageroastbatchwarning), dialogMessage());
        answer(BUTTON_NEGATIVE);
        assertEquals("1;2;", rows("SELECT _id FROM roastbatch"));
        delete(v);
        // Confirming removes batch 1 with its roast; batch 2 and its roast stay.
        answer(BUTTON_POSITIVE);
        assertEquals("2;", rows("SELECT _id FROM roastbatch"));
        assertEquals("2;", rows("SELECT roastbatchid FROM roast"));
        // its coffee is used by nothing any more: it goes after the first question
        delete(open(CoffeeView.class, 1, 0));
        assertEquals("", rows("SELECT _id FROM coffee"));
    }

    @Test
    public void actionIsCreatedInItsPlaceShownAndDeleted() {
        // A new action is placed at order 2, with an alarm, both temperature limits and the
        // mandatory box checked.
        ActionView v = open(ActionView.class, -1, 1);
        set(v, R.id.etActionName, "Drop");
        set(v, R.id.etActionOrder, "2");
        set(v, R.id.etActionAlarm, "30");
        set(v, R.id.etActionTempOver, "220");
        set(v, R.id.etActionTempUnder, "180");
        click(v, R.id.cbxActionMendatory);
        click(v, R.id.btnSave);
        // Inserting at order 2 shifts the actions that were at 2 and 3 to 3 and 4. The four
        // existing actions keep ids 1 to 4, and the new one is id 5.
        assertEquals("0;1;3;4;2;", rows("SELECT ordernr FROM action ORDER BY _id"));
        // The name column holds the name followed by the over and then the under temperature,
        // joined by "#!#". The checked box is stored as 1.
        assertEquals("Drop#!#220#!#180|1|30;", rows("SELECT name,mendatory,alarm FROM action WHERE _id=5"));

        ActionView shown = open(ActionView.class, 5, 0);
        assertEquals("Drop", text(shown, R.id.etActionName));
        assertEquals("180", text(shown, R.id.etActionTempUnder));
        assertEquals("220", text(shown, R.id.etActionTempOver));
        assertTrue(((CheckBox) shown.findViewById(R.id.cbxActionMendatory)).isChecked());
        // The order field stays disabled in view mode; deleting removes id 5 and leaves the four
        // earlier actions.
        assertFalse(shown.findViewById(R.id.etActionOrder).isEnabled());
        delete(shown);
        assertEquals("1;2;3;4;", rows("SELECT _id FROM action"));
    }

    @Test
    public void movingAnActionShiftsTheOthersBothWays() {
        // Moving id 2 from order 1 to 3 shifts the actions at 2 and 3 down to 1 and 2, giving
        // 0;3;1;2.
        ActionView later = open(ActionView.class, 2, 1);
        set(later, R.id.etActionOrder, "3");
        click(later, R.id.btnSave);
        assertEquals("0;3;1;2;", rows("SELECT ordernr FROM action ORDER BY _id"));
        // Moving it back to order 0 shifts the actions at 0 to 2 up by one, giving 1;0;2;3.
        ActionView earlier = open(ActionView.class, 2, 1);
        set(earlier, R.id.etActionOrder, "0");
        click(earlier, R.id.btnSave);
        assertEquals("1;0;2;3;", rows("SELECT ordernr FROM action ORDER BY _id"));
        // Saving without touching the temperatures still stores the name followed by "#!#0#!#0".
        assertEquals("1. crack (start)#!#0#!#0;", rows("SELECT name FROM action WHERE _id=2"));
    }

    @Test
    public void inputIsCreatedShownEditedAndDeleted() {
        InputView v = open(InputView.class, -1, 1);
        set(v, R.id.etInputName, "Gas");
        // Type position 1 is a value list, entered as text separated by ";".
        select(v, R.id.spInputType, 1);
        set(v, R.id.etInputValues, "low;high");
        select(v, R.id.spInputOrientation, 1);
        click(v, R.id.cbxInputEnabled);
        click(v, R.id.btnSave);
        // The new input is expected as id 3, with enabled, type and orientation each stored as 1.
        assertEquals("3|Gas|1|1|low;high|1;", rows("SELECT _id,name,enabled,type,buttonvalues,orientation FROM input WHERE _id=3"));

        InputView shown = open(InputView.class, 3, 0);
        assertEquals("low;high", text(shown, R.id.etInputValues));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.etInputValues).getVisibility());
        // For a value-list input the values field is shown and the min field hidden.
        assertEquals(View.GONE, shown.findViewById(R.id.etInputMin).getVisibility());
        assertEquals(1, ((Spinner) shown.findViewById(R.id.spInputOrientation)).getSelectedItemPosition());
        assertTrue(((CheckBox) shown.findViewById(R.id.cbxInputEnabled)).isChecked());
        assertFalse(shown.findViewById(R.id.etInputName).isEnabled());
        click(shown, R.id.btnEdit);
        // Switching to type 0 (a range) and entering min and max stores them. The name and the
        // enabled flag keep their values.
        select(shown, R.id.spInputType, 0);
        set(shown, R.id.etInputMin, "10");
        set(shown, R.id.etInputMax, "90");
        click(shown, R.id.btnSave);
        assertEquals("Gas|1|0|10|90;", rows("SELECT name,enabled,type,min,max FROM input WHERE _id=3"));
        delete(shown);
        // Deleting input 3 leaves inputs 1 and 2.
        assertEquals("1;2;", rows("SELECT _id FROM input"));
    }

    @Test
    public void inputSavesARangeOnlyWithMinBelowMaxAndAValueListOnlyWithValues() {
        // A range needs a name, and Save stays off until one is entered.
        InputView v = open(InputView.class, -1, 1);
        View save = v.findViewById(R.id.btnSave);
        select(v, R.id.spInputType, 0);
        set(v, R.id.etInputMin, "5");
        set(v, R.id.etInputMax, "9");
        assertFalse(save.isEnabled());
        set(v, R.id.etInputName, "Power");
        assertTrue(save.isEnabled());
        set(v, R.id.etInputMax, "5");
        assertFalse(save.isEnabled());
        set(v, R.id.etInputMax, "");
        assertFalse(save.isEnabled());
        assertEquals(View.VISIBLE, v.findViewById(R.id.etInputMin).getVisibility());
        // Type 1 hides the range fields and needs a non-empty value list before Save is enabled.
        select(v, R.id.spInputType, 1);
        assertEquals(View.GONE, v.findViewById(R.id.etInputMin).getVisibility());
        assertFalse(save.isEnabled());
        set(v, R.id.etInputValues, "a;b");
        assertTrue(save.isEnabled());
    }
}
