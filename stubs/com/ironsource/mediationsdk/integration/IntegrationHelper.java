/*
 * Stand-in for the ironSource ad SDK, an ad network not to be had here: a rewarded video is ready
 * once init has run, and showing one plays it through at once.
 */
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
        Log.d("IntegrationHelper", "integration of the ad network stand-in: nothing to validate");
    }
}
