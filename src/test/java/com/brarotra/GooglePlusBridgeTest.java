/*
 * Robolectric tests of GooglePlusBridge's messages to the game. Before each test, a
 * UnityPlayerActivity is started, Play services are marked available and initSDK is called, so the
 * init message is already logged when the test body runs.
 */
package com.brarotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.brarotra.dreamland.UnityPlayerActivity;
import com.brarotra.googleplatform.GoogleConnector;
import com.google.android.gms.common.ConnectionResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlusBridgeTest {

    @Before
    public void setUp() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // Set before initSDK, which the first test expects to report supportGP true.
        GoogleConnector.errorcode = ConnectionResult.SUCCESS;
        GooglePlusBridge.initSDK("Account", "OnMessage");
    }

    @Test
    public void loginRunsThePlayServicesCheck() throws Exception {
        JSONObject init = UnityMessages.lastJson();
        assertEquals(1, init.getInt("act"));
        assertEquals(1, init.getInt("err"));
        assertTrue(init.getBoolean("supportGP"));

        // No Play services on this machine: the real check answers SERVICE_INVALID.
        GooglePlusBridge.login();
        // login overwrites the stored error code, and a second initSDK then reports the new value
        // as supportGP false.
        assertEquals(ConnectionResult.SERVICE_INVALID, GoogleConnector.errorcode);
        GooglePlusBridge.initSDK("Account", "OnMessage");
        assertFalse(UnityMessages.lastJson().getBoolean("supportGP"));
    }

    @Test
    public void activityResultsGiveSignInAndSignOutMessages() throws Exception {
        // A cancelled sign-in result becomes act 2 with err -200.
        GooglePlusBridge.handleActivityResult(CommonDefine.GooglePlusSignin, Activity.RESULT_CANCELED, null);
        JSONObject failed = UnityMessages.lastJson();
        assertEquals(2, failed.getInt("act"));
        assertEquals(-200, failed.getInt("err"));

        // The leaderboards request code with result code 10001 is reported as a sign-out, act 3
        // with err 1.
        GooglePlusBridge.handleActivityResult(CommonDefine.GOOGLE_REQUEST_LEADERBOARDS, 10001, null);
        JSONObject signedOut = UnityMessages.lastJson();
        assertEquals(3, signedOut.getInt("act"));
        assertEquals(1, signedOut.getInt("err"));

        // A direct success report gives act 2 and err 1, with the player id in ext.
        GooglePlusBridge.notifyGoogleLoginResult(true, "player-1");
        JSONObject signedIn = UnityMessages.lastJson();
        assertEquals(2, signedIn.getInt("act"));
        assertEquals(1, signedIn.getInt("err"));
        assertEquals("player-1", signedIn.getString("ext"));
    }
}
