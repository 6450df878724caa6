/*
 * Stand-in for the MyTracker analytics SDK, an outside service not to be had here. It logs what
 * the app reports and keeps it.
 */
package com.my.tracker;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MyTracker {
    private static final String TAG = "MyTrackerStub";

    private static boolean debugMode;
    private static final List<Activity> launches = new CopyOnWriteArrayList<>();
    private static final List<Integer> purchaseResponseCodes = new CopyOnWriteArrayList<>();

    public static void getTrackerParams() {
    }

    public static void getTrackerConfig() {
    }

    public static void setDebugMode(boolean enabled) {
        debugMode = enabled;
    }

    public static void initTracker(String key, Application application) {
        Log.d(TAG, "init with key " + key + (debugMode ? " (debug)" : ""));
    }

    public static void trackLaunchManually(Activity activity) {
        Log.d(TAG, "launch of " + activity);
        launches.add(activity);
    }

    public static void onPurchasesUpdated(int responseCode, List<Object> purchases) {
        Log.d(TAG, "purchases updated: " + responseCode + " " + purchases);
        purchaseResponseCodes.add(responseCode);
    }

    /** The activities whose launch was tracked, in order. */
    public static List<Activity> getLaunches() {
        return launches;
    }

    /** The billing response code of each purchase update, in order. */
    public static List<Integer> getPurchaseResponseCodes() {
        return purchaseResponseCodes;
    }
}
