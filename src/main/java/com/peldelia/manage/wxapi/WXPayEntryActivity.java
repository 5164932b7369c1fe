/*
 * Receives callbacks from the WeChat open SDK. Each intent that starts or reuses this activity is
 * handed to the SDK, which calls onReq or onResp on this object. A payment response is rebroadcast
 * locally with its error code under the action eventWechatPayResultKey. The activity finishes
 * after either callback.
 */
package com.peldelia.manage.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.peldelia.manage.PeldeliaApplication;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private static String TAG = "MicroMsg.WXEntryActivity";
	private IWXAPI api;
	private MyHandler handler;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);

		handler = new MyHandler(this);
		// Exceptions raised while the SDK parses the launch intent are printed and not rethrown.
		try {
			Intent intent = getIntent();
			api.handleIntent(intent, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent current for the reused instance before the SDK parses the new
		// intent.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.e(TAG, "onReq,errCode=" + req.transaction);
		req.getType();
		//微信发送请求到第三方应用时，会回调到该方法
		WXPayEntryActivity.this.finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.e(TAG, "支付完成结果,errCode=" + resp.errCode + "：" + resp.getType());
		// Only pay responses are broadcast; other response types just close the activity.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX ){
			Intent it = new Intent("eventWechatPayResultKey");
			it.putExtra("errCode", resp.errCode);
			// LocalBroadcastManager delivers only within this process, so receivers must register
			// for this exact action string and read errCode as an int.
			LocalBroadcastManager.getInstance(PeldeliaApplication.instance()).sendBroadcast(it);
		}
		WXPayEntryActivity.this.finish();
	}

	/**
	 * 持有 Activity 弱引用的 Handler，避免内存泄漏；目前不处理任何消息。
	 **/
	private static class MyHandler extends Handler {

		/**
		 * Holds the activity weakly so a queued message cannot keep a finished activity in memory.
		 */
		private final WeakReference<WXPayEntryActivity> wxEntryActivityWeakReference;

		public MyHandler(WXPayEntryActivity activity) {
			this.wxEntryActivityWeakReference = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
		}
	}

}
