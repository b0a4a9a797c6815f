package com.brarotra.billing;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * What BillingClientLifecycle reports back from the billing client; GoogleBridge turns each call
 * into a message for Unity.
 */
public interface BillingClientLifeListener {
    void OnBillingSetupFinished(boolean success);

    void onBillingServiceDisconnected();

    /**
     * Receives the product details answer; stores without product details answer through
     * OnQuerySkuSucessv4 with the older SKU details instead.
     */
    void OnQuerySkuSucess(List<ProductDetails> skuDetailsList);

    void OnQuerySkuSucessv4(List<SkuDetails> skuDetailsList);

    void OnPurchaseSucess(List<Purchase> listPurchase);

    void OnPurchaseFailed(String error);

    void OnConsumeSucess(String purchaseToken);
}
