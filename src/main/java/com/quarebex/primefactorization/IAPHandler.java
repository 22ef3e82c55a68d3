/*
 * Sells and records the single Pro upgrade through the Play Billing client. The constructor makes
 * this handler the client's purchase listener and starts the connection, but it ignores both the
 * setup result and disconnects. purchase() asks for the SKU's details asynchronously and, on a
 * usable reply, opens the store's purchase flow. The store then reports back to
 * onPurchasesUpdated, which sets the static HLib.hasProVersion flag and asks Main to save it. HLib
 * builds one handler in setup() and calls endConnection() from its onDestroy().
 */
package com.quarebex.primefactorization;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;

/** In-app purchases through Google Play Billing; the only product is the Pro upgrade. */
public class IAPHandler implements PurchasesUpdatedListener {
    /**
     * Read through getSKU; 0 is the only valid index, and any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] SKUS={"upgrade_to_pro"};
    private final Main main;
    private final BillingClient client;

    IAPHandler(Main main){
        this.main=main;
        // Because the listener is this object, every purchase result the client reports, including
        // pending ones, arrives in onPurchasesUpdated.
        client=BillingClient.newBuilder(main).setListener(this).enablePendingPurchases().build();
        // startConnection returns at once, so the constructor finishes before setup is known to
        // have worked, and nothing checks readiness before purchase().
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    String getSKU(int index){
        return SKUS[index];
    }

    /** Looks up the SKU's details, then starts the store's purchase flow with them. */
    void purchase(final Activity activity, String sku){
        SkuDetailsParams params=SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(sku))
                .setType(BillingClient.SkuType.INAPP).build();
        client.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> details) {
                // A failed query, a null list or an empty list ends the tap without feedback, so
                // with no store available an upgrade tap does nothing.
                if (result.getResponseCode()!=BillingClient.BillingResponseCode.OK || details==null || details.isEmpty()) return;
                // Only the first entry is used, since the query names a single SKU.
                client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build());
            }
        });
    }

    /** A purchased Pro SKU is acknowledged, as billing requires, and unlocks Pro for good. */
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // A cancelled or failed reply, or a null list, changes nothing; for example, USER_CANCELED
        // with null leaves hasProVersion as it was.
        if (result.getResponseCode()!=BillingClient.BillingResponseCode.OK || purchases==null) return;
        for (Purchase p:purchases){
            // A purchase for another SKU is passed over even when it is purchased, and so is an
            // upgrade_to_pro purchase in any other state.
            if (p.getPurchaseState()!=Purchase.PurchaseState.PURCHASED || !p.getSkus().contains(getSKU(0))) continue;
            if (!p.isAcknowledged()){
                // Only an unacknowledged purchase is acknowledged. The reply is ignored, so Pro is
                // unlocked below whether or not acknowledgement succeeds.
                client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(),
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult result) {
                            }
                        });
            }
            // The flag is static, so every later Main instance in the same process sees Pro.
            HLib.hasProVersion=true;
            main.save();
        }
    }

    void endConnection(){
        client.endConnection();
    }
}
