/*
 * Exercises a key's history screens and the contact form with freshly registered users. Server
 * state is built with direct POSTs under each user's token, and local state with inserts into the
 * app's Room store. The history tests have one user share a key with another and upload that
 * user's unlocks, then sign in and open KeyDetailActivity, HistoryActivity or
 * HistoryDetailActivity. Screens are checked by flattening visible RecyclerView rows into
 * pipe-joined strings. The static helpers are package-visible so other tests in the package can
 * reuse them.
 */
package pk.calratra.doorninja;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pk.calratra.doorninja.TestSupport.waitUntil;

/**
 * A key's unlock history (combined, per person, offline) and the contact form.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryAndContactTest {

    /**
     * Used as the share expiry for shares that should stay valid throughout a test.
     */
    static final String NEVER = "0000-00-00 00:00:01";
    private final Application app = RuntimeEnvironment.getApplication();
    // ------------------------------------------------------------ helpers (also used by PushAndTimeTest)

    /** A POST to the backend as another device would make it, under that user's token. */
    static JsonObject api(String token, String path, JsonObject body) {
        // The test fails unless the reply's code is "11", and the failure message carries both the
        // path and the whole reply.
        JsonObject r = TestSupport.post(path, token, body);
        assertEquals(path + ": " + r, "11", r.get("code").getAsString());
        return r;
    }

    static JsonObject json(String... pairs) {
        JsonObject o = new JsonObject();
        // Arguments alternate name then value, so json("key_id", "7") gives {"key_id":"7"}; an odd
        // count runs past the array on its last name.
        for (int i = 0; i < pairs.length; i += 2) o.addProperty(pairs[i], pairs[i + 1]);
        return o;
    }

    /** A new user (password 1234), registered through the app's API. */
    static LoginResponse register(String name) {
        try {
            return TestSupport.register(name, TestSupport.newMobile(), "1234");
        } catch (Exception e) {
            // The checked exception is wrapped so this helper can be called inline in declarations
            // such as register("Ann").
            throw new RuntimeException(e);
        }
    }

    /** The owner adds a key and shares it with another user; returns the key id. */
    static String sharedKey(LoginResponse owner, LoginResponse with, String title, String expiry) {
        // The key_id from the backend's reply is returned and later used for usage uploads and for
        // the history intents.
        String keyId = api(owner.token, "keys/addKey", json("title", title, "ssid", "DN-" + title,
                "bssid", "02:00:00:00:00:01", "url", "http://127.0.0.1:9/LOCK")).get("key_id").getAsString();
        JsonObject share = json("key_id", keyId, "mobile", with.personal.mobile, "expiry", expiry);
        // isActive is added separately because json only writes string values and this one is the
        // number 1.
        share.addProperty("isActive", 1);
        api(owner.token, "keys/addPerson", share);
        return keyId;
    }

    /** Signs in on the login screen as a user would; returns the intent it starts (MainActivity). */
    static Intent signIn(LoginResponse user) {
        return TestSupport.signInOnLoginScreen(user.personal.mobile, "1234");
    }

    static <A extends Activity> A started(Activity from, Class<A> type) {
        // Takes the next intent the activity started, checks that it targets the given class, and
        // builds that activity from the same intent so the extras carry over.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static List<String> rows(RecyclerView rv, int... ids) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // A row whose first view is hidden is skipped as a loading row. For example, a row
            // showing Bob with his date and time becomes "Bob|Wed, 07 Jan, 2026|07:05 AM".
            if (!row.findViewById(ids[0]).isShown()) continue;  // the loading row
            StringBuilder sb = new StringBuilder();
            // Only children currently laid out in the RecyclerView are read, so rows scrolled out
            // of view are not in the result.
            for (int id : ids) sb.append(sb.length() == 0 ? "" : "|").append(((TextView) row.findViewById(id)).getText());
            rows.add(sb.toString());
        }
        return rows;
    }

    private static JsonObject usage(String keyId, String... times) {
        List<KeyUsage> list = new ArrayList<>();
        for (String t : times) {
            KeyUsage u = new KeyUsage();
            u.key_id = keyId;
            u.time = t;
            list.add(u);
        }
        // The list is serialized to a JSON string and sent as the single "usage" field of the
        // keys/usage POST.
        return json("usage", new Gson().toJson(list));
    }

    /** Unlocks recorded on this phone and not yet uploaded; returns the store once they are in it. */
    private KeyUsageDao unlockedOnThePhone(String keyId, String... times) {
        KeyUsageRepository local = new KeyUsageRepository(app);
        for (String t : times) {
            KeyUsage u = new KeyUsage();
            u.key_id = keyId;
            u.time = t;
            local.insert(u);
        }
        KeyUsageDao dao = DoorNinjaDatabase.getDatabase(app).keyUsageDao();
        // Inserts finish asynchronously, so the wait lasts until the pending-usage query, limited
        // to 10, returns as many rows as were given.
        waitUntil(() -> dao.getKeyUsagesSynchronous(10).size() == times.length);
        return dao;
    }

    private KeyDetailActivity keyDetail(String keyId) {
        // Opens the key detail screen with the key id, the name "Front door" and an
        // assigned-person count of 1.
        Intent i = new Intent(app, KeyDetailActivity.class).putExtra("door_key_id", keyId)
                .putExtra("door_key_name", "Front door").putExtra("door_key_assign_person_count", 1);
        return Robolectric.buildActivity(KeyDetailActivity.class, i).setup().get();
    }

    // ------------------------------------------------------------ tests

    @Test
    public void combinedHistoryListsEveryUnlockAndOpensOnePersonsHistory() {
        LoginResponse ann = register("Ann"), bob = register("Bob");
        String keyId = sharedKey(ann, bob, "Front door", NEVER);
        // Bob's unlock goes straight to the server, while Ann's two are only stored on the phone
        // until the sync service runs.
        api(bob.token, "keys/usage", usage(keyId, "2026-01-07 07:05:00"));
        signIn(ann);
        // Ann's two unlocks are recorded on her phone and uploaded by the app's sync service.
        KeyUsageDao dao = unlockedOnThePhone(keyId, "2026-01-05 09:15:00", "2026-01-06 18:40:00");
        // onHandleIntent is called directly on the created service so the upload happens inside
        // the test; afterwards the local queue must be empty.
        Robolectric.buildService(SendUsageHistoryService.class).create().get().onHandleIntent(new Intent());
        assertEquals(0, dao.getKeyUsagesSynchronous(10).size());

        KeyDetailActivity detail = keyDetail(keyId);
        detail.findViewById(R.id.btnHistory).performClick();
        HistoryActivity history = started(detail, HistoryActivity.class);
        RecyclerView rv = history.findViewById(R.id.rvKeys);
        waitUntil(() -> rows(rv, R.id.tvTitle).size() == 3);
        assertEquals("Front door", ((TextView) history.findViewById(R.id.tvBreadcrumb)).getText().toString());
        // The rows run newest first across both users, with dates as "Wed, 07 Jan, 2026" and times
        // on a 12-hour clock.
        assertEquals(Arrays.asList("Bob|Wed, 07 Jan, 2026|07:05 AM", "Ann|Tue, 06 Jan, 2026|06:40 PM",
                "Ann|Mon, 05 Jan, 2026|09:15 AM"), rows(rv, R.id.tvTitle, R.id.tvDate, R.id.tvTime));

        // The first row is Bob's 07 Jan unlock, so clicking it opens his history, with a
        // breadcrumb of person name, " > " and key name.
        rv.getChildAt(0).performClick();
        HistoryDetailActivity bobs = started(history, HistoryDetailActivity.class);
        assertEquals("Bob > Front door", ((TextView) bobs.findViewById(R.id.tvBreadcrumb)).getText().toString());
        RecyclerView bobRows = bobs.findViewById(R.id.rvKeys);
        waitUntil(() -> rows(bobRows, R.id.tvDate).size() == 1);
        assertEquals(Arrays.asList("Wed, 07 Jan, 2026|07:05 AM"), rows(bobRows, R.id.tvDate, R.id.tvTime));
    }

    @Test
    public void historyPagesPastTheLocalRowsWithoutSkippingServerRows() {
        LoginResponse ann = register("Ann"), bob = register("Bob");
        String keyId = sharedKey(ann, bob, "Front door", NEVER);
        String[] times = new String[23];
        // The loop makes 23 server unlocks dated 2026-01-01 to 2026-01-23 at 08:00; %02d zero-pads
        // the day.
        for (int i = 0; i < times.length; i++) times[i] = String.format("2026-01-%02d 08:00:00", i + 1);
        api(bob.token, "keys/usage", usage(keyId, times));
        signIn(ann);
        // Two of Ann's unlocks are still only on her phone.
        unlockedOnThePhone(keyId, "2026-02-01 09:00:00", "2026-02-02 09:00:00");

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, new Intent(app, HistoryActivity.class)
                .putExtra(HistoryActivity.DOOR_KEY_ID, keyId).putExtra("breadcrumb", "Front door")).setup().get();
        RecyclerView rv = history.findViewById(R.id.rvKeys);
        // The first page must hold 22 adapter items. pagedRows then pages on, and exactly 25
        // distinct dates are expected, 23 from the server plus 2 local, so nothing is repeated or
        // skipped.
        waitUntil(() -> rv.getAdapter().getItemCount() == 22);
        List<String> dates = TestSupport.pagedRows(rv, R.id.tvDate);
        assertEquals(25, dates.size());
        assertEquals(25, new HashSet<>(dates).size());
    }

    @Test
    public void personsHistoryOfflineShowsTheErrorPanelAndRetryLoadsIt() {
        LoginResponse ann = register("Ann"), bob = register("Bob");
        String keyId = sharedKey(ann, bob, "Front door", NEVER);
        api(bob.token, "keys/usage", usage(keyId, "2026-01-07 07:05:00"));
        signIn(ann);
        KeyDetailActivity detail = keyDetail(keyId);
        RecyclerView persons = detail.findViewById(R.id.rvPersons);
        waitUntil(() -> rows(persons, R.id.tvHeading).contains("Bob"));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // The active network info is saved before it is cleared, so the app sees no connection
        // when the person's history loads, and the saved value restores it later.
        shadowOf(cm).setActiveNetworkInfo(null);
        View bobRow = persons.getChildAt(rows(persons, R.id.tvHeading).indexOf("Bob"));
        bobRow.findViewById(R.id.ivHistory).performClick();
        HistoryActivity history = started(detail, HistoryActivity.class);
        // idle lets the failed load report before the error panel and its unable-to-connect-server
        // message are checked.
        TestSupport.idle();
        assertEquals(View.VISIBLE, history.findViewById(R.id.vgError).getVisibility());
        assertEquals(history.getString(R.string.unable_to_connect_server),
                ((TextView) history.findViewById(R.id.tvErrorMessage)).getText().toString());

        // After the saved network info is restored, pressing btnError retries the load; the panel
        // must hide and Bob's single unlock must show.
        shadowOf(cm).setActiveNetworkInfo(online);
        history.findViewById(R.id.btnError).performClick();
        RecyclerView rv = history.findViewById(R.id.rvKeys);
        waitUntil(() -> rows(rv, R.id.tvDate).size() == 1);
        assertEquals(View.GONE, history.findViewById(R.id.vgError).getVisibility());
        assertEquals(Arrays.asList("Wed, 07 Jan, 2026|07:05 AM"), rows(rv, R.id.tvDate, R.id.tvTime));
    }

    @Test
    public void historyOfAKeyNoLongerSharedEndsItsLoadingRowWhichOpensNothing() {
        LoginResponse ann = register("Ann"), bob = register("Bob");
        String keyId = sharedKey(ann, bob, "Front door", NEVER);
        signIn(bob);
        // Ann removes Bob from the key after he has signed in, so his history request for it is
        // refused by the server.
        api(ann.token, "keys/deleteUserKey", json("key_id", keyId, "user_id", bob.personal.user_id));
        Intent intent = new Intent(app, HistoryActivity.class).putExtra(HistoryActivity.DOOR_KEY_ID, keyId)
                .putExtra("breadcrumb", "Front door");
        HistoryActivity history;
        // The activity is built and its only row clicked while the TestSupport.backend() object is
        // locked, and that click must start no activity.
        synchronized (TestSupport.backend()) {
            history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
            RecyclerView rv = history.findViewById(R.id.rvKeys);
            waitUntil(() -> rv.getChildCount() == 1);
            rv.getChildAt(0).performClick();
            assertNull(shadowOf(history).getNextStartedActivity());
        }
        RecyclerView rv = history.findViewById(R.id.rvKeys);
        // After the lock is released, the refusal toast "You do not have this key." must appear
        // and the list must end empty.
        waitUntil(() -> ShadowToast.showedToast("You do not have this key."));
        assertEquals(0, rv.getAdapter().getItemCount());

        HistoryDetailActivity detail = Robolectric.buildActivity(HistoryDetailActivity.class,
                intent.setClass(app, HistoryDetailActivity.class).putExtra(HistoryActivity.PERSON_ID, bob.personal.user_id)).setup().get();
        RecyclerView detailRows = detail.findViewById(R.id.rvKeys);
        // A count of 2 is the earlier refusal toast plus the one from the detail screen.
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(0, detailRows.getAdapter().getItemCount());
    }

    @Test
    public void contactFormFromTheDrawerNeedsAPurposeAndIsSent() {
        LoginResponse cara = register("Cara");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn(cara)).setup().get();
        RecyclerView drawer = main.findViewById(R.id.drawerList);
        TestSupport.idle();
        // The second drawer entry must open GetDoorNinjaActivity.
        drawer.getChildAt(1).performClick();
        GetDoorNinjaActivity form = started(main, GetDoorNinjaActivity.class);
        EditText name = form.findViewById(R.id.etName), purpose = form.findViewById(R.id.etPurpose);
        // The test waits for the name field, which is filled after the form opens, and then checks
        // that the mobile field holds the user's number.
        waitUntil(() -> name.getText().toString().equals("Cara"));
        assertEquals(cara.personal.mobile, ((EditText) form.findViewById(R.id.etMobile)).getText().toString());
        ((EditText) form.findViewById(R.id.etEmail)).setText("cara@example.com");

        View send = form.findViewById(R.id.ivConfirmBtn);
        send.performClick();
        // Sending with an empty purpose must show the please-enter-purpose toast; only the second
        // send, with a purpose, leads to the thank-you dialog.
        assertEquals(form.getString(R.string.em_please_enter_purpose), ShadowToast.getTextOfLatestToast());
        purpose.setText("A lock for our office");
        send.performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(((TextView) done.findViewById(android.R.id.message)).getText().toString().startsWith("Thank you, Cara."));
        // Confirming the thank-you dialog and then idling must leave the form finishing.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(form.isFinishing());
    }
}
