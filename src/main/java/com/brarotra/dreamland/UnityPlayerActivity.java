/*
 * Hosts the Unity player as the activity's whole content view and passes every lifecycle step to
 * ActivityEventBinder after the framework's own handling. Activity results always go to
 * ActivityEventBinder and GooglePlusBridge, and go to ImageBridge only for its own request code.
 * Permission answers resume the album or save action that asked for them, or show a localized
 * toast when refused.
 */
package com.brarotra.dreamland;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brarotra.ActivityEventBinder;
import com.brarotra.CommonDefine;
import com.brarotra.GooglePlusBridge;
import com.brarotra.image.ImageBridge;
import com.brarotra.image.ImageWriteBridge;
import com.unity3d.player.UnityPlayer;

/**
 * The game's launcher activity: shows the Unity player and forwards its lifecycle, activity
 * results and permission results to the bridges.
 */
public class UnityPlayerActivity extends Activity {
    /**
     * Request code for the notification prompt; onRequestPermissionsResult has no branch for it,
     * so the user's answer starts nothing.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 1113;

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before ActivityEventBinder.onCreate runs, so the player already exists at that
        // point.
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        ActivityEventBinder.onCreate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this one rather than the launch
        // intent.
        setIntent(intent);
        ActivityEventBinder.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityEventBinder.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityEventBinder.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityEventBinder.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityEventBinder.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityEventBinder.onActivityResult(requestCode, resultCode, data);
        // Called for every result, whatever its request code.
        GooglePlusBridge.handleActivityResult(requestCode, resultCode, data);
        // ImageBridge is given only the result code and data, so it is reached only for its own
        // request code.
        if (requestCode == ImageBridge.ImageChoose_request) {
            ImageBridge.handleActivityResult(resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, counts as refused; only the
        // first permission is looked at.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // Album access and saving use separate request codes, so each answer resumes the right
        // action.
        if (requestCode == CommonDefine.PERMISSION_REQUEST) {
            if (granted) {
                ImageBridge.openAlbum();
            } else {
                showToast("no_perm_img");
            }
        } else if (requestCode == CommonDefine.WRITE_PERMISSION_REQUEST) {
            if (granted) {
                ImageWriteBridge.SaveToDicm();
            } else {
                showToast("need_save_perm");
            }
        }
    }

    private void showToast(String name) {
        // The message is looked up by resource name at runtime, so the name must match a string
        // resource in this app's package.
        Toast.makeText(this, getResources().getIdentifier(name, "string", getPackageName()), Toast.LENGTH_LONG).show();
    }

    /**
     * Android 13 (API 33) made notifications a runtime permission; older versions hold it already.
     */
    public void checkNotificationPermission() {
        // The version test runs first, so below API 33 no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
        }
    }
}
