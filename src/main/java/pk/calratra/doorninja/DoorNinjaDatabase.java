/*
 * Holds one process-wide Room database over six entity tables and hands out one DAO per table.
 * Callers go through getDatabase, which builds the instance on first use and returns that same
 * object afterwards. A nested background task can empty the DoorKey table and refill it from the
 * fixed list that getKeys builds, with ids taken from each key's list position.
 */
package pk.calratra.doorninja;

import android.content.Context;
import android.os.AsyncTask;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import java.util.ArrayList;

@Database(entities = {
        DoorKey.class,
        Personal.class,
        KeyUsage.class,
        AppSetting.class,
        GcmNotification.class,
        DoorKeyBackendSync.class
}, version = 5)
@TypeConverters(AuthorizeTimeTypeConverter.class)
public abstract class DoorNinjaDatabase extends RoomDatabase {
    // Volatile so that a thread reading it without the lock in getDatabase sees a fully built
    // database, never a partly constructed one.
    private static volatile DoorNinjaDatabase INSTANCE;

    // Double-checked locking: the outer null check skips the lock once the database exists, and
    // the inner check stops two threads that both saw null from building two databases. On later
    // calls the context argument is ignored.
    public static DoorNinjaDatabase getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (DoorNinjaDatabase.class) {
                if (INSTANCE == null) {
                    // With fallbackToDestructiveMigration, opening a file whose stored version
                    // differs from 5 with no migration registered drops and recreates every table,
                    // so stored rows are lost. allowMainThreadQueries lets DAO calls run on the UI
                    // thread.
                    INSTANCE = Room.databaseBuilder(context, DoorNinjaDatabase.class, "door-ninja-database")
                            .allowMainThreadQueries()
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return INSTANCE;
    }

    // Each abstract accessor is implemented by the concrete database class, which returns one
    // shared DAO per table.
    public abstract DoorKeyDao doorKeyDao();
    public abstract PersonalDao personalDao();
    public abstract KeyUsageDao keyUsageDao();
    public abstract AppSettingDao appSettingsDao();
    public abstract GcmNotificationDao gcmNotificationDao();
    public abstract DoorKeyBackendSyncDao doorKeyBackendSyncDao();

    // Replaces every stored door key with the getKeys list. It works on the DAO fetched in the
    // constructor and runs on a background thread when executed.
    private static class PopulateDbAsync extends AsyncTask<Void, Void, Void> {
        private final DoorKeyDao mDao;
        PopulateDbAsync(DoorNinjaDatabase db) {
            mDao = db.doorKeyDao();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // first delete everything
            mDao.deleteAll();
            // Each insert has its own try, so a row that throws is logged and skipped while the
            // remaining keys are still written; insertOrReplace overwrites any row with the same
            // id.
            ArrayList<DoorKey> keys = getKeys();
            for (int i = 0; i < keys.size(); i++) {
                try {
                    mDao.insertOrReplace(keys.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    // Builds seven keys from a title and a Person, then adds network settings to six of them by
    // list index; the last key keeps only its constructor values.
    private static ArrayList<DoorKey> getKeys() {
        ArrayList<DoorKey> keys = new ArrayList<>();

        keys.add(new DoorKey("Main Door 1", new Person("Alex", "0000-00-00 00:00:01"), true));
        keys.add(new DoorKey("Main Door 2", new Person("Jordan Sam", "Tue, July 29"), true));

        keys.add(new DoorKey("Dev Hub", new Person("Alex", "Tue, July 20"), true));

        keys.add(new DoorKey("Sam", new Person("Alex", "Tue, July 20"), true));
        keys.add(new DoorKey("Casey", new Person("Alex", "Tue, July 20"), true));
        keys.add(new DoorKey("Robin", new Person("Alex", "Tue, July 20"), true));
        keys.add(new DoorKey("HUAWEI", new Person("Alex", "Tue, July 20"), true));

        // keys.get(n) means the nth add above, counting from 0, so for example get(2) is the third
        // key. Reordering the adds changes which key each block below edits.
        DoorKey key = keys.get(0);
        key.ssid = "DOOR_A";
        key.setBssid("02:00:00:00:00:01");
        key.setPassword("<wifi-password-1>");
        key.setUrl("http://192.168.4.1/LOCK");
        key.setCapabilities("[WPA2-PSK-CCMP+TKIP][ESS]");

        key = keys.get(1);
        key.ssid = "DOOR_B";
        key.setBssid("02:00:00:00:00:02");
        key.setPassword("<wifi-password-1>");
        key.setUrl("http://192.168.4.1/LOCK");
        key.setCapabilities("[WPA2-PSK-CCMP+TKIP][ESS]");

        key = keys.get(3);
        key.ssid = "Sam";
        key.setBssid("02:00:00:00:00:03");
        key.setPassword("<wifi-password-2>");
        key.setUrl("https://www.google.com/");
        key.setCapabilities("[WPA2-PSK-CCMP][ESS]");

        key = keys.get(4);
        key.ssid = "casey";
        key.setBssid("02:00:00:00:00:04");
        key.setPassword("<wifi-password-2>");
        key.setUrl("https://www.google.com/");
        key.setCapabilities("[WPA2-PSK-CCMP][ESS]");

        key = keys.get(2);
        key.ssid = "Devs Hub";
        key.setBssid("02:00:00:00:00:05");
        key.setPassword("<wifi-password-3>");
        key.setUrl("https://www.google.com/");
        key.setCapabilities("[WPA-PSK-CCMP+TKIP][WPA2-PSK-CCMP+TKIP][WPS][ESS]");

        key = keys.get(5);
        key.ssid = "Robin";
        key.setBssid("02:00:00:00:00:06");
        key.setPassword("<wifi-password-4>");
        key.setUrl("https://www.google.com/");
        key.setCapabilities("[WEP][ESS]");

        // Ids are the list positions as strings, "0" through "6". Because id is DoorKey's primary
        // key, this gives seven distinct rows.
        for (int i = 0; i < keys.size(); i++) {
            keys.get(i).id = "" + i;
        }

        return keys;
    }
}
