/*
 * Holds one instance built on the application context, so every caller shares the same
 * SharedPreferences; init() can replace it. The string getters return an empty string for missing
 * keys. Writes use apply(), which commits in the background.
 */
package pk.calratra.doorninja;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide wrapper over the private "user_preference" SharedPreferences file, which holds the
 * session and also the server-time and push registration keys.
 */
public class UserPreference {

    private static final String USER_PREFERENCE = "user_preference";
    private static final String TOKEN = "token";
    private static final String SESSION_ID = "session_id";
    private static final String USER_ID = "user_id";
    private static final String USER_FULL_NAME = "user_full_name";
    /**
     * Set by init(), or lazily by the first getInstance call that receives a context.
     */
    private static UserPreference instance;

    private final SharedPreferences preferences;

    private UserPreference(Context context) {
        preferences = context.getSharedPreferences(USER_PREFERENCE, Context.MODE_PRIVATE);
    }

    /**
     * A null context leaves any existing instance in place; otherwise a new instance replaces it,
     * built on the application context so no activity is held.
     */
    public static void init(Context cxt) {
        if (cxt == null) return;
        instance = new UserPreference(cxt.getApplicationContext());
    }

    /**
     * Returns null when not yet initialised and no context is given.
     */
    public static UserPreference getInstance(Context cxt) {
        if (instance == null) {
            if (cxt == null) return null;
            init(cxt);
        }
        return instance;
    }

    public static SharedPreferences getInstanceSp(Context cxt) {
        // Throws NullPointerException when getInstance returns null, which happens when nothing
        // has initialised the preferences and the context is null.
        return getInstance(cxt).preferences;
    }

    public String getToken() {
        return preferences.getString(TOKEN, "");
    }

    public void setToken(String token) {
        preferences.edit().putString(TOKEN, token == null ? "" : token).apply();
    }

    public String getSessionId() {
        return preferences.getString(SESSION_ID, "");
    }

    public String getUserId() {
        return preferences.getString(USER_ID, "");
    }

    public String getUserFullName() {
        return preferences.getString(USER_FULL_NAME, "");
    }

    public void updateFromHeartbeat(LoginResponse response) {
        // The session id is always overwritten, even with null. The token is written only when it
        // is non-empty, so a heartbeat without one keeps the old token. The user id and name are
        // written only when personal data is present.
        SharedPreferences.Editor editor = preferences.edit().putString(SESSION_ID, response.sessionId);
        if (response.token != null && !response.token.equals("")) {
            editor.putString(TOKEN, response.token);
        }
        if (response.personal != null) {
            editor.putString(USER_ID, response.personal.user_id).putString(USER_FULL_NAME, response.personal.fullname);
        }
        editor.apply();
    }
}
