/*
 * Runs a scan loop across two threads: this handler on the main looper and a decode handler on its
 * own HandlerThread. The camera manager delivers each requested preview frame to the decode
 * handler, which tries ZXing and reports success or failure back here. A failure asks for the next
 * frame; a success goes to the activity and pauses the loop until restart_preview arrives. The
 * constructor starts the preview and the first request, so the loop is running as soon as the
 * handler exists.
 */
package com.syrinia.rechargeapplication.shop.add;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.syrinia.rechargeapplication.R;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import camera.CameraManager;

/**
 * Runs the scan for BarcodeActivity: starts the preview, decodes preview frames with ZXing on a
 * thread of its own, asks for the next frame until one holds a code, and hands that result to the
 * activity.
 */
public final class CaptureHandler extends Handler {

  private final BarcodeActivity activity;
  private final CameraManager cameraManager;
  private final HandlerThread decodeThread;
  private final Handler decodeHandler;

  public CaptureHandler(BarcodeActivity activity, Collection<BarcodeFormat> decodeFormats,
                        Map<DecodeHintType,?> baseHints, String characterSet, CameraManager cameraManager) {
    // Bound to the main looper, so handleMessage and the activity callbacks run on the UI thread.
    super(Looper.getMainLooper());
    this.activity = activity;
    this.cameraManager = cameraManager;

    // No formats means every format ZXing reads.
    Map<DecodeHintType,Object> hints = new EnumMap<>(DecodeHintType.class);
    if (baseHints != null) {
      hints.putAll(baseHints);
    }
    if (decodeFormats != null && !decodeFormats.isEmpty()) {
      hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
    }
    if (characterSet != null) {
      hints.put(DecodeHintType.CHARACTER_SET, characterSet);
    }
    // Used only from the decode thread, one frame at a time, so it needs no locking.
    final MultiFormatReader reader = new MultiFormatReader();
    reader.setHints(hints);

    decodeThread = new HandlerThread("decode");
    decodeThread.start();
    decodeHandler = new Handler(decodeThread.getLooper()) {
      @Override
      public void handleMessage(Message message) {
        if (message.what != R.id.decode) {
          return;
        }
        // The frame's luminance plane (the first width*height bytes) is all that is read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource((byte[]) message.obj,
            message.arg1, message.arg2, 0, 0, message.arg1, message.arg2, false);
        Result result = null;
        try {
          result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException re) {
          // no code in this frame
        } finally {
          // Reset after every frame, whether or not a code was found.
          reader.reset();
        }
        if (result != null) {
          Message.obtain(CaptureHandler.this, R.id.decode_succeeded, result).sendToTarget();
        } else {
          Message.obtain(CaptureHandler.this, R.id.decode_failed).sendToTarget();
        }
      }
    };

    cameraManager.startPreview();
    restartPreviewAndDecode();
  }

  @Override
  public void handleMessage(Message message) {
    if (message.what == R.id.decode_succeeded) {
      // No further frame is requested here, so decoding pauses until a restart_preview message
      // arrives.
      activity.handleDecode((Result) message.obj, null, 1.0f);
    } else if (message.what == R.id.decode_failed) {
      cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
    } else if (message.what == R.id.restart_preview) {
      restartPreviewAndDecode();
    }
  }

  /**
   * Stops the preview and the decoding thread; no result arrives after this returns.
   */
  public void quitSynchronously() {
    cameraManager.stopPreview();
    decodeThread.quit();
    try {
      // Waits at most 500 ms; an interrupt just ends the wait.
      decodeThread.join(500L);
    } catch (InterruptedException e) {
      // continue
    }
    // A frame decoded just before the quit may already have posted a result; removing those
    // messages keeps it from reaching the activity.
    removeMessages(R.id.decode_succeeded);
    removeMessages(R.id.decode_failed);
  }

  private void restartPreviewAndDecode() {
    cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
    activity.drawViewfinder();
  }
}
