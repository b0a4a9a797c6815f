/*
 * Broadcast receiver whose onReceive ignores every intent it is given, so a delivery has no
 * effect.
 */
package com.brarotra.googleplatform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GooglePromoCodeReceiver extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
