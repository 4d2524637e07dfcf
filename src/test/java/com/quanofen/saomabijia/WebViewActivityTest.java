/*
 * Opens WebViewActivity on one address and presses each toolbar button, checking the WebView's
 * history position, its reload count and the activity finishing. History is built through the
 * shadow and a page-load callback, so the buttons' enabled states follow the pushed entries.
 */
package com.quanofen.saomabijia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.quanofen.saomabijia.hw.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The page browser's back, forward, first, refresh and close. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	@Test
	public void buttonsActOnTheWebView() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("url", "http://item.example/a");
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(web);
		assertEquals("http://item.example/a", web.getUrl());
		// With only the first page loaded there is nothing to go back to, so btn_back starts
		// disabled.
		assertFalse(activity.findViewById(R.id.btn_back).isEnabled());

		// two links followed on the page, the last one loaded
		shadow.pushEntryToHistory("http://item.example/a");
		shadow.pushEntryToHistory("http://item.example/b");
		shadow.pushEntryToHistory("http://item.example/c");
		// Running the load callbacks, loading the last address and idling let the activity refresh
		// its buttons, after which btn_back is enabled.
		shadow.performSuccessfulPageLoadClientCallbacks();
		web.loadUrl("http://item.example/c");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.findViewById(R.id.btn_back).isEnabled());

		activity.findViewById(R.id.btn_back).performClick();
		// Each press moves through the pushed history, checked through getOriginalUrl, so
		// btn_foward becomes enabled once back has been pressed.
		assertEquals("http://item.example/b", web.getOriginalUrl());
		assertTrue(activity.findViewById(R.id.btn_foward).isEnabled());
		activity.findViewById(R.id.btn_foward).performClick();
		assertEquals("http://item.example/c", web.getOriginalUrl());
		// btn_first jumps to the first history entry in one press, not one step back.
		activity.findViewById(R.id.btn_first).performClick();
		assertEquals("http://item.example/a", web.getOriginalUrl());
		activity.findViewById(R.id.btn_stop).performClick();
		// btn_stop triggers exactly one reload, and btn_menu finishes the activity.
		assertEquals(1, shadow.getReloadInvocations());
		activity.findViewById(R.id.btn_menu).performClick();
		assertTrue(activity.isFinishing());
	}
}
