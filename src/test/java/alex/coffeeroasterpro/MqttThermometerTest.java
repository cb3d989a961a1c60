/*
 * Runs a real mosquitto process on a free loopback port and publishes temperature messages to it
 * with a Paho MqttClient. RoastingView, configured to read an MQTT sensor, must move its sliders,
 * log roast points, report bad messages and handle a lost and restored connection. startBroker
 * commits the preferences and wires the bound service before the activity is built. It then waits
 * until the app logs "Subscribed!", so each test starts with a live subscription. Broker and
 * client threads run outside Robolectric's paused main looper, so await polls a condition while
 * idling that looper. The mosquitto executable must be findable by ProcessBuilder.
 */
package alex.coffeeroasterpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alex.coffeeroasterfree.R;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The live roast screen fed by an MQTT broker (sensorMqtt): a real mosquitto on a loopback port. */
@RunWith(RobolectricTestRunner.class)
public class MqttThermometerTest {
    /**
     * Shared with startMosquitto and stopBroker; badMessagesAndLostConnection kills this process
     * and starts a new one on the same port.
     */
    private Process broker;
    private int port;
    private MqttClient publisher;
    private RoastingView a;

    @Before
    public void startBroker() throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed right away so mosquitto
        // can bind that port.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        startMosquitto();
        // The publisher connects only after startMosquitto has seen the port accept a connection.
        publisher = new MqttClient("tcp://127.0.0.1:" + port, "test", new MemoryPersistence());
        publisher.connect();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not create bound services: hand MqttAndroidClient the real MqttService's binder
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                service.onBind(new Intent()));
        // Committed before the activity is built so they are in place at setup. The topic matches
        // the one publish uses, and secondSeekBar enables the second temperature slider.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sensorMqtt", true)
                .putBoolean("secondSeekBar", true).putString("mqttServerUri", "tcp://127.0.0.1:" + port)
                .putString("mqttTopic", "roaster/temp").commit();
        a = Robolectric.buildActivity(RoastingView.class, new Intent(app, RoastingView.class).putExtra("idC", 1L))
                .setup().get();
        // Robolectric keeps the window hidden, so the Chronometer would never tick
        ReflectionHelpers.setField(a.findViewById(R.id.chrono), "mVisible", true);
        // Messages published before the subscription exists would not reach the app, so setup
        // waits for this log line.
        await(() -> ShadowLog.getLogsForTag("Mqtt").stream().anyMatch(l -> l.msg.equals("Subscribed!")));
    }

    private void startMosquitto() throws Exception {
        // Starts mosquitto listening on the chosen port.
        broker = new ProcessBuilder("mosquitto", "-p", "" + port).start();
        // Makes up to 52 connection attempts, 100 ms apart (about 5 s). The first successful
        // connect returns and closes the probe socket; the final failure is rethrown.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (Exception e) {
                if (i > 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    @After
    public void stopBroker() throws Exception {
        // Zero quiesce time and a 100 ms timeout, so teardown does not wait on a broker that may
        // already be gone.
        publisher.disconnectForcibly(0, 100);
        // Waits for the process to exit so its port is released before the next test starts a
        // broker.
        broker.destroy();
        broker.waitFor();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s in all. Each round idles the main looper so
        // callbacks posted by the MQTT threads run. The final assert re-checks the condition and
        // fails if time ran out.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void publish(String msg) throws Exception {
        // QoS 1 and not retained, so the broker delivers the message only to subscriptions that
        // already exist.
        publisher.publish("roaster/temp", msg.getBytes(), 1, false);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Counts the ";"-terminated entries in the activity's private roastLog. Limit -1 keeps the
     * trailing empty part, so "a;b;" splits into 3 parts and gives 2 points, and an empty log
     * gives 0.
     */
    private int points() {
        return ((String) ReflectionHelpers.getField(a, "roastLog")).split(";", -1).length - 1;
    }

    @Test
    public void messagesMoveSlidersAndLogPoints() throws Exception {
        SeekBar sb = a.findViewById(R.id.sbTemperature), sb2 = a.findViewById(R.id.sbTemperature2);
        // The More button is disabled while the MQTT connection is up, as the lost-connection test
        // also shows, so this waits for the connection.
        await(() -> !a.findViewById(R.id.btnMore).isEnabled());
        // A bare number sets the first slider. A JSON object sets the first slider from value and
        // the second from value2.
        publish("212");
        await(() -> sb.getProgress() == 212);
        assertEquals("212 °C", text(R.id.tfTemperature));
        publish("{\"value\": 180, \"value2\": 150}");
        await(() -> sb2.getProgress() == 150);
        assertEquals("180 °C", text(R.id.tfTemperature));
        assertEquals("150 °C", text(R.id.tfTemperature2));
        // Before the timer starts, messages move the sliders but log no points.
        assertEquals(0, points());

        // Starting the timer logs one point at once, and each later message logs one more. After
        // two 1 s advances the third point reads 00:02 with 190 from the last value and 160 from
        // value2.
        a.findViewById(R.id.btnStartTimer).performClick();
        assertEquals(1, points());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        publish("190");
        await(() -> points() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        publish("{\"value2\": 160}");
        await(() -> points() == 3);
        assertTrue(ReflectionHelpers.getField(a, "roastLog").toString().endsWith("00:02 @ 190 °C / 160 °C ;"));

        // Ending the timer and confirming the dialog must close the connection. The client is read
        // from the activity's private mqttConnection field.
        a.findViewById(R.id.btnEndTimer).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MqttAndroidClient client = ((MqttManager) ReflectionHelpers.getField(a, "mqttConnection")).client;
        await(() -> {
            try {
                return !client.isConnected();
            } catch (IllegalArgumentException e) {
                // the service forgets the handle before the client hears, on the main looper, that it is disconnected
                return false;
            }
        });
    }

    @Test
    public void badMessagesAndLostConnection() throws Exception {
        // Unparsable text shows a toast and leaves the slider at the last good value, 200.
        publish("200");
        publish("abc");
        await(() -> ("Cannot parse message: abc").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(200, ((SeekBar) a.findViewById(R.id.sbTemperature)).getProgress());
        // A JSON object with neither key gets its own toast.
        publish("{\"temp\": 1}");
        await(() -> ("No value or value2 key found: {\"temp\": 1}").equals(ShadowToast.getTextOfLatestToast()));

        // Killing the broker must show the lost-connection toast and enable More again.
        broker.destroy();
        await(() -> "MQTT connection lost".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(a.findViewById(R.id.btnMore).isEnabled());

        // reconnects every 10 s of roast time
        startMosquitto();
        // Starts the timer so roast time passes. After 9 s no reconnect has happened yet; the real
        // sleep and idle give any early attempt time to land before asserting More is still
        // enabled.
        a.findViewById(R.id.btnStartTimer).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.findViewById(R.id.btnMore).isEnabled());
        // One more second reaches the 10 s mark, and the reconnect must then succeed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> !a.findViewById(R.id.btnMore).isEnabled());
        assertEquals("MQTT connection established", ShadowToast.getTextOfLatestToast());
    }
}
