/*
 * Tests the live roast screen with its temperature slider set by hand. prefs and actions write
 * settings and action rows before open builds the activity. tick advances the main looper's clock
 * so the timer, alarms and delayed callbacks fire, and answer clicks the latest confirmation
 * dialog. log reads the roast log from the intent the full-screen chart menu starts, and the last
 * test reads the saved roast row directly.
 */
package alex.coffeeroasterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alex.coffeeroasterfree.R;
import alex.coffeeroasterpro.database.ActionTable;
import alex.coffeeroasterpro.database.CoffeeTable;
import alex.coffeeroasterpro.database.DatabaseHelper;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.Ringtone;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The live roast screen (RoastingView) with manual temperatures. */
@RunWith(RobolectricTestRunner.class)
public class LiveRoastTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Uses the same DatabaseHelper the activity opens, so rows inserted here are visible to it.
     */
    private final SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();

    /**
     * Takes key/value pairs. "true" and "false" become booleans and any other value a string, so
     * prefs("scaleType", "2", "secondSeekBar", "true") stores the string "2" and the boolean true.
     * commit finishes before the activity reads them.
     */
    private void prefs(String... kv) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1].matches("true|false")) e.putBoolean(kv[i], kv[i + 1].equals("true"));
            else e.putString(kv[i], kv[i + 1]);
        e.commit();
    }

    /** Replaces the seeded actions by name (heat/fan triggers as the action editor stores them), rank, alarm. */
    private void actions(Object... rows) {
        // The seeded actions are removed first, so only the given ones exist.
        db.execSQL("DELETE FROM " + ActionTable.tableName);
        // Takes triples; each row's rank is the triple's offset in the array (0, 3, 6, ...), so
        // the given order is kept.
        for (int i = 0; i < rows.length; i += 3)
            db.execSQL(ActionTable.insertSql, new Object[] {rows[i], i, rows[i + 1], rows[i + 2]});
    }

    private RoastingView open(Intent i) {
        RoastingView a = Robolectric.buildActivity(RoastingView.class, i).setup().get();
        // Idling runs the work that setup posted before the test touches the views.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric keeps every window GONE, so a Chronometer would never tick: show it by hand.
        a.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        return a;
    }

    private RoastingView open() {
        // Extra idC is 1; the roast saved from this screen later shows coffee id 1.
        return open(new Intent(ctx, RoastingView.class).putExtra("idC", 1L));
    }

    private static void tick(int seconds) {
        // idleFor moves the looper's clock forward and runs everything due in that span, so timers
        // advance without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void answer(boolean yes) {
        // Clicks the latest alert dialog, then idles so the button handler's posted work
        // completes.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(RoastingView a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button action(RoastingView a, int i) {
        // Action buttons are the children of llMeasurePointsLst, with index i being the i-th
        // action in rank order.
        return (Button) ((ViewGroup) a.findViewById(R.id.llMeasurePointsLst)).getChildAt(i);
    }

    private static String text(RoastingView a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * setProgress fires the slider listener. With default settings, progress reads as the same
     * number of degrees, e.g. 150 shows "150 °C".
     */
    private static void temp(RoastingView a, int progress) {
        ((SeekBar) a.findViewById(R.id.sbTemperature)).setProgress(progress);
    }

    /** The roast log, as the full-screen chart from the menu receives it. */
    private static String log(RoastingView a) {
        // The mpoints extra carries the whole roast log as the chart receives it.
        shadowOf(a).clickMenuItem(R.id.menuShowFullscreenChart);
        Intent chart = shadowOf(a).getNextStartedActivity();
        assertEquals(Chart.class.getName(), chart.getComponent().getClassName());
        return chart.getStringExtra("mpoints");
    }

    /**
     * Measuring, laying out and drawing at 1080x1920 into a bitmap runs the views' drawing code.
     * The only check is that none of it throws.
     */
    private static void draw(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
        v.draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
    }

    /**
     * Depth-first search of the view tree for a RoastChartView.
     */
    private static boolean holdsChart(View v) {
        if (v instanceof RoastChartView) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (holdsChart(((ViewGroup) v).getChildAt(i))) return true;
        return false;
    }

    /**
     * Reads a private field by reflection.
     */
    private static Object field(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static boolean ringing(RoastingView a) throws Exception {
        Ringtone r = (Ringtone) field(a, RoastingView.class, "ringtone");
        // Counts as ringing only if the ringtone exists, is playing and the stop button is
        // enabled.
        return r != null && r.isPlaying() && a.findViewById(R.id.btnStopAlarm).isEnabled();
    }

    @Test
    public void roastThroughTheScreenIsSavedAndOpensInRoastView() throws Exception {
        // The first inserted coffee gets row id 1, matching the idC extra.
        db.execSQL(CoffeeTable.insertSql, new Object[] {"Yirgacheffe", "Ethiopia", "washed", "2024", "", "", "", ""});
        // Enabling every input makes the Drum Speed and Fan controls appear.
        db.execSQL("UPDATE input SET enabled = 1");
        prefs("extCooling", "true");
        RoastingView a = open();
        assertTrue(text(a, R.id.tvCoffee).contains("Yirgacheffe"));
        // the free edition has no live chart
        assertFalse(holdsChart(a.getWindow().getDecorView()));
        shadowOf(a).clickMenuItem(R.id.menuShowLiveChart);
        assertEquals("Not available in the free edition.", ShadowToast.getTextOfLatestToast());

        // Active inputs, sorted by name: Drum Speed (range 30..70) and Fan (values).
        ViewGroup inputs = a.findViewById(R.id.llInputLst);
        // The drum seek bar is the second child of the first row of the first table.
        SeekBar drum = (SeekBar) ((TableRow) ((TableLayout) inputs.getChildAt(0)).getChildAt(0)).getChildAt(1);
        RadioGroup fan = (RadioGroup) inputs.getChildAt(1);
        // Range 30..70 gives max 70 - 30 = 40, so progress 10 below reads as Drum Speed 40.
        assertEquals(40, drum.getMax());
        assertEquals("Fan off", ((TextView) fan.getChildAt(1)).getText().toString());
        // Actions stay disabled until the timer starts.
        assertFalse(action(a, 0).isEnabled());

        click(a, R.id.btnStartTimer);
        // Starting the timer launches the TimerNotification service.
        assertEquals(TimerNotification.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        tick(30);
        assertEquals("00:30", text(a, R.id.tfTimer));
        assertTrue(text(a, R.id.chrono).startsWith("00:30"));
        temp(a, 150);
        assertEquals("150 °C", text(a, R.id.tfTemperature));
        drum.setProgress(10);
        fan.getChildAt(0).performClick();
        action(a, 0).performClick();
        // An action's label records time, temperature and the current input values once it is
        // clicked.
        assertEquals("add coffee: 00:30 @ 150 °C \nDrum Speed: 40\nFan: Fan on", action(a, 0).getText().toString());
        tick(60);
        temp(a, 190);
        action(a, 1).performClick();
        tick(30);
        // The first crack was at 01:30 and 30 s have passed since then, so 30 s of a 120 s roast
        // gives 25%.
        assertEquals("Development ratio: 25%", text(a, R.id.tfDTR));
        // The crack button counts the time since the crack: 30 s shows 00:30.
        assertTrue(action(a, 1).getText().toString().endsWith("\n00:30"));

        ((EditText) a.findViewById(R.id.etOptionalMPText)).setText("yellow");
        click(a, R.id.btnAddMPoint);
        // A manual point at 02:00 carries its text and the input values 40 and 1.
        assertTrue(log(a).endsWith(";02:00 @ 190 °C yellow||40|1;"));
        // Undo removes the last point, so "yellow" is missing from the saved log below.
        shadowOf(a).clickMenuItem(R.id.menuUndo);
        assertFalse(log(a).contains("yellow"));
        draw(a.getWindow().getDecorView());
        shadowOf(a).clickMenuItem(R.id.viewChart);
        // viewChart starts Chart; it must not finish on its own and must draw without error.
        Chart chart = Robolectric.buildActivity(Chart.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertFalse(chart.isFinishing());
        draw(((ViewGroup) chart.findViewById(android.R.id.content)).getChildAt(0));

        tick(5);
        // Ending asks for confirmation. After a yes, the service stops and actions and manual
        // points are disabled.
        click(a, R.id.btnEndTimer);
        answer(true);
        assertEquals(TimerNotification.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
        assertFalse(action(a, 2).isEnabled());
        assertFalse(a.findViewById(R.id.btnAddMPoint).isEnabled());
        tick(5);
        // The timer stays at 02:05 after five more seconds, because ending stopped it.
        assertEquals("02:05", text(a, R.id.tfTimer));

        click(a, R.id.btnResults);
        // Results opens RoastView on the saved row in edit mode 1.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(RoastView.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("editMode", 0));
        long id = next.getLongExtra("id", -1);
        try (Cursor c = db.rawQuery("SELECT measuringpoints, roaster, atemp, extcooling, coffeeid, roastbatchid FROM roast WHERE _id = ?",
                new String[] {"" + id})) {
            assertTrue(c.moveToFirst());
            String[] entries = c.getString(0).split(";");
            // Four entries: start, add coffee, first crack and end; the undone manual point is
            // absent.
            assertEquals(4, entries.length);
            // The start entry carries each input's value before any change, e.g. the drum at its
            // minimum 30.
            assertTrue(entries[0].startsWith("00:00 @ 20 °C ||Drum Speed"));
            assertTrue(entries[0].endsWith("||30|-1"));
            assertEquals("00:30 @ 150 °C add coffee||40|1", entries[1]);
            assertEquals("01:30 @ 190 °C 1. crack (start)||40|1", entries[2]);
            assertEquals("02:05 @ 190 °C ||40|1", entries[3]);
            assertEquals(1, c.getInt(1));
            assertEquals("20", c.getString(2));
            assertEquals(1, c.getInt(3));
            assertEquals(1, c.getLong(4));
            assertEquals(-1, c.getLong(5));
        }
        // RoastView loads the same row and shows its id and temperature.
        RoastView rv = Robolectric.buildActivity(RoastView.class, next).setup().get();
        assertTrue(((TextView) rv.findViewById(R.id.tvID)).getText().toString().endsWith(" " + id));
        assertEquals("20", ((TextView) rv.findViewById(R.id.etATemperature)).getText().toString());
    }

    @Test
    public void restartAsksThenClearsLogPointsAndActions_backAsksThenStops() throws Exception {
        RoastingView a = open();
        click(a, R.id.btnStartTimer);
        tick(40);
        temp(a, 100);
        action(a, 0).performClick();
        tick(5);
        click(a, R.id.btnAddMPoint);
        // A second start mid-roast asks first. A no keeps all three entries: start, action and
        // manual point.
        click(a, R.id.btnStartTimer);
        answer(false);
        assertEquals(3, log(a).split(";").length);

        click(a, R.id.btnStartTimer);
        // A yes resets the log to the start point, the timer to 00:00 and the first action to its
        // bare, enabled label.
        answer(true);
        assertEquals("00:00 @ 20 °C ;", log(a));
        assertEquals("00:00", text(a, R.id.tfTimer));
        assertEquals("add coffee", action(a, 0).getText().toString());
        assertTrue(action(a, 0).isEnabled());
        tick(10);
        click(a, R.id.btnAddMPoint);
        // A manual point without text is saved as "manual MP".
        assertEquals("00:00 @ 20 °C ;00:10 @ 20 °C manual MP;", log(a));

        // Back also asks: no keeps the screen, yes finishes it.
        a.onBackPressed();
        answer(false);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        answer(true);
        assertTrue(a.isFinishing());
        // The first stop recorded comes from the restart; the second comes from finishing.
        shadowOf(a).getNextStoppedService(); // the restart's
        assertEquals(TimerNotification.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void timerNotificationShowsElapsedTimeUntilStopped() throws Exception {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is started directly and posts notification id 1.
        org.robolectric.android.controller.ServiceController<TimerNotification> s =
                Robolectric.buildService(TimerNotification.class).create().startCommand(0, 1);
        CharSequence elapsed = null;
        // Polls up to 100 times at 20 ms until the notification text exists.
        for (int i = 0; i < 100 && elapsed == null; i++, Thread.sleep(20))
            elapsed = shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT);
        // Two minutes and seconds digits under ten seconds, e.g. "00:03".
        assertTrue(String.valueOf(elapsed).matches("00:0\\d"));
        // Destroying the service removes its notification.
        s.destroy();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void sliderButtonsStepAndRepeat_scaleOffsetsAndSecondSlider() throws Exception {
        // scaleType "2" gives °F, aTemperature is the starting reading, and secondSeekBar shows
        // the second slider.
        prefs("scaleType", "2", "aTemperature", "70", "secondSeekBar", "true");
        RoastingView a = open();
        assertEquals("70 °F", text(a, R.id.tfTemperature));
        assertEquals(470, ((SeekBar) a.findViewById(R.id.sbTemperature)).getMax());
        assertEquals(View.VISIBLE, a.findViewById(R.id.sbTemperature2).getVisibility());
        // btnMore raises the first slider by one and btnLess2 lowers the second by one: 70 becomes
        // 71 and 69.
        click(a, R.id.btnMore);
        click(a, R.id.btnLess2);
        assertEquals("71 °F", text(a, R.id.tfTemperature));
        assertEquals("69 °F", text(a, R.id.tfTemperature2));
        click(a, R.id.btnStartTimer);
        // Both slider readings appear in the start point, separated by '/'.
        assertTrue(log(a).startsWith("00:00 @ 71 °F / 69 °F ;"));

        View more = a.findViewById(R.id.btnMore);
        // Holding btnMore repeats its step. From progress 41, which shows 71 °F here, the test
        // expects at least three more steps.
        more.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Thread.sleep(600);
        more.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((SeekBar) a.findViewById(R.id.sbTemperature)).getProgress() >= 41 + 3);

        // °C, starting at -5 with maxTemp 300 gives max 320. With the second slider off, it is
        // hidden.
        prefs("scaleType", "1", "aTemperature", "-5", "maxTemp", "300", "secondSeekBar", "false");
        a = open();
        assertEquals("-5 °C", text(a, R.id.tfTemperature));
        assertEquals(320, ((SeekBar) a.findViewById(R.id.sbTemperature)).getMax());
        assertEquals(View.GONE, a.findViewById(R.id.sbTemperature2).getVisibility());
    }

    @Test
    public void actionsGoForwardPastOptionalOnesAndEndNeedsRequiredOnes() {
        // Four actions A to D with second values 0, 1, 0, 1 and no alarms.
        actions("A", 0, 0, "B", 1, 0, "C", 0, 0, "D", 1, 0);
        RoastingView a = open();
        // The seeded inputs are inactive, so no input widgets appear.
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.llInputLst)).getChildCount()); // seeded inputs are inactive
        click(a, R.id.btnStartTimer);
        // After start only A and B are enabled. Clicking B moves to C and D, and clicking D leaves
        // only End.
        assertEnabled(a, true, true, false, false, false);
        tick(5);
        action(a, 1).performClick();
        assertEnabled(a, false, false, true, true, false);
        tick(5);
        action(a, 3).performClick();
        assertEnabled(a, false, false, false, false, true);
        // Undo returns to the state after B and clears D's recorded label.
        shadowOf(a).clickMenuItem(R.id.menuUndo);
        assertEnabled(a, false, false, true, true, false);
        assertEquals("D", action(a, 3).getText().toString());
    }

    private static void assertEnabled(RoastingView a, boolean... on) {
        // on holds four action states and then the End button state.
        for (int i = 0; i < 4; i++) assertEquals("action " + i, on[i], action(a, i).isEnabled());
        assertEquals("end", on[4], a.findViewById(R.id.btnEndTimer).isEnabled());
    }

    @Test
    public void alarmCountdownAndTemperatureTriggersRingOnce() throws Exception {
        // Robolectric has no sound files: let its media player accept the default alarm sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Dry counts down 5 s after its click. Heat and Cool carry temperature triggers; below,
        // Heat rings above 100 and Cool below 50.
        actions("Dry", 0, 5, "Heat#!#100#!#0", 0, 0, "Cool#!#0#!#50", 0, 0);
        RoastingView a = open();
        Button stop = a.findViewById(R.id.btnStopAlarm);
        assertEquals(View.GONE, stop.getVisibility());
        click(a, R.id.btnStartTimer);
        tick(10);
        action(a, 0).performClick();
        assertEquals(View.VISIBLE, stop.getVisibility());
        assertEquals("Alarm in 5", stop.getText().toString());
        tick(5);
        // At 0 the countdown has not rung yet; one more second starts the alarm.
        assertEquals("Alarm in 0", stop.getText().toString());
        assertFalse(ringing(a));
        tick(1);
        assertTrue(ringing(a));
        assertEquals("Stop alarm", stop.getText().toString());
        // Stopping silences the alarm and disables the button.
        click(a, R.id.btnStopAlarm);
        assertFalse(ringing(a));
        assertFalse(stop.isEnabled());

        action(a, 1).performClick();
        temp(a, 100);
        assertFalse(ringing(a));
        // 100 does not ring and 101 does; after stopping, 102 stays silent, so each trigger rings
        // once.
        temp(a, 101);
        assertTrue(ringing(a));
        click(a, R.id.btnStopAlarm);
        temp(a, 102);
        assertFalse(ringing(a));

        action(a, 2).performClick();
        // After Cool is clicked, 60 stays silent and 49 rings.
        temp(a, 60);
        assertFalse(ringing(a));
        temp(a, 49);
        assertTrue(ringing(a));
    }

    @Test
    public void rateOfRiseUsesThePointClosestToTempDeltaSecondsAgo() {
        RoastingView a = open();
        click(a, R.id.btnStartTimer);
        // Each pair is seconds since start and slider value, added as a manual point at that time.
        int[][] points = {{10, 30}, {68, 40}, {72, 50}, {95, 60}, {100, 64}};
        int now = 0;
        for (int[] p : points) {
            tick(p[0] - now);
            now = p[0];
            temp(a, p[1]);
            click(a, R.id.btnAddMPoint);
            // With only the start point and one measurement, the label shows no number yet.
            if (now == 10) assertEquals("Rate of rise:", text(a, R.id.tfTempChangeRate));
        }
        // 68 s and 72 s are both 2 s off the 30 s span: the newer one wins, (64 - 50) / 28 s.
        assertEquals("Rate of rise: 30.0° per minute", text(a, R.id.tfTempChangeRate));
    }
}
