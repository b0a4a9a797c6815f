/*
 * Static activity-lifecycle hooks that pass a few events on to the Google bridges. Destroy tears
 * down billing, resume restarts or refreshes it, and a new intent is handed to the messaging
 * forwarding service. The other hooks do nothing.
 */
package com.brarotra;

import android.content.Intent;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;

public class ActivityEventBinder {
    public static void onCreate() { }

    public static void onDestroy() {
        GoogleBridge.quit();
    }

    public static void onResume() {
        GoogleBridge.OnResume();
    }

    public static void onPause() {

    }

    public static void onStop() {

    }

    public static void onNewIntent(Intent intent) {
        // Rebuilds the incoming intent as a RECEIVE-action intent for the message forwarding
        // service, carrying over its extras and data, with the current Unity activity as context.
        Intent messageForwardingIntent = new Intent(UnityPlayer.currentActivity, MessageForwardingService.class);
        messageForwardingIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
        messageForwardingIntent.putExtras(intent);
        messageForwardingIntent.setData(intent.getData());
        MessageForwardingService.enqueueWork(UnityPlayer.currentActivity, messageForwardingIntent);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
