/*
 * Runs each OkHttp interceptor against a MockWebServer and checks the request that arrives.
 * HeaderInterceptor adds a Bearer "authentication" header from SessionHolder.accessToken. It adds
 * X-AV and X-EV unless encryption is skipped, and always adds sdkversion and appId.
 * EncodeBodyInterceptor turns a POST's JSON into an octet-stream that CodecUtil.decode reverses,
 * except for a whitelisted URL, when encryption is skipped, or for a GET. LogInterceptor writes
 * one "GarriMex" entry per call, with the token masked. AppConfig, SessionHolder and ApiEndpoints
 * are static and shared, so setUp resets them before each test.
 */
package net.garrimex.core.net.http.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.garrimex.common.ApiEndpoints;
import net.garrimex.common.AppConfig;
import net.garrimex.common.SessionHolder;
import net.garrimex.core.net.http.support.codec.CodecUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class InterceptorsTest {
    /**
     * The request body used throughout; it is compared against both the decoded and the unencoded
     * bodies.
     */
    private static final String JSON = "{\"name\":\"player\"}";
    /**
     * One server per test instance, started in setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        AppConfig.appId = "app-7";
        AppConfig.skipEncryption = false;
        // The tests change these statics, and the values would otherwise carry over into the next
        // test.
        SessionHolder.accessToken = null;
        ApiEndpoints.WHITELIST_1 = "";
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Response call(Interceptor interceptor, Request request) throws Exception {
        // Queues exactly one response per call, so each call uses up one queued response and
        // produces one recorded request.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"ok\":true}"));
        // A new client holding only the given interceptor, so each assertion reflects that
        // interceptor alone.
        return new OkHttpClient.Builder().addInterceptor(interceptor).build().newCall(request).execute();
    }

    private Request post(String path) {
        // In OkHttp 3, creating a body from a String whose media type has no charset appends ";
        // charset=utf-8", which explains the Content-Type header expected when the body is left
        // alone.
        return new Request.Builder().url(server.url(path))
                .post(RequestBody.create(MediaType.parse("application/json"), JSON)).build();
    }

    @Test
    public void headersFollowTheSessionAndEncryption() throws Exception {
        SessionHolder.accessToken = "token-1";
        // Closing the response frees its connection; only the recorded request is inspected.
        call(new HeaderInterceptor(), post("/user")).close();
        // takeRequest returns recorded requests in the order they arrived, one per call.
        RecordedRequest signedIn = server.takeRequest();
        assertEquals("Bearer token-1", signedIn.getHeader("authentication"));
        assertEquals("1.0", signedIn.getHeader("X-AV"));
        assertEquals("1.0", signedIn.getHeader("X-EV"));
        assertEquals("5.3.4", signedIn.getHeader("sdkversion"));
        assertEquals("app-7", signedIn.getHeader("appId"));

        SessionHolder.accessToken = null;
        AppConfig.skipEncryption = true;
        // With no token and encryption skipped, the authentication, X-AV and X-EV headers are all
        // missing.
        call(new HeaderInterceptor(), post("/user")).close();
        RecordedRequest anonymous = server.takeRequest();
        assertNull(anonymous.getHeader("authentication"));
        assertNull(anonymous.getHeader("X-AV"));
        assertNull(anonymous.getHeader("X-EV"));
    }

    @Test
    public void postBodiesAreEncodedAsAnObjectStream() throws Exception {
        call(new EncodeBodyInterceptor(), post("/user")).close();
        RecordedRequest encoded = server.takeRequest();
        assertEquals("application/octet-stream", encoded.getHeader("Content-Type"));
        // Decoding the octet-stream body gives back exactly the original JSON.
        assertEquals(JSON, CodecUtil.decode(encoded.getBody().readByteArray()));
    }

    @Test
    public void whitelistSkipAndGetLeaveTheBodyAsItIs() throws Exception {
        // The whitelist entry is the full URL of "/open" on this server, so only that URL matches
        // it.
        ApiEndpoints.WHITELIST_1 = server.url("/open").toString();
        call(new EncodeBodyInterceptor(), post("/open")).close();
        RecordedRequest whitelisted = server.takeRequest();
        assertEquals("application/json; charset=utf-8", whitelisted.getHeader("Content-Type"));
        assertEquals(JSON, whitelisted.getBody().readUtf8());

        AppConfig.skipEncryption = true;
        call(new EncodeBodyInterceptor(), post("/user")).close();
        // Skipping encryption leaves a body that is not whitelisted as plain JSON as well.
        assertEquals(JSON, server.takeRequest().getBody().readUtf8());

        AppConfig.skipEncryption = false;
        // A GET has no body, and the interceptor is expected to send it still without one.
        call(new EncodeBodyInterceptor(), new Request.Builder().url(server.url("/user")).build()).close();
        RecordedRequest get = server.takeRequest();
        assertEquals("GET", get.getMethod());
        assertEquals(0, get.getBodySize());
    }

    @Test
    public void eachCallIsLoggedOnceWithTheTokenMasked() throws Exception {
        SessionHolder.accessToken = "secret-token";
        // The header, encode and log interceptors run in the order they are added here, so the log
        // interceptor comes last.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HeaderInterceptor())
                .addInterceptor(new EncodeBodyInterceptor())
                .addInterceptor(new LogInterceptor())
                .build();
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"ok\":true}"));
        Response response = client.newCall(post("/user")).execute();
        assertEquals("{\"ok\":true}", response.body().string());

        List<ShadowLog.LogItem> entries = ShadowLog.getLogsForTag("GarriMex");
        // One call gives one entry. It holds the URL, the request JSON despite the encoding step
        // before logging, "Bearer ***" in place of the token, and the response body.
        assertEquals(1, entries.size());
        String entry = entries.get(0).msg;
        assertTrue(entry, entry.contains(server.url("/user").toString()));
        assertTrue(entry, entry.contains("request: " + JSON));
        assertTrue(entry, entry.contains("Bearer ***") && !entry.contains("secret-token"));
        assertTrue(entry, entry.contains("response: {\"ok\":true}"));

        // A GET for "/art/cover.png" adds no entry, so the count stays at 1.
        call(new LogInterceptor(), new Request.Builder().url(server.url("/art/cover.png")).build()).close();
        assertEquals(1, ShadowLog.getLogsForTag("GarriMex").size());
    }
}
