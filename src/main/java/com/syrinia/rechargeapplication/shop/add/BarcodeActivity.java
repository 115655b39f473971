/*
 * Runs a camera preview, decodes barcodes and returns the first result's text to the caller.
 * onResume builds a fresh CameraManager, then either opens the camera at once or waits for
 * surfaceCreated. initCamera then creates the CaptureHandler that drives decoding. A decoded
 * Result reaches handleDecode, which beeps, parses it to display text and ends the activity with
 * RESULT_OK and a barcode extra. onPause undoes the resume steps, so the camera, handler, timer,
 * light listener and beep are live only between onResume and onPause.
 */
package com.syrinia.rechargeapplication.shop.add;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.client.result.ResultParser;
import com.syrinia.rechargeapplication.R;

import app.goods.FinishActivityListener;
import camera.CameraManager;
import app.helpers.AppUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;

/**
 * Opens the camera, scans a barcode and returns its text.
 */
public class BarcodeActivity extends AppCompatActivity implements SurfaceHolder.Callback {
  private static final String TAG = "BarcodeActivity";

  private static final Collection<ResultMetadataType> METADATA_TYPES =
      EnumSet.of(ResultMetadataType.ISSUE_NUMBER, ResultMetadataType.SUGGESTED_PRICE,
          ResultMetadataType.ERROR_CORRECTION_LEVEL, ResultMetadataType.POSSIBLE_COUNTRY);

  private CameraManager cameraManager;
  private CaptureHandler captureHandler;
  private ViewfinderView viewfinderView;
  private Result savedResultToShow;
  private boolean hasSurface;
  private InactivityTimer inactivityTimer;
  private BeepManager beepManager;
  private AmbientLightListener ambientLightManager;

  private Result lastResult;
  private IntentSource source;
  private Collection<BarcodeFormat> decodeFormats;
  private Map<DecodeHintType,?> decodeHints;
  private String characterSet;
  private TextView statusView;

  /**
   * The caller reads the text from the barcode extra of the result intent.
   */
  private void returnBarcodeResult(String barcode) {
    Intent intent = new Intent(this, BarcodeActivity.class);
    intent.putExtra("barcode", barcode);
    setResult(RESULT_OK, intent);
    AppUtils.sleepQuietly(500);
    finish();
  }

  /**
   * Opens the camera driver and initializes the preview.
   *
   * @param surfaceHolder The surface holder to attach the camera
   *   preview objects to.
   */
  private void initCamera(SurfaceHolder surfaceHolder) {
    if (surfaceHolder == null) {
      throw new IllegalStateException("No SurfaceHolder provided");
    }
    // A second call, e.g. surfaceCreated after onResume has already opened the camera, changes
    // nothing.
    if (cameraManager.isOpen()) {
      Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
      return;
    }
    try {
      cameraManager.openDriver(surfaceHolder);
      // onResume and onPause both set the handler to null, so one handler is made per resume.
      if (captureHandler == null) {
        captureHandler = new CaptureHandler(this, decodeFormats, decodeHints, characterSet, cameraManager);
      }
      // Sends any result that was stored while no handler existed.
      decodeOrStoreSavedBitmap(null, null);
      return;
    } catch (IOException e) {
        Log.w(TAG, e);
    } catch (RuntimeException e) {
      Log.w(TAG, "Unexpected error initializing camera", e);
    }
    // Reached only when opening failed; the OK button and cancelling the dialog both go to
    // FinishActivityListener.
    displayFrameworkBugMessageAndExit();
  }

