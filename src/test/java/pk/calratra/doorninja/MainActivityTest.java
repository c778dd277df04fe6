/*
 * Drives MainActivity under Robolectric against the backend stub for a user who administers one
 * key and has a second key shared with them by another user. The accounts, keys and share are
 * created once through the API and kept in static fields. Before each test, local data is cleared
 * and the user is signed in again. Tests go through start(), which waits until both keys are
 * bound, and then check the carousel, key chain, info dialog, drawer, push intent, push
 * registration and the location check.
 */
package pk.calratra.doorninja;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.yarolegovich.discretescrollview.DiscreteScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pk.calratra.doorninja.TestSupport.waitUntil;

/**
 * The main screen of a user who administers one key and has one shared with him.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Static, so they outlive each test instance; signIn builds the accounts only while user is
     * still null, and later tests reuse them.
     */
    private static LoginResponse user;
    private static String ownKeyId;
    private static String sharedKeyId;

    @Before
    public void signIn() throws Exception {
        if (user == null) {
            String mobile = TestSupport.newMobile();
            // The sharing owner is registered first under a separate number; the user's number is
            // kept in mobile because the share and the later login both need it.
            LoginResponse owner = TestSupport.register("Bilal Sharer", TestSupport.newMobile(), "1111");
            user = TestSupport.register("Ali Main", mobile, "2222");
            ownKeyId = addKey(user, "Home");
            sharedKeyId = addKey(owner, "Office");
            // The share record names the user's mobile, points at the owner's key and expires in
            // 2030, which the info dialog test checks by year only.
            Person person = new Person("Ali Main", "2030-06-30 00:00:00");
            person.doorKeyId = sharedKeyId;
            person.mobile = mobile;
            person.isActive = true;
            // Only Monday gets a slot, the 09:00 AM to 05:00 PM interval the info dialog test
            // expects.
            DaySlot monday = new DaySlot(new TimeSlot("09:00 AM", "05:00 PM"));
            person.authorizeTimes.put("Monday", monday);
            UserPreference.getInstance(RuntimeEnvironment.getApplication()).setToken(owner.token);
            // "11" is the code register() also treats as success.
            assertEquals("11", WebService.getInstance().getApiInstance().postAddPerson(person).execute().body().response.code);
            // Logging in again after the share means the response later handed to signIn is taken
            // once the share exists.
            user = TestSupport.login(mobile, "2222");
        }
        // Cleared before every test so no local state from an earlier test is present when the
        // user signs in.
        Util.clearData(RuntimeEnvironment.getApplication());
        TestSupport.signIn(user);
    }

    /**
     * Posts a key under the given admin's token and returns the id the server assigns. The BSSID
     * ends in the title's length, so Home gets 02:00:00:00:00:04 and Office gets
     * 02:00:00:00:00:06, keeping the two keys apart.
     */
    private static String addKey(LoginResponse admin, String title) throws Exception {
        UserPreference.getInstance(RuntimeEnvironment.getApplication()).setToken(admin.token);
        DoorKey key = new DoorKey(title, null, true);
        key.ssid = "DOOR_" + title;
        key.setBssid("02:00:00:00:00:0" + title.length());
        key.setPassword("12345678");
        return WebService.getInstance().getApiInstance().postAddKey(key).execute().body().response.key_id;
    }

    /**
     * The keys reach the carousel off the main thread, so the activity is returned only once the
     * adapter holds two items and position 0 has a bound view holder.
     */
    private static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        DiscreteScrollView keys = activity.findViewById(R.id.dsvKeys);
        waitUntil(() -> keys.getAdapter().getItemCount() == 2 && keys.findViewHolderForAdapterPosition(0) != null);
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The own key is carousel item 0 with the admin subheading, the key chain lists both keys, and
     * tapping the shared row moves the carousel to item 1.
     */
    @Test
    public void carouselAndKeyChainShowOwnAndSharedKeys() {
        MainActivity activity = start(new Intent());
        RecyclerView.ViewHolder own = ((DiscreteScrollView) activity.findViewById(R.id.dsvKeys)).findViewHolderForAdapterPosition(0);
        assertEquals("Home", text(own.itemView, R.id.tvHeading));
        assertEquals(activity.getString(R.string.you_admin_to_key), text(own.itemView, R.id.tvSubHeading));

        RecyclerView chain = activity.findViewById(R.id.rvKeyChain);
        assertEquals(2, chain.getAdapter().getItemCount());
        // Row 1 may not be laid out yet, so the chain is scrolled and the test waits for its view
        // holder before reading it.
        chain.scrollToPosition(1);
        waitUntil(() -> chain.findViewHolderForAdapterPosition(1) != null);
        View sharedRow = chain.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Office", text(sharedRow, R.id.tvHeading));
        assertEquals("Shared with you by Bilal Sharer", text(sharedRow, R.id.tvSubHeading));

        sharedRow.findViewById(R.id.vgDoorKeyItem).performClick();
        assertEquals(1, ((DiscreteScrollView) activity.findViewById(R.id.dsvKeys)).getCurrentItem());
    }

    /**
     * The subheading is hidden while the shared key's person has no name, and it shows the sharer
     * line again once the name is written back; each change goes through the repository, and the
     * test waits for the carousel to reflect it.
     */
    @Test
    public void sharedKeyThatGetsItsSharersNameShowsIt() {
        MainActivity activity = start(new Intent());
        DiscreteScrollView keys = activity.findViewById(R.id.dsvKeys);
        keys.scrollToPosition(1);
        waitUntil(() -> keys.findViewHolderForAdapterPosition(1) != null);
        DoorKeyRepository repository = new DoorKeyRepository(RuntimeEnvironment.getApplication());
        // Position 1 is the shared key; editing this object and writing it back is how the test
        // changes the stored record.
        DoorKey office = ((DoorKeysAdapter) keys.getAdapter()).mData.get(1);
        office.person.name = null;
        repository.insertOrReplace(office);
        waitUntil(() -> keys.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvSubHeading).getVisibility() == View.GONE);

        office.person.name = "Bilal Sharer";
        repository.insertOrReplace(office);
        waitUntil(() -> keys.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvSubHeading).getVisibility() == View.VISIBLE);
        assertEquals("Shared with you by Bilal Sharer", text(keys.findViewHolderForAdapterPosition(1).itemView, R.id.tvSubHeading));
    }

    @Test
    public void infoIconShowsExpiryAndWeeklyTimes() {
        MainActivity activity = start(new Intent());
        DiscreteScrollView keys = activity.findViewById(R.id.dsvKeys);
        keys.scrollToPosition(1);
        waitUntil(() -> keys.findViewHolderForAdapterPosition(1) != null);
        keys.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivInfo).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bilal Sharer", text(dialog.getWindow().getDecorView(), R.id.tvName));
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.tvExpiry).contains("2030"));
        assertEquals(activity.getString(R.string.time_interval_to, "09:00 AM", "05:00 PM"),
                text(dialog.getWindow().getDecorView(), R.id.tvTime));
        // Seven rows, one per weekday, though only Monday carries a slot.
        assertEquals(7, ((ViewGroup) dialog.findViewById(R.id.vgDaysAndTime)).getChildCount());
    }

    @Test
    public void drawerOpensKeySettingsWithABackArrow() {
        MainActivity activity = start(new Intent());
        RecyclerView drawer = activity.findViewById(R.id.drawerList);
        waitUntil(() -> drawer.findViewHolderForAdapterPosition(0) != null);
        assertEquals(activity.getString(R.string.key_settings), text(drawer.findViewHolderForAdapterPosition(0).itemView, R.id.tvTitle));
        drawer.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Idling lets the fragment transaction run, after which a fragment sits in flContainer and
        // the action bar shows the up arrow.
        TestSupport.idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.flContainer));
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Back removes the fragment again, leaving the container empty.
        activity.onBackPressed();
        TestSupport.idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.flContainer));
    }

    /**
     * The intent carries the fromToMain marker, the shared key's id and a message; the activity
     * answers with a dialog holding the message and the sharer's name.
     */
    @Test
    public void pushOpensItsKeyWithTheMessage() {
        Intent push = new Intent().putExtra("fromToMain", "fromPushNotification")
                .putExtra(GcmImpl.ITEM_ID, sharedKeyId).putExtra(GcmImpl.MESSAGE, "Your key was updated");
        start(push);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Your key was updated", text(dialog.getWindow().getDecorView(), R.id.tvPnDetail));
        assertEquals("Bilal Sharer", text(dialog.getWindow().getDecorView(), R.id.tvName));
    }

    /**
     * Passes once the push_registered preference holds a non-empty value, which start() alone must
     * bring about.
     */
    @Test
    public void gcmIdIsRegisteredOnTheBackend() {
        start(new Intent());
        waitUntil(() -> !UserPreference.getInstanceSp(RuntimeEnvironment.getApplication()).getString("push_registered", "").isEmpty());
    }

    @Test
    public void lockNeedsLocationPermission() {
        MainActivity activity = start(new Intent());
        // Without the fine-location permission the check returns false and requests that
        // permission.
        assertFalse(activity.checkLocationStateAndEnableLocation());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // With the permission granted and the GPS provider on, the same check returns true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((android.location.LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        assertTrue(activity.checkLocationStateAndEnableLocation());
    }
}
