/*
 * Tests RequestManager's calls and the HttpRequest builder against a local MockWebServer. The
 * server answers in the order answers are queued. Each UI handler is a Recorder that logs
 * onSuccess and onResponse events as they reach the main thread, and `Waits.until` pumps the
 * looper until an event arrives. The token in the UserInfo singleton decides whether an
 * Authorization header is sent. Connection reuse after failed answers is checked through
 * MockWebServer's per-connection request sequence numbers.
 */
package com.peldelia.manage.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.peldelia.manage.R;
import com.peldelia.manage.Waits;
import com.peldelia.manage.bean.UpFileBean;
import com.peldelia.manage.bean.UserInfo;
import com.peldelia.manage.config.InterfaceConfig;
import com.zaldeto.httprequest.HttpMethod;
import com.zaldeto.httprequest.HttpRequestFactoryTest;
import com.zaldeto.httprequest.RequestParameter;
import com.zaldeto.httprequest.TType;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class RequestManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    private AppCompatActivity activity;

    /** Records what reaches the UI: onSuccess data or onResponse codes. */
    private static class Recorder<T> extends GeneralHttpUiHandler<T> {
        /**
         * Events are logged in arrival order: "success", or status, sub-status and message joined
         * by slashes.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Holds the value from the last onSuccess.
         */
        T data;

        @Override
        public void onSuccess(AppCompatActivity activity, T t) {
            data = t;
            events.add("success");
        }

        @Override
        public void onResponse(int status, int subStatus, String msg, T data) {
            events.add(status + "/" + subStatus + "/" + msg);
        }
    }

    @Before
    public void setUp() throws Exception {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        InterfaceConfig.setHOST("http://127.0.0.1:" + server.getPort());
        activity = Robolectric.setupActivity(AppCompatActivity.class);
        // Clears any token left by another test, so the first requests carry no Authorization
        // header.
        UserInfo.getInstance().setToken(null);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Queued answers are served one per request, in queue order.
     */
    private static void answer(MockWebServer server, String json) {
        server.enqueue(new MockResponse().setBody(json));
    }

    @Test
    public void callsSendTheirMethodPathAndParameters() throws Exception {
        answer(server, "{\"code\":0,\"message\":\"成功\"}");
        Recorder<String> code = new Recorder<>();
        RequestManager.getVerifyCode(activity, RequestManager.CODE_TYPE_LOGIN, "13800000000", code);
        Waits.until(() -> !code.events.isEmpty());
        RecordedRequest get = server.takeRequest();
        assertEquals("GET", get.getMethod());
        // The verify-code type is sent as "typeCode=LOGIN" in the query, together with the mobile
        // number.
        assertEquals("/api/v1/app/user/sms/code?typeCode=LOGIN&mobile=13800000000", get.getPath());
        // No header is sent while the token is null.
        assertNull(get.getHeader("Authorization"));

        answer(server, "{\"code\":0,\"message\":\"成功\",\"data\":{\"token\":\"T9\"}}");
        Recorder<String> login = new Recorder<>();
        RequestManager.login(activity, "86", "123456", "13800000000", login);
        Waits.until(() -> !login.events.isEmpty());
        assertEquals("[success]", login.events.toString());
        // For a String result, data holds the JSON of the answer's data object.
        assertEquals("T9", new JSONObject(login.data).getString("token"));
        JSONObject body = new JSONObject(server.takeRequest().getBody().readUtf8());
        assertEquals("86", body.getString("countryCode"));
        assertEquals("123456", body.getString("verifyCode"));
        // Login sends "COMMON" as its type, not the "LOGIN" type used when the code was requested.
        assertEquals("COMMON", body.getString("typeCode"));
        assertEquals("VERIFY_CODE", body.getString("loginMethod"));

        answer(server, "{\"code\":0}");
        Recorder<String> register = new Recorder<>();
        RequestManager.register(activity, "654321", "13900000000", register);
        Waits.until(() -> !register.events.isEmpty());
        RecordedRequest registerRequest = server.takeRequest();
        assertEquals("/api/v1/app/user/register/new", registerRequest.getPath());
        assertEquals("REGISTER", new JSONObject(registerRequest.getBody().readUtf8()).getString("typeCode"));

        UserInfo.getInstance().setToken("T9");
        answer(server, "{\"code\":0}");
        Recorder<String> logout = new Recorder<>();
        RequestManager.loginOut(activity, logout);
        Waits.until(() -> !logout.events.isEmpty());
        RecordedRequest logoutRequest = server.takeRequest();
        assertEquals("POST /api/v1/app/user/logout", logoutRequest.getMethod() + " " + logoutRequest.getPath());
        // Once a token is stored, it is sent as "Bearer " plus the token.
        assertEquals("Bearer T9", logoutRequest.getHeader("Authorization"));

        File file = folder.newFile("a.mp3");
        Files.write(file.toPath(), "sound".getBytes());
        answer(server, "{\"code\":0,\"data\":{\"url\":\"http://files/a.mp3\"}}");
        Recorder<UpFileBean> upload = new Recorder<>();
        // Upload takes a File and sends it as a multipart POST, like FileUploader.
        RequestManager.upLoadFile(activity, file, upload);
        Waits.until(() -> !upload.events.isEmpty());
        assertEquals("http://files/a.mp3", upload.data.getUrl());
        RecordedRequest uploadRequest = server.takeRequest();
        assertEquals("POST /api/v1/storage/file/upload", uploadRequest.getMethod() + " " + uploadRequest.getPath());
        String multipart = uploadRequest.getBody().readUtf8();
        assertTrue(multipart, multipart.contains("name=\"file\"; filename=\"a.mp3\""));
        assertTrue(multipart, multipart.contains("sound"));
    }

    @Test
    public void outcomesReachTheUi() throws Exception {
        answer(server, "{\"code\":1002,\"message\":\"验证码错误\"}");
        Recorder<String> failed = new Recorder<>();
        RequestManager.login(activity, "86", "000000", "13800000000", failed);
        Waits.until(() -> !failed.events.isEmpty());
        // A well-formed answer with a non-zero code arrives as status 0, sub-status 4 and the
        // server's message, and the same message is shown as a toast.
        assertEquals("0/4/验证码错误", failed.events.get(0));
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());

        server.enqueue(new MockResponse().setResponseCode(500).setBody("error"));
        Recorder<String> broken = new Recorder<>();
        RequestManager.loginOut(activity, broken);
        Waits.until(() -> !broken.events.isEmpty());
        String netError = activity.getString(R.string.net_error);
        // An HTTP 500 arrives as status -1, sub-status 5 and the net_error text.
        assertEquals("-1/5/" + netError, broken.events.get(0));
        assertEquals(netError, ShadowToast.getTextOfLatestToast());

        answer(server, "<html>not json");
        Recorder<String> garbled = new Recorder<>();
        RequestManager.loginOut(activity, garbled);
        Waits.until(() -> !garbled.events.isEmpty());
        // A body that is not JSON arrives as status 0, sub-status 3 and the data_deal_error text.
        assertEquals("0/3/" + activity.getString(R.string.data_deal_error), garbled.events.get(0));

        // The toast count is taken before the 401 answer so the test can show that answer adds no
        // toast.
        int toasts = ShadowToast.shownToastCount();
        server.enqueue(new MockResponse().setResponseCode(401));
        Recorder<String> unauthorised = new Recorder<>();
        RequestManager.loginOut(activity, unauthorised);
        // A 401 produces no handler event, so the wait is on the fourth request reaching the
        // server instead.
        Waits.until(() -> server.getRequestCount() == 4);
        // The sleep and idle give any late callback time to reach the main thread before the test
        // asserts that none came.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unauthorised.events.isEmpty());
        assertEquals(toasts, ShadowToast.shownToastCount());

        // Skips the login request; the next two are the 500 answer and the request that followed
        // it.
        server.takeRequest();
        int serverError = server.takeRequest().getSequenceNumber();
        // Consecutive sequence numbers show that the request after the 500 answer reused its
        // connection.
        assertEquals("the failed answer gave its connection back", serverError + 1, server.takeRequest().getSequenceNumber());
    }

    @Test
    public void objectParametersKeepWholeNumbers() throws Exception {
        answer(server, "{\"code\":0}");
        HttpRequest.Builder builder = new HttpRequest.Builder<String>();
        builder.setResultType(new TType<HttpResult<String>>() {
        });
        builder.setUrl(InterfaceConfig.getApiUrl("v1/count"));
        builder.setHttpMethod(HttpMethod.GET);
        // 12345678901 is beyond the int range, so the expected path catches any conversion that
        // would print it with a decimal point or an exponent.
        builder.addParamObject(Map.of("id", 12345678901L));
        builder.build().request();
        assertEquals("/api/v1/count?id=12345678901", server.takeRequest().getPath());
    }

    @Test
    public void callbackFailuresReleaseTheConnectionAndReachOnFailure() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        HttpRequestFactoryTest.Outcome missing = new HttpRequestFactoryTest.Outcome();
        // Goes straight through the request factory with an empty parameter set and a 404 answer.
        THttpRequestFactory.create().get(server.url("/missing").toString(), new RequestParameter(), missing);
        // Waits up to five seconds for the Outcome's text, which carries the HTTP status of the
        // failure.
        assertEquals("failure 404", missing.result.get(5, TimeUnit.SECONDS));
        int failed = server.takeRequest().getSequenceNumber();

        server.enqueue(new MockResponse().setBody("<html>not json"));
        HttpRequestFactoryTest.Outcome garbled = new HttpRequestFactoryTest.Outcome();
        THttpRequestFactory.create().get(server.url("/garbled").toString(), new RequestParameter(), garbled);
        // A 200 whose body cannot be parsed must also end in onFailure.
        assertEquals("failure 200", garbled.result.get(5, TimeUnit.SECONDS));
        // The next sequence number on the same connection shows that the 404 answer released its
        // connection.
        assertEquals(failed + 1, server.takeRequest().getSequenceNumber());
    }
}
