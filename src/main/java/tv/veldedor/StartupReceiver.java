/*
 * Restores recording schedules and ignores any failure, so that Startup.boot still runs for the
 * same broadcast.
 */
package tv.veldedor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class StartupReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    try { RecordingSchedule.restore(context); } catch (Exception ignored) {}
    Startup.boot(context, intent);
  }
}
