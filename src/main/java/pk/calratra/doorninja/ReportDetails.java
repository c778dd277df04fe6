/*
 * Plain holder pairing an app version string with a device identifier.
 */
package pk.calratra.doorninja;

public class ReportDetails {
    public String appVersion;
    public String deviceId;
}
