/*
 * Drives MyWebViewClient by calling its callbacks directly on the launched activity's WebView and
 * moving the main looper's clock by hand. When a page finishes, the player id is expected to come
 * from the _glc cookie of GameUtil.URL, and the push token to reach the backend once both the id
 * and the token are known. A started page that does not finish within 30 seconds, or a timeout of
 * the main frame, is expected to show the timeout alert.
 */
package ru.lorvator.keepers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;

import ru.lorvator.keepers.util.GameUtil;

/** Jobs 2, 3 and 4: the page watchdog, the player id from the page and a new push token. */
@RunWith(RobolectricTestRunner.class)
public class PageTest extends AppTestSupport {
    private static final String PAGE = "https://game-service.example/arena";

    /**
     * Sets the cookie as "<id>:a1b2c3" and then finishes the page; the tests expect only the part
     * before the colon as the id, so "3003:a1b2c3" gives "3003".
     */
    private static void finishPageWithPlayer(WebView webView, String id) {
        CookieManager.getInstance().setCookie(GameUtil.URL, "_glc=" + id + ":a1b2c3");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, GameUtil.URL);
    }

    @Test
    public void playerIdFromThePageCookieSendsThePushTokenOnce() throws Exception {
        startBackend();
        WebView webView = launch().get().getWebView();

        // An empty _glc value must leave the id null.
        CookieManager.getInstance().setCookie(GameUtil.URL, "_glc=");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, GameUtil.URL);
        assertNull("an emptied cookie holds no id", User.get().getId());
        finishPageWithPlayer(webView, "777");
        drain();
        // Id 777 is known but there is no token yet, so no updateFirebaseToken request may be
        // sent.
        assertEquals("no token yet, nothing sent", 0, requestsFor("updateFirebaseToken"));

        // Here the token comes first, and the change of id to 1001 must then send it for 1001; the
        // next test covers the reverse order.
        Robolectric.setupService(FirebasePushService.class).onNewToken("token-1");
        finishPageWithPlayer(webView, "1001");
        drain();
        assertEquals("token-1", backend.getFirebaseToken("1001"));

        long sent = requestsFor("updateFirebaseToken");
        finishPageWithPlayer(webView, "1001");
        drain();
        assertEquals("the same id sends nothing new", sent, requestsFor("updateFirebaseToken"));
    }

    @Test
    public void newPushTokenReachesTheBackendForAKnownPlayer() throws Exception {
        startBackend();
        finishPageWithPlayer(launch().get().getWebView(), "2002");
        drain();

        // The id 2002 is already known, so the new token alone is expected to reach the backend.
        Robolectric.setupService(FirebasePushService.class).onNewToken("token-2");
        drain();

        assertEquals("token-2", backend.getFirebaseToken("2002"));
    }

    @Test
    public void pageThatDoesNotFinishInTimeShowsTheAlertAndRetryReloadsIt() throws Exception {
        MainActivity activity = launch().get();
        WebView webView = activity.getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // MainActivity's PAGE_LOAD_TIMEOUT is 30000 ms; a page that finishes before that must
        // leave no alert even after the full 30 seconds.
        client.onPageStarted(webView, GameUtil.URL, null);
        client.onPageFinished(webView, GameUtil.URL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull("finished in time", ShadowAlertDialog.getLatestAlertDialog());

        client.onPageStarted(webView, GameUtil.URL, null);
        client.onPageFinished(webView, GameUtil.URL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Trace: the game page finished at 0 s and PAGE starts at 20 s without finishing. At 40 s
        // only 20 s have passed for PAGE, so there is no alert; at 50 s its 30 s are up and the
        // alert shows. The watchdog therefore counts from the latest onPageStarted.
        client.onPageStarted(webView, PAGE, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull("the last page's watchdog is gone", ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.TIMEOUT_TITLE), shadowOf(alert).getTitle().toString());
        assertEquals(activity.getString(R.string.TIMEOUT_MSG), shadowOf(alert).getMessage().toString());

        // Retry is expected to reload the page that timed out, PAGE and not GameUtil.URL, and to
        // close the dialog.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertFalse(alert.isShowing());
    }

    /**
     * Answers getUrl with PAGE and isForMainFrame with the flag. Every other method gets Boolean
     * false, which fits only methods that return boolean, so the client is expected to call no
     * others.
     */
    private static WebResourceRequest request(boolean forMainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(PageTest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(PAGE) : method.getName().equals("isForMainFrame") && forMainFrame);
    }

    @Test
    public void timeoutErrorOfThePageShowsTheAlertButOneOfAnImageDoesNot() throws Exception {
        MainActivity activity = launch().get();
        WebView webView = activity.getWebView();
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_TIMEOUT; }
            @Override public CharSequence getDescription() { return "timed out"; }
        };

        // A timeout of a sub-resource such as an image must show no alert and must not stop the
        // page from giving the player id; the same error for the main frame must show the alert.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(false), error);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        finishPageWithPlayer(webView, "3003");
        assertEquals("the page still gives the player id", "3003", User.get().getId());

        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(true), error);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.TIMEOUT_TITLE), shadowOf(alert).getTitle().toString());
    }
}
