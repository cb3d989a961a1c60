package alex.coffeeroasterpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import k.a.a.a.a.l;
import k.a.a.a.a.n;
import k.a.a.a.a.s;

/**
 * Client settings are read from preferences once, when the manager is built.
 */
public class MqttManager {

    private final Context context;
    public org.eclipse.paho.android.service.d client;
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

        client = new org.eclipse.paho.android.service.d(ctx, serverUri, clientId);
    }

    protected void subscribe() {
        try {
            // keeps the checked-exception catch below valid
            if (false) throw (n) null;
            client.a(topic, 0, null, new k.a.a.a.a.c() {
                @Override
                public void a(k.a.a.a.a.g_2 asyncActionToken) {
                    Log.w("Mqtt", "Subscribed!");
                }

                @Override
                public void a(k.a.a.a.a.g_2 asyncActionToken, Throwable exception) {
                    Log.w("Mqtt", "Subscribed fail!");
                }
            });

        } catch (n ex) {
            System.err.println("Exceptionst subscribing");
            ex.printStackTrace();
        }
    }

    public void setCallback(k.a.a.a.a.j_2 cb) {
        client.a(cb);
    }

    protected void disconnect() {
        try {
            // keeps the checked-exception catch below valid
            if (false) throw (n) null;
            client.c();
        } catch (n ex) {
            ex.printStackTrace();
        }
    }

    protected void connect() {
        l op = new l();
        op.a(false);
        op.b(true);
        // Credentials are sent only when both the user and the password are non-empty.
        if (username.length() > 0 && password.length() > 0) {
            op.a(username);
            op.a(password.toCharArray());
        }
        try {
            // keeps the checked-exception catches below valid
            if (false) throw (s) null;
            // Subscribing happens only in the success callback, so the topic is subscribed after a
            // connection exists. A failure is logged and shown as a toast with the server URI.
            client.a(op, null, new k.a.a.a.a.c() {

                @Override
                public void a(k.a.a.a.a.g_2 asyncActionToken) {
                    Log.w("Mqtt", "onSuccess");

                    k.a.a.a.a.b disconnectedBufferOptions = new k.a.a.a.a.b();
                    disconnectedBufferOptions.a(true);
                    disconnectedBufferOptions.a(100);
                    disconnectedBufferOptions.c(false);
                    disconnectedBufferOptions.b(false);
                    client.a(disconnectedBufferOptions);
                    subscribe();
                }

                @Override
                public void a(k.a.a.a.a.g_2 asyncActionToken, Throwable exception) {
                    Log.w("Mqtt", "Failed to connect to: " + serverUri + exception.toString());
                    Toast.makeText(context, "Failed to connect to: " + serverUri + " " + exception.toString(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (s e) {
            e.printStackTrace();
        } catch (n e) {
            e.printStackTrace();
        }
    }
}
