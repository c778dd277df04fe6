/*
 * Part of the stand-in for the WifiConnector library (no registry serves it here).
 */
package com.valdania.wificonnector.interfaces;

import android.net.wifi.SupplicantState;

public interface ConnectionResultListener {
    void successfulConnect(String SSID);

    void errorConnect(int codeReason);

    void onStateChange(SupplicantState supplicantState);
}
