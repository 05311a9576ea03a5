/*
 * Runs the app's only screen, from account setup to the VPN start. onCreate reads the stored
 * username and runs SignupTask when it is empty, or goes straight to initMainScreen, which starts
 * LoginTask and maybe an interstitial behind the loading screen. In that ad path the loading
 * screen is hidden by whichever finishes second: the ad flow (onAdFinished) or a login that
 * returns a valid server IP (profileReady). A connect click goes through toggleConnection,
 * startConnecting, setProfile and connectProfile to requestVpnPermission. The consent result
 * reaches onActivityResult, whose configureProfile fills the "vpn" profile from ApiClient values
 * and launches OpenVPN on ProfileStartThread.
 */
package com.free.vpn.proxy.unblock.unblockwebsites;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.free.vpn.proxy.unblock.unblockwebsites.api.ApiClient;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Main screen: signs up or logs in against the API, holds a loading screen while an interstitial
 * runs, and drives the connect/disconnect button. Connection state lives in the "connected" and
 * "connecting" flags of MyPrefs, written by both the button and the status callback
 * updateState(...).
 */
public class MainActivity extends Activity implements VpnStatus.StateListener {

    public static final String EXTRA_SHORTCUT_PROFILE_UUID = "vpn.openvpn.shortcutProfileUUID";
    public static final String EXTRA_SHORTCUT_PROFILE_NAME = "vpn.openvpn.shortcutProfileName";
    public static final String EXTRA_SHOW_NO_LOG_WINDOW = "vpn.openvpn.showNoLogWindow";

    /**
     * Private preferences file holding the connected, connecting and firstconnected flags, the
     * prompt odds, the server settings and the apiUrlList string that LoginTask saves.
     */
    public static final String PREFS_NAME = "MyPrefs";
    /**
     * Request code for VpnService.prepare.
     */
    private static final int REQUEST_VPN_PERMISSION = 70;

    /**
     * Set only around the synchronous toggleConnection call in the button handler and reset at the
     * end of every click, so it guards re-entry within one click only.
     */
    boolean clickInProgress = false;
    SharedPreferences prefs;
    Random random = new Random();
    /**
     * Stays true until the first interstitial closes; after that, ads reloaded in onAdClosed are
     * fetched but not shown automatically by onAdLoaded.
     */
    boolean adPending=true;
    WebView webView;
    public InterstitialAd interstitialAd;
    public InterstitialAd spareInterstitialAd;
    AdView adView;
    SharedPreferences defaultPrefs;
    /**
     * Profile that requestVpnPermission checks and ProfileStartThread launches; replaced by
     * setProfile on each connect and again by configureProfile after consent.
     */
    private VpnProfile vpnProfile;
    private static final int REQUEST_PICK_PROFILE = 92;
    private static final int REQUEST_IMPORT_PROFILE = 231;
    private VpnProfile loadedProfile;
    private boolean unusedFlag = false;
    private String username;
    /**
     * Becomes true after any su command exits with status 0, including the tun module load; from
     * then on the chown step in requestVpnPermission is skipped.
     */
    private boolean rootGranted = false;
    /**
     * Counts login attempts that returned an empty response; RetryLoginDelay multiplies it by 2000
     * ms, and the third empty response shows the failure dialog instead of retrying.
     */
    private int retryCount = 0;
    public ApiClient apiClient;
    /**
     * Set when login returns a valid server IP; onAdFinished hides the loading screen only when
     * this is already true.
     */
    public boolean profileReady = false;
    /**
     * Cleared by onAdFinished; while true, a successful login leaves the loading screen up and
     * onAdLoaded does not auto-show ads.
     */
    public boolean showLoadingScreen = true;
    /**
     * Once set by a TUN error, updateConnectionUi returns early, so the error text and Connect
     * button stay; nothing in this class clears it.
     */
    public boolean tunError = false;
    /**
     * finishLoading connects when this is set; toggleConnection clears it after every run.
     */
    private boolean pendingConnect = false;
    private TextView headerText;
    private TextView subtitleText;
    private TextView hintText;
    private Button connectButton;
    private TextView infoText;
    private TextView titleText;
    private TextView footerText;

    /**
     * Percent odds passed to rollProbability for the share prompt on a connect click; the login
     * response can overwrite it.
     */
    private int shareProb = 5;
    /**
     * Percent odds for the rate prompt when clickStep is 1; overwritten from login data just like
     * shareProb.
     */
    private int rateProb = 5;


    /**
     * Cleared once the button shows a share or rate prompt, so each activity instance shows at
     * most one such prompt from clicks.
     */
    private boolean canShowAd = true;
    protected OpenVPNService vpnService;
    /**
     * Chooses which prompt a click may roll for: 0 tries the share prompt, 1 tries the rate
     * prompt.
     */
    int clickStep = 0;
    /**
     * True between onResume and onPause; interstitials are shown only while it holds.
     */
    private boolean isResumed;
    /**
     * Created anew on each onResume; onPause and onDestroy unbind it and set it to null.
     */
    private ServiceConnection serviceConnection;

