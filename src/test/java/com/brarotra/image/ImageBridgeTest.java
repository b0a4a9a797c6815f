/*
 * Tests ImageBridge's picking flow and the smaller ImageWriteBridge. Without READ_MEDIA_IMAGES the
 * bridge requests it; with it, the bridge opens an ACTION_PICK picker for result. A picked content
 * URI is answered with the DATA column path served by PickedImages. On API 29 the picked file is
 * decoded and written again as a PNG under the root given to getLocalImagePath. A cancel, or a
 * pick that cannot be read, is answered with an empty message. Native graphics mode makes Bitmap
 * encoding and decoding produce real image bytes, which the API 29 and size checks depend on.
 */
package com.brarotra.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.brarotra.UnityMessages;
import com.brarotra.dreamland.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * NATIVE graphics mode is needed here because the tests compress and decode real bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageBridgeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UnityPlayerActivity activity;

    /** The media store's answer for a picked image: its file path in the DATA column. */
    public static class PickedImages extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Every query gets the same one-row, one-column cursor, whatever its URI, projection
            // or selection, so any URI under this provider's authority resolves to that one path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{"/storage/DCIM/cat.png"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // This and the methods below give empty answers; they exist only to satisfy the
            // abstract ContentProvider contract.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    /** Hands the picked file back to the bridge as Android 10 (API 29) would. */
    private static void pickOnApi29(File picked) {
        // Keeps the real SDK level so the finally block can put it back; otherwise every later
        // test in the run would see API 29.
        int sdk = Build.VERSION.SDK_INT;
        // Build.VERSION.SDK_INT is a final static field, so it can only be changed through
        // reflection.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            ImageBridge.handleActivityResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void pickerAsksForPermissionThenOpensForResult() {
        ImageBridge.getLocalImagePath("Gallery", "OnImage", "/root");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without the permission the bridge requests READ_MEDIA_IMAGES, and it must do so under
        // request code 1111.
        assertEquals(1111, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, request.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The same call made after the grant opens the picker instead, under
        // ImageBridge.ImageChoose_request.
        ImageBridge.getLocalImagePath("Gallery", "OnImage", "/root");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ImageBridge.ImageChoose_request, picker.requestCode);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
    }

    @Test
    public void pickedImageAnswersItsStoredPathAndCancelAnswersEmpty() {
        Robolectric.setupContentProvider(PickedImages.class, "picked");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Calling this first sets the game object and method, "Gallery" and "OnImage", that the
        // results below are answered to.
        ImageBridge.getLocalImagePath("Gallery", "OnImage", "/root");

        // At the runner's default SDK level, a content URI is answered with the path from the DATA
        // column.
        ImageBridge.handleActivityResult(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/images/1")));
        assertEquals("Gallery.OnImage: /storage/DCIM/cat.png", UnityMessages.all().get(0));

        ImageBridge.handleActivityResult(Activity.RESULT_CANCELED, null);
        // Messages build up in order within the test, so the cancel answer is the second entry.
        assertEquals("Gallery.OnImage: ", UnityMessages.all().get(1));
    }

    @Test
    public void onApi29ThePickedImageIsWrittenAsPngUnderTheRoot() throws Exception {
        File picked = folder.newFile("picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // Writes a 6 by 4 JPEG; the width of 6 is checked after the bridge has re-encoded it.
            Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Passing a real temporary folder as the root gives the bridge somewhere to write its PNG.
        File root = folder.newFolder("root");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ImageBridge.getLocalImagePath("Gallery", "OnImage", root.getAbsolutePath());

        pickOnApi29(picked);

        // Removes the 17-character "Gallery.OnImage: " prefix to leave only the path that was
        // sent.
        String path = UnityMessages.all().get(0).substring("Gallery.OnImage: ".length());
        // The output must sit directly under the root, named with a "wao_" prefix and a ".png"
        // suffix.
        assertTrue(path, path.startsWith(root.getAbsolutePath() + "/wao_") && path.endsWith(".png"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only the header is read, so the MIME type and size are
        // filled in without building pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        assertEquals("image/png", options.outMimeType);
        // A PNG that is 6 wide shows the JPEG was decoded and written again, not just copied under
        // a new name.
        assertEquals(6, options.outWidth);
    }

    @Test
    public void aPickThatCannotBeReadAnswersEmpty() throws Exception {
        // newFile creates an empty file, which cannot be decoded as an image.
        File notAnImage = folder.newFile("notes.txt");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ImageBridge.getLocalImagePath("Gallery", "OnImage", folder.newFolder("root").getAbsolutePath());

        // No provider is registered for "gone", so the lookup finds nothing and the game gets an
        // empty answer.
        ImageBridge.handleActivityResult(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gone/images/1")));
        assertEquals("Gallery.OnImage: ", UnityMessages.all().get(0));

        // On the API 29 path, decoding the empty text file fails, and this also gives an empty
        // answer.
        pickOnApi29(notAnImage);
        assertEquals("Gallery.OnImage: ", UnityMessages.all().get(1));
    }

    @Test
    public void writeBridgeAnswersEmptyOnceWritingIsAllowed() {
        // With write access already granted, the bridge answers straight away with an empty
        // message, and makes no permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageWriteBridge.getLocalImagePath("Gallery", "OnSave", "/root");
        assertEquals("Gallery.OnSave: ", UnityMessages.all().get(0));
    }

    @Test
    public void scanFileBroadcastsTheFile() {
        // Both bridges are expected to broadcast ACTION_MEDIA_SCANNER_SCAN_FILE with a file URI
        // made from the given path, in the order they are called.
        ImageBridge.scanFile("/storage/DCIM/cat.png");
        ImageWriteBridge.scanFile("/storage/DCIM/dog.png");
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        assertEquals("file:///storage/DCIM/cat.png", broadcasts.get(0).getDataString());
        assertEquals("file:///storage/DCIM/dog.png", broadcasts.get(1).getDataString());
    }
}
