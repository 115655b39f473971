// Stand-in for Baidu's location fix: a position only; address and building details are unknown here.
package com.baidu.location;

import java.util.List;

public class BDLocation {
	private final double latitude;
	private final double longitude;

	public BDLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return 0f;
	}

	public float getDirection() {
		return 0f;
	}

	public String getTime() {
		return null;
	}

	public String getLocationID() {
		return null;
	}

	public int getLocType() {
		return 0;
	}

	/**
	 * Always null here, as are the other address, building and POI getters; Baidu's BDLocation
	 * fills these when address details were requested.
	 */
	public String getAddrStr() {
		return null;
	}

	public String getCountry() {
		return null;
	}

	public String getCountryCode() {
		return null;
	}

	public String getCity() {
		return null;
	}

	public String getCityCode() {
		return null;
	}

	public String getDistrict() {
		return null;
	}

	public String getStreet() {
		return null;
	}

	public String getStreetNumber() {
		return null;
	}

	public String getLocationDescribe() {
		return null;
	}

	public List<Object> getPoiList() {
		return null;
	}

	public String getBuildingID() {
		return null;
	}

	public String getBuildingName() {
		return null;
	}

	public String getFloor() {
		return null;
	}
}
