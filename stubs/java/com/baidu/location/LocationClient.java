// Stand-in for Baidu's location client: this machine has no GPS, so it reports the fix that the setting
// "baidu.location" (a system property, "latitude,longitude") gives, once or every scan span, and nothing without it.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
	private LocationClientOption option = new LocationClientOption();

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			// The fix comes only from this system property; Baidu's client locates by GPS, Wi-Fi
			// or cell towers instead.
			String setting = System.getProperty("baidu.location");
			if (setting != null && setting.contains(",")) {
				String[] parts = setting.split(",");
				BDLocation location = new BDLocation(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
				for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
			// a span under 1000 ms asks for one fix only
			if (option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) throws Exception {
	}

	public static void setAgreePrivacy(boolean agree) {
	}

	public void registerLocationListener(BDAbstractLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDAbstractLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		handler.removeCallbacks(report);
		handler.post(report);
	}

	public void restart() {
		start();
	}

	public void stop() {
		handler.removeCallbacks(report);
	}
}
