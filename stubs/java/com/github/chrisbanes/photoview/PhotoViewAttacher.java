// Stand-in for PhotoView's attacher (the library is not served): reports single taps on the image view.
package com.github.chrisbanes.photoview;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PhotoViewAttacher {
	private OnPhotoTapListener photoTapListener;

	public PhotoViewAttacher(final ImageView imageView) {
		final GestureDetector detector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (photoTapListener != null) {
					// Fractions of the whole view; the library measures against the displayed
					// image and reports outside taps separately.
					photoTapListener.onPhotoTap(imageView, e.getX() / Math.max(1, imageView.getWidth()),
							e.getY() / Math.max(1, imageView.getHeight()));
				}
				return true;
			}
		});
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		photoTapListener = listener;
	}
}
