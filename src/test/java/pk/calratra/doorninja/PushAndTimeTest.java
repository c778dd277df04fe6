/*
 * Sends RECEIVE broadcasts shaped like the push service's and checks which ones become
 * notifications, which are recorded as handled, and what tapping them opens. It also checks
 * notifications the backend queued before login, and what a device time change does to the server
 * time and to MainActivity. Users and shared keys come from the HistoryAndContactTest helpers. The
 * static time-changed flag is reset after every test.
 */
package pk.calratra.doorninja;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Base64;
import android.widget.TextView;

import com.yarolegovich.discretescrollview.DiscreteScrollView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pk.calratra.doorninja.HistoryAndContactTest.register;
import static pk.calratra.doorninja.HistoryAndContactTest.sharedKey;
import static pk.calratra.doorninja.HistoryAndContactTest.signIn;
import static pk.calratra.doorninja.TestSupport.waitUntil;

/**
 * Pushes through GcmBroadcastReceiver and GcmMessageHandler, notifications missed and
 * replayed at login, and the server time after a device time change.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndTimeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The flag is static, so a time change in one test would otherwise carry over into the next
     * one run in the same process.
     */
    @After
    public void clearTimeChange() {
        TimeChangeBroadcastReceiver.isTimeChanged = false;
    }

    /** A push as the push service delivers it, with the fields the backend stamps on a notification. */
    private static Intent push(String id, String sessionId, String type, String keyId, String message) {
        // The category is the app's package so the broadcast reaches its receiver; MANDATORY "1"
        // is what makes a handled push get reported, as the first test checks.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName())
                .putExtra(GcmImpl.NOTIFICATION_ID, id).putExtra(GcmImpl.SESSION_ID, sessionId)
                .putExtra(GcmImpl.TYPE, type).putExtra(GcmImpl.ITEM_ID, keyId).putExtra(GcmImpl.MANDATORY, "1")
                .putExtra(GcmImpl.NOTIFICATION_TITLE, "Door Ninja").putExtra(GcmImpl.NOTIFICATION_MESSAGE, message)
                .putExtra(GcmImpl.MESSAGE, message);
    }

    /**
     * Static so that the static push() can reach the application.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The handled list is stored Base64-encoded. Decoding it gives JSON text such as
     * [{"notificationId":"9001"}] after push 9001, or [] when nothing was handled.
     */
    private String handled() {
        return new String(Base64.decode(LoginActivity.getGcmNotificationsHandled((App) app), Base64.NO_WRAP));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * A key-added push carrying the current session id is posted under its own id and recorded as
     * handled. It loads the key into the carousel once the handler runs, and on tap it reopens
     * MainActivity with the message dialog.
     */
    @Test
    public void pushForTheSessionIsNotifiedOpensItsKeyAndTheHeartbeatBringsItIn() {
        LoginResponse ann = register("Ann"), bob = register("Bob");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, signIn(bob)).setup();
        DiscreteScrollView carousel = main.get().findViewById(R.id.dsvKeys);
        String keyId = sharedKey(ann, bob, "Front door", HistoryAndContactTest.NEVER);
        // The session id of this sign-in; the push must carry it to be accepted.
        String session = UserPreference.getInstance(app).getSessionId();

        String message = "Ann shared the key \"Front door\" with you.";
        app.sendBroadcast(push("9001", session, GcmImpl.TYPE_DOOR_KEY_ADDED, keyId, message));
        TestSupport.idle();
        // The notification is posted under the push's id, 9001.
        Notification posted = shadowOf(notifications).getNotification(9001);
        assertNotNull(posted);
        assertEquals(message, posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The push is mandatory: the next heartbeat or login reports it as handled.
        waitUntil(() -> handled().equals("[{\"notificationId\":\"9001\"}]"));

        // The receiver hands the push on to a service. Robolectric records started services
        // without running them, so the test builds GcmMessageHandler and calls onHandleIntent
        // itself.
        Intent handed = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GcmMessageHandler.class, handed).create().get().onHandleIntent(handed);
        waitUntil(() -> carousel.getAdapter().getItemCount() == 1);

        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // newIntent hands the tap to the running activity, which shows the message and the
        // sharer's name in a dialog.
        main.newIntent(tap);
        TestSupport.idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(message, text(info, R.id.tvPnDetail));
        assertEquals("Ann", text(info, R.id.tvName));
    }

    /**
     * A push for another session, and a push for the right session after the token is cleared,
     * both leave no notification and nothing marked handled.
     */
    @Test
    public void pushForAnotherSessionOrWithoutATokenIsDropped() {
        signIn(register("Bob"));
        String session = UserPreference.getInstance(app).getSessionId();
        app.sendBroadcast(push("9002", "another-session", GcmImpl.TYPE_DOOR_KEY_UPDATED, "1", "Updated"));
        TestSupport.idle();
        // Opening the login screen signs the user out (the token is cleared).
        Robolectric.buildActivity(LoginActivity.class).create();
        app.sendBroadcast(push("9003", session, GcmImpl.TYPE_DOOR_KEY_UPDATED, "1", "Updated"));
        TestSupport.idle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals("[]", handled());
    }

    /**
     * Two pushes posted together keep separate tap intents: the notification for 9101 still
     * carries key 12 rather than 13.
     */
    @Test
    public void eachNotificationOpensItsOwnKey() {
        signIn(register("Bob"));
        String session = UserPreference.getInstance(app).getSessionId();
        app.sendBroadcast(push("9101", session, GcmImpl.TYPE_DOOR_KEY_UPDATED, "12", "Porch updated"));
        app.sendBroadcast(push("9102", session, GcmImpl.TYPE_DOOR_KEY_UPDATED, "13", "Cellar updated"));
        TestSupport.idle();
        Notification porch = shadowOf(notifications).getNotification(9101);
        assertEquals("12", shadowOf(porch.contentIntent).getSavedIntent().getStringExtra(GcmImpl.ITEM_ID));
    }

    /**
     * A notification the backend queued before login is posted when signIn retrieves the heartbeat
     * data, and its tap intent carries the key id sent with it.
     */
    @Test
    public void notificationPendingOnTheServerIsReplayedAtLogin() {
        LoginResponse bob = register("Bob");
        TestSupport.backend().notify(bob.personal.user_id, GcmImpl.TYPE_DOOR_KEY_BLOCKED, "1", "Ann blocked your access to \"Front door\".");
        signIn(bob);
        TestSupport.idle();
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        assertEquals(1, all.size());
        assertEquals("Ann blocked your access to \"Front door\".", all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(all.get(0).contentIntent).getSavedIntent();
        assertEquals("1", tap.getStringExtra(GcmImpl.ITEM_ID));
    }

    /**
     * With no server time known yet, a time change leaves the server time within a minute of the
     * device clock.
     */
    @Test
    public void timeChangeBeforeAnyServerSyncKeepsTheDeviceTime() {
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        TestSupport.idle();
        assertTrue(Math.abs(TimeManager.getInstance().getServerTimeInMillis() - System.currentTimeMillis()) < 60_000);
    }

    /**
     * After the device clock is changed, the unlock check uses the server time, so a key still
     * valid by the device clock is refused as expired. Resuming MainActivity then sends the user
     * back through SplashActivity in a fresh task.
     */
    @Test
    public void timeChangeReturnsThroughTheSplashAndUnlockChecksUseServerTime() {
        LoginResponse ann = register("Ann"), bob = register("Bob");
        // The expiry is the last second of tomorrow's date in the Asia/Karachi zone, written as a
        // local date-time string.
        String tomorrow = LocalDate.now(ZoneId.of("Asia/Karachi")).plusDays(1) + " 23:59:59";
        sharedKey(ann, bob, "Front door", tomorrow);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, signIn(bob)).setup();
        DiscreteScrollView carousel = main.get().findViewById(R.id.dsvKeys);
        waitUntil(() -> carousel.findViewHolderForAdapterPosition(0) != null);
        // Location is granted and GPS enabled so the lock tap gets past the location check to the
        // expiry check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Two days pass, but the device clock is set back to where it was: the key, valid until
        // tomorrow by the device clock, has expired by the server's.
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        // The TIME_CHANGED broadcast lets the app note the change before the lock is tapped.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        TestSupport.idle();
        carousel.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivLock).performClick();
        waitUntil(() -> ShadowToast.showedToast(app.getString(R.string.key_expired)));

        // Pausing and resuming after the time change makes the activity start SplashActivity with
        // a cleared task and finish itself.
        main.pause().resume();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertTrue(main.get().isFinishing());
    }
}
