/*
 * Receives location fixes and stores the latest one as a static coordinate shared by every
 * listener instance, which MapFragment reads through getLastLocation before each request. It is
 * built either around a map, where the first fix places a marker and centres the view, or around a
 * MapFragment. In that case the first fix triggers requestServices, and later fixes redraw the
 * fragment's list after a small move.
 */
package com.syrinia.rechargeapplication.map;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.syrinia.rechargeapplication.R;


public class MapLocationListener extends BDAbstractLocationListener {

	private static LatLng lastLocation;
	public LatLng getLastLocation(){
		return lastLocation;
	}
	private BaiduMap baiduMap;

	/**
	 * Kept per instance, so a listener created after onDestroy treats its next fix as the first
	 * and requests again.
	 */
	private boolean firstFix = true;
	private MapFragment fragment;

	private LatLng lastCenter;

	public MapLocationListener(BaiduMap baiduMap){
		this.baiduMap = baiduMap;
	}

	public MapLocationListener(MapFragment fragment){
		this.fragment = fragment;
	}


	/**
	 * Updates the my-location layer from the fix; with updateMarker it also places a blue marker
	 * there and animates to zoom 14 centred on it.
	 */
	public void showLocation(BaiduMap baiduMap, BDLocation bdLocation, Boolean updateMarker){
		MyLocationData data = new MyLocationData.Builder()
				.accuracy(bdLocation.getRadius())
				.direction(bdLocation.getDirection())
				.latitude(bdLocation.getLatitude())
				.longitude(bdLocation.getLongitude())
				.build();
		baiduMap.setMyLocationData(data);

		if (updateMarker) {
			LatLng ll = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
			MarkerOptions marker = new MarkerOptions()
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_mark_blue));
			marker.position(ll);

			this.baiduMap.addOverlay(marker);

			MapStatus.Builder builder = new MapStatus.Builder();
			builder.target(ll).zoom(14.0f);
			baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
		}
	}


	@Override
	public void onReceiveLocation(BDLocation bdLocation) {
		bdLocation.getTime();
		bdLocation.getLocationID();
		bdLocation.getLocType();
		bdLocation.getLatitude();
		bdLocation.getLongitude();
		bdLocation.getRadius();
		bdLocation.getAddrStr();
		bdLocation.getCountry();
		bdLocation.getCountryCode();
		bdLocation.getCity();
		bdLocation.getCityCode();
		bdLocation.getDistrict();
		bdLocation.getStreet();
		bdLocation.getStreetNumber();
		bdLocation.getLocationDescribe();
		bdLocation.getPoiList();
		bdLocation.getBuildingID();
		bdLocation.getBuildingName();
		bdLocation.getFloor();

		lastLocation = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
		// The first fix unblocks requestServices, which returns early while no location is known.
		if(firstFix) {
			firstFix = false;
			if(fragment != null) {
				fragment.requestServices();
			}
			if(baiduMap != null) {
				showLocation(baiduMap, bdLocation, true);
			}
		}else if (fragment != null) {
			// skip the refresh when the move is zero, unknown or larger than 1000 m; a larger move
			// becomes the centre the next fixes are measured from
			if (lastCenter != null) {
				// For example, a 300 m move redraws the list and makes the new fix the centre,
				// while a 1500 m move only resets the centre.
				double distance = DistanceUtil.getDistance(lastCenter, lastLocation);
				if (distance == 0 || distance == -1 || distance > 1000) {
					if (distance > 1000) lastCenter = lastLocation;
					return;
				}
			}
			fragment.adapter.notifyDataSetChanged();
			lastCenter = MapLocationListener.lastLocation;
		}
	}
}
