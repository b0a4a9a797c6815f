/*
 * Exposes Google sign-in, leaderboards and achievements to Unity. Most entry points post their
 * work to the UI thread and delegate to the shared GoogleConnector, and results return as JSON
 * messages to the Unity object and method stored by initSDK. login installs a callback that
 * reports a successful sign-in with the user id. handleActivityResult turns results for the
 * sign-in and Google UI request codes into reconnects, login failures or logout messages.
 */
package com.brarotra;

import android.app.Activity;
import android.content.Intent;

import com.brarotra.googleplatform.ConnectState;
import com.brarotra.googleplatform.GoogleConnector;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlusBridge {
    /**
     * Unity target for this bridge, set apart from GoogleBridge's, so the two bridges can notify
     * different Unity objects.
     */
    private static String U3DNotifyClass;
    private static String U3DNotifyMethod;

    /**
     * Only success is reported through this callback, with the user id; the failure report is sent
     * from handleActivityResult.
     */
    private static GoogleConnector.GoogleLoginCallback googleLoginCallback = new GoogleConnector.GoogleLoginCallback() {
        @Override
        public void onLoginFinished(String userId) {
            notifyGoogleLoginResult(true, userId);
        }
    };

    /**
     * Unlike GoogleBridge.initSDK, this sends only the init result with Play services availability
     * and fetches neither the advertising ID nor a referral.
     */
    public static void initSDK(String objName, String method)
    {
        U3DNotifyClass = objName;
        U3DNotifyMethod = method;

        JSONObject json = new JSONObject();
        try {
            json.put(CommonDefine.action, CommonDefine.Action_init);
            json.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);
            json.put(CommonDefine.supportGP, GoogleConnector.instance.isGooglePlayAvailable());
            unity3dSendMessage(json.toString());
        } catch (JSONException e) {}
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request codes other than the three handled below are ignored.
        switch (requestCode) {
            case CommonDefine.GooglePlusSignin:
                // Sign-in continues unless a connection is already in progress.
                if (resultCode == Activity.RESULT_OK) {
                    if(GoogleConnector.instance.getGoogleConnectState() != ConnectState.connecting){
                        GoogleConnector.instance.connectGoogle();
                    }
                }
                else {
                    // A sign-in result other than RESULT_OK is reported as a login failure with no
                    // user id.
                    notifyGoogleLoginResult(false, null);
                }
                break;
            case CommonDefine.GOOGLE_REQUEST_ACHIEVEMENTS:
            case CommonDefine.GOOGLE_REQUEST_LEADERBOARDS:
                // This result code from the leaderboard or achievement screens disconnects and
                // reports a logout to Unity; any other result leaves the connection alone.
                if (resultCode == 10001) {
                    GoogleConnector.instance.disconnectGoogle();
                    JSONObject json = new JSONObject();
                    try
                    {
                        json.put(CommonDefine.action, CommonDefine.Action_logout);
                        json.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);
                        unity3dSendMessage(json.toString());
                    }catch (JSONException e) {}
                }
                break;
        }
    }

    /**
     * Only disconnects; the callback set by login stays installed on the connector.
     */
    public static void quit(){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleConnector.instance.disconnectGoogle();
            }
        });
    }

    //google api part

    public static void login()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Installs the callback before connecting; the connector reports a successful
                // sign-in through it.
                GoogleConnector.instance.setLoginCallback(googleLoginCallback);
                GoogleConnector.instance.connectGoogle();
            }
        });
    }

    public static void logout()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleConnector.instance.disconnectGoogle();
            }
        });
    }

    public static void cleanDefaultAccount()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleConnector.instance.cleanDefaultAccount();
            }
        });
    }

    public static void showGoogleLeaderBoard()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleConnector.instance.showGoogleLeaderBoard();
            }
        });
    }

    public static void showGoogleAchievement()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleConnector.instance.showGoogleAchievementUI();
            }
        });
    }

    public static void unlockGoogleAchievement(final String achieveId)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleConnector.instance.unlockGoogleAchievement(achieveId);
            }
        });
    }

    public static void sendGoogleLeaderBoardScore(final String leaderBoardId, final int val){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GoogleConnector.instance.sendGoogleLeaderBoardScore(leaderBoardId, val);
            }
        });
    }

    /**
     * On failure the ext field is left out, so Unity gets only the login action and ERROR_UNKNOWN.
     */
    public static void notifyGoogleLoginResult(boolean sucess, String userId)
    {
        JSONObject json = new JSONObject();
        try {
            json.put(CommonDefine.action, CommonDefine.Action_login);
            json.put(CommonDefine.error, sucess ? CommonDefine.ERROR_SUCCESS : CommonDefine.ERROR_UNKNOWN);
            if (sucess){
                json.put(CommonDefine.extData, userId);
            }
            unity3dSendMessage(json.toString());
        } catch (JSONException e) {}
    }

    private static void unity3dSendMessage(String data)
    {
        UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, data);
       
    }
}
