// Stand-in for Baidu's navigation launcher: asks the map app (by its walk-navigation link) to guide from start to end;
// false when nothing can take the request.
package com.baidu.mapapi.navi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class BaiduMapNavigation {
	public static boolean openBaiduMapWalkNavi(NaviParaOption option, Context context) {
		Uri uri = Uri.parse("baidumap://map/walknavi?origin=" + option.startPoint.latitude + "," + option.startPoint.longitude
				+ "&destination=" + option.endPoint.latitude + "," + option.endPoint.longitude);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
