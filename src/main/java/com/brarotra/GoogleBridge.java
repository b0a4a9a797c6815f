/*
 * Bridges Google Play Billing and the advertising ID to a Unity object. Unity calls the static
 * entry points, which mostly post their work to the UI thread and drive a shared
 * BillingClientLifecycle, while the singleton receives its callbacks and turns them into JSON
 * messages sent through UnitySendMessage. All state is static: the Unity target, the billing-ready
 * flag, the product list waiting for setup, and a map of purchases awaiting consumption. The usual
 * flow is initProductList, then a price query once setup succeeds, pay to launch a purchase, a
 * report of each purchase with receipt and signature, and consumeProduct.
 */
package com.brarotra;

import android.os.AsyncTask;
import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.brarotra.billing.BillingClientLifeListener;
import com.brarotra.billing.BillingClientLifecycle;
import com.brarotra.googleplatform.GoogleConnector;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBridge implements BillingClientLifeListener {
    private static final String TAG = "GoogleBridge";
    /**
     * Comma-separated product ids from the last initProductList, kept so OnBillingSetupFinished
     * can query them once setup completes.
     */
    private static String waitingProductList = null;
    /**
     * True only after setup reports success; cleared on disconnect and on quit. While false, pay
     * answers with ERROR_NOT_SUPPORT.
     */
    private static boolean billingSupported = false;
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile GoogleBridge INSTANCE = null;

    /**
     * Referral source waiting to be sent; it is never cleared, so it is sent again on each
     * listener change.
     */
    private static String referSource = null;

    private static BillingClientLifecycle billingClientLifecycle = null;
    /**
     * Purchases awaiting consumption, keyed by product id; a purchase with several products is
     * stored once under each id.
     */
    private static HashMap<String, Purchase> purchases = new HashMap<>();
    /**
     * Unity object name and method that receive every JSON message from this class.
     */
    private static String U3DNotifyClass;
    private static String U3DNotifyMethod;


    public static GoogleBridge getInstance() {
        // Lazily creates the single object that is registered as the billing lifecycle's listener.
        if (INSTANCE == null) {
            synchronized (GoogleBridge.class) {
                if (INSTANCE == null) {
                    INSTANCE = new GoogleBridge();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * The listener is set first, so a stored referral is sent before the init message. Only when
     * Play services are available does it start the asynchronous advertising ID lookup, whose
     * result arrives later as a separate Action_GAID message.
     */
    public static void initSDK(String objName, String method) {
        changeUnityListener(objName, method);
        JSONObject json = new JSONObject();
        try {
            json.put(CommonDefine.action, CommonDefine.Action_init);
            json.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);

            boolean googlePlayServiceAvailable = GoogleConnector.instance.isGooglePlayAvailable();
            json.put(CommonDefine.supportGP, googlePlayServiceAvailable);
            if(googlePlayServiceAvailable) {
                getGoogleAdID();
            }
            unity3dSendMessage(json.toString());
        } catch (JSONException e) {}
    }

    /**
     * Setting the target also sends a referral stored earlier, since setReferSource may have run
     * before any listener existed.
     */
    public static void changeUnityListener(String objName, String method) {
        U3DNotifyClass = objName;
        U3DNotifyMethod = method;
        sendReferSource();
    }

    /**
     * Sent at once if a listener is already set; otherwise it waits for changeUnityListener.
     */
    public static void setReferSource(String refer) {
        referSource = refer;
        sendReferSource();
    }

    private static void sendReferSource(){
        if (null != referSource && null != U3DNotifyClass){
            JSONObject json = new JSONObject();
            try{
                json.put(CommonDefine.action, CommonDefine.Action_Refer);
                json.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);
                json.put(CommonDefine.extData, referSource);
                unity3dSendMessage(json.toString());
            } catch (JSONException e) {}
        }
    }

    /**
     * A missing or not-ready billing client is created, and its setup then leads to
     * OnBillingSetupFinished; a ready client only re-queries existing purchases.
     */
    public static void OnResume(){
        if(billingClientLifecycle == null || !billingClientLifecycle.IsBillReady()){
            InitBillingClientLifecycle();
            billingClientLifecycle.create();
        }else{
            billingClientLifecycle.queryPurchases();
        }
    }

    @Override
    public void OnBillingSetupFinished(boolean success) {
        billingSupported = success;
        if (billingSupported){
            syncProductPrice(waitingProductList);
        }
    }

    @Override
    public void onBillingServiceDisconnected(){
        billingSupported = false;
    }

    @Override
    public void OnQuerySkuSucess(List<ProductDetails> skuDetailsList){
        String currency = "";
        JSONArray jsonArray = new JSONArray();
        try{
            for (ProductDetails skuDetails : skuDetailsList) {
                JSONObject json = new JSONObject();
                json.put(CommonDefine.productSKU, skuDetails.getProductId());
                json.put(CommonDefine.productPrice, skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                // Micros are divided by a million as a float, so 4990000 micros becomes 4.99.
                json.put(CommonDefine.productPriceNum, skuDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros()/1000000f);
                currency = skuDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                jsonArray.put(json);
            }
        } catch (Exception e) {}

        if (jsonArray.length() > 0){
            JSONObject json = new JSONObject();
            try
            {
                json.put(CommonDefine.action, CommonDefine.Action_product);
                json.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);
                json.put(CommonDefine.products, jsonArray);
                json.put(CommonDefine.productCurrency, currency);
                unity3dSendMessage(json.toString());
            }catch (JSONException e) {}
        }
    }

    @Override
    public void OnPurchaseFailed(String error){
        JSONObject json = new JSONObject();
        try
        {
            json.put(CommonDefine.action, CommonDefine.Action_pay);
            json.put(CommonDefine.error, CommonDefine.ERROR_UNKNOWN);
            json.put(CommonDefine.extData, error);
            unity3dSendMessage(json.toString());
        }catch (JSONException e) {}
    }        

    @Override
    public void OnPurchaseSucess(List<Purchase> listPurchase){
        for (Purchase purchase : listPurchase){
            addPurchase(purchase);
        }
        checkAllWithServer();
    }

    @Override
    public void OnConsumeSucess(String purchaseToken){
        removePurchase(GetPurchase(purchaseToken));
    }

    private Purchase GetPurchase(String purchaseToken)
    {
        for (Map.Entry<String, Purchase> entry : purchases.entrySet())
        {
            if (Objects.equals(entry.getValue().getPurchaseToken(), purchaseToken))
            {
                return entry.getValue();
            }
        }
        return null;
    }

    @Override
    public void OnQuerySkuSucessv4(List<SkuDetails> skuDetailsList){
        String currency = "";
        JSONArray jsonArray = new JSONArray();
        try
        {
            for (SkuDetails skuDetails : skuDetailsList) {
                JSONObject json = new JSONObject();
                json.put(CommonDefine.productSKU, skuDetails.getSku());
                json.put(CommonDefine.productPrice, skuDetails.getPrice());
                json.put(CommonDefine.productPriceNum, skuDetails.getOriginalPriceAmountMicros()/1000000f);
                currency = skuDetails.getPriceCurrencyCode();
                jsonArray.put(json);
            }
        } catch (Exception e) {}

        if (jsonArray.length() > 0){
            JSONObject json = new JSONObject();
            try
            {
                json.put(CommonDefine.action, CommonDefine.Action_product);
                json.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);
                json.put(CommonDefine.products, jsonArray);
                json.put(CommonDefine.productCurrency, currency);
                unity3dSendMessage(json.toString());
            }catch (JSONException e) {}
        }
    }

    /**
     * The query runs only if billing is still supported when the runnable executes. A null list
     * gives an empty query. Ids are split on commas without trimming, so "a, b" yields "a" and "
     * b".
     */
    private static void syncProductPrice(final String productlist) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(billingSupported){
                    List<String> list = new LinkedList<String>();
                    if (productlist != null){
                        String[] spList = productlist.split(",");
                        if ( spList != null){
                            for (String item : spList){
                                list.add(item);
                            }
                        }
                    }
                    billingClientLifecycle.querySkuDetails(list);
                }
            }
        });
    }

    /**
     * Creates the lifecycle once from the application context and registers the singleton as its
     * listener; later calls keep the existing one.
     */
    private static void InitBillingClientLifecycle(){
        if (billingClientLifecycle == null){
            billingClientLifecycle = BillingClientLifecycle.getInstance(UnityPlayer.currentActivity.getApplication());
            billingClientLifecycle.SetListener(GoogleBridge.getInstance());
        }
    }

    /**
     * The list is stored before the readiness check. A client that is not ready is created and
     * queries the list from OnBillingSetupFinished, while a ready client is queried right away. A
     * later call replaces the waiting list.
     */
    public static void initProductList(final String productlist) {
        Log.d(TAG, "initProductList");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InitBillingClientLifecycle();

                waitingProductList = productlist;
                if (!billingClientLifecycle.IsBillReady())
                {
                    billingClientLifecycle.create();
                }else{
                    syncProductPrice(productlist);
                }
            }
        });
    }

    /**
     * Checks run in order. Unsupported billing gives ERROR_NOT_SUPPORT, a missing or not-ready
     * client gives ERROR_UNKNOWN, and an exception while launching the purchase also gives
     * ERROR_UNKNOWN. Otherwise the outcome is left to the lifecycle callbacks.
     */
    public static void pay(final String productType, final String productSku, final String obfuscatedAccountId, final String obfuscatedProfileId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if( ! billingSupported){
                    JSONObject json = new JSONObject();
                    try
                    {
                        json.put(CommonDefine.action, CommonDefine.Action_pay);
                        json.put(CommonDefine.error, CommonDefine.ERROR_NOT_SUPPORT);
                        unity3dSendMessage(json.toString());
                    }catch (JSONException e) {}
                    return;
                }else if (billingClientLifecycle == null || !billingClientLifecycle.IsBillReady()){
                    JSONObject json = new JSONObject();
                    try{
                        json.put(CommonDefine.action, CommonDefine.Action_pay);
                        json.put(CommonDefine.error, CommonDefine.ERROR_UNKNOWN);
                        unity3dSendMessage(json.toString());
                    } catch (JSONException e) {}
                    return;
                }
    
                try
                {
                    billingClientLifecycle.Purchase(UnityPlayer.currentActivity, productSku, obfuscatedAccountId, obfuscatedProfileId);
                }catch (Exception e)
                {
                    JSONObject json = new JSONObject();
                    try{
                        json.put(CommonDefine.action, CommonDefine.Action_pay);
                        json.put(CommonDefine.error, CommonDefine.ERROR_UNKNOWN);
                        unity3dSendMessage(json.toString());
                    }catch (JSONException err) {}
                }
            }
        });
    }

    /**
     * Consumes the stored purchase for the product id, but only when the client is ready; unknown
     * ids do nothing. The purchase stays in the map until OnConsumeSucess removes it.
     */
    public static void consumeProduct(final String productId) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 没有需要处理的订单
                if (purchases.isEmpty()){
                    return;
                }
                Purchase purchase = purchases.get(productId);
                if (purchase != null){
                    try
                    {
                        if (billingClientLifecycle != null && billingClientLifecycle.IsBillReady())
                            billingClientLifecycle.ConsumePurchase(purchase);
                    }catch (IllegalStateException e){}
                }
            }
        });
    }

    /**
     * Runs on the UI thread, destroying the client and clearing the ready flag and stored
     * purchases; the next resume finds the client not ready and creates it again.
     */
    public static void quit() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                billingClientLifecycle.destroy();
                billingSupported = false;
                purchases.clear();
            }
        });
    }

    /**
     * Maps each product id of the purchase to it; a later purchase for the same id replaces the
     * earlier entry.
     */
    private static void addPurchase(Purchase purchase) {
        if (null != purchase){
            List<String> products = purchase.getProducts();
            for (int i = 0; i < products.size(); i++){
                String productId = products.get(i);
                purchases.put(productId, purchase);
            }
        }
    }

    private static void removePurchase(Purchase purchase){
        if (null != purchase) {
            List<String> products = purchase.getProducts();
            for (int i = 0; i < products.size(); i++){
                String productId = products.get(i);
                purchases.remove(productId);
            }
        }
    }

    /**
     * Copies the values into an array first, then reports each purchase.
     */
    private static void checkAllWithServer(){
        if(purchases.isEmpty()){
            return;
        }
        int len = purchases.size();
        Purchase[] allPurchases = new Purchase[len];
        purchases.values().toArray(allPurchases);
        for (int i = 0; i < len; ++i){
            checkWithServer(allPurchases[i]);
        }
    }

    /**
     * Sends a successful pay message with payType google. Under ext it puts a JSON string holding
     * the purchase's original JSON as receipt and its signature.
     */
    private static void checkWithServer(Purchase purchase) {
        JSONObject json = new JSONObject();
        try
        {
            json.put(CommonDefine.action, CommonDefine.Action_pay);
            json.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);
            json.put(CommonDefine.payType, "google");

            JSONObject dJson = new JSONObject();
            dJson.put(CommonDefine.receipt, purchase.getOriginalJson());
            dJson.put(CommonDefine.signature, purchase.getSignature());
            json.put(CommonDefine.extData, dJson.toString());

            unity3dSendMessage(json.toString());
        }catch (JSONException e) {}
    }

    private static void unity3dSendMessage(String data)
    {
        // Every message goes to the Unity object and method last set by initSDK or
        // changeUnityListener.
        UnityPlayer.UnitySendMessage(U3DNotifyClass, U3DNotifyMethod, data);
    }


    public static void sendTrackingWithEvent(final String eventName, final String param){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               
            }
        });
    }

    public static void setCustomUserId(final String userId){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                
            }
        });
    }

    /**
     * The ID lookup blocks, so it runs in an AsyncTask's background thread. The task is started
     * from the UI thread, and onPostExecute sends the message there. Lookup failures are printed
     * and yield null, and then no message is sent.
     */
    private static void getGoogleAdID(){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... voids) {
                        AdvertisingIdClient.Info idInfo = null;
                        try {
                            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity.getApplicationContext());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String advertId = null;
                        try{
                            if (idInfo != null){
                                advertId = idInfo.getId();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        return advertId;
                    }

                    @Override
                    protected void onPostExecute(String advertId) {
                        if (null != advertId){
                            JSONObject json = new JSONObject();
                            try{
                                json.put(CommonDefine.action, CommonDefine.Action_GAID);
                                json.put(CommonDefine.error, CommonDefine.ERROR_SUCCESS);
                                json.put(CommonDefine.extData, advertId);
                                unity3dSendMessage(json.toString());
                            }catch (JSONException e){}
                        }
                    }
                }.execute();
            }
        });
    }
}
