/*
 * Drives admin Wi-Fi key management end to end, plus the QR scan path into a Bluetooth add. It
 * uses register, signIn, addKey, tapLock, networkBack, PASSWORD and the lock, accessPoint and app
 * members of WifiLockTest. Most tests reach the key_settings fragment through the drawer and work
 * AddKeyActivity with pickLockWifi and changeLockPassword. They then compare three places: the
 * screen, the lock's password, and the first key in the backend's heartbeat reply.
 */
package pk.calratra.doorninja;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pk.calratra.doorninja.TestSupport.waitUntil;

/**
 * Key settings: adding, editing and deleting an admin's Wi-Fi key against the backend replacement
 * and the lock's stand-in; the device QR code path.
 */
@RunWith(RobolectricTestRunner.class)
public class KeySettingsTest extends WifiLockTest {

    /**
     * The new password must be on the lock before ivNext is clicked. After that, the settings row,
     * the server key and one real unlock from the carousel are checked.
     */
    @Test
    public void adminAddsAWifiKeyWhoseNewPasswordOpensTheLock() throws Exception {
        String mobile = TestSupport.newMobile();
        String token = register("Owner", mobile);
        MainActivity main = signIn(mobile);
        RecyclerView keys = openKeySettings(main);
        shadowOf(main).clickMenuItem(R.id.action_add_key);
        AddKeyActivity add = Robolectric.buildActivity(AddKeyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        ((EditText) add.findViewById(R.id.etKeyName)).setText("Front door");
        pickLockWifi(add);
        changeLockPassword(add, "lockpass1", "newpass1");
        // The wait lasts until ivNext is in the view tree, which marks the password change as done
        // before the lock's password is read.
        waitUntil(() -> add.findViewById(R.id.ivNext) != null);
        assertEquals("newpass1", lock.password());
        add.findViewById(R.id.ivNext).performClick();
        assertTrue(add.isFinishing());

        waitUntil(() -> keys.getChildCount() == 1);
        assertEquals("Front door", ((TextView) keys.getChildAt(0).findViewById(R.id.tvHeading)).getText().toString());
        assertEquals("newpass1", serverKey(token).get("password").getAsString());
        DoorKey doorKey = tapLock(main, 0);
        waitUntil(() -> lock.unlocks() == 1 && doorKey.lockState == 0);
    }

    @Test
    public void adminEditsAKeyAndItsRowOpensTheKeyDetails() throws Exception {
        String mobile = TestSupport.newMobile();
        String token = register("Owner", mobile);
        addKey(token, "Front door", "lockpass1");
        MainActivity main = signIn(mobile);
        RecyclerView keys = openKeySettings(main);
        waitUntil(() -> keys.getChildCount() == 1);
        keys.getChildAt(0).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(KeyDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Front door", detail.getStringExtra("door_key_name"));
        // A row click passes the key name and a person count of 0, since this key was never
        // shared.
        assertEquals(0, detail.getIntExtra("door_key_assign_person_count", -1));

        keys.getChildAt(0).findViewById(R.id.ivEdit).performClick();
        AddKeyActivity edit = Robolectric.buildActivity(AddKeyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        EditText name = edit.findViewById(R.id.etKeyName);
        // The test waits until the edit screen has loaded the stored name, so the rename is not
        // overwritten by that load.
        waitUntil(() -> name.getText().toString().equals("Front door"));
        name.setText("Back door");
        changeLockPassword(edit, "lockpass1", "newpass2");
        waitUntil(() -> edit.findViewById(R.id.ivNext) != null);
        JsonObject key = serverKey(token);
        assertEquals("Back door", key.get("title").getAsString());
        assertEquals("newpass2", key.get("password").getAsString());
        waitUntil(() -> ((TextView) keys.getChildAt(0).findViewById(R.id.tvHeading)).getText().toString().equals("Back door"));

        // the new password queued for the backend is sent when the app next waits for the network
        DoorKeyBackendSyncDao queue = DoorNinjaDatabase.getDatabase(app).doorKeyBackendSyncDao();
        // The server already shows the new values, yet one adminKeys entry stays queued locally.
        assertEquals(1, queue.getDoorKeyBackendSyncSynchronous("adminKeys", 5).size());
        // registerBrToSync is called before networkBack so the sync receiver is in place when the
        // network returns; the queue must then empty.
        Util.getAppCxt(app).registerBrToSync();
        networkBack();
        waitUntil(() -> queue.getDoorKeyBackendSyncSynchronous("adminKeys", 5).isEmpty());
    }

    @Test
    public void adminDeletesAKey() throws Exception {
        String mobile = TestSupport.newMobile();
        String token = register("Owner", mobile);
        addKey(token, "Front door", "lockpass1");
        MainActivity main = signIn(mobile);
        RecyclerView keys = openKeySettings(main);
        waitUntil(() -> keys.getChildCount() == 1);
        keys.getChildAt(0).findViewById(R.id.ivDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting the only key must empty the settings list, show the error panel and leave both
        // the heartbeat reply and the carousel with no keys.
        waitUntil(() -> keys.getChildCount() == 0 && main.findViewById(R.id.vgError).isShown());
        assertEquals(0, TestSupport.post("members/heartbeat", token, new JsonObject()).getAsJsonArray("keys").size());
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.dsvKeys)).getAdapter().getItemCount());
    }

    /**
     * With no user signed in, saving with a wrong current password must show the
     * invalid-old-password toast, clear the field and leave the lock on lockpass1.
     */
    @Test
    public void wrongCurrentPasswordIsReportedAndTheLockKeepsItsPassword() {
        AddKeyActivity add = Robolectric.buildActivity(AddKeyActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.etKeyName)).setText("Front door");
        pickLockWifi(add);
        ((EditText) add.findViewById(R.id.etPassword)).setText("wrongpass");
        add.findViewById(R.id.btnSave).performClick();
        waitUntil(() -> ShadowToast.showedToast(add.getString(R.string.em_old_password_invalid)));
        assertEquals("", ((EditText) add.findViewById(R.id.etPassword)).getText().toString());
        assertEquals("lockpass1", lock.password());
    }

