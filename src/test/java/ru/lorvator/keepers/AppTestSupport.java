package ru.lorvator.keepers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import example.gamebackend.GameBackend;
import ru.lorvator.keepers.billing.BillingClientLifecycle;

/**
 * Runs the app against the game backend stand-in: https://game-backend.example is routed to it in
 * this JVM, the app's URLs stay as written. The app keeps its state in statics, which live on
 * from test to test, so each test starts them afresh.
 */
public abstract class AppTestSupport {
    protected GameBackend backend;

    @Before
    public void resetAppState() {
        User user = User.get();
        user.setId(null);
        user.setFirebaseToken(null);
        user.setNeedToUpdate(false);
        BillingClientLifecycle.skuDetailsMap.clear();
        BillingClientLifecycle.attempts = 5;
        BillingClient.CATALOGUE.clear();
    }

    @After
    public void stopBackend() {
        if (backend != null) backend.stop();
    }

    /** Starts the backend selling these SKUs and routes the app's backend host to it. */
    protected void startBackend(String... skus) throws IOException {
        backend = new GameBackend(0, skus);
        BackendRoute.routeTo(backend.getPort());
    }

    /** How many requests the backend got for this method. */
    protected long requestsFor(String method) {
        return backend.getRequests().stream().filter(r -> method.equals(r.get("method"))).count();
    }

    /** Puts a product in the store's catalogue at 99 RUB. */
    protected static void sell(String sku) throws JSONException {
        BillingClient.CATALOGUE.put(sku, new SkuDetails(new JSONObject().put("productId", sku).put("type", "inapp")
                .put("price", "99,00 ₽").put("price_amount_micros", 99000000L).put("price_currency_code", "RUB")
                .toString()));
    }

    /** Starts MainActivity as Android would and lets its start-up work finish. */
    protected ActivityController<MainActivity> launch() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        drain();
        return controller;
    }

    /** Waits for the background tasks started so far, then runs what they posted to the main thread. */
    protected static void drain() throws InterruptedException {
        for (int round = 0; round < 2; round++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.execute(done::countDown);
            assertTrue("background tasks did not finish", done.await(10, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Sends https://game-backend.example to the stand-in on 127.0.0.1, every other https host to the JDK. */
    private static final class BackendRoute extends URLStreamHandler implements URLStreamHandlerFactory {
        private static final String PORT_PROPERTY = "game.backend.port";
        private static final String BACKEND_HOST = "game-backend.example";
        private static URL jdkHttps;

        static synchronized void routeTo(int port) throws IOException {
            System.setProperty(PORT_PROPERTY, String.valueOf(port));
            if (jdkHttps != null) return;
            jdkHttps = new URL("https://localhost/");
            try {
                URL.setURLStreamHandlerFactory(new BackendRoute());
            } catch (Error alreadySetInThisJvm) {
                // Another class loader set it; it reads the same port property.
            }
        }

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            return "https".equals(protocol) ? this : null;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!BACKEND_HOST.equals(url.getHost())) return new URL(jdkHttps, url.toString()).openConnection();
            int port = Integer.parseInt(System.getProperty(PORT_PROPERTY));
            return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
        }
    }
}
