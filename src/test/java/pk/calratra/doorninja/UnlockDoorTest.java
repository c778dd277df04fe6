/*
 * Drives the app under Robolectric through unlocking Wi-Fi keys from the main screen's carousel,
 * using the LockServer, access point and backend settings that WifiLockTest sets up fresh before
 * each test. Each test makes users and keys through TestSupport's backend calls, signs in and taps
 * a lock with tapLock. It then waits until the tapped DoorKey's lockState is back at 0 before
 * checking toasts, dialogs, intents, lock.unlocks() and the backend's records.
 */
package pk.calratra.doorninja;

import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import pk.calratra.sdk.utils.WifiUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pk.calratra.doorninja.TestSupport.waitUntil;

/**
 * Unlocking a Wi-Fi key from the carousel against the backend replacement and the lock's stand-in
 * (LockServer for its web server, LockAccessPoint for its Wi-Fi).
 */
@RunWith(RobolectricTestRunner.class)
public class UnlockDoorTest extends WifiLockTest {

    /**
     * English full day names, Monday first, used as schedule keys; fullDays(WEEK) gives every day
     * a full-day slot.
     */
    private static final String[] WEEK = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

    /**
     * The tap marks the owner's key busy (lockState 1) and the image goes to unlock_big, then back
     * to lock_big at lockState 0, with one unlock counted. The use waits in the local database
     * until a network broadcast runs the upload, after which the backend's history names the user.
     */
    @Test
    public void adminUnlocksThenTheServiceUploadsTheUsage() throws Exception {
        String mobile = TestSupport.newMobile();
        String token = register("Owner", mobile);
        String keyId = addKey(token, "Front door", "lockpass1");
        MainActivity main = signIn(mobile);

        DoorKey doorKey = tapLock(main, 0);
        // Checked before any wait, so the click itself must set the busy state.
        assertEquals(1, doorKey.lockState);
        waitUntil(() -> lockImage(main) == R.drawable.unlock_big);
        waitUntil(() -> doorKey.lockState == 0 && lockImage(main) == R.drawable.lock_big);
        assertEquals(1, lock.unlocks());
        TextView lastOpened = ((RecyclerView) main.findViewById(R.id.dsvKeys)).getChildAt(0).findViewById(R.id.tvLastOpenedValue);
        // The app shows the caller's own use as "by You"; the backend history below carries the
        // registered name instead.
        assertTrue(lastOpened.getText().toString().endsWith(" by You"));

        KeyUsageDao usages = DoorNinjaDatabase.getDatabase(app).keyUsageDao();
        waitUntil(() -> usages.getKeyUsagesSynchronous(1).size() == 1);
        networkBack();
        JsonObject query = new JsonObject();
        query.addProperty("key_id", keyId);
        // The local row goes only after the upload, so waiting for it first keeps get(0) below
        // from running on an empty history.
        waitUntil(() -> usages.getKeyUsagesSynchronous(1).isEmpty());
        assertEquals("Owner", TestSupport.post("keys/history", token, query).getAsJsonArray("data").get(0).getAsJsonObject().get("username").getAsString());
    }

