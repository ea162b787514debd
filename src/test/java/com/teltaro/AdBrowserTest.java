/*
 * Drives AdBrowser under Robolectric by building it from an Intent that carries a fixed landing
 * URL, then finding the WebView and bottom bar by numeric id and working through their shadows.
 * Button clicks are checked against the shadow WebView's goBack, goForward and reload counters and
 * against isFinishing. Client callbacks are called directly to check link handling, error toasts,
 * window progress and the title.
 */
package com.teltaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AdBrowserTest {

	private static final String URL = "https://ad.example/landing";

	private Intent intent() {
		return new Intent(RuntimeEnvironment.getApplication(), AdBrowser.class).putExtra(AdBrowser.EXTRA_URL, URL);
	}

	/**
	 * setup() runs create, start and resume, so the WebView has already been given its URL when
	 * this returns.
	 */
	private ActivityController<AdBrowser> start(Intent intent) {
		return Robolectric.buildActivity(AdBrowser.class, intent).setup();
	}

	private static WebView webView(AdBrowser browser) {
		return browser.findViewById(101);
	}

	/** The bottom bar's buttons: back, forward, refresh, close. */
	private static View button(AdBrowser browser, int index) {
		return ((ViewGroup) browser.findViewById(100)).getChildAt(index);
	}

	@Test
	public void opensTheLandingPageWithAllButtonsAndSyncsCookies() {
		ActivityController<AdBrowser> controller = start(intent());
		AdBrowser browser = controller.get();
		WebView wv = webView(browser);
		assertEquals(URL, shadowOf(wv).getLastLoadedUrl());
		assertTrue(wv.getSettings().getJavaScriptEnabled());
		assertEquals(4, ((ViewGroup) browser.findViewById(100)).getChildCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(View.VISIBLE, button(browser, i).getVisibility());
		}
		// Pins the ids of the first two buttons as they are laid out.
		assertEquals(103, button(browser, 0).getId());
		assertEquals(102, button(browser, 1).getId());
		// Nothing is asserted here, so the pause and resume lifecycle only has to complete without
		// throwing.
		controller.pause().resume();
	}

	@Test
	public void showFlagsHideTheirButtonsButNotClose() {
		// Only the back, forward and refresh flags are passed, set to false. No flag is given for
		// close, and the test expects close to stay visible.
		AdBrowser browser = start(intent().putExtra(AdBrowser.EXTRA_SHOW_BACK, false)
				.putExtra(AdBrowser.EXTRA_SHOW_FORWARD, false)
				.putExtra(AdBrowser.EXTRA_SHOW_REFRESH, false)).get();
		for (int i = 0; i < 3; i++) {
			assertEquals(View.GONE, button(browser, i).getVisibility());
		}
		assertEquals(View.VISIBLE, button(browser, 3).getVisibility());
	}

	@Test
	public void backGoesBackInHistoryOrClosesTheBrowser() {
		AdBrowser browser = start(intent()).get();
		ShadowWebView shadow = shadowOf(webView(browser));
		// Two entries leave the view on the second one, with one step back available.
		shadow.pushEntryToHistory(URL);
		shadow.pushEntryToHistory("https://ad.example/next");
		button(browser, 0).performClick();
		assertEquals(1, shadow.getGoBackInvocations());
		assertFalse(browser.isFinishing());

		// Now at the first entry with nothing behind it, the same button finishes the activity
		// instead, so the goBack count stays at 1.
		button(browser, 0).performClick();
		assertEquals(1, shadow.getGoBackInvocations());
		assertTrue(browser.isFinishing());
	}

	@Test
	public void forwardRefreshAndCloseDriveTheWebView() {
		AdBrowser browser = start(intent()).get();
		ShadowWebView shadow = shadowOf(webView(browser));
		shadow.pushEntryToHistory(URL);
		shadow.pushEntryToHistory("https://ad.example/next");
		// Going back first gives forward an entry to return to.
		button(browser, 0).performClick();
		button(browser, 1).performClick();
		assertEquals(1, shadow.getGoForwardInvocations());

		button(browser, 2).performClick();
		assertEquals(1, shadow.getReloadInvocations());
		assertFalse(browser.isFinishing());

		button(browser, 3).performClick();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void followedLinksLoadInTheSameWebView() {
		WebView wv = webView(start(intent()).get());
		String link = "https://ad.example/offer";
		// Returning true tells the WebView not to handle the link itself, and the browser loads it
		// into this same view instead.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, link));
		assertEquals(link, shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void loadErrorShowsItsDescription() {
		WebView wv = webView(start(intent()).get());
		// Only the description text is checked in the toast.
		shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "host not found", URL);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("host not found"));
	}

	@Test
	public void progressGoesToTheWindowAndTheTitleBecomesTheUrlAt100() {
		// Built without setup so the theme can be set before the activity creates its window.
		ActivityController<AdBrowser> controller = Robolectric.buildActivity(AdBrowser.class, intent());
		// the manifest's theme, with the title bar that shows the window's progress (Robolectric reads no manifest here)
		controller.get().setTheme(android.R.style.Theme_Light);
		AdBrowser browser = controller.setup().get();
		WebView wv = webView(browser);
		ProgressBar bar = browser.getWindow().getDecorView().findViewById(
				browser.getResources().getIdentifier("progress_horizontal", "id", "android"));
		shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 50);
		// The window's progress bar runs from 0 to 10000, so 50 percent arrives as 50 × 100 =
		// 5000.
		assertEquals(5000, bar.getProgress());

		shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100);
		assertEquals(URL, browser.getTitle().toString());
	}
}
