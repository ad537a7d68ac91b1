/*
 * When created, the service posts an ongoing minimal-importance notification that opens
 * MainActivity, goes to the foreground, registers a runtime receiver and marks itself running in
 * Startup's preferences; onDestroy unregisters it and clears that mark. onStartCommand keeps the
 * service sticky only while Startup.enabled is true and stops it otherwise. A failure anywhere
 * during setup reports a message and stops the service.
 */
package tv.veldedor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Foreground service that listens for screen on, screen off and unlock broadcasts and hands them
 * to Startup.wake.
 */
public final class WakeService117 extends Service {
    /**
     * Stays null if setup fails before it is assigned; onDestroy checks for that.
     */
    private BroadcastReceiver receiver;

    @Override public void onCreate() {
        super.onCreate();
        try {
            NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notifications.createNotificationChannel(new NotificationChannel(
                "startup117", "Power-on and wake", NotificationManager.IMPORTANCE_MIN
            ));
            // Newer Android versions require the immutability flag on pending intents.
            PendingIntent open = PendingIntent.getActivity(
                this, 117, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            Notification notice = new Notification.Builder(this, "startup117")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("Prometheus automatic opening")
                .setContentText("Listening for device power-on and wake")
                .setOngoing(true).setContentIntent(open).build();
            // Android 14 and later require a foreground service type, given here as special use.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                startForeground(117, notice, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else startForeground(117, notice);
            // The receiver is registered at run time because screen on and off broadcasts are not
            // delivered to receivers declared in the manifest.
            receiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) { Startup.wake(context, intent); }
            };
            IntentFilter events = new IntentFilter(Intent.ACTION_SCREEN_ON);
            events.addAction(Intent.ACTION_SCREEN_OFF);
            events.addAction(Intent.ACTION_USER_PRESENT);
            // Android 13 and later require an export flag; system broadcasts still arrive when it
            // is not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(receiver, events, Context.RECEIVER_NOT_EXPORTED);
            else registerReceiver(receiver, events);
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            // If the screen is already off at start, "cycle117" is reset to false.
            if (power != null && !power.isInteractive())
                Startup.prefs(this).edit().putBoolean("cycle117", false).apply();
            Startup.prefs(this).edit().putBoolean("running117", true).apply();
            Startup.message(this, "Wake listener active. Ready for the next power-on or wake.");
        } catch (Exception error) {
            Startup.message(this, "Wake listener could not start. Check power-on setup.");
            // On failure the service stops itself; onDestroy still clears the running flag.
            stopSelf();
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int started) {
        // Checked on every start request; START_STICKY asks the system to recreate the service
        // after it is killed.
        if (!Startup.enabled(this)) { stopSelf(); return START_NOT_STICKY; }
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        if (receiver != null) {
            // Unregistering throws if registration never happened, so that error is ignored.
            try { unregisterReceiver(receiver); } catch (Exception ignored) {}
        }
        Startup.prefs(this).edit().putBoolean("running117", false).apply();
        super.onDestroy();
    }
}
