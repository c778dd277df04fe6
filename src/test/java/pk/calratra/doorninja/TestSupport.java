package pk.calratra.doorninja;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: the backend replacement on the app's base URL, and waiting for work that
 * the app runs on other threads (Room, AsyncTask, Retrofit) while the main looper is idled.
 */
final class TestSupport {

    private static BackendServer backend;
    private static int mobileCounter;

    private TestSupport() {
    }

    static synchronized BackendServer backend() {
        if (backend == null) {
            backend = BackendServer.start(java.net.URI.create(WebService.BASE_URL).getPort());
        }
        return backend;
    }

    /**
     * A mobile number no test has used yet.
     */
    static synchronized String newMobile() {
        return String.format("0300%07d", ++mobileCounter + (int) (System.nanoTime() % 1000) * 1000);
    }

    static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Scrolls a paged list to its last row until no further page comes in; returns the text under
     * id of every row, top to bottom.
     */
    static List<String> pagedRows(RecyclerView rv, int id) {
        int seen;
        do {
            seen = rv.getAdapter().getItemCount();
            waitUntil(() -> {
                rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
                idle();
                RecyclerView.ViewHolder last = rv.findViewHolderForAdapterPosition(rv.getAdapter().getItemCount() - 1);
                return last != null && !last.itemView.findViewById(R.id.progressBar).isShown();
            });
        } while (seen != rv.getAdapter().getItemCount());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < seen; i++) {
            int position = i;
            waitUntil(() -> {
                rv.scrollToPosition(position);
                return rv.findViewHolderForAdapterPosition(position) != null;
            });
            rows.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(id)).getText().toString());
        }
        return rows;
    }

    /**
     * Registers a user through the app's API as the register screen does (OTP from the SMS log).
     */
    static LoginResponse register(String name, String mobile, String password) throws Exception {
        backend();
        HashMap<String, String> otpRequest = new HashMap<>();
        otpRequest.put("mobile", mobile);
        OtpResponse otp = WebService.getInstance().getApiInstance().postSendOtp(otpRequest).execute().body().response;
        Register register = new Register();
        register.name = name;
        register.mobile = mobile;
        register.reference = otp.reference;
        register.otp = otpFor(mobile);
        register.setPassword(password);
        LoginResponse response = WebService.getInstance().getApiInstance().postRegister(register).execute().body().response;
        assertEquals(response.message, "11", response.code);
        return response;
    }

    static LoginResponse login(String mobile, String password) throws Exception {
        Login login = new Login();
        login.mobile = mobile;
        login.setPassword(password);
        return WebService.getInstance().getApiInstance().postLogin(login).execute().body().response;
    }

    /**
     * Signs a user in on this device as the login screen does: token, then the heartbeat data.
     */
    static void signIn(LoginResponse response) {
        App app = (App) RuntimeEnvironment.getApplication();
        UserPreference.getInstance(app).setToken(response.token);
        LoginActivity.retrieveHeartbeatData(app, response);
    }

    /**
     * Signs in on the login screen as a user would; returns the intent it starts (MainActivity).
     */
    static Intent signInOnLoginScreen(String mobile, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etMobileNumber)).setText(mobile);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnSignIn).performClick();
        waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    /**
     * A POST to the backend as another device would make it, under that user's token; returns
     * the reply's "response".
     */
    static JsonObject post(String path, String token, JsonObject body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(backend().baseUrl() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            if (token != null) c.setRequestProperty("token", token);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return new Gson().fromJson(reply, JsonObject.class).getAsJsonObject("response");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The OTP the backend's SMS stand-in last wrote for a mobile.
     */
    static String otpFor(String mobile) {
        List<String> log = backend().log();
        for (int i = log.size() - 1; i >= 0; i--) {
            String line = log.get(i);
            if (line.contains(" for " + mobile + " ")) return line.split(" ")[1];
        }
        throw new AssertionError("no OTP for " + mobile);
    }
}
