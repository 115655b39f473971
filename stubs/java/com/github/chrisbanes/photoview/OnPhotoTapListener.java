// Stand-in for PhotoView's tap callback: x and y are the tap's place as fractions of the view.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
	void onPhotoTap(ImageView view, float x, float y);
}
