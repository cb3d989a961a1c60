/*
 * Holds one MQTT client built from the user's settings and drives its lifecycle. The constructor
 * reads the server, client id, topic and credentials. connect opens the session and, on success,
 * sets an offline buffer and subscribes to the topic; disconnect closes it. Incoming messages
 * reach whatever callback the caller passes to setCallback. Results arrive asynchronously through
 * listeners: failures are logged, and a failed connect is also shown as a toast.
 */
package alex.coffeeroasterpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

public class MqttManager {

    private final Context context;
    public MqttAndroidClient client;
    private String serverUri;
    private String clientId;
    private String topic;
    private String username;
    private String password;

    public MqttManager(Context ctx) {
        context = ctx;

        // pull config from preferences
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        serverUri = sharedPrefs.getString("mqttServerUri", "");
        if (serverUri.indexOf("://")==-1) serverUri="tcp://" + serverUri;
        clientId = sharedPrefs.getString("mqttClientId", "CoffeeRoasterPro");
        topic = sharedPrefs.getString("mqttTopic", "");
        username = sharedPrefs.getString("mqttUser", "");
        password = sharedPrefs.getString("mqttPassword", "");

        client = new MqttAndroidClient(ctx, serverUri, clientId);
    }

    protected void subscribe() {
        try {
            // QoS 0: messages on the topic are delivered at most once.
            client.subscribe(topic, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.w("Mqtt", "Subscribed!");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.w("Mqtt", "Subscribed fail!");
                }
            });

        } catch (MqttException ex) {
            System.err.println("Exceptionst subscribing");
            ex.printStackTrace();
        }
    }

    public void setCallback(MqttCallbackExtended cb) {
        client.setCallback(cb);
    }

    protected void disconnect() {
        try {
            client.disconnect();
        } catch (MqttException ex) {
            ex.printStackTrace();
        }
    }

    protected void connect() {
        MqttConnectOptions op = new MqttConnectOptions();
        // With a clean session and no automatic reconnect, the broker keeps no subscription
        // between sessions, so each successful connect subscribes again.
        op.setAutomaticReconnect(false);
        op.setCleanSession(true);
        // Credentials are sent only when both user name and password are non-empty; otherwise the
        // connection goes without them.
        if (username.length() > 0 && password.length() > 0) {
            op.setUserName(username);
            op.setPassword(password.toCharArray());
        }
        try {
            client.connect(op, null, new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.w("Mqtt", "onSuccess");

                    // Keeps up to 100 outgoing messages in memory while disconnected; with
                    // deleteOldest off, a full buffer refuses new messages instead of dropping old
                    // ones.
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    client.setBufferOpts(disconnectedBufferOptions);
                    subscribe();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.w("Mqtt", "Failed to connect to: " + serverUri + exception.toString());
                    Toast.makeText(context, "Failed to connect to: " + serverUri + " " + exception.toString(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (MqttSecurityException e) {
            e.printStackTrace();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
}
