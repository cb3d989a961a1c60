/*
 * Started service that posts a notification and refreshes its elapsed-time text from a Timer
 * thread. onStartCommand builds the notification once and then keeps re-posting it under id 1.
 * onDestroy and onTaskRemoved cancel that same id and the timer. Tapping the notification brings
 * RoastingView back to the front instead of stacking a new copy.
 */
package alex.coffeeroasterpro;

import alex.coffeeroasterfree.R;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Service that shows a notification with the elapsed roasting time,
 * updated every second.
 */
public class TimerNotification extends Service {

    /**
     * A Timer cannot be reused after cancel, so the timer is only valid until onDestroy or
     * onTaskRemoved.
     */
    private Timer timer = new Timer();

    @Override
    public void onDestroy() {
        NotificationManager notifier = (NotificationManager)   getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 must match the id used in onStartCommand, or the notification would stay visible
        // after the service ends.
        notifier.cancel(1);
        if (timer != null) timer.cancel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent activityIntent = new Intent(this, RoastingView.class);

        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                activityIntent, 0);
        final NotificationCompat.Builder builder =  new NotificationCompat.Builder(this, "notify_channel");
        builder.setSmallIcon(R.drawable.notification);
        builder.setContentTitle(
                getResources().getString(R.string.notificationroastingstarted));
        builder.setContentIntent(pendingIntent);
        final NotificationManager notifier =    (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O on, a notification without a registered channel is not shown, so the
        // channel is created before the first notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifier.createNotificationChannel(new NotificationChannel("notify_channel",
                    "Channel human readable title", NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId("notify_channel");
        }

        notifier.notify(1, builder.build());
        // The task starts at once and repeats every 1000 ms. It posts under the same id, so it
        // updates the existing notification instead of adding new ones.
        timer.scheduleAtFixedRate(new TimerTask() {
           long seconds = 0;
           long start = System.currentTimeMillis();
            public void run() {
                // Elapsed time is measured from the start timestamp rather than by counting ticks,
                // so late runs do not add up. For example, 65,400 ms elapsed gives 65 seconds.
                seconds= (System.currentTimeMillis() - start)/1000;
                builder.setContentText(AppUtils.formatMmSs(seconds));
                notifier.notify(1, builder.build());
            }
        },0,1000);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs through start requests.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is swiped away, the service stops itself and clears the notification
        // and timer, mirroring onDestroy.
        stopSelf();
        NotificationManager notifier = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        notifier.cancel(1);
        if (timer != null) timer.cancel();
    }
}
