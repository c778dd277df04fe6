/*
 * Joins the phone to the Wi-Fi access point described by an IotaWifiConfig on a background thread,
 * runs subclass work over that link, then restores the earlier Wi-Fi setup. doInBackground calls
 * onPreConnect, makes sure Wi-Fi is on and waits for the supplicant to settle. It then calls
 * connectToWifi, which blocks on a connector callback and polls the connectivity and Wi-Fi
 * managers, binding the process to the matching network, and finally hands control to onConnect.
 * Each failing step either retries, up to MAX_TRY_COUNT, or reports through onConnectionFailed.
 * Progress and the final message travel through publishProgress to onProgressUpdate, which
 * forwards them to the delegate and may show a toast. The fields showDialogBadAuth, callDisconnect
 * and onceComplete are written in the background and read on the main thread to choose the last
 * callback.
 */
package pk.calratra.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.valdania.wificonnector.WifiConnector;
import com.valdania.wificonnector.interfaces.ConnectionResultListener;

import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import pk.calratra.doorninja.ApManager;
import pk.calratra.sdk.asynTask.BaseAsyncTask;
import pk.calratra.sdk.utils.WifiConfig;
import pk.calratra.sdk.utils.WifiUtil;

/**
 * Subclasses supply onPreConnect, onConnect, onDisconnect and onConnectionFailed. The task's
 * String params go unchanged to onPreConnect, and every progress value is a String array whose
 * first element is a channel tag, DELEGATE or LOCK_STATE.
 */
