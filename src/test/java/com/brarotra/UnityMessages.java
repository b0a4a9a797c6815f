/*
 * Collects the log lines that Robolectric captured under tag "Unity", oldest first.
 */
package com.brarotra;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * What the game received: the messages that the Unity stand-in logs as "object.method: text".
 */
public final class UnityMessages {
    public static List<String> all() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    public static JSONObject json(int index) throws JSONException {
        String message = all().get(index);
        // Example: "Shop.OnMessage: {"act":4}" is cut after the first ": ", leaving {"act":4} to
        // parse.
        return new JSONObject(message.substring(message.indexOf(": ") + 2));
    }

    public static JSONObject lastJson() throws JSONException {
        // With no messages this asks for index -1 and throws.
        return json(all().size() - 1);
    }
}
