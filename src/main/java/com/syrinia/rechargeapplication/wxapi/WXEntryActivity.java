/*
 * Receives callbacks from the WeChat SDK and forwards them to the app's own screens. onCreate and
 * onNewIntent both hand the incoming intent to IWXAPI.handleIntent, which calls back onReq or
 * onResp on this handler. onResp sends authorization responses to LoginActivity with the error
 * code and auth code, and any other response to MainActivity with error code, openId and
 * transaction; it then finishes this activity, and onReq does nothing.
 */
package com.syrinia.rechargeapplication.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.map.LoginActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信登录
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler
{
	/**
	 * Set in onCreate, which the platform runs before any onNewIntent, so handleIntent there sees
	 * a created api.
	 */
	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);

		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		api.registerApp("YOUR_WECHAT_APP_ID");
		// Must follow createWXAPI and registerApp; it dispatches the launching intent's response
		// to onResp.
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Stored so a later getIntent returns this newest intent rather than the launching one.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	// 微信发送请求到第三方应用时，会回调到该方法
	@Override
	public void onReq(BaseReq req)
	{

	}

	// 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
	@Override
	public void onResp(BaseResp resp)
	{
		Intent intent = null;
		// 微信登录
		if (resp instanceof SendAuth.Resp)
		{
			intent = new Intent(WXEntryActivity.this, LoginActivity.class);
			// The error code goes out as a String, so errCode 0 arrives as "0" and must be read as
			// a string extra.
			intent.putExtra("wechatLoginResp", "" + resp.errCode);
			intent.putExtra("code", ((SendAuth.Resp) resp).code);
			// If LoginActivity is already in the task, the activities above it are removed and it
			// receives this intent.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		// 微信分享
		else
		{
			intent = new Intent(WXEntryActivity.this, MainActivity.class);
			intent.putExtra("wechatShareResp", "" + resp.errCode);
			intent.putExtra("openId", resp.openId);
			intent.putExtra("reqId", resp.transaction);
		}
		startActivity(intent);
		// Finished so this pass-through screen does not stay in the back stack.
		finish();
	}
}
