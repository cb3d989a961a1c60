/*
 * Drives the main activity against a backend server on loopback. start launches the server with an
 * upload quota and an optional file of offered coffees, then stores its URL in preferences before
 * the activity is built. signIn fills the sign-in screen and hands its result back by hand.
 * waitFor idles the main looper while the network work finishes, and query flattens table rows so
 * database states can be compared as strings.
 */
package alex.coffeeroasterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alex.coffeeroasterfree.R;
import alex.coffeeroasterpro.database.CoffeeTable;
import alex.coffeeroasterpro.database.DatabaseHelper;
import alex.coffeeroasterpro.database.RoastBatchCoffeeTable;
import alex.coffeeroasterpro.database.RoastBatchTable;
import alex.coffeeroasterpro.database.RoastTable;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import backend.BackendServer;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, upload, download and coffee import of the main screen against the backend replacement on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    /** The roasts with their curves, coffees and batch coffees, without row ids. */
    private static final String HELD = "SELECT r.roastname, r.createdate, r.ainfo, r.roaster, r.atemp, r.extcooling, r.taste, r.ainfotaste, r.batchsize,"
            + " r.roastdegree, r.measuringpoints, r.einbrand, b.name, b.additionalinfo, c.sort, c.country, c.processing, c.cropyear, c.boughtfrom,"
            + " c.ainfo, c.purchasedate, c.varietal, bc.amount FROM roast r LEFT JOIN roastbatch b ON b._id = r.roastbatchid"
            + " LEFT JOIN roastbatch2coffee bc ON bc.roastbatchid = b._id JOIN coffee c ON c._id = r.coffeeid OR c._id = bc.coffeeid ORDER BY r._id, bc._id";
    /**
     * Two measuring-point curves for the roasts' measuringpoints column; the fresh-app download
     * must restore them unchanged, which HELD checks.
     */
    private static final String CURVE1 = "0:00 @ 20 °C ;1:30 @ 150 °C Yellow;", CURVE2 = "0:00 @ 22 °C ;2:00 @ 180 °C ;";

    @After
    public void stopBackend() {
        // Stopping the server after every test lets the next start bind a new port with its own
        // quota and coffees.
        BackendServer.stop();
    }

    @Test
    public void isoDatesKeepNoonAndTheirMinutes() {
        // The JVM-wide default zone is set to UTC so the expected local time equals the UTC input,
        // and it is restored in finally so later tests keep their zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // 12:30:15.654321Z comes back as 12:30:15: hour 12 stays 12, the minutes stay 30 and
            // the fraction is dropped.
            assertEquals("2024-03-01 12:30:15", AppUtils.convertTimezone("2024-03-01T12:30:15.654321Z", true));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void signInUploadsOnceImportsCoffeesOnceAndFreshAppDownloads() throws Exception {
        // The offered coffees are a one-element JSON list in a temp file, whose path is handed to
        // the backend.
        File offered = File.createTempFile("coffees", ".json");
        offered.deleteOnExit();
        Files.write(offered.toPath(), "[{\"name\":\"Sidamo\",\"country\":\"Ethiopia\",\"year\":2024,\"shop\":\"Shop C\",\"processing\":\"Natural\",\"varietal\":\"Heirloom\"}]".getBytes("UTF-8"));
        // A quota of 10 leaves room for both seeded roasts.
        ActivityController<CoffeeRoasterPro> controller = start(10, offered.getPath());
        CoffeeRoasterPro main = controller.get();
        SQLiteDatabase db = new DatabaseHelper(main).getWritableDatabase();
        // Seeds two coffees, a batch holding both at amounts 100 and 80, and two roasts with
        // different curves. HELD joins all of them.
        db.execSQL(CoffeeTable.insertSql, new Object[] {"Yirga", "Ethiopia", 1, "2023", "Shop A", "fruity", "2024-01-02", "Heirloom"});
        db.execSQL(CoffeeTable.insertSql, new Object[] {"Santos", "Brazil", 0, "2022", "Shop B", "", "", "Bourbon"});
        db.execSQL(RoastBatchTable.insertSql, new Object[] {"House blend", "half and half"});
        db.execSQL(RoastBatchCoffeeTable.insertSql, new Object[] {1, 1, "100"});
        db.execSQL(RoastBatchCoffeeTable.insertSql, new Object[] {1, 2, "80"});
        db.execSQL(RoastTable.insertSql, new Object[] {-1, "single", "", 2, "21", 0, 3, "sweet", 150, 2, CURVE1, 15, 1, "First"});
        db.execSQL(RoastTable.insertSql, new Object[] {1, "blend", "", 3, "22", 1, 4, "", 180, 3, CURVE2, 14, -1, "Second"});

        // Snapshot taken before any sync; the fresh app must reproduce it exactly after its
        // download.
        String held = query(main, HELD);
        signIn(main, "alice");
        // The coffee-import toast is awaited, and the upload toast is then expected to have
        // appeared as well.
        waitFor(() -> ShadowToast.showedToast("1 " + main.getString(R.string.messageDownloadAddedCoffee)));
        assertTrue(ShadowToast.showedToast("Uploaded/updated 2 roasts."));
        // Both roasts now carry an external id and an empty record status, which this test treats
        // as uploaded.
        assertEquals("2", query(main, "SELECT count(*) FROM roast WHERE length(_idexternal) > 0 AND recordstatus = ''"));
        assertEquals(View.GONE, main.findViewById(R.id.btnSignIn).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnSignOut).getVisibility());

        // sign-out shows the signed-out screen; signing in again sends nothing new and finds the coffee held
        main.findViewById(R.id.btnSignOut).performClick();
        // Idling runs the UI work that the sign-out click posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnSignIn).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnSignOut).getVisibility());
        assertNull(GoogleSignIn.getLastSignedInAccount(main));
        // Clearing the toasts makes the count below cover only the second sign-in.
        ShadowToast.reset();
        signIn(main, "alice");
        waitFor(() -> ShadowToast.showedToast("1 " + main.getString(R.string.messageDownloadExistCoffee)));
        // Exactly one toast, the coffee-exists message, means the second sign-in sent no upload.
        assertEquals(1, ShadowToast.shownToastCount());
        // The offered coffee was not inserted a second time.
        assertEquals("1", query(main, "SELECT count(*) FROM coffee WHERE sort = 'Sidamo'"));
        main.findViewById(R.id.btnSignOut).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is torn down before its database file is removed.
        controller.pause().stop().destroy();

        // a fresh app on the same account downloads both roasts with coffees, batch and curve
        assertTrue(main.deleteDatabase("coffeeroasterpro.db"));
        // start is not called again, so the same server and serverUrl preference stay in use.
        CoffeeRoasterPro fresh = Robolectric.buildActivity(CoffeeRoasterPro.class).setup().get();
        signIn(fresh, "alice");
        // The empty database receives the offered coffee again.
        waitFor(() -> ShadowToast.showedToast("1 " + fresh.getString(R.string.messageDownloadAddedCoffee)));
        // Download asks for confirmation first; the positive button starts it.
        shadowOf(fresh).clickMenuItem(R.id.menuDownload);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.showedToast("2 " + fresh.getString(R.string.messageDownloadAdded)));
        // HELD has no row ids, so new ids in the fresh database do not affect the comparison.
        assertEquals(held, query(fresh, HELD));
        assertEquals("2", query(fresh, "SELECT count(*) FROM roast WHERE recordstatus = '' AND length(_idexternal) > 0"));
        // a roast already held by its id is not imported again
        shadowOf(fresh).clickMenuItem(R.id.menuDownload);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Roasts matched by their external id are counted as existing and not inserted.
        waitFor(() -> ShadowToast.showedToast("2 " + fresh.getString(R.string.messageDownloadExist)));
        assertEquals("2", query(fresh, "SELECT count(*) FROM roast"));
    }

    @Test
    public void quotaLimitsUploadsAndFailedDownloadSignsOut() throws Exception {
        // A quota of 1 with two roasts held lets only one upload through.
        CoffeeRoasterPro main = start(1, null).get();
        SQLiteDatabase db = new DatabaseHelper(main).getWritableDatabase();
        db.execSQL(CoffeeTable.insertSql, new Object[] {"Yirga", "Ethiopia", 1, "2023", "Shop A", "", "", ""});
        db.execSQL(RoastTable.insertSql, new Object[] {-1, "", "", 2, "21", 0, 0, "", 150, 2, CURVE1, 15, 1, ""});
        db.execSQL(RoastTable.insertSql, new Object[] {-1, "", "", 2, "21", 0, 0, "", 160, 2, CURVE2, 15, 1, ""});
        signIn(main, "bob");
        waitFor(() -> ShadowToast.showedToast("Uploaded/updated 1 roasts."));
        // the quota is used up: the limit message and no upload
        main.findViewById(R.id.btnSignOut).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The used-up quota now shows the limit message, and still only one roast carries an
        // external id.
        signIn(main, "bob");
        waitFor(() -> ShadowToast.showedToast(main.getString(R.string.messageTooManyRoasts)));
        assertEquals("1", query(main, "SELECT count(*) FROM roast WHERE _idexternal IS NOT NULL"));

        // an answer other than error "1" signs out
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("serverUrl", url + "/none").commit();
        // The test relies on serverUrl being read again when the download runs, so the changed
        // preference reaches this request.
        shadowOf(main).clickMenuItem(R.id.menuDownload);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The failure is handled after a network round trip, so the test polls until the sign-out
        // button is hidden.
        waitFor(() -> main.findViewById(R.id.btnSignOut).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnSignIn).getVisibility());
        assertNull(GoogleSignIn.getLastSignedInAccount(main));
    }

    @Test
    public void cancelledSignInStaysSignedOut() throws Exception {
        CoffeeRoasterPro main = start(10, null).get();
        main.findViewById(R.id.btnSignIn).performClick();
        // The sign-in screen is built from the intent the click started; its result is passed back
        // with receiveResult, since the test delivers results between activities by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        signIn.onBackPressed();
        shadowOf(main).receiveResult(intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        // Backing out of the sign-in screen yields RESULT_CANCELED, which must leave the
        // signed-out buttons and no account.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn).getResultCode());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnSignIn).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnSignOut).getVisibility());
        assertNull(GoogleSignIn.getLastSignedInAccount(main));
    }

    /**
     * Set by start and reused to point serverUrl at a path the backend does not serve.
     */
    private static String url;

    private static ActivityController<CoffeeRoasterPro> start(int quota, String coffees) throws Exception {
        // Port 0 lets the server pick a free port, which start returns.
        url = "http://127.0.0.1:" + BackendServer.start(0, quota, coffees);
        // commit writes the preference synchronously, so the activity's setup on the next line
        // already sees the URL.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("serverUrl", url).commit();
        return Robolectric.buildActivity(CoffeeRoasterPro.class).setup();
    }

    private static void signIn(CoffeeRoasterPro main, String name) {
        main.findViewById(R.id.btnSignIn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        // The form's first child is the name field and its second child the submit button.
        ViewGroup form = (ViewGroup) ((ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(name);
        form.getChildAt(1).performClick();
        shadowOf(main).receiveResult(intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
    }

    /**
     * Polls up to 400 rounds of 50 ms, about 20 s. Each round idles the main looper, so callbacks
     * posted from background threads get to run.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checked once more after the loop, so a timeout fails the test instead of passing
        // silently.
        assertTrue(done.getAsBoolean());
    }

    /**
     * Rows are separated by a newline and columns by '|'. Two rows with columns (a, 1) and (b, 2)
     * give "a|1\nb|2", and a null column appends "null".
     */
    private static String query(Activity activity, String sql) {
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = new DatabaseHelper(activity).getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext())
                for (int i = 0; i < cursor.getColumnCount(); i++) rows.append(i == 0 && rows.length() > 0 ? "\n" : i > 0 ? "|" : "").append(cursor.getString(i));
        }
        return rows.toString();
    }
}
