/*
 * Checks the start screen, the record lists and the free edition's limits by running the real
 * activities under Robolectric against rows inserted straight into the app's SQLite database. Each
 * step starts the activity named by the intent the previous screen queued, so a test follows the
 * path a user's taps would take. Helpers insert coffees and roasts with positional SQL, read a
 * list's rows as its adapter's texts and click rows through the list's item listener. A refusal
 * shows up as no queued intent plus the limit toast.
 */
package alex.coffeeroasterpro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import alex.coffeeroasterfree.R;
import alex.coffeeroasterpro.database.*;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Start screen, the record lists (LstView) and the free edition's limits. */
@RunWith(RobolectricTestRunner.class)
public class StartAndListsTest {

    /**
     * Tests write rows here for the screens to read; the roaster, action and input cases expect
     * entries no test inserts, so those come from DatabaseHelper.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    private long lastId() {
        // last_insert_rowid() is kept per connection, so this is the id of the latest insert made
        // through db.
        android.database.Cursor c = db.rawQuery("SELECT last_insert_rowid()", null);
        c.moveToFirst();
        return c.getLong(0);
    }

    private long coffee(String name) {
        // Values follow the placeholder order of CoffeeTable.insertSql; for Alpha the coffee list
        // shows Alpha, Kenya, 2020, SL28, Shop.
        db.execSQL(CoffeeTable.insertSql, new Object[] {name, "Kenya", 0, 2020, "Shop", "", "01-02-2020", "SL28"});
        return lastId();
    }

    private void roast(String date, long batchId, long coffeeId) {
        // A batch roast passes coffeeId -1 and a coffee roast passes batchId -1; the date is also
        // made into the roast's name.
        db.execSQL(RoastTable.insertStatusSql, new Object[] {date, batchId, "", "", 1, 20, 0, 0, "", 100, 0, "", 0, coffeeId, "r" + date});
    }

    private static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static LstView list(String type) {
        return start(LstView.class, new Intent(RuntimeEnvironment.getApplication(), LstView.class).putExtra("listtype", type));
    }

    private static ListView listView(Activity a) {
        return a.findViewById(R.id.list);
    }

    private static List<String> rows(Activity a) {
        ListView lv = listView(a);
        List<String> r = new ArrayList<>();
        // Each row is built fresh from the adapter and must be a TextView; the tests expect the
        // last one to be +.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            r.add(((TextView) lv.getAdapter().getView(i, null, lv)).getText().toString());
        return r;
    }

    private static void click(Activity a, int pos) {
        ListView lv = listView(a);
        // Calls the list's item listener with a freshly built row view, so no layout pass or touch
        // event is needed.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
    }

    private static Intent next(Activity a) {
        // Removes the started intent from Robolectric's record, so each one is read once; null
        // means nothing was started, which is how a refusal shows.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void startWithoutCoffeeThenNewCoffeeSavedComesBack() {
        CoffeeRoasterPro main = start(CoffeeRoasterPro.class, new Intent());
        main.findViewById(R.id.btnStart).performClick();
        ActivityController<Start> sc = Robolectric.buildActivity(Start.class, next(main)).setup();
        Start s = sc.get();
        assertFalse(s.loadCoffeeButton.isEnabled());
        assertFalse(s.startRoastButton.isEnabled());
        assertFalse(s.loadRoastBatchButton.isEnabled());
        s.newCoffeeButton.performClick();
        Intent i = next(s);
        assertEquals(CoffeeView.class.getName(), i.getComponent().getClassName());
        CoffeeView cv = start(CoffeeView.class, i);
        ((EditText) cv.findViewById(R.id.etCoffee)).setText("Yirga");
        cv.findViewById(R.id.btnSave).performClick();
        assertTrue(cv.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cv).getResultCode());
        // Start enables loading a coffee only after pausing and resuming, so it rechecks the
        // database when it comes back; starting a roast still waits for a chosen coffee.
        sc.pause().resume();
        assertTrue(s.loadCoffeeButton.isEnabled());
        assertFalse(s.startRoastButton.isEnabled());
    }

    @Test
    public void loadCoffeeFromListThenStartRoast() {
        coffee("Alpha");
        long b = coffee("Beta");
        Start s = start(Start.class, new Intent());
        s.loadCoffeeButton.performClick();
        LstView l = start(LstView.class, next(s));
        List<String> r = rows(l);
        int pos = -1;
        // Finds Beta by its text so the test does not depend on the list's order.
        for (int k = 0; k < r.size(); k++) if (r.get(k).startsWith("Beta")) pos = k;
        click(l, pos);
        Intent back = next(l);
        assertEquals(Start.class.getName(), back.getComponent().getClassName());
        Start s2 = start(Start.class, back);
        assertTrue(((TextView) s2.findViewById(R.id.tfCurrentRoastBatch)).getText().toString().startsWith("Beta"));
        assertTrue(s2.startRoastButton.isEnabled());
        s2.startRoastButton.performClick();
        Intent go = next(s2);
        assertEquals(RoastingView.class.getName(), go.getComponent().getClassName());
        // The -9 default tells a missing extra apart; the new roast carries Beta's row id as idC
        // and has no idR.
        assertEquals(b, go.getLongExtra("idC", -9));
        assertFalse(go.hasExtra("idR"));
        RoastingView rv = start(RoastingView.class, go);
        assertTrue(((TextView) rv.findViewById(R.id.tvCoffee)).getText().toString().contains("Beta"));
    }

    @Test
    public void freeLimitsRefuseSixthCoffeeAndEleventhRoast() {
        String limit = RuntimeEnvironment.getApplication().getString(R.string.limitreached);
        for (int k = 0; k < 5; k++) coffee("C" + k);
        // idC 1 is the row id the first coffee gets when the table starts empty.
        Start s = start(Start.class, new Intent().putExtra("idC", 1L));
        s.newCoffeeButton.performClick();
        // With five coffees stored, a sixth is refused: nothing starts and the limit toast shows.
        assertNull(next(s));
        assertEquals(limit, ShadowToast.getTextOfLatestToast());
        LstView l = list(LstView.COFFEE_TYPE);
        // Resetting first means only a toast from this click can pass the check below.
        ShadowToast.reset();
        // Position 5 is the + row, after the coffees at positions 0 to 4.
        click(l, 5);
        assertNull(next(l));
        assertEquals(limit, ShadowToast.getTextOfLatestToast());
        // Ten roasts of coffee 1, so an eleventh is refused both from Start and from the roast
        // list's new-item menu.
        for (int k = 0; k < 10; k++) roast("2020-01-0" + k, -1, 1);
        ShadowToast.reset();
        s.startRoastButton.performClick();
        assertNull(next(s));
        assertEquals(limit, ShadowToast.getTextOfLatestToast());
        l = list(LstView.ROAST_TYPE);
        ShadowToast.reset();
        shadowOf(l).clickMenuItem(R.id.menuNewItem);
        assertNull(next(l));
        assertEquals(limit, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachListShowsItsRecordsAndPlusOpensAnEmptyEditor() {
        long a = coffee("Alpha");
        coffee("Beta");
        db.execSQL(RoastBatchTable.insertSql, new Object[] {"Mix", "info"});
        roast("2020-01-02 10:00:00", lastId(), -1);
        roast("2020-01-01 10:00:00", -1, a);
        // Each case gives the list type, the screen + opens and two texts the rows must contain;
        // the roast list's + opens Start, and with a single batch both probes of the last case
        // match the same row.
        Object[][] cases = {
            {LstView.COFFEE_TYPE, CoffeeView.class, "Alpha, Kenya, \n2020, SL28, Shop", "Beta, Kenya, \n2020, SL28, Shop"},
            {LstView.ROAST_TYPE, Start.class, "Coffee: Alpha, Kenya, 2020, SL28, Shop", "Roast batch: Mix"},
            {LstView.ROASTER_TYPE, RoasterView.class, "Gene", "PROASTER"},
            {LstView.ACTION_TYPE, ActionView.class, "0: add coffee", "3: 2. crack (start)"},
            {LstView.INPUT_TYPE, InputView.class, "Fan", "Drum Speed"},
            {LstView.ROASTBATCH_TYPE, RoastBatchView.class, "Mix (20", "Mix (20"}};
        for (Object[] c : cases) {
            LstView l = list((String) c[0]);
            List<String> r = rows(l);
            String all = String.join("|", r);
            assertTrue(all, all.contains((String) c[2]) && all.contains((String) c[3]));
            assertEquals("+", r.get(r.size() - 1));
            click(l, r.size() - 1);
            Intent i = next(l);
            assertEquals(((Class<?>) c[1]).getName(), i.getComponent().getClassName());
            // The + row passes id -1, which the editors treat as a new record: save is shown and
            // delete is disabled.
            assertEquals(-1, i.getLongExtra("id", 0));
            if (c[1] != Start.class) {
                @SuppressWarnings("unchecked")
                Activity e = start((Class<? extends Activity>) c[1], i);
                assertEquals(View.VISIBLE, e.findViewById(R.id.btnSave).getVisibility());
                assertFalse(e.findViewById(R.id.btnDelete).isEnabled());
            }
        }
    }

    private Intent contextMenu(LstView l, int pos, int item) {
        // Long-clicking a laid-out row opens a dialog whose item 0 opens the record to show and
        // item 1 to edit.
        listView(l).getChildAt(pos).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        return next(l);
    }

    @Test
    public void contextMenuOpensToShowOrEditAndPlainClickShows() {
        LstView l = list(LstView.ROASTER_TYPE);
        Intent show = contextMenu(l, 1, 0), edit = contextMenu(l, 2, 1);
        assertEquals(0, show.getIntExtra("editMode", -1));
        assertEquals(1, edit.getIntExtra("editMode", -1));
        RoasterView v = start(RoasterView.class, show);
        assertEquals(rows(l).get(1), ((TextView) v.findViewById(R.id.etRoasterName)).getText().toString());
        assertFalse(v.findViewById(R.id.etRoasterName).isEnabled());
        assertTrue(start(RoasterView.class, edit).findViewById(R.id.etRoasterName).isEnabled());
        click(l, 1);
        assertEquals(0, next(l).getIntExtra("editMode", -1));
        click(l, rows(l).size() - 1);
        // Discards the intent from + so the next read gets the plain click's, which must still
        // show rather than edit.
        next(l);
        click(l, 1);
        assertEquals(0, next(l).getIntExtra("editMode", -1));
    }

    private LstView roastList() {
        // Beta gets the lower id but no roast here; the roasts are batch Aa, coffee Alpha and
        // batch Bb, dated in that rising order.
        coffee("Beta");
        long a = coffee("Alpha");
        db.execSQL(RoastBatchTable.insertSql, new Object[] {"Aa", ""});
        roast("2020-01-01 10:00:00", lastId(), -1);
        db.execSQL(RoastBatchTable.insertSql, new Object[] {"Bb", ""});
        roast("2020-01-03 10:00:00", lastId(), -1);
        roast("2020-01-02 10:00:00", -1, a);
        return list(LstView.ROAST_TYPE);
    }

    private static String order(Activity l) {
        StringBuilder b = new StringBuilder();
        // Takes the text after the last ': ' up to the first comma, so Coffee: Alpha, Kenya… gives
        // Alpha and Roast batch: Aa gives Aa; for + lastIndexOf gives -1, substring(1) is empty
        // and trim drops its space.
        for (String r : rows(l)) b.append(r.substring(r.lastIndexOf(": ") + 2).split(",")[0]).append(' ');
        return b.toString().trim();
    }

    @Test
    public void menuSortsByNameAndDateFlippingEachPress() {
        LstView l = roastList();
        assertEquals("Bb Alpha Aa", order(l));
        int[] presses = {R.id.menuSortA, R.id.menuSortA, R.id.menuSortD, R.id.menuSortD};
        // Each press flips its order. The name orders agree with comparing whole row texts, where
        // the Coffee row sorts before both Roast batch rows, hence Bb Aa Alpha first; the date
        // presses give newest first, the opening order, then oldest first.
        String[] expect = {"Bb Aa Alpha", "Alpha Aa Bb", "Bb Alpha Aa", "Aa Alpha Bb"};
        for (int k = 0; k < presses.length; k++) {
            shadowOf(l).clickMenuItem(presses[k]);
            assertEquals(expect[k], order(l));
        }
    }

    private static void choose(Activity l, int button, String text) {
        l.findViewById(button).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter a = d.getListView().getAdapter();
        // Clicks every item whose text starts with text, so the prefix should match only one item.
        for (int k = 0; k < a.getCount(); k++)
            if (((TextView) a.getView(k, null, d.getListView())).getText().toString().startsWith(text))
                shadowOf(d).clickOnItem(k);
    }

    @Test
    public void roastListFiltersByCoffeeOrBatchAndCancelClears() {
        LstView l = roastList();
        // Coffee 1 is Beta, so Beta now has the newest roast.
        roast("2020-01-04 10:00:00", -1, 1);
        choose(l, R.id.btnSelectCoffee, "Alpha");
        assertEquals("Alpha", order(l));
        choose(l, R.id.btnSelectRoastBatch, "Bb");
        // Only Bb remains, so choosing a batch replaces the coffee filter instead of combining
        // with it.
        assertEquals("Bb", order(l));
        l.findViewById(R.id.btnSelectCoffee).performClick();
        ShadowDialog.getLatestDialog().cancel();
        // Dialog.cancel posts its cancel message, so the main looper must run before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling a picker clears both filters.
        assertEquals("Beta Bb Alpha Aa", order(l));
    }
}
