/*
 * Watches main-page loads in a WebView, raising a non-cancelable retry dialog when a load times
 * out or fails with a timeout error, and reads a user id from cookies once a page finishes.
 * onPageStarted records the URL and arms a delayed check. onPageFinished marks success, dismisses
 * any dialog and syncs the id into the shared User. The hasError flag, set by main-frame errors,
 * suppresses both the delayed check and the finish handling, so prepareToLoadUrl must be called
 * before each new load to clear it.
 */
package ru.lorvator.keepers.webview;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import ru.lorvator.keepers.MainActivity;
import ru.lorvator.keepers.R;
import ru.lorvator.keepers.User;
import ru.lorvator.keepers.UserManager;

public class MyWebViewClient extends WebViewClient {

    /**
     * URL of the load in progress; the retry button reloads it, and it is cleared once a page
     * finishes.
     */
    private String urlLoading;
    private AlertDialog alertDialog;
    private int timeout;
    private Handler timeoutHandler;
    private boolean pageLoaded;
    private boolean hasError;

    /**
     * The timeout is passed to postDelayed, so it is in milliseconds; the handler binds to the
     * looper of the constructing thread, where delayed checks then run.
     */
    public MyWebViewClient(int timeout) {
        this.timeout = timeout;
        timeoutHandler = new Handler();
    }

    public void prepareToLoadUrl() {
        hasError = false;
        pageLoaded = false;
        urlLoading = null;
    }

    @Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
        pageLoaded = false;
        urlLoading = url;
        // Clears any earlier pending check so only the newest load's timer can fire.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(new Runnable() {
            public void run() {
                if (hasError) return;

                dismissErrorAlert();
                // Shows the timeout alert only if onPageFinished has not run since this start.
                if (!pageLoaded) {
                    showTimeoutAlert(R.string.TIMEOUT_TITLE, R.string.TIMEOUT_MSG);
                }
            }
        }, timeout);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (hasError) return;

        pageLoaded = true;
        urlLoading = null;
        dismissErrorAlert();
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(url);
        if (cookies != null) {
            String id = null;
            String cookieList[] = cookies.split(";");

            // The user id is the part of the _glc cookie value before the first ':'
            for (String cookie : cookieList) {
                if (cookie.contains("_glc")) {
                    // For a cookie " _glc=123:abc" this yields "123".
                    id = cookie.split("=", -1)[1].split(":")[0];
                    break;
                }
            }
            if (!TextUtils.isEmpty(id)) {
                User user = User.get();
                String sid = user.getId();
                // A new or changed id is stored and flagged for update; the user is handed to
                // UserManager in either case, and also when the id is unchanged.
                if (sid == null) {
                    user.setId(id);
                    user.markForUpdate();
                } else if (!TextUtils.equals(sid, id)) {
                    user.setId(id);
                    user.markForUpdate();
                }
                UserManager.process(user);
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource failures such as images or scripts are ignored; only the main document marks
        // the load as failed.
        if (!request.isForMainFrame()) return;
        hasError = true;
        showError(error.getErrorCode());

        super.onReceivedError(view, request, error);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return loadUrlInView(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return loadUrlInView(view, request.getUrl().toString());
    }

    /**
     * Loads every link in this same view and returns true so the system does not hand it to
     * another app.
     */
    private boolean loadUrlInView(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }

    private void showError(int errorCode) {
        // Only timeout errors show a dialog; other codes just leave hasError set.
        switch (errorCode) {
            case ERROR_TIMEOUT:
                showTimeoutAlert(R.string.TIMEOUT_TITLE, R.string.TIMEOUT_MSG);
                break;
        }
    }

    private void showTimeoutAlert(final int titleId, final int msgId) {
        final MainActivity context = MainActivity.context;
        // Without a live activity no dialog can be built, so the alert is skipped.
        if (context == null) return;

        alertDialog = new AlertDialog.Builder(context)
            .setTitle(titleId)
            .setMessage(msgId)
            .setCancelable(false)
            .setPositiveButton(R.string.RETRY, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    context.loadUrl(urlLoading);
                    dialog.dismiss();
                }
            })
            .show();
    }

    private void dismissErrorAlert() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }
}
