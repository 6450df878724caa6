/*
 * Connects the app's in-app purchases to Google Play Billing and to the game server. init fetches
 * the list of purchasable product ids from the server on a background thread, and initBilling
 * creates the BillingClient only when that list is non-empty. After setup succeeds, product
 * details are cached in skuDetailsMap and purchases already owned are replayed. processPurchase
 * opens the Play purchase sheet for a cached product. Purchases from that flow and from the
 * startup query both go through handlePurchase, which reports them to the server and, on an "ok"
 * reply, consumes them and notifies the web page. All state is static and shared, so
 * querySkuDetails, getPurchases, processPurchase and consumePurchase depend on initBilling having
 * set client.
 */
package ru.lorvator.keepers;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.appsflyer.AppsFlyerLib;
import com.my.tracker.MyTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lorvator.keepers.util.HttpUtil;

public class Billing {

    private static final String LOG_TAG = "Billing";

    /**
     * Product ids returned by the server. Stays null until init receives a non-empty list, and
     * querySkuDetails copies it, so it must be filled first.
     */
    private static Set<String> availableInApps;

    /**
     * Holds the single billing connection. Stays null until initBilling reaches its last line.
     */
    private static BillingClient client;

    /**
     * Filled asynchronously by querySkuDetails. processPurchase refuses any product missing here,
     * and handlePurchase reads prices from it.
     */
    private static Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

