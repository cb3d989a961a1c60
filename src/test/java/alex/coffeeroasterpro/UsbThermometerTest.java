/*
 * Runs the live roast screen under Robolectric with the sensorYocto preference on and the USB
 * thermometer driven from the test. The test advances the main looper's fake clock instead of
 * waiting. start() writes the preferences, plugs in a reading before RoastingView is built and
 * lets it through. Each test then changes or removes the reading and checks the slider, shown
 * temperature, manual buttons and roast log.
 */
package alex.coffeeroasterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alex.coffeeroasterfree.R;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import device.usb.UsbThermometer;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The live roast screen reading a USB thermometer (sensorYocto). */
@RunWith(RobolectricTestRunner.class)
public class UsbThermometerTest {

    private RoastingView start(String scaleType, double celsius) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("sensorYocto", true).putString("scaleType", scaleType).commit();
        // Plugged in before the activity is built, so the screen finds a sensor when it starts.
        UsbThermometer.plug(celsius);
        RoastingView a = Robolectric.buildActivity(RoastingView.class,
                new Intent(RuntimeEnvironment.getApplication(), RoastingView.class).putExtra("idC", 1L)).setup().get();
        // Robolectric keeps the window hidden, so the Chronometer would never tick
        ReflectionHelpers.setField(a.findViewById(R.id.chrono), "mVisible", true);
        idle(200);
        return a;
    }

    private static void idle(long ms) {
        // idleFor moves Robolectric's clock forward and runs everything that falls due, so seconds
        // pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(RoastingView a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @After
    public void unplug() {
        // The thermometer is driven through static calls, so it is unplugged after every test.
        UsbThermometer.unplug();
    }

    @Test
    public void sliderFollowsThermometerLogsPointsAndGoesOffline() {
        RoastingView a = start("1", 180);
        SeekBar sb = a.findViewById(R.id.sbTemperature);
        assertEquals(180, sb.getProgress());
        assertEquals("180 °C", text(a, R.id.tfTemperature));
        // The manual buttons stay off while the sensor drives the slider.
        assertFalse(a.findViewById(R.id.btnLess).isEnabled());
        assertFalse(a.findViewById(R.id.btnMore).isEnabled());

        UsbThermometer.setTemperature(0, 201.6);
        idle(1000);
        // 201.6 shows as 201: the fraction is dropped, not rounded.
        assertEquals("201 °C", text(a, R.id.tfTemperature));

        a.findViewById(R.id.btnStartTimer).performClick();
        idle(7000);
        String log = ReflectionHelpers.getField(a, "roastLog");
        // split drops the trailing empty piece after the last ';', so seven seconds of timing
        // leave four entries.
        assertEquals(log, 4, log.split(";").length);
        assertTrue(log, log.contains("00:06 @ 201 °C"));

        UsbThermometer.unplug();
        idle(5000);
        // Five seconds without a thermometer bring the offline toast and hand the buttons back.
        assertEquals("sensor offline", ShadowToast.getTextOfLatestToast());
        assertTrue(a.findViewById(R.id.btnLess).isEnabled());
        assertTrue(a.findViewById(R.id.btnMore).isEnabled());
    }

    @Test
    public void fahrenheitScaleSetsSensorUnit() {
        RoastingView a = start("2", 100);
        // 100 °C is 100 × 9 / 5 + 32 = 212 °F, both shown and set on the slider.
        assertEquals("212 °F", text(a, R.id.tfTemperature));
        assertEquals(212, ((SeekBar) a.findViewById(R.id.sbTemperature)).getProgress());
    }

    @Test
    public void pointsReadWhileTheEndDialogIsOpenAfterAnUndoAreLoggedOnNo() {
        RoastingView a = start("1", 180);
        a.findViewById(R.id.btnStartTimer).performClick();
        idle(3000);
        ((ViewGroup) a.findViewById(R.id.llMeasurePointsLst)).getChildAt(0).performClick();
        shadowOf(a).clickMenuItem(R.id.menuUndo);
        a.findViewById(R.id.btnEndTimer).performClick();
        idle(2000);
        // idle(0) then runs what the click posted without moving the clock.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        String log = ReflectionHelpers.getField(a, "roastLog");
        // The reading taken while the dialog was open, after the undo, ends the log.
        assertTrue(log, log.endsWith(";00:04 @ 180 °C ;"));
    }
}
