package com.brarotra.dreamland;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brarotra.GoogleBridge;
import com.brarotra.GooglePlusBridge;
import com.brarotra.image.ImageBridge;
import com.brarotra.platform.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.Charset;

/**
 * The example: plays the Unity game's part. It starts the launcher activity as Android would, then
 * calls the bridges as the game's C# code does; each answer that the game would receive shows as
 * a "Unity" log line. Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * Runs whatever the last call posted to the main looper, so its answer is logged before the
     * next call starts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playTheGamesPart() {
        // Sends log lines, the "Unity" ones included, to standard output so a run shows them.
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        GoogleBridge.initSDK("Shop", "OnMessage");
        idle();
        GoogleBridge.setReferSource("campaign");
        idle();
        GoogleBridge.initProductList("gem,coin");
        idle();
        GoogleBridge.pay("inapp", "gem", "account", "profile");
        idle();
        GooglePlusBridge.initSDK("Account", "OnMessage");
        idle();
        GooglePlusBridge.login();
        idle();
        // Text crosses the bridge as UTF-16BE bytes; UtilityTest checks that decoding.
        Utility.setClipboardContent("Copied".getBytes(Charset.forName("UTF-16BE")));
        idle();
        ImageBridge.getLocalImagePath("Gallery", "OnImage", "/sdcard/Pictures");
        idle();
    }
}
