/*
 * Stand-in for the WifiConnector library (no registry serves it here): joins one network through the
 * platform WifiManager (adds or reuses its configuration, enables it, then waits for the connection
 * info to show the network, or for the system to disable the network, e.g. for a wrong password)
 * and reports the outcome to a ConnectionResultListener.
 */
package com.valdania.wificonnector;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.valdania.wificonnector.interfaces.ConnectionResultListener;

import java.util.List;

public class WifiConnector {

    public static final int UNKNOWN_ERROR = 0;
    public static final int AUTHENTICATION_ERROR = 1;
    public static final int TIMEOUT_ERROR = 2;

    private static final long CONNECT_TIMEOUT_MS = 15000;

    private final WifiManager wifiManager;
    private final String ssid;
    private final String bssid;
    private final String securityType;
    private final String password;
    private boolean log;
    public int currentNetworkId = -1;

    public WifiConnector(Context context, String ssid, String bssid, String securityType, String password) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.ssid = ssid;
        this.bssid = bssid;
        this.securityType = securityType == null ? "" : securityType;
        this.password = password;
    }

    public void setLog(boolean log) {
        this.log = log;
    }

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    /**
     * A name needs quotes unless it already has them.
     */
    public static boolean isSSIDFormattingRequired(String ssid) {
        return ssid != null && !(ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""));
    }

    public static String ssidFormat(String ssid) {
        return isSSIDFormattingRequired(ssid) ? "\"" + ssid + "\"" : ssid;
    }

    /**
     * Runs on the calling thread: returns once the listener has been told the outcome.
     */
    public void connectToWifi(ConnectionResultListener listener) {
        currentNetworkId = findNetworkId();
        if (currentNetworkId == -1) {
            currentNetworkId = wifiManager.addNetwork(createConfiguration());
        }
        // Enabling with disableOthers asks the system to join the network.
        if (currentNetworkId == -1 || !wifiManager.enableNetwork(currentNetworkId, true)) {
            listener.errorConnect(UNKNOWN_ERROR);
            return;
        }
        long deadline = System.currentTimeMillis() + CONNECT_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null && ssidFormat(ssid).equals(ssidFormat(info.getSSID()))) {
                if (log) Log.i("WifiConnector", "connected to " + ssid);
                listener.successfulConnect(info.getSSID());
                return;
            }
            if (isDisabled()) {
                if (log) Log.i("WifiConnector", "network disabled: " + ssid);
                listener.errorConnect(AUTHENTICATION_ERROR);
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (log) Log.i("WifiConnector", "no connection to " + ssid);
        listener.errorConnect(TIMEOUT_ERROR);
    }

    /**
     * The system disables a network it failed to join (on this machine: the lock stand-in refusing
     * the password).
     */
    private boolean isDisabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (config.networkId == currentNetworkId) {
                    WifiConfiguration.NetworkSelectionStatus status = config.getNetworkSelectionStatus();
                    return status != null && status.getNetworkSelectionDisableReason() != 0;
                }
            }
        }
        return false;
    }

    private int findNetworkId() {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (ssidFormat(ssid).equals(config.SSID)) {
                    return config.networkId;
                }
            }
        }
        return -1;
    }

    private WifiConfiguration createConfiguration() {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssidFormat(ssid);
        if (bssid != null && !bssid.isEmpty()) {
            config.BSSID = bssid;
        }
        if (securityType.contains("WEP")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepKeys[0] = ssidFormat(password);
            config.wepTxKeyIndex = 0;
        } else if (securityType.contains("PSK") || securityType.contains("WPA")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = ssidFormat(password);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }
}
