package ru.lorvator.keepers;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import ru.lorvator.keepers.billing.BillingClientLifecycle;
import ru.lorvator.keepers.util.GameUtil;
import ru.lorvator.keepers.webview.MyWebViewClient;
import ru.lorvator.keepers.webview.WebViewJSInterface;

/**
 * Shows the game page in a WebView and bridges it to the phone through WebViewJSInterface.
 */
public class MainActivity extends Activity implements LifecycleOwner {

    private static final int PAGE_LOAD_TIMEOUT = 30000;

    /**
     * The running activity, or null when there is none; the rest of the app reaches the WebView
     * and the UI through it.
     */
    public static MainActivity context;

    public boolean isForeground;

    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    private WebView webView;
    private MyWebViewClient webViewClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webViewClient = new MyWebViewClient(PAGE_LOAD_TIMEOUT);
        webView.setWebViewClient(webViewClient);
        webView.addJavascriptInterface(new WebViewJSInterface(), "Android");
        setContentView(webView);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);

        Tracker.init();
        // Billing starts once the backend has listed the SKUs: the observer then gets ON_CREATE.
        BillingClientLifecycle.init(new Runnable() {
            @Override
            public void run() {
                getLifecycle().addObserver(BillingClientLifecycle.getInstance(getApplication()));
            }
        });

        loadUrl(GameUtil.URL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        context = null;
        super.onDestroy();
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    public WebView getWebView() {
        return webView;
    }

    public void loadUrl(String url) {
        webViewClient.prepareToLoadUrl();
        webView.loadUrl(url);
    }
}
