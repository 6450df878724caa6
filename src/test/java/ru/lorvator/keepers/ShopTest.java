/*
 * Runs the shop against a backend that lists SKUs and a store catalogue filled by sell. Results
 * are read through a WebViewJSInterface that is not attached to any page, through the backend's
 * request log, and through the records kept by the billing, tracking and attribution classes.
 * Details are expected only for SKUs that are both listed and sold. A purchase is expected to
 * reach the backend only once its state is PURCHASED.
 */
package ru.lorvator.keepers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LifecycleRegistry;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.appsflyer.AppsFlyerLib;
import com.my.tracker.MyTracker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.lorvator.keepers.billing.BillingClientLifecycle;
import ru.lorvator.keepers.webview.WebViewJSInterface;

/** Jobs 6, 7 and 8: the shop's setup, purchases and the SKU details the page reads. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest extends AppTestSupport {
    /**
     * What getSkuDetails is expected to return for a SKU whose details were never loaded.
     */
    private static final String NOT_FOUND = "{\"error\":{\"code\":1,\"message\":\"not found\"}}";
    private final WebViewJSInterface page = new WebViewJSInterface();

    /**
     * Builds a store purchase for account 42 and feeds it to the billing lifecycle as an OK
     * update; drain lets the backend call and the replies posted to the main thread finish before
     * the checks.
     */
    private static void purchased(String sku, String token, int state) throws Exception {
        Purchase purchase = new Purchase(new JSONObject().put("productId", sku).put("purchaseToken", token)
                .put("purchaseState", state).put("obfuscatedAccountId", "42").toString(), "signature");
        BillingClientLifecycle.getInstance().onPurchasesUpdated(
                new BillingResult(BillingClient.BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        drain();
    }

    @Test
    public void shopLoadsTheDetailsOfTheBackendsSkusAndRetriesMissingOnes() throws Exception {
        // The backend lists gems_gone but the catalogue does not sell it, so its details can never
        // load.
        startBackend("gems_100", "gems_500", "gems_gone");
        sell("gems_100");
        sell("gems_500");
        launch();

        // The price holds the currency code and the micros value from sell: 99000000 micros is 99
        // RUB.
        assertEquals("{\"sku\":\"gems_100\",\"price\":{\"c\":\"RUB\",\"v\":99000000}}", page.getSkuDetails("gems_100"));
        assertEquals("{\"sku\":\"gems_500\",\"price\":{\"c\":\"RUB\",\"v\":99000000}}", page.getSkuDetails("gems_500"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // AppTestSupport sets attempts to 5 before each test; after 10 s of main-looper time it is
        // expected at -1, with gems_gone still waiting.
        assertEquals("five retries, then none", -1, BillingClientLifecycle.attempts);
        assertTrue(BillingClientLifecycle.waitingSkuDetailsInApps.contains("gems_gone"));
        assertEquals(NOT_FOUND, page.getSkuDetails("gems_gone"));
    }

    @Test
    public void emptyBackendListLeavesBillingUnconnected() throws Exception {
        startBackend();
        MainActivity activity = launch().get();

        // The SKU list is still fetched first, but with no SKUs listed the init runnable must not
        // run, so the lifecycle gains no billing observer.
        assertEquals("getInApps", backend.getRequests().get(0).get("method"));
        assertEquals(0, ((LifecycleRegistry) activity.getLifecycle()).getObserverCount());
        assertEquals(NOT_FOUND, page.getSkuDetails("gems_100"));
    }

    @Test
    public void purchaseGoesThroughTheStoreAndTheBackend() throws Exception {
        startBackend("gems_100", "gems_500");
        sell("gems_100");
        sell("gems_500");
        MainActivity activity = launch().get();

        page.processPurchase("42", "gems_900");
        // A SKU without details is refused with a toast before the store is asked.
        assertEquals("gems_900 not available", ShadowToast.getTextOfLatestToast());

        page.processPurchase("42", "gems_100");
        shadowOf(Looper.getMainLooper()).idle();
        int last = MyTracker.getPurchaseResponseCodes().size() - 1;
        // The last response code that MyTracker recorded for the store flow is USER_CANCELED, and
        // the backend hears nothing.
        assertEquals("the store answers unpaid", BillingClient.BillingResponseCode.USER_CANCELED,
                (int) MyTracker.getPurchaseResponseCodes().get(last));
        assertEquals(0, requestsFor("processPurchase"));

        purchased("gems_100", "token-1", Purchase.PurchaseState.PENDING);
        assertEquals("a pending purchase sends nothing", 0, requestsFor("processPurchase"));

        // Only the PURCHASED state sends processPurchase with u, sku and purchaseToken, then
        // consumes the token and tells the page.
        purchased("gems_100", "token-1", Purchase.PurchaseState.PURCHASED);
        Map<String, String> sent = backend.getRequests().get(backend.getRequests().size() - 1);
        assertEquals("processPurchase", sent.get("method"));
        assertEquals("42", sent.get("u"));
        assertEquals("gems_100", sent.get("sku"));
        assertEquals("token-1", sent.get("purchaseToken"));
        assertTrue(BillingClient.CONSUMED_TOKENS.contains("token-1"));
        List<String> reported = AppsFlyerLib.getInstance().getValidatedPurchases();
        assertTrue("attribution hears of it", reported.get(reported.size() - 1).contains("token-1"));
        assertEquals("javascript:if(app && app.Google) app.Google.onOrderSuccess('gems_100')",
                shadowOf(activity.getWebView()).getLastEvaluatedJavascript());

        int consumed = BillingClient.CONSUMED_TOKENS.size();
        // Sending token-1 again: the backend refuses it, so no further consume happens and the
        // page gets onOrderFail.
        purchased("gems_100", "token-1", Purchase.PurchaseState.PURCHASED);
        assertEquals("the backend refuses a token it has seen", consumed, BillingClient.CONSUMED_TOKENS.size());
        assertEquals("javascript:if(app && app.Google) app.Google.onOrderFail('gems_100')",
                shadowOf(activity.getWebView()).getLastEvaluatedJavascript());
    }
}
