/*
 * Robolectric tests that drive the key-sharing screens against the backend that TestSupport
 * provides, then sign in as the receiving user and check the keys Room holds. Setup goes through
 * ApiInterface directly: register, addKey, share and sharedKey. The screens are driven by clicks:
 * openKey, next, back and the form helpers. next builds each started activity from the intent its
 * parent started and records that intent in startedWith. back then uses the recorded intent to
 * deliver the child's result to the parent. signIn clears app data first, so each call replaces
 * the current user, and a test that goes back to the admin must sign in again. Most clicks are
 * followed by TestSupport.idle, so posted main-thread work has run before the next assertion.
 */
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
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.arch.core.executor.ArchTaskExecutor;
import androidx.arch.core.executor.DefaultTaskExecutor;
import androidx.arch.core.executor.TaskExecutor;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pk.calratra.doorninja.TestSupport.waitUntil;

/**
 * Sharing a key: an admin's persons list, adding a person with times, editing and revoking a share,
 * and what the other user then gets at login.
 */
@RunWith(RobolectricTestRunner.class)
public class KeySharingTest {

    /**
     * Robolectric's application, cast to App; it is the context for intents, the Room repository,
     * string lookups and the popup-window shadow.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();
    /**
     * Used to create keys and shares without the UI; each call is run synchronously with execute()
     * on the test thread.
     */
    private final ApiInterface api = WebService.getInstance().getApiInstance();
    /**
     * Maps each activity built by next to the intent that started it, because receiveResult in
     * back needs that intent. JUnit makes a new instance for each test, so entries never carry
     * across tests.
     */
    private final Map<Activity, Intent> startedWith = new HashMap<>();

    @Before
    public void setUp() {
        // The same call's result also serves as the lock object in openKey and in the
        // pause-on-load test.
        TestSupport.backend();
    }

    /** Registers a user and returns the mobile number. */
    private static String register(String name) throws Exception {
        // Every user registers with PIN "1234", and signIn logs in with that same PIN.
        String mobile = TestSupport.newMobile();
        TestSupport.register(name, mobile, "1234");
        return mobile;
    }

    /** Signs the app in as this user the way LoginActivity does and returns the keys Room then holds. */
    private List<DoorKey> signIn(String mobile) throws Exception {
        // Clearing first keeps the previous user's keys out of the list this method returns.
        Util.clearData(app);
        TestSupport.signIn(TestSupport.login(mobile, "1234"));
        AtomicBoolean stored = new AtomicBoolean();
        // SERIAL_EXECUTOR runs tasks one at a time in order, so once this marker has run, every
        // task queued on it earlier by the sign-in has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> stored.set(true));
        waitUntil(stored::get);
        AtomicReference<List<DoorKey>> keys = new AtomicReference<>();
        // Room LiveData only delivers while observed; observeForever needs no lifecycle owner.
        LiveData<List<DoorKey>> live = new DoorKeyRepository(app).getAllDoorKeys();
        Observer<List<DoorKey>> observer = keys::set;
        live.observeForever(observer);
        waitUntil(() -> keys.get() != null);
        // Removed after the first non-null list so later sign-ins don't keep writing into this
        // reference.
        live.removeObserver(observer);
        return keys.get();
    }

    /**
     * Creates the key through the API with the title as both name and SSID plus a fixed BSSID, and
     * returns the server's key_id; a missing body fails the test with a NullPointerException.
     */
    private String addKey(String title) throws Exception {
        DoorKey key = new DoorKey(title, new Person(), true);
        key.ssid = title;
        key.setBssid("02:00:00:00:00:01");
        return api.postAddKey(key).execute().body().response.key_id;
    }

