package net.garrimex.common;

/**
 * The signed-in session; accessToken stays empty until the caller sets it.
 */
public class SessionHolder {
    /**
     * Starts as null, not an empty string, until the caller sets it.
     */
    public static String accessToken;
}
