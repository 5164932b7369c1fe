package com.zaldeto.httprequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.zaldeto.httprequest.cookie.XhrWebkitCookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestFactoryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port; url() builds addresses from the port actually
        // bound.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // INTERNET is a normal permission: Android grants it at install
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Must run after the grant, since it reads the permission into the static sPermission that
        // the factory checks.
        Upload.permission(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    /**
     * Treats the arguments as alternating keys and values; an odd count ends in
     * ArrayIndexOutOfBoundsException.
     */
    private static RequestParameter params(String... keyValues) {
        RequestParameter parameter = new RequestParameter();
        for (int i = 0; i < keyValues.length; i += 2) {
            parameter.addParameter(keyValues[i], keyValues[i + 1]);
        }
        return parameter;
    }

    @Test
    public void getParsesJsonAndPostSendsJson() throws Exception {
        assertEquals("true", HttpRequestFactory.sPermission);
        server.enqueue(new MockResponse().setBody("{\"name\":\"a\",\"size\":\"2\"}"));
        // The anonymous TType subclass carries the generic type Map<String, String>, which is the
        // type the JSON body must come back as.
        Map<String, String> got = HttpRequestFactory.create().get(new TType<Map<String, String>>() {
        }, url("/items"), params("q", "x y"));
        assertEquals("a", got.get("name"));
        // The space in the query must go out percent-encoded as %20.
        assertEquals("/items?q=x%20y", server.takeRequest().getPath());

        server.enqueue(new MockResponse().setBody("\"ok\""));
        assertEquals("\"ok\"", HttpRequestFactory.create().post(new TType<String>() {
        }, url("/items"), params("name", "b")));
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        // POST parameters are sent as a JSON object body, not as form fields.
        assertEquals("{\"name\":\"b\"}", post.getBody().readUtf8());
        assertTrue(post.getHeader("Content-Type").startsWith("application/json"));
    }

    @Test
    public void callbackGetAndErrorStatus() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"name\":\"c\"}"));
        // The callback form is asynchronous, so the future carries the result back to the test
        // thread, with a 5-second limit.
        CompletableFuture<Map<String, String>> result = new CompletableFuture<>();
        HttpRequestFactory.create().get(url("/c"), params(), new HttpCallback<Map<String, String>>() {
            @Override
            public void onSuccess(int code, Map<String, String> map) {
                result.complete(map);
            }

            @Override
            public void onFailure(int code, String msg, Throwable t) {
                result.completeExceptionally(new HttpException(code, msg));
            }
        });
        assertEquals("c", result.get(5, TimeUnit.SECONDS).get("name"));

        // On the blocking call, a 503 must surface as an HttpException holding that status.
        server.enqueue(new MockResponse().setResponseCode(503).setBody("down"));
        try {
            HttpRequestFactory.create().get(url("/down"), Collections.emptyMap());
            fail();
        } catch (HttpException e) {
            assertEquals(503, e.getHttpStatusCode());
        }
        // Drains the /c request. The /down request's sequence number, its index on its connection,
        // is the base for the reuse checks below.
        server.takeRequest();
        int failed = server.takeRequest().getSequenceNumber();

        // failed answers give their connection back, and an unreadable body reaches onFailure
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        Outcome missing = new Outcome();
        HttpRequestFactory.create().get(url("/missing"), params(), missing);
        assertEquals("failure 404", missing.result.get(5, TimeUnit.SECONDS));
        // failed + 1 means the 404 travelled over the same connection, which shows the earlier
        // failed answer gave it back.
        assertEquals(failed + 1, server.takeRequest().getSequenceNumber());

        server.enqueue(new MockResponse().setBody("<html>not json"));
        Outcome garbled = new Outcome();
        HttpRequestFactory.create().get(url("/garbled"), params(), garbled);
        // A 200 whose body is not JSON must reach onFailure with code 200, not onSuccess.
        assertEquals("failure 200", garbled.result.get(5, TimeUnit.SECONDS));
        assertEquals(failed + 2, server.takeRequest().getSequenceNumber());
    }

    /** Completes with what reached the callback. */
    public static class Outcome extends HttpCallback<Map<String, String>> {
        /**
         * Completed once with "success <map>" or "failure <code>", so a test compares one string.
         */
        public final CompletableFuture<String> result = new CompletableFuture<>();

        @Override
        public void onSuccess(int code, Map<String, String> map) {
            result.complete("success " + map);
        }

        @Override
        public void onFailure(int code, String msg, Throwable t) {
            result.complete("failure " + code);
        }
    }

    @Test
    public void uploadReportsProgressUntilDone() throws Exception {
        File file = folder.newFile("voice.wav");
        // 50,000 zero bytes give the upload a known body to track progress against.
        Files.write(file.toPath(), new byte[50_000]);
        server.enqueue(new MockResponse().setBody("\"stored\""));
        AtomicLong lastBytes = new AtomicLong();
        CompletableFuture<Long> done = new CompletableFuture<>();
        CompletableFuture<String> answer = new CompletableFuture<>();
        HttpRequestFactory.create().upload(url("/up"), null, new UploadFile[]{new UploadFile("file", file)}, new HttpCallback<String>() {
            @Override
            public void onProgress(long bytes, long length, boolean finished) {
                // Progress must never go backwards; the call marked finished hands over the total
                // length.
                assertTrue(bytes >= lastBytes.get());
                lastBytes.set(bytes);
                if (finished) {
                    done.complete(length);
                }
            }

            @Override
            public void onSuccess(int code, String s) {
                answer.complete(s);
            }

            @Override
            public void onFailure(int code, String msg, Throwable t) {
                answer.complete("failure " + code);
            }
        });
        assertEquals("\"stored\"", answer.get(5, TimeUnit.SECONDS));
        long length = done.get(1, TimeUnit.SECONDS);
        // The last byte count, the finished length and the body size the server received must all
        // be equal.
        assertEquals(length, lastBytes.get());
        RecordedRequest request = server.takeRequest();
        assertEquals(length, request.getBodySize());
        // The multipart part takes its name from the first UploadFile argument and its filename
        // from the file.
        assertTrue(request.getBody().readUtf8().contains("name=\"file\"; filename=\"voice.wav\""));
    }

    @Test
    public void downloadGetStreamAndExistingFile() throws Exception {
        File target = new File(folder.getRoot(), "down.bin");
        server.enqueue(new MockResponse().setBody("payload"));
        // download returns the target path once it has written the body there.
        assertEquals(target.getAbsolutePath(), HttpRequestFactory.create().download(url("/f"), target.getAbsolutePath(), false));
        assertEquals("payload", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

        // With the file already present and the last argument false, download returns null and
        // sends no request, so the server count stays at 1.
        assertNull(HttpRequestFactory.create().download(url("/f"), target.getAbsolutePath(), false));
        assertEquals(1, server.getRequestCount());

        server.enqueue(new MockResponse().setBody("stream"));
        // try-with-resources closes the stream once the body has been read.
        try (InputStream in = HttpRequestFactory.create().getStream(url("/s"), null)) {
            assertEquals("stream", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void cookieFromServerIsSentBack() throws Exception {
        // The cookie handler must store the Set-Cookie from /login and send sid=abc back on /me;
        // null parameters are accepted.
        assertTrue(HttpRequestFactory.getCookieHandler() instanceof XhrWebkitCookieManager);
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "sid=abc; Path=/").setBody("1"));
        server.enqueue(new MockResponse().setBody("2"));
        HttpRequestFactory.create().get(url("/login"), null);
        server.takeRequest();
        HttpRequestFactory.create().get(url("/me"), null);
        assertEquals("sid=abc", server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void withoutPermissionNothingIsSent() throws Exception {
        // Denying the permission and rerunning Upload.permission flips sPermission to "false".
        // After that, both get and post must return null, and the server must see no request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.INTERNET);
        Upload.permission(RuntimeEnvironment.getApplication());
        assertEquals("false", HttpRequestFactory.sPermission);
        assertNull(HttpRequestFactory.create().get(url("/x"), null));
        assertNull(HttpRequestFactory.create().post(new TType<String>() {
        }, url("/x"), params("a", "b")));
        assertEquals(0, server.getRequestCount());
    }
}
