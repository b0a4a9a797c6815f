/*
 * Checks Utility's static helpers, which take text as UTF-16BE bytes. Sharing starts a chooser
 * titled with the app_name string, wrapping a text/plain SEND intent that carries the subject and
 * text; empty text starts nothing. Clipboard text is decoded before it is stored.
 * convertBytesToString turns empty input into null. bmpToByteArray returns JPEG bytes and recycles
 * the bitmap when asked to. Native graphics mode is used so compressing the bitmap gives real JPEG
 * bytes.
 */
package com.brarotra.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brarotra.dreamland.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.Charset;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilityTest {
    private UnityPlayerActivity activity;

    @Before
    public void setUp() {
        // The helpers take no context, yet their effects appear on this activity, so it must be
        // live first.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /**
     * Encodes text the way the helpers decode it: for example, "A" becomes the bytes 0x00 0x41.
     */
    private static byte[] utf16(String text) {
        return text.getBytes(Charset.forName("UTF-16BE"));
    }

    @Test
    public void shareOffersTheTextInAChooserTitledWithTheAppName() {
        Utility.shareContent(utf16("Subject"), utf16("Come and play"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(activity.getResources().getIdentifier("app_name", "string",
                activity.getPackageName())), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Come and play", send.getStringExtra(Intent.EXTRA_TEXT));

        // With an empty text array no activity is started, so the next started activity is null.
        Utility.shareContent(utf16("Subject"), new byte[0]);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void clipboardGetsTheDecodedText() {
        Utility.setClipboardContent(utf16("Copied"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's first item holds the decoded string, not the raw bytes.
        assertEquals("Copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void bytesAreReadAsUtf16BeAndEmptyGivesNull() {
        // 0x00 0x41 read as UTF-16BE is the single code unit U+0041, which is "A".
        assertEquals("A", Utility.convertBytesToString(new byte[]{0x00, 0x41}));
        assertNull(Utility.convertBytesToString(new byte[0]));
    }

    @Test
    public void bitmapBecomesJpegBytesAndIsRecycled() {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // true asks for the bitmap to be recycled, and 90 is the JPEG quality.
        byte[] jpeg = Utility.bmpToByteArray(bitmap, true, 90);
        // Every JPEG stream begins with the start-of-image marker FF D8.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertTrue(bitmap.isRecycled());
    }
}
