/*
 * OkHttp interceptor that logs each exchange after the response arrives, skipping static-file
 * paths. It reads the request body, tries to decode it with CodecUtil, reads the response body,
 * masks the authentication header and passes the URL with status markers, request body, headers
 * and response body to GarriMexLog.json. Logging errors are caught, and the same response object
 * is returned to the chain.
 */
package net.garrimex.core.net.http.interceptor;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.garrimex.core.net.http.support.HttpMessageUtil;
import net.garrimex.core.net.http.support.codec.CodecUtil;
import net.garrimex.core.net.json.JsonHelper;
import net.garrimex.utils.GarriMexLog;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class LogInterceptor implements Interceptor {

    public LogInterceptor() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The request proceeds first, so logging cannot alter the outgoing call; an exception
        // thrown by proceed itself still propagates.
        Response response = chain.proceed(request);
        try {
            String requestPath = getRequestPath(request.url());

            if (TextUtils.isEmpty(requestPath) || shouldSkipLog(requestPath))
                return response;

            String requestBody = "";
            MediaType mediaType;
            // Multipart bodies are skipped by testing whether the subtype is a substring of
            // "multipart/form-data", so a subtype of "form-data" is skipped while "json" is
            // logged.
            if ("POST".equals(request.method())
                    && request.body() != null
                    && (mediaType = request.body().contentType()) != null
                    && !"multipart/form-data".contains(mediaType.subtype())) {

                byte[] requestBodyBytes = HttpMessageUtil.readRequestBody(request);
                requestBody = CodecUtil.decode(requestBodyBytes);
                // If the decoded text gives neither a non-empty JSON object nor a non-empty array
                // from JsonHelper, the raw bytes are logged as a platform-default string instead.
                if (JsonHelper.getJsonObject(requestBody).length() == 0 && JsonHelper.getJsonArray(requestBody).length() == 0) {
                    requestBody = new String(requestBodyBytes);

                }
            }

            String responseBody = HttpMessageUtil.readResponseBody(response);

            StringBuilder sb = new StringBuilder();
            sb.append(String.format("%s %s", getStatusFlags(request, response), request.url()));


            JSONObject headers = JsonHelper.getJsonObject();
            for (int i = 0; i < request.headers().names().size(); i++) {
                String key = request.headers().name(i);
                String value = request.header(key);
                // keep the access token out of the log
                if ("authentication".equalsIgnoreCase(key)) {
                    value = "Bearer ***";
                }
                JsonHelper.put(headers, key, value);
            }

            GarriMexLog.json(sb.toString(), requestBody, headers.toString(), responseBody);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    private String getRequestPath(HttpUrl url) {
        String hostUrl = url.scheme() + "://" + url.host();
        String path = url.toString().replace(hostUrl, "");

        if (path.contains("?")) {
            path = " " + path.substring(0, path.indexOf("?"));
        } else {
            if (shouldSkipLog(path)) {
                path = "";
            }
        }
        return path;
    }

    private String getStatusFlags(Request request, Response response) {
        // Each marker reports one check (response encoded, request encoded, response is JSON),
        // using one symbol for true and another for false.
        String responseFlag = HttpMessageUtil.isResponseEncoded(response) ? "\uD83D\uDE80" : "❗";
        String requestFlag = HttpMessageUtil.isRequestEncoded(request) ? "\uD83D\uDE80" : "❗";
        String jsonFlag = HttpMessageUtil.isResponseJson(response) ? "\uD83D\uDE80" : "❗";
        return String.format("%s%s%s", responseFlag, requestFlag, jsonFlag);
    }

    private boolean shouldSkipLog(String requestPath) {
        String path = requestPath.trim();
        List<String> excludeList = Arrays.asList(
        );
        for (String exclude : excludeList) {
            if (exclude.contains(path)) {
                return true;
            }
        }
        // Matches paths ending in a static-file extension such as /img/a.png; trimming first lets
        // the space-prefixed paths from getRequestPath match too.
        Pattern pattern = Pattern.compile(".*\\.(json|aiml|ini|jpg|jpeg|png|mp4)$");
        return pattern.matcher(path).matches();
    }

}
