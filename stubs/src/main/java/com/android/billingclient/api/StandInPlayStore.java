// Stand-in for the Google Play Store behind Google Play Billing (see BillingClient): a catalogue,
// the purchases owned, and the clients built. It answers unpaid: the catalogue starts empty, no
// purchase is owned, and a purchase flow ends as canceled by the user. Only a test's own call,
// addProduct or deliverPurchase, fills the catalogue or delivers a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInPlayStore {
    private static final List<SkuDetails> catalogue = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static final List<Client> clients = new ArrayList<>();
    private static int orders = 0;

    private StandInPlayStore() {}

    /** Test call: puts a product in the catalogue. */
    public static synchronized void addProduct(String skuType, String sku, String title, String price,
                                               long priceAmountMicros, String currencyCode) {
        catalogue.add(new SkuDetails(sku, skuType, title, price, priceAmountMicros, currencyCode));
    }

    /**
     * Test call: the store completes a purchase of sku. The purchase becomes owned and every
     * client built so far is told through its PurchasesUpdatedListener.
     */
    public static Purchase deliverPurchase(String skuType, String sku) {
        Purchase purchase;
        List<Client> targets;
        synchronized (StandInPlayStore.class) {
            orders++;
            try {
                JSONObject json = new JSONObject()
                        .put("orderId", "order-" + orders)
                        .put("packageName", clients.isEmpty() ? "" : clients.get(clients.size() - 1).packageName)
                        .put("productId", sku)
                        .put("type", skuType)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("purchaseToken", "token-" + orders)
                        .put("acknowledged", false);
                // Purchases here carry an empty signature, while those from Google Play are signed
                // over their JSON.
                purchase = new Purchase(json.toString(), "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            owned.add(purchase);
            targets = new ArrayList<>(clients);
        }
        List<Purchase> list = new ArrayList<>();
        list.add(purchase);
        for (Client c : targets) c.listener.onPurchasesUpdated(ok(), list);
        return purchase;
    }

    /** Test call: forgets the catalogue, the owned purchases and the clients. */
    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        clients.clear();
    }

    static synchronized BillingClient newClient(String packageName, PurchasesUpdatedListener listener) {
        Client client = new Client(packageName, listener);
        clients.add(client);
        return client;
    }

    private static BillingResult ok() {
        return new BillingResult(BillingClient.BillingResponseCode.OK, "");
    }

    private static String typeOf(Purchase p) {
        try {
            return new JSONObject(p.getOriginalJson()).optString("type");
        } catch (JSONException e) {
            return "";
        }
    }

    private static synchronized Purchase findOwned(String token) {
        for (Purchase p : owned) if (p.getPurchaseToken().equals(token)) return p;
        return null;
    }

    private static final class Client extends BillingClient {
        final String packageName;
        final PurchasesUpdatedListener listener;
        private boolean ready = false;

        Client(String packageName, PurchasesUpdatedListener listener) {
            this.packageName = packageName;
            this.listener = listener;
        }

        @Override
        public void startConnection(BillingClientStateListener l) {
            // This stub connects at once and stays ready; Play Billing's client binds to the Play
            // Store service, reports setup later and can disconnect.
            ready = true;
            l.onBillingSetupFinished(ok());
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            if (!ready) return new Purchase.PurchasesResult(
                    new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected"), null);
            List<Purchase> list = new ArrayList<>();
            synchronized (StandInPlayStore.class) {
                for (Purchase p : owned) if (typeOf(p).equals(skuType)) list.add(p);
            }
            return new Purchase.PurchasesResult(ok(), list);
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            if (params.skuDetails == null) return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No SkuDetails given");
            // The flow ends unpaid.
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Canceled"), null);
            return ok();
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
            List<SkuDetails> found = new ArrayList<>();
            synchronized (StandInPlayStore.class) {
                for (SkuDetails d : catalogue) {
                    if (d.type.equals(params.type) && params.skus.contains(d.getSku())) found.add(d);
                }
            }
            l.onSkuDetailsResponse(ok(), found);
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            // Only subscriptions count as supported; on a device the answer comes from the
            // installed Play Store.
            return FeatureType.SUBSCRIPTIONS.equals(feature) ? ok()
                    : new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, feature);
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
            BillingResult result;
            synchronized (StandInPlayStore.class) {
                Purchase p = findOwned(params.purchaseToken);
                if (p == null) {
                    result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Not owned");
                } else {
                    try {
                        String json = new JSONObject(p.getOriginalJson()).put("acknowledged", true).toString();
                        owned.set(owned.indexOf(p), new Purchase(json, p.getSignature()));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    result = ok();
                }
            }
            l.onAcknowledgePurchaseResponse(result);
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
            BillingResult result;
            synchronized (StandInPlayStore.class) {
                Purchase p = findOwned(params.purchaseToken);
                result = p != null && owned.remove(p) ? ok()
                        : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Not owned");
            }
            l.onConsumeResponse(result, params.purchaseToken);
        }
    }
}
