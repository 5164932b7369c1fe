/*
 * Opens the page given in the "userUrl" intent extra in a WebView, after adding a deviceChannel
 * query parameter. It exposes a JavaScript object named JSBridge to the page. Through it the page
 * can call closeWebView to finish the activity or getStatusBarHeight to read the status bar height
 * in dp. Each bridge method answers with a JSON string built by commonCallback. JavaScript and DOM
 * storage are switched on so the page's scripts and local storage work.
 */
package com.peldelia.manage.base;

import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.peldelia.manage.R;
import com.peldelia.manage.main.PageJumpManage;
import com.peldelia.manage.util.ScreenUtil;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.vondear.rxtools.RxBarTool;

public class UserWebActivity extends BaseActivity {
    WebView webView;
    ImageView imageView;
    TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activty_user_web);

        hideTopBar();

        String userUrl = getIntent().getStringExtra("userUrl");
        getIntent().getStringExtra("title");

        // The URL gets "&" if it already has a query and "?" if not, so "a?x=1" becomes
        // "a?x=1&deviceChannel=peldelia_manage_app".
        if (userUrl != null && userUrl.contains("?")) {
            userUrl = userUrl + "&deviceChannel=peldelia_manage_app";
        }else if (userUrl != null) {
            userUrl = userUrl + "?deviceChannel=peldelia_manage_app";
        }

        webView = findViewById(R.id.webView);
        // The bridge is added before any URL is loaded, so the first page already sees JSBridge.
        initJavascriptInterface();

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Page completion and load errors are only logged; nothing is shown to the user.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Page loading complete
                Log.d("WebView", "Page loaded: " + url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Handle error
                Log.e("WebView", "Error: " + error.getDescription());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Handle URL loading
                Log.d("WebView", "Loading URL: " + request.getUrl());
                // Returning false lets this WebView load the requested URL itself instead of
                // handing it elsewhere.
                return false;
            }
        });
        // 加载网页
        if (userUrl != null && !userUrl.isEmpty()) {
            Log.d("WebView", "Loading URL: " + userUrl);
            webView.loadUrl(userUrl);
        } else {
            Log.e("WebView", "URL is null or empty");
        }
    }



    private void initJavascriptInterface() {
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public String closeWebView() {
                ((BaseActivity)mContext).finish();
                return commonCallback(true, null, null);
            }

            @JavascriptInterface
            public String getStatusBarHeight() {
                PageJumpManage.SystemArgs systemArgs = new PageJumpManage.SystemArgs();
                // RxBarTool gives the height in pixels; px2dp turns it into dp and the int cast
                // drops any fraction, so 24.7 becomes 24.
                int px2dp = (int)ScreenUtil.px2dp(mContext, RxBarTool.getStatusBarHeight(mContext));
                // The height reaches the page as a string inside the data field of the reply.
                systemArgs.height = String.valueOf(px2dp);
                return commonCallback(true, null, systemArgs);
            }
        }, "JSBridge");
    }



    /**
     * Every bridge reply is JSON with code 10000 and "成功" on success, or 10001 with message on
     * failure; data is included only when it is non-null.
     */
    public String commonCallback(boolean result, String message, Object data) {
        PageJumpManage.CommonResult commonResult = new PageJumpManage.CommonResult();
        commonResult.code = 10000;
        commonResult.message = "成功";
        if (!result) {
            commonResult.code = 10001;
            commonResult.message = message;
        }
        if (data != null) {
            commonResult.data = data;
        }
        return new Gson().toJson(commonResult);
    }
}
