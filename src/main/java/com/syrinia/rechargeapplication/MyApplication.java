/*
 * Application subclass whose onCreate does only what the framework does.
 */
package com.syrinia.rechargeapplication;

import android.app.Application;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
