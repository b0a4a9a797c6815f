/*
 * OkHttp interceptor that replaces POST request bodies with an encoded form unless encryption is
 * switched off or the URL is whitelisted. The body is read, passed through CodecUtil.encode and
 * resent with HttpConfig.MEDIA_OBJECT_STREAM as its type. Other methods pass through unchanged.
 * AppConfig.skipEncryption is the same flag that decides the X-EV header in HeaderInterceptor.
 */
package net.garrimex.core.net.http.interceptor;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.garrimex.common.ApiEndpoints;
import net.garrimex.common.AppConfig;
import net.garrimex.core.net.http.support.HttpMessageUtil;
import net.garrimex.core.net.http.support.codec.CodecUtil;
import net.garrimex.core.net.http.config.HttpConfig;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class EncodeBodyInterceptor implements Interceptor {

    /**
     * URLs whose request bodies are sent without encoding.
     */
    private boolean isWhitelisted(String pathUrl) {
        // Matches the whole URL string, trimmed, by exact equality, so a URL with a query string
        // or extra path segment only matches if that exact string is listed.
        List<String> whitelist = Arrays.asList(
                ApiEndpoints.WHITELIST_1,
                ApiEndpoints.WHITELIST_2,
                ApiEndpoints.WHITELIST_3,
                ApiEndpoints.WHITELIST_4,
                ApiEndpoints.WHITELIST_5);
        return whitelist.contains(pathUrl.trim());
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (isWhitelisted(request.url().toString()) || AppConfig.skipEncryption) {
            return chain.proceed(request);
        }

        if ("POST".equals(request.method())) {
            byte[] requestBodyBytes = CodecUtil.encode(HttpMessageUtil.readRequestBody(request));
            RequestBody encodeRequestBody = RequestBody.create(HttpConfig.MEDIA_OBJECT_STREAM, requestBodyBytes);
            Request newRequest = request.newBuilder().post(encodeRequestBody).build();
            return chain.proceed(newRequest);
        } else {
            return chain.proceed(request);
        }
    }

}
