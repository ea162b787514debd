/*
 * Launches AdBrowser through an Intent whose URL comes from the url system property, then replays
 * the callbacks a real page load would fire on the shadow WebView's clients, since Robolectric
 * loads nothing. It prints the loaded URL, the resulting title and whether each bottom-bar button
 * is visible.
 */
package com.teltaro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Opens AdBrowser as a host app would, then reports the page's load as a WebView would:
 * Robolectric's WebView fetches nothing.
 *
 * mvn -B test -Dtest=AdBrowserExample -Durl=https://example.org/
 */
@RunWith(RobolectricTestRunner.class)
public class AdBrowserExample {

	/**
	 * Labels in the bar's child order, so index i names child i.
	 */
	private static final String[] BUTTONS = { "back", "forward", "refresh", "close" };

	@Test
	public void open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdBrowser.class);
		intent.putExtra(AdBrowser.EXTRA_URL, System.getProperty("url", "https://example.org/"));
		AdBrowser browser = Robolectric.buildActivity(AdBrowser.class, intent).setup().get();

		WebView wv = browser.findViewById(101);
		ShadowWebView shadow = shadowOf(wv);
		String url = shadow.getLastLoadedUrl();
		// Started, finished, then 100 percent is the order a real load reports, and AdBrowserTest
		// shows that 100 percent is what sets the title.
		shadow.getWebViewClient().onPageStarted(wv, url, null);
		shadow.getWebViewClient().onPageFinished(wv, url);
		shadow.getWebChromeClient().onProgressChanged(wv, 100);

		System.out.println("loaded: " + url);
		System.out.println("title: " + browser.getTitle());
		ViewGroup bar = browser.findViewById(100);
		for (int i = 0; i < BUTTONS.length; i++) {
			boolean shown = bar.getChildAt(i).getVisibility() == View.VISIBLE;
			System.out.println(BUTTONS[i] + ": " + (shown ? "shown" : "hidden"));
		}
	}
}
