/*
 * Tests FileUploader.uploadFile, which sends a local file as a multipart POST to the storage
 * upload endpoint and reports through FileUploadCallback. An existing file is answered on a
 * background thread, so the test waits on the shared `results` list. A missing file fails before
 * any request is sent.
 */
package com.peldelia.manage.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peldelia.manage.Waits;
import com.peldelia.manage.bean.UpFileBean;
import com.peldelia.manage.config.InterfaceConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class FileUploaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final MockWebServer server = new MockWebServer();
    /**
     * Holds the HttpResult on success or the error message on failure, so the element's type shows
     * which callback fired.
     */
    private final List<Object> results = new ArrayList<>();
    private final FileUploader.FileUploadCallback callback = new FileUploader.FileUploadCallback() {
        @Override
        public void onSuccess(HttpResult<UpFileBean> result) {
            results.add(result);
        }

        @Override
        public void onFailure(String errorMessage) {
            results.add(errorMessage);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Binds to a free loopback port and points the app's HOST at it.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        InterfaceConfig.setHOST("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void uploadsTheFileAsPartFile() throws Exception {
        File file = folder.newFile("talk.mp3");
        Files.write(file.toPath(), "mp3-bytes".getBytes());
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{\"url\":\"http://files/talk.mp3\"}}"));
        FileUploader.uploadFile(file.getAbsolutePath(), callback);
        // Polls while pumping the main looper, because the answer arrives off the test thread.
        Waits.until(() -> !results.isEmpty());

        @SuppressWarnings("unchecked")
        HttpResult<UpFileBean> result = (HttpResult<UpFileBean>) results.get(0);
        assertTrue(result.isSucceed());
        assertEquals("http://files/talk.mp3", result.getData().getUrl());
        RecordedRequest request = server.takeRequest();
        assertEquals("/api/v1/storage/file/upload", request.getPath());
        String body = request.getBody().readUtf8();
        // The part must be named "file", carry the file's own name, and contain its raw bytes.
        assertTrue(body, body.contains("name=\"file\"; filename=\"talk.mp3\"") && body.contains("mp3-bytes"));
    }

    @Test
    public void missingFileFailsWithoutRequest() {
        FileUploader.uploadFile(new File(folder.getRoot(), "none.mp3").getAbsolutePath(), callback);
        // The failure is already recorded when uploadFile returns, so no waiting is needed, and
        // the server sees no request.
        assertEquals(1, results.size());
        assertTrue(((String) results.get(0)).startsWith("File does not exist"));
        assertEquals(0, server.getRequestCount());
    }
}
