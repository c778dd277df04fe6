/*
 * Checks the Room-backed repositories under Robolectric: door keys with a person and weekly times,
 * admin-first ordering and deletion of non-admin keys, app settings and key usages. Each test
 * clears data with Util.clearData, writes through a repository and reads back through observe.
 * That helper polls until a LiveData emission passes a predicate, so asynchronous inserts have
 * landed before anything is asserted.
 */
package pk.calratra.doorninja;

import android.app.Application;

import androidx.lifecycle.LiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static pk.calratra.doorninja.TestSupport.waitUntil;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The observer stores each emission in an AtomicReference that waitUntil reads. A null value
     * never passes, so callers can wait for a list of a given size instead of the first, possibly
     * stale, emission.
     */
    private static <T> T observe(LiveData<T> liveData, java.util.function.Predicate<T> until) {
        AtomicReference<T> value = new AtomicReference<>();
        liveData.observeForever(value::set);
        waitUntil(() -> value.get() != null && until.test(value.get()));
        return value.get();
    }

    @Test
    public void doorKeyWithPersonAndWeeklyTimesIsStoredAndReadBack() {
        assertNotNull(DoorNinjaDatabase.getDatabase(app));
        Util.clearData(app);
        DoorKey key = new DoorKey("Front door", new Person("Alex", "2030-01-01 00:00:00"), false);
        key.id = "7";
        key.setBssid("02:00:00:00:00:01");
        // Monday gets one slot from 09:00 AM to 05:00 PM, and Friday gets no slot but isFullDay
        // "1". The read-back checks the slot's end time and isFullDay() true, so the map survives
        // a store-and-load round trip.
        DaySlot monday = new DaySlot(new TimeSlot("09:00 AM", "05:00 PM"));
        DaySlot friday = new DaySlot();
        friday.setIsFullDay("1");
        key.authorizeTime.put("Monday", monday);
        key.authorizeTime.put("Friday", friday);
        DoorKeyRepository repository = new DoorKeyRepository(app);
        repository.insertOrReplace(key);

        List<DoorKey> keys = observe(repository.getAllDoorKeys(), list -> !list.isEmpty());
        DoorKey read = keys.get(0);
        assertEquals("Front door", read.title);
        assertEquals("Alex", read.person.name);
        assertEquals("2030-01-01 00:00:00", read.person.expiry);
        assertEquals("05:00 PM", read.authorizeTime.get("Monday").getTimeSlots().get(0).getEndTime());
        assertTrue(read.authorizeTime.get("Friday").isFullDay());
    }

    @Test
    public void adminKeysComeFirstAndOnlyNonAdminKeysAreDropped() {
        Util.clearData(app);
        DoorKeyRepository repository = new DoorKeyRepository(app);
        List<DoorKey> keys = new ArrayList<>();
        // Only index 2, "z own", gets true as the third constructor argument. The read-back
        // expects it first, then "a shared" before "b shared", although "b shared" was inserted
        // first.
        String[] titles = {"b shared", "a shared", "z own"};
        for (int i = 0; i < titles.length; i++) {
            // Every key gets id "0", "1" or "2", so the three rows differ and none replaces
            // another.
            DoorKey key = new DoorKey(titles[i], new Person("P", "0000-00-00 00:00:01"), i == 2);
            key.id = "" + i;
            keys.add(key);
        }
        repository.insertOrReplaceAll(keys);
        List<DoorKey> all = observe(repository.getAllDoorKeys(), list -> list.size() == 3);
        assertEquals("z own", all.get(0).title);
        assertEquals("a shared", all.get(1).title);

        // After deleteAllNonAdminKeys, the wait is for a single row, and that row must have
        // isAdmin set.
        repository.deleteAllNonAdminKeys();
        List<DoorKey> left = observe(repository.getAllDoorKeys(), list -> list.size() == 1);
        assertTrue(left.get(0).isAdmin);
    }

    @Test
    public void appSettingsAndKeyUsagesAreStored() {
        Util.clearData(app);
        AppSettingRepository settings = new AppSettingRepository(app);
        AppSetting setting = new AppSetting();
        setting.key = AppSetting.CONTACT_US;
        setting.value = "+923001234567";
        settings.insertOrReplace(setting);
        // The setting is polled rather than asserted at once, because the value may not be stored
        // yet when insertOrReplace returns.
        waitUntil(() -> "+923001234567".equals(settings.getAppSettingsValue(AppSetting.CONTACT_US)));

        KeyUsageRepository usages = new KeyUsageRepository(app);
        KeyUsage usage = new KeyUsage();
        usage.key_id = "7";
        usage.time = "2026-12-17 10:00:00";
        usages.insert(usage);
        // Usages are read back by key id "7" through LiveData, and the stored time string must
        // come back unchanged.
        List<KeyUsage> read = observe(usages.getKeyUsagesByKeyId("7"), list -> !list.isEmpty());
        assertEquals("2026-12-17 10:00:00", read.get(0).time);
    }
}