    /**
     * With rollProbability's strict test, a value of 100 takes the ad path for dice 1 to 99 and
     * skips it on 100, so the odds are 99 in 100.
     */
    private int adProbability = 100;

    private String adUnitId = "ca-app-pub-0000000000000000~0000000000";

    /**
     * Shows a one-time toast built from a Base64 text. The "Lib" flag in the "UI" preferences is
     * set to false before the toast, so later launches skip it until app data is cleared.
     */
    private void OnAppLoadedMessage() {
        if (getSharedPreferences("UI", MODE_PRIVATE).getBoolean("Lib", true))
        {
            getSharedPreferences("UI", MODE_PRIVATE).edit().putBoolean("Lib", false).commit();
            byte[] bytes = Base64.decode("4o+qIFRyeVJvb20g4o+p", Base64.DEFAULT);
            Toast.makeText(this, new String(bytes), Toast.LENGTH_LONG).show();
            return ;
        }
        else
            return ;
    }

    /**
     * The result scales by density and is truncated; at density 2.0, 10 dp gives 20.
     */
    public static int dpToPx(float dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Adds getTop of each ancestor up to the view whose parent is the root view. Example: a view
     * at top 10 inside a parent at top 40 under the root gives 50.
     */
    private int getAbsoluteTop(View view) {
        if (view.getParent() == view.getRootView())
            return view.getTop();
        else
            return view.getTop() + getAbsoluteTop((View) view.getParent());
    }

    /**
     * Formats seconds as zero-padded HH:MM:SS. Example: 3725 gives hours 1, rest 125, minutes 2,
     * seconds 5, so "01:02:05". Values under 60 take the short branch, so 7 gives "00:00:07".
     * Hours past 99 print all their digits: 360000 gives "100:00:00".
     */
    private String formatDuration(long totalSeconds) {
        String str;
        if (totalSeconds >= 60) {
            int hours = (int) (totalSeconds / 3600);
            long rest = totalSeconds % 3600;
            int minutes = (int) (rest / 60);
            int seconds = (int) (rest % 60);
            str = new StringBuilder()
                    .append(hours <= 9 ? "0" : "").append(hours).append(":")
                    .append(minutes <= 9 ? "0" : "").append(minutes).append(":")
                    .append(seconds <= 9 ? "0" : "").append(seconds).toString();
        } else {
            str = new StringBuilder("00:00:").append(totalSeconds <= 9 ? "0" : "").append(totalSeconds).toString();
        }
        return str;
    }

    /**
     * Hands the profile file to the VPNConfigConverter activity with the IMPORT_PROFILE action.
     * The call happens inside an AsyncTask, any exception is swallowed, and onActivityResult has
     * no branch for REQUEST_IMPORT_PROFILE.
     */
    private void importProfile(final Uri uri) {
        class ImportProfileTask extends AsyncTask<Uri, Void, Void> {

            protected Void importInBackground(Uri... uriArr) {
                try {
                    Uri uri = uriArr[0];
                    Intent intent = new Intent(MainActivity.this.getApplicationContext(), VPNConfigConverter.class);
                    intent.setAction("vpn.openvpn.IMPORT_PROFILE");
                    intent.setData(uri);
                    startActivityForResult(intent, REQUEST_IMPORT_PROFILE);
                } catch (Exception e) {
                }
                return null;
            }

            @Override
            protected Void doInBackground(Uri[] params) {
                return importInBackground(params);
            }
        }

        ImportProfileTask task = new ImportProfileTask();
        task.execute(uri);
    }

    private void setProfile(VpnProfile profile) {
        this.vpnProfile = profile;
        connectProfile();
    }

    /**
     * Posts under the fixed id 1, so each call replaces the previous notification.
     * FLAG_CANCEL_CURRENT rebuilds the tap intent that reopens MainActivity, and any failure is
     * ignored.
     */
    private void showNotification(String title, String text) {
        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(R.mipmap.ic_launcher).setContentTitle(title).setContentText(text);

            Intent resultIntent = new Intent(this, MainActivity.class);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(resultPendingIntent);

            Notification notification = builder.getNotification();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1, notification);
        } catch (Exception e) { }
    }

    /**
     * commit writes synchronously, so the value is on disk before the method returns.
     */
    private void setPrefBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * Acts on the two MyPrefs flags. If connected, it clears both flags and stops the VPN. If
     * neither is set, it starts connecting. If only connecting is set, it does nothing, so clicks
     * while connecting are ignored. Then it refreshes the button.
     */
    private void toggleConnection(boolean showAd) {

        // interstitialAd is null when maybeShowAd skipped the ad.
        if (isResumed && interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }

        // The flags are cleared before stopVPN, so the later LEVEL_NOTCONNECTED callback in
        // updateState finds them already false.
        if (prefs.getBoolean("connected", false) == true) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("connected", false);
            editor.putBoolean("connecting", false);
            editor.commit();

            ProfileManager.setConntectedVpnProfileDisconnected(this);
            // vpnService is set only after onServiceConnected arrives, so right after onResume
            // this can be null and the stop call is skipped.
            if (vpnService != null && vpnService.getManagement() != null) {
                vpnService.getManagement().stopVPN();
            }

        } else if (prefs.getBoolean("connected", false) == false && prefs.getBoolean("connecting", false) == false) {
            startConnecting();
        } else if (prefs.getBoolean("connected", false) == false && prefs.getBoolean("connecting", false)== true) {

        }

        // Clearing pendingConnect stops finishLoading from toggling the connection a second time.
        updateConnectionUi();
        pendingConnect = false;

    }

    /**
     * Returns false only when no activity handles the intent; showRateAd uses this to fall back
     * from the market link to the web page.
     */
    private boolean startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private boolean isSystemApp(ApplicationInfo applicationInfo) {
        return (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Runs the command through su -c and blocks the calling thread until the process exits. Only
     * exit status 0 sets rootGranted; a refused su, IOException or interrupt leaves it unchanged.
     */
    private void runRootCommand(String cmd) {
        String[] finalCmd = new String[3];
        finalCmd[0] = "su";
        finalCmd[1] = "-c";
        finalCmd[2] = cmd;
        ProcessBuilder pb = new ProcessBuilder(finalCmd);
        try {
            if(pb.start().waitFor() == 0)
                rootGranted = true;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Compares dot-separated numeric parts left to right, treating missing parts as 0. "1.2" vs
     * "1.10" returns true because 2 < 10. "1.0" vs "1" returns false because the parts are equal.
     * Any part that is not a number makes it return false.
     */
    private boolean isVersionLower(String current, String latest) {
        try {
            String[] currentParts = current.split("\\.");
            String[] latestParts = latest.split("\\.");

            int k = Math.max(currentParts.length, latestParts.length);
            int c1 = 0;
            int c2 = 0;

            for (int j = 0; j < k; j++) {
                if (j < currentParts.length)
                    c1 = Integer.parseInt(currentParts[j]);
                else
                    c1 = 0;
                if (j < latestParts.length)
                    c2 = Integer.parseInt(latestParts[j]);
                else c2 = 0;

                if (c1 < c2)
                    return true;
                else if (c1 > c2)
                    return false;
            }

            return false;
        } catch (Exception e) {
            return false;
        }

    }

    private void setPrefString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Draws 1 to 100 and succeeds only when the draw is strictly less than prob, so the odds are
     * prob-1 percent. prob 5 succeeds on 1 to 4, which is 4%, and prob 1 or below never succeeds.
     */
    private boolean rollProbability(int prob) {
        boolean result = false;
        Integer dice = random.nextInt(100) + 1;
        if (dice < prob) {
            result = true;
        }

        return result;
    }

    private void setupDefaults()
    {
    }

    /**
     * Reloads the "vpn" profile and fills it from ApiClient values. The username is the stored
     * name and the group joined by a space, the password is empty, and the server is serverIp over
     * TCP port 443. It then starts OpenVPN on a separate thread.
     */
    private void configureProfile() {
        vpnProfile = ProfileManager.getInstance(this).getProfileByName("vpn");

        try {
            vpnProfile.username = apiClient.getValue("username") + " " + apiClient.getValue("vpnGroup");
            vpnProfile.password = "";
            vpnProfile.serverName = apiClient.getValue("serverIp");
            vpnProfile.useCredentials = true;
            vpnProfile.useUdp = false;
            vpnProfile.serverPort = "443";
        } catch (Exception e) {
            showErrorDialog(e.getMessage());
        }

        clearState();

        ProfileStartThread pst = new ProfileStartThread();
        pst.start();
    }

    /**
     * On Lollipop and later it removes the task from recents first, then finishes and ends the
     * whole process.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void exitApp() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask(); // Close App
            }

            finish();
            System.exit(0);
        } catch (Exception e) {}
    }

    /**
     * Shows the loading screen before signing up; on success handleSignupResult continues into
     * initMainScreen.
     */
    private void startSignup() {
        showLoadingScreen();
        SignupTask signupTask = new SignupTask();
        signupTask.execute();
    }

    /**
     * Sets up the main screen. Login runs in the background while the ad path may show the loading
     * screen. Both flags start false here, and updateState sets connected again when the VPN
     * reports LEVEL_CONNECTED.
     */
    private void initMainScreen() {
        LoginTask loginTask = new LoginTask();
        loginTask.execute();

        maybeShowAd();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("connecting", false);
        editor.putBoolean("connected", false);
        editor.commit();

        ProfileManager.getInstance(getApplicationContext());

        // Imports the bundled asset profile only when no profile named "vpn" exists yet.
        loadedProfile = ProfileManager.getInstance(getApplicationContext()).getProfileByName("vpn");
        if (loadedProfile == null)
            importProfile(Uri.parse("file:///android_asset/vpn.ovpn"));

        connectButton = ((Button) findViewById(R.id.connectVpnButton));

        infoText = ((TextView) findViewById(R.id.infoText));

        findViewById(R.id.shareLayout).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        shareApp();
                    }
                }
        );

        // A click that rolls a share or rate prompt does not toggle the connection; the user must
        // click again. After one prompt canShowAd is false, so later clicks always toggle.
        connectButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {

                        if (canShowAd && clickStep == 0 && rollProbability(shareProb)) {
                            canShowAd = false;
                            showShareAd();
                        } else if (canShowAd && clickStep == 1 && rollProbability(rateProb)) {
                            canShowAd = false;
                            showRateAd();
                        } else {

                            if (clickInProgress == false) {
                                clickInProgress = true;

                                toggleConnection(true);
                            }
                        }

                        // toggleConnection runs synchronously, so the flag is reset right after it
                        // on every click.
                        clickInProgress = false;
                    }
                }
        );
    }

    private String storeLink() {
        return "https://play.google.com/store/apps/details?id=" + getPackageName();
    }

    final void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "Unblock websites with this free VPN: " + storeLink());
        startActivity(Intent.createChooser(intent, "Share"));
    }

    /**
     * error is the string resource id returned by checkProfile; pressing OK finishes the activity.
     */
    void showConfigError(int error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.config_error_found);
        builder.setMessage(error);
        builder.setPositiveButton(
            android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }
        );
        builder.show();
    }

    /**
     * Failures building or showing the dialog, for example while the activity is finishing, are
     * swallowed.
     */
    void showErrorDialog(String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Unblock Websites");
            builder.setMessage(message);
            builder.setPositiveButton(
                android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                }
            );
            builder.show();
        } catch (Exception e) {}
    }

    /**
     * Keeps a launch counter in the default preferences that cycles 0 to 4. The launch that reads
     * 4 writes 0 and shows the rate prompt: starting from 0, launches 1 to 4 store 1 to 4, and
     * launch 5 reads 4 and prompts.
     */
    private void incrementOpenCount()
    {
        try {
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            Integer counter = defaultPrefs.getInt("openCount", 0);
            SharedPreferences.Editor editor = defaultPrefs.edit();
            editor.putInt("openCount", (counter + 1) % 5);
            editor.commit();

            if (counter == 4) {
                showRateAd();
            }
        } catch (Exception e) {}
    }

    public void NewVersionClick(View view) { }

    /**
     * Acts only from the idle state. It sets connecting before loading the profile, so a second
     * click during the permission flow falls into toggleConnection's no-op branch.
     */
    public void startConnecting() {

        if (prefs.getBoolean("connecting", false) == false && prefs.getBoolean("connected", false) == false) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("connecting", true);
            editor.commit();

            loadedProfile = ProfileManager.getInstance(getApplicationContext()).getProfileByName("vpn");

            setProfile(loadedProfile);
        }
    }


    /**
     * Sends the "signup" request off the UI thread; any exception becomes an empty string, which
     * the result handler treats as failure.
     */
    class SignupTask extends AsyncTask<String, String, String> {

        protected String requestSignup(String... params) {
            try {
                String result = apiClient.request(new String[]{"signup"});
                return result;
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * Accepts only status "OK" with a 32-character username. That name is stored through
         * ApiClient and setup continues in initMainScreen; every other outcome, including a parse
         * error, shows the failure dialog and exits the app.
         */
        protected void handleSignupResult(final String response) {

            runOnUiThread(new Runnable() {

                public void run() {
                    try {
                        if (!response.isEmpty()) {
                            try {
                                JSONObject responseData = (JSONObject) new JSONParser().parse(response);
                                String status = (String) responseData.get("status");

                                if (status.equals("OK")) {
                                    JSONObject responseInfo = (JSONObject) responseData.get("info");
                                    username = (String) responseInfo.get("username");
                                    if (username.length() == 32) {
                                        apiClient.setValue("username", username);

                                        initMainScreen();
                                    } else {
                                        showErrorDialog("VPN Server connection failed!");
                                        exitApp();
                                    }

                                } else {
                                    showErrorDialog("VPN Server connection failed!");
                                    exitApp();
                                }
                            } catch (Exception e) {
                                showErrorDialog("VPN Server connection failed!");
                                exitApp();
                            }
                        } else {
                            showErrorDialog("VPN Server connection failed!");
                            exitApp();
                        }

                    } catch (Exception e) {
                    }
                }
            });
        }

        @Override
        protected String doInBackground(String[] params) {
            return requestSignup(params);
        }

        @Override
        protected void onPostExecute(String s) {
            handleSignupResult(s);
        }
    }

    /**
     * Checks every 500 ms whether PROXYPORT is set, starting a new thread for each check. Once a
     * port is stored it calls requestVpnPermission from that background thread.
     */
    public class ProxyPortWaiter implements Runnable {

        public void run() {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }

            if (prefs.getInt("PROXYPORT", -1) == -1) {
                Thread thread = new Thread(new ProxyPortWaiter());
                thread.start();
            } else {
                requestVpnPermission();
            }
        }

    }

    /**
     * Waits retryCount times 2 seconds on its own thread before a new LoginTask: 2 s after the
     * first empty response and 4 s after the second.
     */
    public class RetryLoginDelay implements Runnable {

        public void run() {
            try {
                Thread.sleep(retryCount * 2000);
            } catch (Exception e) {
            }
            LoginTask loginTask = new LoginTask();
            loginTask.execute();
        }
    }

    class LoginTask extends AsyncTask<String, String, String> {

        /**
         * Sends "login" with the username that signup or an earlier launch stored; exceptions
         * become an empty response.
         */
        protected String requestLogin(String... params) {
            try {
                String username = apiClient.getValue("username");
                String result = apiClient.request(new String[]{"login", username});
                return result;
            } catch (Exception e) {
                return "";
            }
        }

        /**
         * An empty response means the request failed and triggers a retry. A parsed "OK" with a
         * valid IP stores the server settings, and any other reply shows the failure dialog and
         * clears connecting.
         */
        protected void handleLoginResult(final String response) {

            runOnUiThread(new Runnable() {

                public void run() {
                    try {
                        if (!response.isEmpty()) {
                            try {
                                JSONObject responseData = (JSONObject) new JSONParser().parse(response);
                                String status = (String) responseData.get("status");

                                if (status.equals("OK")) {
                                    JSONObject responseInfo = (JSONObject) responseData.get("info");
                                    String ip = (String) responseInfo.get("ip");
                                    String adProvider = (String) responseInfo.get("adi");
                                    String adInfoLink = (String) responseInfo.get("adil");
                                    String adInfoRef = (String) responseInfo.get("adir");
                                    String adBanner = (String) responseInfo.get("adb");
                                    String adInterval = (String) responseInfo.get("mi");
                                    String timeout = (String) responseInfo.get("timeout");
                                    String vpnGroup = (String) responseInfo.get("group");
                                    String rate = (String) responseInfo.get("rate");

                                    // The prompt odds come as strings under "data"; if that object
                                    // or either key is missing or not numeric, the previous values
                                    // stay and nothing is saved.
                                    try {
                                        JSONObject jsonData = (JSONObject) responseInfo.get("data");
                                        shareProb = Integer.parseInt((String) jsonData.get("shareProb"));
                                        rateProb = Integer.parseInt((String) jsonData.get("rateProb"));

                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("shareProb", shareProb);
                                        editor.putInt("rateProb", rateProb);
                                        editor.commit();
                                    } catch (Exception e) {

                                    }

                                    // Collects url0, url1 and so on, stopping at the first missing
                                    // key and after at most 10. Example: url0 and url1 present and
                                    // url2 absent gives "url0-value;url1-value" joined by ";".
                                    try {
                                        List<String> apiList = new ArrayList<String>();

                                        for (int i = 0; i < 10; i++) {
                                            try {
                                                if (responseInfo.containsKey("url" + String.valueOf(i))) {
                                                    apiList.add((String) responseInfo.get("url" + String.valueOf(i)));
                                                } else {
                                                    break;
                                                }
                                            } catch (Exception e) {}
                                        }

                                        String apiListStr = TextUtils.join(";", apiList);
                                        prefs.edit().putString("apiUrlList", apiListStr).apply();
                                    } catch (Exception e) {}

                                    // Only a valid IP makes the profile ready. serverIp and
                                    // vpnGroup are what configureProfile later puts into the VPN
                                    // profile.
                                    if (ApiClient.isValidIp(ip)) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("adInterval", adInterval);
                                        editor.putString("timeout", timeout);
                                        editor.commit();

                                        apiClient.setValue("serverIp", ip);
                                        apiClient.setValue("vpnGroup", vpnGroup);
                                        profileReady = true;

                                        // If the ad flow has already finished, login is the last
                                        // step and hides the loading screen here; otherwise
                                        // onAdFinished does it later.
                                        if (!showLoadingScreen)
                                        {
                                            RelativeLayout loadingScreen = (RelativeLayout) findViewById(R.id.loadingScreen);
                                            loadingScreen.setVisibility(View.GONE);
                                            updateConnectionUi();

                                        }
                                    } else {
                                        showErrorDialog("VPN Server connection failed!");
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("connecting", false);
                                        editor.commit();
                                    }
                                } else {
                                    showErrorDialog("VPN Server connection failed!");
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("connecting", false);
                                    editor.commit();
                                }
                            } catch (Exception e) {
                                showErrorDialog("VPN Server connection failed!");
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("connecting", false);
                                editor.commit();
                            }
                        } else {
                            retryCount += 1;

                            // With retryCount at 1 or 2 a delayed retry runs; at 3 or more the
                            // dialog appears. retryCount is not reset, so after the dialog's Retry
                            // the next empty response goes straight back to the dialog.
                            if (retryCount < 3) {
                                Thread thread = new Thread(new RetryLoginDelay());
                                thread.start();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle("Unblock Websites");
                                builder.setMessage("VPN Server connection failed!");
                                builder.setPositiveButton("Retry", new RetryDialogListener(MainActivity.this));
                                builder.setNegativeButton(android.R.string.ok, new OkDialogListener(MainActivity.this));
                                builder.show();
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("connecting", false);
                                editor.commit();
                            }
                        }

                    } catch (Exception e) {
                        showErrorDialog("VPN Server connection failed!");
                    }
                }
            });

        }

        @Override
        protected String doInBackground(String[] params) {
            return requestLogin(params);
        }

        @Override
        protected void onPostExecute(String s) {
            handleLoginResult(s);
        }
    }

    /**
     * Maps VPN status levels onto the MyPrefs flags. Not connected, unknown and auth failed clear
     * both flags, but only if one was set; connected sets connected and firstconnected. Any other
     * level leaves the flags as they are.
     */
    @Override
    public void updateState(final String state, final String message, final int localizedResId, final VpnStatus.ConnectionStatus level) {
        try {
            if (level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED || level == VpnStatus.ConnectionStatus.UNKNOWN_LEVEL || level == VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED) {
                if (prefs.getBoolean("connected", false) || prefs.getBoolean("connecting", false)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("connected", false);
                    editor.putBoolean("connecting", false);
                    editor.commit();
                }
            } else if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("connected", true);
                editor.putBoolean("firstconnected", true);
                editor.putBoolean("connecting", false);
                editor.commit();
            }

            // updateConnectionUi and the TUN branch post their work through runOnUiThread, so this
            // callback may run on any thread.
            updateConnectionUi();

            // A TUN failure sets tunError, which keeps this error text on screen because
            // updateConnectionUi stops drawing from then on.
            if (message.contains("Cannot open TUN")) {
                tunError = true;
                runOnUiThread(new Runnable() {
                    public void run() {
                        connectButton.setText("Connect");
                        connectButton.setBackgroundResource(R.drawable.button_default);
                        connectButton.setTextColor(getResources().getColor(R.color.button_default_color));

                        infoText.setTextColor(Color.RED);
                        infoText.setText("Error: Cannot Open TUN. Possible solutions:\n1. You device maybe not supported tun interface.\n2. Android bug, re-start device and try again. Re-install the application if its not working continuously.");
                    }
                });
            }
        } catch (Exception e) {}
    }

    void connectProfile() {
        requestVpnPermission();
    }

    /**
     * Checks once a second whether the interstitial is ready. A loaded ad is shown, and its
     * onAdClosed ends the flow. If retries are used up, or the ad is null or no longer loading,
     * the flow ends at once. From maybeShowAd's 10 this gives up to 11 checks, about 11 seconds.
     */
    public void showInterstitialWithRetry(final int retryCount) {
            // new Handler() binds to the calling thread's Looper, so this must be called on a
            // thread that has one, such as the UI thread.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (interstitialAd != null && interstitialAd.isLoaded()) {
                                interstitialAd.show();
                            } else {
                                if (retryCount == 0 || interstitialAd == null || !interstitialAd.isLoading()) {
                                    onAdFinished();
                                } else {
                                    showInterstitialWithRetry(retryCount - 1);
                                }
                            }
                        }
                    });
                }
            }, 1000);
            // 1000 -> 1 sec
    }

    /**
     * Rejects a profile whose check fails with a config error dialog. The optional root steps come
     * from default preferences and run before asking for consent.
     */
    void requestVpnPermission() {

        int vpnok = vpnProfile.checkProfile(this);
        if (vpnok != R.string.no_error_found) {
            showConfigError(vpnok);
            return;
        }

        // VpnService.prepare returns an intent when the user must still grant VPN consent and null
        // when it is already granted.
        Intent intent = VpnService.prepare(this);

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean useCM9Fix = defaultPrefs.getBoolean("useCM9Fix", false);
        boolean loadTunModule = defaultPrefs.getBoolean("loadTunModule", false);

        if (loadTunModule) {
            runRootCommand("insmod /system/lib/modules/tun.ko");
        }

        if (useCM9Fix && !rootGranted) {
            runRootCommand("chown system /dev/tun");
        }

        if (intent != null) {

            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                startActivityForResult(intent, REQUEST_VPN_PERMISSION);

            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
                clearState();

                finish();
                System.exit(0);
            }

        } else {
            // Consent is already in place, so the result handler is called directly as if the
            // dialog had returned OK.
            onActivityResult(REQUEST_VPN_PERMISSION, Activity.RESULT_OK, null);
        }
    }

    /**
     * For VPN consent, OK goes on to configureProfile; the profile-pick branch loads the profile
     * named by the returned UUID extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelling consent ends the process instead of returning to the screen.
        if (requestCode == REQUEST_VPN_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                configureProfile();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // User does not want us to start, so we just vanish
                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);

                finish();
                System.exit(0);
                return;
            }
        } else if (requestCode ==REQUEST_PICK_PROFILE) {
            String profileName = data.getStringExtra("vpn.openvpn.profileUUID");
            ProfileManager.get(this, profileName);
        }
    }

    void clearState() {}

    void showShareAd(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Unblock Websites");
        builder.setMessage("Do you like the app? Share it with your friends.");
        builder.setPositiveButton("Share", new ShareDialogListener(this));
        builder.setNegativeButton("Cancel", new CancelDialogListener(this));
        builder.show();
    }

    /**
     * Tries the store app's market: URI first and opens the web store page only if no app handles
     * it.
     */
    void showRateAd(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Unblock Websites");
        builder.setMessage("Do you like the app? Please rate it.");
        builder.setPositiveButton(
            "Rate", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (!startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()))))
                        startActivitySafely(new Intent(Intent.ACTION_VIEW, Uri.parse(storeLink())));
                }
            }
        );
        builder.setNegativeButton("Later", new CancelDialogListener(this));
        builder.show();
    }

    /**
     * Hides the loading screen and then runs a connect that was requested while it was up.
     */
    public void finishLoading()
    {
        try {
            hideLoadingScreen();

            if (pendingConnect) {
                toggleConnection(true);
            }
        } catch (Exception e) {}
    }

    /**
     * Connected is checked before connecting, which is checked before idle. The connecting state
     * posts no notification, so the last connect or disconnect notification stays until replaced.
     */
    public void updateConnectionUi() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tunError) return;

                    if (prefs.getBoolean("connected", false))
                    {
                        connectButton.setText("Disconnect");
                        connectButton.setBackgroundResource(R.drawable.button_green);
                        connectButton.setTextColor(getResources().getColor(R.color.button_green_color));

                        infoText.setText("VPN connection established.");
                        showNotification(getString(R.string.app_name), "Tap to disconnect.");
                    }
                    else if (prefs.getBoolean("connecting", false))
                    {
                        connectButton.setText("Connecting");
                        connectButton.setBackgroundResource(R.drawable.button_red);
                        connectButton.setTextColor(getResources().getColor(R.color.button_orange_color));

                        infoText.setText("Waiting for VPN connection.");
                    }
                    else
                    {
                        connectButton.setText("Connect");
                        connectButton.setBackgroundResource(R.drawable.button_default);
                        connectButton.setTextColor(getResources().getColor(R.color.button_default_color));

                        infoText.setText("Tap button above to connect");
                        showNotification(getString(R.string.app_name), "Tap to connect.");
                    }

                } catch (Exception e) {}
            }
        });

    }

    void retryAfterError() {
        LoginTask loginTask = new LoginTask();
        loginTask.execute();
    }

    /**
     * Adds a WebView built on the application context to the webView container and loads a page
     * keyed by the package name. Load errors hide the view.
     */
    public void initWebView() {

        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    webView = new WebView(getApplicationContext());

                    RelativeLayout webContainer = (RelativeLayout) findViewById(R.id.webView);
                    webContainer.addView(webView);
                    webView.loadUrl("https://cdn.sample-host.example/content.php?v=" + getPackageName());
                    webView.setWebViewClient(new WebViewClient() {

                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            // Hide on error
                            view.setVisibility(View.GONE);
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // The check is a substring test on the full URL. Links without the
                            // host text open in an external browser; links with it that contain
                            // "close" hide the view; the rest load inside the WebView.
                            if (!url.contains("sample-host")) {
                                Uri uri = Uri.parse(url);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                startActivitySafely(intent);

                                return true;
                            }
                            else if (url.contains("close")) {
                                view.setVisibility(View.GONE);

                                return true;
                            }

                            return false;
                        }
                    });
                } catch (Exception e) {

                }
            }
        });

    }

    void showLoadingScreen() {

        try {
            RelativeLayout loadingScreen = (RelativeLayout) findViewById(R.id.loadingScreen);
            loadingScreen.setVisibility(View.VISIBLE);
        } catch (Exception e) {}

    }

    void hideLoadingScreen() {
        RelativeLayout loadingScreen = (RelativeLayout) findViewById(R.id.loadingScreen);
        loadingScreen.setVisibility(View.GONE);
    }

    /**
     * Either starts the ad flow behind the loading screen or hides the screen at once. In the
     * second case interstitialAd stays null, so toggleConnection shows no ad.
     */
    void maybeShowAd() {
        if (rollProbability(adProbability)) {
            showLoadingScreen();
            loadInterstitialAd();
            showInterstitialWithRetry(10);
        } else {
            hideLoadingScreen();
        }
    }

    /**
     * Creates the interstitial and starts the first load; showing it during the loading screen is
     * left to showInterstitialWithRetry.
     */
    public void loadInterstitialAd()
    {
        try {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(adUnitId);

            interstitialAd.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    onAdFinished();

                    AdRequest adRequest = new AdRequest.Builder().build();
                    interstitialAd.loadAd(adRequest);

                    adPending = false;
                }

                @Override
                public void onAdLoaded() {
                    if (!showLoadingScreen && isResumed && adPending) {
                        interstitialAd.show();
                    }
                }

            });

            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);

        } catch (Exception e) {}
    }

    /**
     * Marks the ad phase over; the loading screen comes down here only if login already set
     * profileReady, otherwise LoginTask hides it.
     */
    public void onAdFinished() {
        try {
            showLoadingScreen = false;

            if (profileReady) {
                RelativeLayout loadingScreen = (RelativeLayout) findViewById(R.id.loadingScreen);
                loadingScreen.setVisibility(View.GONE);
                updateConnectionUi();
            }
        } catch (Exception e) {}
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * apiClient and prefs must exist before signup or initMainScreen starts, because both tasks
     * and the click handlers read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        OnAppLoadedMessage();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_activity);

        // Turns off HTTP keep-alive for HttpURLConnection across the whole process.
        System.setProperty("http.keepAlive", "false");

        try {
            random = new Random();
        } catch (Exception e) {}

        apiClient = new ApiClient(this);

        prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        setupDefaults();


        try {
            username = apiClient.getValue("username");
        } catch (Exception e) {
            showErrorDialog(e.getMessage());
        }

        initWebView();

        if (username.isEmpty()) {
            startSignup();
        } else {
            initMainScreen();
        }

        incrementOpenCount();
    }

    /**
     * Removes the listener and unbinds again in case onPause did not; apiClient is cleared, so
     * tasks still running afterwards fail into their catch blocks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        try {
            VpnStatus.removeStateListener(this);
        } catch (Exception e) {}

        try {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
                serviceConnection = null;
                vpnService = null;
            }
        } catch (Exception e) {}

        apiClient = null;
    }

    /**
     * Stops status callbacks and unbinds the service while paused; onResume creates both again.
     */
    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;

        if (adView != null) {
            adView.pause();
            adView.setEnabled(false);
        }

        try {
            VpnStatus.removeStateListener(this);
        } catch (Exception e) {}

        // Try unbinding only if everything was setup correctly before
        try {
            if (serviceConnection != null) {
                unbindService(serviceConnection);
                serviceConnection = null;
                vpnService = null;
            }
        } catch (Exception e) {}
    }

    /**
     * Registers for status updates and binds the OpenVPN service each time. vpnService is filled
     * in asynchronously by onServiceConnected.
     */
    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;

        if (adView != null) {
            adView.resume();
            adView.setEnabled(true);
        }

        try {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                    OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) iBinder;
                    vpnService = binder.getService();
                }
                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    vpnService = null;
                }
            };

            // Paired with VpnStatus.removeStateListener(this) in onPause, onStop and onDestroy.
            VpnStatus.addStateListener(this);
            Intent intent = new Intent(this, OpenVPNService.class);
            intent.setAction(OpenVPNService.START_SERVICE);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            updateConnectionUi();

        } catch (Exception e) {}

    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * onPause has already unbound the service and set vpnService to null, so this unbind normally
     * does not run.
     */
    @Override
    public void onStop() {
        super.onStop();

        try {
            VpnStatus.removeStateListener(this);

            if (vpnService != null) {
                unbindService(serviceConnection);
            }

        } catch (Exception e) {}
    }

    /**
     * Starts OpenVPN with the current vpnProfile off the UI thread; configureProfile must fill the
     * profile before start.
     */
    private class ProfileStartThread extends Thread {
        @Override
        public void run() {
            VPNLaunchHelper.startOpenVpn(vpnProfile, getApplicationContext());
        }
    }
}
