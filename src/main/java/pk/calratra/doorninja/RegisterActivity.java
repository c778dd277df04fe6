/*
 * Drives sign-up: the user enters name, mobile number and password, asks for a one-time code, then
 * submits that code to create the account. Sending the code posts the number to the server and
 * starts the SMS retriever. On a "11" reply it keeps the OtpResponse, whose reference the register
 * request needs, and starts a two-minute countdown that locks the send button. An SMS receiver
 * registered in onCreate passes incoming messages to onMessageReceived, which extracts the code
 * and presses register. A successful registration wipes stored data, saves the token and server
 * time, and opens MainActivity as a fresh task.
 */
package pk.calratra.doorninja;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Response;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, SmsReceiver.IOnMessageReceived {
    private static final String TAG = "RegisterActivity";
    /**
     * Request code checked in onRequestPermissionsResult; only this value leads to sendOtp.
     */
    private static final int RC_HANDLE_SMS_PERM = 0;
    /**
     * Minutes and seconds, each padded to two digits, so 65 seconds left shows as "01:05".
     */
    private final String FORMAT = "%02d:%02d";
    private Button btnRegister;
    private Button btnSendOtp;
    /**
     * Counts countdowns that ran out. The first expiry turns the send button into "resend". The
     * second shows the failure text and disables sending. It goes back to 0 only when register
     * finds the number has changed.
     */
    private int otpReceiveFailed;
    private EditText etPassword;
    private EditText etName;
    private EditText etMobileNumber;
    private EditText etOtp;
    private TextView tvShowPassword;
    private TextView tvOtpFailure;
    private TextView tvTime;
    private TextInputLayout tilOtp;
    private CountDownTimer countDownTimer;
    /**
     * Last accepted send-code reply. sendOtp clears it before each request, and register reads its
     * reference.
     */
    private OtpResponse otpResponse;
    private SmsReceiver smsReceiver;
    /**
     * Set by onClick before calling isValidData, so the shared validation adds the code checks
     * only for the register button.
     */
    private boolean isRegister;
    /**
     * Number the last code was requested for. Register refuses if the field no longer matches it.
     */
    private String mobile;
    private CheckBox cbPrivacyPolicy;

    // Drops every space typed or pasted into the password field
    public static final InputFilter passwordFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Returning null keeps the typed text as is; otherwise the spaceless copy is inserted,
            // so pasting "ab c" gives "abc".
            if (source != null && (source + "").contains(" "))
                return (source + "").replace(" ", "");
            else
                return null;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setBackButtonState();
        setTitle(R.string.create_account);
        // Registered before any code can be requested, so a retrieved SMS always has a listener.
        // onDestroy unregisters it.
        registerSmsListener();

        init();
    }

    @Override
    protected void populate() {

    }

    @Override
    protected void initialize() {
        tilOtp = findViewById(R.id.tilOtp);
        etName = findViewById(R.id.etName);
        etMobileNumber = findViewById(R.id.etMobileNumber);
        etPassword = findViewById(R.id.etPassword);
        etOtp = findViewById(R.id.etOtp);
        cbPrivacyPolicy = findViewById(R.id.cbPrivacyPolicy);
        // setFilters replaces any filters already on the field, including any the layout declared.
        etPassword.setFilters(new InputFilter[]{passwordFilter});
        tvShowPassword = findViewById(R.id.tvShowPassword);
        tvOtpFailure = findViewById(R.id.tvOtpFailure);
        tvTime = findViewById(R.id.tvTime);
        tvTime.setText("");
        btnSendOtp = findViewById(R.id.btnSendOtp);
        btnRegister = findViewById(R.id.btnRegister);
        // Stays disabled until the code field has text; the watcher added in addEvent toggles it.
        btnRegister.setEnabled(false);
        // Text in the checkbox label that matches the privacy_policy string becomes a link. The
        // transform filter swaps the matched text for a fixed address, and the empty scheme adds
        // no prefix.
        Pattern pattern = Pattern.compile(getString(R.string.privacy_policy));
        Linkify.addLinks(cbPrivacyPolicy, pattern, "", null, new Linkify.TransformFilter() {
            @Override
            public final String transformUrl(final Matcher match, String url) {
                return "https://app.example/site/privacyPolicy";
            }
        });
    }

    @Override
    protected void addEvent() {
        tvShowPassword.setOnClickListener(this);
        btnSendOtp.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
        etOtp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only emptiness is checked here; the code and the other fields are validated in
                // isValidData when register is pressed.
                if (s.length() == 0) {
                    btnRegister.setEnabled(false);
                } else {
                    btnRegister.setEnabled(true);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSendOtp:
                // With isRegister false, validation skips the code checks. The code field is shown
                // before the request is sent.
                isRegister = false;
                if (!isValidData())
                    return;

                tilOtp.setVisibility(View.VISIBLE);
                sendOtp();
                break;
            case R.id.btnRegister:
                isRegister = true;
                if (!isValidData())
                    return;

                // Stops any running countdown and re-enables send, keeping its current label.
                resetOtpView(btnSendOtp.getText().toString());

                Register register = new Register();
                register.name = etName.getText().toString();
                register.mobile = etMobileNumber.getText().toString();
                register.setPassword(etPassword.getText().toString());
                register.otp = etOtp.getText().toString();
                // otpResponse is non-null here because isValidData with isRegister set rejects a
                // missing or empty reference.
                register.reference = otpResponse.reference;


                // Without a network only a toast is shown and nothing is sent.
                if (Util.isNetworkConnected(RegisterActivity.this)) {
                    Dialog dialog = DialogUtil.showProgressDialog(RegisterActivity.this);
                    Call<LoginBO> call = WebService.getInstance().getApiInstance().postRegister(register);
                    DialogUtil.attachCallWithDialog(call, dialog);
                    call.enqueue(getLoginCallback(dialog));
                } else {
                    Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.tvShowPassword:
                Util.switchPasswordVisibility(etPassword);
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Other request codes go to the superclass. For the SMS code, sendOtp runs whatever
        // grantResults contains.
        if (requestCode != RC_HANDLE_SMS_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        sendOtp();
    }

    private void sendOtp() {
        if (Util.isNetworkConnected(RegisterActivity.this)) {
            Dialog dialog = DialogUtil.showProgressDialog(RegisterActivity.this);
            // Clearing the code field and the previous reply first means a failed or rejected send
            // leaves no reference behind, so register asks for a new code.
            etOtp.setText("");
            otpResponse = null;
            HashMap<String, String> params = new HashMap<>();
            // Stored at send time so register can detect that the number was edited afterwards.
            mobile = etMobileNumber.getText().toString();
            params.put("mobile", mobile);
            Call<OtpBO> call = WebService.getInstance().getApiInstance().postSendOtp(params);
            DialogUtil.attachCallWithDialog(call, dialog);
            call.enqueue(getOtpCallback(dialog));
            // Runs alongside the HTTP request. A matching SMS arrives as an SMS_RETRIEVED_ACTION
            // broadcast to the receiver registered in onCreate.
            smsRetriever();
        } else {
            Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
        }
    }

    private void smsRetriever() {
        Task<Void> task = SmsRetriever.getClient(RegisterActivity.this).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {

            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Failure is only logged; the user can still type the code by hand.
                Log.e(TAG, "failed to register retriever", e);
            }
        });
    }

    private retrofit2.Callback<OtpBO> getOtpCallback(Dialog dialog) {
        return new CallbackDialog<OtpBO>(dialog) {
            @Override
            public void onResponse(Call<OtpBO> call, Response<OtpBO> response) {
                super.onResponse(call, response);
                if (response.body() != null && response.body().response != null) {
                    OtpResponse otpResponse = response.body().response;
                    // "11" marks success: only then is the reply kept and the countdown started.
                    // Any other code shows the server's message.
                    if (otpResponse.code.equals("11")) {
                        RegisterActivity.this.otpResponse = otpResponse;
                        if (otpResponse.contact != null && otpResponse.contact.message != null) {
                            // Text is set now but shown only by the countdown's onFinish, after
                            // the second expiry.
                            tvOtpFailureSetText(otpResponse.contact.message);
                        } else {
                            Crashlytics.log("Contact info missing in OTP response");
                        }
                        startTimer();
                    } else {
                        Toast.makeText(getActivity(), "" + otpResponse.message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<OtpBO> call, Throwable t) {
                super.onFailure(call, t);
                if (call.isCanceled()) {
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
            }
        };
    }

    private void tvOtpFailureSetText(String message) {
        tvOtpFailure.setText(message);
        // Phone numbers in the message become tappable links.
        Linkify.addLinks(tvOtpFailure, Linkify.PHONE_NUMBERS);
    }

    @NonNull
    private CallbackDialog<LoginBO> getLoginCallback(Dialog dialog) {
        // Taken when the callback is built, just before the call is enqueued, to measure the round
        // trip.
        long restCallStartTime = new Date().getTime();
        return new CallbackDialog<LoginBO>(dialog) {
            @Override
            public void onResponse(Call<LoginBO> call, Response<LoginBO> response) {
                super.onResponse(call, response);
                if (response.body() != null && response.body().response != null) {
                    LoginResponse loginData = response.body().response;
                    // "11" completes login. "12" offers a dialog whose sign-in button finishes
                    // this activity. Other codes show the server's message.
                    if (loginData.code.equals("11")) {
                        // Stored data is wiped before the new token is saved, so nothing from an
                        // earlier session remains.
                        Util.clearData(getAppCxt());

                        // A missing personal block throws here. The exception is caught and logged
                        // so the login still goes on.
                        try {
                            Crashlytics.setUserIdentifier(loginData.personal.user_id);
                            Crashlytics.setUserName(loginData.personal.fullname);
                            Crashlytics.setString("Number", loginData.personal.mobile);
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }

                        // Server time corrected by half the request round trip
                        try {
                            // serverTime is in seconds. For "1000" and a 400 ms round trip, the
                            // value passed is 1,000,000 + 200 = 1,000,200 ms.
                            TimeManager.getInstance().updateServerTime(Long.parseLong(loginData.serverTime) * 1000L + (new Date().getTime() - restCallStartTime) / 2);
                        } catch (NumberFormatException e) {
                            Crashlytics.logException(new Exception("ServerTime time " + loginData.serverTime, e));
                        }
                        UserPreference.getInstance(getApplication()).setToken(loginData.token);
                        LoginActivity.retrieveHeartbeatData(getApp(), loginData);
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.putExtra("isHeartbeatRefreshed", true);
                        // NEW_TASK with CLEAR_TASK removes this screen and everything below it
                        // from the back stack.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else if (loginData.code.equals("12")) {
                        new AlertDialog.Builder(getActivity()).setMessage(loginData.message).setPositiveButton(getString(R.string.sign_in), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).show();
                    } else {
                        Toast.makeText(getActivity(), "" + loginData.message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<LoginBO> call, Throwable t) {
                super.onFailure(call, t);
                // A cancelled call ends silently, with no error toast.
                if (call.isCanceled()) {
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
            }
        };
    }

    private void startTimer() {
        // Only one countdown can exist; a call while one runs does nothing until resetOtpView
        // nulls the field.
        if (countDownTimer == null) {
            // Runs 120,000 ms and ticks every 1,000 ms.
            countDownTimer = new CountDownTimer(120000, 1000) {
                int tickCount = 0;

                @Override
                public void onTick(long millisUntilFinished) {
                    // Minutes within the hour and seconds within the minute: 95,000 ms gives 1 and
                    // 95 − 60 = 35, shown as "01:35".
                    tvTime.setText(String.format(Locale.US, FORMAT,
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                    tickCount++;
                }

                @Override
                public void onFinish() {
                    tvTime.setText("");
                    // On the first expiry the counter is 0, so the button reads resend and the
                    // counter becomes 1. On the next expiry the failure text appears and sending
                    // stays disabled.
                    if (otpReceiveFailed >= 1) {
                        tvOtpFailure.setVisibility(View.VISIBLE);
                        btnSendOtp.setEnabled(false);
                    } else {
                        resetOtpView(getString(R.string.resend_otp));
                        ++otpReceiveFailed;
                    }
                }
            }.start();
            // Disabled while counting; resetOtpView or onFinish re-enables it.
            btnSendOtp.setEnabled(false);
        }
    }

    private void resetOtpView(String text) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Nulling the field lets the next startTimer build a new countdown.
        countDownTimer = null;
        tvTime.setText("");
        btnSendOtp.setText(text);
        btnSendOtp.setEnabled(true);
    }

    @Override
    protected boolean isValidData() {
        // Checks run in order; the first failure shows its message and returns false.
        if (etName.getText().toString().equals("")) {
            Toast.makeText(RegisterActivity.this, getString(R.string.em_please_enter_full_name), Toast.LENGTH_LONG).show();
            return false;
        }
        if (etMobileNumber.getText().toString().equals("")) {
            Toast.makeText(RegisterActivity.this, getString(R.string.em_please_enter_mobile_number), Toast.LENGTH_LONG).show();
            return false;
        }
        // Requires exactly 11 characters; whether they are digits is not checked here.
        if (etMobileNumber.getText().toString().length() != 11) {
            Toast.makeText(getActivity(), getString(R.string.em_please_enter_valid_mobile_number), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (etPassword.getText().toString().equals("")) {
            Toast.makeText(RegisterActivity.this, getString(R.string.em_please_enter_password), Toast.LENGTH_LONG).show();
            return false;
        }
        // At least 4 characters; spaces never reach the field because of passwordFilter.
        if (etPassword.getText().toString().length() < 4) {
            Toast.makeText(getActivity(), getString(R.string.em_please_enter_valid_password), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!cbPrivacyPolicy.isChecked()) {
            Toast.makeText(getActivity(), getString(R.string.accept_policy_error), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (isRegister) {
            // If no code was requested, or the number was edited since, send is reset to its
            // initial label and the failure count to 0, so the flow starts over.
            if (mobile == null || !etMobileNumber.getText().toString().equals(mobile)) {
                Toast.makeText(RegisterActivity.this, getString(R.string.em_you_have_changed_your_number_resend_otp), Toast.LENGTH_LONG).show();
                resetOtpView(getString(R.string.send_otp));
                otpReceiveFailed = 0;
                return false;
            }
            if (etOtp.getText().toString().equals("")) {
                Toast.makeText(RegisterActivity.this, getString(R.string.em_please_enter_otp_code), Toast.LENGTH_LONG).show();
                return false;
            }
            if (otpResponse == null || otpResponse.reference == null || otpResponse.reference.equals("")) {
                Toast.makeText(RegisterActivity.this, getString(R.string.em_request_for_otp_again), Toast.LENGTH_LONG).show();
                return false;
            }
            if (!cbPrivacyPolicy.isChecked()) {
                Toast.makeText(getActivity(), getString(R.string.accept_policy_error), Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration done in onCreate.
        unregisterReceiver(smsReceiver);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onMessageReceived(String messageText) {
        // The code is the text after the first colon, up to its first line break, and must be
        // numeric. For "Your OTP is:4821\nthanks", the colon split gives "4821\nthanks" and the
        // newline split gives "4821". A code with no following line break gives a single part and
        // is ignored.
        if (messageText.contains("OTP")) {
            String[] split = messageText.split(":");
            if (split.length >= 2) {
                split = split[1].split("\n");
                if (split.length >= 2 && Util.isNumeric(split[0].trim())) {
                    // Setting the text also enables register through the watcher added in
                    // addEvent.
                    etOtp.setText(split[0]);
                    etOtp.setSelection(etOtp.getText().length());
                    // Auto-submits only while the activity is running; otherwise the code waits in
                    // the field.
                    if (isActivityRunning()) {
                        btnRegister.performClick();
                    }
                }
            }
        }
    }

    @Override
    public void onTimeOut() {
        // A retriever timeout is only logged; manual entry still works.
        Log.d(TAG, "TImeOut");
    }

    private void registerSmsListener() {
        smsReceiver = new SmsReceiver(this);
        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        registerReceiver(smsReceiver, intentFilter);
    }

}
