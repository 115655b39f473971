// Stand-in for Baidu's map SDK start-up: the stand-in map needs no native engine, key or privacy consent.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static void setAgreePrivacy(Context context, boolean agree) {
	}

	public static void initialize(Context context) {
	}
}
