/*
 * Robolectric tests of GoogleBridge's messages to the game, run against a real UnityPlayerActivity
 * and the BillingClientLifecycle singleton. Store answers are fed in by calling the singleton's
 * callback methods directly, and the advertising id comes from a shadow. Each test first clears
 * two static fields of GoogleBridge, so a listener or referral left by an earlier test cannot
 * produce or hide messages. Results are read through UnityMessages and checked by their act code
 * (1 init, 4 purchase, 100 prices, 101 referral, 102 advertising id) and their err code (1
 * success, -100 and -200 failures).
 */
package com.brarotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.brarotra.billing.BillingClientLifecycle;
import com.brarotra.dreamland.UnityPlayerActivity;
import com.brarotra.googleplatform.GoogleConnector;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The store's answers come from the test's own calls to BillingClientLifecycle's listener
 * methods; the real billing client here answers only BILLING_UNAVAILABLE.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleBridgeTest.ShadowAdvertisingIdClient.class)
public class GoogleBridgeTest {
    /**
     * Rebuilt within one test, so tearDown ends whichever activity is current.
     */
    private ActivityController<UnityPlayerActivity> controller;
    /**
     * getInstance returns the single process-wide instance, so callbacks invoked on it reach the
     * listener set on it.
     */
    private BillingClientLifecycle billing;

