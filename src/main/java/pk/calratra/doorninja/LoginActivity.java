/*
 * Shows the login form, validates the mobile number and password, and posts a Login request
 * through Retrofit while a progress dialog is shown. On a successful response it records user
 * details in Crashlytics, syncs a clock estimate with the server time, stores the token, replaces
 * the locally stored personal data, settings and door keys, rebroadcasts any notifications
 * included in the response, and opens MainActivity. Any other response code shows the server's
 * message as a toast. The static helpers take an App rather than this activity, so any caller
 * holding the application can run them.
 */
package pk.calratra.doorninja;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.List;

import retrofit2.Call;

@SuppressWarnings("ALL")
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText etMobileNumber, etPassword;
    private TextView tvForgetPassword;
    private Button btnSignIn, btnSendOtp, btnRegister;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Clears any stored token on entering this screen; a new one is saved only after a
        // successful login.
        UserPreference.getInstance(getApplication()).setToken("");
        init();
    }

    @Override
    protected void initialize() {
        etMobileNumber = findViewById(R.id.etMobileNumber);
        etPassword = findViewById(R.id.etPassword);
        tvForgetPassword = findViewById(R.id.tvForgetPassword);
        btnSignIn = findViewById(R.id.btnSignIn);
        btnSendOtp = findViewById(R.id.btnSendOtp);
        btnRegister = findViewById(R.id.btnRegister);
    }

    @Override
    protected void populate() {

    }

    @Override
    protected void addEvent() {
        tvForgetPassword.setOnClickListener(this);
        btnSignIn.setOnClickListener(this);
        btnSendOtp.setOnClickListener(this);
        btnRegister.setOnClickListener(this);

        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the keyboard submits the form like tapping sign in; returning
                // false leaves the event unconsumed so the default editor action still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    btnSignIn.performClick();
                }
                return false;
            }
        });
    }

    @Override
    protected void setAdapters() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvForgetPassword: {
                Intent intent = new Intent(getActivity(), ForgetPasswordActivity.class);
                // Pre-fills the next screen with whatever mobile number is typed, even if it is
                // empty.
                intent.putExtra("mobile", etMobileNumber.getText().toString());
                startActivity(intent);
                break;
            }
            case R.id.btnRegister: {
                startActivity(new Intent(getActivity(), RegisterActivity.class));
                break;
            }
            case R.id.btnSignIn: {
                // The request is built before validation, so encrypt runs on the typed password
                // even when validation then rejects the form.
                Login login = new Login();
                login.mobile = etMobileNumber.getText().toString();
                login.setPassword(etPassword.getText().toString());
                login.gcmNotificationsHandled = getGcmNotificationsHandled(getApp());

                if (isValidData()) {

                    // Without a network connection no request is made, and only a toast is shown.
                    if (Util.isNetworkConnected(this)) {
                        Dialog dialog = DialogUtil.showProgressDialog(this);
                        dialog.setCanceledOnTouchOutside(false);
                        Call<LoginBO> loginBOCall = WebService.getInstance().getApiInstance().postLogin(login);
                        DialogUtil.attachCallWithDialog(loginBOCall, dialog);
                        loginBOCall.enqueue(getLoginCallback(dialog));
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                    }

                }
            }

        }

    }

    @NonNull
    private CallbackDialog<LoginBO> getLoginCallback(final Dialog dialog) {
        // Taken when the callback is built, just before enqueue, marking the start of the round
        // trip used in the server time estimate.
        final long restCallStartTime = (new Date()).getTime();

        return new CallbackDialog<LoginBO>(dialog) {
            @Override
            public void onResponse(Call<LoginBO> call, retrofit2.Response<LoginBO> response) {
                super.onResponse(call, response);
                // A missing body or missing response object, as Retrofit gives for an error
                // status, is reported as a connection failure.
                if (response.body() != null && response.body().response != null) {
                    LoginResponse loginResponse = response.body().response;

                    switch (loginResponse.code) {

                        case "11": {//Successful Login
                            // Util.clearData runs before anything from this login is stored.
                            Util.clearData(getAppCxt());
                            // Crashlytics tagging is best effort: an exception, such as from a
                            // null personal block, is logged and login continues.
                            try {
                                Crashlytics.setUserIdentifier(loginResponse.personal.user_id);
                                Crashlytics.setUserName(loginResponse.personal.fullname);
                                Crashlytics.setString("Number", loginResponse.personal.mobile);
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }

                            try {
                                long restCallEndTime = (new Date()).getTime();
                                long serverTime = Long.parseLong(loginResponse.serverTime);
                                // server_time is read as seconds and scaled to milliseconds, then
                                // half the round trip is added as the one-way delay: server_time
                                // 1000 with a 400 ms round trip gives 1000000 + 200 = 1000200.
                                serverTime = (serverTime * 1000) + ((restCallEndTime - restCallStartTime) / 2);
                                TimeManager.getInstance().updateServerTime(serverTime);
                            } catch (NumberFormatException e) {
                                // A non-numeric server_time leaves the clock unchanged, and login
                                // still proceeds.
                                Crashlytics.logException(new Exception("ServerTime time " + loginResponse.serverTime, e));
                            }

                            // The token is stored before the synced data is written and
                            // MainActivity starts; finish removes this screen from the back stack.
                            UserPreference.getInstance(LoginActivity.this.getApplication()).setToken(loginResponse.token);
                            retrieveHeartbeatData(LoginActivity.this.getApp(), loginResponse);
                            Intent intent = new Intent(LoginActivity.this.getActivity(), MainActivity.class);
                            intent.putExtra("isHeartbeatRefreshed", true);
                            startActivity(intent);
                            finish();
                            break;
                        }
                        default: {
                            Toast.makeText(LoginActivity.this.getActivity(), "" + loginResponse.message, Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }

                } else {
                    Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<LoginBO> call, Throwable t) {
                super.onFailure(call, t);
                // A canceled call fails without a toast; only other failures are reported.
                if (!call.isCanceled())
                    Toast.makeText(LoginActivity.this.getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Applies a LoginResponse to local storage: preferences, personal data, then app settings and
     * door keys. Each of the last two is cleared before the received list is written, so stored
     * rows are replaced rather than merged.
     */
    public static void retrieveHeartbeatData(App app, LoginResponse loginResponse) {
        UserPreference userPreference = UserPreference.getInstance(app);
        userPreference.updateFromHeartbeat(loginResponse);

        PersonalRepository personalRepository = new PersonalRepository(app);
        personalRepository.insertOrUpdate(loginResponse.personal);

        AppSettingRepository appSettingRepository = new AppSettingRepository(app);
        appSettingRepository.deleteAll();
        appSettingRepository.insertOrReplaceAll(loginResponse.appSettings);

        DoorKeyRepository doorKeyRepository = new DoorKeyRepository(app);
        doorKeyRepository.deleteAll();
        doorKeyRepository.insertOrReplaceAll(loginResponse.keys);
        // The notifications list may be absent from the response, and its entries are rebroadcast
        // only when it is present.
        if (loginResponse.gcmNotifications != null) {
            handleMissedNotifications(app, loginResponse.gcmNotifications);
        }
    }

    /**
     * Sends one explicit broadcast per notification to GcmBroadcastReceiver, with its fields
     * copied as extras and notificationIsLocal set to "1".
     */
    private static void handleMissedNotifications(App app, List<GcmNotification> gcmNotifications) {
        for (GcmNotification gcmNotification : gcmNotifications) {
            Intent intent = new Intent(app, GcmBroadcastReceiver.class);
            intent.putExtra("notificationId", gcmNotification.id);
            intent.putExtra("notificationTitle", gcmNotification.notificationTitle);
            intent.putExtra("notificationMessage", gcmNotification.notificationMessage);
            intent.putExtra("notificationIsLocal", "1");

            intent.putExtra("type", gcmNotification.type);
            intent.putExtra("sessionId", gcmNotification.sessionId);
            intent.putExtra("mandatory", gcmNotification.mandatory);
            intent.putExtra("itemId", gcmNotification.itemId);
            intent.putExtra("title", gcmNotification.title);
            intent.putExtra("message", gcmNotification.message);
            app.sendBroadcast(intent);
        }
    }

    public static String getGcmNotificationsHandled(App app) {
        GcmNotificationRepository notificationRepository = new GcmNotificationRepository(app);
        List<GcmNotification> gcmNotifications = notificationRepository.getAllGcmNotifications();
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        byte[] json = gson.toJson(gcmNotifications).getBytes();
        return Base64.encodeToString(json, 0, json.length, Base64.NO_WRAP);
    }

    /**
     * Checks if all form fields contain valid data
     *
     * @return Return true if all form filed contain valid data
     */
    @Override
    protected boolean isValidData() {

        if (etMobileNumber.getText().toString().equals("")) {
            Toast.makeText(getActivity(), getString(R.string.em_please_enter_mobile_number), Toast.LENGTH_SHORT).show();
            return false;
        }

        // This check runs after the emptiness check and requires exactly 11 characters, so 10 or
        // 12 are rejected; the characters are not checked to be digits.
        if (etMobileNumber.getText().toString().length() != 11) {
            Toast.makeText(getActivity(), getString(R.string.em_please_enter_valid_mobile_number), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (etPassword.getText().toString().equals("")) {
            Toast.makeText(getActivity(), getString(R.string.em_please_enter_password), Toast.LENGTH_SHORT).show();
            return false;
        }

        // Passwords need at least four characters; each check shows its own toast, and validation
        // stops at the first failure.
        if (etPassword.getText().toString().length() < 4) {
            Toast.makeText(getActivity(), getString(R.string.em_please_enter_valid_password), Toast.LENGTH_SHORT).show();
            return false;
        }


        return true;
    }
}
