package net.garrimex.common;

/**
 * Settings of the calling app, set before its first request.
 */
public class AppConfig {
    /**
     * Empty until the caller sets it; one value for the whole process.
     */
    public static String appId = "";
    /**
     * When true, bodies go out as they are and no "X-EV" header is sent.
     */
    public static boolean skipEncryption = false;
}
