/*
 * Robolectric tests that drive the main screen's options menu and buttons: the light theme
 * setting, database export and import, the changelog dialog, the tutorial and licenses screens,
 * and the statistics text. Every test shares one SavedRoastTest instance. Its setUp runs before
 * each test, and its open, coffee, roast and exec helpers create activities and database rows.
 * follow ties a menu click to the activity it must start. Results are read through Robolectric
 * shadows (started intents, shown dialogs, the latest toast) and through direct SQL counts on the
 * app database.
 */
package alex.coffeeroasterpro;

import static alex.coffeeroasterpro.SavedRoastTest.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import alex.coffeeroasterfree.R;
import alex.coffeeroasterpro.database.DatabaseHelper;
import alex.coffeeroasterpro.database.RoastTable;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's menu and statistics; the data helpers are SavedRoastTest's. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * Used only for its fixtures and helpers. Its app and database are what every test here reads,
     * so its own setUp has to run before each test.
     */
    final SavedRoastTest data = new SavedRoastTest();

    @Before
    public void setUp() {
        // Runs SavedRoastTest's own setup so that every data helper is ready before a test body
        // calls it.
        data.setUp();
    }

    /**
     * Each call builds a fresh main activity with an empty intent. The changelog test relies on
     * each call being a new start that may show the dialog again.
     */
    CoffeeRoasterPro main() {
        return data.open(CoffeeRoasterPro.class, new Intent());
    }

    <T extends Activity> T follow(Activity from, int menuItem, Class<T> to) {
        // Clicks the menu item and takes the intent the activity started. It asserts the intent
        // targets the expected class before launching that class with the same intent, so a menu
        // item wired to the wrong screen fails here.
        shadowOf(from).clickMenuItem(menuItem);
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), i.getComponent().getClassName());
        return data.open(to, i);
    }

    /**
     * Resolves isLightTheme from the activity's theme. A true boolean leaves a nonzero value in
     * data, so a dark theme or an attribute that does not resolve both give false.
     */
    static boolean light(Activity a) {
        TypedValue v = new TypedValue();
        a.getTheme().resolveAttribute(android.R.attr.isLightTheme, v, true);
        return v.data != 0;
    }

    @Test
    public void settingsLightThemeAppliesToEveryScreen() {
        // The settings screen starts dark, so the later assertions show that checking the
        // preference is what changed the theme.
        DefaultSettings s = follow(main(), R.id.menuSettings, DefaultSettings.class);
        assertFalse(light(s));
        ((CheckBoxPreference) s.findPreference("lightTheme")).setChecked(true);
        // Every screen opened after the preference is set must resolve a light theme. The screen's
        // class name is the assertion message, so a failure names the screen.
        for (Activity a : new Activity[] {main(), data.open(DefaultSettings.class, new Intent()),
                data.open(StatisticsView.class, new Intent()), data.open(Tutorial.class, new Intent()),
                data.open(LstView.class, new Intent().putExtra("listtype", LstView.ROAST_TYPE)),
                data.roastView(data.roast(-1, data.coffee("Yirga"), SavedRoastTest.MP), 0),
                data.open(Edit.class, new Intent().putExtra("action", ""))})
            assertTrue(a.getClass().getName(), light(a));
    }

    /**
     * Counts coffee rows through a new DatabaseHelper on the test application rather than through
     * an activity.
     */
    long coffees() {
        return DatabaseUtils.longForQuery(new DatabaseHelper(data.app).getReadableDatabase(), "SELECT count(*) FROM coffee", null);
    }

    @Test
    public void databaseExportThenImportRestoresIt() {
        CoffeeRoasterPro m = main();
        data.coffee("Yirga");
        // Import before any export: confirming the dialog must give a failure toast that begins
        // with the import-failed message followed by the external folder path.
        shadowOf(m).clickMenuItem(R.id.menuImport);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Robolectric's external files folder lacks the device's trailing "files"
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(
                m.getString(R.string.messageImportedFailed) + " Android/data/alex.coffeeroasterfree/"));
        // Export copies the live database, which holds the single coffee Yirga, to database.db in
        // the external files folder. Equal file lengths are the check.
        shadowOf(m).clickMenuItem(R.id.menuExport);
        assertEquals(m.getDatabasePath("coffeeroasterpro.db").length(),
                new File(m.getExternalFilesDir(null), "database.db").length());
        // Sidamo is added after the export, so it exists only in the live database. Declining the
        // import keeps 2 coffees, and confirming it restores the exported 1.
        data.coffee("Sidamo");
        shadowOf(m).clickMenuItem(R.id.menuImport);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, coffees());
        shadowOf(m).clickMenuItem(R.id.menuImport);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, coffees());
    }

    @Test
    public void changelogShowsUntilDontShowAgainAndAfterAVersionChange() {
        // The first start shows exactly one dialog, the changelog.
        main();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // After the negative button the next start shows it again (2 shown). After the positive
        // button the next start shows nothing new (still 2). The menu item shows it regardless
        // (3).
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        main();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        CoffeeRoasterPro m = main();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        shadowOf(m).clickMenuItem(R.id.menuChangelog);
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        // Storing "229" as the version preference makes the next start count as a version change,
        // so the changelog is shown a fourth time.
        PreferenceManager.getDefaultSharedPreferences(m).edit().putString("version", "229").commit();
        main();
        assertEquals(4, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void tutorialExpandsASectionByItsHeaderAndLibrariesOpen() {
        Tutorial t = follow(main(), R.id.menuTutorial, Tutorial.class);
        // Sections start collapsed. Clicking a section's header expands only that section, and
        // help4 stays hidden.
        assertEquals(View.GONE, t.findViewById(R.id.help3).getVisibility());
        t.findViewById(R.id.help3header).performClick();
        // Advances the main looper two seconds so any delayed expansion has finished before
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, t.findViewById(R.id.help3).getVisibility());
        assertEquals(View.GONE, t.findViewById(R.id.help4).getVisibility());
        // Only checks that the libraries menu item starts the open-source licenses activity.
        follow(main(), R.id.menuLibraries, OssLicensesMenuActivity.class);
    }

    @Test
    public void statisticsCountRoastsCoffeesBatchesAndWeight() {
        // The expected totals come from the batch and coffees that SavedRoastTest.batchRoast
        // creates, plus the second roast row inserted below.
        CoffeeRoasterPro m = main();
        // a second roast of the batch as RoastingView saves it: no batch size, so the coffees' amounts count
        data.exec(RoastTable.insertSql, data.col(data.batchRoast(), "roastbatchid"), null, "", 2, "20", 0, null, null,
                null, null, SavedRoastTest.MP, null, -1, "");
        // Statistics is reached through the main screen's button. The intent it starts is launched
        // so the text is rendered.
        m.findViewById(R.id.btnStatistics).performClick();
        StatisticsView s = data.open(StatisticsView.class, shadowOf(m).getNextStartedActivity());
        assertEquals("Roasts: 2\nCoffees: 2\nRoast batches: 1\nTotal roasted: 400.0 g", SavedRoastTest.text(s, R.id.tvStatisticsText));
    }
}
