/*
 * Connects the app to the Play Billing library for one-time in-app products, and passes each
 * completed purchase to the app's server before consuming it. init fetches the server's list of
 * product ids on a background thread, fills availableInApps and waitingSkuDetailsInApps, and then
 * runs the caller's Runnable on the main thread. That list must exist before billing setup
 * succeeds, because querySkuDetails copies waitingSkuDetailsInApps. Product details collect in the
 * static skuDetailsMap, which processPurchase checks before it launches a purchase flow. Purchases
 * from that flow or from queryPurchases go through processPurchases to handlePurchase, which posts
 * them to the server and reports the outcome to the page in MainActivity.context's web view.
 */
package ru.lorvator.keepers.billing;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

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

import ru.lorvator.keepers.Api;
import ru.lorvator.keepers.MainActivity;
import ru.lorvator.keepers.R;
import ru.lorvator.keepers.util.HttpUtil;

public class BillingClientLifecycle implements
        LifecycleObserver,
        PurchasesUpdatedListener,
        BillingClientStateListener,
        SkuDetailsResponseListener {
    private static final String TAG = "BillingLifecycle";
    /**
     * Keyed by product id and shared by the instance and static code. onSkuDetailsResponse fills
     * it, and processPurchase and getSkuDetails read it.
     */
    public static Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    public static Set<String> availableInApps;
    /**
     * Product ids that still have no details. Each successful response removes the ids it
     * returned, and the ids that remain are queried again.
     */
    public static Set<String> waitingSkuDetailsInApps;
    /**
     * Retry budget shared by every details query for the life of the process. With 5, at most five
     * retries follow the first query, because the post-decrement stops once it reads 0. Nothing
     * here resets it.
     */
    public static int attempts = 5;

    /**
     * The callback runs only when the server answers with a JSON object holding a non-empty list
     * array. A null response, bad JSON or an empty list leaves r unrun and both sets unchanged.
     */
    public static void init(Runnable r) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String url = Api.create()
                        .getInApps()
                        .build();
                String res = HttpUtil.doPost(url, null);
                if (res != null) {
                    try {
                        JSONObject js = new JSONObject(res);
                        JSONArray list = null;
                        if (js.has("list")) {
                            list = js.getJSONArray("list");
                        }
                        if (list != null && list.length() > 0) {
                            setInApps(list, r);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Error", e);
                    }
                }
            }
        });
    }

    private static void setInApps(JSONArray arr, Runnable r) throws JSONException {
        availableInApps = new HashSet<>();
        // A repeated id in the array ends up as a single entry in the set.
        for (int i = 0; i < arr.length(); i++) {
            String sku = arr.getString(i);
            availableInApps.add(sku);
        }

        // This is a separate copy, so removing ids as their details arrive leaves availableInApps
        // whole.
        waitingSkuDetailsInApps = new HashSet<>(availableInApps);

        // setInApps runs on init's background thread, so r is handed to the main looper.
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static volatile BillingClientLifecycle INSTANCE;

    /**
     * Double-checked locking on the volatile INSTANCE. The Application from the first call is
     * kept, and the app argument of later calls is ignored.
     */
    public static BillingClientLifecycle getInstance(final Application app) {
        if (INSTANCE == null) {
            synchronized (BillingClientLifecycle.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BillingClientLifecycle(app);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Returns null until the one-argument overload has run at least once.
     */
    public static BillingClientLifecycle getInstance() {
        return INSTANCE;
    }

    private Application app;
    private BillingClient billingClient;

    public BillingClientLifecycle(Application app) {
        this.app = app;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        Log.d(TAG, "onCreate");

        // Each ON_CREATE builds a new client with this object as the listener for purchase
        // updates. Setup finishes asynchronously in onBillingSetupFinished.
        billingClient = BillingClient.newBuilder(app)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        Log.d(TAG, "onDestroy");
        // The connection is ended only when the client reports it is ready.
        if (billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        // Details and owned purchases are queried only after a successful setup. Other codes are
        // only logged, and no code here reconnects, including onBillingServiceDisconnected.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            querySkuDetails();
            queryPurchases();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated " + billingResult.getResponseCode());
        // The tracker receives every result, including cancelled and failed ones, before the
        // response code is checked. The raw List cast passes the purchases on unchanged.
        MyTracker.onPurchasesUpdated(billingResult.getResponseCode(), (List) purchases);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Only OK results are handled further. A cancel or error sends no success or fail
            // callback to the page.
            processPurchases(purchases);
        }
    }

    //
    // SkuDetails
    //

    public void querySkuDetails() {
        // Only ids that are still waiting are requested, so a retry asks just for the products
        // that are missing.
        List<String> list = new ArrayList<>(waitingSkuDetailsInApps);
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.INAPP)
                .setSkusList(list)
                .build();
        Log.i(TAG, "querySkuDetailsAsync");
        billingClient.querySkuDetailsAsync(params, this);
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        Log.d(TAG, "onSkuDetailsResponse " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (list != null) {
                for (SkuDetails sku : list) {
                    skuDetailsMap.put(sku.getSku(), sku);

                    waitingSkuDetailsInApps.remove(sku.getSku());
                }
            }
            // Example: with 3 waiting ids and 2 details returned, 1 id remains, attempts drops
            // from 5 to 4, and another query runs one second later if MainActivity.context is
            // still set. A non-OK response schedules no retry.
            if (waitingSkuDetailsInApps.size() > 0 && attempts-- > 0) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (MainActivity.context != null) {
                            querySkuDetails();
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Returns null for ids whose details have not arrived yet.
     */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetailsMap.get(sku);
    }

    //
    // Purchases
    //

    public void queryPurchases() {
        if (!billingClient.isReady()) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
        Log.d(TAG, "queryPurchases: INAPP");
        // This call returns the owned in-app purchases synchronously. They are handled like new
        // ones, so a purchase that was never consumed is sent to the server again after each
        // successful setup.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        processPurchases(result.getPurchasesList());
    }

    public void processPurchase(String obfuscatedAccountId, String sku) {
        // A purchase flow needs loaded SkuDetails. A product that has none, or a client that is
        // not ready, gets a toast instead.
        if (!skuDetailsMap.containsKey(sku)) {
            Toast.makeText(MainActivity.context, sku + " not available", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!billingClient.isReady()) {
            Log.e(TAG, "processPurchase: BillingClient is not ready");
            Toast.makeText(MainActivity.context, sku + " not available", Toast.LENGTH_SHORT).show();
            return;
        }
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetailsMap.get(sku))
                .setObfuscatedAccountId(obfuscatedAccountId)
                .build();
        BillingResult billingResult = billingClient.launchBillingFlow(MainActivity.context, billingFlowParams);
        // Only the immediate launch result is logged here.
        Log.d(TAG, "processPurchase " + billingResult.getResponseCode());
    }

    private void processPurchases(List<Purchase> purchasesList) {
        // null and an empty list are handled the same way.
        if (purchasesList == null || purchasesList.size() == 0) {
            Log.d(TAG, "processPurchases: with no purchases");
        } else {
            Log.d(TAG, "processPurchases: " + purchasesList.size() + " purchase(s)");
            for (Purchase purchase : purchasesList)
                handlePurchase(purchase);
        }
    }

    private void handlePurchase(final Purchase purchase) {
        // Purchases in any state other than PURCHASED, such as pending ones, are skipped and never
        // sent to the server.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            final String obfuscatedAccountId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
            final String sku = purchase.getSku();
            final String purchaseToken = purchase.getPurchaseToken();

            String url = Api.create()
                    .processPurchase(obfuscatedAccountId, sku, purchaseToken)
                    .build();

            // The blocking request runs on AsyncTask's executor. Any JSON object with an ok key
            // counts as success, whatever its value.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // A null response does nothing: the purchase stays unconsumed and the page
                    // gets no callback.
                    String res = HttpUtil.doPost(url, null);
                    if (res != null) {
                        try {
                            JSONObject js = new JSONObject(res);
                            if (js.has("ok")) {

                                SkuDetails skuDetails = getSkuDetails(sku);
                                try {
                                    // The price fields come from skuDetailsMap. If the details for
                                    // sku are missing, the call throws, the error is caught and
                                    // logged, and consumption still goes ahead.
                                    AppsFlyerLib.getInstance().validateAndLogInAppPurchase(
                                            MainActivity.context,
                                            MainActivity.context.getString(R.string.GOOGLE_PUBLIC_KEY),
                                            purchase.getSignature(),
                                            purchase.getOriginalJson(),
                                            skuDetails.getPrice(), skuDetails.getPriceCurrencyCode(),
                                            null
                                    );
                                } catch (Exception e) {
                                    Log.e(TAG, "Error", e);
                                }
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The purchase is consumed only after the server has
                                        // accepted it. A purchase the server rejected or never
                                        // received stays owned and comes back through a later
                                        // queryPurchases.
                                        consumePurchase(purchaseToken);
                                        // sku is placed inside single quotes in the script. The
                                        // callback runs only if the page defines app.Google.
                                        MainActivity.context.getWebView().evaluateJavascript("javascript:if(app && app.Google) app.Google.onOrderSuccess('" + sku + "')", null);
                                    }
                                });
                            } else {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity.context.getWebView().evaluateJavascript("javascript:if(app && app.Google) app.Google.onOrderFail('" + sku + "')", null);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "Error", e);
                        }
                    }
                }
            });
        }
    }

    private void consumePurchase(String purchaseToken) {
        // Consuming lets the same product be bought again. The result of the consume call is only
        // logged.
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String token) {
                Log.d(TAG, "onConsumePurchaseResponse " + billingResult.getResponseCode());
            }
        });
    }
}