    @Test
    public void scannedDeviceIdStartsTheBluetoothAdd() {
        // The class named Test is fully qualified because the simple name Test already refers to
        // the JUnit annotation here.
        pk.calratra.doorninja.Test test = Robolectric.buildActivity(pk.calratra.doorninja.Test.class).setup().get();
        test.findViewById(R.id.llAddKey).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(test).getNextStartedActivityForResult();
        // A cancelled scan must show "Result Not Found". A second scan returns the MAC as
        // SCAN_RESULT, which must reach AddKeyActivity as DeviceID.
        shadowOf(test).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Result Not Found", ShadowToast.getTextOfLatestToast());

        test.findViewById(R.id.llAddKey).performClick();
        scan = shadowOf(test).getNextStartedActivityForResult();
        String mac = "FC:F5:C4:3E:FD:16";
        shadowOf(test).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", mac));
        Intent started = shadowOf(test).getNextStartedActivity();
        assertEquals(mac, started.getStringExtra("DeviceID"));
        AddKeyActivity add = Robolectric.buildActivity(AddKeyActivity.class, started).setup().get();
        ((EditText) add.findViewById(R.id.etKeyName)).setText("Gate");
        ((EditText) add.findViewById(R.id.etPassword)).setText("lockpass1");
        add.findViewById(R.id.btnSave).performClick();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        waitUntil(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        // Once the app has opened a GATT connection to the device, a failed disconnect is
        // simulated through Robolectric's Bluetooth shadow, and the unable-to-connect toast must
        // follow.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        waitUntil(() -> ShadowToast.showedToast(add.getString(R.string.unable_to_connect_lock)));
    }

    @Test
    public void wifiPickerMarksTheEditedKeysNetwork() throws Exception {
        String mobile = TestSupport.newMobile();
        String keyId = addKey(register("Owner", mobile), "Front door", "lockpass1");
        TestSupport.signInOnLoginScreen(mobile, PASSWORD);
        // Opened with door_key_id, the edit screen loads the saved key, whose network is the
        // access point's ssid.
        AddKeyActivity edit = Robolectric.buildActivity(AddKeyActivity.class, new Intent(app, AddKeyActivity.class).putExtra("door_key_id", keyId)).setup().get();
        TextView ssid = edit.findViewById(R.id.tvSsid);
        waitUntil(() -> ssid.getText().toString().equals(accessPoint.ssid));
        ssid.performClick();
        SelectSsidActivity select = Robolectric.buildActivity(SelectSsidActivity.class, shadowOf(edit).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView networks = select.findViewById(R.id.rvList);
        waitUntil(() -> networks.getChildCount() == 1);
        // The tick on the picker's only row marks it as the network of the key being edited.
        assertTrue(networks.getChildAt(0).findViewById(R.id.ivTick).isShown());
    }

    private static JsonObject serverKey(String token) {
        // Reads the first key of the heartbeat reply; callers have exactly one key.
        return TestSupport.post("members/heartbeat", token, new JsonObject()).getAsJsonArray("keys").get(0).getAsJsonObject();
    }

    private RecyclerView openKeySettings(MainActivity main) {
        RecyclerView drawer = main.findViewById(R.id.drawerList);
        waitUntil(() -> drawer.getChildCount() > 0);
        // The first drawer entry opens key settings, and idle runs the fragment transaction so
        // findFragmentByTag finds "key_settings".
        drawer.getChildAt(0).performClick();
        TestSupport.idle();
        return main.getSupportFragmentManager().findFragmentByTag("key_settings").getView().findViewById(R.id.rvList);
    }

    /** Picks the lock's network from the scan list of the Wi-Fi picker. */
    private void pickLockWifi(AddKeyActivity add) {
        add.findViewById(R.id.tvSsid).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        SelectSsidActivity select = Robolectric.buildActivity(SelectSsidActivity.class, pick.intent).setup().get();
        RecyclerView networks = select.findViewById(R.id.rvList);
        waitUntil(() -> networks.getChildCount() == 1);
        networks.getChildAt(0).performClick();
        // The picker's result code and intent are delivered to AddKeyActivity by hand because the
        // two activities are built separately. tvSsid must then show the access point's ssid.
        shadowOf(add).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals(accessPoint.ssid, ((TextView) add.findViewById(R.id.tvSsid)).getText().toString());
    }

    /** Saves with the lock's current password, then gives the new one when the lock is joined. */
    private void changeLockPassword(AddKeyActivity add, String current, String next) {
        ((EditText) add.findViewById(R.id.etPassword)).setText(current);
        add.findViewById(R.id.btnSave).performClick();
        // The dialog must be both the latest one and showing before its fields are filled and the
        // positive button is pressed.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(next);
        ((EditText) dialog.findViewById(R.id.etReTypePassword)).setText(next);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
