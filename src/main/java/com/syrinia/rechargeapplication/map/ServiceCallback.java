/*
 * Receives the response text of a successful ServiceRequest.
 */
package com.syrinia.rechargeapplication.map;


public interface ServiceCallback {
	void onResponse(String response);
}
