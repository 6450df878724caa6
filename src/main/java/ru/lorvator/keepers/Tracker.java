/*
 * Starts MyTracker analytics with the SDK key, turns on local event logging and reports the
 * launch. MainActivity.context must already be set, since both the application and the activity
 * come from it.
 */
package ru.lorvator.keepers;

import com.my.tracker.MyTracker;

public class Tracker {

    private static final String SDK_KEY = "YOUR_MYTRACKER_SDK_KEY";

    public static void init() {
        MyTracker.getTrackerParams();

        MyTracker.getTrackerConfig();

        // Enables the SDK's local event logging
        MyTracker.setDebugMode(true);

        MyTracker.initTracker(SDK_KEY, MainActivity.context.getApplication());
        MyTracker.trackLaunchManually(MainActivity.context);
    }
}
