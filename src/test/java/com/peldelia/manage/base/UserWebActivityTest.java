/*
 * Checks that opening the user web page loads the given URL with a device channel parameter added,
 * and that the page's JavaScript bridge answers calls. Each test starts the activity through
 * `open`, takes the platform WebView behind the view with `webViewOf`, and reads the load or the
 * bridge object through its Robolectric shadow.
 */
package com.peldelia.manage.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldelia.manage.R;
import com.vondear.rxtools.RxBarTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class UserWebActivityTest {

    /**
     * The URL goes in the "userUrl" extra, and setup() runs the activity through create, start and
     * resume, so the page is already loading when this returns.
     */
    private UserWebActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserWebActivity.class).putExtra("userUrl", url);
        return Robolectric.buildActivity(UserWebActivity.class, intent).setup().get();
    }

    /**
     * The layout holds the SDK's own WebView class; getView() gives the inner view, which is cast
     * to the platform WebView so the Robolectric shadow can report loaded URLs and registered
     * JavaScript interfaces.
     */
    private static WebView webViewOf(UserWebActivity activity) {
        return (WebView) activity.<com.tencent.smtt.sdk.WebView>findViewById(R.id.webView).getView();
    }

    /**
     * Looks up a public no-argument bridge method by name, invokes it, and parses the returned
     * String as a JSON object. setAccessible lets invoke work even when the bridge's class itself
     * is not public.
     */
    private static JsonObject call(Object bridge, String name) throws Exception {
        Method method = bridge.getClass().getMethod(name);
        method.setAccessible(true);
        return JsonParser.parseString((String) method.invoke(bridge)).getAsJsonObject();
    }

    @Test
    public void loadsUrlWithDeviceChannel() {
        // With no query string the channel is added after "?"; when a query already exists, as in
        // the second case, it is joined with "&".
        assertEquals("https://h5.example/a?deviceChannel=peldelia_manage_app",
                shadowOf(webViewOf(open("https://h5.example/a"))).getLastLoadedUrl());
        assertEquals("https://h5.example/a?x=1&deviceChannel=peldelia_manage_app",
                shadowOf(webViewOf(open("https://h5.example/a?x=1"))).getLastLoadedUrl());
    }

    @Test
    public void bridgeAnswersStatusBarHeightAndCloses() throws Exception {
        UserWebActivity activity = open("https://h5.example/a");
        // The bridge is whatever object the activity registered under the name "JSBridge".
        Object bridge = shadowOf(webViewOf(activity)).getJavascriptInterface("JSBridge");

        JsonObject height = call(bridge, "getStatusBarHeight");
        assertEquals(10000, height.get("code").getAsInt());
        assertEquals("成功", height.get("message").getAsString());
        float density = activity.getResources().getDisplayMetrics().density;
        // The height is the status bar height in pixels divided by density, cut to an int and sent
        // as a string. For example, 48 px at density 2.0 gives "24".
        assertEquals(String.valueOf((int) (RxBarTool.getStatusBarHeight(activity) / density)),
                height.getAsJsonObject("data").get("height").getAsString());

        JsonObject closed = call(bridge, "closeWebView");
        assertEquals(10000, closed.get("code").getAsInt());
        // A successful closeWebView also finishes the hosting activity.
        assertTrue(activity.isFinishing());
    }
}
