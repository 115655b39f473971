/*
 * Paints the scan frame each time the view redraws, sized from the view's own width and height;
 * nothing is drawn until a camera manager is set and open.
 */
package com.syrinia.rechargeapplication.shop.add;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import camera.CameraManager;

/**
 * Drawn over the camera preview while the camera is open: the picture outside a central window is
 * dimmed, and a red line runs across the window's middle to lay over the barcode.
 */
public final class ViewfinderView extends View {

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private CameraManager cameraManager;

  public ViewfinderView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setCameraManager(CameraManager cameraManager) {
    this.cameraManager = cameraManager;
  }

  /**
   * Draws the window afresh (no picture of a result is kept over the preview).
   */
  public void drawViewfinder() {
    invalidate();
  }

  @Override
  public void onDraw(Canvas canvas) {
    if (cameraManager == null || !cameraManager.isOpen()) {
      return;
    }
    int width = getWidth();
    int height = getHeight();
    // The window: 3/4 of the width, half as high, centred.
    int left = width / 8;
    int right = width - left;
    int top = (height - width * 3 / 8) / 2;
    int bottom = top + width * 3 / 8;
    // The four strips around the window are covered in a partly transparent black; the window
    // itself is left clear.
    paint.setColor(0x60000000);
    canvas.drawRect(0, 0, width, top, paint);
    canvas.drawRect(0, top, left, bottom, paint);
    canvas.drawRect(right, top, width, bottom, paint);
    canvas.drawRect(0, bottom, width, height, paint);
    paint.setColor(0xFFFF0000);
    int middle = (top + bottom) / 2;
    // With the example above the middle is 600, and the line covers rows 599 to 601, three pixels
    // thick.
    canvas.drawRect(left, middle - 1, right, middle + 2, paint);
  }
}
