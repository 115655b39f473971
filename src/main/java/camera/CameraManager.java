/*
 * Wraps one android.hardware.Camera for the scanner. openDriver must come first to open the camera
 * and bind it to a surface; startPreview and stopPreview run the preview; requestPreviewFrame asks
 * for single frames only while previewing; closeDriver releases everything. All methods are
 * synchronized on the manager, so calls from different threads don't interleave.
 */
package camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * The barcode scanner's hold on the back camera (android.hardware.Camera): opens it on a surface,
 * runs the preview, hands single preview frames to a handler and switches the torch.
 */
public final class CameraManager {

  /**
   * Null until openDriver succeeds and again after closeDriver.
   */
  private Camera camera;
  /**
   * Tracks whether startPreview has run, so start and stop are not repeated.
   */
  private boolean previewing;

  /**
   * The scanner passes its application; android.hardware.Camera needs no context.
   */
  public CameraManager(Context context) {
  }

  public synchronized boolean isOpen() {
    return camera != null;
  }

  /**
   * Opens the camera and shows its preview on the holder's surface. Throws when there is no camera
   * or the surface can't take the preview.
   */
  public synchronized void openDriver(SurfaceHolder holder) throws IOException {
    // An open camera is reused, so a second openDriver only binds it to a new surface.
    Camera theCamera = camera;
    if (theCamera == null) {
      theCamera = Camera.open();
      if (theCamera == null) {
        throw new IOException("Camera.open() failed to return object from driver");
      }
      camera = theCamera;
    }
    theCamera.setPreviewDisplay(holder);
  }

  public synchronized void closeDriver() {
    if (camera != null) {
      camera.release();
      // A released camera has no preview, so the flag is reset with it.
      camera = null;
      previewing = false;
    }
  }

  public synchronized void startPreview() {
    if (camera != null && !previewing) {
      camera.startPreview();
      previewing = true;
    }
  }

  public synchronized void stopPreview() {
    if (camera != null && previewing) {
      // Clears the preview callback before stopping, so no frame reaches a handler after the
      // preview ends.
      camera.setPreviewCallback(null);
      camera.stopPreview();
      previewing = false;
    }
  }

  /**
   * The next preview frame goes to the handler as a message: what, arg1 = width, arg2 = height,
   * obj = the frame's NV21 bytes (luminance first).
   */
  public synchronized void requestPreviewFrame(final Handler handler, final int what) {
    // Without an open, previewing camera the request is dropped and no message is sent.
    if (camera != null && previewing) {
      // One-shot: each frame needs its own request, so the handler must ask again for the next
      // frame.
      camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
          // The size is read when the frame arrives, matching that frame's dimensions.
          Camera.Size size = camera.getParameters().getPreviewSize();
          handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
        }
      });
    }
  }

  /**
   * Torch on or off, where the camera has a torch mode.
   */
  public synchronized void setTorch(boolean on) {
    if (camera == null) {
      return;
    }
    Camera.Parameters parameters = camera.getParameters();
    List<String> modes = parameters.getSupportedFlashModes();
    String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
    // Unsupported modes leave the camera unchanged; a null list means no flash modes are offered.
    if (modes != null && modes.contains(mode)) {
      parameters.setFlashMode(mode);
      camera.setParameters(parameters);
    }
  }
}
