/*
 * Checks the share intents and the launch and connect prompts; prompt buttons are clicked on the
 * dialog and the main looper idled so the click's posted work runs before the started activity is
 * read.
 */
package com.free.vpn.proxy.unblock.unblockwebsites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 8 and 9: sharing the app, and the share and rate prompts. */
@RunWith(RobolectricTestRunner.class)
public class ShareRateTest {

    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=com.free.vpn.proxy.unblock.unblockwebsites";

    @Rule
    public final AppHost host = new AppHost();

    private void assertSharedTheStoreLink() {
        // getNextStartedActivity pops the next started intent, so the chooser must be the next
        // activity started.
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(STORE_LINK));
    }

    @Test
    public void shareTapSharesTheStoreLink() {
        host.start();

        host.tap("shareLayout");

        assertSharedTheStoreLink();
    }

    @Test
    public void sharePromptOnConnectTapShares() {
        host.start();
        // Every roll becomes 1, which here brings up the share prompt instead of a connect.
        host.activity.random = AppHost.rolling(1);

        host.tap("connectVpnButton");
        AlertDialog dialog = AppHost.dialog();
        assertEquals("Connect", host.text(R.id.connectVpnButton));
        // The default is true, so false means the tap stored connecting as false rather than
        // leaving it unset.
        assertFalse(host.app.getSharedPreferences(MainActivity.PREFS_NAME, 0).getBoolean("connecting", true));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSharedTheStoreLink();
    }

    @Test
    public void fifthOpenRatePromptOpensTheStorePage() {
        // Four earlier opens in the default preferences make this launch the fifth.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("openCount", 4).commit();

        host.start();
        AlertDialog dialog = AppHost.dialog();
        assertEquals("Do you like the app? Please rate it.", shadowOf(dialog).getMessage());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent store = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The market scheme with the package name opens the store app's page directly.
        assertEquals("market://details?id=" + host.app.getPackageName(), store.getDataString());
    }
}
