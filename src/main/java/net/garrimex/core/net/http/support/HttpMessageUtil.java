package net.garrimex.core.net.http.support;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

public class HttpMessageUtil {

    /**
     * The body's bytes, empty when the request has none.
     */
    public static byte[] readRequestBody(Request request) throws IOException {
        Buffer buffer = new Buffer();
        if (request.body() != null) {
            request.body().writeTo(buffer);
        }
        return buffer.readByteArray();
    }

    /**
     * Read from a peeked copy, so the caller can still read the response.
     */
    public static String readResponseBody(Response response) throws IOException {
        // The whole body is buffered in memory, whatever its size.
        return response.peekBody(Long.MAX_VALUE).string();
    }

    /**
     * HeaderInterceptor adds "X-EV" to every request whose body is encoded.
     */
    public static boolean isRequestEncoded(Request request) {
        // Only the header's presence counts; its value is never checked.
        return request.header("X-EV") != null;
    }

    public static boolean isResponseEncoded(Response response) {
        return response.header("X-EV") != null;
    }

    public static boolean isResponseJson(Response response) {
        MediaType mediaType = response.body() == null ? null : response.body().contentType();
        // Only an exact "json" subtype matches, so "application/problem+json" is not taken as
        // JSON.
        return mediaType != null && "json".equals(mediaType.subtype());
    }
}
