/*
 * Stand-in for the AppsFlyer attribution SDK, an outside service not to be had here. It logs what
 * the app reports and keeps it; with no attribution server, start() reports that conversion data
 * could not be had.
 */
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String errorMessage);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String errorMessage);
}
