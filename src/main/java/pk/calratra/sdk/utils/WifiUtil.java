/*
 * Inspects and edits the device's saved Wi-Fi networks through WifiManager, matching them by
 * network id, SSID, BSSID or creator. Caller SSIDs are wrapped in double quotes or reformatted
 * through WifiConnector before comparison, since WifiConfiguration and WifiInfo report SSIDs in
 * quotes. The creator name and uid of a saved network are read by reflection and used to tell
 * which networks this app created. getSecurity and getWifiSecurityType turn a capabilities string
 * into a security label, with different priorities.
 */
package pk.calratra.sdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.valdania.wificonnector.WifiConnector;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import pk.calratra.doorninja.Util;

public class WifiUtil {
    /**
     * Checks run in order: network id (only when networkId > 0), then BSSID, then SSID. A network-id
     * mismatch falls through to the BSSID test rather than returning false.
     */
    static public boolean checkWifiSelection(Context context, String bssid, String ssid, int networkId) {
            // A networkId of 0 or less skips the id check.
            if (networkId > 0) {
                WifiInfo connectionInfo = getWifiManager(context).getConnectionInfo();
                // Only a matching id returns early; a mismatch goes on to the BSSID test.
                if (connectionInfo.getNetworkId() == networkId) {
                    Log.d("UnLockDoorSteps", "NetworkId matched " + connectionInfo.getSupplicantState());
                    return true;
                }
            }
            // A null BSSID, or one equal to the fixed value 02:00:00:00:00:00, sends the check to
            // the SSID path; any other BSSID decides the result by itself.
            if (bssid != null && !bssid.equals("02:00:00:00:00:00")) {
                WifiManager wifiManager = getWifiManager(context);
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                // A match needs the same BSSID, a supplicant state of COMPLETED or ASSOCIATED, and
                // Wi-Fi enabled; the right BSSID while the state is SCANNING gives false.
                boolean isBssidMatched = connectionInfo.getBSSID() != null && connectionInfo.getBSSID().equals(bssid)
                        && (connectionInfo.getSupplicantState().equals(SupplicantState.COMPLETED)
                        || connectionInfo.getSupplicantState().equals(SupplicantState.ASSOCIATED) )
                        && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;


                if (!isBssidMatched) {
                    Log.d("UnLockDoorSteps", "false> " + connectionInfo.getBSSID() + ", Matched: " + (connectionInfo.getBSSID() != null && connectionInfo.getBSSID().equals(bssid)) + ", State: " + connectionInfo.getSupplicantState());
                }
                return isBssidMatched;
            } else {
                Log.d("UnLockDoorSteps", "bssid: " + bssid);
                return checkWifiSelectionSsid(context, ssid);
            }
    }

    static private boolean checkWifiSelectionSsid(Context context, String ssid) {
        // The caller's SSID is reformatted only when WifiConnector reports that it needs it, so it
        // can be compared with the quoted form WifiInfo returns.
        if (WifiConnector.isSSIDFormattingRequired(ssid)) { //String quotes
            ssid = WifiConnector.ssidFormat(ssid);
        }
        WifiManager wifiManager = getWifiManager(context);
        WifiInfo connectionInfo = wifiManager.getConnectionInfo();

        // The same three conditions as the BSSID path apply, with the SSID compared instead.
        return connectionInfo.getSSID() != null && connectionInfo.getSSID().equals(ssid)
                && (connectionInfo.getSupplicantState().equals(SupplicantState.COMPLETED)
                || connectionInfo.getSupplicantState().equals(SupplicantState.ASSOCIATED)) &&
                wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;

    }

    static public boolean changeWifiSelectionTo(Context context, String ssid) {
        // Returns false for every input.
        return false;
    }