    /**
     * HttpUtil.doPost is a blocking network call, so it runs on an AsyncTask thread. The reply
     * must be a JSON object with a "list" array of strings. For example, {"list":["a","b"]} sets
     * availableInApps to {a, b} and then starts billing. A null reply, a missing or empty list, or
     * bad JSON (which is only logged) leaves billing uninitialized.
     */
    public static void init() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String url = Api.create().getInApps().build();
                String responseText = HttpUtil.doPost(url, null);
                if (responseText != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseText);
                        JSONArray items = null;
                        if (jsonObject.has("list")) {
                            items = jsonObject.getJSONArray("list");
                        }
                        if (items != null && items.length() > 0) {
                            availableInApps = new HashSet<>();
                            for (int i = 0; i < items.length(); i++) {
                                availableInApps.add(items.getString(i));
                            }
                            initBilling();
                        }
                    } catch (JSONException e) {
                        Log.e(LOG_TAG, "Error", e);
                    }
                }
            }
        });
    }

    /**
     * The builder needs a Context, so the method returns quietly when MainActivity.context is
     * null, and client stays null. The listener receives the outcome of every launchBillingFlow
     * call.
     */
    public static void initBilling() {
        MainActivity context = MainActivity.context;
        if (context == null) return;

        BillingClient billingClient = BillingClient.newBuilder(context).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                Log.d(LOG_TAG, "onPurchasesUpdated " + billingResult.getResponseCode());
                MyTracker.onPurchasesUpdated(billingResult.getResponseCode(), (List) purchases);
                // Only an OK result with a list is handled. Cancelled or failed flows are just
                // logged and passed to MyTracker.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
            }
        }).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(LOG_TAG, "onBillingSetupFinished " + billingResult.getResponseCode());
                // After a successful connection, product details are requested and the purchases
                // Play still reports as owned go through handlePurchase again. This way purchases
                // left unconsumed earlier are resent to the server.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails();
                    List<Purchase> purchases = getPurchases();
                    if (purchases != null) {
                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase);
                        }
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Only logged; no reconnection is attempted here.
                Log.d(LOG_TAG, "onBillingServiceDisconnected");
            }
        });
        client = billingClient;
    }

    /**
     * Requests in-app details for every id in availableInApps. The reply arrives later, so
     * getSkuDetails returns null for a product until it has landed. Existing entries are
     * overwritten, never removed.
     */
    public static void querySkuDetails() {
        List<String> skuList = new ArrayList<>(availableInApps);
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
        client.querySkuDetailsAsync(params, new SkuDetailsResponseListener(){
            @Override public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                Log.d(LOG_TAG, "onSkuDetailsResponse " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                    }
                }
            }
        });
    }

    /**
     * Returns null for products the server did not list or whose details have not loaded yet.
     */
    public static SkuDetails getSkuDetails(String sku) {
        return skuDetailsMap.get(sku);
    }

    /**
     * Synchronous query of the in-app purchases Play currently holds for the user. The list may be
     * null, and the caller checks for that.
     */
    private static List<Purchase> getPurchases() {
        Purchase.PurchasesResult queryResult = client.queryPurchases(BillingClient.SkuType.INAPP);
        return queryResult.getPurchasesList();
    }

    public static void processPurchase(String accountId, String sku) {
        if (!skuDetailsMap.containsKey(sku)) {
            Toast.makeText(MainActivity.context, sku + " not available", Toast.LENGTH_SHORT).show();
            return;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetailsMap.get(sku))
                                        .setObfuscatedAccountId(accountId)
                                        .build();
        BillingResult billingResult = client.launchBillingFlow(MainActivity.context, params);
        Log.d(LOG_TAG, "processPurchase " + billingResult.getResponseCode());
    }

    /**
     * Only PURCHASED purchases are acted on, and pending ones are skipped. The server gets account
     * id, sku and token. An "ok" reply triggers AppsFlyer logging, consumption and onOrderSuccess,
     * and any other JSON reply triggers onOrderFail. A null reply or bad JSON does nothing, so the
     * purchase stays unconsumed and is handled again on the next setup.
     */
    private static void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
            String accountId = accountIdentifiers.getObfuscatedAccountId();
            String sku = purchase.getSku();
            String purchaseToken = purchase.getPurchaseToken();
            // The URL is built on the calling thread, and only the POST runs in the background.
            String url = Api.create().processPurchase(accountId, sku, purchaseToken).build();
            AsyncTask.execute(new Runnable() {
                @Override public void run() {
                    String responseText = HttpUtil.doPost(url, null);
                    if (responseText != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseText);
                            if (jsonObject.has("ok")) {
                                SkuDetails skuDetails = getSkuDetails(sku);
                                // skuDetails can be null when details have not loaded. Any
                                // exception from the AppsFlyer call is caught and logged, so
                                // consumption and the success callback still happen.
                                try {
                                    AppsFlyerLib.getInstance().validateAndLogInAppPurchase(MainActivity.context,
                                                MainActivity.context.getString(R.string.GOOGLE_PUBLIC_KEY),
                                                purchase.getSignature(),
                                                purchase.getOriginalJson(),
                                                skuDetails.getPrice(),
                                                skuDetails.getPriceCurrencyCode(),
                                                null);
                                } catch (Exception e) {
                                    Log.e(LOG_TAG, "Error", e);
                                }
                                // Work is posted to the main looper because the WebView must be
                                // used on the UI thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Consuming stops the purchase from reappearing in
                                        // getPurchases and lets the product be bought again.
                                        Billing.consumePurchase(purchaseToken);
                                        // The script checks for app.Google first, so pages without
                                        // that object ignore the call. The sku is placed inside a
                                        // single-quoted JavaScript string.
                                        String script = "javascript:if(app && app.Google) app.Google.onOrderSuccess('" + sku + "')";
                                        MainActivity.context.getWebView().evaluateJavascript(script, null);
                                    }
                                });
                            } else {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String script = "javascript:if(app && app.Google) app.Google.onOrderFail('" + sku + "')";
                                        MainActivity.context.getWebView().evaluateJavascript(script, null);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "Error", e);
                        }
                    }
                }
            });
        }
    }

    /**
     * The result is only logged. A failed consume leaves the purchase owned, so handlePurchase
     * sees it again at the next billing setup.
     */
    public static void consumePurchase(String purchaseToken) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        client.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                Log.d(LOG_TAG, "onConsumePurchaseResponse " + billingResult.getResponseCode());
            }
        });
    }
}
