package pk.calratra.sdk;

/**
 * The lock's Wi-Fi access point as the connect task needs it.
 */
public class IotaWifiConfig {
    public String ssid;
    public String bssid;
    public String capabilities;
    public String password;

    public String getBssid() {
        return bssid;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public String getPassword() {
        return password;
    }
}
