// Stand-in for Baidu's map view (the real one is a native renderer): holds a BaiduMap that keeps the markers and
// the map status; a tap is turned into the coordinate under it and handed to the map's click listener.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final BaiduMap map = new BaiduMap();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	/**
	 * Empty, like the lifecycle methods below; Baidu's MapView draws these controls.
	 */
	public void showScaleControl(boolean show) {
	}

	public void showZoomControls(boolean show) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			map.tap(event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f);
		}
		return true;
	}
}
