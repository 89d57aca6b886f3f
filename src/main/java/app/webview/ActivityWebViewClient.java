/*
 * WebViewClient that drives a WebViewActivity. It shows the activity's progress view while a page
 * loads and hides it when loading finishes or fails. When the activity asks for it, a URL
 * containing ACTIONSUCCESS finishes the activity with RESULT_OK. The client loads navigations
 * itself, and each one refreshes the Authorization entry in the activity's mExtraHeaders.
 * headersFor sends that map only to URLs on AuthService's host. Authentication failures, whether
 * from onReceivedError or an HTTP auth request, refresh the token and retry the URL with fresh
 * headers.
 */
package app.webview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.core.db.service.AuthService;
import app.util.AppUtils;

import com.belsanex.shared.activities.WebViewActivity;
import com.belsanex.shared.service.ServiceCallException;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

public class ActivityWebViewClient extends WebViewClient {
    public final WebViewActivity activity;

    public ActivityWebViewClient(final WebViewActivity activity) {
        this.activity = activity;
    }

    /**
     * Upper-casing in Locale.US makes the match case-insensitive, e.g. a URL ending in
     * /actionSuccess matches. It returns true only when it has finished the activity.
     */
    public final boolean handleActionSuccess(final String url) {
        if (activity.mFinishActivityOnActionSuccess && url.toUpperCase(Locale.US).contains("ACTIONSUCCESS")) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);

        if (activity.mProgress != null) {
            activity.mProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favIcon) {
        // Also checked here so a matching URL finishes the activity even for loads that don't pass
        // through shouldOverrideUrlLoading.
        handleActionSuccess(url);

        if (activity.mProgress != null) {
            activity.mProgress.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        if (activity.mProgress != null) {
            activity.mProgress.setVisibility(View.GONE);
        }
        // Host lookup, connection and timeout errors are all reported to the user as a missing
        // network.
        if ((errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT) || errorCode == ERROR_TIMEOUT) {// Can't connect to host. Takes too long
            final String errorLog = errorCode + ":" + description + " " + failingUrl;
            Log.e("ds.WebViewActivity", errorLog);
            Toast.makeText(activity, "This feature requires a network connection.", Toast.LENGTH_LONG).show();
        } else if (errorCode == ERROR_AUTHENTICATION) { //Authorization failure
            Log.i("ds.WebViewActivity", "Refreshing authentication token");
            try {
                // The token is refreshed before the header is rebuilt, so the retry of failingUrl
                // carries it; on ServiceCallException a toast is shown and no retry happens.
                AuthService.refreshToken();
                activity.mExtraHeaders.put("Authorization", AppUtils.getAuthorizationHeader());
                view.loadUrl(failingUrl, headersFor(failingUrl));
            } catch (ServiceCallException e) {
                Log.e("ds.WebViewActivity", "Could not re-authenticate. Error code: " + errorCode + ":" + description + " " + failingUrl);
                Toast.makeText(activity, "Could not authenticate. Check your connection and retry.", Toast.LENGTH_LONG).show();
            }
        } else {
            Log.e("ds.WebViewActivity", errorCode + ":" + description + " " + failingUrl);
            Toast.makeText(activity, "Could not load. Contact support and give them code: " + errorCode, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
        //Assuming a failed authorization:
        Log.i("ds.WebViewActivity", "Refreshing authentication token");
        try {
            AuthService.refreshToken();
            activity.mExtraHeaders.put("Authorization", AppUtils.getAuthorizationHeader());
            Log.i("ds.WebViewActivity", "Authentication token refreshed. Retyring request.");
            // The challenge is cancelled instead of answered with credentials, and the current URL
            // is reloaded with the refreshed Authorization header.
            handler.cancel();
            view.loadUrl(view.getUrl(), headersFor(view.getUrl()));
        } catch (ServiceCallException e) {
            Log.e("ds.WebViewActivity", "Could not re-authenticate");
            Toast.makeText(activity, "Could not authenticate. Check your connection and retry.", Toast.LENGTH_LONG).show();
            handler.cancel();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        final boolean finished = handleActionSuccess(url);
        // Returning true stops the WebView from loading once the activity is finished or
        // finishing.
        if (finished || activity.isFinishing()) {
            return true;
        }

        // The mailto URL's to, subject, body and cc fields go into an email intent, and returning
        // true keeps the WebView from navigating to it.
        if (url.startsWith("mailto:")) {
            final MailTo mt = MailTo.parse(url);
            final Intent i = activity.newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
            activity.startActivity(i);
            view.reload();
            return true;
        }

        // The header is rebuilt before every load, so each navigation uses the current token.
        activity.mExtraHeaders.put("Authorization", AppUtils.getAuthorizationHeader());
        view.loadUrl(url, headersFor(url));

        // Always true because this client has already started the load itself with headers.
        return true;
    }

    /** The extra headers, Authorization among them, go only to the API's own host. */
    final Map<String, String> headersFor(final String url) {
        // Hosts are compared case-insensitively. A URL with no host, or a different one, gets an
        // empty map, as does every URL when the API base URL has no host.
        final String apiHost = Uri.parse(AuthService.buildUrl("")).getHost();
        return apiHost != null && apiHost.equalsIgnoreCase(Uri.parse(url).getHost())
                ? activity.mExtraHeaders : Collections.<String, String>emptyMap();
    }
}