  private void displayFrameworkBugMessageAndExit() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage("msg_camera_framework_bug");
    builder.setPositiveButton("确定", new FinishActivityListener(this));
    builder.setOnCancelListener(new FinishActivityListener(this));
    builder.show();
  }

  /**
   * Clearing lastResult also makes Back leave the screen rather than restart the preview.
   */
  private void resetStatusView() {
    statusView.setText("红色横线平行放在条形码中间");
    statusView.setVisibility(View.VISIBLE);
    viewfinderView.setVisibility(View.VISIBLE);
    lastResult = null;
  }

  public void drawViewfinder() {
    viewfinderView.drawViewfinder();
  }

  CameraManager getCameraManager() {
    return cameraManager;
  }

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    AppUtils.setTransparentStatusBar(this);
    // Keeps the display on while the preview runs.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.activity_barcode);
    hasSurface = false;
    inactivityTimer = new InactivityTimer(this);
    beepManager = new BeepManager(this);
    ambientLightManager = new AmbientLightListener(this);
    // With readAgain false, the defaults from preferences are applied only if they have not been
    // applied before.
    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
  }

  @Override
  protected void onDestroy() {
    inactivityTimer.shutdown();
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // Back with NATIVE_APP_INTENT cancels the result. With NONE or ZXING_LINK and a shown
        // result, it restarts scanning at once; otherwise the default handling runs.
        if (source == IntentSource.NATIVE_APP_INTENT) {
          setResult(RESULT_CANCELED);
          finish();
          return true;
        }
        if ((source == IntentSource.NONE || source == IntentSource.ZXING_LINK) && lastResult != null) {
          restartPreviewAfterDelay(0L);
          return true;
        }
        break;
      case KeyEvent.KEYCODE_FOCUS:
      case KeyEvent.KEYCODE_CAMERA:
        // Consume the focus and camera keys
        return true;
      // The volume keys switch the torch, and returning true keeps the volume unchanged.
      case KeyEvent.KEYCODE_VOLUME_UP:
        cameraManager.setTorch(true);
        return true;
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        cameraManager.setTorch(false);
        return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onPause() {
    // The handler is stopped before closeDriver, while the camera is still open.
    if (captureHandler != null) {
      captureHandler.quitSynchronously();
      captureHandler = null;
    }
    inactivityTimer.cancel();
    ambientLightManager.stop();
    beepManager.close();
    cameraManager.closeDriver();
    // Without a surface, the callback added in onResume is still waiting. Removing it keeps a
    // later surfaceCreated from opening the camera while the activity is paused.
    if (!hasSurface) {
      SurfaceView surfaceView = findViewById(R.id.preview_view);
      SurfaceHolder surfaceHolder = surfaceView.getHolder();
      surfaceHolder.removeCallback(this);
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // A new CameraManager is made on each resume, and the viewfinder and the light listener get
    // this one.
    cameraManager = new CameraManager(getApplication());

    viewfinderView = findViewById(R.id.viewfinder_view);
    viewfinderView.setCameraManager(cameraManager);

    statusView = findViewById(R.id.status_view);

    captureHandler = null;
    lastResult = null;

    resetStatusView();

    beepManager.updatePrefs();
    ambientLightManager.start(cameraManager);

    inactivityTimer.start();

    // Every resume starts with no source, no decode formats and no character set.
    source = IntentSource.NONE;
    decodeFormats = null;
    characterSet = null;

    SurfaceView surfaceView = findViewById(R.id.preview_view);
    SurfaceHolder surfaceHolder = surfaceView.getHolder();
    if (hasSurface) {
      // The surface already exists, so init the camera here.
      initCamera(surfaceHolder);
    } else {
      // Install the callback and wait for surfaceCreated() to init the camera.
      surfaceHolder.addCallback(this);
    }
  }

  public Handler getHandler() {
    return captureHandler;
  }

  ViewfinderView getViewfinderView() {
    return viewfinderView;
  }

  /**
   * A valid barcode has been found, so give an indication of success and return the result.
   *
   * @param rawResult The contents of the barcode.
   */
  public void handleDecode(Result rawResult, Bitmap
      barcode, float scaleFactor) {
    // Resets the inactivity timer and records the result for the Back key, then beeps before
    // returning the text.
    inactivityTimer.onActivity();
    lastResult = rawResult;
    beepManager.playBeepSoundAndVibrate();
    handleDecodeInternally(rawResult, barcode);
  }

  void handleDecodeInternally(Result rawResult, Bitmap barcode) {

    // ZXing's parser turns the raw result into display text, which is then trimmed of surrounding
    // whitespace.
    String barcodeText = ResultParser.parseResult(rawResult).getDisplayResult().trim();
    returnBarcodeResult(barcodeText);
  }

  /**
   * With no handler, the result is stored, replacing any earlier one, even with null. With a
   * handler, the given result, or else the stored one, is sent as decode_succeeded and the store
   * is cleared. Example: r is stored while no handler exists; initCamera's later call with nulls
   * sends r once.
   */
  private void decodeOrStoreSavedBitmap(Bitmap bitmap, Result result) {
    // Bitmap isn't used
    if (captureHandler == null) {
      savedResultToShow = result;
    } else {
      if (result != null) {
        savedResultToShow = result;
      }
      if (savedResultToShow != null) {
        captureHandler.sendMessage(Message.obtain(captureHandler, R.id.decode_succeeded, savedResultToShow));
      }
      savedResultToShow = null;
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // A null holder is only logged; initCamera then throws IllegalStateException.
    if (holder == null) {
      Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
    }
    // Only the first creation opens the camera; surfaceDestroyed resets the flag.
    if (!hasSurface) {
      hasSurface = true;
      initCamera(holder);
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    hasSurface = false;
  }

  /**
   * With no handler, no restart is scheduled, but the status view is still reset.
   */
  public void restartPreviewAfterDelay(long delayMS) {
    if (captureHandler != null) {
      captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
    }
    resetStatusView();
  }
}
