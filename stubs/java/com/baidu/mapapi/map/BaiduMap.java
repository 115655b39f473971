// Stand-in for Baidu's map controller: keeps the overlays, the status (centre, zoom) and the "my location" data.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		void onMapPoiClick(MapPoi poi);
	}

	private final List<OverlayOptions> overlays = new ArrayList<>();
	private MapStatus mapStatus = new MapStatus.Builder().target(new LatLng(0, 0)).zoom(4f).build();
	private OnMapClickListener clickListener;
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;

	public void animateMapStatus(MapStatusUpdate update) {
		// Jumps there at once; Baidu's map animates the change.
		mapStatus = update.mapStatus;
	}

	public MapStatus getMapStatus() {
		return mapStatus;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		clickListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
	}

	public void clear() {
		overlays.clear();
	}

	/**
	 * Returns nothing and draws nothing; Baidu's addOverlay draws the overlay and returns the
	 * Overlay.
	 */
	public void addOverlay(OverlayOptions options) {
		overlays.add(options);
	}

	// a tap dx, dy pixels from the centre: at zoom z the world is 256 * 2^z pixels wide
	void tap(float dx, float dy) {
		if (clickListener == null) {
			return;
		}
		double degreesPerPixel = 360.0 / (256 * Math.pow(2, mapStatus.zoom));
		clickListener.onMapClick(new LatLng(mapStatus.target.latitude - dy * degreesPerPixel,
				mapStatus.target.longitude + dx * degreesPerPixel));
	}
}
