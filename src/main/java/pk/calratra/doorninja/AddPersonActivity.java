/*
 * Runs a form screen for adding a person to a door key or editing one: mobile number, full name,
 * an active switch, an expiry date and a list of authorised time slots. Intent extras decide the
 * mode: with a "person" extra the screen loads that person's details from the server and locks the
 * mobile field, and without one the user can pick a contact or search the server by mobile number
 * to fill the name. Time slots come back from AddTimeActivity into timeList, and the expiry
 * spinner and a date picker keep the expiry string and the spinner entries in step. Save checks
 * the form, posts an add or an update, and returns the saved Person to the caller through the
 * activity result.
 */
package pk.calratra.doorninja;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.textfield.TextInputLayout;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddPersonActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for AddTimeActivity; its result adds a time slot to timeList or replaces one.
     */
    public static final int RC_ADD_TIME = 2;
    /**
     * Request code for the system contact picker; its result fills etMobile and displayName.
     */
    private static final int RC_PICK_CONTACT = 1;

    /**
     * Time slots shown by timeAdapter and sent with the save request; isValidData requires at
     * least one.
     */
    private final ArrayList<AuthorizeTime> timeList = new ArrayList<>();
    /**
     * Backing list of expiryAdapter, with at most two entries: index 0 is always "never", and
     * index 1 is "custom" or the formatted expiry date.
     */
    private final List<String> expiryList = new ArrayList<>();
    private ImageView ivSelectContact, ivSearch;
    private Switch sActiveState;
    private EditText etMobile, etFullName;
    private Group gSearchGoneViews;
    private TextInputLayout tilMobile;
    private TextView tvBreadcrumb, tvExpiryHint;
    private Spinner spExpiry;
    private ArrayAdapter<String> expiryAdapter;
    private RecyclerView rvTimes;
    private TimeAdapter timeAdapter;
    /**
     * Locale.ENGLISH keeps month abbreviations in English on any device language.
     */
    private DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH);
    /**
     * isSearch makes isValidData stop after the mobile checks; skipDateDialog stops one
     * programmatic spinner selection from opening the date picker.
     */
    private boolean isSearch, skipDateDialog;
    /**
     * displayName holds the contact picker's display name and is used as the name when a server
     * search finds nobody.
     */
    private String doorKeyId, breadcrumb, personId, displayName;
    // "0000-00-00 00:00:01" is the server value for "never expires"
    private String expiry = "0000-00-00 00:00:01";
    private DoorKey doorKey;
    private Person person;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_person);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setBackButtonState();
        // The intent extras must be read before the title and init(), because both branch on
        // whether person is set.
        retrieveIntentData();
        if (person != null) {
            setTitle(R.string.edit_person);
        } else {
            setTitle(R.string.add_person);
        }
        init();

        // Needs expiryAdapter, which setAdapters creates, so it must run after init().
        updateExpiryList();
    }

    /**
     * Rebuilds entry 1 of the spinner from the current expiry. For example, expiry equal to the
     * "never" value gives ["never", "custom"], and after a date is picked, entry 1 is replaced by
     * that date in "MMM dd, yyyy" form. If the server time cannot be parsed, the exception is
     * logged and the list keeps only "never".
     */
    private void updateExpiryList() {
        if (expiryList.size() == 0) {
            expiryList.add(getString(R.string.never));
        }
        // Drops the old second entry so that each call adds exactly one new one.
        if (expiryList.size() >= 2) {
            expiryList.remove(1);
        }
        if (expiry == null || expiry.equals("") || expiry.equals("0000-00-00 00:00:01")) {
            expiryList.add(getString(R.string.custom));
        } else {
            try {
                expiryList.add(dateFormat.format(TimeUtil.fromServerTime(expiry)));
            } catch (ParseException e) {
                Crashlytics.logException(e);
            }
        }
        expiryAdapter.notifyDataSetChanged();
    }


    @Override
    protected void retrieveIntentData() {
        if (getIntent() == null) {
            Crashlytics.log("Intent required");
            return;
        }
        breadcrumb = getIntent().getStringExtra("breadcrumb");
        if (breadcrumb == null) {
            Crashlytics.log("breadcrumb required");
        }
        doorKeyId = getIntent().getStringExtra("door_key_id");
        personId = getIntent().getStringExtra("person_id");
        person = getIntent().getParcelableExtra("person");
    }

    @Override
    protected void initialize() {
        tilMobile = findViewById(R.id.tilMobile);
        etMobile = findViewById(R.id.etMobile);
        etFullName = findViewById(R.id.etFullName);
        tvBreadcrumb = findViewById(R.id.tvBreadcrumb);
        tvExpiryHint = findViewById(R.id.tvExpiryHint);
        sActiveState = findViewById(R.id.sActiveState);
        spExpiry = findViewById(R.id.spExpiry);
        gSearchGoneViews = findViewById(R.id.gSearchGoneViews);
        ivSelectContact = findViewById(R.id.ivSelectContact);
        ivSearch = findViewById(R.id.ivSearch);
        rvTimes = findViewById(R.id.rvTimes);

        setHintAnimation();

        // In edit mode the mobile field stays hidden until the person detail response arrives and
        // getCallback shows it again.
        if (person != null) {
            tilMobile.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Turns off the floating-hint animation of both text layouts and turns it back on in the
     * ObserveDrawAction onDraw callback, so the hints do not animate while the screen is first
     * drawn.
     */
    private void setHintAnimation() {
        final TextInputLayout tilMobile, tilFullName;
        tilMobile = findViewById(R.id.tilMobile);
        tilFullName = findViewById(R.id.tilFullName);

        tilFullName.setHintAnimationEnabled(false);
        tilMobile.setHintAnimationEnabled(false);

        new ObserveDrawAction(tilFullName, new ObserveDrawAction.OnDraw() {
            @Override
            public void onDraw() {
                tilFullName.setHintAnimationEnabled(true);
                tilMobile.setHintAnimationEnabled(true);
            }
        });
    }

    @Override
    protected void addEvent() {
        ivSelectContact.setOnClickListener(this);
        // Closes the keyboard when the spinner is touched; the listener returns false, so the
        // spinner still handles the touch and opens.
        spExpiry.setOnTouchListener(keyboardDismissListener());
        spExpiry.setOnItemSelectedListener(expiryClickListener());
        tvExpiryHint.setOnClickListener(this);
        ivSearch.setOnClickListener(this);

        // The IME "next" action on the name field closes the keyboard and opens the expiry
        // spinner. Returning false still lets the editor run its default handling.
        etFullName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    dismissKeyboard(etFullName);
                    spExpiry.performClick();
                }
                return false;
            }
        });
    }

    @NonNull
    private View.OnTouchListener keyboardDismissListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                dismissKeyboard(etFullName);
                return false;
            }
        };
    }

    @NonNull
    private AdapterView.OnItemSelectedListener expiryClickListener() {
        return new AdapterView.OnItemSelectedListener() {

            // Position 0 sets expiry to the "never" value. Any other position opens a date picker
            // that starts at the stored expiry when there is one, and at today otherwise.
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if (position == 0) {
                    expiry = "0000-00-00 00:00:01";
                } else {
                    Calendar myCalender = Calendar.getInstance();
                    if (expiry != null && !expiry.equals("") && !expiry.equals("0000-00-00 00:00:01")) {
                        try {
                            // A stored expiry that fails to parse is logged, and the picker falls
                            // back to today.
                            myCalender.setTime(TimeUtil.fromServerTime(expiry));
                        } catch (ParseException e) {
                            Crashlytics.logException(e);
                        }
                    }
                    // getCallback sets this flag before it selects position 1 from loaded data, so
                    // showing an existing date does not pop up the picker; the flag is cleared
                    // after each use.
                    if (!skipDateDialog) {
                        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                // setTimeInMillis(0) clears minutes, seconds and milliseconds, and
                                // the hour is then set to 0. The stored expiry is therefore
                                // midnight, in the default time zone, at the start of the chosen
                                // day.
                                Calendar myCalender = Calendar.getInstance();
                                myCalender.setTimeInMillis(0);
                                myCalender.set(Calendar.YEAR, year);
                                myCalender.set(Calendar.MONTH, month);
                                myCalender.set(Calendar.DAY_OF_MONTH, day);
                                myCalender.set(Calendar.HOUR_OF_DAY, 0);

                                expiry = TimeUtil.toServerTime(myCalender.getTime());
                                updateExpiryList();
                            }
                        }, myCalender.get(Calendar.YEAR), myCalender.get(Calendar.MONTH), myCalender.get(Calendar.DAY_OF_MONTH));
                        // The picker cannot go back before the current moment, so past dates can't
                        // be chosen.
                        datePickerDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis());
                        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // If the picker closes and no real date has been stored, the
                                // spinner goes back to "never". If an earlier date exists, it is
                                // kept and the spinner stays on it.
                                if (expiry == null || expiry.equals("") || expiry.equals("0000-00-00 00:00:01")) {
                                    spExpiry.setSelection(0);
                                }
                            }
                        });
                        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (expiry == null || expiry.equals("") || expiry.equals("0000-00-00 00:00:01")) {
                                    spExpiry.setSelection(0);
                                }
                            }
                        });
                        datePickerDialog.show();
                    }
                    skipDateDialog = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
    }

    @Override
    protected void setAdapters() {
        // The activity is passed to TimeAdapter as its second argument, next to the breadcrumb.
        timeAdapter = new TimeAdapter(breadcrumb, this);
        timeAdapter.setAuthorizeTimes(timeList);
        rvTimes.setAdapter(timeAdapter);


        // The adapter wraps expiryList, so updateExpiryList changes the list and then calls
        // notifyDataSetChanged to redraw the spinner.
        expiryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, expiryList);
        expiryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spExpiry.setAdapter(expiryAdapter);

    }

    @Override
    protected void populate() {
        if (person != null) {
            if (Util.isNetworkConnected(this)) {
                Dialog dialog = DialogUtil.showProgressDialog(this);
                ApiInterface apiInterface = WebService.getInstance().getApiInstance();
                HashMap<String, String> params = new HashMap<>();
                params.put("key_id", doorKeyId);
                // An empty or "0" personId has no server id to look up, so the lookup falls back
                // to the person's mobile number.
                if (personId == null || personId.equals("") || personId.equals("0")) {
                    params.put("mobile", person.mobile);
                } else {
                    params.put("user_id", personId);
                }
                Call<PersonDetailBO> call = apiInterface.postPersonDetail(params);
                DialogUtil.attachCallWithDialog(call, dialog);
                call.enqueue(getCallback(dialog));
            } else {
                // Without a connection, edit mode cannot load the person, so the screen shows a
                // toast and closes.
                Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                finish();
            }

            // In edit mode the mobile number cannot be changed: the field no longer takes input,
            // and the contact and search buttons are hidden.
            etMobile.setClickable(false);
            etMobile.setFocusable(false);
            etMobile.setLongClickable(false);
            ivSelectContact.setVisibility(View.GONE);
            ivSearch.setVisibility(View.GONE);
        } else {
            sActiveState.setChecked(true);
        }
        tvBreadcrumb.setText(breadcrumb);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Decides whether leaving the screen needs a discard prompt. In add mode, any typed mobile or
     * name, a switched-off active state, a chosen expiry or any time slot counts as unsaved input.
     * Edit mode compares the form with the loaded doorKey.person, so it needs getCallback to have
     * filled doorKey first.
     */
    private boolean showConfirmationDialogRequired() {
        if (person == null) {
            return !etMobile.getText().toString().isEmpty()
                    || !sActiveState.isChecked()
                    || !etFullName.getText().toString().isEmpty()
                    || spExpiry.getSelectedItemPosition() > 0
                    || timeList != null && timeList.size() > 0
                    ;
        } else {
            return !Util.isEqual(doorKey.person.mobile, etMobile.getText().toString())
                    || doorKey.person.isActive == sActiveState.isChecked()
                    || !Util.isEqual(doorKey.person.name, etFullName.getText().toString());
        }
    }

    public void showConfirmationDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.cm_discard_key_changes)
                .setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Calls the parent's back handling directly, so onBackPressed in this
                        // class is not run again on discard.
                        AddPersonActivity.super.onBackPressed();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private boolean isListEqual(ArrayList<AuthorizeTime> timeList, List<AuthorizeTime> keyUsageList) {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAddTime:
                Intent intent = new Intent(getActivity(), AddTimeActivity.class);
                intent.putExtra("breadcrumb", Util.breadcrumb(breadcrumb, getTitle()));
                startActivityForResult(intent, RC_ADD_TIME);
                break;
            case R.id.btnSave:
                // Clearing isSearch makes isValidData check the name and the time slots as well as
                // the mobile.
                isSearch = false;
                if (!isValidData()) {
                    return;
                }
                boolean isUpdate;
                Person person = new Person();
                // An update is sent when the edited person has a server id other than empty or
                // "0", or is already marked invited. Otherwise the person is posted as new,
                // without an id.
                if (this.person != null && (this.person.id != null && (!this.person.id.equals("") && !this.person.id.equals("0")) || this.person.isInvited)) {
                    isUpdate = true;
                    person.id = this.person.id;
                } else {
                    isUpdate = false;
                }

                person.doorKeyId = doorKeyId;
                person.mobile = etMobile.getText().toString();

                person.name = etFullName.getText().toString();
                person.isActive = sActiveState.isChecked();
                person.expiry = expiry;
                // Converts the slot list into a per-day map with ShareKeyActivity's converter
                // before sending it.
                person.authorizeTimes = ShareKeyActivity.convertToWeeklyTimeSlot(timeList).daySlotHashMap;

                if (Util.isNetworkConnected(this)) {
                    Dialog dialog = DialogUtil.showProgressDialog(this);
                    ApiInterface apiInterface = WebService.getInstance().getApiInstance();
                    Call<PersonBO> call;
                    // The add and update requests share one callback; isUpdate tells it whether to
                    // take the new id from the response.
                    if (!isUpdate) {
                        call = apiInterface.postAddPerson(person);
                    } else {
                        call = apiInterface.postUpdatePerson(person);
                    }
                    DialogUtil.attachCallWithDialog(call, dialog);
                    call.enqueue(getAddOrUpdateKeyCallback(dialog, person, isUpdate));
                } else {
                    Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                }


                break;
            case R.id.ivSelectContact:
                // Restricting the pick to the phone content type makes the result URI point at a
                // phone row, which is why onActivityResult reads the NUMBER and DISPLAY_NAME
                // columns.
                Intent pickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                pickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(pickerIntent, RC_PICK_CONTACT);
                break;

            // Tapping the hint text behaves like the name field's "next" action: the keyboard
            // closes and the expiry spinner opens.
            case R.id.tvExpiryHint:
                dismissKeyboard(etFullName);
                spExpiry.performClick();
                break;
            case R.id.ivSearch:
                // The search checks only the mobile number, because isValidData returns early
                // while isSearch is set.
                isSearch = true;
                if (isValidData()) {
                    if (Util.isNetworkConnected(this)) {
                        Dialog dialog = DialogUtil.showProgressDialog(this);
                        ApiInterface apiInterface = WebService.getInstance().getApiInstance();
                        HashMap<String, String> params = new HashMap<>();
                        params.put("mobile", etMobile.getText().toString());
                        Call<PersonSearchBO> call = apiInterface.postPersonSearch(params);
                        DialogUtil.attachCallWithDialog(call, dialog);
                        call.enqueue(getPersonSearchCallback(dialog));
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    private Callback<PersonDetailBO> getCallback(final Dialog dialog) {
        return new CallbackDialog<PersonDetailBO>(dialog) {
            @Override
            public void onResponse(Call<PersonDetailBO> call, Response<PersonDetailBO> response) {
                super.onResponse(call, response);
                // On code "11" with data, the form is filled from the response and doorKey is kept
                // for the discard check. Code "11" with no data, or any other code, shows a toast
                // and closes the screen. A missing body shows a toast but leaves the screen open.
                if (response.body() != null && response.body().response != null) {
                    final PersonDetailResponse personDetailResponse = response.body().response;
                    if (personDetailResponse.code.equals("11")) {
                        if (personDetailResponse.data != null) {
                            tilMobile.setVisibility(View.VISIBLE);
                            gSearchGoneViews.setVisibility(View.VISIBLE);
                            doorKey = personDetailResponse.data;
                            etMobile.setText(personDetailResponse.data.person.mobile);
                            etFullName.setText(personDetailResponse.data.person.name);
                            expiry = personDetailResponse.data.person.expiry;
                            sActiveState.setChecked(personDetailResponse.data.person.isActive);
                            // updateExpiryList must run before the selection below, so that entry
                            // 1 already shows the loaded date when it is selected.
                            updateExpiryList();
                            if (expiry == null || expiry.equals("") || expiry.equals("0000-00-00 00:00:01")) {
                                expiry = "0000-00-00 00:00:01";
                                spExpiry.setSelection(0);
                            } else if (spExpiry.getSelectedItemPosition() != 1) {
                                skipDateDialog = true;
                                spExpiry.setSelection(1);
                            }
                            timeAdapter.setSaveButton();
                        } else {
                            Crashlytics.log("Empty door key object in person detail");
                            Toast.makeText(getActivity(), getString(R.string.unable_to_fetch_person_detail), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } else {
                        Crashlytics.log("Empty door key object in person detail, " + personDetailResponse.message);
                        Toast.makeText(getActivity(), personDetailResponse.message, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<PersonDetailBO> call, Throwable t) {
                super.onFailure(call, t);
                // A cancelled call ends quietly; any other failure shows a toast and closes the
                // screen, since edit mode has nothing to show without the details.
                if (call.isCanceled()) {
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                finish();
            }
        };
    }

    private Callback<PersonSearchBO> getPersonSearchCallback(final Dialog dialog) {
        return new CallbackDialog<PersonSearchBO>(dialog) {
            @Override
            public void onResponse(Call<PersonSearchBO> call, Response<PersonSearchBO> response) {
                super.onResponse(call, response);
                if (response.body() != null && response.body().response != null) {
                    final PersonSearchResponse personSearchResponse = response.body().response;
                    // On code "11" with data, the server's name fills the name field, with a
                    // missing name written as empty text, and the adapter switches to its save
                    // button. Any other result shows the server message, falls back to the picked
                    // contact's name if there is one, and switches to the invite button. Both
                    // paths show the views that stay hidden until a search.
                    if (personSearchResponse.code.equals("11") && personSearchResponse.data != null) {
                        if (personSearchResponse.data.name == null || personSearchResponse.data.name.equals("")) {
                            Crashlytics.log("Empty name return " + personSearchResponse.data.name);
                            personSearchResponse.data.name = "";
                        }
                        etFullName.setText(personSearchResponse.data.name);
                        timeAdapter.setSaveButton();
                    } else {
                        Toast.makeText(getActivity(), personSearchResponse.message, Toast.LENGTH_SHORT).show();
                        if (displayName != null) {
                            etFullName.setText(displayName);
                        }
                        timeAdapter.setInviteButton();
                    }
                    gSearchGoneViews.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<PersonSearchBO> call, Throwable t) {
                super.onFailure(call, t);
                if (call.isCanceled()) {
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
            }
        };
    }

    private Callback<PersonBO> getAddOrUpdateKeyCallback(final Dialog dialog, final Person person, final boolean isUpdate) {
        return new CallbackDialog<PersonBO>(dialog) {
            @Override
            public void onResponse(Call<PersonBO> call, Response<PersonBO> response) {
                super.onResponse(call, response);
                if (response.body() != null && response.body().response != null) {
                    final PersonResponse mainResponse = response.body().response;
                    // The server message is shown for every code; concatenating with "" shows
                    // "null" instead of failing when the message is missing.
                    Toast.makeText(getActivity(), mainResponse.message + "", Toast.LENGTH_SHORT).show();
                    // Code "11" returns the person with RESULT_OK, taking the new server id first
                    // when this was an add. Code "12" closes without setting a result. Code "13"
                    // marks the person invited and returns it. Any other code leaves the form open
                    // for another try.
                    if (mainResponse.code.equals("11")) {
                        if (!isUpdate) {
                            if (mainResponse.person_id == null) {
                                Crashlytics.log("Person id null");
                            }
                            person.id = mainResponse.person_id;
                        }
                        Intent intent = new Intent();
                        intent.putExtra("person", person);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    } else if (mainResponse.code.equals("12")) {

                        finish();
                    } else if (mainResponse.code.equals("13")) {
                        person.isInvited = true;
                        Intent intent = new Intent();
                        intent.putExtra("person", person);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                } else {
                    Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<PersonBO> call, Throwable t) {
                super.onFailure(call, t);
                if (call.isCanceled()) {
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
            }
        };
    }

    @Override
    protected boolean isValidData() {
        // The mobile number must be exactly 11 characters. A contact number saved with the country
        // prefix, such as 12 digits starting with "92", becomes 11 digits starting with "0" in
        // onActivityResult and passes this check.
        if (etMobile.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.em_please_enter_mobile_number), Toast.LENGTH_LONG).show();
            return false;
        } else if (etMobile.getText().toString().length() != 11) {
            Toast.makeText(this, getString(R.string.em_please_enter_valid_mobile_number), Toast.LENGTH_LONG).show();
            return false;
        }
        if (isSearch) {
            return true;
        }

        if (etFullName.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.em_please_enter_full_name), Toast.LENGTH_LONG).show();
            return false;
        }

        if (timeList.size() == 0) {
            Toast.makeText(this, getString(R.string.em_please_add_time), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RC_PICK_CONTACT:
                if (resultCode == Activity.RESULT_OK) {
                    Cursor cursor = null;
                    try {
                        Uri uri = data.getData();
                        cursor = getContentResolver().query(uri, null, null, null, null);

                        if (cursor.moveToFirst()) {
                            // Strips every non-digit character from the number and then swaps a
                            // leading "92" for "0". If the remaining digits are fewer than two,
                            // substring throws; the catch below logs it, and the mobile field
                            // stays unchanged.
                            String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                            String phoneNo = "";
                            if (number != null) {
                                phoneNo = number.replaceAll("[\\D]", "");
                            }
                            // Replace the country code prefix with a local leading zero
                            if (phoneNo.substring(0, 2).equals("92")) {
                                phoneNo = "0" + phoneNo.substring(2);
                            }
                            etMobile.setText(phoneNo);
                            // The display name is stored for the search callback, which uses it
                            // when the server does not know the number.
                            displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    } finally {
                        // The cursor is closed on every path, including after an exception.
                        if (cursor != null) cursor.close();
                    }
                }
                break;

            case RC_ADD_TIME:
                if (resultCode == Activity.RESULT_OK) {
                    AuthorizeTime authorizeTime = data.getParcelableExtra("authorize_time");
                    // A position of -1 means a new slot to append; any other position replaces
                    // that slot. If the position is outside the list, remove throws, and the slot
                    // is appended instead and the exception logged. For example, position 3 in a
                    // list of two slots appends it as the third.
                    int i = data.getIntExtra("authorize_time_position", -1);
                    if (i > -1) {
                        try {
                            timeList.remove(i);
                            timeList.add(i, authorizeTime);
                        } catch (Exception e) {
                            timeList.add(authorizeTime);
                            Crashlytics.logException(e);
                        }
                    } else {
                        timeList.add(authorizeTime);
                    }
                    timeAdapter.notifyDataSetChanged();
                }
                break;
        }
    }
}
