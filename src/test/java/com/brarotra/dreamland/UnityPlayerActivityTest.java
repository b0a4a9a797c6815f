/*
 * Drives UnityPlayerActivity under Robolectric and checks that each of its callbacks reaches the
 * right receiver. A new intent is passed on to MessageForwardingService as a RECEIVE intent with
 * its extras. A picker result is answered to the game through ImageBridge. A write-permission
 * result either answers the game or shows a toast. Utility's notification request goes out through
 * this activity. The bridges are called statically, and their effects are read from the shadow of
 * the activity built in setUp.
 */
package com.brarotra.dreamland;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brarotra.CommonDefine;
import com.brarotra.UnityMessages;
import com.brarotra.image.ImageBridge;
import com.brarotra.image.ImageWriteBridge;
import com.brarotra.platform.Utility;
import com.google.firebase.messaging.MessageForwardingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    private ActivityController<UnityPlayerActivity> controller;
    private UnityPlayerActivity activity;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so it is live before any
        // bridge call is made.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void newIntentReachesTheMessagingService() {
        // newIntent delivers the intent to the already-running activity's onNewIntent rather than
        // starting a new one.
        controller.newIntent(new Intent().putExtra("message_id", "m-1"));

        // The forwarded intent is looked up among the services started through the application,
        // and it is the first one still waiting there.
        Intent forwarded = shadowOf((Application) activity.getApplicationContext()).getNextStartedService();
        // The service, the action and the copied "message_id" extra together show that the intent
        // was re-addressed, not passed through unchanged.
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("m-1", forwarded.getStringExtra("message_id"));
    }

    @Test
    public void pickerResultReachesImageBridge() {
        // Granting the read permission first makes getLocalImagePath open the picker at once
        // rather than ask for permission, so there is a picker intent to answer.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        ImageBridge.getLocalImagePath("Gallery", "OnImage", "/root");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;

        // A cancelled result with no data is expected to reach the game as an empty message after
        // "Gallery.OnImage: ".
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals("Gallery.OnImage: ", UnityMessages.all().get(0));
    }

    @Test
    public void writePermissionResultAnswersTheGameOrShowsAToast() {
        // No write permission has been granted here, so the bridge asks for it, and that request
        // is the one whose result is replayed below.
        ImageWriteBridge.getLocalImagePath("Gallery", "OnSave", "/root");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(CommonDefine.WRITE_PERMISSION_REQUEST, request.requestCode);

        // Replaying the request with a grant answers the game at once with an empty message.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Gallery.OnSave: ", UnityMessages.all().get(0));

        // A denial sends nothing more to the game, so the message count stays at 1, and the user
        // is shown the "need_save_perm" text instead.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, UnityMessages.all().size());
        assertEquals(activity.getString(activity.getResources().getIdentifier("need_save_perm", "string",
                activity.getPackageName())), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationPermissionIsAskedFor() {
        // The call takes no activity, yet the request is recorded on the activity built in setUp.
        Utility.RequestNotificationPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
