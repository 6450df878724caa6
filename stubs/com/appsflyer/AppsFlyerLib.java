/*
 * Stand-in for the AppsFlyer attribution SDK, an outside service not to be had here. It logs what
 * the app reports and keeps it; with no attribution server, start() reports that conversion data
 * could not be had.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerStub";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> validatedPurchases = new CopyOnWriteArrayList<>();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        Log.d(TAG, "init with dev key " + devKey);
        this.devKey = devKey;
        this.conversionListener = conversionListener;
        return this;
    }

    public void start(Context context) {
        Log.d(TAG, "start");
        if (conversionListener != null) {
            conversionListener.onConversionDataFail("no attribution server");
        }
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues, Object requestListener) {
        Log.d(TAG, "event " + eventName + " " + eventValues);
        events.add(eventName);
    }

    public void validateAndLogInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
                                            String price, String currency, Map<String, String> additionalParameters) {
        Log.d(TAG, "purchase " + purchaseData + " for " + price + " " + currency);
        validatedPurchases.add(purchaseData);
    }

    public String getDevKey() {
        return devKey;
    }

    /** Names of the events logged, in order. */
    public List<String> getEvents() {
        return events;
    }

    /** The purchase JSON of each purchase reported, in order. */
    public List<String> getValidatedPurchases() {
        return validatedPurchases;
    }
}
