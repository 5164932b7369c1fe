/*
 * Builds HTTP clients that all share one Config. The static block runs init() once when the class
 * loads. It makes the Config from the application context and installs a cookie manager as the
 * default CookieHandler. Each create() returns a new TOkHttpRequestImpl around that shared Config.
 */
package com.peldelia.manage.net;

import android.content.Context;

import com.peldelia.manage.net.interfaces.THttpRequest;
import com.vondear.rxtools.RxTool;
import com.zaldeto.httprequest.cookie.XhrWebkitCookieManager;

import java.net.CookieHandler;

public class THttpRequestFactory {
	private String TAG = "HttpRequestFactory";

	private static Config sConfig;
	public static String sPermission = "true";

	private static void init(Context context) {
		THttpRequestFactory.sConfig = new Config(context);
		// setDefault replaces the handler for the whole process, not only for clients from this
		// factory.
		CookieHandler.setDefault(new XhrWebkitCookieManager(context));
	}

	public THttpRequestFactory() {
	}

	static {
		init(RxTool.getContext());
	}

	public static THttpRequest create() {
		return new TOkHttpRequestImpl(sConfig);
	}


}
