/*
 * Exposes methods to page JavaScript through WebView's JavascriptInterface. They let the web app
 * read the device id and app version, open the store listing, query product prices, start a
 * purchase and drive ads. Calls that need an activity read the static MainActivity.context and
 * return a harmless result when it is null. Billing calls go through BillingClientLifecycle and ad
 * calls through IronSourceUtil.
 */
package ru.lorvator.keepers.webview;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lorvator.keepers.BuildConfig;
import ru.lorvator.keepers.MainActivity;
import ru.lorvator.keepers.billing.BillingClientLifecycle;
import ru.lorvator.keepers.util.IronSourceUtil;

public class WebViewJSInterface {
    private static final String LOG_TAG = "WebViewJSInterface";
    private static final String VERSION = BuildConfig.VERSION_NAME;

    @JavascriptInterface
    public String getDeviceID() {
        MainActivity context = MainActivity.context;
        // Returns the literal string "null" rather than a null reference, so the script always
        // receives a string.
        if (context == null) return "null";

        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return "null";
        }
    }

    @JavascriptInterface
    public void rateUs() {
        MainActivity context = MainActivity.context;
        if (context == null) return;

        String packageName = context.getPackageName();

        // Tries the store app's market scheme first; if no activity handles it, opens the same
        // listing over https.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException error) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    @JavascriptInterface
    public String getSkuDetails(String productId) {
        // Only products already loaded into skuDetailsMap are found.
        SkuDetails skuDetails = BillingClientLifecycle.skuDetailsMap.get(productId);
        if (skuDetails != null) {
            try {
                JSONObject object = new JSONObject();
                object.put("sku", skuDetails.getSku());
                // Price is sent as currency code plus amount in micros, e.g.
                // {"c":"USD","v":990000} for a price of 0.99.
                object.put(
                    "price",
                    new JSONObject()
                        .put("c", skuDetails.getPriceCurrencyCode())
                        .put("v", skuDetails.getPriceAmountMicros())
                );

                return object.toString();
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Error", e);
            }
        }
        // Returned both for an unknown product and when building the JSON fails.
        return "{\"error\":{\"code\":1,\"message\":\"not found\"}}";
    }

    @JavascriptInterface
    public void processPurchase(String obfuscatedAccountId, String sku) {
        BillingClientLifecycle instance = BillingClientLifecycle.getInstance();
        // Does nothing when the billing lifecycle has not been created.
        if (instance != null) instance.processPurchase(obfuscatedAccountId, sku);
    }

    @JavascriptInterface
    public void initAds() {
        IronSourceUtil.init();
    }

    @JavascriptInterface
    public boolean isAdsAvailable() {
        return IronSourceUtil.isAdsAvailable();
    }

    @JavascriptInterface
    public boolean showAds() {
        return IronSourceUtil.showAds();
    }

    @JavascriptInterface
    public boolean showAds1(String placementName) {
        return IronSourceUtil.showAds(placementName);
    }

    @JavascriptInterface
    public String getVersion() {
        return VERSION;
    }

}
