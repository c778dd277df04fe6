package pk.calratra.doorninja;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


import stubs.lock.LockAccessPoint;
import stubs.lock.LockServer;

import static org.robolectric.Shadows.shadowOf;
import static pk.calratra.doorninja.TestSupport.backend;
import static pk.calratra.doorninja.TestSupport.waitUntil;

/**
 * Base of the Wi-Fi lock tests: a lock stand-in (LockServer, password "lockpass1") with its access
 * point in range (LockAccessPoint), the backend's lock settings pointing at it, location on, and
 * users made on the backend replacement.
 */
abstract class WifiLockTest {

    static final String PASSWORD = "secret1";
    final Application app = RuntimeEnvironment.getApplication();
    LockServer lock;
    LockAccessPoint accessPoint;

    @Before
    public void startLock() {
        lock = LockServer.start(0, "lockpass1");
        backend().setting("lockURL", lock.unlockUrl()).setting("changeDoorLockPasswordUrl", lock.changePasswordUrl());
        accessPoint = LockAccessPoint.start(app, lock, "DoorLock-1", "24:0a:c4:00:00:01");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stopLock() {
        accessPoint.close();
        lock.stop();
    }

    /** A user registered on the backend; returns the session token. */
    static String register(String name, String mobile) throws Exception {
        return TestSupport.register(name, mobile, PASSWORD).token;
    }

    /** A key on the lock's access point, added by its owner on the backend. */
    String addKey(String token, String title, String password) {
        return addKey(token, title, password, lock.unlockUrl());
    }

    String addKey(String token, String title, String password, String url) {
        JsonObject key = new JsonObject();
        key.addProperty("title", title);
        key.addProperty("ssid", accessPoint.ssid);
        key.addProperty("bssid", accessPoint.bssid);
        key.addProperty("capabilities", LockAccessPoint.CAPABILITIES);
        key.addProperty("password", password);
        key.addProperty("url", url);
        return TestSupport.post("keys/addKey", token, key).get("key_id").getAsString();
    }

    /** Signs in through the login screen and opens the main screen it starts. */
    static MainActivity signIn(String mobile) {
        return Robolectric.buildActivity(MainActivity.class, TestSupport.signInOnLoginScreen(mobile, PASSWORD)).setup().get();
    }

    /** Taps the lock of the carousel's key at the position and returns that key. */
    static DoorKey tapLock(MainActivity main, int position) {
        RecyclerView carousel = main.findViewById(R.id.dsvKeys);
        carousel.scrollToPosition(position);
        waitUntil(() -> carousel.findViewHolderForAdapterPosition(position) != null);
        DoorKey doorKey = ((DoorKeysAdapter) carousel.getAdapter()).mData.get(position);
        carousel.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ivLock).performClick();
        return doorKey;
    }

    /** The network comes back: App's receiver starts SendUsageHistoryService, which runs here. */
    void networkBack() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle();
        Robolectric.buildService(SendUsageHistoryService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }
}
