/*
 * Decorates OkHttp bodies so byte counts reach a ProgressListener as (bytes so far, total, done).
 * Uploads go through a RequestBody whose writeTo passes bytes through a counting ForwardingSink.
 * Downloads go through a network interceptor that swaps each response body for one that reads
 * through a counting ForwardingSource.
 */
package com.zaldeto.httprequest.okhttp;

import com.zaldeto.httprequest.ProgressListener;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSink;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Reports the bytes of a request body as they are sent and of a response body as they are read.
 */
public class ProgressHelper {

    /**
     * A client like the given one whose response bodies report their progress to the listener.
     */
    public static OkHttpClient addProgressResponseListener(OkHttpClient client, final ProgressListener listener) {
        // Added on a derived builder, so the given client is left as it was. As a network
        // interceptor it sits below OkHttp's transparent gzip handling, so the counted bytes are
        // those on the wire.
        return client.newBuilder().addNetworkInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            return response.newBuilder().body(new ProgressResponseBody(response.body(), listener)).build();
        }).build();
    }

    /**
     * The given body, reporting its progress to the listener while it is written.
     */
    public static RequestBody addProgressRequestListener(final RequestBody body, final ProgressListener listener) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Read once before writing; it is -1 when the wrapped body cannot tell its length.
                final long total = contentLength();
                BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                    long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        written += byteCount;
                        // For a 1000-byte body written as 512 then 488 bytes, this reports (512,
                        // 1000, false) and then (1000, 1000, true).
                        listener.onProgress(written, total, written == total);
                    }
                });
                body.writeTo(counting);
                // The counting sink is buffered, so without this flush its last bytes would stay
                // in the buffer and the final progress call would not happen.
                counting.flush();
            }
        };
    }

    private static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody body;
        private final BufferedSource source;

        ProgressResponseBody(final ResponseBody body, final ProgressListener listener) {
            this.body = body;
            this.source = Okio.buffer(new ForwardingSource(body.source()) {
                long read;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long n = super.read(sink, byteCount);
                    // -1 marks the end of the stream and adds nothing, so the count never goes
                    // down.
                    read += n != -1 ? n : 0;
                    // done is true only on the read that returns -1, which comes one call after
                    // the last data chunk.
                    listener.onProgress(read, body.contentLength(), n == -1);
                    return n;
                }
            });
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            return source;
        }
    }
}
