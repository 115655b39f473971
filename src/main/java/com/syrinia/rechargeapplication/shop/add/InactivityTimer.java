/*
 * Schedules one delayed finish of the activity on the main looper; each onActivity call pushes it
 * back, and cancel or shutdown drops it.
 */
package com.syrinia.rechargeapplication.shop.add;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The scanner's inactivity timer: closes the activity after five minutes without a scan.
 */
final class InactivityTimer {

  private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable finisher;

  InactivityTimer(final Activity activity) {
    finisher = new Runnable() {
      @Override
      public void run() {
        activity.finish();
      }
    };
  }

  /**
   * Starts the wait again from now.
   */
  void onActivity() {
    // Removing the callback first keeps only one finisher pending, so the delay always counts from
    // the latest call.
    cancel();
    handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
  }

  void start() {
    onActivity();
  }

  void cancel() {
    handler.removeCallbacks(finisher);
  }

  void shutdown() {
    cancel();
  }
}