    /**
     * The garage key allows one day only, three days ahead, so today never matches; the gate key
     * allows every day but its expiry is past.
     */
    @Test
    public void sharedKeyOutsideItsTimesOrExpiredDoesNotTouchTheLock() throws Exception {
        String owner = register("Owner", TestSupport.newMobile());
        String mobile = TestSupport.newMobile();
        register("Guest", mobile);
        // Three days ahead is never today's weekday: on a Wednesday it names Saturday, in English
        // to match the day keys.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 3);
        share(owner, addKey(owner, "A garage", "lockpass1"), mobile, "0000-00-00 00:00:01",
                fullDays(new SimpleDateFormat("EEEE", Locale.ENGLISH).format(later.getTime())));
        share(owner, addKey(owner, "B gate", "lockpass1"), mobile, "2020-01-01 00:00:00", fullDays(WEEK));
        MainActivity main = signIn(mobile);

        DoorKey closed = tapLock(main, 0);
        waitUntil(() -> closed.lockState == 0 && ShadowToast.showedToast(app.getString(R.string.not_allowed)));
        DoorKey expired = tapLock(main, 1);
        waitUntil(() -> expired.lockState == 0 && ShadowToast.showedToast(app.getString(R.string.key_expired)));
        assertEquals(0, lock.unlocks());
        // Nothing was enabled, so both keys were refused before joining the lock's Wi-Fi.
        assertNull(shadowOf((WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).getLastEnabledNetwork());
    }

    /**
     * Both keys have a password the lock rejects. For the guest's own key the dialog's button
     * opens the editor with its id; for the shared key it shows invalid_credential and its button
     * reports to the owner, who gets a KeyError notification.
     */
    @Test
    public void wrongWifiPasswordOffersEditToTheAdminAndReportToOthers() throws Exception {
        String owner = register("Owner", TestSupport.newMobile());
        String mobile = TestSupport.newMobile();
        String token = register("Guest", mobile);
        addKey(token, "A own door", "stale-pass");
        share(owner, addKey(owner, "B shared door", "stale-pass"), mobile, "0000-00-00 00:00:01", fullDays(WEEK));
        MainActivity main = signIn(mobile);

        DoorKey own = tapLock(main, 0);
        AlertDialog dialog = failureDialog(own);
        assertEquals(app.getString(R.string.edit_key), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(own.id, edit.getStringExtra("door_key_id"));

        DoorKey shared = tapLock(main, 1);
        dialog = failureDialog(shared);
        assertEquals(app.getString(R.string.invalid_credential), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Retried because the report arrives asynchronously; a heartbeat hands each queued
        // notification out once, then marks it delivered.
        waitUntil(() -> TestSupport.post("members/heartbeat", owner, new JsonObject()).getAsJsonArray("gcmNotifications").toString().contains("KeyError"));
        assertEquals(0, lock.unlocks());
    }

    /**
     * The key's URL uses the /STATUS path instead of /LOCK, so the lock answers but counts no
     * unlock.
     */
    @Test
    public void lockThatAnswersWithoutOpeningSaysSo() throws Exception {
        String mobile = TestSupport.newMobile();
        addKey(register("Owner", mobile), "Front door", "lockpass1", lock.unlockUrl().replace("/LOCK", "/STATUS"));
        DoorKey doorKey = tapLock(signIn(mobile), 0);
        // Whether the phone is still on the lock's network after the last try decides which.
        waitUntil(() -> doorKey.lockState == 0 && (ShadowToast.showedToast(app.getString(R.string.unable_to_unlock))
                || ShadowToast.showedToast(app.getString(R.string.unable_to_connect_lock))));
        assertEquals(0, lock.unlocks());
    }

    /**
     * The slot covers today in Karachi from ten minutes before now to thirty after, while the
     * phone runs in Dubai time, an hour behind. At 14:00 Karachi the slot is 01:50 PM to 02:30 PM
     * and Dubai reads 13:00, so only a Karachi-time check opens the lock.
     */
    @Test
    public void scheduleIsCheckedInKarachiTimeWhateverThePhonesZone() throws Exception {
        String owner = register("Owner", TestSupport.newMobile());
        String mobile = TestSupport.newMobile();
        register("Guest", mobile);
        // From ten minutes before Karachi's now to half an hour after it: an hour behind, Dubai's
        // clock is outside it (or on the day before).
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Asia/Karachi")), from = now.minusMinutes(10), to = now.plusMinutes(30);
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH);
        // A slot crossing midnight is cut to today: at 00:05 the start becomes 12:00 AM, at 23:45
        // the end 11:59 PM.
        DaySlot slot = new DaySlot(new TimeSlot(from.getDayOfWeek() == now.getDayOfWeek() ? hhmm.format(from) : "12:00 AM",
                to.getDayOfWeek() == now.getDayOfWeek() ? hhmm.format(to) : "11:59 PM"));
        JsonObject times = new Gson().toJsonTree(Collections.singletonMap(now.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH), slot)).getAsJsonObject();
        share(owner, addKey(owner, "Front door", "lockpass1"), mobile, "0000-00-00 00:00:01", times);
        MainActivity main = signIn(mobile);
        // Changed after signing in, so only the tap runs in Dubai time; finally restores it for
        // later tests.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Dubai"));
        try {
            DoorKey doorKey = tapLock(main, 0);
            // Also ends on the not_allowed toast, so a refusal fails the assertion instead of
            // timing out.
            waitUntil(() -> doorKey.lockState == 0 && (lock.unlocks() == 1 || ShadowToast.showedToast(app.getString(R.string.not_allowed))));
            assertEquals(1, lock.unlocks());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Wi-Fi off: the system lists no configured networks (null). */
    @Implements(WifiManager.class)
    public static class WifiOff extends ShadowWifiManager {
        @Implementation
        protected List<WifiConfiguration> getConfiguredNetworks() {
            return null;
        }
    }

    @Test
    @Config(shadows = WifiOff.class)
    public void removingTheLockNetworkWithWifiOffRemovesNothing() {
        assertFalse(WifiUtil.removeWifiSelectionTo(app, accessPoint.ssid, accessPoint.bssid));
    }

    private AlertDialog failureDialog(DoorKey key) {
        waitUntil(() -> key.lockState == 0 && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Each named day gets {"isFullDay":"1"}; days not named are left out.
     */
    private static JsonObject fullDays(String... days) {
        JsonObject time = new JsonObject();
        for (String day : days) {
            JsonObject slot = new JsonObject();
            slot.addProperty("isFullDay", "1");
            time.add(day, slot);
        }
        return time;
    }

    private static int lockImage(MainActivity main) {
        ImageView ivLock = ((RecyclerView) main.findViewById(R.id.dsvKeys)).getChildAt(0).findViewById(R.id.ivLock);
        return shadowOf(ivLock.getDrawable()).getCreatedFromResId();
    }

    /**
     * Code 11 comes only when the mobile is already registered (13 otherwise), so guests are
     * registered before sharing.
     */
    private static void share(String token, String keyId, String mobile, String expiry, JsonObject time) {
        JsonObject person = new JsonObject();
        person.addProperty("key_id", keyId);
        person.addProperty("mobile", mobile);
        person.addProperty("expiry", expiry);
        person.addProperty("isActive", 1);
        person.add("time", time);
        assertEquals("11", TestSupport.post("keys/addPerson", token, person).get("code").getAsString());
    }
}