public abstract class IotaConnectWifiTask<Delegate extends IotaConnectWifiTask.IIotaStateChanged> extends
        BaseAsyncTask<String, String, Void, Delegate> {
    /**
     * Progress channel whose second value is a user message. onProgressUpdate shows it as a toast
     * when it is non-empty and calls the delegate's onStateChanged whether or not there is a
     * message.
     */
    public static final String LOCK_STATE = "lock_state";
    public static final int NULL = 0;
    /**
     * Stage labels passed to the delegate's onProgressChanged together with a percentage string.
     */
    public static final String PROCESSING = "Processing";
    public static final String AUTHENTICATING = "Authenticating";
    public static final String ENCRYPTING = "Encrypting";
    /**
     * Because TRY_AGAIN_CONNECTING and PROCESS_CONTINUE are both 1, the switch on onConnect's
     * result treats a PROCESS_CONTINUE return as a request to try again. Any value other than 0 or
     * 1 reaches the default case.
     */
    public static final int TRY_AGAIN_CONNECTING = 1;
    public static final int PROCESS_BREAK = 0;
    public static final int PROCESS_CONTINUE = 1;
    /**
     * Progress channel carrying a stage label and a numeric percentage string. It is forwarded to
     * the delegate only until onceComplete is set.
     */
    private static final String DELEGATE = "delegate";
    private static final String DIALOG = "dialog";

    private static final String TAG = "IotaConnectWifiTask";

    /**
     * Set in the background when a matching saved configuration reports an authentication failure.
     * onPostExecute then reports ERROR_BAD_AUTH instead of calling onDisconnect.
     */
    protected boolean showDialogBadAuth;

    protected static final String URL = "http://192.168.4.1/";
    private DateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
    /**
     * Set once the link to the door network is verified. From then on DELEGATE progress is dropped
     * in onProgressUpdate, including on later retries.
     */
    private boolean onceComplete;
    /**
     * Cleared by onConnectionFailed so that onPostExecute does not also call onDisconnect after a
     * failure has been reported.
     */
    private boolean callDisconnect = true;
    private IotaWifiConfig doorKey;
    /**
     * With MAX_TRY_COUNT 2 and COUNT 1, tryCount takes the values 0, 1 and 2, so the connection
     * loop makes at most three passes.
     */
    private static final int MAX_TRY_COUNT = 2;
    private static final int COUNT = 1;

    /**
     * Strips any run of leading and trailing double quotes, so "\"Door\"" becomes Door. An empty
     * string is returned unchanged, and a null argument is not allowed because isEmpty is called
     * on it.
     */
    private static String trimQuotes(String s) {
        if (!s.isEmpty()) {
            return s.replaceAll("^\"*", "").replaceAll("\"*$", "");
        }
        return s;
    }

    /**
     * Clearing callDisconnect stops onPostExecute from also calling onDisconnect. When
     * postToMainThread is true, the callback is posted to the main looper because this is called
     * from doInBackground.
     */
    private void onConnectionFailed(final IotaConnectWifiTask<Delegate>.IotaFailure error, boolean postToMainThread) {
        callDisconnect = false;

        // Runs onConnectionFailed on the main thread
        if (postToMainThread) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onConnectionFailed(error);
                }
            });
        } else {
            onConnectionFailed(error);
        }
    }

    /**
     * Reports the generic ERROR_UNABLE_TO_CONNECT and always posts the callback to the main
     * looper, so it is meant only for calls from doInBackground.
     */
    private void onConnectionFailed() {
        onConnectionFailed(this.new IotaFailure(IotaFailure.ERROR_UNABLE_TO_CONNECT), true);
    }

    /**
     * Returns null on every path. Callers learn the outcome only through progress values and the
     * callbacks chosen here and in onPostExecute.
     */
    @Override
    protected Void doInBackground(String... params) {
        Context context = getContext();
        Log.d("UnLockDoorSteps", "Start: " + Thread.currentThread().getId() + " ====");
        // When onPreConnect stops the task, Wi-Fi has not been touched yet. onPostExecute still
        // runs and, with callDisconnect true and showDialogBadAuth false, calls onDisconnect.
        if (onPreConnect(params) == PROCESS_BREAK) return null;
        // Enable wifi first and give it a moment to start if it was off
        WifiManager mWiFiManager = WifiUtil.getWifiManager(context);
        // Remembers the initial radio state so Wi-Fi can be switched off again at the end if it
        // was off when the task started.
        boolean wifiOnBeforeStart = mWiFiManager.isWifiEnabled();
        mWiFiManager.setWifiEnabled(true);
        if (!wifiOnBeforeStart) threadSleep(200);

        // Percentages are sent as strings and parsed with Integer.parseInt in onProgressUpdate, so
        // every DELEGATE value must be a plain integer string.
        publishProgress(DELEGATE, ENCRYPTING, "100");

        int tryCount = 0;
        boolean addedByMe = true;
        mWiFiManager = WifiUtil.getWifiManager(context);
        int enableWifiTryCount = 0;
        // Polls every 200 ms. setWifiEnabled is retried when enableWifiTryCount is 0, 3, 6 and 9,
        // and the task gives up on the eleventh pass, after about 2.2 s of sleeps.
        while (!mWiFiManager.isWifiEnabled()) {
            threadSleep(200);
            if (enableWifiTryCount < 10) {
                if (enableWifiTryCount % 3 == 0) {
                    // Retry enabling wifi on every third check
                    mWiFiManager.setWifiEnabled(true);
                    Log.i("UnLockDoorSteps", "try to enable again");
                }
                enableWifiTryCount++;
                Log.i("UnLockDoorSteps", "tryAgain");
            } else {
                Log.i("UnLockDoorSteps", "don't try again");

                //Before showing notification that wifi is disabled please check whether is Ap mode on
                if (ApManager.isApOn(context)) {
                    onConnectionFailed(this.new IotaFailure(IotaFailure.ERROR_MESSAGE, getString(R.string.disable_hotspot)), true);
                } else {
                    onConnectionFailed();
                }
                // Drops any saved configuration for the door network before ending, so no
                // half-made entry is left behind.
                WifiUtil.removeWifiSelectionTo(context, doorKey.ssid, doorKey.getBssid());
                return null;
            }
        }

        publishProgress(DELEGATE, AUTHENTICATING, "15");
        Log.d("UnLockDoorSteps", "Wifi state checked");

        WifiInfo connectionInfo = null;
        ConnectionState connectionState = null;

        // Each pass is one connection attempt. "continue wifi_connection" starts a new pass after
        // tryCount has been raised, and the normal exit is the break after the LOCK_STATE message
        // is published.
        wifi_connection:
        while (true) {
            Log.d("UnLockDoorSteps", "Try# " + tryCount);

            // On a retry, an authentication failure ends the task at once instead of retrying. A
            // wrong password cannot succeed on the next pass, and onPostExecute reports
            // ERROR_BAD_AUTH.
            if (tryCount > 0) {
                showDialogBadAuth = hasAuthFailure(getContext(), doorKey.ssid, doorKey.getBssid());
                if (showDialogBadAuth) {
                    unBind(context, connectionState);
                    WifiUtil.removeWifiSelectionTo(context, doorKey.ssid, doorKey.getBssid());
                    return null;
                }

                mWiFiManager = WifiUtil.getWifiManager(context);
                // Disconnects so the next attempt starts from a known state instead of a
                // half-finished association.
                mWiFiManager.disconnect();

                // On the last pass the saved configuration is removed before reconnecting. If the
                // platform says the user must remove it by hand, the task stops with
                // ERROR_UNABLE_TO_REMOVE_SSID.
                if (tryCount == MAX_TRY_COUNT) {
                    WifiUtil.removeWifiSelectionTo(context, doorKey.ssid, doorKey.getBssid());
                    if (WifiUtil.isUserActionRequiredToRemove(context, doorKey.ssid, doorKey.getBssid())) {
                        onConnectionFailed(this.new IotaFailure(IotaFailure.ERROR_UNABLE_TO_REMOVE_SSID), true);
                        unBind(context, connectionState);
                        return null;
                    }
                }
            }
            // Blocks until the supplicant is in a settled state, so the check below does not read
            // a transient association step.
            waitUntilWifiStateStable(context);

            publishProgress(DELEGATE, AUTHENTICATING, "25");
            // check if wifi config is set in system
            if (!WifiUtil.checkWifiSelection(context, doorKey.getBssid(), doorKey.ssid, 0)) {
                Log.d("UnLockDoorSteps", "not connected");
                // Removes the stale configuration first so connectToWifi adds a fresh one with the
                // current password.
                WifiUtil.removeWifiSelectionTo(context, doorKey.ssid, doorKey.getBssid());
                threadSleep(100);
                publishProgress(DELEGATE, AUTHENTICATING, "35");
                // Keeps the connection info of the network the phone was on before joining the
                // door. removeAddedWifi later uses it to rejoin that network.
                connectionInfo = WifiUtil.getWifiManager(context).getConnectionInfo();
                Log.d("UnLockDoorSteps", "connecting");

                // Blocks this thread until the connector reports back and the polling inside
                // connectToWifi ends.
                connectionState = connectToWifi(context, doorKey.ssid, doorKey.getBssid(),
                        WifiUtil.getWifiSecurityType(doorKey.getCapabilities()), doorKey.getPassword());

                publishProgress(DELEGATE, AUTHENTICATING, "75");

                showDialogBadAuth = hasAuthFailure(getContext(), doorKey.ssid, doorKey.getBssid());
                if (showDialogBadAuth) {
                    unBind(context, connectionState);
                    WifiUtil.removeWifiSelectionTo(context, doorKey.ssid, doorKey.getBssid());
                    return null;
                }

                Log.d("UnLockDoorSteps", "isConnected: " + connectionState.isConnected + ", isAddedByMe: " + connectionState.isAddedByMe);
                // The inner branch runs only when isConnected and isAddedByMe are both false. For
                // example, isConnected false with isAddedByMe true only logs "check failed" and
                // falls through to the wait loop below.
                if (!(!connectionState.isConnected && !connectionState.isAddedByMe)) {
                    Log.d("UnLockDoorSteps", "check failed");
                } else {
                    Log.d("UnLockDoorSteps", "isconnected check passed");
                    // The networkId returned by the connector narrows the check to the
                    // configuration just created.
                    if (!WifiUtil.checkWifiSelection(context, doorKey.getBssid(), doorKey.ssid, connectionState.networkId)) {
                        if (tryCount < MAX_TRY_COUNT) {
                            tryCount = tryCount + COUNT;
                            Log.i("UnLockDoorSteps", "tryAgain");

                            continue wifi_connection;
                        } else {
                            showDialogBadAuth = hasAuthFailure(getContext(), doorKey.ssid, doorKey.getBssid());
                            if (showDialogBadAuth) {
                                unBind(context, connectionState);
                                WifiUtil.removeWifiSelectionTo(context, doorKey.ssid, doorKey.getBssid());
                                return null;
                            }
                            Log.i("UnLockDoorSteps", "don't try again");

                            onConnectionFailed();
                            unBind(context, connectionState);
                            WifiUtil.removeWifiSelectionTo(context, doorKey.ssid, doorKey.getBssid());
                            return null;
                        }
                    } else {
                        Log.d("UnLockDoorSteps", "connected again");
                    }
                }

            }
            // Reached both when the door network was already selected and after a fresh connect.
            Log.d("UnLockDoorSteps", "hit api");

            // Wait while the door SSID is still reported with an all-zero BSSID
            context = getContext();
            // Stops quietly if the context has been released, because every step below needs it.
            if (context == null) return null;
            mWiFiManager = WifiUtil.getWifiManager(context);
            // Waits at most 20 checks, 150 ms apart (about 3 s). Waiting goes on only while the
            // reported SSID is the door's and its BSSID is exactly all zeros; any other reading,
            // or a null SSID, ends the wait.
            for (int i = 0; i < 20; i++) {
                if (WifiUtil.checkWifiSelection(context, doorKey.getBssid(), doorKey.ssid,
                        connectionState == null ? 0 : connectionState.networkId))
                    break;

                threadSleep(150);
                WifiInfo currentInfo = mWiFiManager.getConnectionInfo();
                Log.d("UnLockDoorSteps", "WifiInfo: " + currentInfo.getBSSID() + " And SSID: " + currentInfo.getSSID() + "XXXXXXXXXX");

                if (doorKey.ssid == null || currentInfo.getSSID() == null) {
                    break;
                }
                String formattedSsid = doorKey.ssid;
                // Formats the door SSID the way the connector formats SSIDs, so it can be compared
                // with the value from getSSID().
                if (WifiConnector.isSSIDFormattingRequired(formattedSsid)) {
                    formattedSsid = WifiConnector.ssidFormat(formattedSsid);
                }
                if (!formattedSsid.equals(currentInfo.getSSID())
                        || currentInfo.getBSSID() == null || !currentInfo.getBSSID().equals("00:00:00:00:00:00")) {
                    break;
                }
            }

            publishProgress(DELEGATE, AUTHENTICATING, "80");
            WifiInfo currentInfo = mWiFiManager.getConnectionInfo();
            Log.d("UnLockDoorSteps", "Check before hit Connected to BSSID: " + currentInfo.getBSSID() + " And SSID: " + currentInfo.getSSID());
            // A passing final check completes AUTHENTICATING at 100 and starts the PROCESSING
            // stage at 0. A failing check uses the same retry-or-fail rules as the connect step.
            if (WifiUtil.checkWifiSelection(context, doorKey.getBssid(), doorKey.ssid, connectionState == null ? 0 : connectionState.networkId)) {
                publishProgress(DELEGATE, AUTHENTICATING, "100");
                publishProgress(DELEGATE, PROCESSING, "0");
            } else {
                if (tryCount < MAX_TRY_COUNT) {
                    tryCount = tryCount + COUNT;
                    Log.i("UnLockDoorSteps", "tryAgain");
                    continue wifi_connection;
                } else {
                    showDialogBadAuth = hasAuthFailure(getContext(), doorKey.ssid, doorKey.getBssid());
                    if (showDialogBadAuth) {
                        unBind(context, connectionState);
                        WifiUtil.removeWifiSelectionTo(context, doorKey.ssid, doorKey.getBssid());
                        return null;
                    }
                    Log.i("UnLockDoorSteps", "don't try again");

                    onConnectionFailed();
                    unBind(context, connectionState);
                    WifiUtil.removeWifiSelectionTo(context, doorKey.ssid, doorKey.getBssid());
                    return null;
                }
            }

            // Set before onConnect runs, so any DELEGATE progress published afterwards, including
            // on retries, is not forwarded.
            onceComplete = true;
            Log.d(TAG, "Connected");
            String message;
            try {
                switch (onConnect()) {
                    // PROCESS_BREAK cleans up at once and clears addedByMe so the shared cleanup
                    // after the loop is skipped. A null message shows no toast, but LOCK_STATE
                    // still triggers onStateChanged.
                    case PROCESS_BREAK:
                        removeAddedWifi(getContext(), connectionInfo, doorKey, connectionState == null ? 0 : connectionState.networkId);
                        unBind(getContext(), connectionState);
                        if (!wifiOnBeforeStart) WifiUtil.getWifiManager(context).setWifiEnabled(false);
                        message = null;
                        addedByMe = false;
                        break;
                    // Retries after 200 ms while passes remain. After the last pass the message
                    // depends on whether the door network is still selected: if it is not, the
                    // lock could not be reached; if it is, the unlock itself failed.
                    case TRY_AGAIN_CONNECTING:
                        if (tryCount < MAX_TRY_COUNT) {
                            tryCount = tryCount + COUNT;
                            Log.i("UnLockDoorSteps", "tryAgain");
                            threadSleep(200);
                            continue wifi_connection;
                        } else {
                            showDialogBadAuth = hasAuthFailure(getContext(), doorKey.ssid, doorKey.getBssid());
                            if (showDialogBadAuth) {
                                unBind(context, connectionState);
                                WifiUtil.removeWifiSelectionTo(context, doorKey.ssid, doorKey.getBssid());
                                return null;
                            }
                            Log.i("UnLockDoorSteps", "don't try again");

                            if (!WifiUtil.checkWifiSelection(context, doorKey.getBssid(), doorKey.ssid, connectionState == null ? 0 : connectionState.networkId)) {
                                message = getString(R.string.unable_to_connect_lock);
                            } else {
                                message = getString(R.string.unable_to_unlock);
                            }
                        }
                        break;
                    // Any other return value publishes an empty message, so no toast appears, but
                    // onStateChanged is still called.
                    default:
                        message = "";
                }
            } catch (Exception e) {
                if (tryCount < MAX_TRY_COUNT) {
                    tryCount = tryCount + COUNT;
                    Log.i("UnLockDoorSteps", "tryAgain");
                    WifiUtil.getWifiManager(getContext()).disconnect();
                    Log.i("UnLockDoorSteps", "disconnect");
                    threadSleep(200);
                    continue wifi_connection;
                } else {
                    showDialogBadAuth = hasAuthFailure(getContext(), doorKey.ssid, doorKey.getBssid());
                    if (showDialogBadAuth) {
                        unBind(context, connectionState);
                        WifiUtil.removeWifiSelectionTo(context, doorKey.ssid, doorKey.getBssid());
                        return null;
                    }
                    Log.i("UnLockDoorSteps", "don't try again");
                    message = getString(R.string.unable_to_connect_lock) + e.getMessage();
                    e.printStackTrace();
                }
            }
            Log.d("UnLockDoorSteps", message + " ----------------------> ");
            // Published once per task, from the last pass that reaches this point.
            publishProgress(LOCK_STATE, message);
            break;
        }

        // addedByMe stays true on every outcome except PROCESS_BREAK, which has already done this
        // cleanup itself.
        if (addedByMe) {
            removeAddedWifi(getContext(), connectionInfo, doorKey, connectionState == null ? 0 : connectionState.networkId);

            if (!wifiOnBeforeStart) WifiUtil.getWifiManager(context).setWifiEnabled(false);

        }
        // Safe to call unconditionally, because unBind ignores a null context or state and one
        // that is not bound.
        unBind(getContext(), connectionState);
        return null;
    }

    /**
     * Chooses the single final callback. A bad-auth result is reported directly, since this
     * already runs on the main thread; otherwise onDisconnect runs unless a failure was reported
     * earlier.
     */
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (showDialogBadAuth) {
            onConnectionFailed(this.new IotaFailure(IotaFailure.ERROR_BAD_AUTH), false);
        } else if (callDisconnect) {
            onDisconnect();
        }
    }

    /**
     * Returns true when any matching configuration has network selection disable reason
     * DISABLED_AUTH_FAILURE.
     */
    private static boolean hasAuthFailure(Context context, String ssid, String bssid) {
        // An empty list of matched configurations yields false.
        List<WifiConfiguration> configs = WifiUtil.getAllMatchedWifi(context, ssid, bssid);
        for (WifiConfiguration wifiConfiguration : configs) {
            if (WifiConfig.getNetworkSelectionDisableReason(wifiConfiguration) == WifiConfig.DISABLED_AUTH_FAILURE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binding exists only from API 23. Passing null clears the process binding so traffic follows
     * the default network again, and clearing isBound makes a second call do nothing.
     */
    public static void unBind(Context context, ConnectionState connectionState) {
        if (context != null && connectionState != null
                && connectionState.isBound && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager;
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.bindProcessToNetwork(null);
            connectionState.isBound = false;
        }
    }

    /**
     * Blocks the calling thread on the latch and then in an unbounded polling loop, so it must not
     * run on the main thread. The loop ends only on an IP address being found, a counted failure,
     * or hasAuthFailure returning true.
     */
    public static ConnectionState connectToWifi(Context context, String ssid, String bssid, String capabilities, String password) {
        final ConnectionState connectionState = new ConnectionState();

        // The first callback of any kind releases the wait. Callbacks that arrive later still
        // overwrite isConnected, and the latch stays at zero.
        final CountDownLatch cdConnectWifi = new CountDownLatch(1);
        WifiConnector wifiConnector = new WifiConnector(context, ssid, bssid, capabilities, password);
        wifiConnector.setLog(false);
        wifiConnector.connectToWifi(new ConnectionResultListener() {
            @Override
            public void successfulConnect(String connectedSsid) {
                Log.i("NetStateCheck", "successfulConnect: " + connectedSsid + ", " + ssid);
                connectionState.isConnected = true;
                connectionState.SSID = connectedSsid;
                cdConnectWifi.countDown();
            }

            @Override
            public void errorConnect(int errorCode) {
                Log.i("NetStateCheck", "errorConnect: " + errorCode);
                connectionState.isConnected = false;
                cdConnectWifi.countDown();
            }

            @Override
            public void onStateChange(SupplicantState state) {
                Log.i("NetStateCheck", "errorConnect: " + state);
                connectionState.isConnected = false;
                cdConnectWifi.countDown();
            }
        });

        try {
            // An interrupt is only printed, and polling goes on as if the callback had arrived.
            cdConnectWifi.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Assumed true here. It is revised only when the attempt is judged failed, using
        // isAddedByMe on the previous pass's connection info.
        connectionState.isAddedByMe = true;

        String ssidWithQuotes = "";
        if (WifiConnector.isSSIDFormattingRequired(ssid)) {
            ssidWithQuotes = WifiConnector.ssidFormat(ssid);
        }

        String bssidWithQuotes = "";
        int failedCount = 0;
        int continuousDisconnectCount = 0;
        int continuousScanningCount = 0;
        SupplicantState oldSupState = null;

        WifiInfo wifiInfo = null;
        if (WifiConnector.isSSIDFormattingRequired(bssid)) {
            bssidWithQuotes = WifiConnector.ssidFormat(bssid);
        }

        // Each pass looks for a network to bind, checks for an IP address, updates the failure
        // counters and sleeps 100 ms. The first IP found or the first counted failure ends the
        // loop.
        while (true) {

            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Connection info from the previous pass, used when the attempt is judged failed
            WifiInfo lastWifiInfo = wifiInfo;

            Network networkToBind = null;
            String logStr = "";
            // From API 21, takes the first network whose extra info equals the formatted SSID or
            // BSSID, or a Wi-Fi network with no extra info.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] networks = connectivityManager.getAllNetworks();
                for (Network network : networks) {
                    NetworkInfo info = connectivityManager.getNetworkInfo(network);
                    if (info != null) {
                        if (logStr.equals("")) {
                            logStr = info.getTypeName() + ", " + info.getExtraInfo();
                        } else {
                            logStr = logStr + " - " + info.getTypeName() + ", " + info.getExtraInfo();
                        }

                        if (info.getExtraInfo() != null && info.getExtraInfo().equals(ssidWithQuotes)
                                || info.getExtraInfo() != null && info.getExtraInfo().equals(bssidWithQuotes)
                                || (info.getExtraInfo() == null && info.getType() == ConnectivityManager.TYPE_WIFI)) {
                            networkToBind = network;
                            break;
                        }
                    } else {
                        Log.i("NetStateCheck", "NetworkInfo1 null");
                    }
                }
            }

            wifiInfo = wifiConnector.getWifiManager().getConnectionInfo();

            Log.i("NetStateCheck", wifiInfo.getBSSID() + ", " + wifiInfo.getSupplicantState()
                    + ", " + (networkInfo == null ? "null" : networkInfo.getTypeName()) + " (" + logStr + ") " + wifiInfo.getIpAddress()
                    + ", " + wifiInfo.getLinkSpeed() + ", failedCount: " + failedCount + ", continuousDisconnectCount: " + continuousDisconnectCount);

            // On API 23 and later with a candidate, binds the process and then checks up to five
            // times, 50 ms apart, for an IP address. If the binding succeeds but no IP appears,
            // the process stays bound and polling continues.
            if (networkToBind != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                connectionState.isBound = connectivityManager.bindProcessToNetwork(
                        networkToBind);
                Log.d("NetStateCheck", connectionState.isBound + "");
                if (connectionState.isBound) {
                    boolean ipFound = false;
                    for (int i = 0; i < 5; i++) {
                        wifiInfo = wifiConnector.getWifiManager().getConnectionInfo();
                        {
                            if (wifiInfo.getIpAddress() == 0) {
                                threadSleep(50);
                            } else {
                                ipFound = true;
                                int ip = wifiInfo.getIpAddress();
                                // The IP int stores the first octet in its lowest byte. For
                                // example, 0x6401A8C0 gives C0, A8, 01 and 64, printed as
                                // 192.168.1.100.
                                String ipString = String.format(
                                        "%d.%d.%d.%d",
                                        (ip & 0xff),
                                        (ip >> 8 & 0xff),
                                        (ip >> 16 & 0xff),
                                        (ip >> 24 & 0xff));

                                Log.i("NetStateCheck", "Ip: " + ipString);
                                break;
                            }
                        }
                    }

                    if (ipFound) {
                        break;
                    }
                }
            } else if ((networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_MOBILE)
                    && wifiInfo.getIpAddress() != 0) {
                int ip = wifiInfo.getIpAddress();
                String ipString = String.format(
                        "%d.%d.%d.%d",
                        (ip & 0xff),
                        (ip >> 8 & 0xff),
                        (ip >> 16 & 0xff),
                        (ip >> 24 & 0xff));

                Log.i("NetStateCheck", "Ip: " + ipString);
                break;
            }

            String currentBssid = wifiInfo.getBSSID();
            // Counters change only while the reported BSSID is the door's or one of the two
            // placeholder values listed. Readings from any other access point leave them
            // untouched.
            if (bssid != null && currentBssid != null
                    && (bssid.equals(currentBssid)
                    || currentBssid.equals("00:00:00:00:00:00")
                    || currentBssid.equals("02:00:00:00:00:00"))) {
                SupplicantState supState = wifiInfo.getSupplicantState();
                if (oldSupState != null && oldSupState.equals(SupplicantState.DISCONNECTED)
                        && supState != null && supState.equals(SupplicantState.DISCONNECTED)) {
                    // Counts back-to-back DISCONNECTED readings. At 50 in a row, about 5 s at this
                    // pace, failedCount rises and the loop ends; the SCANNING streak below works
                    // the same way.
                    continuousDisconnectCount++;
                } else {
                    continuousDisconnectCount = 0;
                }
                if (continuousDisconnectCount >= 50) failedCount++;

                if (oldSupState != null && oldSupState.equals(SupplicantState.SCANNING)
                        && supState != null && supState.equals(SupplicantState.SCANNING)) {
                    continuousScanningCount++;
                } else {
                    continuousScanningCount = 0;
                }
                if (continuousScanningCount >= 50) failedCount++;

                // Once oldSupState reaches FOUR_WAY_HANDSHAKE it is never updated again. From then
                // on both streaks stay at zero, and a later DISCONNECTED reading after the
                // handshake counts as a failure.
                if (oldSupState != null && oldSupState.equals(SupplicantState.FOUR_WAY_HANDSHAKE)) {
                    if (supState != null && supState.equals(SupplicantState.DISCONNECTED)) failedCount++;
                } else {
                    oldSupState = supState;
                }
            }

            // One counted failure is enough to end polling with isConnected false.
            if (failedCount >= 1) {
                connectionState.isConnected = false;
                if (lastWifiInfo != null) connectionState.isAddedByMe = isAddedByMe(context, wifiConnector, lastWifiInfo);

                break;
            } else {
                threadSleep(100);
            }
            // Stops polling as soon as a matching network added by this app shows the selection
            // disable reason checked in hasAuthFailure.
            if (hasAuthFailure(context, ssid, bssid)) {
                break;
            }
        }
        Log.i("NetStateCheck", "connectionState return: " + wifiConnector.getWifiManager().getConnectionInfo().getSSID()
                + ", NetworkId: " + wifiConnector.currentNetworkId);
        // The connector's network id lets callers check the exact configuration that was added.
        connectionState.networkId = wifiConnector.currentNetworkId;

        return connectionState;
    }

    /**
     * On cancel, only the door configuration is removed. The process binding and the radio state
     * are left as they are.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        Context context = getContext();
        if (context != null)
            WifiUtil.removeWifiSelectionTo(context, doorKey.ssid, doorKey.getBssid());
    }

    /**
     * Mutable result written by the connector callbacks and the polling loop. isBound records
     * whether the process is bound so that unBind can undo it.
     */
    public static class ConnectionState {
        public boolean isAddedByMe;
        public boolean isConnected;
        public String SSID;
        public boolean isBound;
        public int networkId;
    }

    /**
     * doorKey must not be null, since every connection step and onCancelled read its SSID and
     * BSSID.
     */
    public IotaConnectWifiTask(Context context, IotaWifiConfig iotaWifiConfig) {
        setContext(context);
        this.doorKey = iotaWifiConfig;
    }

    /**
     * An interrupt is only printed, so callers go on as if the full time had passed.
     */
    public static void threadSleep(int millis) {
        Log.i("NetStateCheck", "wait milli seconds: " + millis);
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Polls every 200 ms and returns on an IP address or on any state other than DISCONNECTED. The
     * first DISCONNECTED reading triggers one disconnect and reconnect; later DISCONNECTED
     * readings just keep it waiting, with no limit.
     */
    private static void waitUntilDisconnectStateChanged(WifiConnector wifiConnector) {
        boolean disconnected = false;
        while (true) {
            threadSleep(200);
            WifiInfo wifiInfo = wifiConnector.getWifiManager().getConnectionInfo();
            Log.i("NetStateCheck", "wud: " + wifiInfo.getBSSID() + ", " + wifiInfo.getSupplicantState()
                    + ", " + wifiInfo.getIpAddress() + ", " + wifiInfo.getLinkSpeed());

            if (wifiInfo.getIpAddress() != 0) {
                int ip = wifiInfo.getIpAddress();
                String ipString = String.format(
                        "%d.%d.%d.%d",
                        (ip & 0xff),
                        (ip >> 8 & 0xff),
                        (ip >> 16 & 0xff),
                        (ip >> 24 & 0xff));

                Log.i("NetStateCheck", "Ip: " + ipString);
                break;
            }

            SupplicantState state = wifiInfo.getSupplicantState();
            if (state != null && state.equals(SupplicantState.DISCONNECTED)) {
                if (!disconnected) {
                    wifiConnector.getWifiManager().disconnect();
                    wifiConnector.getWifiManager().reconnect();
                    disconnected = true;
                }
            } else {
                break;
            }
        }
    }

    /**
     * Returns as soon as the supplicant reports one of the listed settled states. Otherwise it
     * sleeps 200 ms and forces a disconnect on the fifth, tenth and every later fifth wait, which
     * pushes the supplicant toward DISCONNECTED. A null state keeps it looping.
     */
    private static void waitUntilWifiStateStable(Context context) {
        WifiManager wifiManager = WifiUtil.getWifiManager(context);
        int count = 1;
        while (true) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            Log.i("NetStateCheck", "wuwss: " + wifiInfo.getBSSID() + ", " + wifiInfo.getSupplicantState()
                    + ", " + wifiInfo.getIpAddress() + ", " + wifiInfo.getLinkSpeed());

            SupplicantState state = wifiInfo.getSupplicantState();
            if (state != null && (state.equals(SupplicantState.DISCONNECTED)
                    || state.equals(SupplicantState.COMPLETED)
                    || state.equals(SupplicantState.ASSOCIATED)
                    || state.equals(SupplicantState.SCANNING)
                    || state.equals(SupplicantState.INVALID)
                    || state.equals(SupplicantState.UNINITIALIZED)
                    || state.equals(SupplicantState.INACTIVE))) {
                break;
            } else {
                threadSleep(200);

                // Force a disconnect on every fifth wait
                if (count % 5 == 0) {
                    wifiManager.disconnect();
                    Log.i("NetStateCheck", "Disconnect executed");
                }

                count++;
            }
        }
    }

    /**
     * Looks at saved configurations that match by SSID or BSSID. A non-empty creator name sets the
     * system and ownership flags; an empty name returns at once by comparing the creator uid with
     * this app's uid. Otherwise the result is true only when the supplicant is DISCONNECTED, no
     * match has a creator name containing "system", and one was created by this package. A
     * configuration that throws is logged and skipped.
     */
    private static boolean isAddedByMe(Context context, WifiConnector wifiConnector, WifiInfo wifiInfo) {
        String ssid = wifiInfo.getSSID();
        String bssid = wifiInfo.getBSSID();
        boolean isSystem = false;
        boolean addedByMe = false;

        for (WifiConfiguration config : wifiConnector.getWifiManager().getConfiguredNetworks()) {
            if (config.SSID != null && config.SSID.equals(ssid)
                    || config.BSSID != null && config.BSSID.equals(bssid)) {
                try {
                    String packageName = WifiUtil.getCreatorName(config);
                    int uid = WifiUtil.getCreatorUid(config);

                    if (!packageName.equals("")) {
                        if (!isSystem) isSystem = packageName.contains("system");
                        if (!addedByMe) addedByMe = context.getPackageName().equals(packageName);
                    } else {
                        return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).uid
                                == uid;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return wifiInfo.getSupplicantState().equals(SupplicantState.DISCONNECTED) && !isSystem && addedByMe;
    }

    /**
     * Runs only while the door network is still selected. It removes that network and, if the
     * network in wifiInfo is still saved, asks a new connector to rejoin it without waiting for a
     * result.
     */
    public static void removeAddedWifi(Context context, WifiInfo wifiInfo, IotaWifiConfig doorKey, int networkId) {
        if (context != null && WifiUtil.checkWifiSelection(context, doorKey.getBssid(), doorKey.ssid, networkId)) {
            WifiUtil.removeWifiSelectionTo(context, doorKey.ssid, doorKey.getBssid());

            if (wifiInfo != null && getNetworkId(context, wifiInfo.getSSID()) != -1) {
                final WifiConnector wifiConnector = new WifiConnector(context, wifiInfo.getSSID(), "", "", "");
                wifiConnector.setLog(true);
                wifiConnector.connectToWifi(new ConnectionResultListener() {
                    @Override
                    public void successfulConnect(String SSID) {

                    }

                    @Override
                    public void errorConnect(int error_code) {

                    }

                    @Override
                    public void onStateChange(SupplicantState state) {

                    }
                });
            }
        }
    }

    /**
     * Returning PROCESS_BREAK ends the task before Wi-Fi is touched.
     */
    public abstract int onPreConnect(String... params);

    public abstract void onDisconnect();

    /**
     * Runs on the background thread after the link is verified, with the process possibly bound to
     * the door network. Its return value or any exception it throws decides whether the task
     * finishes, retries or reports a failure.
     */
    public abstract int onConnect() throws IOException;

    /**
     * Runs on the main thread, either posted from the background or called directly by
     * onPostExecute.
     */
    public abstract void onConnectionFailed(IotaConnectWifiTask<Delegate>.IotaFailure error);

    /**
     * DELEGATE values need three elements with a numeric third one. LOCK_STATE values need at
     * least two, and the second may be null.
     */
    @Override
    protected final void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        Context context = getContext();
        if (values[0].equals(DELEGATE) && getDelegate() != null && !onceComplete) {
            getDelegate().onProgressChanged(values[1], Integer.parseInt(values[2]));
        }
        if (context != null && values.length > 1) {
            String msg = values[1];
            // The message LOCK_STATE carries after the last try tells the user why the door stays
            // locked.
            if (values[0].equals(LOCK_STATE) && msg != null && !msg.isEmpty()) Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
        if (values[0].equals(LOCK_STATE)) {
            if (getDelegate() != null)
                getDelegate().onStateChanged();
        }
    }

    public final void disconnect() {
    }

    /**
     * An inner class, so it is created with this.new. In this code, message is set only together
     * with ERROR_MESSAGE.
     */
    public class IotaFailure {
        public static final int ERROR_BAD_AUTH = 0;
        public static final int ERROR_UNABLE_TO_REMOVE_SSID = 1;
        public static final int ERROR_UNABLE_TO_CONNECT = 2;
        public static final int ERROR_MESSAGE = 3;
        public final int reason;
        public final String message;

        public IotaFailure(int reason) {
            this(reason, null);
        }

        public IotaFailure(int reason, String message) {
            this.reason = reason;
            this.message = message;
        }
    }

    /**
     * Returns the id of the first saved configuration whose SSID equals ssid once quotes are
     * stripped from both, or -1 when there is no match or no list.
     */
    private static int getNetworkId(Context context, String ssid) {
        List<WifiConfiguration> configs = WifiUtil.getWifiManager(context).getConfiguredNetworks();
        if (configs != null && configs.size() > 0) {
            for (WifiConfiguration config : configs) {
                if (trimQuotes(config.SSID).equals(trimQuotes(ssid))) {
                    return config.networkId;
                }
            }
        }
        return -1;
    }

    /**
     * Calls TelephonyManager's declared setDataEnabled through reflection. Any failure, including
     * a missing method or a denied call, is logged and ignored.
     */
    public void setMobileDataState(final Context context, boolean mobileDataEnabled) {
        try {
            TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Method setDataEnabled = telephonyService.getClass().getDeclaredMethod("setDataEnabled", boolean.class);
            if (null != setDataEnabled) {
                setDataEnabled.invoke(telephonyService, mobileDataEnabled);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error setting mobile data state", ex);
        }
    }

    /**
     * Reads the mobile data state through reflection and returns false whenever the call fails.
     */
    public boolean getMobileDataState(Context context) {
        try {
            TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Method getDataEnabled = telephonyService.getClass().getDeclaredMethod("getDataEnabled");

            if (null != getDataEnabled) {
                return (Boolean) getDataEnabled.invoke(telephonyService);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error getting mobile data state", ex);
        }

        return false;
    }

    /**
     * onProgressChanged receives a stage label and a percentage. onStateChanged is called each
     * time a LOCK_STATE value is published, which doInBackground does once per task.
     */
    public interface IIotaStateChanged {
        void onProgressChanged(String message, int progress);

        void onStateChanged();
    }
}
