/*
 * Lets the Unity side pick an image from the device gallery and get back a file path as a Unity
 * message. getLocalImagePath stores the target object, the method and a root folder in static
 * fields. Then, on the UI thread, it either opens the picker or requests the read permission.
 * handleActivityResult takes the picker's result, resolves a path and sends it to the stored
 * target, with an empty string meaning cancel or failure. Because the target lives in static
 * fields, a second request made before the first reply arrives redirects that reply.
 */
package com.brarotra.image;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brarotra.CommonDefine;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageBridge {
    /**
     * Request code passed to startActivityForResult, so the picker's result can be told apart from
     * others.
     */
    public static final int ImageChoose_request = 30000;
    private static String U3DNotifyClass;
    private static String U3DNotifyMethod;
    private static String RootPath;
    /**
     * Intent extra key under which ImageChooserActivity returns the chosen path.
     */
    public static String ImagePath = "path";

    /**
     * True from the permission request until openAlbum runs.
     */
    public static Boolean isRequestPermission = false;

    public static void getLocalImagePath(String u3dNotifyClass, String u3dNotifyMethod, String rootPath) {
        U3DNotifyClass = u3dNotifyClass;
        U3DNotifyMethod = u3dNotifyMethod;
        RootPath = rootPath;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Android 13 and later use READ_MEDIA_IMAGES in place of the broad storage read
                // permission, so the permission asked for depends on the API level.
                String permission = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    ? Manifest.permission.READ_MEDIA_IMAGES
                    : Manifest.permission.READ_EXTERNAL_STORAGE;

                if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permission) == PackageManager.PERMISSION_GRANTED) {
                    openAlbum();
                } else {
                    isRequestPermission = true;
                    // Uses the shared request code from CommonDefine; this branch does not open
                    // the album.
                    ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{permission}, CommonDefine.PERMISSION_REQUEST);
                }
            }
        });
    }

    /**
     * Looks up a string resource by name at run time; getIdentifier returns 0 when no such
     * resource exists.
     */
    private static int getStringResource(String aString) {
    return UnityPlayer.currentActivity.getResources().getIdentifier(aString, "string", UnityPlayer.currentActivity.getPackageName());
}

    /**
     * The positive button opens this app's system settings page, where the user can grant the
     * missing permission.
     */
    private static void showWaringDialog() {
        new AlertDialog.Builder(UnityPlayer.currentActivity).setTitle("") // 设置对话框标题
            .setMessage(getStringResource("no_perm_img"))
            .setPositiveButton("Setting", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null);
                    intent.setData(uri);
                    UnityPlayer.currentActivity.startActivity(intent);
                }
            }).show(); // 显示对话框
    }

    /**
     * Asks the media scanner to index the file so that it shows up in gallery apps.
     */
    public static void scanFile(final String filePath) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(Uri.fromFile(new File(filePath)));
                UnityPlayer.currentActivity.sendBroadcast(scanIntent);
            }
        });
    }

    /**
     * Launches the system picker over external images; the choice comes back as a content URI in
     * the result intent.
     */
    public static void openAlbum() {
        isRequestPermission = false;
        Intent in = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        UnityPlayer.currentActivity.startActivityForResult(in, ImageChoose_request);
    }

    /**
     * Decodes the full image through a read-only descriptor. Any exception, including a URI that
     * cannot be opened, yields null.
     */
    private static Bitmap getBitmapFromUri(Uri uri) {
        try {
            ParcelFileDescriptor parcelFileDescriptor = UnityPlayer.currentActivity.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();
            return image;
        } catch (Exception e) {
            System.out.println("[getBitmapFromUri] error");
            return null;
        }
    }

    /**
     * Builds the reply path one of two ways. On Android 10 only, where scoped storage limits
     * direct file access, it copies the picked image as a PNG into RootPath. On every other
     * version, it reads the DATA column for the URI. Example: on Android 10, a pick at millisecond
     * time 12345 is written to RootPath/wao_12345.png.
     */
    public static void handleActivityResult(int resultCode, Intent data) {
        String picturePath;

        if (resultCode == Activity.RESULT_OK && null != data) {
            Uri selectedImage = data.getData();

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                picturePath = RootPath + "/wao_" + System.currentTimeMillis() + ".png";
                System.out.println("image path 2: " + picturePath);
                
                Bitmap bitmap = getBitmapFromUri(selectedImage);
                BufferedOutputStream bos;
                try {
                    bos = new BufferedOutputStream(new FileOutputStream(picturePath));
                    // A null bitmap or a failed compress empties the path; the stream is still
                    // flushed and closed afterwards.
                    if (bitmap == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)) {
                        picturePath = "";
                    }
                    bos.flush();
                    bos.close();
                } catch (FileNotFoundException e) {
                    System.out.println("image error: " + e.toString());
                    picturePath = "";
                } catch (IOException e) {
                    System.out.println("image error: " + e.toString());
                    picturePath = "";
                }

            } else {
                // For media store rows, DATA holds the absolute file path.
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                // Get the cursor
                Cursor cursor = UnityPlayer.currentActivity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                // The path stays empty when the cursor is null or has no rows.
                picturePath = "";
                if (cursor != null) {
                    // Move to first row
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        picturePath = cursor.getString(columnIndex);
                    }
                    cursor.close();
                }
    
                System.out.println("image path: " + picturePath);
            }
			
			// Empty when the image could not be read or written.
			UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, picturePath); 
        } else {
            // A cancelled pick or missing result data also sends an empty path.
            UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, "");
		}
    }

     /**
      * Finishes the activity, kills this process and exits the VM, so no code after this call
      * runs.
      */
     public static void ExitGame(){
        UnityPlayer.currentActivity.finish();
        Process.killProcess(Process.myPid());
        System.exit(0);
    }
}
