/*
 * Sends a bonus request for one order and face value to the "vc" service path. When the response
 * arrives it shows a success dialog, records the returned order and card data through the fragment
 * and ListVCActivity.saveVcNumbers, then refreshes the fragment's card list.
 */
package com.syrinia.rechargeapplication.vc;

import com.syrinia.rechargeapplication.map.ServiceCallback;
import com.syrinia.rechargeapplication.map.ServiceRequest;

import app.helpers.AppUtils;

import java.util.HashMap;

public class BonusRequester {
	String orderId;
	String faceValue;
	BonusRequester(String orderId, String faceValue){
		this.orderId = orderId;
		this.faceValue = faceValue;
	}
	
	public void requestBonus(final VcRechargeFragment fragment) {
		//  请求参数：t=bonus、orderId、faceValue
		final HashMap<String,String> bonusData = new HashMap<String,String>();
		bonusData.put("t", "bonus");
		bonusData.put("orderId", orderId);
		bonusData.put("faceValue", faceValue);
		ServiceRequest request = new ServiceRequest(bonusData);
		request.path = "vc";
		request.send(fragment.activity, new ServiceCallback() {
			@Override
			public void onResponse(String response) {
				AppUtils.showMessageDialog(fragment.activity, "", "成功获得赠送的充值卡");
				// The dialog is shown before the response is parsed, so it appears whatever the
				// body holds; the list refresh comes only after both writes.
				final HashMap<String,String> returnData = AppUtils.parseQueryToMap(response);
				fragment.saveOrderToDb(returnData);
				ListVCActivity.saveVcNumbers(fragment.activity, returnData);
				fragment.refreshVcList();
			}
		});
	}
}
