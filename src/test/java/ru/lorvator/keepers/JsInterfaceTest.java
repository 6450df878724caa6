/*
 * Takes the bridge that the activity registered as "Android" and calls it as the page would.
 * Results are read from the WebView's last evaluated JavaScript and from the activities it starts.
 */
package ru.lorvator.keepers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import ru.lorvator.keepers.webview.WebViewJSInterface;

/** Jobs 9 and 10: rewarded ads and the small calls the page makes. */
@RunWith(RobolectricTestRunner.class)
public class JsInterfaceTest extends AppTestSupport {
    /**
     * Every call the app makes into the page is expected to start with this prefix, which reaches
     * app.Google only when app and app.Google are truthy.
     */
    private static final String PAGE_APP = "javascript:if(app && app.Google) app.Google.";

    @Test
    public void rewardedAdsReachThePageOnceInitialised() throws Exception {
        MainActivity activity = launch().get();
        ShadowWebView page = shadowOf(activity.getWebView());
        WebViewJSInterface js = (WebViewJSInterface) page.getJavascriptInterface("Android");

        // Before initAds the bridge reports no ad and refuses to show one.
        assertFalse(js.isAdsAvailable());
        assertFalse(js.showAds());

        js.initAds();
        // The page hears of initAds only after the main looper runs, so the looper is idled before
        // the last evaluated script is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE_APP + "initAds(true)", page.getLastEvaluatedJavascript());

        assertTrue(js.showAds1("Arena"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE_APP + "onAdsComplete('Arena')", page.getLastEvaluatedJavascript());
        assertTrue(AppsFlyerLib.getInstance().getEvents().contains("af_ad_view"));

        assertTrue(js.showAds());
    }

    @Test
    public void versionDeviceIdAndRating() throws Exception {
        MainActivity activity = launch().get();
        WebViewJSInterface js = new WebViewJSInterface();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        assertEquals("0.0.21", js.getVersion());
        assertEquals("9774d56d682e549c", js.getDeviceID());

        js.rateUs();
        assertEquals(Uri.parse("market://details?id=ru.lorvator.keepers"), shadowOf(activity).getNextStartedActivity().getData());

        Uri playPage = Uri.parse("https://play.google.com/store/apps/details?id=ru.lorvator.keepers");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, playPage), browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        js.rateUs();
        assertEquals(playPage, shadowOf(activity).getNextStartedActivity().getData());
    }
}
