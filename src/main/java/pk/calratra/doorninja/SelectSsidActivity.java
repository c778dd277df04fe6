/*
 * Scans for Wi-Fi access points and lists them in SsidAdapter, highlighting the network passed in
 * under the "ssid" extra. populate() shows the results the system already holds at once, then
 * starts a fresh scan. Each results broadcast refreshes the list. A null or empty result swaps the
 * list for an error view, and its retry button starts another scan.
 */
package pk.calratra.doorninja;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Lists the Wi-Fi networks around for picking a lock's access point; SsidAdapter returns the
 * tapped one as "scanResult".
 */
public class SelectSsidActivity extends BaseActivity {

    /**
     * Error state handed to setErrorView when a scan finds nothing.
     */
    private static final int NO_WIFI_FOUND = 1;

    private final SsidAdapter ssidAdapter = new SsidAdapter();
    private WifiManager wifiManager;

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showScanResults();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_ssid);
        setSupportActionBar(findViewById(R.id.toolbar));
        setBackButtonState();
        setTitle(R.string.hint_select_lock_wifi);
        init();
    }

    @Override
    protected void initialize() {
        // Fetched from the application context, so the Wi-Fi service does not hold on to this
        // activity.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        RecyclerView rvList = findViewById(R.id.rvList);
        rvList.setAdapter(ssidAdapter);
        // The edited key's current network gets the tick and border.
        ssidAdapter.setSelectedSsid(getIntent().getStringExtra("ssid"));
        setErrorView(rvList);
        ErrorViewHolder error = getErrorInstance();
        error.tvMessage.setText(R.string.msg_no_wifi_found);
        error.btn.setText(R.string.retry);
        error.btn.setOnClickListener(v -> wifiManager.startScan());
    }

    @Override
    protected void populate() {
        // Registered before the scan starts so its results are not missed; onDestroy unregisters
        // it.
        registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Shows the cached results while the new scan runs.
        showScanResults();
        wifiManager.startScan();
    }

    private void showScanResults() {
        List<ScanResult> scanResults = wifiManager.getScanResults();
        ssidAdapter.setScanResult(scanResults);
        setErrorView(scanResults == null || scanResults.isEmpty() ? NO_WIFI_FOUND : ErrorViewHolder.NO_ERROR);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(scanReceiver);
        super.onDestroy();
    }
}
