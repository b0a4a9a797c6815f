package net.garrimex.common;

/**
 * Full URLs whose request bodies are sent unencoded; the caller sets them, none by default.
 */
public class ApiEndpoints {
    /**
     * Static fields, so a value the caller sets holds for the whole process.
     */
    public static String WHITELIST_1 = "";
    public static String WHITELIST_2 = "";
    public static String WHITELIST_3 = "";
    public static String WHITELIST_4 = "";
    public static String WHITELIST_5 = "";
}
