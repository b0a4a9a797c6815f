/*
 * Works like ImageBridge, but for a write flow. getLocalImagePath stores the Unity target and the
 * root folder, then checks the external-storage write permission on the UI thread. When the
 * permission is granted, SaveToDicm runs at once and replies to the stored target with an empty
 * string. Otherwise it sets isRequestPermission and requests the permission with
 * CommonDefine.WRITE_PERMISSION_REQUEST.
 */
package com.brarotra.image;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brarotra.CommonDefine;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class ImageWriteBridge {
    /**
     * Differs in value from ImageBridge.ImageChoose_request.
     */
    public static final int DICM_WRITE_PERMISSION_REQUEST = 50000;
    private static String U3DNotifyClass;
    private static String U3DNotifyMethod;
    private static String RootPath;
    public static String ImagePath = "path";

    public static Boolean isRequestPermission = false;

    public static void getLocalImagePath(String u3dNotifyClass, String u3dNotifyMethod, String rootPath) {
        U3DNotifyClass = u3dNotifyClass;
        U3DNotifyMethod = u3dNotifyMethod;
        RootPath = rootPath;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permission) == PackageManager.PERMISSION_GRANTED) {
                    SaveToDicm();
                } else {
                    isRequestPermission = true;
                    ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{permission}, CommonDefine.WRITE_PERMISSION_REQUEST);
                }
            }
        });
    }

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
     * Clears the pending-permission flag and sends an empty message to the stored target, so
     * getLocalImagePath must have set that target first.
     */
    public static void SaveToDicm() {
        System.out.println("SaveToDicm=================");
        isRequestPermission = false;
        UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, "");
    }

     /**
      * Ends the activity, then the process, then the VM, so nothing after this call runs.
      */
     public static void ExitGame(){
        UnityPlayer.currentActivity.finish();
        Process.killProcess(Process.myPid());
        System.exit(0);
    }
}
