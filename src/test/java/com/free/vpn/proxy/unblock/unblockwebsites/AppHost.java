/*
 * Drives MainActivity under Robolectric in two roles. As a @Rule, JUnit calls before and after
 * around every test, while the test calls start, possibly more than once, each call adding to
 * started and replacing activity, then tap and settle. As the run test no rule wraps it, so run
 * calls before and after itself. start routes the app's bind of OpenVPNService to vpnService, and
 * settle feeds that same instance the service starts, so the bound and the started service are one
 * object.
 */
package com.free.vpn.proxy.unblock.unblockwebsites;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import apiserver.ApiServer;
import de.blinkt.openvpn.core.OpenVPNService;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start of the app here, where Robolectric is its host:
 * {@code mvn -B -q test -Dtest=AppHost -Dtaps=connectVpnButton,connectVpnButton}.
 * It does Android's part and no more: starts the API server stand-in, creates MainActivity as the
 * launcher would, creates what the app asks the system to start (the profile import, the VPN
 * consent, answered OK, and OpenVPNService, bound with its real binder), runs the clock so delayed
 * work runs, and prints the screen at the start and after each tap of -Dtaps (view id names).
 * The tests start the app through it too, as their rule: it runs the API server stand-in around
 * each test and ends the activities after it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost extends ExternalResource {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One service per host, shared by every start in a test, so a second launch sees the
     * connection state the first left behind.
     */
    final OpenVPNService vpnService = Robolectric.buildService(OpenVPNService.class).create().get();
    /**
     * Holds every activity start made, not just the latest, so after can destroy all of them.
     */
    final List<ActivityController<MainActivity>> started = new ArrayList<ActivityController<MainActivity>>();
    MainActivity activity;
    ApiServer apiServer;
    private int startId;

    @Test
    public void run() throws IOException {
        before();
        try {
            start();
            print("start");
            // An unset property splits to one empty name, which is skipped, so only the start
            // screen prints; taps a,,b taps a then b.
            for (String tap : System.getProperty("taps", "").split(",")) {
                if (tap.isEmpty())
                    continue;
                tap(tap);
                // A condition that is never true makes settle run its full 3000 ms, letting
                // delayed work after the tap finish before printing.
                settle(3000, () -> false);
                print("tap " + tap);
            }
        } finally {
            after();
        }
    }

    /** Starts the API server stand-in, at the port of the app's api_url. */
    @Override
    protected void before() throws IOException {
        apiServer = new ApiServer(Uri.parse(app.getString(R.string.api_url)).getPort(), "127.0.0.1");
        apiServer.start();
    }

    /** Creates MainActivity as the launcher would, and runs until its screen settles. */
    MainActivity start() {
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        // Registered before the activity is built, so a bind made from its lifecycle callbacks
        // already gets vpnService's real LocalBinder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(app, OpenVPNService.class), vpnService.onBind(bind));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        activity = controller.get();
        // Done once the loading screen is gone or a dialog shows, which covers both a finished and
        // a failed sign-up or log-in.
        settle(10000, () -> !isShown(R.id.loadingScreen) || dialog() != null);
        return activity;
    }

    /** Ends the activities started, as leaving the app would, and the API server stand-in. */
    @Override
    protected void after() {
        for (ActivityController<MainActivity> controller : started)
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        apiServer.stop();
    }

    /** Taps the view of that id name. */
    void tap(String idName) {
        // idName must be a view id declared in the app's resources, such as connectVpnButton, on
        // the latest activity's screen.
        activity.findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName())).performClick();
    }

    /**
     * Runs the main looper, the clock and what the app asked the system to start until done and
     * no AsyncTask runs, and some 300 ms longer for what follows at once, or for some maxMillis of
     * real time. (Robolectric gives System.currentTimeMillis the clock it runs, so the real time
     * is counted in sleeps.)
     */
    boolean settle(long maxMillis, BooleanSupplier done) {
        int roundsLeft = -1;
        for (long waited = 0; waited < maxMillis && roundsLeft != 0; waited += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            answerSystem();
            if (roundsLeft > 0)
                roundsLeft--;
            else if (done.getAsBoolean() && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0)
                roundsLeft = 30;
            try {
                // Real sleep gives background threads time to run, since idleFor advances only
                // Robolectric's clock.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // True once done was seen, even if maxMillis ran out during the countdown.
        return roundsLeft >= 0;
    }

    private void answerSystem() {
        IntentForResult request;
        // Drains the requests the latest activity made with startActivityForResult; requests
        // matching neither case are dropped unanswered.
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            ComponentName component = request.intent.getComponent();
            if (component != null && component.getClassName().equals(VPNConfigConverter.class.getName())) {
                Activity converter = Robolectric.buildActivity(VPNConfigConverter.class, request.intent).setup().get();
                shadowOf(activity).receiveResult(request.intent, shadowOf(converter).getResultCode(), shadowOf(converter).getResultIntent());
            } else if (request.intent.filterEquals(VpnService.prepare(app))) {
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
            }
        }

        Intent service;
        // Only OpenVPNService starts are delivered, to the shared vpnService; other started
        // services are discarded.
        while ((service = shadowOf(app).getNextStartedService()) != null)
            if (service.getComponent().getClassName().equals(OpenVPNService.class.getName()))
                vpnService.onStartCommand(service, 0, ++startId);
    }

    boolean isShown(int id) {
        // INVISIBLE and GONE both count as not shown; the parents' visibility is not checked.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The dialog on the screen, or null. */
    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog keeps returning a dismissed dialog, so isShowing filters it out.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The text of the app's notification, or null. */
    String notificationText() {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        // A notification with no EXTRA_TEXT gives the four-letter string null, not a null
        // reference.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** A Random whose every roll of 1 to 100 in MainActivity.rollProbability is the dice given. */
    static Random rolling(final int dice) {
        return new Random() {
            @Override
            public int nextInt(int bound) {
                // The bound is ignored: rolling(1) answers 0 for every call and rolling(100)
                // answers 99; other Random methods stay random.
                return dice - 1;
            }
        };
    }

    private void print(String when) {
        System.out.println("== screen after " + when);
        System.out.println("loading screen: " + (isShown(R.id.loadingScreen) ? "shown" : "hidden"));
        System.out.println("button: " + text(R.id.connectVpnButton));
        System.out.println("info: " + text(R.id.infoText));
        AlertDialog dialog = dialog();
        if (dialog != null)
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        System.out.println("notification: " + notificationText());
    }
}