    /**
     * count goes in as the key's assigned-person count; callers pass the number of people other
     * than the admin, such as 0 for a new key or 23 in the paging test.
     */
    private KeyDetailActivity openKey(String keyId, int count) {
        Intent intent = new Intent(app, KeyDetailActivity.class)
                .putExtra("door_key_id", keyId)
                .putExtra("door_key_name", "Front door")
                .putExtra("door_key_assign_person_count", count);
        KeyDetailActivity detail;
        PersonsAdapter persons;
        // Holding the backend's lock (its dispatch is synchronized) keeps the persons page back until
        // the self row is read from Room, which on a device answers before the network does.
        synchronized (TestSupport.backend()) {
            // setup() takes the activity through create, start and resume.
            detail = Robolectric.buildActivity(KeyDetailActivity.class, intent).setup().get();
            persons = (PersonsAdapter) rv(detail, R.id.rvPersons).getAdapter();
            // The single row is the admin's own row; it has to appear while the lock still holds
            // the network page back.
            waitUntil(() -> persons.getDataCount() == 1);
        }
        // With the lock released, the persons page can be answered; waiting for loading to stop
        // makes the shared rows present.
        waitUntil(() -> !persons.isLoading());
        return detail;
    }

    /** Builds the activity that {@code from} started last, as the system would. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity pops the latest started intent, so each started screen can be
        // taken only once; the class check catches a wrong screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        startedWith.put(activity, intent);
        return activity;
    }

    /** Waits for a started activity to finish and hands its result to the one that started it. */
    private void back(Activity child, Activity parent) {
        // The child finishes after its save or confirm succeeds; a validation failure leaves it
        // open and this wait does not complete.
        waitUntil(child::isFinishing);
        // The child's result code and data reach the parent's onActivityResult through the intent
        // recorded by next, and idle then runs the work the parent posts.
        shadowOf(parent).receiveResult(startedWith.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        TestSupport.idle();
    }

    /** Admin A's key shared with B on Monday and Wednesday, 09:00 AM to 05:00 PM; the app is signed in as A. */
    private String[] sharedKey() throws Exception {
        return sharedKey(times("09:00 AM", "05:00 PM", "Monday", "Wednesday"));
    }

    /** Admin A's key shared with B at these times; the app is signed in as A. */
    private String[] sharedKey(Map<String, DaySlot> times) throws Exception {
        // Returns {A's mobile, B's mobile, key id}, which the tests read as shared[0], shared[1]
        // and shared[2].
        String a = register("Admin A"), b = register("User B");
        signIn(a);
        Person person = share(addKey("Front door"), b, times);
        // The add must answer code "11"; any other code fails the setup before a test starts.
        assertEquals("11", api.postAddPerson(person).execute().body().response.code);
        return new String[]{a, b, person.doorKeyId};
    }

    private static Map<String, DaySlot> times(String start, String end, String... days) {
        Map<String, DaySlot> times = new HashMap<>();
        // Each day gets its own DaySlot with one TimeSlot of the same range. For example, ("09:00
        // AM", "05:00 PM", "Monday", "Wednesday") yields two entries.
        for (String day : days) times.put(day, new DaySlot(new TimeSlot(start, end)));
        return times;
    }

    /** An active share of the key with this mobile at these times, never expiring, as the app sends it. */
    private static Person share(String keyId, String mobile, Map<String, DaySlot> times) {
        Person person = new Person("User B", "0000-00-00 00:00:01");
        person.doorKeyId = keyId;
        person.mobile = mobile;
        person.isActive = true;
        // putAll copies the entries but not the DaySlot objects, so the share holds the same slot
        // instances as the map passed in.
        person.authorizeTimes.putAll(times);
        return person;
    }

    /** Admin A's empty add-person form after searching for a mobile nobody has registered. */
    private AddPersonActivity personFormForANewMobile() throws Exception {
        signIn(register("Admin A"));
        // Built directly rather than through next, so it has no entry in startedWith, and callers
        // never pass it to back.
        AddPersonActivity add = Robolectric.buildActivity(AddPersonActivity.class,
                new Intent(app, AddPersonActivity.class).putExtra("door_key_id", "0")).setup().get();
        // An unregistered number leaves the name field empty, so the form starts blank.
        search(add, TestSupport.newMobile());
        return add;
    }

    /** Taps delete on the persons list's second row and confirms. */
    private static void revokeSecondRow(KeyDetailActivity detail) {
        // Row 0 is always the admin's own row, so row 1 is the first shared person. The confirm
        // dialog is an androidx AlertDialog, which is why the cast differs from the android.app
        // one used in ok.
        click(row(rv(detail, R.id.rvPersons), 1), R.id.ivDelete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Tuesday 10:00 AM to 01:00 PM and Saturday full day. */
    private static Map<String, DaySlot> tuesdayAndFullSaturday() {
        Map<String, DaySlot> times = times("10:00 AM", "01:00 PM", "Tuesday");
        // A DaySlot with no TimeSlot, marked full day with the flag "1".
        DaySlot saturday = new DaySlot();
        saturday.setIsFullDay("1");
        times.put("Saturday", saturday);
        return times;
    }

    /** Taps edit on B's row and waits for the share's details. */
    private ShareKeyActivity editB(KeyDetailActivity detail) {
        // The edit screen loads the share's details after opening; svShareKeyDetail turns visible
        // once they are shown.
        click(row(rv(detail, R.id.rvPersons), 1), R.id.ivEdit);
        ShareKeyActivity share = next(detail, ShareKeyActivity.class);
        waitUntil(() -> share.findViewById(R.id.svShareKeyDetail).getVisibility() == View.VISIBLE);
        return share;
    }

    /**
     * In the several-times screen, adds a second slot to a day (0 = Monday) from one hour to
     * another, saves, and confirms the share.
     */
    private void addSecondSlotAndConfirm(KeyDetailActivity detail, ShareKeyActivity share, int day, int startHour, int endHour) {
        // Hours are 24-hour with minute 0, so 18 to 20 becomes 06:00 PM to 08:00 PM.
        click(decor(share), R.id.btnSetMultiTime);
        SetMultipleTimeActivity multi = next(share, SetMultipleTimeActivity.class);
        ViewGroup days = multi.findViewById(R.id.llDaySlotsView);
        // One child per week day, in order Monday to Sunday.
        waitUntil(() -> days.getChildCount() == 7);
        click(days.getChildAt(day), R.id.ivAddView);
        // After ivAddView, child 1 is the slot just added and child 0 is the existing one.
        View slot = ((ViewGroup) days.getChildAt(day).findViewById(R.id.llTimeSlotView)).getChildAt(1);
        pickTime(slot.findViewById(R.id.etStartTime), startHour);
        pickTime(slot.findViewById(R.id.etEndTime), endHour);
        click(decor(multi), R.id.btnSave);
        // The order matters: the several-times result must reach the share screen before its
        // confirm is tapped, and the confirm's result then goes to the persons list.
        back(multi, share);
        click(decor(share), R.id.vgConfirm);
        back(share, detail);
    }

    private static void search(AddPersonActivity add, String mobile) {
        ((TextView) add.findViewById(R.id.etMobile)).setText(mobile);
        click(decor(add), R.id.ivSearch);
        // gSearchGoneViews becomes visible once the search has answered, which is when the name
        // and times rows can be read.
        waitUntil(() -> add.findViewById(R.id.gSearchGoneViews).getVisibility() == View.VISIBLE);
    }

    /** Picks custom week days in AddTimeActivity, unticking the given ones (0 = Monday). */
    private void untickDays(AddTimeActivity time, int... days) {
        click(decor(time), R.id.tvWeekDaysOverlay);
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
        TestSupport.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each click toggles a day. The tests show all seven start ticked: unticking 1, 3, 4, 5
        // and 6 leaves "M, W", and unticking 0 to 6 leaves none.
        for (int day : days) shadowOf(dialog).clickOnItem(day);
        ok(dialog);
    }

    private static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private static RecyclerView rv(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static View row(RecyclerView rv, int position) {
        // Idling first lets the RecyclerView lay out; without a bound holder at that position,
        // this call returns null and the test fails with a NullPointerException.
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
        // Sets hour with minute 0; the positive button then fires the listener as a user tap
        // would.
        picker.updateTime(hour, 0);
        ok(picker);
    }

    @Test
    public void adminAddsRegisteredUserWithExpiryAndMondayWednesdayTimes() throws Exception {
        String a = register("Admin A"), b = register("User B");
        signIn(a);
        String keyId = addKey("Front door");
        // A new key has no shared persons, so the count is 0, yet the breadcrumb shows 1 because
        // the admin's own row counts.
        KeyDetailActivity detail = openKey(keyId, 0);
        assertEquals("Persons: 1", text(decor(detail), R.id.tvBreadcrumb));
        assertEquals("Admin A (me)", text(row(rv(detail, R.id.rvPersons), 0), R.id.tvHeading));

        click(decor(detail), R.id.btnAddPerson);
        AddPersonActivity add = next(detail, AddPersonActivity.class);
        search(add, b);
        assertEquals("User B", text(decor(add), R.id.etFullName));
        ((Spinner) add.findViewById(R.id.spExpiry)).setSelection(1);
        TestSupport.idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // DatePicker months start at 0, so 2 is March, which is why "-03-15" is expected at B's
        // sign-in.
        date.updateDate(year, 2, 15);
        ok(date);

        click(row(rv(add, R.id.rvTimes), 0), R.id.btnAddTime);
        AddTimeActivity time = next(add, AddTimeActivity.class);
        View t = decor(time);
        // tvFullDay is tapped before the times are picked, and the row heading then shows the
        // picked range rather than a full day.
        click(t, R.id.tvFullDay);
        pickTime(t.findViewById(R.id.tvStartTimeOverlay), 9);
        pickTime(t.findViewById(R.id.tvEndTimeOverlay), 17);
        untickDays(time, 1, 3, 4, 5, 6);
        click(t, R.id.btnSave);
        back(time, add);
        assertEquals("09:00 AM - 05:00 PM", text(row(rv(add, R.id.rvTimes), 0), R.id.tvHeading));
        assertEquals("M, W", text(row(rv(add, R.id.rvTimes), 0), R.id.tvWeekDays));

        // The form's footer row with the save button sits after the time rows, so one added time
        // moves it to position 1.
        click(row(rv(add, R.id.rvTimes), 1), R.id.btnSave);
        back(add, detail);
        assertEquals("User B", text(row(rv(detail, R.id.rvPersons), 1), R.id.tvHeading));

        // Signing in as B replaces A's data; B's only key names A, the sharer, as its person.
        List<DoorKey> keys = signIn(b);
        assertEquals(1, keys.size());
        DoorKey key = keys.get(0);
        assertEquals("Admin A", key.person.name);
        assertEquals(year + "-03-15 00:00:00", key.person.expiry);
        // TreeSet sorts the day names so the string does not depend on the map's order.
        assertEquals("[Monday, Wednesday]", new TreeSet<>(key.authorizeTime.keySet()).toString());
        assertEquals("09:00 AM", key.authorizeTime.get("Wednesday").getTimeSlots().get(0).getStartTime());
        DoorKeysAdapter.showLockDialog(detail, key);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("09:00 AM to 05:00 PM", text(info.getWindow().getDecorView(), R.id.tvTime));
    }

    @Test
    public void adminEditsShareToSeveralTimesADayThenToFullDay() throws Exception {
        String[] shared = sharedKey();
        KeyDetailActivity detail = openKey(shared[2], 1);
        ShareKeyActivity share = editB(detail);
        assertEquals("09:00 AM", text(decor(share), R.id.etStartTime));
        // Monday gains a 06:00 PM to 08:00 PM second slot while Wednesday keeps its single slot.
        addSecondSlotAndConfirm(detail, share, 0, 18, 20);
        Map<String, DaySlot> times = signIn(shared[1]).get(0).authorizeTime;
        assertEquals("06:00 PM", times.get("Monday").getTimeSlots().get(1).getStartTime());
        assertEquals(1, times.get("Wednesday").getTimeSlots().size());

        // B's sign-in replaced A's session, so A signs in again and the persons list is opened
        // afresh.
        signIn(shared[0]);
        detail = openKey(shared[2], 1);
        share = editB(detail);
        // Full day applies to both shared days, so Monday and Wednesday both read as full day at
        // B's sign-in.
        click(decor(share), R.id.sFullDay);
        click(decor(share), R.id.vgConfirm);
        back(share, detail);
        times = signIn(shared[1]).get(0).authorizeTime;
        assertTrue(times.get("Monday").isFullDay() && times.get("Wednesday").isFullDay());
    }

    @Test
    public void deactivatedShareShowsInactiveToB() throws Exception {
        String[] shared = sharedKey();
        KeyDetailActivity detail = openKey(shared[2], 1);
        ShareKeyActivity share = editB(detail);
        // Turns the share's active switch off; the row then reads "Inactive" and B's copy has
        // isActive false.
        click(decor(share), R.id.sActiveState);
        click(decor(share), R.id.vgConfirm);
        back(share, detail);
        assertEquals("Inactive", text(row(rv(detail, R.id.rvPersons), 1), R.id.tvInactive));

        DoorKey key = signIn(shared[1]).get(0);
        assertFalse(key.person.isActive);
        DoorKeysAdapter.showLockDialog(detail, key);
        assertEquals("Inactive", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvExpired));
    }

    @Test
    public void revokedShareIsGoneFromBsKeys() throws Exception {
        String[] shared = sharedKey();
        KeyDetailActivity detail = openKey(shared[2], 1);
        revokeSecondRow(detail);
        PersonsAdapter persons = (PersonsAdapter) rv(detail, R.id.rvPersons).getAdapter();
        // Only the admin's own row is left after the share is removed.
        waitUntil(() -> persons.getDataCount() == 1);
        assertTrue(signIn(shared[1]).isEmpty());
    }

    @Test
    public void unregisteredMobileIsInvitedAndTheInviteCanBeEdited() throws Exception {
        signIn(register("Admin A"));
        KeyDetailActivity detail = openKey(addKey("Front door"), 0);
        click(decor(detail), R.id.btnAddPerson);
        AddPersonActivity add = next(detail, AddPersonActivity.class);
        search(add, TestSupport.newMobile());
        // For an unregistered number, the form's save button reads "Invite".
        assertEquals("Invite", text(row(rv(add, R.id.rvTimes), 0), R.id.btnSave));
        ((TextView) add.findViewById(R.id.etFullName)).setText("Guest");
        click(row(rv(add, R.id.rvTimes), 0), R.id.btnAddTime);
        AddTimeActivity time = next(add, AddTimeActivity.class);
        // Saved without changes, so the time row uses the screen's defaults.
        click(decor(time), R.id.btnSave);
        back(time, add);
        click(row(rv(add, R.id.rvTimes), 1), R.id.btnSave);
        back(add, detail);
        assertEquals("Invited", text(row(rv(detail, R.id.rvPersons), 1), R.id.tvInactive));

        // Editing and confirming an invite must keep it an invite: the toast speaks of an
        // invitation and the row still reads "Invited".
        ShareKeyActivity share = editB(detail);
        click(decor(share), R.id.vgConfirm);
        back(share, detail);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invitation for"));
        assertEquals("Invited", text(row(rv(detail, R.id.rvPersons), 1), R.id.tvInactive));
    }

    @Test
    public void emptyNameAndNoSelectedDaysShowTheirMessages() throws Exception {
        AddPersonActivity add = personFormForANewMobile();
        // With the name empty, save stops with the name message before the times are checked.
        click(row(rv(add, R.id.rvTimes), 0), R.id.btnSave);
        assertEquals(app.getString(R.string.em_please_enter_full_name), ShadowToast.getTextOfLatestToast());

        click(row(rv(add, R.id.rvTimes), 0), R.id.btnAddTime);
        AddTimeActivity time = next(add, AddTimeActivity.class);
        // Unticking all seven days leaves none, and save must then refuse with the days message.
        untickDays(time, 0, 1, 2, 3, 4, 5, 6);
        click(decor(time), R.id.btnSave);
        assertEquals(app.getString(R.string.em_please_select_days), ShadowToast.getTextOfLatestToast());
        assertFalse(time.isFinishing());
    }

    @Test
    public void keyWithMorePersonsThanAPageListsEachOnceWithTheUserFirstAndTheTotal() throws Exception {
        signIn(register("Admin A"));
        String keyId = addKey("Front door");
        // 23 shares plus the admin's own row make 24 persons, more than the first page of 20.
        for (int i = 1; i <= 23; i++) {
            Person person = new Person(String.format("P%02d", i), "0000-00-00 00:00:01");
            person.doorKeyId = keyId;
            person.mobile = TestSupport.newMobile();
            api.postAddPerson(person).execute();
        }
        // Room answers only after the first page has come in.
        List<Runnable> held = new ArrayList<>();
        // Room runs its LiveData queries on ArchTaskExecutor's disk-IO executor, so holding those
        // runnables keeps the self row back while main-thread posts still run.
        DefaultTaskExecutor executor = new DefaultTaskExecutor();
        ArchTaskExecutor.getInstance().setDelegate(new TaskExecutor() {
            @Override
            public void executeOnDiskIO(Runnable runnable) {
                held.add(runnable);
            }

            @Override
            public void postToMainThread(Runnable runnable) {
                executor.postToMainThread(runnable);
            }

            @Override
            public boolean isMainThread() {
                return executor.isMainThread();
            }
        });
        KeyDetailActivity detail;
        PersonsAdapter persons;
        try {
            detail = Robolectric.buildActivity(KeyDetailActivity.class, new Intent(app, KeyDetailActivity.class)
                    .putExtra("door_key_id", keyId).putExtra("door_key_assign_person_count", 23)).setup().get();
            persons = (PersonsAdapter) rv(detail, R.id.rvPersons).getAdapter();
            // 20 rows with loading finished means the first page arrived before Room's self row.
            waitUntil(() -> persons.getDataCount() == 20 && !persons.isLoading());
        } finally {
            // Passing null restores the default executor even when the wait fails, so later tests
            // run Room normally.
            ArchTaskExecutor.getInstance().setDelegate(null);
        }
        // Runs the held queries on a real executor; the self row then arrives and the count
        // becomes 21.
        held.forEach(executor::executeOnDiskIO);
        waitUntil(() -> persons.getDataCount() == 21);
        // 23 from the intent plus the admin's own row gives 24.
        assertEquals("Persons: 24", text(decor(detail), R.id.tvBreadcrumb));

        List<String> names = TestSupport.pagedRows(rv(detail, R.id.rvPersons), R.id.tvHeading);
        assertEquals("Admin A (me)", names.get(0));
        // 24 distinct headings means each person appears once across the pages.
        assertEquals(24, new HashSet<>(names).size());

        click(decor(detail), R.id.btnAddPerson);
        Intent add = shadowOf(detail).getNextStartedActivity();
        // Hands back an add result without running the form; the breadcrumb must rise by one, from
        // 24 to 25.
        shadowOf(detail).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("person", new Person("P24", "0000-00-00 00:00:01")));
        assertEquals("Persons: 25", text(decor(detail), R.id.tvBreadcrumb));
    }

    @Test
    public void daysTurnedOffInTheEditDoNotTakeTheNewTime() throws Exception {
        // All seven days, so turning Saturday and Sunday off leaves five days that must take the
        // new end time.
        String[] shared = sharedKey(times("09:00 AM", "05:00 PM", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"));
        KeyDetailActivity detail = openKey(shared[2], 1);
        ShareKeyActivity share = editB(detail);
        click(decor(share), R.id.btnSat);
        click(decor(share), R.id.btnSun);
        // 18 becomes 06:00 PM, which every remaining day must carry.
        pickTime(share.findViewById(R.id.tvEndTimeOverlay), 18);
        click(decor(share), R.id.vgConfirm);
        back(share, detail);
        Map<String, DaySlot> times = signIn(shared[1]).get(0).authorizeTime;
        assertEquals("[Friday, Monday, Thursday, Tuesday, Wednesday]", new TreeSet<>(times.keySet()).toString());
        assertEquals("06:00 PM", times.get("Friday").getTimeSlots().get(0).getEndTime());
    }

    @Test
    public void severalTimesScreenKeepsAFullDay() throws Exception {
        String[] shared = sharedKey(tuesdayAndFullSaturday());
        KeyDetailActivity detail = openKey(shared[2], 1);
        ShareKeyActivity share = editB(detail);
        // Day index 1 is Tuesday, which gains 03:00 PM to 05:00 PM while full-day Saturday must
        // stay full day.
        addSecondSlotAndConfirm(detail, share, 1, 15, 17);
        Map<String, DaySlot> times = signIn(shared[1]).get(0).authorizeTime;
        assertTrue(times.get("Saturday").isFullDay());
        assertEquals("03:00 PM", times.get("Tuesday").getTimeSlots().get(1).getStartTime());
    }

    @Test
    public void fullDayMixedWithTimedDaysReadsAsSeveralTimes() throws Exception {
        Map<String, DaySlot> mixed = tuesdayAndFullSaturday();
        // Moves the full-day slot from Saturday to Monday, so Monday is full day and Tuesday is
        // timed.
        mixed.put("Monday", mixed.remove("Saturday"));
        String[] shared = sharedKey(mixed);
        KeyDetailActivity detail = openKey(shared[2], 1);
        ShareKeyActivity share = editB(detail);
        // Because the days differ, the single-time form shows neither full day nor a start time.
        assertFalse(((CompoundButton) share.findViewById(R.id.sFullDay)).isChecked());
        assertEquals("", text(decor(share), R.id.etStartTime));

        DoorKeysAdapter.showLockDialog(detail, signIn(shared[1]).get(0));
        ViewGroup days = ShadowDialog.getLatestDialog().findViewById(R.id.vgDaysAndTime);
        // Child 0 is Monday, shown as "Full day"; child 1 is Tuesday with its range.
        assertEquals("Full day", text(days.getChildAt(0), R.id.tvTime));
        assertEquals("10:00 AM to 01:00 PM", text(days.getChildAt(1), R.id.tvTime));
    }

    @Test
    public void editedTimeMustStillEndAfterItStarts() throws Exception {
        AddPersonActivity add = personFormForANewMobile();
        click(row(rv(add, R.id.rvTimes), 0), R.id.btnAddTime);
        AddTimeActivity time = next(add, AddTimeActivity.class);
        click(decor(time), R.id.tvFullDay);
        pickTime(decor(time).findViewById(R.id.tvStartTimeOverlay), 9);
        pickTime(decor(time).findViewById(R.id.tvEndTimeOverlay), 17);
        // Unticking 1 to 6 leaves Monday only, so the save goes through with one day.
        untickDays(time, 1, 2, 3, 4, 5, 6);
        click(decor(time), R.id.btnSave);
        back(time, add);

        click(row(rv(add, R.id.rvTimes), 0), R.id.ivEdit);
        AddTimeActivity edit = next(add, AddTimeActivity.class);
        // 8 is 08:00 AM, before the 09:00 AM start, so the pick is refused with a toast and the
        // end field keeps 05:00 PM.
        pickTime(decor(edit).findViewById(R.id.tvEndTimeOverlay), 8);
        assertEquals(app.getString(R.string.em_invalid_end_time), ShadowToast.getTextOfLatestToast());
        assertEquals("05:00 PM", text(decor(edit), R.id.etEndTime));
    }
    @Test
    public void sentShareKeepsItsTimesAsShown() throws Exception {
        signIn(register("Admin A"));
        Person person = share(addKey("Front door"), register("User B"), times("09:00 AM", "05:00 PM", "Monday"));
        api.postAddPerson(person).execute();
        // Sending the share must leave the object's own times as they were built.
        assertEquals("09:00 AM", person.authorizeTimes.get("Monday").getTimeSlots().get(0).getStartTime());
    }

    @Test
    public void personsPageCancelledByLeavingTheScreenLoadsOnReturn() throws Exception {
        String[] shared = sharedKey();
        Intent intent = new Intent(app, KeyDetailActivity.class).putExtra("door_key_id", shared[2])
                .putExtra("door_key_name", "Front door").putExtra("door_key_assign_person_count", 1);
        ActivityController<KeyDetailActivity> detail;
        synchronized (TestSupport.backend()) {
            // pause() runs while the lock holds the persons page back, so the screen leaves with
            // the request still out.
            detail = Robolectric.buildActivity(KeyDetailActivity.class, intent).setup().pause();
        }
        PersonsAdapter persons = (PersonsAdapter) rv(detail.get(), R.id.rvPersons).getAdapter();
        waitUntil(() -> !persons.isLoading());
        // On return, the page must load again and show the admin's row and B's row.
        detail.resume();
        waitUntil(() -> persons.getDataCount() == 2);
    }

    @Test
    public void personTakingAnInvitesRowShowsItsHistoryButton() throws Exception {
        signIn(register("Admin A"));
        String keyId = addKey("Front door");
        // The first number is unregistered and gives an invite row; the second is B, registered,
        // whose share follows it.
        for (String mobile : new String[]{TestSupport.newMobile(), register("User B")}) {
            api.postAddPerson(share(keyId, mobile, times("09:00 AM", "05:00 PM", "Monday"))).execute();
        }
        KeyDetailActivity detail = openKey(keyId, 2);
        assertEquals("Invited", text(row(rv(detail, R.id.rvPersons), 1), R.id.tvInactive));
        // Revoking the invite at row 1 moves B's share into that position, and that row must show
        // its history button.
        revokeSecondRow(detail);
        PersonsAdapter persons = (PersonsAdapter) rv(detail, R.id.rvPersons).getAdapter();
        // The wait also checks that a holder exists at position 1, since row() would otherwise
        // fail on null.
        waitUntil(() -> persons.getDataCount() == 2 && rv(detail, R.id.rvPersons).findViewHolderForAdapterPosition(1) != null);
        assertEquals(View.VISIBLE, row(rv(detail, R.id.rvPersons), 1).findViewById(R.id.ivHistory).getVisibility());
    }

    @Test
    public void severalTimesScreenTakesALaterEndTimeWestOfUtc() throws Exception {
        String[] shared = sharedKey();
        ShareKeyActivity share = editB(openKey(shared[2], 1));
        // The default zone is switched to one west of UTC and put back in finally so later tests
        // keep their zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            click(decor(share), R.id.btnSetMultiTime);
            SetMultipleTimeActivity multi = next(share, SetMultipleTimeActivity.class);
            ViewGroup days = multi.findViewById(R.id.llDaySlotsView);
            waitUntil(() -> days.getChildCount() == 7);
            // Child 0 is Monday's existing slot; its end moves from 05:00 PM to 06:00 PM.
            View slot = ((ViewGroup) days.getChildAt(0).findViewById(R.id.llTimeSlotView)).getChildAt(0);
            pickTime(slot.findViewById(R.id.etEndTime), 18);
            assertEquals("06:00 PM", text(slot, R.id.etEndTime));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void dayTurnedOffStaysOffWhenFullDayIsTurnedOn() throws Exception {
        String[] shared = sharedKey();
        KeyDetailActivity detail = openKey(shared[2], 1);
        ShareKeyActivity share = editB(detail);
        // Wednesday is turned off before full day is turned on, so B's key must hold Monday only;
        // with one entry, the map's order does not matter.
        click(decor(share), R.id.btnWed);
        click(decor(share), R.id.sFullDay);
        click(decor(share), R.id.vgConfirm);
        back(share, detail);
        assertEquals("[Monday]", signIn(shared[1]).get(0).authorizeTime.keySet().toString());
    }

    @Test
    public void deleteTappedTwiceOnATimeRowRemovesOnlyThatRow() throws Exception {
        AddPersonActivity add = personFormForANewMobile();
        click(row(rv(add, R.id.rvTimes), 0), R.id.btnAddTime);
        AddTimeActivity time = next(add, AddTimeActivity.class);
        click(decor(time), R.id.btnSave);
        back(time, add);
        // One added time row plus the footer row make two items, so a single removal leaves one.
        View delete = row(rv(add, R.id.rvTimes), 0).findViewById(R.id.ivDelete);
        delete.performClick();
        // Both taps run before idle, so the second lands on the same view before the list updates.
        delete.performClick();
        TestSupport.idle();
        assertEquals(1, rv(add, R.id.rvTimes).getAdapter().getItemCount());
    }

    @Test
    public void slotWithoutAnEndTimeStillShowsTheKeyInfo() throws Exception {
        // A null end time must not stop the key's info dialog from opening and showing the
        // sharer's name.
        String[] shared = sharedKey(times("09:00 AM", null, "Monday"));
        KeyDetailActivity detail = openKey(shared[2], 1);
        DoorKeysAdapter.showLockDialog(detail, signIn(shared[1]).get(0));
        assertEquals("Admin A", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvName));
    }
}
