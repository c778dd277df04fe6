/*
 * Lets the user name a lock key, pick its Wi-Fi access point (or take a Bluetooth device id from
 * the intent), and enter the lock's current password. Save first runs a password-change task
 * against the lock. That task calls onDeviceConnected so a dialog can collect the new password,
 * then reports the outcome through onPasswordChanged. Only a changed password leads to saveKey,
 * which posts the key to the backend, stores it through DoorKeyRepository and shows the
 * congratulations fragment. The one doorKey object is filled in and passed along by every step,
 * and the saved flag decides how back is handled.
 */
package pk.calratra.doorninja;

import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import pk.calratra.doorninja.BlueToothModule.BluetoothChangePasswordTask;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Adds a lock key (no extras), edits one ("door_key_id"), or adds a scanned Bluetooth lock
 * ("DeviceID"). The lock's password is changed on the device first; then the key is saved on the
 * backend and in Room.
 */
public class AddKeyActivity extends BaseActivity implements View.OnClickListener,
        ChangeDoorLockPasswordTask.IDoorLockPasswordChanged {

    /**
     * Request code that onActivityResult matches to recognise the SSID picker's answer.
     */
    private static final int RC_SSID = 1;
    /**
     * Tag under which the congratulations fragment is placed in flContainer.
     */
    private static final String TAG_CONGRATULATIONS = "congratulations";

    /**
     * Null when adding a key; otherwise the id whose stored row populate observes.
     */
    private String doorKeyId;
    /**
     * Filled in by retrieveIntentData, populate, onActivityResult and changeLockPassword, then
     * handed to the lock task and the backend call. In edit mode it is swapped once for the stored
     * row; until then its id stays empty, which populate and saveKey both test.
     */
    private DoorKey doorKey = new DoorKey();
    /**
     * Set only when the picker returns a result, and counted by hasChanges as an unsaved change.
     */
    private boolean ssidChanged;
    /**
     * Set once the backend accepts the key, so back then finishes without asking and hasChanges
     * reports nothing.
     */
    private boolean saved;

    private EditText etKeyName;
    private EditText etPassword;
    private TextView tvSsid;
    private ChangeDoorLockPasswordTask task;
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent is read before init, so doorKeyId and the Bluetooth fields already hold their
        // values by then.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_key);
        setSupportActionBar(findViewById(R.id.toolbar));
        setBackButtonState();
        retrieveIntentData();
        init();
    }

    @Override
    protected void retrieveIntentData() {
        doorKeyId = getIntent().getStringExtra("door_key_id");
        String deviceId = getIntent().getStringExtra("DeviceID");
        // A Bluetooth device id takes the place of the SSID, and the bssid "BLE" is what later
        // steps test to tell the key is a Bluetooth key.
        if (deviceId != null) {
            doorKey.ssid = deviceId;
            doorKey.setBssid("BLE");
            doorKey.isBluetooth = true;
        }
    }

    @Override
    protected void initialize() {
        etKeyName = findViewById(R.id.etKeyName);
        etPassword = findViewById(R.id.etPassword);
        tvSsid = findViewById(R.id.tvSsid);
    }

    @Override
    protected void addEvent() {
        findViewById(R.id.btnSave).setOnClickListener(this);
        // A Bluetooth key's device comes fixed from the intent, so its SSID text gets no picker.
        if (!doorKey.isBluetooth) {
            tvSsid.setOnClickListener(this);
        }
    }

    @Override
    protected void populate() {
        // A new key is an admin key owned by the current user, and its lock address comes from the
        // LOCK_URL app setting.
        if (doorKeyId == null) {
            setTitle(R.string.add_key);
            tvSsid.setText(doorKey.ssid);
            doorKey.isAdmin = true;
            doorKey.person = new Person(UserPreference.getInstance(this).getUserFullName(), "0000-00-00 00:00:01");
            doorKey.setUrl(new AppSettingRepository(getApplication()).getAppSettingsValue(AppSetting.LOCK_URL));
        } else {
            setTitle(R.string.edit_key);
            // Only the first value: the task's own update of the row must not replace the key.
            new DoorKeyRepository(getApplication()).getDoorKey(doorKeyId).observe(this, key -> {
                if (key != null && doorKey.id.isEmpty()) {
                    doorKey = key;
                    etKeyName.setText(key.title);
                    tvSsid.setText(key.ssid);
                    // A key loaded here can turn out to be Bluetooth after addEvent has already
                    // made the SSID clickable, so the listener is removed now.
                    if (key.getBssid().equals("BLE")) tvSsid.setOnClickListener(null);
                }
            });
        }
    }

    @Override
    protected boolean isValidData() {
        // Checks run in order and the first failure shows its toast and stops. The name is
        // trimmed, the password is not, and the ssid may still be null when nothing was picked.
        if (etKeyName.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, getString(R.string.em_please_enter_name), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (doorKey.ssid == null || doorKey.ssid.isEmpty()) {
            Toast.makeText(this, getString(R.string.hint_select_lock_wifi), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (etPassword.getText().toString().isEmpty()) {
            Toast.makeText(this, getString(R.string.em_please_enter_password), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvSsid:
                // The picker gets the current id and ssid; its choice comes back through
                // onActivityResult with RC_SSID.
                startActivityForResult(new Intent(this, SelectSsidActivity.class).putExtra("doorKeyId", doorKey.id).putExtra("ssid", doorKey.ssid), RC_SSID);
                break;
            case R.id.btnSave:
                // The lock task starts only for input that passed every check.
                if (isValidData()) changeLockPassword();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data leaves the key as it was.
        if (requestCode == RC_SSID && resultCode == RESULT_OK && data != null) {
            ScanResult scanResult = data.getParcelableExtra("scanResult");
            // ssid, bssid and capabilities all come from the same scan result, so the key
            // describes one access point, and any earlier bssid is replaced.
            doorKey.ssid = scanResult.SSID;
            doorKey.setBssid(scanResult.BSSID);
            doorKey.setCapabilities(scanResult.capabilities);
            tvSsid.setText(scanResult.SSID);
            ssidChanged = true;
        }
    }

    /**
     * Joins the lock with its current password; onDeviceConnected then asks for the new one.
     */
    private void changeLockPassword() {
        // Title and current password are copied from the fields just before the task starts, so
        // edits made up to the tap are used.
        doorKey.title = etKeyName.getText().toString().trim();
        doorKey.setPassword(etPassword.getText().toString());
        // The task is chosen by the "BLE" bssid, not by isBluetooth, so keys loaded from storage
        // are routed correctly as well.
        task = doorKey.getBssid().equals("BLE")
                ? new BluetoothChangePasswordTask(this, this, doorKey)
                : new ChangeDoorLockPasswordTask(this, doorKey);
        task.setDelegate(this);
        // Kept in a field because onDeviceConnected hides it and shows it again, and
        // onPasswordChanged dismisses it. It cannot be cancelled, so back does not hide it while
        // the task runs.
        progressDialog = DialogUtil.showProgressDialog(this);
        progressDialog.setCancelable(false);
        task.execute();
    }

    @Override
    public void onDeviceConnected(int status) {
        // The progress dialog is hidden while the user types the new password.
        progressDialog.dismiss();
        final View view = getLayoutInflater().inflate(R.layout.dialog_new_password, null);
        // Cancel calls task.cancel(true). The task's onConnect treats an interrupted wait or a
        // cancelled task as PASSWORD_CANCELED, and onPasswordChanged stays silent for that status.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.hint_new_lock_password)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, (d, which) -> task.cancel(true))
                .create();
        // The positive button's listener is installed after show, replacing the builder's null
        // one, so a failed check keeps the dialog open instead of the default dismiss.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b -> {
            String password = ((EditText) view.findViewById(R.id.etPassword)).getText().toString();
            String retyped = ((EditText) view.findViewById(R.id.etReTypePassword)).getText().toString();
            // Examples: "abc" typed twice fails the length check; "abcd" with "abce" fails the
            // match; "abcd" typed twice passes.
            if (password.isEmpty()) {
                Toast.makeText(this, getString(R.string.em_please_enter_password), Toast.LENGTH_SHORT).show();
            } else if (password.length() < 4 || !password.equals(retyped)) {
                Toast.makeText(this, getString(R.string.em_please_enter_valid_password), Toast.LENGTH_SHORT).show();
            } else {
                dialog.dismiss();
                // setNewPassword releases the task, which is blocked waiting for this password on
                // its worker thread.
                progressDialog.show();
                task.setNewPassword(password);
            }
        }));
        dialog.show();
    }

    @Override
    public void onPasswordChanged(int status, String newPassword) {
        progressDialog.dismiss();
        // Only PASSWORD_CHANGED goes on to save. A wrong old password clears the password field, a
        // cancel shows nothing, and any other status gets the generic cannot-connect toast.
        switch (status) {
            case ChangeDoorLockPasswordTask.PASSWORD_CHANGED:
                saveKey(newPassword);
                break;
            case ChangeDoorLockPasswordTask.OLD_PASSWORD_INVALID:
                etPassword.setText("");
                Toast.makeText(this, getString(R.string.em_old_password_invalid), Toast.LENGTH_LONG).show();
                break;
            case ChangeDoorLockPasswordTask.ERROR_SHOW_SSID_DIALOG:
                Toast.makeText(this, getString(R.string.please_remove_ssid, doorKey.ssid), Toast.LENGTH_LONG).show();
                break;
            case ChangeDoorLockPasswordTask.PASSWORD_CANCELED:
                break;
            default:
                Toast.makeText(this, getString(R.string.unable_to_connect_lock), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the key with its new password to the backend, then keeps it as an admin key.
     */
    private void saveKey(final String newPassword) {
        // Checked before any dialog or call is made.
        if (!Util.isNetworkConnected(this)) {
            Toast.makeText(this, getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
            return;
        }
        // An empty id picks the add endpoint, any other id the update endpoint.
        final boolean isNewKey = doorKey.id.isEmpty();
        Dialog dialog = DialogUtil.showProgressDialog(this);
        ApiInterface api = WebService.getInstance().getApiInstance();
        Call<DoorKeyBO> call = isNewKey ? api.postAddKey(doorKey) : api.postUpdateKey(doorKey);
        // Backing out of the progress dialog cancels this call.
        DialogUtil.attachCallWithDialog(call, dialog);
        call.enqueue(new CallbackDialog<DoorKeyBO>(dialog) {
            @Override
            public void onResponse(Call<DoorKeyBO> call, Response<DoorKeyBO> response) {
                super.onResponse(call, response);
                // A missing body or a missing response part is reported like a connection failure.
                if (response.body() == null || response.body().response == null) {
                    Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                } else if (response.body().response.code.equals("11")) {
                    // Only a reply whose code is "11" is stored. A new key first takes the
                    // backend's key_id as its id, so the row written by insertOrReplace has its
                    // final primary key.
                    if (isNewKey) doorKey.id = response.body().response.key_id;
                    doorKey.isAdmin = true;
                    new DoorKeyRepository(getApplication()).insertOrReplace(doorKey);
                    saved = true;
                    fragmentReplace(R.id.flContainer, AddKeyCongratulationsFragment.getInstance(newPassword), TAG_CONGRATULATIONS);
                } else {
                    Toast.makeText(getActivity(), "" + response.body().response.message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<DoorKeyBO> call, Throwable t) {
                super.onFailure(call, t);
                // A call cancelled from the dialog ends silently.
                if (!call.isCanceled())
                    Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Any of a picked SSID, a typed password or a changed name counts. When adding, the name is
     * compared with an empty string, so typing "Front" counts as a change; when editing, it is
     * compared with the loaded title.
     */
    private boolean hasChanges() {
        return !saved && (ssidChanged || !etPassword.getText().toString().isEmpty()
                || !Util.isEqual(doorKeyId == null ? "" : doorKey.title, etKeyName.getText().toString()));
    }

    @Override
    public void onBackPressed() {
        // After a save, back finishes at once; with unsaved input it asks first; otherwise it
        // falls through to the default behaviour.
        if (saved) {
            finish();
        } else if (hasChanges()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.cm_discard_key_changes)
                    .setPositiveButton(R.string.discard, (d, which) -> finish())
                    .setNegativeButton(R.string.no, null)
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onProgressChanged(String message, int progress) {
    }

    @Override
    public void onStateChanged() {
    }
}
