/*
 * Keeps one shared connector that stores the result of the Google Play services availability probe
 * in a static error code and reads the state of a GoogleApiClient field. connectGoogle has to run
 * for the code to reflect the device; until it runs, the code stays SUCCESS. Each public
 * game-service method goes through canInvokeAPI, which consults isGooglePlayAvailableInternal and
 * so may post an upgrade dialog to the UI thread. Availability has two views:
 * isGooglePlayAvailable also accepts an update-required code, while the internal check accepts
 * only SUCCESS.
 */
package com.brarotra.googleplatform;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.unity3d.player.UnityPlayer;

public class GoogleConnector
{
    /**
     * Created eagerly; the private constructor prevents other instances.
     */
    public static final GoogleConnector instance = new GoogleConnector();

    /**
     * Stays ConnectionResult.SUCCESS until connectGoogle runs, so checks pass before any real
     * probe.
     */
    public static int errorcode = ConnectionResult.SUCCESS;
    private GoogleLoginCallback loginCallback;

    private GoogleConnector()
    {
    }

    public void setLoginCallback(GoogleLoginCallback callback)
    {
        loginCallback = callback;
    }

    /**
     * Probes using the current Unity activity and stores the result code, so later availability
     * checks read this stored value and do not probe again.
     */
    public void connectGoogle()
    {
        errorcode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
    }

    private GoogleApiClient mGoogleApiClient;

    /**
     * A missing client counts as disconnected. Connecting is tested before connected, and a client
     * that is neither also reports disconnected.
     */
    public ConnectState getGoogleConnectState()
    {
        if (mGoogleApiClient == null)
            return ConnectState.disconnected;
        if (mGoogleApiClient.isConnecting())
            return ConnectState.connecting;
        if (mGoogleApiClient.isConnected())
            return ConnectState.connected;
        return ConnectState.disconnected;
    }

    /**
     * Does nothing when there is no client or it is not connected, so repeated calls are harmless.
     */
    public void disconnectGoogle()
    {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();
    }

    /**
     * Returns true only for SUCCESS. For SERVICE_VERSION_UPDATE_REQUIRED with a live activity, it
     * returns false at once and posts a dialog offering to open the store page. Any other code
     * returns false without any UI.
     */
    private boolean isGooglePlayAvailableInternal()
    {
        try
        {
            boolean bReturn = false;

            if (errorcode == ConnectionResult.SUCCESS)
                bReturn = true;
            else
            {
                if (errorcode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                        && UnityPlayer.currentActivity != null)
                {
                    // Android dialogs must be built on the UI thread, so construction is posted
                    // there rather than done on the calling thread.
                    UnityPlayer.currentActivity.runOnUiThread(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    new AlertDialog.Builder(UnityPlayer.currentActivity)
                                            .setTitle("Upgrade")
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .setMessage(
                                                "Need Upgrade Google Play Service from https://play.google.com/store/apps/details?id=com.google.android.gms")
                                            .setCancelable(true)
                                            .setPositiveButton(android.R.string.ok,
                                                new DialogInterface.OnClickListener()
                                                {
                                                    // Opens the store listing in whichever app handles
                                                    // ACTION_VIEW for that URI.
                                                    public void onClick(DialogInterface dialog,
                                                            int whichButton)
                                                    {
                                                        Intent intent = new Intent(
                                                                android.content.Intent.ACTION_VIEW,
                                                                Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
                                                        UnityPlayer.currentActivity
                                                                .startActivity(intent);
                                                    }
                                                }).setNegativeButton(android.R.string.no, null)
                                            .create().show();
                                }
                            });
                }
            }
            return bReturn;
        } catch (Exception e)
        {
            Log.e("G+", e.getMessage());
            return false;
        }
    }

    /**
     * Looser than the internal check, because an update-required code also counts as available.
     * Before connectGoogle runs, this returns true.
     */
    public boolean isGooglePlayAvailable()
    {
        if (errorcode == ConnectionResult.SUCCESS
                || errorcode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
            return true;
        return false;
    }

    public void cleanDefaultAccount()
    {
        // Runs the availability check, which can show the upgrade dialog as a side effect; nothing
        // else happens here.
        canInvokeAPI();
    }

    public void sendGoogleLeaderBoardScore(String leaderBoardId, int nScore)
    {
        canInvokeAPI();
    }

    public void showGoogleLeaderBoard()
    {
        canInvokeAPI();
    }

    public void showGoogleAchievementUI()
    {
        canInvokeAPI();
    }

    public String getGoogleId()
    {
        canInvokeAPI();
        // Returns null whatever the outcome of the check.
        return null;
    }

    public String getDisplayName()
    {
        canInvokeAPI();
        return null;
    }

    /**
     * True only when the stored code is SUCCESS and a client exists and is connected. The checks
     * run in that order, so the upgrade dialog can appear even when no client exists.
     */
    private boolean canInvokeAPI()
    {
        if (!isGooglePlayAvailableInternal())
            return false;

        if (mGoogleApiClient == null)
            return false;

        if (!mGoogleApiClient.isConnected())
            return false;

        return true;
    }

    public void unlockGoogleAchievement(String strAchieveId)
    {
        canInvokeAPI();
    }

    /**
     * Implemented by the caller and registered through setLoginCallback.
     */
    public interface GoogleLoginCallback
    {
        void onLoginFinished(String param);
    }
}
