/*
 * Launches the app with a backend that lists two SKUs the store sells, then checks each start-up
 * effect. These are AppsFlyer keyed from resources, the activity held in MainActivity.context and
 * recorded by MyTracker, the WebView set up and loading GameUtil.URL, and the details of both SKUs
 * loaded.
 */
package ru.lorvator.keepers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.appsflyer.AppsFlyerLib;
import com.my.tracker.MyTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.TreeSet;

import ru.lorvator.keepers.billing.BillingClientLifecycle;
import ru.lorvator.keepers.util.GameUtil;
import ru.lorvator.keepers.webview.MyWebViewClient;
import ru.lorvator.keepers.webview.WebViewJSInterface;

/** Job 1, the start; run alone it is the README's start command and prints what came of it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

    @Test
    public void startShowsTheGameWithItsBridgeTrackerAndShop() throws Exception {
        startBackend("gems_100", "gems_500");
        sell("gems_100");
        sell("gems_500");

        MainActivity activity = launch().get();

        // The application is expected to be AFApplication, and AppsFlyer to use the dev key from
        // its string resources.
        AFApplication application = (AFApplication) RuntimeEnvironment.getApplication();
        assertEquals(application.getString(R.string.AppsFlyer_DEV_KEY), AppsFlyerLib.getInstance().getDevKey());
        assertSame(activity, MainActivity.context);
        assertTrue(MyTracker.getLaunches().contains(activity));
        WebView webView = activity.getWebView();
        ShadowWebView page = shadowOf(webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(page.getWebViewClient() instanceof MyWebViewClient);
        assertTrue(page.getJavascriptInterface("Android") instanceof WebViewJSInterface);
        assertEquals(GameUtil.URL, page.getLastLoadedUrl());
        // The keys go through a TreeSet, so the check does not depend on the map's order.
        assertEquals("[gems_100, gems_500]", new TreeSet<>(BillingClientLifecycle.skuDetailsMap.keySet()).toString());

        // Printed for a person running this test alone; the asserts above already decide the
        // result.
        System.out.println("Application: " + application.getClass().getName());
        System.out.println("Page loaded: " + page.getLastLoadedUrl());
        System.out.println("JS interface: Android -> " + page.getJavascriptInterface("Android").getClass().getName());
        System.out.println("Shop SKUs loaded: " + new TreeSet<>(BillingClientLifecycle.skuDetailsMap.keySet()));
    }
}
