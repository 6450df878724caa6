package ru.lorvator.keepers.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import ru.lorvator.keepers.MainActivity;

/**
 * Connects rewarded-video ads from the ad SDK to the web page through JavaScript calls on
 * app.Google.
 */
public class IronSourceUtil {

    private static final String TAG = "IronSourceUtil";
    private final static String APP_KEY = "YOUR_IRONSOURCE_APP_KEY";

    private static RewardedVideoListener rewardedVideoListener;

    /**
     * Does nothing without MainActivity.context. Later calls skip SDK setup and only push the
     * current availability to the page again.
     */
    public static void init() {
        MainActivity activity = MainActivity.context;

        if(activity == null) return;

        if(rewardedVideoListener != null) {
            rewardedVideoListener.onRewardedVideoAvailabilityChanged(IronSource.isRewardedVideoAvailable());
            return;
        }

        IronSource.shouldTrackNetworkState(activity, true);
        final Context appContext = activity.getApplicationContext();

        // The listener is registered before IronSource.init so no callback is missed. Assigning
        // the field also marks setup as done for later calls.
        IronSource.setRewardedVideoListener(rewardedVideoListener = new RewardedVideoListener() {
            /**
             Invoked when the RewardedVideo ad view has opened.
             Your Activity will lose focus. Please avoid performing heavy
             tasks till the video ad will be closed.
             */
            @Override
            public void onRewardedVideoAdOpened() {
                Log.i(TAG, "onRewardedVideoAdOpened");
            }

            /**
             Invoked when the RewardedVideo ad view is about to be closed.
             Your activity will now regain its focus.
             */
            @Override
            public void onRewardedVideoAdClosed() {
                Log.i(TAG, "onRewardedVideoAdClosed");
            }

            /**
             Invoked when there is a change in the ad availability status.

             @param - available - value will change to true when rewarded videos are available.
             You can then show the video by calling showRewardedVideo().
             Value will change to false when no videos are available.
             */
            @Override
            public void onRewardedVideoAvailabilityChanged(final boolean available) {
                //Change the in-app 'Traffic Driver' state according to availability.
                Log.i(TAG, "onRewardedVideoAvailabilityChanged: " + available);

                // SDK callbacks can arrive off the main thread, and the WebView must be called on
                // it. context is checked again there because the activity may be gone by then.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(MainActivity.context == null) return;
                        // available is inserted as the literal true or false.
                        MainActivity.context.getWebView().evaluateJavascript("javascript:if(app && app.Google) app.Google.initAds(" + available + ")", null);
                    }
                });
            }

            /**
             Invoked when the video ad starts playing.
             */
            @Override
            public void onRewardedVideoAdStarted() {
                Log.i(TAG, "onRewardedVideoAdStarted");
            }

            /**
             Invoked when the video ad finishes playing.
             */
            @Override
            public void onRewardedVideoAdEnded() {
                Log.i(TAG, "onRewardedVideoAdEnded");
            }

            /**
             Invoked when the user completed the video and should be rewarded.
             If using server-to-server callbacks you may ignore this events and wait for the callback from the ironSource server.

             @param - placement - the Placement the user completed a video from.
             */
            @Override
            public void onRewardedVideoAdRewarded(final Placement placement) {
                Log.i(TAG, "onRewardedVideoAdRewarded: " + placement.toString());
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(MainActivity.context == null) return;
                        MainActivity.context.getWebView().evaluateJavascript("javascript:if(app && app.Google) app.Google.onAdsComplete('" + placement.getPlacementName() + "')", null);
                    }
                });

                // Logged against the application, which outlives the activity that called init.
                AppsFlyerLib.getInstance().logEvent(appContext, "af_ad_view", null, null);
            }

            /**
             Invoked when RewardedVideo call to show a rewarded video has failed

             @param error the error that caused the failure
             */
            @Override
            public void onRewardedVideoAdShowFailed(IronSourceError error) {
                Log.e(TAG, "onRewardedVideoAdShowFailed: " + error.toString());
            }

            /**
             Invoked when the video ad was clicked.
             This callback is not supported by all networks, and we recommend using it
             only if it's supported by all networks you included in your build.

             @param - placement - the Placement the user clicked a video from.
             */
            @Override
            public void onRewardedVideoAdClicked(Placement placement) {
                Log.i(TAG, "onRewardedVideoAdClicked: " + placement.toString());
            }
        });

        // Enables client-side reward callbacks so onRewardedVideoAdRewarded reaches the page.
        SupersonicConfig.getConfigObj().setClientSideCallbacks(true);
        IronSource.init(MainActivity.context, APP_KEY, IronSource.AD_UNIT.REWARDED_VIDEO);
        IntegrationHelper.validateIntegration(activity);
    }

    /**
     * Returns false without showing anything when no video is ready, so callers can tell the page
     * nothing played.
     */
    public static boolean showAds() {
        if(!isAdsAvailable()) return false;

        IronSource.showRewardedVideo();
        return true;
    }

    /**
     * Same as showAds but for the given placement; its name comes back to the page through
     * onAdsComplete.
     */
    public static boolean showAds(String placementName) {
        if(!isAdsAvailable()) return false;

        IronSource.showRewardedVideo(placementName);
        return true;
    }

    public static boolean isAdsAvailable() {
        return IronSource.isRewardedVideoAvailable();
    }
}
