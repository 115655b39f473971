/*
 * Forwards WeChat Pay results to MainActivity. The static isBatch, reqId and batchId must be set
 * before the payment response arrives, because onResp reads them to choose whether a batch id or a
 * single request id goes into the result intent. Only responses of type COMMAND_PAY_BY_WX start
 * MainActivity and finish this activity; any other response leaves it open and starts nothing.
 */
package com.syrinia.rechargeapplication.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler
{
	/**
	 * Static, so shared by every instance and kept until overwritten; onResp reads all three.
	 */
	public static boolean isBatch;
	public static String reqId;
	public static String batchId;

	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);

		// Unlike the login entry, no registerApp call is made here before handling the intent.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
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
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX)
		{
			Intent intent = new Intent(WXPayEntryActivity.this, MainActivity.class);
			if (isBatch)
			{
				// The batch flag travels as the string "1" or "0", not as a boolean extra.
				intent.putExtra("isBatch", "1");
				intent.putExtra("batchId", batchId);
			}
			else
			{
				intent.putExtra("isBatch", "0");
				intent.putExtra("reqId", reqId);
			}
			// A String, so errCode 0 arrives as "0".
			intent.putExtra("wechatPayResp", "" + resp.errCode);
			// Brings an existing MainActivity to the top, removing activities above it, instead of
			// stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}
}
