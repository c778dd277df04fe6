// Stand-in for the Wi-Fi door lock's access point, played in Robolectric tests through the shadow
// Wi-Fi manager: the lock shows in the scan results; when the app enables the lock's network with
// the lock's password (LockServer.password()) the phone is connected to it; with another password
// the network is marked with the authentication failure the app detects (disable reason 3); when
// the app removes the network the phone is disconnected.
package stubs.lock;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

public final class LockAccessPoint implements AutoCloseable {
    public static final String CAPABILITIES = "[WPA2-PSK-CCMP][ESS]";
    private static final int AUTH_FAILURE = 3;

    public final String ssid;
    public final String bssid;
    private final LockServer lock;
    private final ShadowWifiManager wifi;
    private final Thread watcher;
    private volatile boolean running = true;
    private Pair<Integer, Boolean> lastEnabled;
    private int connectedId = -1;

    private LockAccessPoint(Context context, LockServer lock, String ssid, String bssid) {
        this.lock = lock;
        this.ssid = ssid;
        this.bssid = bssid;
        wifi = shadowOf((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        // A real scan varies, but here the lock is listed as the only network, at -40 dBm on 2412
        // MHz, whatever scans the app starts, until close.
        ScanResult scanResult = ShadowScanResult.newInstance(ssid, bssid, CAPABILITIES, -40, 2412);
        wifi.setScanResults(Collections.singletonList(scanResult));
        wifi.setConnectionInfo(info(null, -1, SupplicantState.DISCONNECTED));
        watcher = new Thread(this::watch, "lock-access-point");
        watcher.setDaemon(true);
        watcher.start();
    }

    /** The lock's access point in range of the phone; close() takes it away. */
    public static LockAccessPoint start(Context context, LockServer lock, String ssid, String bssid) {
        return new LockAccessPoint(context, lock, ssid, bssid);
    }

    private void watch() {
        while (running) {
            Pair<Integer, Boolean> enabled = wifi.getLastEnabledNetwork();
            if (enabled != null && enabled != lastEnabled) {
                lastEnabled = enabled;
                WifiConfiguration config = wifi.getWifiConfiguration(enabled.first);
                if (config != null && ("\"" + ssid + "\"").equals(config.SSID)) join(config);
            }
            if (connectedId >= 0 && wifi.getWifiConfiguration(connectedId) == null) {
                connectedId = -1;
                wifi.setConnectionInfo(info(null, -1, SupplicantState.DISCONNECTED));
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void join(WifiConfiguration config) {
        if (("\"" + lock.password() + "\"").equals(config.preSharedKey)) {
            connectedId = config.networkId;
            wifi.setConnectionInfo(info(ssid, config.networkId, SupplicantState.COMPLETED));
        } else {
            WifiConfiguration.NetworkSelectionStatus status = new WifiConfiguration.NetworkSelectionStatus();
            status.setNetworkSelectionDisableReason(AUTH_FAILURE);
            config.setNetworkSelectionStatus(status);
            wifi.setConnectionInfo(info(null, -1, SupplicantState.DISCONNECTED));
        }
    }

    /**
     * A real network leases an address; here the phone always gets 192.168.4.2. Setting this info
     * also sends none of the broadcasts Android sends when the connection changes.
     */
    private WifiInfo info(String ssid, int networkId, SupplicantState state) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadow = shadowOf(info);
        shadow.setSupplicantState(state);
        shadow.setNetworkId(networkId);
        if (ssid != null) {
            shadow.setSSID(ssid);
            shadow.setBSSID(bssid);
            try {
                shadow.setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 4, 2}));
            } catch (java.net.UnknownHostException e) {
                throw new IllegalStateException(e);
            }
        }
        return info;
    }

    @Override
    public void close() {
        running = false;
        watcher.interrupt();
        wifi.setScanResults(Collections.emptyList());
    }
}
