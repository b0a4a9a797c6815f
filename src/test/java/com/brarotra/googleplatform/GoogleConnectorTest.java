/*
 * Checks two things in GoogleConnector. First, its Play services check reads the static errorcode.
 * SERVICE_VERSION_UPDATE_REQUIRED counts as available, and asking for the leaderboard then shows
 * an "Upgrade" dialog whose positive button opens the Play Store page for Play services.
 * SERVICE_INVALID counts as unavailable. Second, the manifest must register
 * GooglePromoCodeReceiver for the billing PURCHASES_UPDATED broadcast.
 */
package com.brarotra.googleplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.brarotra.dreamland.UnityPlayerActivity;
import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleConnectorTest {

    @Test
    public void updateRequiredCountsAsAvailableAndOffersTheUpgrade() {
        // The activity must exist before the connector is used, because the store intent is later
        // read from this activity's shadow.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // errorcode is static and set directly, so this test picks the status without contacting
        // Play services.
        GoogleConnector.errorcode = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        assertTrue(GoogleConnector.instance.isGooglePlayAvailable());

        GoogleConnector.instance.showGoogleLeaderBoard();
        // Idling the main looper runs any posted work, so the dialog is present before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Upgrade", shadowOf(dialog).getTitle().toString());

        // Clicking the positive button, then idling, should start a VIEW intent for the Play Store
        // details page of com.google.android.gms.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.gms", store.getDataString());

        // With the same field changed to SERVICE_INVALID, the same check now reports unavailable.
        GoogleConnector.errorcode = ConnectionResult.SERVICE_INVALID;
        assertFalse(GoogleConnector.instance.isGooglePlayAvailable());
    }

    @Test
    public void promoCodeReceiverIsRegistered() {
        // Resolves the broadcast against the package's merged manifest, so this fails if the
        // receiver's intent filter is missing.
        List<ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryBroadcastReceivers(new Intent("com.android.vending.billing.PURCHASES_UPDATED"), 0);
        // The first receiver that matches must be the promo code receiver.
        assertEquals(GooglePromoCodeReceiver.class.getName(), receivers.get(0).activityInfo.name);
    }
}
