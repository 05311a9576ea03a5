/*
 * Each test starts MainActivity through the host rule, then inspects the toasts and the WebView
 * client the activity installed.
 */
package com.free.vpn.proxy.unblock.unblockwebsites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 and 11: the first-open message and the content panel. */
@RunWith(RobolectricTestRunner.class)
public class FirstOpenAndContentTest {

    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void firstOpenMessageShowsOnce() {
        host.start();
        assertEquals(1, ShadowToast.shownToastCount());

        // A second launch in the same test keeps the stored preferences, so no new toast is shown
        // and the count stays 1.
        host.start();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void contentPanelLinks() {
        host.start();
        // The WebView is the first child of the webView layout, not the layout itself.
        WebView webView = (WebView) ((RelativeLayout) host.activity.findViewById(R.id.webView)).getChildAt(0);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("sample-host"));

        // A URL off the content host returns true, is not loaded in place, and goes to a browser
        // through ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/page"));
        Intent browser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/page", browser.getDataString());

        // A URL on the content host returns false, so the WebView loads it itself and stays
        // visible.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://cdn.sample-host.example/next"));
        assertEquals(View.VISIBLE, webView.getVisibility());

        // That host's close path returns true and hides the panel.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://cdn.sample-host.example/close"));
        assertEquals(View.GONE, webView.getVisibility());
    }
}