    @SuppressLint("WifiManagerLeak")
    public static WifiManager getWifiManager(Context context) {
        // The system service is fetched from the context that Util.getAppCxt returns, not directly
        // from the caller's context.
        context = Util.getAppCxt(context);
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Builds a WifiConfiguration from the SSID, BSSID and a security label taken from the security
     * string, then returns true. A null security string throws NullPointerException inside
     * getSecurity.
     */
    static public boolean addWifiSelectionTo(Context context, String ssid, String bssid, String password, String security) {
        getWifiManager(context);
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = WifiConnector.ssidFormat(ssid);
        wifiConfig.BSSID = bssid;
        security = getSecurity(security);

        // Only "NONE" gives an open network; WEP, PSK and EAP all take the else branch and get the
        // same WPA/RSN settings.
        if (security.equals("NONE")) {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            wifiConfig.preSharedKey = WifiConnector.ssidFormat(password);

            wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        }

        return true;
    }

    static public boolean removeWifiSelectionTo(Context context, String ssid, String bssid) {
        // "Home" becomes "\"Home\""; compare may reformat it further through WifiConnector.
        ssid = "\"" + ssid + "\"";//double quote ssid
        WifiManager wifiManager = getWifiManager(context);

        List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
        // The list is null while Wi-Fi is off.
        if (wifiConfigurationList == null) return false;

        boolean isRemoved = false;
        for (WifiConfiguration wifiConfiguration : wifiConfigurationList) {
            // A network is removed when this app created it or its SSID or BSSID matches, and each
            // outcome is logged with its creator.
            if (isAddedByMe(context, wifiConfiguration) || compare(ssid, wifiConfiguration.SSID, true) || compare(bssid, wifiConfiguration.BSSID, false)) {

                boolean isSuccess = wifiManager.removeNetwork(wifiConfiguration.networkId);
                // The result is true when at least one removal succeeded, even if others failed.
                isRemoved |= isSuccess;
                Log.i("NetStateCheck", wifiConfiguration.SSID + ", " + wifiConfiguration.BSSID + ", " + getCreatorName(wifiConfiguration) + ", " + getCreatorUid(wifiConfiguration) + ", removed " + isSuccess);
            }
        }


        return isRemoved;
    }

    static public List<WifiConfiguration> getAllMatchedWifi(Context context, String ssid, String bssid) {
        ssid = "\"" + ssid + "\"";//double quote ssid
        WifiManager wifiManager = getWifiManager(context);
        List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
        List<WifiConfiguration> matchedList = new ArrayList<>();

        for (WifiConfiguration wifiConfiguration : wifiConfigurationList) {
            // Uses the same SSID and BSSID matching as removeWifiSelectionTo, without the creator
            // test, and collects matches instead of removing them.
            if (compare(ssid, wifiConfiguration.SSID, true) || compare(bssid, wifiConfiguration.BSSID, false)) {
                matchedList.add(wifiConfiguration);

            }
        }
        return matchedList;
    }

    static public boolean isUserActionRequiredToRemove(Context context, String ssid, String bssid) {
        ssid = "\"" + ssid + "\"";//double quote ssid
        WifiManager wifiManager = getWifiManager(context);
        // Removals only ever raise the status from 0 to 1 or set it to 2, so one success outranks
        // any number of failures.
        int status = 0;//0 // match not found
        //1 // match found and user action needed to remove
        //2 // match found and removed

        List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration wifiConfiguration : wifiConfigurationList) {
            // The SSID here is compared exactly as quoted, with no WifiConnector formatting.
            if (ssid.equals(wifiConfiguration.SSID)) {
                try {
                    String creatorName = getCreatorName(wifiConfiguration);

                    // Only networks whose creator name is this app's package are removed. Networks
                    // from other creators, or with an empty creator name, leave the status
                    // unchanged.
                    if (!creatorName.equals("") && context.getPackageName().equals(creatorName)) {
                        boolean isSuccess = wifiManager.removeNetwork(wifiConfiguration.networkId);
                        if (!isSuccess) {
                            if (status == 0) {
                                status = 1;
                            }
                        } else {
                            status = 2;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // True only when at least one removal was tried and every one failed: with two own
        // networks, where the first fails (1) and the second succeeds (2), the result is false.
        return status == 1;
    }

    static private boolean compare(String str1, String str2, boolean isFormattingRequired) {
        // A null on either side never matches, so a null BSSID from the caller relies on the SSID
        // alone.
        if (str1 == null || str2 == null) {
            return false;
        }

        // Only str1 is reformatted, and only for SSIDs; BSSIDs are compared as they are,
        // case-sensitively.
        if (isFormattingRequired && WifiConnector.isSSIDFormattingRequired(str1)) {
            str1 = WifiConnector.ssidFormat(str1);
        }
        return str1.equals(str2);
    }

    static private boolean isAddedByMe(Context context, WifiConfiguration wifiConfiguration) {
        try {
            String creatorName = getCreatorName(wifiConfiguration);
            int creatorUid = getCreatorUid(wifiConfiguration);

            // The creator name is used when present; an empty name falls back to comparing the
            // creator uid with this app's uid.
            if (!creatorName.equals("")) {
                return context.getPackageName().equals(creatorName);
            } else {
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                return applicationInfo.uid == creatorUid;
            }
        } catch (Exception ex) {
        }

        return false;
    }

    @NonNull
    static public String getCreatorName(Object wifiConfiguration) {
        String creatorName = null;
        try {
            Field field = wifiConfiguration.getClass().getDeclaredField("creatorName");
            field.setAccessible(true);
            creatorName = (String) field.get(wifiConfiguration);
        } catch (Exception ignored) {
        }

        // A missing field, failed read or null value gives "", so callers can call equals on the
        // result without a null check.
        if (creatorName == null)
            return "";
        return creatorName;
    }

    static public int getCreatorUid(Object wifiConfiguration) {
        // A missing field or failed read leaves the uid at 0.
        int creatorUid = 0;
        try {
            Field field = wifiConfiguration.getClass().getDeclaredField("creatorUid");
            field.setAccessible(true);
            try {
                creatorUid = (int) field.get(wifiConfiguration);
            } catch (Exception ignored) {
                creatorUid = (int) field.get(wifiConfiguration);
            }
        } catch (Exception ignored) {
        }

        return creatorUid;

    }

    /**
     * Modes are checked from the end of the array, so EAP wins over PSK and PSK wins over WEP;
     * "[WPA2-PSK-CCMP]" gives "PSK". No match gives "NONE", and null capabilities throws
     * NullPointerException.
     */
    static private String getSecurity(String capabilities) {
        final String[] securityModes = {"WEP", "PSK", "EAP"};
        for (int i = securityModes.length - 1; i >= 0; i--) {
            if (capabilities.contains(securityModes[i])) {
                return securityModes[i];
            }
        }

        return "NONE";
    }

    static private boolean addNetwork(WifiManager wifiManager, String variableSSID, String connectSSID, String password) {
        WifiConfiguration conf = new WifiConfiguration();
        conf.SSID = variableSSID;
        return true;
    }

    /**
     * Checks run in the opposite priority to getSecurity, with WPA ahead of PSK: "[WPA2-PSK-CCMP]"
     * gives "WPA", and PSK or EAP is returned only for strings with no WEP or WPA. A null argument
     * throws NullPointerException.
     */
    static public String getWifiSecurityType(String capabilities) {
        if (capabilities.contains("WEP")) {
            return "WEP";
        }
        if (capabilities.contains("WPA")) {
            return "WPA";
        }
        if (capabilities.contains("PSK")) {
            return "PSK";
        }
        if (capabilities.contains("EAP")) {
            return "EAP";
        }
        return "NONE";
    }
}
