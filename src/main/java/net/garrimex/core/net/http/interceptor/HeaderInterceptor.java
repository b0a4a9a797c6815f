/*
 * Adds fixed headers to each outgoing request: X-EV unless encryption is skipped, a bearer token
 * and X-AV when SessionHolder holds a non-empty access token, and sdkversion and appId in every
 * case.
 */
package net.garrimex.core.net.http.interceptor;

import android.text.TextUtils;

import java.io.IOException;

import net.garrimex.common.AppConfig;
import net.garrimex.common.SessionHolder;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Header Interceptor
 */
public final class HeaderInterceptor implements Interceptor {

    public HeaderInterceptor() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // addHeader appends, so a header already on the request with the same name is kept
        // alongside the new one.
        Request.Builder builder = chain.request().newBuilder();

        if (!AppConfig.skipEncryption)
            builder.addHeader("X-EV", "1.0");

        //add access token when a session is present
        if (!TextUtils.isEmpty(SessionHolder.accessToken)) {
            builder.addHeader("authentication", String.format("Bearer %s", SessionHolder.accessToken));
            builder.addHeader("X-AV", "1.0");
        }
        builder.addHeader("sdkversion", "5.3.4")
                .addHeader("appId", AppConfig.appId);
        return chain.proceed(builder.build());
    }
}
