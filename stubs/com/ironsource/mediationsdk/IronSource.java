/*
 * Stand-in for the ironSource ad SDK, an ad network not to be had here: a rewarded video is ready
 * once init has run, and showing one plays it through at once.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

public class IronSource {
    private static final String TAG = "IronSourceStub";
    private static final String DEFAULT_PLACEMENT = "DefaultRewardedVideo";

    public enum AD_UNIT { REWARDED_VIDEO }

    private static RewardedVideoListener rewardedVideoListener;
    private static boolean initialized;

    public static void shouldTrackNetworkState(Context context, boolean track) {
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        Log.d(TAG, "init with app key " + appKey);
        initialized = true;
        if (rewardedVideoListener != null) rewardedVideoListener.onRewardedVideoAvailabilityChanged(true);
    }

    public static boolean isRewardedVideoAvailable() {
        return initialized;
    }

    public static void showRewardedVideo() {
        showRewardedVideo(DEFAULT_PLACEMENT);
    }

    public static void showRewardedVideo(String placementName) {
        if (rewardedVideoListener == null) return;
        if (!initialized) {
            rewardedVideoListener.onRewardedVideoAdShowFailed(new IronSourceError(509, "no rewarded video to show"));
            return;
        }
        // Unlike ironSource, which shows an ad and reports these events later as it plays, this
        // stub fires them all here at once, on the caller's thread, always granting the reward.
        rewardedVideoListener.onRewardedVideoAdOpened();
        rewardedVideoListener.onRewardedVideoAdStarted();
        rewardedVideoListener.onRewardedVideoAdEnded();
        rewardedVideoListener.onRewardedVideoAdRewarded(new Placement(placementName));
        rewardedVideoListener.onRewardedVideoAdClosed();
    }
}
