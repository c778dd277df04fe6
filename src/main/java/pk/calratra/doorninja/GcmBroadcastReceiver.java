/*
 * Handles incoming push broadcasts: each intent is retargeted to GcmMessageHandler and started as
 * a wakeful service, then shown as a notification. showNotification reads the notification id (1
 * when missing or not a number), drops the push unless a token exists and the session id matches
 * the stored one, and records mandatory server notifications. It then posts a notification only
 * for the door-key types accepted by GcmImpl that carry a message, opening MainActivity.
 * skipGcmNotification holds the session check and is public static, so it can be called from
 * outside.
 */
package pk.calratra.doorninja;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.crashlytics.android.Crashlytics;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        UserPreference.getInstanceSp(context);
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmMessageHandler.class.getName());
        // The same intent object is given the handler component and then, inside showNotification,
        // retargeted to MainActivity.
        startWakefulService(context, intent.setComponent(comp));
        showNotification(context, intent);
    }

    public static void showNotification(Context context,
                                        Intent intent) {
        // The default id 1 is used when the extra is missing or not numeric; isParsed then stays
        // false, so no mandatory record is written.
        int notiId = 1;
        boolean isParsed = false;
        try {
            notiId = Integer.parseInt(intent.getStringExtra(GcmImpl.NOTIFICATION_ID));
            isParsed = true;
        } catch (Exception ignored) {}
        String title = intent.getStringExtra(GcmImpl.NOTIFICATION_TITLE);
        String message = intent.getStringExtra(GcmImpl.NOTIFICATION_MESSAGE);
        String type = intent.getStringExtra(GcmImpl.TYPE);
        String sessionId = intent.getStringExtra(GcmImpl.SESSION_ID);
        String mandatory = intent.getStringExtra(GcmImpl.MANDATORY);
        // Pushes are dropped when no user token is stored or when they belong to another session.
        if (skipGcmNotification(context, sessionId)) {
            return;
        }
        // A record is written only for a parsed id whose mandatory value is present and not "0",
        // and only for non-local intents. This happens before the type check, so unsupported types
        // are recorded too.
        if(isParsed && mandatory != null && !mandatory.equals("0") && !intent.hasExtra(GcmImpl.NOTIFICATION_IS_LOCAL)) {
            GcmNotification gcmNotification = new GcmNotification();
            gcmNotification.id = notiId + "";
            gcmNotification.mandatory = "1";
            new GcmNotificationRepository(context).insertOrReplace(gcmNotification);
        }
        if (!GcmImpl.isNotificationImplemented(type)) {
            return;
        }
        // A missing or empty message is logged and no notification is posted.
        if (message == null || message.equals("")) {
            Crashlytics.log("notificationMessage missing, notiId = " + notiId);
            return;
        }
        intent.setClass(context, MainActivity.class);
        // Brings an existing MainActivity to the top instead of stacking a new one; the extra
        // marks the launch as coming from a push.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("fromToMain", "fromPushNotification");

        long when = System.currentTimeMillis();
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later, posting requires a channel; the "default" id created here
        // matches the id given to the builder below, and creating an existing channel again is
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "default";
            CharSequence name = "Important";
            String description = "All important information notification";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setDescription(description);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        // The notification id as request code gives each notification its own PendingIntent, so
        // each opens its own key.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "default")
                .setContentTitle(title == null || title.equals("") ? context.getString(R.string.app_name) : title)
                .setContentText(message)
                .setWhen(when)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(PendingIntent.getActivity(context, notiId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Lollipop and later get a tinted icon; older versions use the icon with its own
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.setSmallIcon(R.drawable.notification_app).setColor(context.getResources().getColor(R.color.colorPrimary));
        } else {
            notification.setSmallIcon(R.drawable.notification_app_with_bg);
        }

        // Notifying with an id already in use replaces the earlier notification with that id.
        mNotificationManager.notify(notiId, notification.build());
    }

    /**
     * Returns true, meaning skip, when the stored token is empty, the push has no session id, or
     * the session id differs from the stored one.
     */
    public static boolean skipGcmNotification(Context context, String sessionId) {
        return UserPreference.getInstance(context).getToken().equals("") ||
                sessionId == null ||
                !UserPreference.getInstance(context).getSessionId().equals(sessionId);
    }
}
