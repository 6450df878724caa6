/*
 * Starts AppsFlyer attribution tracking when the app process is created. It registers a listener
 * whose callbacks only write attribution data and errors to the debug log.
 */
package ru.lorvator.keepers;

import android.app.Application;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

public class AFApplication extends Application {

    private static String LOG_TAG ="AppsFlyer";

    @Override
    public void onCreate() {
        super.onCreate();

        // Every key of the conversion map or the app-open attribution map is logged with its
        // value. The failure callbacks log only the message.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.d(LOG_TAG, "attribute: " + attrName + " = " + conversionData.get(attrName));
                }
            }
            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d(LOG_TAG, "error getting conversion data: " + errorMessage);
            }
            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet()) {
                    Log.d(LOG_TAG, "attribute: " + attrName + " = " + attributionData.get(attrName));
                }
            }
            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d(LOG_TAG, "error onAttributionFailure : " + errorMessage);
            }
        };

        // The dev key comes from string resources. init must come before start, and both run in
        // onCreate, so tracking begins before any activity is created.
        AppsFlyerLib.getInstance().init(getResources().getString(R.string.AppsFlyer_DEV_KEY),
                conversionListener, this);
        AppsFlyerLib.getInstance().start(this);
    }
}
