/*
 * Static helpers that a Unity game calls: share text through a chooser, copy text to the
 * clipboard, restart the app, compress a bitmap to JPEG bytes and ask the Unity activity to check
 * notification permission. Text arrives as byte arrays and goes through convertBytesToString
 * before use. The sharing and clipboard helpers post their work to the UI thread of
 * UnityPlayer.currentActivity.
 */
package com.brarotra.platform;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brarotra.dreamland.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class Utility {
    /**
     * Does nothing when content is null or empty; a null or empty subject is passed on as a null
     * subject extra.
     */
    public static void shareContent(final byte[] subject, final byte[] content) {
        if ((content == null) || (content.length <= 0)) {
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read again inside run, since the current activity may have changed after the
                // task was posted.
                final Activity activity = UnityPlayer.currentActivity;
                if (activity == null) {
                    return;
                }
                // Any failure is swallowed and no chooser appears, for example when getIdentifier
                // returns 0 because no app_name string exists and getString then throws.
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, convertBytesToString(subject));
                    intent.putExtra(Intent.EXTRA_TEXT, convertBytesToString(content));
                    activity.startActivity(Intent.createChooser(
                            intent,
                            activity.getString(activity
                                    .getResources().getIdentifier(
                                            "app_name", "string",
                                            activity.getPackageName()))));
                } catch (Exception e) {
                }
            }
        });
    }

    public static void setClipboardContent(final byte[] content) {
        if ((content == null) || (content.length <= 0)) {
            return;
        }

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                final String contentText = convertBytesToString(content);
                final ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(null,
                        contentText));
            }
        });
    }

    /**
     * Decodes as UTF-16BE, two bytes per character, so {0x00, 0x41} gives "A". Returns null for
     * null or empty input, and uses the platform default charset only if UTF-16BE is unsupported.
     */
    public static String convertBytesToString(byte[] bytes) {
        String result = null;
        if ((bytes != null) && (bytes.length > 0)) {
            if (Charset.isSupported("UTF-16BE")) {
                result = new String(bytes, Charset.forName("UTF-16BE"));
            } else {
                result = new String(bytes);
            }
        }
        return result;

    }

    public static void restartApp(Context context) {
        System.out.println("RestartApp~");
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The launch intent is started before the process is killed, so the system brings up a new
        // task in a fresh process.
        context.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Compresses to JPEG at the given quality (0 to 100 for Bitmap.compress). With needRecycle
     * set, the bitmap is recycled after compressing and must not be used by the caller afterwards.
     */
    public static byte[] bmpToByteArray(Bitmap bm, boolean needRecycle, int quality) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, quality, output);
        if (needRecycle) {
            bm.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Requires the current Unity activity to be a UnityPlayerActivity, otherwise the cast throws.
     */
    public static void RequestNotificationPermission() {
        ((UnityPlayerActivity) UnityPlayer.currentActivity).checkNotificationPermission();
    }
}
