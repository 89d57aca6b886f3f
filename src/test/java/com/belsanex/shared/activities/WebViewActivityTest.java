/*
 * Checks how WebViewActivity loads pages and handles links, using Robolectric with no real
 * network. The @Before method stores the token "tok123" before open() launches the activity, so
 * the first page load already carries "Bearer tok123". Each test then calls the shadow WebView's
 * WebViewClient callbacks directly. It checks the last loaded URL and headers, the intent that was
 * started, or whether the activity is finishing. The last test also runs the API server process,
 * because a failed sign-in has to fetch a real new token.
 */
package com.belsanex.shared.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.preference.PreferenceManager;

import app.core.db.service.AuthService;

import com.belsanex.basketball.TestDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest
{
	/**
	 * The ActionSuccess URLs use the same host and port as this page, so they count as same-host
	 * links; example.com does not.
	 */
	static final String PAGE = "http://127.0.0.1:8765/account/page";

	@Before
	public void signedIn()
	{
		// commit() writes the token synchronously, so the value is in place before any test opens
		// the activity.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(AuthService.PREF_AUTH_TOKEN, "tok123").commit();
	}

	private static WebViewActivity open(boolean finishOnActionSuccess)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.setData(Uri.parse(PAGE))
				.putExtra(WebViewActivity.EXTRA_FINISH_ON_ACTION_SUCCESS, finishOnActionSuccess);
		// setup() runs the activity through creation and resume, so the fragment's WebView has
		// already loaded PAGE when this returns.
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
	}

	@Test
	public void loadsTheIntentUrlWithTheAuthorizationHeader()
	{
		WebViewActivity activity = open(false);
		// The test reads mFragment and mProgress directly, so these fields must stay visible to
		// tests.
		ShadowWebView web = shadowOf(activity.mFragment.getWebView());
		assertEquals(PAGE, web.getLastLoadedUrl());
		assertEquals("Bearer tok123", web.getLastAdditionalHttpHeaders().get("Authorization"));
		assertNotNull(activity.mProgress);
	}

	@Test
	public void mailtoLinkStartsAnEmailIntent()
	{
		WebViewActivity activity = open(false);
		WebView view = activity.mFragment.getWebView();
		WebViewClient client = shadowOf(view).getWebViewClient();

		// Returning true means the activity handled the link itself. The address becomes
		// EXTRA_EMAIL and cc becomes EXTRA_CC. subject and body are URL-decoded, so "Box%20score"
		// becomes "Box score".
		assertTrue(client.shouldOverrideUrlLoading(view, "mailto:coach@example.com?subject=Box%20score&body=See%20it&cc=ref@example.com"));

		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "coach@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[] { "ref@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_CC));
		assertEquals("Box score", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("See it", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void actionSuccessUrlFinishesWithResultOkWhenAsked()
	{
		WebViewActivity activity = open(true);
		WebView view = activity.mFragment.getWebView();
		// With the finish flag set, the URL is not loaded: the activity sets RESULT_OK and
		// finishes.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://127.0.0.1:8765/account/ActionSuccess"));
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void actionSuccessUrlIsJustLoadedWhenNotAsked()
	{
		WebViewActivity activity = open(false);
		WebView view = activity.mFragment.getWebView();
		// Without the flag, this URL is loaded in place like any same-host link, so it still gets
		// the bearer header and no other activity starts.
		String next = "http://127.0.0.1:8765/account/ACTIONSUCCESS";
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, next);
		assertFalse(activity.isFinishing());
		assertEquals(next, shadowOf(view).getLastLoadedUrl());
		assertEquals("Bearer tok123", shadowOf(view).getLastAdditionalHttpHeaders().get("Authorization"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aLinkToAnotherHostIsLoadedWithoutTheAuthorizationHeader()
	{
		WebViewActivity activity = open(false);
		WebView view = activity.mFragment.getWebView();
		String other = "https://example.com/help";
		// The client still handles the link itself (returns true), but the token goes only to its
		// own host, so the Authorization header is missing here.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, other));
		assertEquals(other, shadowOf(view).getLastLoadedUrl());
		assertNull(shadowOf(view).getLastAdditionalHttpHeaders().get("Authorization"));
	}

	/** An authentication error, then a challenge: each signs in again at the API stand-in and reloads with the new token. */
	@Test
	public void anAuthenticationFailureReloadsThePageWithARefreshedToken() throws Exception
	{
		// The server is destroyed and awaited in finally, so the process never outlives the test,
		// even when an assertion fails.
		Process api = TestDb.startApiStandIn();
		try
		{
			WebViewActivity activity = open(false);
			WebView view = activity.mFragment.getWebView();
			WebViewClient client = shadowOf(view).getWebViewClient();

			// After the error the stored token must differ from "tok123", and PAGE must be
			// reloaded with the new bearer value.
			client.onReceivedError(view, -4, "auth", PAGE);
			String refreshed = "Bearer " + PreferenceManager.getDefaultSharedPreferences(activity).getString(AuthService.PREF_AUTH_TOKEN, null);
			assertNotEquals("Bearer tok123", refreshed);
			assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
			assertEquals(refreshed, shadowOf(view).getLastAdditionalHttpHeaders().get("Authorization"));

			// A one-element array lets the anonymous handler record the call, because captured
			// locals must be effectively final.
			final boolean[] cancelled = new boolean[1];
			// An HTTP auth challenge must cancel the handler, fetch yet another token and reload
			// PAGE with it.
			client.onReceivedHttpAuthRequest(view, new HttpAuthHandler()
			{
				@Override
				public void cancel()
				{
					cancelled[0] = true;
				}
			}, "127.0.0.1", "api");
			String again = "Bearer " + PreferenceManager.getDefaultSharedPreferences(activity).getString(AuthService.PREF_AUTH_TOKEN, null);
			assertNotEquals(refreshed, again);
			assertTrue(cancelled[0]);
			assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
			assertEquals(again, shadowOf(view).getLastAdditionalHttpHeaders().get("Authorization"));
		}
		finally
		{
			api.destroy();
			api.waitFor();
		}
	}
}
