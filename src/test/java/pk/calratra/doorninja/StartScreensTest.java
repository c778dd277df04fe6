/*
 * Walks the splash, login, registration and forgotten-password screens as a user would, typing
 * into fields and clicking buttons, against the backend stub. Backend replies arrive off the main
 * thread, so the helpers wait for started activities and toasts rather than reading them at once.
 * assertSignedIn holds what every successful path must leave behind, and OTPs come from the
 * backend log through otpFor.
 */
package pk.calratra.doorninja;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pk.calratra.doorninja.TestSupport.backend;
import static pk.calratra.doorninja.TestSupport.newMobile;
import static pk.calratra.doorninja.TestSupport.otpFor;
import static pk.calratra.doorninja.TestSupport.register;
import static pk.calratra.doorninja.TestSupport.waitUntil;

/** Splash, login, registration and forgotten password, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * backend() starts the stub if no earlier test has, and local data is cleared afterwards so
     * each test begins without stored data.
     */
    @Before
    public void setUp() {
        backend();
        Util.clearData(app);
    }

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Robolectric records started activities without launching them; this waits until one is
     * recorded and then takes it off the queue.
     */
    private static Intent started(Activity a) {
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    private static void toastIs(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A successful sign-in must start MainActivity marked as heartbeat-refreshed, store a token
     * and the registered name, and save the contactUs setting the backend returns.
     */
    private void assertSignedIn(Intent main) {
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("isHeartbeatRefreshed", false));
        assertFalse(UserPreference.getInstance(app).getToken().isEmpty());
        assertEquals("Sam", UserPreference.getInstance(app).getUserFullName());
        waitUntil(() -> "+923000000000".equals(new AppSettingRepository(app).getAppSettingsValue("contactUs")));
    }

    /**
     * Signs in through the login screen and checks the result with assertSignedIn.
     */
    private void logIn(String mobile, String password) {
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.etMobileNumber, mobile);
        type(login, R.id.etPassword, password);
        click(login, R.id.btnSignIn);
        assertSignedIn(started(login));
    }

    /**
     * Fills every field registration needs, including the privacy checkbox, but sends nothing.
     */
    private static RegisterActivity registerForm(String mobile) {
        RegisterActivity register = start(RegisterActivity.class, null);
        type(register, R.id.etName, "Sam");
        type(register, R.id.etMobileNumber, mobile);
        type(register, R.id.etPassword, "1234");
        ((CheckBox) register.findViewById(R.id.cbPrivacyPolicy)).setChecked(true);
        return register;
    }

    /**
     * The 500 ms idle lets the splash delay run. Without a token the splash opens login; with a
     * token from a fresh registration it performs the heartbeat and signs in.
     */
    @Test
    public void splashOpensLoginWithoutTokenAndHeartbeatsWithOne() throws Exception {
        SplashActivity splash = start(SplashActivity.class, null);
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals(LoginActivity.class.getName(), started(splash).getComponent().getClassName());

        UserPreference.getInstance(app).setToken(register("Sam", newMobile(), "1234").token);
        splash = start(SplashActivity.class, null);
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertSignedIn(started(splash));
    }

    /**
     * With the test-keys build tag, the splash shows a dialog and starts no activity even after a
     * second. The positive button leaves the dialog up, and the negative one finishes the splash.
     */
    @Test
    public void splashOnRootedDeviceShowsOnlyTheDialog() {
        ShadowBuild.setTags("test-keys");
        SplashActivity splash = start(SplashActivity.class, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void loginChecksTheFormShowsTheServerMessageAndSignsIn() throws Exception {
        String mobile = newMobile();
        register("Sam", mobile, "1234");
        LoginActivity login = start(LoginActivity.class, null);
        // "03001234" has eight digits, fewer than the eleven newMobile produces. It is rejected on
        // the screen, so the toast is checked at once without waiting.
        type(login, R.id.etMobileNumber, "03001234");
        type(login, R.id.etPassword, "1234");
        click(login, R.id.btnSignIn);
        assertEquals(login.getString(R.string.em_please_enter_valid_mobile_number), ShadowToast.getTextOfLatestToast());

        type(login, R.id.etMobileNumber, mobile);
        type(login, R.id.etPassword, "9999");
        click(login, R.id.btnSignIn);
        // The wrong password reaches the backend, and the backend's message is shown as a toast
        // after the reply arrives.
        toastIs("Invalid mobile number or password.");

        logIn(mobile, "1234");
    }

    /**
     * Sending the OTP disables the button; two minutes later it reads resend and is enabled again.
     * The SMS broadcast then completes registration and signs in on a fresh task.
     */
    @Test
    public void registerSendsOtpResendsAfterTwoMinutesAndSignsInFromTheSms() {
        String mobile = newMobile();
        RegisterActivity register = registerForm(mobile);
        TextView sendOtp = register.findViewById(R.id.btnSendOtp);
        click(register, R.id.btnSendOtp);
        waitUntil(() -> !sendOtp.isEnabled());
        // Idling the main looper two minutes ahead runs the resend countdown to its end.
        ShadowLooper.idleMainLooper(2, MINUTES);
        assertEquals(register.getString(R.string.resend_otp), sendOtp.getText().toString());
        assertTrue(sendOtp.isEnabled());
        click(register, R.id.btnSendOtp);
        waitUntil(() -> !sendOtp.isEnabled());

        // Built as the SMS Retriever API delivers a message, with SUCCESS status and text holding
        // the OTP the backend last logged for this mobile.
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your OTP: " + otpFor(mobile) + "\nDoor app");
        app.sendBroadcast(sms);
        Intent main = started(register);
        assertSignedIn(main);
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
    }

    /**
     * Registering a number the backend already knows ends in a dialog quoting the server's
     * message; accepting it finishes the register screen.
     */
    @Test
    public void registeringAKnownMobileOffersToSignIn() throws Exception {
        String mobile = newMobile();
        register("Sam", mobile, "1234");
        RegisterActivity register = registerForm(mobile);
        click(register, R.id.btnSendOtp);
        waitUntil(() -> !register.findViewById(R.id.btnSendOtp).isEnabled());
        // Here the OTP is typed by hand instead of arriving by SMS broadcast.
        type(register, R.id.etOtp, otpFor(mobile));
        click(register, R.id.btnRegister);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This mobile number is already registered. Please sign in.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(register.isFinishing());
    }

    /**
     * The mobile typed on login is carried over to ForgetPasswordActivity. After the reset that
     * screen finishes with the server's toast, and the new password then signs in.
     */
    @Test
    public void forgottenPasswordIsReplacedAndTheNewOneSignsIn() throws Exception {
        String mobile = newMobile();
        register("Sam", mobile, "1234");
        LoginActivity login = start(LoginActivity.class, null);
        type(login, R.id.etMobileNumber, mobile);
        click(login, R.id.tvForgetPassword);
        // The activity is started by hand from the intent login recorded, since Robolectric does
        // not launch it.
        ForgetPasswordActivity forget = start(ForgetPasswordActivity.class, started(login));
        assertEquals(mobile, ((TextView) forget.findViewById(R.id.etMobile)).getText().toString());
        type(forget, R.id.etPassword, "5678");
        click(forget, R.id.btnSendOtp);
        waitUntil(() -> !forget.findViewById(R.id.btnSendOtp).isEnabled());
        type(forget, R.id.etOtp, otpFor(mobile));
        click(forget, R.id.btnResetPassword);
        waitUntil(forget::isFinishing);
        toastIs("Your password has been changed. Please sign in.");

        logIn(mobile, "5678");
    }
}
