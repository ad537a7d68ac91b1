/*
 * MainActivity variant that is always immersive and closes when theater playback is unavailable.
 * Each resume schedules theater.resume after 700 ms, and onPause cancels that pending call so it
 * cannot run while the activity is paused.
 */
package tv.veldedor;

import android.os.Bundle;

public final class TheaterActivity extends MainActivity {
  private final Runnable openTheater = () -> {
    if (theater != null && !isFinishing()) theater.resume();
  };

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // Close at once when theater playback isn't available.
    if (!theaterAvailable()) finishAndRemoveTask();
  }

  @Override protected void onResume() {
    super.onResume();
    // Resume theater playback shortly after the activity comes back.
    if (!isFinishing()) controlsHandler.postDelayed(openTheater, 700);
  }

  @Override protected void onPause() {
    controlsHandler.removeCallbacks(openTheater);
    super.onPause();
  }

  @Override boolean immersiveMode() {
    return true;
  }
}
