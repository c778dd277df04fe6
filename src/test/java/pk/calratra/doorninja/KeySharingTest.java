package pk.calratra.doorninja;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pk.calratra.doorninja.TestSupport.waitUntil;

/**
 * Sharing a key: an admin's persons list, adding a person with times, editing and revoking a share,
 * and what the other user then gets at login.
 */
@RunWith(RobolectricTestRunner.class)
public class KeySharingTest {

    private final App app = (App) RuntimeEnvironment.getApplication();
    private final ApiInterface api = WebService.getInstance().getApiInstance();
    private final Map<Activity, Intent> startedWith = new HashMap<>();

    @Before
    public void setUp() {
        // The app converts slot times with Asia/Karachi; the device is in that zone too.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Karachi"));
        TestSupport.backend();
    }

    /** Registers a user through the backend and returns the mobile number. */
    private String register(String name) throws IOException {
        String mobile = TestSupport.newMobile();
        HashMap<String, String> body = new HashMap<>();
        body.put("mobile", mobile);
        Register register = new Register();
        register.reference = api.postSendOtp(body).execute().body().response.reference;
        register.name = name;
        register.mobile = mobile;
        register.otp = TestSupport.otpFor(mobile);
        register.setPassword("secret1");
        assertEquals("11", api.postRegister(register).execute().body().response.code);
        return mobile;
    }

    /** Signs the app in as this user the way LoginActivity does and returns the keys Room then holds. */
    private List<DoorKey> signIn(String mobile) throws IOException {
        Util.clearData(app);
        Login login = new Login();
        login.mobile = mobile;
        login.setPassword("secret1");
        LoginActivity.retrieveHeartbeatData(app, api.postLogin(login).execute().body().response);
        AtomicBoolean stored = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> stored.set(true));
        waitUntil(stored::get);
        AtomicReference<List<DoorKey>> keys = new AtomicReference<>();
        LiveData<List<DoorKey>> live = new DoorKeyRepository(app).getAllDoorKeys();
        Observer<List<DoorKey>> observer = keys::set;
        live.observeForever(observer);
        waitUntil(() -> keys.get() != null);
        live.removeObserver(observer);
        return keys.get();
    }

    private String addKey(String title) throws IOException {
        DoorKey key = new DoorKey(title, new Person(), true);
        key.ssid = title;
        key.setBssid("02:00:00:00:00:01");
        return api.postAddKey(key).execute().body().response.key_id;
    }

    private KeyDetailActivity openKey(String keyId, int count) {
        Intent intent = new Intent(app, KeyDetailActivity.class)
                .putExtra("door_key_id", keyId)
                .putExtra("door_key_name", "Front door")
                .putExtra("door_key_assign_person_count", count);
        KeyDetailActivity detail;
        PersonsAdapter persons;
        // Holding the backend's lock keeps the persons page back until the self row is read from
        // Room, which on a device answers before the network does.
        synchronized (TestSupport.backend()) {
            detail = Robolectric.buildActivity(KeyDetailActivity.class, intent).setup().get();
            persons = (PersonsAdapter) rv(detail, R.id.rvPersons).getAdapter();
            waitUntil(() -> persons.getDataCount() == 1);
        }
        waitUntil(() -> !persons.isLoading());
        return detail;
    }

    /** Builds the activity that from started last, as the system would. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        startedWith.put(activity, intent);
        return activity;
    }

    /** Waits for a started activity to finish and hands its result to the one that started it. */
    private void back(Activity child, Activity parent) {
        waitUntil(child::isFinishing);
        shadowOf(parent).receiveResult(startedWith.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        TestSupport.idle();
    }

    private static RecyclerView rv(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static View row(RecyclerView rv, int position) {
        TestSupport.idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void click(View view, int id) {
        view.findViewById(id).performClick();
        TestSupport.idle();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private static void pickTime(View overlay, int hour) {
        overlay.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 0);
        ok(picker);
    }

    @Test
    public void adminAddsRegisteredUserWithExpiryAndMondayWednesdayTimes() throws IOException {
        String a = register("Admin A"), b = register("User B");
        signIn(a);
        String keyId = addKey("Front door");
        KeyDetailActivity detail = openKey(keyId, 0);
        assertEquals("Persons: 1", text(detail.getWindow().getDecorView(), R.id.tvBreadcrumb));
        assertEquals("Admin A (me)", text(row(rv(detail, R.id.rvPersons), 0), R.id.tvHeading));

        click(detail.getWindow().getDecorView(), R.id.btnAddPerson);
        AddPersonActivity add = next(detail, AddPersonActivity.class);
        ((TextView) add.findViewById(R.id.etMobile)).setText(b);
        click(add.getWindow().getDecorView(), R.id.ivSearch);
        waitUntil(() -> text(add.getWindow().getDecorView(), R.id.etFullName).equals("User B"));
        ((Spinner) add.findViewById(R.id.spExpiry)).setSelection(1);
        TestSupport.idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2031, 2, 15);
        ok(date);

        click(row(rv(add, R.id.rvTimes), 0), R.id.btnAddTime);
        AddTimeActivity time = next(add, AddTimeActivity.class);
        View t = time.getWindow().getDecorView();
        click(t, R.id.tvFullDay);
        pickTime(t.findViewById(R.id.tvStartTimeOverlay), 9);
        pickTime(t.findViewById(R.id.tvEndTimeOverlay), 17);
        click(t, R.id.tvWeekDaysOverlay);
        ListView popup = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        popup.performItemClick(null, 1, 1);
        TestSupport.idle();
        AlertDialog days = ShadowAlertDialog.getLatestAlertDialog();
        for (int day : new int[]{1, 3, 4, 5, 6}) shadowOf(days).clickOnItem(day);
        ok(days);
        click(t, R.id.btnSave);
        back(time, add);
        assertEquals("09:00 AM - 05:00 PM", text(row(rv(add, R.id.rvTimes), 0), R.id.tvHeading));
        assertEquals("M, W", text(row(rv(add, R.id.rvTimes), 0), R.id.tvWeekDays));

        click(row(rv(add, R.id.rvTimes), 1), R.id.btnSave);
        back(add, detail);
        assertEquals("User B", text(row(rv(detail, R.id.rvPersons), 1), R.id.tvHeading));

        List<DoorKey> keys = signIn(b);
        assertEquals(1, keys.size());
        DoorKey key = keys.get(0);
        assertEquals("Admin A", key.person.name);
        assertEquals("2031-03-15 00:00:00", key.person.expiry);
        assertEquals("[Monday, Wednesday]", new java.util.TreeSet<>(key.authorizeTime.keySet()).toString());
        assertEquals("09:00 AM", key.authorizeTime.get("Wednesday").getTimeSlots().get(0).getStartTime());
        DoorKeysAdapter.showLockDialog(detail, key);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("09:00 AM to 05:00 PM", text(info.getWindow().getDecorView(), R.id.tvTime));
    }
}
