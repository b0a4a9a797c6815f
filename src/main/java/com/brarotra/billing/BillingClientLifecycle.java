/*
 * Keeps one process-wide billing client for one-time in-app products, the product details and
 * older SKU details it has queried, and the listener that every store answer goes to. Calls must
 * come in order: SetListener first, because each callback calls the listener directly. Then
 * create, which builds and connects a client whose setup outcome reaches OnBillingSetupFinished as
 * a boolean. Then querySkuDetails, which fills the two detail maps, and only after that Purchase
 * for an id those maps hold. Purchase results, owned purchases from queryPurchases and consumed
 * tokens all come back later through this same object's callback methods.
 */
package com.brarotra.billing;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One billing client per process for in-app products; it is itself the client's listener and
 * hands every answer of the store on to one BillingClientLifeListener.
 */
public class BillingClientLifecycle implements PurchasesUpdatedListener, BillingClientStateListener,
        ProductDetailsResponseListener, SkuDetailsResponseListener, PurchasesResponseListener,
        ConsumeResponseListener {
    private static final String TAG = "BillingClientLifecycle";
    /**
     * Written once under the class lock and read without it; volatile makes the fully built
     * instance visible to threads that skip the lock.
     */
    private static volatile BillingClientLifecycle INSTANCE = null;

    private final Application application;
    private BillingClient billingClient;
    /**
     * Every callback calls it, so it must be set before create starts a connection.
     */
    private BillingClientLifeListener listener;
    /**
     * Details of the queried products by product id; Purchase launches the flow from these.
     */
    private final Map<String, ProductDetails> productDetailsMap = new HashMap<>();
    /**
     * Filled only on the older SKU path; Purchase falls back to it when productDetailsMap has no
     * entry for the id.
     */
    private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private BillingClientLifecycle(Application application) {
        this.application = application;
    }

    /**
     * Double-checked: the lock is taken only while no instance exists. Only the first call uses
     * the application argument; later calls return the existing instance and ignore it.
     */
    public static BillingClientLifecycle getInstance(Application application) {
        if (INSTANCE == null) {
            synchronized (BillingClientLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClientLifecycle(application);
                }
            }
        }
        return INSTANCE;
    }

    public void SetListener(BillingClientLifeListener listener) {
        this.listener = listener;
    }

    public void create() {
        // A client that was ended cannot connect again, so each call builds a new one.
        destroy();
        // setListener(this) routes the results of launched purchase flows to onPurchasesUpdated,
        // and pending-purchase support is turned on for one-time products.
        billingClient = BillingClient.newBuilder(application)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        // Returns at once; the outcome arrives later in onBillingSetupFinished, or in
        // onBillingServiceDisconnected if the connection drops.
        billingClient.startConnection(this);
    }

    public boolean IsBillReady() {
        // False before the first create and until setup has finished.
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Ends the connection but keeps the reference, so IsBillReady then asks the ended client, and
     * a later create ends it again before replacing it.
     */
    public void destroy() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode());
        // Any code other than OK, such as BILLING_UNAVAILABLE, is passed on as false.
        listener.OnBillingSetupFinished(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);
    }

    @Override
    public void onBillingServiceDisconnected() {
        listener.onBillingServiceDisconnected();
    }

    /**
     * Needs create to have run, since it uses billingClient directly. Answers arrive in
     * onProductDetailsResponse or onSkuDetailsResponse, depending on the branch taken.
     */
    public void querySkuDetails(List<String> productIds) {
        // Stores that cannot answer product details are asked through the older SKU details call.
        if (billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode()
                == BillingClient.BillingResponseCode.OK) {
            // Each id is queried as an INAPP product, so subscription ids get no details here.
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String productId : productIds) {
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
            }
            billingClient.queryProductDetailsAsync(
                    QueryProductDetailsParams.newBuilder().setProductList(products).build(), this);
        } else {
            billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                    .setSkusList(productIds)
                    .setType(BillingClient.SkuType.INAPP)
                    .build(), this);
        }
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        // A failed answer, or one without a list, is only logged. The listener hears nothing, and
        // details from earlier queries stay in the map.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetailsList == null) {
            Log.w(TAG, "product details: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            return;
        }
        for (ProductDetails productDetails : productDetailsList) {
            // Keyed by product id, so a later query for the same id replaces the old details and
            // refreshes its price.
            productDetailsMap.put(productDetails.getProductId(), productDetails);
        }
        listener.OnQuerySkuSucess(productDetailsList);
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
            Log.w(TAG, "sku details: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
            return;
        }
        for (SkuDetails skuDetails : skuDetailsList) {
            // Same keying as productDetailsMap, by SKU id.
            skuDetailsMap.put(skuDetails.getSku(), skuDetails);
        }
        listener.OnQuerySkuSucessv4(skuDetailsList);
    }

    public void Purchase(Activity activity, String productId, String obfuscatedAccountId, String obfuscatedProfileId) {
        // The account and profile ids go onto the flow whichever details path is used below.
        BillingFlowParams.Builder params = BillingFlowParams.newBuilder()
                .setObfuscatedAccountId(obfuscatedAccountId)
                .setObfuscatedProfileId(obfuscatedProfileId);
        ProductDetails productDetails = productDetailsMap.get(productId);
        SkuDetails skuDetails = skuDetailsMap.get(productId);
        // Product details win when both maps hold the id. Example: if "gem" came back on the
        // product-details path, the flow uses ProductDetailsParams even if an older SKU query also
        // stored it.
        if (productDetails != null) {
            params.setProductDetailsParamsList(Collections.singletonList(
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()));
        } else if (skuDetails != null) {
            params.setSkuDetails(skuDetails);
        } else {
            // Thrown before any flow starts when no earlier query succeeded for this id, for
            // example a mistyped id or a product the store did not return.
            throw new IllegalArgumentException("no details for product " + productId);
        }
        // The user's outcome is not returned here; it arrives in onPurchasesUpdated.
        billingClient.launchBillingFlow(activity, params.build());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // OK with a null list counts as a failure. The failure text joins the code and the debug
        // message, for example "code: 1, debug" for a cancelled flow.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            listener.OnPurchaseSucess(purchases);
        } else {
            listener.OnPurchaseFailed("code: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
        }
    }

    public void queryPurchases() {
        // Only one-time products are listed; the answer comes to onQueryPurchasesResponse.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build(), this);
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchaseList) {
        // A failed answer is dropped without telling the listener.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return;
        }
        // Only PURCHASED entries pass, so a pending purchase is left out until it completes.
        // Example: [PENDING, PURCHASED] yields one purchase. The result goes to the same
        // OnPurchaseSucess as new purchases, even when it is empty.
        List<Purchase> purchased = new ArrayList<>();
        for (Purchase purchase : purchaseList) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                purchased.add(purchase);
            }
        }
        listener.OnPurchaseSucess(purchased);
    }

    public void ConsumePurchase(Purchase purchase) {
        // Consumption is by purchase token; the answer comes to onConsumeResponse.
        billingClient.consumeAsync(ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build(), this);
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        // Only success is reported, together with the consumed token; a failed consume produces no
        // call.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            listener.OnConsumeSucess(purchaseToken);
        }
    }
}