    /** A device whose Play services know an advertising id. */
    @Implements(AdvertisingIdClient.class)
    public static class ShadowAdvertisingIdClient {
        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            // A fixed id with ad tracking not limited; the init test expects exactly "ad-id" back.
            return new AdvertisingIdClient.Info("ad-id", false);
        }
    }

    @Before
    public void setUp() {
        // Both fields are static, so without this reset, state from a previous test would carry
        // into the next.
        ReflectionHelpers.setStaticField(GoogleBridge.class, "U3DNotifyClass", null);
        ReflectionHelpers.setStaticField(GoogleBridge.class, "referSource", null);
        // setup() takes the activity through create, start and resume, so its ActivityEventBinder
        // calls run before each test.
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        billing = BillingClientLifecycle.getInstance(controller.get().getApplication());
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy, in the order the framework uses.
        controller.pause().stop().destroy();
    }

    private static BillingResult result(int responseCode) {
        // The fixed debug message "debug" is what the failure texts carry.
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage("debug").build();
    }

    private static Purchase purchase(String productId, String token) throws Exception {
        // Only productId and purchaseToken are given; the signature "signature" comes back as
        // d_sig in the purchase message.
        return new Purchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"" + token
                + "\"}", "signature");
    }

    @Test
    public void initSendsPlayServicesSupportThenTheAdvertisingId() throws Exception {
        GoogleConnector.errorcode = ConnectionResult.SUCCESS;
        // AsyncTask work runs on this paused executor. runAll finishes it and idling the main
        // looper then delivers its results, so both messages exist before the asserts.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);

        GoogleBridge.initSDK("Shop", "OnMessage");
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        // Order matters: the init answer comes first and the advertising id second.
        JSONObject init = UnityMessages.json(0);
        assertEquals(1, init.getInt("act"));
        assertEquals(1, init.getInt("err"));
        assertTrue(init.getBoolean("supportGP"));
        JSONObject adId = UnityMessages.json(1);
        assertEquals(102, adId.getInt("act"));
        assertEquals("ad-id", adId.getString("ext"));
    }

    @Test
    public void referralSourceWaitsForTheListener() throws Exception {
        // No listener is set yet, so nothing can be sent and the referral is held.
        GoogleBridge.setReferSource("campaign");
        assertTrue(UnityMessages.all().isEmpty());

        // Setting the listener sends the held referral as act 101.
        GoogleBridge.changeUnityListener("Shop", "OnMessage");
        JSONObject refer = UnityMessages.lastJson();
        assertEquals(101, refer.getInt("act"));
        assertEquals(1, refer.getInt("err"));
        assertEquals("campaign", refer.getString("ext"));
    }

    @Test
    public void payIsNotSupportedUntilSetupSucceedsThenNotReady() throws Exception {
        GoogleBridge.changeUnityListener("Shop", "OnMessage");
        // Before any setup result, paying gives err -100.
        GoogleBridge.pay("inapp", "gem", "account", "profile");
        assertEquals(4, UnityMessages.lastJson().getInt("act"));
        assertEquals(-100, UnityMessages.lastJson().getInt("err"));

        // Setup success alone does not make the client ready, so the next pay gets -200.
        billing.onBillingSetupFinished(result(BillingResponseCode.OK));
        GoogleBridge.pay("inapp", "gem", "account", "profile");
        assertEquals(-200, UnityMessages.lastJson().getInt("err"));
    }

    @Test
    public void productDetailsAndSkuDetailsGivePrices() throws Exception {
        GoogleBridge.changeUnityListener("Shop", "OnMessage");
        GoogleBridge.initProductList("gem,coin");
        // Built reflectively from the store's JSON form.
        ProductDetails gem = ReflectionHelpers.callConstructor(ProductDetails.class,
                ReflectionHelpers.ClassParameter.from(String.class, "{\"productId\":\"gem\",\"type\":\"inapp\","
                        + "\"title\":\"Gem\",\"name\":\"Gem\",\"description\":\"\",\"oneTimePurchaseOfferDetails\":"
                        + "{\"priceAmountMicros\":1990000,\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$1.99\"}}"));
        billing.onProductDetailsResponse(result(BillingResponseCode.OK), Collections.singletonList(gem));

        JSONObject prices = UnityMessages.lastJson();
        // priceAmountMicros 1990000 divided by 1,000,000 gives pri_num 1.99, while pri keeps the
        // formatted "$1.99".
        assertEquals(100, prices.getInt("act"));
        assertEquals(1, prices.getInt("err"));
        assertEquals("USD", prices.getString("cur"));
        JSONObject product = prices.getJSONArray("products").getJSONObject(0);
        assertEquals("gem", product.getString("sku"));
        assertEquals("$1.99", product.getString("pri"));
        assertEquals(1.99, product.getDouble("pri_num"), 0.001);

        // The older SKU path is checked too: 990000 micros gives 0.99, and the currency becomes
        // EUR.
        SkuDetails coin = new SkuDetails("{\"productId\":\"coin\",\"type\":\"inapp\",\"price\":\"0,99 €\","
                + "\"price_amount_micros\":990000,\"original_price_micros\":990000,\"price_currency_code\":\"EUR\"}");
        billing.onSkuDetailsResponse(result(BillingResponseCode.OK), Collections.singletonList(coin));
        prices = UnityMessages.lastJson();
        assertEquals("EUR", prices.getString("cur"));
        assertEquals("coin", prices.getJSONArray("products").getJSONObject(0).getString("sku"));
        assertEquals(0.99, prices.getJSONArray("products").getJSONObject(0).getDouble("pri_num"), 0.001);
    }

    @Test
    public void purchaseResultsReachTheGame() throws Exception {
        GoogleBridge.changeUnityListener("Shop", "OnMessage");
        Purchase gem = purchase("gem", "token-1");
        // A successful update is expected as act 4, err 1, platform "google", with the receipt in
        // ext.
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(gem));

        JSONObject bought = UnityMessages.lastJson();
        assertEquals(4, bought.getInt("act"));
        assertEquals(1, bought.getInt("err"));
        assertEquals("google", bought.getString("pt"));
        // ext is itself a JSON string holding the purchase's original JSON and its signature.
        JSONObject receipt = new JSONObject(bought.getString("ext"));
        assertEquals(gem.getOriginalJson(), receipt.getString("d_rep"));
        assertEquals("signature", receipt.getString("d_sig"));

        // A cancel with a null list becomes err -200, and its ext names the response code.
        billing.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        JSONObject failed = UnityMessages.lastJson();
        assertEquals(4, failed.getInt("act"));
        assertEquals(-200, failed.getInt("err"));
        assertTrue(failed.getString("ext").contains(String.valueOf(BillingResponseCode.USER_CANCELED)));
    }

    @Test
    public void consumedPurchaseLeavesTheBridge() throws Exception {
        GoogleBridge.changeUnityListener("Shop", "OnMessage");
        billing.onPurchasesUpdated(result(BillingResponseCode.OK),
                Collections.singletonList(purchase("gem", "token-2")));
        billing.onConsumeResponse(result(BillingResponseCode.OK), "token-2");
        // Counted after the consume, so anything the next answer sends would show up as growth.
        int sent = UnityMessages.all().size();

        // Purchases still held are sent again with every later purchase answer.
        billing.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<Purchase>());
        assertEquals(sent, UnityMessages.all().size());
    }

    @Test
    public void quitEndsBillingAndDropsHeldPurchases() throws Exception {
        GoogleBridge.changeUnityListener("Shop", "OnMessage");
        billing.onPurchasesUpdated(result(BillingResponseCode.OK),
                Collections.singletonList(purchase("gem", "token-3")));
        // Destroying the activity is expected to end billing; a fresh activity is then built so
        // tearDown has one to end.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        int sent = UnityMessages.all().size();

        // An empty query answer after the restart must send nothing, which shows that the purchase
        // held before was dropped.
        billing.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<Purchase>());
        assertEquals(sent, UnityMessages.all().size());
    }
}
