// Stand-in for PhotoView's image view (the library is not served): a plain ImageView that a PhotoViewAttacher serves.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Unlike the library's PhotoView, this neither zooms nor pans.
 */
public class PhotoView extends ImageView {
	public PhotoView(Context context) {
		super(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
