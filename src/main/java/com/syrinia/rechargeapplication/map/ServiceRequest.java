/*
 * Builds one encrypted form POST from a parameter map and passes the decrypted reply to a
 * ServiceCallback. The constructor derives a per-request key from a timestamp id and encrypts the
 * query string with it. send posts through one shared async client and decodes the reply with the
 * key of the instance that sent it. Both outcomes hide the global progress dialog and bar; a
 * failure also re-enables an optional trigger button and ends the refresh indicators with a
 * failure state.
 */
package com.syrinia.rechargeapplication.map;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import app.helpers.AppUtils;
import app.helpers.DesCipher;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import cz.msebera.android.httpclient.Header;


public class ServiceRequest {

	/**
	 * Shared by all requests, so the timeouts set in send apply to every request made through it.
	 */
	private static AsyncHttpClient httpClient = new AsyncHttpClient();

	private SmartRefreshLayout refreshLayout;
	/**
	 * Optional button a caller may set; on failure its animation is cleared and it is enabled
	 * again.
	 */
	public Button triggerButton;

	private RequestParams requestParams;
	private String encryptionKey;
	/**
	 * Last path segment of the endpoint; a caller may change it before calling send.
	 */
	public String path = "map";

	public ServiceRequest(HashMap<String, String> params) {
		prepareParams(params);
	}

	public ServiceRequest(HashMap<String, String> params, SmartRefreshLayout refreshLayout) {
		if(refreshLayout != null){
			this.refreshLayout = refreshLayout;
		}
		prepareParams(params);
	}

	/**
	 * Uses the same folder rule as the fragment's portrait: the first six characters of the icon
	 * name, which must be at least six characters long.
	 */
	public static String buildImageUrl(String icon) {
		return "http://www.rechargeservice.example/img/"+icon.substring(0, 6)+"/"+icon;
	}
	public static String insertBeforeExtension(String file) {
		int i = file.lastIndexOf(".");
		if(i != -1){
			return file.substring(0, i)+""+file.substring(i);
		}
		return file;
	}
	/**
	 * Adds a file part to the request body; a missing file is logged and left out.
	 */
	public void addFile(String param, String file) {
		try {
			requestParams.put(param, new File(file));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a version entry to the caller's map, so the map passed in is changed. The key is the
	 * last 8 hex characters of the MD5 of the request id. If encryption throws, empty content is
	 * sent.
	 */
	private void prepareParams(HashMap<String, String> params) {
		params.put("version", "7.5430");
		StringBuilder requestData = new StringBuilder();
		requestData.append(AppUtils.buildQuery(params));
		String reqId = ""+System.currentTimeMillis();
		reqId = reqId.substring(reqId.length()-8);
		// the encryption key is derived from the last 8 digits of the timestamp
		String key = AppUtils.md5HexOfString(reqId);

		encryptionKey = key.substring(key.length()-8);

		String content = "";
		try {
			content = DesCipher.encryptToHex(requestData.toString().getBytes("UTF-8"), this.encryptionKey);
		} catch (Exception e1) {
		}
		requestParams = new RequestParams();
		requestParams.put("", reqId);
		requestParams.put("", content);
	}

	/**
	 * Sets 60-second connect and response timeouts and posts the encrypted body. The UI resets run
	 * through runOnUiThread and are skipped once the activity is finishing.
	 */
	public void send(final Activity activity, final ServiceCallback callback) {
		httpClient.setConnectTimeout(60000);
		httpClient.setResponseTimeout(60000);
		httpClient.setResponseTimeout(60000);
		httpClient.post("http://www.rechargeservice.example/"+path+"/", requestParams, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
				if(triggerButton != null) {
					triggerButton.clearAnimation();
					triggerButton.setClickable(true);
					triggerButton.setEnabled(true);
				}
				if(getRefreshLayout(ServiceRequest.this) != null){
					getRefreshLayout(ServiceRequest.this).finishRefresh(false);
					getRefreshLayout(ServiceRequest.this).finishLoadMore(false);
				}

				if(AppUtils.progressDialog != null && !activity.isFinishing()){
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AppUtils.progressDialog.dismiss();
						}
					});
				}
				
				if(AppUtils.progressBar != null && !activity.isFinishing()){
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AppUtils.progressBar.setVisibility(View.GONE);
						}
					});
				}
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if(AppUtils.progressDialog != null && !activity.isFinishing()){
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AppUtils.progressDialog.dismiss();
						}
					});
				}
				if(AppUtils.progressBar != null && !activity.isFinishing()){
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AppUtils.progressBar.setVisibility(View.GONE);
						}
					});
				}
				if(responseBody == null){
					Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
					return;
				}

				String response = null;
				try {
					response = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException ignore) {
				}
				// The reply is hex text encrypted with this request's key; once decrypted it is
				// UTF-8 text that is also URL-encoded, so both steps are undone in that order.
				byte[] data = DesCipher.decryptHex(response, getEncryptionKey(ServiceRequest.this));
				String decodedResponse = null;
				if(data != null) {
					try {
						decodedResponse = new String(data,"UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					try {
						decodedResponse = URLDecoder.decode(decodedResponse, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// handleResponse can return null to hold back the callback, so callers see
					// only the results it accepts.
					String result = AppUtils.handleResponse(AppUtils.progressDialog, decodedResponse, activity);
					if(result != null) {
						callback.onResponse(result);
					}
				}else{
					Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Static accessors used by the anonymous response handler to reach private fields.
	 */
	static String getEncryptionKey(ServiceRequest ins) {
		return ins.encryptionKey;
	}

	static SmartRefreshLayout getRefreshLayout(ServiceRequest ins) {
		return ins.refreshLayout;
	}

}
