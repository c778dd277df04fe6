/*
 * Drives the app's Bluetooth lock flows under Robolectric, with BleLock set up before each test to
 * decide how a lock at MAC answers. The unlock tests register and sign in a fresh user, post a BLE
 * key to the backend and pass the heartbeat reply into local storage. They then grant location,
 * enable GPS, open MainActivity, tap the first carousel card and poll the key's lockState and the
 * database. The password tests save AddKeyActivity for a scanned device ID and work through the
 * new-password dialog; changePasswordOf keeps that activity in addKey for later checks. Two tests
 * run IotaConnectBleTask directly against a bare Activity.
 */
package pk.calratra.doorninja;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import pk.calratra.doorninja.BlueToothModule.IotaConnectBleTask;
import stubs.lock.BleLock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pk.calratra.doorninja.TestSupport.newMobile;
import static pk.calratra.doorninja.TestSupport.register;
import static pk.calratra.doorninja.TestSupport.signIn;
import static pk.calratra.doorninja.TestSupport.waitUntil;

/**
 * Bluetooth locks against the BLE lock stand-in: unlocking from the carousel, a lock out of range,
 * and changing the lock's password from AddKeyActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLockTest {

    /**
     * The same address is given to BleLock and to the app, as the key's ssid or as the DeviceID
     * extra, so both sides name one lock.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Set by changePasswordOf; addKeyChangesTheBleLockPassword reads its fragment manager
     * afterwards, and it is null before that call.
     */
    private AddKeyActivity addKey;

    /** A new user, registered on the backend and signed in on this device. */
    private ApiInterface signUp() throws Exception {
        Util.clearData(app);
        signIn(register("Sam", newMobile(), "pass1234"));
        return WebService.getInstance().getApiInstance();
    }

    /** MainActivity showing the user's BLE key, which the heartbeat brought from the backend. */
    private RecyclerView carouselWithBleKey() throws Exception {
        ApiInterface api = signUp();
        DoorKey key = new DoorKey();
        key.title = "Gate";
        key.ssid = MAC;
        // The key is marked as Bluetooth by both bssid "BLE" and isBluetooth, and its password
        // 12345678 is the one the unlock test gives BleLock.at.
        key.setBssid("BLE");
        key.setPassword("12345678");
        key.isBluetooth = true;
        api.postAddKey(key).execute();
        // The heartbeat reply goes through LoginActivity.retrieveHeartbeatData, the same step used
        // at login, so the new key is stored locally before MainActivity reads it.
        LoginActivity.retrieveHeartbeatData(app, api.getHeartbeat(new HashMap<>()).execute().body().response);
        // Fine location permission and an enabled GPS provider are put in place before
        // MainActivity starts, so the carousel tap runs with both available.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        RecyclerView carousel = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.dsvKeys);
        // The wait lasts until the adapter has bound position 0, because tapLock casts that holder
        // and would hit null otherwise.
        waitUntil(() -> carousel.findViewHolderForAdapterPosition(0) != null);
        return carousel;
    }

    private static DoorKey tapLock(RecyclerView carousel) {
        // The DoorKey is taken from the adapter's own mData, so the tests watch the same object
        // whose lockState the app changes.
        DoorKey key = ((DoorKeysAdapter) carousel.getAdapter()).mData.get(0);
        ((DoorKeysAdapter.ViewHolder) carousel.findViewHolderForAdapterPosition(0)).getIvLock().performClick();
        // lockState must already be 1 right after the click, so the tap is handled on the click
        // itself, before any Bluetooth reply.
        assertEquals(1, key.lockState);
        return key;
    }

    @Test
    public void tappingBleLockUnlocksItAndRecordsTheUsage() throws Exception {
        BleLock.at(MAC, "12345678");
        DoorKey key = tapLock(carouselWithBleKey());
        // The key must reach lockState 2 and then return to 0. After that, a usage row for this
        // key id and a stored lastUsedBy of "You" are awaited.
        waitUntil(() -> key.lockState == 2);
        waitUntil(() -> key.lockState == 0);
        DoorNinjaDatabase db = DoorNinjaDatabase.getDatabase(app);
        waitUntil(() -> !db.keyUsageDao().getKeyUsagesSynchronous(10).isEmpty());
        assertEquals(key.id, db.keyUsageDao().getKeyUsagesSynchronous(10).get(0).key_id);
        LiveData<DoorKey> stored = db.doorKeyDao().getDoorKey(key.id);
        // The no-op observer keeps the LiveData active, because Room's LiveData loads only while
        // it is observed; without one, getValue stays null.
        stored.observeForever(k -> { });
        waitUntil(() -> stored.getValue() != null && "You".equals(stored.getValue().lastUsedBy));
    }

    @Test
    public void bleLockOutOfRangeShowsUnableToConnect() throws Exception {
        // absent leaves nothing reachable at MAC, so the tap must end with the unable-to-connect
        // toast, lockState back at 0 and no usage row written.
        BleLock.absent(MAC);
        DoorKey key = tapLock(carouselWithBleKey());
        waitUntil(() -> ShadowToast.showedToast(app.getString(R.string.unable_to_connect_lock)));
        assertEquals(0, key.lockState);
        assertEquals(0, DoorNinjaDatabase.getDatabase(app).keyUsageDao().getKeyUsagesSynchronous(10).size());
    }

    @Test
    public void iotaTaskOpensTheLockItIsGivenOffTheMainThread() {
        BleLock.at(MAC, "OPEN");
        // The task is given a plain Activity, the MAC and an empty third argument, while the lock
        // was set up with "OPEN".
        IotaConnectBleTask task = new IotaConnectBleTask(Robolectric.setupActivity(Activity.class), MAC, "");
        long start = System.currentTimeMillis();
        task.execute();
        // execute must return within one second, which shows the connection work does not run on
        // the calling thread; the unlock toast is then awaited separately.
        assertTrue(System.currentTimeMillis() - start < 1000);
        waitUntil(() -> ShadowToast.showedToast("onCharacteristicRead : Door Unlocked"));
    }

    @Test
    public void iotaTaskEndsWhenTheLinkDropsBeforeTheWriteCompletes() {
        // droppingOnWrite cuts the link during the write, and the only requirement is that the
        // task still reaches FINISHED instead of waiting forever.
        BleLock.at(MAC, "OPEN").droppingOnWrite();
        IotaConnectBleTask task = new IotaConnectBleTask(Robolectric.setupActivity(Activity.class), MAC, "");
        task.execute();
        waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** AddKeyActivity for a scanned BLE lock, saved with the lock's current password: the new-password dialog. */
    private AlertDialog changePasswordOf(String mac) throws Exception {
        signUp();
        addKey = Robolectric.buildActivity(AddKeyActivity.class,
                new Intent(app, AddKeyActivity.class).putExtra("DeviceID", mac)).setup().get();
        ((EditText) addKey.findViewById(R.id.etKeyName)).setText("Gate");
        ((EditText) addKey.findViewById(R.id.etPassword)).setText("12345678");
        addKey.findViewById(R.id.btnSave).performClick();
        // The wait ends on either an AlertDialog, when the lock was reached, or any toast. In the
        // toast case no AlertDialog exists and the method returns null, which the out-of-range
        // test asserts.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog || ShadowToast.shownToastCount() > 0);
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void addKeyChangesTheBleLockPassword() throws Exception {
        BleLock lock = BleLock.at(MAC, "12345678");
        AlertDialog dialog = changePasswordOf(MAC);
        ((EditText) dialog.findViewById(R.id.etPassword)).setText("new-pass");
        ((EditText) dialog.findViewById(R.id.etReTypePassword)).setText("new-pass");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> addKey.getSupportFragmentManager().findFragmentById(R.id.flContainer) != null);
        // Once the fragment in flContainer appears, the lock must hold the new password, and the
        // backend key read back through heartbeat must carry it with the MAC as ssid.
        assertEquals("new-pass", lock.password());
        DoorKey saved = WebService.getInstance().getApiInstance().getHeartbeat(new HashMap<>()).execute().body().response.keys.get(0);
        assertEquals("new-pass", saved.getPassword());
        assertEquals(MAC, saved.ssid);
    }

    @Test
    public void unreadableAnswerToThePasswordChangeSaysSo() throws Exception {
        // failingReads lets the connection and the dialog come up, but the lock's reply to the
        // password change can't be read, and this must end in the unable-to-connect toast.
        BleLock.at(MAC, "12345678").failingReads();
        AlertDialog dialog = changePasswordOf(MAC);
        ((EditText) dialog.findViewById(R.id.etPassword)).setText("new-pass");
        ((EditText) dialog.findViewById(R.id.etReTypePassword)).setText("new-pass");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.showedToast(app.getString(R.string.unable_to_connect_lock)));
    }

    @Test
    public void cancellingTheNewPasswordLeavesTheLockAsItWas() throws Exception {
        BleLock lock = BleLock.at(MAC, "12345678");
        // Pressing the negative button must end the lock's connection; the test waits for the
        // disconnect and then checks the password is still 12345678.
        changePasswordOf(MAC).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> !lock.connected());
        assertEquals("12345678", lock.password());
    }

    @Test
    public void changingThePasswordOfALockOutOfRangeShowsUnableToConnect() throws Exception {
        BleLock.absent(MAC);
        // Null means the save ended in a toast instead of the new-password dialog, because the
        // lock was not found.
        assertNull(changePasswordOf(MAC));
        waitUntil(() -> ShadowToast.showedToast(app.getString(R.string.unable_to_connect_lock)));
    }
}
