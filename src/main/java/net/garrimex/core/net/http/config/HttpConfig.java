/*
 * Shares one parsed OkHttp media type for raw binary content.
 */
package net.garrimex.core.net.http.config;

import okhttp3.MediaType;

public class HttpConfig {
    public static final MediaType MEDIA_OBJECT_STREAM = MediaType.parse("application/octet-stream");
}
