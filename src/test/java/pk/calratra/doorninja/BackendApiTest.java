/*
 * Drives login and heartbeat through WebService and TestSupport under Robolectric and checks the
 * response codes that come back. The heartbeat test relies on the token interceptor reading
 * UserPreference, so it changes the stored token between its calls.
 */
package pk.calratra.doorninja;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app's own Retrofit client against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendApiTest {

    @Test
    public void registeredUserLogsInAndAWrongPasswordIsRefused() throws Exception {
        String mobile = TestSupport.newMobile();
        TestSupport.register("Ali Khan", mobile, "1234");

        LoginResponse ok = TestSupport.login(mobile, "1234");
        assertEquals("11", ok.code);
        assertFalse(ok.token.isEmpty());
        assertEquals("Ali Khan", ok.personal.fullname);
        // Throws NumberFormatException, which fails the test, unless serverTime is a whole number.
        Long.parseLong(ok.serverTime);

        LoginResponse refused = TestSupport.login(mobile, "4321");
        assertEquals("10", refused.code);
        assertFalse(refused.message.isEmpty());
    }

    @Test
    public void heartbeatNeedsTheStoredToken() throws Exception {
        HashMap<String, String> request = new HashMap<>();
        request.put("gcmNotificationsHandled", "W10=");
        // Runs before getInstance(null), which would return null if nothing had initialised the
        // preferences yet.
        TestSupport.backend();
        // With an empty token header, the heartbeat is expected to answer with code "51".
        UserPreference.getInstance(null).setToken("");
        assertEquals("51", WebService.getInstance().getApiInstance().getHeartbeat(request).execute().body().response.code);

        String mobile = TestSupport.newMobile();
        LoginResponse registered = TestSupport.register("Sara", mobile, "5678");
        UserPreference.getInstance(null).setToken(registered.token);
        LoginResponse heartbeat = WebService.getInstance().getApiInstance().getHeartbeat(request).execute().body().response;
        assertEquals("11", heartbeat.code);
        // The session id from registration is expected back unchanged from the heartbeat.
        assertEquals(registered.sessionId, heartbeat.sessionId);
        assertTrue(heartbeat.appSettings.size() > 0);
    }
}
