/*
 * Runs the forgot-password screen: the user asks for an OTP for a mobile number, then sends the
 * new password together with that OTP. Send OTP checks the number and password, posts the number,
 * and on code "11" stores the returned OtpResponse and starts a two-minute countdown. An SMS
 * Retriever broadcast, received through the SmsReceiver registered in onCreate, can fill in the
 * code and press Reset by itself. Reset posts the number, password, OTP and the stored reference,
 * and closes the screen on code "11". The fields mobile, otpResponse, isResetPassword and
 * otpReceiveFailed carry the state between these steps.
 */
package pk.calratra.doorninja;

import android.app.Dialog;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener, SmsReceiver.IOnMessageReceived {

    private static final String TAG = ForgetPasswordActivity.class.getSimpleName();
    /**
     * Number passed in the launching intent under "mobile"; stays null when there is no intent,
     * and populate copies it into the mobile field.
     */
    private String paramMobile;
    private EditText etMobileNumber, etPassword;
    private EditText etOtp;
    private TextView tvShowPassword;
    private Button btnSendOtp;
    private Button btnResetPassword;
    private CountDownTimer countDownTimer;
    private TextView tvTime;
    /**
     * Minutes and seconds, each padded to two digits; for example, 95 seconds left shows as
     * "01:35".
     */
    private final String FORMAT = "%02d:%02d";
    /**
     * Last successful send-OTP response. sendOtp clears it at the start of each request, its
     * reference goes with the reset request, and isValidData refuses a reset while it is null or
     * its reference is empty.
     */
    private OtpResponse otpResponse;
    private TextView tvOtpFailure;
    /**
     * Counts countdown expiries: the first expiry offers a resend, and a later one shows the
     * failure text and disables the send button. It goes back to 0 when the user changes the
     * number.
     */
    private int otpReceiveFailed;
    /**
     * Number the latest OTP was requested for, set inside sendOtp; a reset is refused unless the
     * mobile field still matches it exactly.
     */
    private String mobile;
    /**
     * Set by onClick just before isValidData; when true, the OTP-specific checks also run.
     */
    private boolean isResetPassword;
    private SmsReceiver smsReceiver;
    /**
     * Request code matched in onRequestPermissionsResult; results with any other code go to the
     * superclass.
     */
    private static final int RC_HANDLE_SMS_PERM = 0;
    private TextInputLayout tilOtp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        setSupportActionBar(findViewById(R.id.toolbar));
        setBackButtonState();
        setTitle(R.string.forget_password);
        // Intent data is read before registering the receiver and before init, so paramMobile is
        // already set when the screen is built.
        retrieveIntentData();
        // The receiver registered here is unregistered in onDestroy, so the pair spans the
        // activity's lifetime.
        registerSmsListener();
        init();
    }

    @Override
    protected void retrieveIntentData() {
        // With no intent, the failure is only logged and paramMobile stays null.
        if(getIntent() == null) {
            Crashlytics.log("Intent required");
            return;
        }
        paramMobile = getIntent().getStringExtra("mobile");
    }

    @Override
    protected void initialize() {
        tilOtp = findViewById(R.id.tilOtp);
        etMobileNumber = findViewById(R.id.etMobile);
        etPassword = findViewById(R.id.etPassword);
        etOtp = findViewById(R.id.etOtp);
        // Uses the same password input filter as RegisterActivity, so both screens accept the same
        // characters.
        etPassword.setFilters(new InputFilter[]{RegisterActivity.passwordFilter});
        tvShowPassword = findViewById(R.id.tvShowPassword);
        tvOtpFailure = findViewById(R.id.tvOtpFailure);
        tvTime = findViewById(R.id.tvTime);
        tvTime.setText("");
        btnSendOtp = findViewById(R.id.btnSendOtp);
        btnResetPassword = findViewById(R.id.btnResetPassword);
        // Reset stays disabled until the OTP field has text; the watcher in addEvent handles this.
        btnResetPassword.setEnabled(false);
    }

    @Override
    protected void addEvent() {
        tvShowPassword.setOnClickListener(this);
        btnSendOtp.setOnClickListener(this);
        btnResetPassword.setOnClickListener(this);
        etOtp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button state follows the OTP length, so clearing etOtp in sendOtp also
                // disables Reset again.
                if(s.length() == 0){
                    btnResetPassword.setEnabled(false);
                } else {
                    btnResetPassword.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    protected void populate() {
        etMobileNumber.setText(paramMobile);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tvShowPassword:
                Util.switchPasswordVisibility(etPassword);
                break;
            case R.id.btnSendOtp:
                // With the flag false, only the mobile and password checks apply, so a password
                // must already be typed before an OTP can be sent.
                isResetPassword = false;
                if(!isValidData()){
                    return;
                }
                // The OTP input appears only after a send passes validation.
                tilOtp.setVisibility(View.VISIBLE);
                sendOtp();
                break;
            case R.id.btnResetPassword:
                isResetPassword = true;
                if(!isValidData()){
                    return;
                }
                // Stops any running countdown and re-enables the send button, keeping its current
                // label, before the reset request goes out.
                resetOtpView(btnSendOtp.getText().toString());
                ForgetPassword param = new ForgetPassword();
                param.mobile = etMobileNumber.getText().toString();
                param.setPassword(etPassword.getText().toString());
                param.otp = etOtp.getText().toString();
                // isValidData has already made sure otpResponse and its reference are present.
                param.reference = otpResponse.reference;
                if (Util.isNetworkConnected(this)) {
                    Dialog dialog = DialogUtil.showProgressDialog(this);
                    Call<MessageBO> call = WebService.getInstance().getApiInstance().postForgetPassword(param);
                    DialogUtil.attachCallWithDialog(call, dialog);
                    call.enqueue(getResetPasswordCallback(dialog));
                } else {
                    Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only request code 0 is handled here. Any result, granted or not, leads to an OTP send.
        if (requestCode != RC_HANDLE_SMS_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        sendOtp();
    }

    private void sendOtp() {
        //send otp code here
        if (Util.isNetworkConnected(this)) {
            Dialog dialog = DialogUtil.showProgressDialog(this);
            // Clearing the typed code and the old response means a reset cannot reuse a stale
            // reference; the empty OTP field also disables Reset through the watcher.
            etOtp.setText("");
            otpResponse = null;
            HashMap<String, String> param = new HashMap<>();
            // The assignment records which number this OTP belongs to, for the number check at
            // reset time.
            param.put("mobile", mobile = etMobileNumber.getText().toString());
            Call<OtpBO> call = WebService.getInstance().getApiInstance().postSendOtp(param);
            DialogUtil.attachCallWithDialog(call, dialog);
            call.enqueue(getOtpCallback(dialog));
            // The SMS retriever starts alongside the network request, so it is already listening
            // when the OTP message arrives.
            smsRetriever();
        } else {
            Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts a one-shot SMS Retriever session. The matching message arrives as the
     * SMS_RETRIEVED_ACTION broadcast handled by smsReceiver, and a failure to start is only
     * logged.
     */
    private void smsRetriever() {
        // Start SMS retriever code.
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();

        // Listen for success/failure of the start Task. If in a background thread, this
        // can be made blocking using Tasks.await(task, [timeout]);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "failed to register retriever", e);
            }
        });
    }

    private Callback<OtpBO> getOtpCallback(final Dialog dialog) {
        return new CallbackDialog<OtpBO>(dialog) {
            @Override
            public void onResponse(Call<OtpBO> call, Response<OtpBO> response) {
                super.onResponse(call, response);
                // A missing body or inner response is treated like a connection failure.
                if(response.body() == null || response.body().response == null){
                    Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                    return;
                }
                OtpResponse otpResponse = response.body().response;
                // Only code "11" stores the response, shows the contact message and starts the
                // countdown; any other code just shows the server's message.
                if (otpResponse.code.equals("11")) {
                    ForgetPasswordActivity.this.otpResponse = otpResponse;
                    if(otpResponse.contact != null && otpResponse.contact.message != null){
                        tvOtpFailureSetText(otpResponse.contact.message);
                    } else {
                        Crashlytics.log("Contact info missing in OTP response");
                    }
                    startTimer();
                } else {
                    Toast.makeText(getActivity(), "" + otpResponse.message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<OtpBO> call, Throwable t) {
                super.onFailure(call, t);
                // A cancelled call ends without a toast.
                if (call.isCanceled()) {
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Turns phone numbers in the server's message into tappable links.
     */
    private void tvOtpFailureSetText(String message) {
        tvOtpFailure.setText(message);
        Linkify.addLinks(tvOtpFailure, Linkify.PHONE_NUMBERS);
    }

    /**
     * Shows the server's message for every parsed reply, and closes the activity only when the
     * code is "11".
     */
    @NonNull
    private CallbackDialog<MessageBO> getResetPasswordCallback(final Dialog dialog) {
        return new CallbackDialog<MessageBO>(dialog) {
            @Override
            public void onResponse(Call<MessageBO> call, Response<MessageBO> response) {
                super.onResponse(call, response);
                if(response.body() == null || response.body().response == null){
                    Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                    return;
                }
                DnResponse dnResponse = response.body().response;
                Toast.makeText(getActivity(), "" + dnResponse.message, Toast.LENGTH_SHORT).show();
                if (dnResponse.code.equals("11")) {
                    finish();
                }
            }

            @Override
            public void onFailure(Call<MessageBO> call, Throwable t) {
                super.onFailure(call, t);
                if (call.isCanceled()) {
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Runs for 120000 ms with a tick every 1000 ms, which is two minutes. A new timer is built
     * only when none exists, so repeated successful responses do not stack timers, and the send
     * button stays disabled while it runs.
     */
    private void startTimer() {
        if (countDownTimer == null) {
            countDownTimer = new CountDownTimer(120000, 1000) {
                int tickCount = 0;

                public void onTick(long millisUntilFinished) {
                    // Minutes and seconds within the hour. For example, at 95000 ms: toMinutes
                    // gives 1, minus 0 whole hours, is 1; seconds are 95 - 60 = 35, so "01:35" is
                    // shown.
                    tvTime.setText(String.format(Locale.US, FORMAT,
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                    ));
                    tickCount++;
                }

                public void onFinish() {
                    tvTime.setText("");
                    // First expiry: the count is 0, so the button becomes "resend" and the count
                    // rises to 1. Next expiry: the failure text shows and sending stays disabled
                    // until the number-change path in isValidData calls resetOtpView.
                    if (otpReceiveFailed >= 1) {
                        tvOtpFailure.setVisibility(View.VISIBLE);
                        btnSendOtp.setEnabled(false);
                    } else {
                        resetOtpView(getString(R.string.resend_otp));
                        otpReceiveFailed++;
                    }
                }
            }.start();
            btnSendOtp.setEnabled(false);
        }
    }

    /**
     * Cancels any countdown, clears the time, relabels the send button and enables it.
     */
    private void resetOtpView(String message) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // The field must be null again, because startTimer only builds a new timer when it is
        // null.
        countDownTimer = null;
        tvTime.setText("");
        btnSendOtp.setText(message);
        btnSendOtp.setEnabled(true);
    }

    @Override
    protected boolean isValidData() {
        if(etMobileNumber.getText().toString().equals("")){
            Toast.makeText(this, getString(R.string.em_please_enter_mobile_number), Toast.LENGTH_LONG).show();
            return false;
        }
        // Length counts characters, so a 10-digit entry such as "0300123456" is rejected.
        if(etMobileNumber.getText().toString().length() != 11){
            Toast.makeText(getActivity(), getString(R.string.em_please_enter_valid_mobile_number), Toast.LENGTH_SHORT).show();
            return false;
        }
        if(etPassword.getText().toString().equals("")){
            Toast.makeText(this, getString(R.string.em_please_enter_new_password), Toast.LENGTH_LONG).show();
            return false;
        }
        if (etPassword.getText().toString().length() < 4) {
            Toast.makeText(getActivity(), getString(R.string.em_please_enter_valid_password), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (isResetPassword) {
            // If no OTP was sent yet, or the number was edited since, the send button goes back to
            // its initial label and the expiry count is cleared, so a fresh OTP can be requested.
            if (mobile == null || !etMobileNumber.getText().toString().equals(mobile)) {
                Toast.makeText(this, getString(R.string.em_you_have_changed_your_number_resend_otp), Toast.LENGTH_LONG).show();
                resetOtpView(getString(R.string.send_otp));
                otpReceiveFailed = 0;
                return false;
            }
            if (etOtp.getText().toString().equals("")) {
                Toast.makeText(this, getString(R.string.em_please_enter_otp_code), Toast.LENGTH_LONG).show();
                return false;
            }
            // Without a stored reference from a successful send, the server request cannot be
            // built.
            if (otpResponse == null || otpResponse.reference == null || otpResponse.reference.equals("")) {
                Toast.makeText(this, getString(R.string.em_request_for_otp_again), Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in registerSmsListener.
        unregisterReceiver(smsReceiver);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Accepts a message containing "OTP" whose text between the first and second colon has at
     * least two lines, with the first line numeric after trimming. For example, "OTP:4821\nThanks"
     * splits into "OTP" and "4821\nThanks", then into "4821" and "Thanks", so the field gets 4821.
     */
    @Override
    public void onMessageReceived(String messageText) {
        if (messageText.contains("OTP")) {
            String[] arr = messageText.split(":");
            if (arr.length >= 2) {
                String[] arrCode = arr[1].split("\n");
                if (arrCode.length >= 2) {
                    if (Util.isNumeric(arrCode[0].trim())) {
                        etOtp.setText(arrCode[0]);
                        etOtp.setSelection(etOtp.getText().length()); //change cursor to end
                        // The automatic click only happens while the activity is running;
                        // performClick goes through the full reset path, including validation.
                        if (isActivityRunning()) {
                            btnResetPassword.performClick();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onTimeOut() {
    }

    /**
     * SmsReceiver is built with this activity as its IOnMessageReceived, so retrieved messages
     * come back to onMessageReceived.
     */
    private void registerSmsListener() {
        //From here registration for user intent for sms broadcast receiver
        smsReceiver = new SmsReceiver(this);
        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        registerReceiver(smsReceiver, intentFilter);
    }
}
