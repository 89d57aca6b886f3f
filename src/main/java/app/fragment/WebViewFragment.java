/*
 * Fragment whose whole view is a WebView built in onCreateView. The WebView lives past
 * onDestroyView and is destroyed only when a new view replaces it or the fragment itself is
 * destroyed. Between onDestroyView and the next onCreateView, the viewCreated flag makes
 * getWebView return null even though the field still holds the instance.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@Instrumented
public class WebViewFragment extends Fragment implements TraceFieldInterface {
    
    /**
     * Set only through _nr_setTrace.
     */
    public Trace _nr_trace;

    public WebView webView;
    public boolean viewCreated;

    @Nullable
    public WebView getWebView() {
        return viewCreated ? webView : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The old WebView survives onDestroyView, so it has to be destroyed here before a new one
        // replaces it.
        if (webView != null) {
            webView.destroy();
        }
        webView = new WebView(getActivity());
        viewCreated = true;
        return webView;
    }

    @Override
    public void _nr_setTrace(Trace trace) {
        _nr_trace = trace;
    }

    @Override
    public void onDestroy() {
        //release
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cleared before super so getWebView stops handing out the WebView once its view is gone.
        viewCreated = false;
        super.onDestroyView();
    }
}
