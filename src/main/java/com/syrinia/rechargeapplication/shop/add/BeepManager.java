/*
 * Holds one ToneGenerator, created or released by updatePrefs, and uses it together with the
 * vibrator on each scan; the methods are synchronized because they share that generator.
 */
package com.syrinia.rechargeapplication.shop.add;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.preference.PreferenceManager;

/**
 * The scanner's beep manager: a short beep and, where chosen, a vibration when a code is read.
 * The choices are the preferences "preferences_play_beep" and "preferences_vibrate"; no beep while
 * the ringer is silent.
 */
final class BeepManager {

  private static final long VIBRATE_DURATION = 200L;

  private final Activity activity;
  private ToneGenerator toneGenerator;
  private boolean vibrate;

  BeepManager(Activity activity) {
    this.activity = activity;
  }

  /**
   * Call this again when the preferences or the ringer change. The beep is on only when its
   * preference is set and the ringer is normal; the generator is created once and released when
   * the beep turns off.
   */
  synchronized void updatePrefs() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    boolean playBeep = prefs.getBoolean("preferences_play_beep", true);
    AudioManager audioService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
      playBeep = false;
    }
    vibrate = prefs.getBoolean("preferences_vibrate", false);
    if (playBeep && toneGenerator == null) {
      // The volume keys then adjust the music stream the beep plays on.
      activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
    } else if (!playBeep) {
      close();
    }
  }

  synchronized void playBeepSoundAndVibrate() {
    if (toneGenerator != null) {
      // A 150 ms tone; the vibration lasts 200 ms.
      toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }
    if (vibrate) {
      Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
      vibrator.vibrate(VIBRATE_DURATION);
    }
  }

  synchronized void close() {
    if (toneGenerator != null) {
      toneGenerator.release();
      toneGenerator = null;
    }
  }
}
