/*
 * Holds the push extra keys and type names, and runs the push registration flow.
 * registerGCMifRequired compares a stored app version and a "push_registered" flag against the
 * installed versionName and starts getRegId when registration is needed. getRegId registers with
 * the sender id on a background thread, and callSendGcm posts the resulting id to the server. The
 * "push_registered" flag is saved only when the server answers with code "11". unRegId
 * unregisters, removes that flag and then always runs getRegId again.
 */
package pk.calratra.doorninja;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GcmImpl {

    private static final String TAG = GcmImpl.class.getSimpleName();

    public static final String SESSION_ID = "sessionId";
    public static final String TYPE = "type";
    public static final String ITEM_ID = "itemId";
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";
    public static final String NOTIFICATION_ID = "notificationId";
    public static final String NOTIFICATION_TITLE = "notificationTitle";
    public static final String NOTIFICATION_MESSAGE = "notificationMessage";
    public static final String NOTIFICATION_IS_LOCAL = "notificationIsLocal";
    public static final String MANDATORY = "mandatory";

    public static final String TYPE_DOOR_KEY_ADDED = "doorKeyAdded";
    public static final String TYPE_DOOR_KEY_REMOVED = "doorKeyRemoved";
    public static final String TYPE_DOOR_KEY_UPDATED = "doorKeyUpdated";
    public static final String TYPE_DOOR_KEY_BLOCKED = "doorKeyBlocked";
    public static final String TYPE_DOOR_KEY_UN_BLOCKED = "doorKeyUnBlocked";
    public static final String TYPE_KEY_ERROR = "KeyError";

    /**
     * Matching ignores case and null is rejected; these are the only types that showNotification
     * turns into visible notifications.
     */
    public static boolean isNotificationImplemented(String type) {
        return type != null && (type.equalsIgnoreCase(TYPE_DOOR_KEY_ADDED) ||
                type.equalsIgnoreCase(TYPE_DOOR_KEY_REMOVED) ||
                type.equalsIgnoreCase(TYPE_DOOR_KEY_UPDATED) ||
                type.equalsIgnoreCase(TYPE_DOOR_KEY_BLOCKED) ||
                type.equalsIgnoreCase(TYPE_DOOR_KEY_UN_BLOCKED) ||
                type.equalsIgnoreCase(TYPE_KEY_ERROR));
    }

    public void registerGCMifRequired(Context context) {
        PackageInfo pinfo = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SharedPreferences spc = UserPreference.getInstanceSp(context);
        String pVersion = pinfo.versionName;
        // Registration runs when the flag is absent or the stored version differs; for example, a
        // stored "1.2" with an installed "1.3" registers again.
        if (!spc.contains("push_registered") || !spc.getString("version", "").equalsIgnoreCase(pVersion)) {
            getRegId(context);
            // The new version is stored right away, before the background registration finishes.
            spc.edit().putString("version", pVersion).apply();
        } else {
            if (spc.contains("version") && !spc.getString("version", "").equalsIgnoreCase(pVersion)) {
                //unRegister and remove registration_id
                unRegId(context);
                spc.edit().putString("version", pVersion).apply();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void unRegId(final Context cxt) {
        // Unregistering happens off the main thread. On IOException the flag is left in place, and
        // onPostExecute calls getRegId whether or not the unregister succeeded.
        new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... params) {
                String msg = "";
                if (cxt == null) {
                    return msg;
                }
                Context appCxt = Util.getAppCxt(cxt);
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(appCxt);
                if (gcm == null) {
                    return msg;
                }
                try {
                    gcm.unregister();
                    UserPreference.getInstanceSp(cxt).edit().remove("push_registered").apply();
                } catch (IOException ex) {
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                getRegId(cxt);
            }
        }.execute(null, null, null);
    }

    @SuppressLint("StaticFieldLeak")
    private void getRegId(final Context cxt) {
        new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... params) {
                GoogleCloudMessaging gcm = null;
                String msg = null;
                if (cxt == null) {
                    return null;
                }
                try {
                    Context appCxt = Util.getAppCxt(cxt);
                    gcm = GoogleCloudMessaging.getInstance(appCxt);
                    if (gcm == null) {
                        return null;
                    }
                    if (!App.skipGcmRegisterFlow) {
                        msg = gcm.register(cxt.getString(R.string.gcmSenderId));
                    }
                } catch (IOException ex) {
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                if (msg == null || msg.equals("")) {
                    return;
                }
                // onPostExecute runs on the main thread, and the server call is queued from there.
                callSendGcm(cxt, msg);
            }
        }.execute(null, null, null);
    }

    /**
     * Sends the id under "gcm_id". Only a "11" reply stores it as "push_registered"; failures and
     * other codes leave the flag absent, so the next registerGCMifRequired tries again.
     */
    private void callSendGcm(final Context cxt, final String msg) {
        HashMap<String, String> params = new HashMap<>();
        params.put("gcm_id", msg);
        WebService.getInstance().getApiInstance().postAddGcm(params).enqueue(new Callback<MessageBO>() {
            @Override
            public void onResponse(Call<MessageBO> call, Response<MessageBO> response) {
                if (response.body() != null && response.body().response != null && response.body().response.code.equals("11")) {
                    UserPreference.getInstanceSp(cxt).edit().putString("push_registered", msg).apply();
                }
            }

            @Override
            public void onFailure(Call<MessageBO> call, Throwable t) {
            }
        });
    }
}
