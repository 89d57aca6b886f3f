/*
 * Hosts a WebViewFragment and loads the intent's data URL, sending an Authorization header taken
 * from AppUtils. onCreate fills the header map and attaches or reuses the fragment. onPostCreate
 * needs the fragment's WebView, so it turns on JavaScript there, installs an ActivityWebViewClient
 * bound to this activity and starts the load. The finish-on-success flag is read from the intent
 * and is false when the extra is absent.
 */
package com.belsanex.shared.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.fragment.WebViewFragment;
import app.util.AppUtils;
import app.webview.ActivityWebViewClient;

import com.belsanex.shared.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the page at the intent's data URL in a WebViewFragment, sending the API's Authorization
 * header. With EXTRA_FINISH_ON_ACTION_SUCCESS it finishes with RESULT_OK on an ACTIONSUCCESS URL.
 */
public class WebViewActivity extends AppCompatActivity
{
	public static final String EXTRA_FINISH_ON_ACTION_SUCCESS = "com.belsanex.shared.activities.WebViewActivity.finishOnActionSuccess";
	static final String FRAGMENT_TAG = "web_view";

	public View mProgress;
	public final Map<String, String> mExtraHeaders = new HashMap<String, String>();
	public boolean mFinishActivityOnActionSuccess;
	public WebViewFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		mProgress = findViewById(R.id.web_view_progress);
		mFinishActivityOnActionSuccess = getIntent().getBooleanExtra(EXTRA_FINISH_ON_ACTION_SUCCESS, false);
		mExtraHeaders.put("Authorization", AppUtils.getAuthorizationHeader());

		// After recreation the fragment manager already holds the tagged fragment, so it is reused
		// instead of adding a duplicate.
		mFragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (mFragment == null)
		{
			mFragment = new WebViewFragment();
			// commitNow attaches the fragment synchronously, so it is in place before onPostCreate
			// asks it for its WebView.
			getSupportFragmentManager().beginTransaction().add(R.id.web_view_container, mFragment, FRAGMENT_TAG).commitNow();
		}
	}

	/** The fragment's WebView exists once onStart has run. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		final WebView webView = mFragment.getWebView();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new ActivityWebViewClient(this));
		// Without a data URL nothing is loaded.
		if (getIntent().getDataString() != null)
			webView.loadUrl(getIntent().getDataString(), mExtraHeaders);
	}

	public Intent newEmailIntent(String to, String subject, String body, String cc)
	{
		final Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type asks for apps that send mail. EXTRA_EMAIL and EXTRA_CC take
		// arrays of addresses, hence the one-element arrays.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_CC, new String[] { cc });
		return intent;
	}
}
