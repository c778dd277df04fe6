/*
 * Lets a user share a door key with a person, or edit an existing share, including its expiry and
 * weekly schedule. A new share starts from a typed or contact-picked name and mobile number, which
 * is looked up on the server before the detail form shows; an existing share is loaded in
 * populate. The schedule lives in weeklyTimeSlots. The day buttons, the full-day switch, the time
 * fields and the multiple-times screen all write into it, while isPopulating and
 * isPopulatingFullDay block those writes when code only mirrors the model onto the controls.
 * Confirming prunes empty slots, validates, sends an add or update and returns the person as the
 * result.
 */
package pk.calratra.doorninja;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.constraintlayout.widget.Group;

import com.crashlytics.android.Crashlytics;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

public class ShareKeyActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Request codes for startActivityForResult. onActivityResult switches on them, so each must
     * stay distinct. RC_PICK_CONTACT brings back a phone row from the contact picker, and
     * RC_MULTI_TIME_SELECT brings back the edited weekly model from SetMultipleTimeActivity.
     */
    private static final int RC_PICK_CONTACT = 1;
    private static final int RC_MULTI_TIME_SELECT = 2;

    /**
     * Taps on these overlay views open a time picker or the expiry popup. The EditTexts beside
     * them are only written by code after a choice is made.
     */
    private TextView tvStartTimeOverlay, tvEndTimeOverlay, tvExpireOverlay;
    /**
     * etName and etMobile feed the person search and its validation. etFullName, etphone and
     * etKeyName make up the detail form, filled from the search or from the loaded share. etphone
     * supplies the mobile that is sent on confirm.
     */
    private EditText etStartTime, etEndTime, etMobile, etName, etphone, etKeyName, etFullName, etExpireDate;
    private ImageView ivSelectContact, ivSelectDays;
    private LinearLayout llAddKey;
    private Group gTime;
    private Switch sFullDay, sActiveState;
    /**
     * Each day button carries an Integer tag: 1 when the day is selected and 0 when it is not.
     * initialize sets all seven to 1 and onClick flips them. setFullDayOnSelectedDays and
     * updateWeeklyTimeModel read the tags to decide which days a change applies to.
     */
    private Button btnSetMultiTime, btnMon, btnTue, btnWed, btnThu, btnFri, btnSat, btnSun;
    private ViewGroup vgConfirm;
    /**
     * isPopulatingFullDay swallows exactly one onCheckedChanged call. isPopulating makes
     * day-button clicks change only the button look. isSearch picks which checks isValidData runs.
     * skipDateDialog stops the next non-zero expiry selection from opening a date picker, and that
     * selection clears it.
     */
    private boolean isPopulatingFullDay, isPopulating, isSingleTimeChanged, isSearch, skipDateDialog;
    private ScrollView svShareKeyInfo, svShareKeyDetail;
    private Spinner spExpireDate;
    /**
     * Created anew by each showExpiryPopup call and dropped after an item is clicked.
     */
    private ListPopupWindow pwExpiry;

    /**
     * Backs expiryAdapter and holds at most two entries: index 0 is always the never label, and
     * index 1 is either the formatted expiry date or the custom label. The adapter wraps this same
     * list, so updateExpiryList edits it in place and then notifies the adapter.
     */
    private final List<String> expiryList = new ArrayList<>();
    private ArrayAdapter<String> expiryAdapter;

    /**
     * expiry holds a server-format timestamp. "0000-00-00 00:00:01" is what the never choice
     * stores, and every check treats it, null and the empty string alike as having no expiry date.
     * breadcrumb is shown as the key name. personId, when set and not "0", identifies the person
     * in the detail request.
     */
    private String displayName, doorKeyId, personId, breadcrumb, expiry = "0000-00-00 00:00:01";
    /**
     * dateFormat renders the expiry entries. timeFormat both writes the start and end fields and
     * parses them back in showTimeDialog, so those fields hold text such as "09:30 PM".
     * Locale.ENGLISH keeps month names and AM/PM markers in English whatever the device locale, so
     * parsing matches formatting.
     */
    private DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH), timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
    /**
     * The schedule being edited. A null day is not part of the share; a day with isFullDay "1"
     * covers the whole day; any other day lists its ranges as time slots. The whole model is
     * replaced when a share is loaded and when the multiple-times screen returns.
     */
    private WeeklyTimeSlot weeklyTimeSlots = new WeeklyTimeSlot();
    private int authorizeTimePosition = -1;
    /**
     * doorKey is set from the loaded detail response. person comes from the intent. A null person,
     * or one with a missing, empty or "0" id and isInvited false, means a new share.
     */
    private DoorKey doorKey;
    private Person person;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_key_activity);
        setSupportActionBar(findViewById(R.id.toolbar));
        setBackButtonState();

        // Reads the extras before anything else, because the title below and the button text in
        // initialize both depend on whether person is null.
        retrieveIntentData();
        if (person != null) {
            setTitle(R.string.edit_share_key);
        } else {
            setTitle(R.string.share_key);
        }
        init();
        // Runs after init because it writes to etExpireDate and notifies expiryAdapter, which
        // initialize and setAdapters assign. On the first call it seeds the list with the never
        // and custom entries.
        updateExpiryList();
    }

    /**
     * Rebuilds index 1 of expiryList from expiry and leaves index 0 alone. On the first call the
     * empty list gets the never label, there is nothing to remove, and expiry holds the never
     * value, so the list becomes never then custom. After a date is picked the size is 2, so index
     * 1 is dropped, the formatted date is added and etExpireDate shows it. If the stored expiry
     * fails to parse, the error is logged and index 1 stays absent, leaving one entry.
     */
    private void updateExpiryList() {
        if (expiryList.size() == 0) {
            expiryList.add(getString(R.string.never));
        }
        if (expiryList.size() >= 2) {
            expiryList.remove(1);
        }
        if (expiry != null && !expiry.equals("") && !expiry.equals("0000-00-00 00:00:01")) {
            try {
                expiryList.add(dateFormat.format(TimeUtil.fromServerTime(expiry)));
                etExpireDate.setText(dateFormat.format(TimeUtil.fromServerTime(expiry)));
            } catch (ParseException e) {
                Crashlytics.logException(e);
            }
        } else {
            expiryList.add(getString(R.string.custom));
        }

        expiryAdapter.notifyDataSetChanged();
    }

    /**
     * The spinner and the expiry popup both use expiryAdapter, so they always show the same
     * entries. The item-selected listener handles spinner picks, including selections that code
     * makes through setSelection.
     */
    @Override
    protected void setAdapters() {
        expiryAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_dropdown_item, expiryList);
        expiryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spExpireDate.setAdapter(expiryAdapter);
        spExpireDate.setOnItemSelectedListener(expiryClickListener());
    }

    /**
     * Index 0 stores the never value directly. Any other index opens a date picker seeded from the
     * current expiry, or from today when there is none or it fails to parse. The picker is skipped
     * when skipDateDialog was set by code that selected index 1 itself. skipDateDialog is cleared
     * on every non-zero selection, so it suppresses a single dialog.
     */
    @NonNull
    private AdapterView.OnItemSelectedListener expiryClickListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // A Spinner also reports its first selection after layout. That call lands here
                // with index 0 and only restores the never value and text.
                if (i == 0) {
                    expiry = "0000-00-00 00:00:01";
                    etExpireDate.setText(getString(R.string.never));
                } else {
                    final Calendar calendar = Calendar.getInstance();
                    if (expiry != null && !expiry.equals("") && !expiry.equals("0000-00-00 00:00:01")) {
                        try {
                            calendar.setTime(TimeUtil.fromServerTime(expiry));
                        } catch (ParseException e) {
                            Crashlytics.logException(e);
                        }
                    }
                    if (!skipDateDialog) {
                        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // Starting from time 0 rather than now zeroes the seconds and
                                // milliseconds. Once year, month, day and hour 0 are set, the
                                // stored expiry falls on the chosen day in the default time zone.
                                // updateExpiryList then places that date at index 1.
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(0);
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, month);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                calendar.set(Calendar.HOUR_OF_DAY, 0);
                                expiry = TimeUtil.toServerTime(calendar.getTime());
                                updateExpiryList();
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        // Days before today cannot be picked.
                        datePickerDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis());

                        // If the dialog closes while no date is stored yet, the spinner returns to
                        // index 0 instead of resting on the custom label with no date behind it.
                        // When a date was set, onDateSet has already filled expiry before this
                        // runs, so the selection stays.
                        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                if (expiry == null || expiry.equals("") || expiry.equals("0000-00-00 00:00:01")) {
                                    spExpireDate.setSelection(0);
                                }
                            }
                        });
                        // Applies the same check when the dialog is cancelled by back press or an
                        // outside tap. A cancel is also followed by a dismiss, so both handlers
                        // may run, and both give the same result.
                        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (expiry == null || expiry.equals("") || expiry.equals("0000-00-00 00:00:01")) {
                                    spExpireDate.setSelection(0);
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

    /**
     * The condition groups as: person is null, or (the id is missing, empty or "0" and the person
     * is not invited). A person with no id but isInvited true still takes the server branch. A new
     * share starts active, full day and never expiring, with all seven days set to full day. An
     * edit needs the network; without it the screen closes. The detail request is keyed by the
     * door key plus the user id, or by the mobile when personId is missing or "0".
     */
    @Override
    protected void populate() {
        if (person == null || (person.id == null || (person.id.equals("") || person.id.equals("0"))) && !person.isInvited) {
            sActiveState.setChecked(true);
            sFullDay.setChecked(true);

            etExpireDate.setText(getString(R.string.never));
            initWeekdaySlots();
        } else {
            if (Util.isNetworkConnected(this)) {
                Dialog progressDialog = DialogUtil.showProgressDialog(this);
                progressDialog.setCanceledOnTouchOutside(false);

                ApiInterface apiInterface = WebService.getInstance().getApiInstance();
                HashMap<String, String> map = new HashMap<>();
                map.put("key_id", doorKeyId);
                if (personId != null && !personId.equals("") && !personId.equals("0")) {
                    map.put("user_id", personId);
                } else {
                    map.put("mobile", person.mobile);
                }
                Call<PersonDetailBO> call = apiInterface.postPersonDetail(map);
                DialogUtil.attachCallWithDialog(call, progressDialog);
                call.enqueue(getCallback(progressDialog));
            } else {
                Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                finish();
            }

            // Both panes stay hidden until the detail response arrives. getCallback shows the
            // detail pane on success and closes the screen on an error code or a failed call.
            svShareKeyDetail.setVisibility(View.GONE);
            svShareKeyInfo.setVisibility(View.GONE);
        }
    }

    /**
     * On code "11" with data, fills the detail form from the loaded share. It then syncs the
     * expiry, the active state, the full-day switch, the day buttons and, when all timed days
     * share one range, the time fields. Any other code shows the server message and closes the
     * screen. A missing body only shows a toast and leaves the panes hidden. A failed call closes
     * the screen unless the call was cancelled.
     */
    private retrofit2.Callback<PersonDetailBO> getCallback(Dialog progressDialog) {
        return new CallbackDialog<PersonDetailBO>(progressDialog) {
            @Override
            public void onResponse(Call<PersonDetailBO> call, Response<PersonDetailBO> response) {
                super.onResponse(call, response);
                if (response.body() == null || response.body().response == null) {
                    Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                    return;
                }

                PersonDetailResponse personDetailResponse = response.body().response;
                if (personDetailResponse.code.equals("11")) {
                    if (personDetailResponse.data == null) {
                        Crashlytics.log("Empty door key object in person detail");
                        Toast.makeText(getActivity(), getString(R.string.unable_to_fetch_person_detail), Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    doorKey = personDetailResponse.data;

                    sActiveState.setChecked(personDetailResponse.data.person.isActive);

                    // The key name and mobile are locked, so an edit can change the name, state,
                    // expiry and schedule but not the key name or the mobile.
                    etKeyName.setText(breadcrumb);
                    etKeyName.setClickable(false);
                    etKeyName.setFocusable(false);
                    etKeyName.setLongClickable(false);

                    etFullName.setText(personDetailResponse.data.person.name);

                    etphone.setText(personDetailResponse.data.person.mobile);
                    etphone.setClickable(false);
                    etphone.setFocusable(false);
                    etphone.setLongClickable(false);

                    // updateExpiryList must run before the selection below so that index 1 already
                    // holds the loaded date.
                    expiry = personDetailResponse.data.person.expiry;
                    updateExpiryList();

                    // The never case selects index 0, and its listener rewrites expiry to the
                    // never value and shows the never text. Otherwise index 1 is selected with
                    // skipDateDialog set, so no picker opens.
                    if (expiry == null || expiry.equals("") || expiry.equals("0000-00-00 00:00:01")) {
                        expiry = "0000-00-00 00:00:01";
                        spExpireDate.setSelection(0);
                    } else {
                        if (spExpireDate.getSelectedItemPosition() != 1) {
                            skipDateDialog = true;
                            spExpireDate.setSelection(1);
                        }
                    }

                    sActiveState.setChecked(person.isActive);

                    // The server's map replaces the model, so the switch and buttons below are
                    // derived from it.
                    weeklyTimeSlots.daySlotHashMap = doorKey.authorizeTime;
                    boolean isFullDay = isFullDaySelected();
                    // The flag is set only when the state will change, because setChecked calls
                    // the listener only then. A flag left set would swallow the user's next
                    // toggle.
                    if (sFullDay.isChecked() != isFullDay) {
                        // Keeps onCheckedChanged from calling setFullDayOnSelectedDays, which would
                        // overwrite the full-day flag on every loaded day.
                        isPopulatingFullDay = true;
                        sFullDay.setChecked(isFullDay);
                    }

                    // Runs even when full day is on, because it also syncs the day buttons to the
                    // loaded days. The time fields are filled only when full day is off and every
                    // timed day shares one range.
                    boolean isSingleTime = isSingleTimeSelected();
                    if (!sFullDay.isChecked() && isSingleTime) {
                        TimeSlot timeSlot = getSingleTime();
                        if (timeSlot != null) {
                            if (Util.isTimeValidToShow(timeSlot.getStartTime())) {
                                etStartTime.setText(timeSlot.getStartTime());
                            }
                            if (Util.isTimeValidToShow(timeSlot.getEndTime())) {
                                etEndTime.setText(timeSlot.getEndTime());
                            }
                        }
                    }

                    svShareKeyDetail.setVisibility(View.VISIBLE);
                    svShareKeyInfo.setVisibility(View.GONE);
                } else {
                    Crashlytics.log("Empty door key object in person detail, " + personDetailResponse.message);
                    Toast.makeText(getActivity(), personDetailResponse.message, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            // A cancelled call returns quietly. Any other failure shows a toast and closes the
            // screen.
            @Override
            public void onFailure(Call<PersonDetailBO> call, Throwable t) {
                super.onFailure(call, t);
                if (call.isCanceled()) return;
                Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                finish();
            }
        };
    }

    /**
     * True only when every day the share holds is full-day; a mix with timed days is several
     * times.
     */
    private boolean isFullDaySelected() {
        // Walks every stored day, and a day whose flag is missing or not "1" ends the check. For
        // example, Monday full day with Tuesday at 09:00 AM to 12:00 PM returns false once Tuesday
        // is reached.
        for (DaySlot daySlot : weeklyTimeSlots.daySlotHashMap.values()) {
            if (!isFullDaySelectedDaySlot(daySlot)) return false;
        }
        // An empty map gives false, so a share with no days is not shown as full day.
        return !weeklyTimeSlots.daySlotHashMap.isEmpty();
    }

    /**
     * A null day, or a flag other than the string "1", counts as not full day.
     */
    private boolean isFullDaySelectedDaySlot(DaySlot daySlot) {
        return daySlot != null && daySlot.getIsFullDay() != null && daySlot.getIsFullDay().equals("1");
    }

    /**
     * Spreads each AuthorizeTime over the days named in daysOfWeek, a comma list of digits in
     * which 1 is Monday and 7 is Sunday. A full-week entry is first rewritten in place to name all
     * seven days, so the caller's objects change. A day collects the ranges of every entry that
     * names it. A full-day entry only sets the day's flag and keeps ranges added by other entries.
     * A null list yields an empty model.
     */
    static WeeklyTimeSlot convertToWeeklyTimeSlot(List<AuthorizeTime> authorizeTimes) {
        WeeklyTimeSlot weeklyTimeSlot = new WeeklyTimeSlot();
        if (authorizeTimes == null) {
            authorizeTimes = new ArrayList<>();
        }
        // Day matching uses contains, which is exact because each day is a single digit. For
        // example, entries (days 1,3 at 09:00 AM to 12:00 PM) and (full week, full day) give
        // Monday and Wednesday that range plus the full-day flag, and give the other five days the
        // flag alone. daysOfWeek is read on every entry, so an entry without isFullWeek needs it
        // non-null.
        for (AuthorizeTime authorizeTime : authorizeTimes) {
            if (authorizeTime.isFullWeek) {
                authorizeTime.daysOfWeek = "1,2,3,4,5,6,7";
            }
            // Populate mondaySlot
            if (authorizeTime.daysOfWeek.contains("1")) {
                // A day gets a new DaySlot the first time an entry names it; later entries add to
                // that same slot.
                DaySlot mondaySlot = weeklyTimeSlot.getMonday();
                if (mondaySlot == null) {
                    mondaySlot = new DaySlot();
                    weeklyTimeSlot.setMonday(mondaySlot);
                }
                if (authorizeTime.isFullDay) {
                    mondaySlot.setIsFullDay("1");
                } else {
                    mondaySlot.getTimeSlots().add(new TimeSlot(authorizeTime.startTime, authorizeTime.endTime));
                }
            }

            // Populate tuesdaySlot
            if (authorizeTime.daysOfWeek.contains("2")) {
                DaySlot tuesdaySlot = weeklyTimeSlot.getTuesday();
                if (tuesdaySlot == null) {
                    tuesdaySlot = new DaySlot();
                    weeklyTimeSlot.setTuesday(tuesdaySlot);
                }

                if (authorizeTime.isFullDay) {
                    tuesdaySlot.setIsFullDay("1");
                } else {
                    tuesdaySlot.getTimeSlots().add(new TimeSlot(authorizeTime.startTime, authorizeTime.endTime));
                }
            }

            // Populate wednesdaySlot
            if (authorizeTime.daysOfWeek.contains("3")) {
                DaySlot wednesdaySlot = weeklyTimeSlot.getWednesday();
                if (wednesdaySlot == null) {
                    wednesdaySlot = new DaySlot();
                    weeklyTimeSlot.setWednesday(wednesdaySlot);
                }

                if (authorizeTime.isFullDay) {
                    wednesdaySlot.setIsFullDay("1");
                } else {
                    wednesdaySlot.getTimeSlots().add(new TimeSlot(authorizeTime.startTime, authorizeTime.endTime));
                }
            }

            // Populate thursdaySlot
            if (authorizeTime.daysOfWeek.contains("4")) {
                DaySlot thursdaySlot = weeklyTimeSlot.getThursday();
                if (thursdaySlot == null) {
                    thursdaySlot = new DaySlot();
                    weeklyTimeSlot.setThursday(thursdaySlot);
                }

                if (authorizeTime.isFullDay) {
                    thursdaySlot.setIsFullDay("1");
                } else {
                    thursdaySlot.getTimeSlots().add(new TimeSlot(authorizeTime.startTime, authorizeTime.endTime));
                }
            }

            // Populate fridaySlot
            if (authorizeTime.daysOfWeek.contains("5")) {
                DaySlot fridaySlot = weeklyTimeSlot.getFriday();
                if (fridaySlot == null) {
                    fridaySlot = new DaySlot();
                    weeklyTimeSlot.setFriday(fridaySlot);
                }

                if (authorizeTime.isFullDay) {
                    fridaySlot.setIsFullDay("1");
                } else {
                    fridaySlot.getTimeSlots().add(new TimeSlot(authorizeTime.startTime, authorizeTime.endTime));
                }
            }

            // Populate saturdaySlot
            if (authorizeTime.daysOfWeek.contains("6")) {
                DaySlot saturdaySlot = weeklyTimeSlot.getSaturday();
                if (saturdaySlot == null) {
                    saturdaySlot = new DaySlot();
                    weeklyTimeSlot.setSaturday(saturdaySlot);
                }

                if (authorizeTime.isFullDay) {
                    saturdaySlot.setIsFullDay("1");
                } else {
                    saturdaySlot.getTimeSlots().add(new TimeSlot(authorizeTime.startTime, authorizeTime.endTime));
                }
            }

            // Populate sundaySlot
            if (authorizeTime.daysOfWeek.contains("7")) {
                DaySlot sundaySlot = weeklyTimeSlot.getSunday();
                if (sundaySlot == null) {
                    sundaySlot = new DaySlot();
                    weeklyTimeSlot.setSunday(sundaySlot);
                }

                if (authorizeTime.isFullDay) {
                    sundaySlot.setIsFullDay("1");
                } else {
                    sundaySlot.getTimeSlots().add(new TimeSlot(authorizeTime.startTime, authorizeTime.endTime));
                }
            }
        }
        return weeklyTimeSlot;
    }

    /**
     * Groups the weekly model back into AuthorizeTime entries, each pairing a range or the
     * full-day flag with the days that share it. It consumes the model it is given: days and slots
     * are removed as they are grouped, and when the loop ends every day is null. Each pass takes
     * the next entry from checkIsTimesLeft, gathers matching days through getWeekDay, and then
     * starts a fresh AuthorizeTime.
     */
    private List<AuthorizeTime> convertFromWeeklyTimeSlot(WeeklyTimeSlot weeklyTimeSlot) {
        List<AuthorizeTime> authorizeTimes = new ArrayList<>();

        AuthorizeTime authorizeTime = new AuthorizeTime();
        // For example, take Monday and Tuesday both at 09:00 AM to 12:00 PM. Pass one takes
        // Monday's range, and getWeekDay finds the same range on Tuesday, removes it and returns
        // "2", so Tuesday joins the entry. Pass two finds both lists empty, nulls the two days and
        // returns false, leaving one entry.
        while (checkIsTimesLeft(authorizeTime, weeklyTimeSlot)) {
            authorizeTimes.add(authorizeTime);

            String stringDaysOfWeek = getWeekDay(authorizeTime, weeklyTimeSlot);
            if (stringDaysOfWeek != null && !stringDaysOfWeek.equals("")) {
                // The collected days are appended unless that list already contains the entry's
                // current days string.
                if (!stringDaysOfWeek.contains(authorizeTime.daysOfWeek)) {
                    authorizeTime.daysOfWeek = authorizeTime.daysOfWeek + "," + stringDaysOfWeek;
                }
            }
            // When the days reach all seven in order, the entry is marked full week and its day
            // list is cleared.
            if (authorizeTime.daysOfWeek.equals("1,2,3,4,5,6,7")) {
                authorizeTime.isFullWeek = true;
                authorizeTime.daysOfWeek = null;
            }
            authorizeTime = new AuthorizeTime();
        }

        return authorizeTimes;
    }

    /**
     * Finds the first day from Monday to Sunday that still has something to give and loads it into
     * authorizeTime. A full-day day marks the entry full day and is removed whole. A timed day
     * gives up its first valid slot, which getFirstValidTimeSlot removes. A day with no valid slot
     * left is set to null, and the search moves on. It returns false only once all seven days are
     * null, and every true removes a day or a slot, so the caller's loop ends.
     */
    private boolean checkIsTimesLeft(AuthorizeTime authorizeTime, WeeklyTimeSlot weeklyTimeSlot) {
        DaySlot mondayDaySlot = weeklyTimeSlot.getMonday();
        if (mondayDaySlot != null) {
            // The flag is checked before the slots, so a day that has both is taken whole as full
            // day and its ranges go with it.
            if (mondayDaySlot.getIsFullDay() != null && mondayDaySlot.getIsFullDay().equals("1")) {
                authorizeTime.isFullDay = true;

                weeklyTimeSlot.setMonday(null);
                attachDayToDayOfWeek(authorizeTime, "1");

                return true;
            } else {
                TimeSlot timeSlot = getFirstValidTimeSlot(mondayDaySlot);
                if (timeSlot != null) {
                    authorizeTime.startTime = timeSlot.getStartTime();
                    authorizeTime.endTime = timeSlot.getEndTime();
                    attachDayToDayOfWeek(authorizeTime, "1");

                    return true;
                } else {
                    weeklyTimeSlot.setMonday(null);
                }
            }
        }

        DaySlot tuesdayDaySlot = weeklyTimeSlot.getTuesday();
        if (tuesdayDaySlot != null) {
            if (tuesdayDaySlot.getIsFullDay() != null && tuesdayDaySlot.getIsFullDay().equals("1")) {
                authorizeTime.isFullDay = true;

                weeklyTimeSlot.setTuesday(null);
                attachDayToDayOfWeek(authorizeTime, "2");

                return true;
            } else {
                TimeSlot timeSlot = getFirstValidTimeSlot(tuesdayDaySlot);
                if (timeSlot != null) {
                    authorizeTime.startTime = timeSlot.getStartTime();
                    authorizeTime.endTime = timeSlot.getEndTime();
                    attachDayToDayOfWeek(authorizeTime, "2");

                    return true;
                } else {
                    weeklyTimeSlot.setTuesday(null);
                }
            }
        }

        DaySlot wednesdayDaySlot = weeklyTimeSlot.getWednesday();
        if (wednesdayDaySlot != null) {
            if (wednesdayDaySlot.getIsFullDay() != null && wednesdayDaySlot.getIsFullDay().equals("1")) {
                authorizeTime.isFullDay = true;

                weeklyTimeSlot.setWednesday(null);
                attachDayToDayOfWeek(authorizeTime, "3");

                return true;
            } else {
                TimeSlot timeSlot = getFirstValidTimeSlot(wednesdayDaySlot);
                if (timeSlot != null) {
                    authorizeTime.startTime = timeSlot.getStartTime();
                    authorizeTime.endTime = timeSlot.getEndTime();
                    attachDayToDayOfWeek(authorizeTime, "3");

                    return true;
                } else {
                    weeklyTimeSlot.setWednesday(null);
                }
            }
        }

        DaySlot thursdayDaySlot = weeklyTimeSlot.getThursday();
        if (thursdayDaySlot != null) {
            if (thursdayDaySlot.getIsFullDay() != null && thursdayDaySlot.getIsFullDay().equals("1")) {
                authorizeTime.isFullDay = true;

                weeklyTimeSlot.setThursday(null);
                attachDayToDayOfWeek(authorizeTime, "4");

                return true;
            } else {
                TimeSlot timeSlot = getFirstValidTimeSlot(thursdayDaySlot);
                if (timeSlot != null) {
                    authorizeTime.startTime = timeSlot.getStartTime();
                    authorizeTime.endTime = timeSlot.getEndTime();
                    attachDayToDayOfWeek(authorizeTime, "4");

                    return true;
                } else {
                    weeklyTimeSlot.setThursday(null);
                }
            }
        }

        DaySlot fridayDaySlot = weeklyTimeSlot.getFriday();
        if (fridayDaySlot != null) {
            if (fridayDaySlot.getIsFullDay() != null && fridayDaySlot.getIsFullDay().equals("1")) {
                authorizeTime.isFullDay = true;

                weeklyTimeSlot.setFriday(null);
                attachDayToDayOfWeek(authorizeTime, "5");

                return true;
            } else {
                TimeSlot timeSlot = getFirstValidTimeSlot(fridayDaySlot);
                if (timeSlot != null) {
                    authorizeTime.startTime = timeSlot.getStartTime();
                    authorizeTime.endTime = timeSlot.getEndTime();
                    attachDayToDayOfWeek(authorizeTime, "5");

                    return true;
                } else {
                    weeklyTimeSlot.setFriday(null);
                }
            }
        }

        DaySlot saturdayDaySlot = weeklyTimeSlot.getSaturday();
        if (saturdayDaySlot != null) {
            if (saturdayDaySlot.getIsFullDay() != null && saturdayDaySlot.getIsFullDay().equals("1")) {
                authorizeTime.isFullDay = true;

                weeklyTimeSlot.setSaturday(null);
                attachDayToDayOfWeek(authorizeTime, "6");

                return true;
            } else {
                TimeSlot timeSlot = getFirstValidTimeSlot(saturdayDaySlot);
                if (timeSlot != null) {
                    authorizeTime.startTime = timeSlot.getStartTime();
                    authorizeTime.endTime = timeSlot.getEndTime();
                    attachDayToDayOfWeek(authorizeTime, "6");

                    return true;
                } else {
                    weeklyTimeSlot.setSaturday(null);
                }
            }
        }

        DaySlot sundayDaySlot = weeklyTimeSlot.getSunday();
        if (sundayDaySlot != null) {
            if (sundayDaySlot.getIsFullDay() != null && sundayDaySlot.getIsFullDay().equals("1")) {
                authorizeTime.isFullDay = true;

                weeklyTimeSlot.setSunday(null);
                attachDayToDayOfWeek(authorizeTime, "7");

                return true;
            } else {
                TimeSlot timeSlot = getFirstValidTimeSlot(sundayDaySlot);
                if (timeSlot != null) {
                    authorizeTime.startTime = timeSlot.getStartTime();
                    authorizeTime.endTime = timeSlot.getEndTime();
                    attachDayToDayOfWeek(authorizeTime, "7");

                    return true;
                } else {
                    weeklyTimeSlot.setSunday(null);
                }
            }
        }

        return false;
    }

    /**
     * Adds a comma before the day when the list already has text, so adding "3" to "1" gives
     * "1,3".
     */
    private void attachDayToDayOfWeek(AuthorizeTime authorizeTime, String s) {
        if (authorizeTime.daysOfWeek != null && !authorizeTime.daysOfWeek.equals("")) {
            authorizeTime.daysOfWeek = authorizeTime.daysOfWeek + ",";
        }
        authorizeTime.daysOfWeek = authorizeTime.daysOfWeek + s;
    }

    /**
     * Removes and returns the first slot whose start and end both pass Util.isTimeValidToShow, so
     * a second call returns the next such slot. Slots that fail the check are skipped but stay in
     * the list. A null day or a null list gives null.
     */
    private TimeSlot getFirstValidTimeSlot(DaySlot daySlot) {
        if (daySlot == null) return null;

        if (daySlot.getTimeSlots() != null) {
            for (int i = 0; i < daySlot.getTimeSlots().size(); i++) {
                TimeSlot timeSlot = daySlot.getTimeSlots().get(i);
                if (isValidTimeSlot(timeSlot)) {
                    daySlot.getTimeSlots().remove(i);
                    return timeSlot;
                }
            }
        }
        return null;
    }

    private boolean isValidTimeSlot(TimeSlot timeSlot) {
        return timeSlot != null && Util.isTimeValidToShow(timeSlot.getStartTime()) && Util.isTimeValidToShow(timeSlot.getEndTime());
    }

    /**
     * Runs checkIfFullDay on each of the seven days in order and stores each result back into the
     * model. The same call therefore builds the day list and removes what it matched. The result
     * is a comma list of day digits, empty when nothing matched.
     */
    private String getWeekDay(AuthorizeTime authorizeTime, WeeklyTimeSlot timeSlot) {
        StringBuilder sb = new StringBuilder();
        timeSlot.setMonday(checkIfFullDay(authorizeTime, sb, "1", timeSlot.getMonday()));
        timeSlot.setTuesday(checkIfFullDay(authorizeTime, sb, "2", timeSlot.getTuesday()));
        timeSlot.setWednesday(checkIfFullDay(authorizeTime, sb, "3", timeSlot.getWednesday()));
        timeSlot.setThursday(checkIfFullDay(authorizeTime, sb, "4", timeSlot.getThursday()));
        timeSlot.setFriday(checkIfFullDay(authorizeTime, sb, "5", timeSlot.getFriday()));
        timeSlot.setSaturday(checkIfFullDay(authorizeTime, sb, "6", timeSlot.getSaturday()));
        timeSlot.setSunday(checkIfFullDay(authorizeTime, sb, "7", timeSlot.getSunday()));

        return sb.toString();
    }

    /**
     * For a full-day entry, a day flagged "1" adds its digit, and the day comes back null, which
     * removes it from the model. For a timed entry, slots equal to the entry's range are removed
     * and their day is added. The day itself is kept even if it is now empty, and checkIsTimesLeft
     * nulls such days on a later pass.
     */
    private DaySlot checkIfFullDay(AuthorizeTime authorizeTime, StringBuilder sb, String s, DaySlot daySlot) {
        if (daySlot == null) return null;

        if (authorizeTime.isFullDay != null && authorizeTime.isFullDay) {
            if (daySlot.getIsFullDay() != null && daySlot.getIsFullDay().equals("1")) {
                appendToSb(sb, s);
            }
            return null;
        } else {
            removeMatchingTimes(authorizeTime, sb, s, daySlot.getTimeSlots());
            return daySlot;
        }
    }

    /**
     * Matching is exact string equality on both start and end, and the entry's start and end must
     * be set because equals is called on them. The i-- after a removal makes the loop check the
     * slot that moved into index i.
     */
    private void removeMatchingTimes(AuthorizeTime authorizeTime, StringBuilder sb, String s, List<TimeSlot> timeSlots) {
        for (int i = 0; i < timeSlots.size(); i++) {
            TimeSlot timeSlot = timeSlots.get(i);
            if (timeSlot.getStartTime() != null && authorizeTime.startTime.equals(timeSlot.getStartTime())
                    && timeSlot.getEndTime() != null && authorizeTime.endTime.equals(timeSlot.getEndTime())) {
                timeSlots.remove(i);
                i--;
                appendToSb(sb, s);
            }
        }
    }

    /**
     * Skips a value already in the list by a substring test, which is exact because day values are
     * single digits. For example, "1,2" with "2" stays "1,2", and with "4" becomes "1,2,4".
     */
    private void appendToSb(StringBuilder sb, String value) {
        if (!sb.toString().contains(value)) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(value);

        }
    }

    /**
     * Changes only selected days that already exist; null days stay null and a turned-off day keeps
     * its placeholder as it is. Turning full day off keeps each day's existing time slots.
     */
    public void setFullDayOnSelectedDays(String fullDay) {
        weeklyTimeSlots.setMonday(getDaySlot(weeklyTimeSlots.getMonday(), fullDay, btnMon));
        weeklyTimeSlots.setTuesday(getDaySlot(weeklyTimeSlots.getTuesday(), fullDay, btnTue));
        weeklyTimeSlots.setWednesday(getDaySlot(weeklyTimeSlots.getWednesday(), fullDay, btnWed));
        weeklyTimeSlots.setThursday(getDaySlot(weeklyTimeSlots.getThursday(), fullDay, btnThu));
        weeklyTimeSlots.setFriday(getDaySlot(weeklyTimeSlots.getFriday(), fullDay, btnFri));
        weeklyTimeSlots.setSaturday(getDaySlot(weeklyTimeSlots.getSaturday(), fullDay, btnSat));
        weeklyTimeSlots.setSunday(getDaySlot(weeklyTimeSlots.getSunday(), fullDay, btnSun));
    }

    /**
     * Sets the flag only on an existing day whose button tag equals Integer 1; a null day stays
     * null. The tag check uses equals with an autoboxed 1, so it relies on the tags having been
     * set as Integer values, as initialize and onClick do.
     */
    private DaySlot getDaySlot(DaySlot daySlot, String fullDay, View dayButton) {
        if (daySlot != null) {
            if (dayButton.getTag().equals(1)) daySlot.setIsFullDay(fullDay);
        } else {
            daySlot = null;
        }

        return daySlot;
    }

    /**
     * Each call returns a new DaySlot, so days filled from the form never share an object. With
     * full day on, only the flag is set. Otherwise the day gets one slot from the start and end
     * text; that text may be empty, and pruneTimeSlots strips such a slot on confirm.
     */
    private DaySlot getDaySlotFromForm() {
        DaySlot daySlot;
        if (sFullDay.isChecked()) {
            daySlot = new DaySlot();
            daySlot.setIsFullDay("1");
        } else {
            String startTime = etStartTime.getText().toString();
            String endTime = etEndTime.getText().toString();

            daySlot = new DaySlot(new TimeSlot(startTime, endTime));
        }

        return daySlot;
    }

    /**
     * All seven days point to one DaySlot object, so a change made through any day, such as
     * setFullDayOnSelectedDays setting the flag, shows on every day still holding it. A day the
     * user toggles gets its own object from onClick. The blank slot has an empty start and end.
     * removeEmptyTimeSlots strips it on confirm, and the full-day flag keeps each day in the
     * model.
     */
    private void initWeekdaySlots() {
        DaySlot daySlot = new DaySlot();
        daySlot.setIsFullDay("1");

        ArrayList<TimeSlot> timeSlots = new ArrayList<>();
        TimeSlot blankSlot = new TimeSlot();
        blankSlot.setStartTime("");
        blankSlot.setEndTime("");
        timeSlots.add(blankSlot);

        daySlot.setTimeSlots(timeSlots);

        weeklyTimeSlots.setMonday(daySlot);
        weeklyTimeSlots.setTuesday(daySlot);
        weeklyTimeSlots.setWednesday(daySlot);
        weeklyTimeSlots.setThursday(daySlot);
        weeklyTimeSlots.setFriday(daySlot);
        weeklyTimeSlots.setSaturday(daySlot);
        weeklyTimeSlots.setSunday(daySlot);
    }

    private ArrayList<TimeSlot> getStartList(ArrayList<TimeSlot> startList, String startTime) {
        if (!startTime.equalsIgnoreCase("")) {
            if (startList != null) {
                startList = new ArrayList<>();
                TimeSlot timeSlot = new TimeSlot();
                timeSlot.setStartTime(startTime);

                startList.add(timeSlot);
            } else {
                startList = null;
            }
        } else {
            startList.clear();
        }
        return startList;
    }

    private ArrayList<TimeSlot> getEndList(ArrayList<TimeSlot> startList, String endTime) {
        ArrayList<TimeSlot> endList = null;
        if (startList != null) {
            endList = new ArrayList<>();
            TimeSlot startTime = startList.get(0);
            startTime.setEndTime(endTime);
            endList.add(startTime);
        }

        return endList;
    }

    /**
     * Handles picks in the expiry ListPopupWindow the same way expiryClickListener handles spinner
     * picks. That includes the date picker, skipDateDialog and the return to index 0 when no date
     * is stored. A Spinner reports nothing when its selected item is tapped again, but an item
     * click arrives on every tap, so custom can reopen the date picker.
     */
    @NonNull
    private AdapterView.OnItemClickListener expiryPopupClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    expiry = "0000-00-00 00:00:01";
                    etExpireDate.setText(getString(R.string.never));
                } else {
                    final Calendar calendar = Calendar.getInstance();
                    if (expiry != null && !expiry.equals("") && !expiry.equals("0000-00-00 00:00:01")) {
                        try {
                            calendar.setTime(TimeUtil.fromServerTime(expiry));
                        } catch (ParseException e) {
                            Crashlytics.logException(e);
                        }
                    }
                    if (!skipDateDialog) {
                        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTimeInMillis(0);
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, month);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                calendar.set(Calendar.HOUR_OF_DAY, 0);
                                expiry = TimeUtil.toServerTime(calendar.getTime());
                                updateExpiryList();
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        datePickerDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis());

                        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                if (expiry == null || expiry.equals("") || expiry.equals("0000-00-00 00:00:01")) {
                                    spExpireDate.setSelection(0);
                                }
                            }
                        });
                        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (expiry == null || expiry.equals("") || expiry.equals("0000-00-00 00:00:01")) {
                                    spExpireDate.setSelection(0);
                                }
                            }
                        });
                        datePickerDialog.show();
                    }
                    skipDateDialog = false;
                }
                // The popup is closed here and the reference dropped; showExpiryPopup builds a new
                // one each time it opens.
                if (pwExpiry != null && pwExpiry.isShowing()) {
                    pwExpiry.dismiss();
                    pwExpiry = null;
                }

            }
        };
    }

    /**
     * With no intent, every field stays null and the screen acts as a new share. A missing
     * breadcrumb is only logged, so the key name field shows nothing. person is read from the
     * "person" parcelable, and door_key_id and person_id feed the detail request.
     */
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

    /**
     * When isPopulatingFullDay is set, the flag is cleared and only the time group's visibility
     * changes, so loaded days keep their own flags. Otherwise, turning full day on marks every
     * selected day "1" and clears the time fields. Turning it off marks those days "0" and keeps
     * their slots. The time group is hidden while full day is on. Only sFullDay registers this
     * listener in addEvent, and the id check keeps any other button from touching gTime.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isPopulatingFullDay) {
            isPopulatingFullDay = false;
            if (buttonView.getId() == R.id.sFullDay) {
                gTime.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
            return;
        }
        if (isChecked) {
            setFullDayOnSelectedDays("1");
            etStartTime.setText("");
            etEndTime.setText("");
        } else {
            setFullDayOnSelectedDays("0");
        }

        if (buttonView.getId() == R.id.sFullDay) {
            gTime.setVisibility(isChecked ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * All day buttons start with tag 1, matching the all-days default that initWeekdaySlots builds
     * for a new share. When a share is passed in, the multiple-times button text changes.
     */
    @Override
    protected void initialize() {
        tvStartTimeOverlay = findViewById(R.id.tvStartTimeOverlay);
        tvEndTimeOverlay = findViewById(R.id.tvEndTimeOverlay);
        etStartTime = findViewById(R.id.etStartTime);
        etEndTime = findViewById(R.id.etEndTime);
        ivSelectContact = findViewById(R.id.ivSelectContact);
        etMobile = findViewById(R.id.etMobile);
        etName = findViewById(R.id.etName);
        llAddKey = findViewById(R.id.llAddKey);
        etKeyName = findViewById(R.id.etKeyName);
        etphone = findViewById(R.id.etphone);
        etFullName = findViewById(R.id.etFullName);
        svShareKeyInfo = findViewById(R.id.svShareKeyInfo);
        svShareKeyDetail = findViewById(R.id.svShareKeyDetail);
        spExpireDate = findViewById(R.id.spExpireDate);
        tvExpireOverlay = findViewById(R.id.tvExpireOverlay);
        etExpireDate = findViewById(R.id.etExpireDate);
        ivSelectDays = findViewById(R.id.ivSelectDays);
        gTime = findViewById(R.id.gTime);
        sFullDay = findViewById(R.id.sFullDay);
        btnSetMultiTime = findViewById(R.id.btnSetMultiTime);
        vgConfirm = findViewById(R.id.vgConfirm);
        sActiveState = findViewById(R.id.sActiveState);
        btnMon = findViewById(R.id.btnMon);
        btnMon.setTag(1);
        btnTue = findViewById(R.id.btnTue);
        btnTue.setTag(1);
        btnWed = findViewById(R.id.btnWed);
        btnWed.setTag(1);
        btnThu = findViewById(R.id.btnThu);
        btnThu.setTag(1);
        btnFri = findViewById(R.id.btnFri);
        btnFri.setTag(1);
        btnSat = findViewById(R.id.btnSat);
        btnSat.setTag(1);
        btnSun = findViewById(R.id.btnSun);
        btnSun.setTag(1);

        if (person != null) {
            btnSetMultiTime.setText(R.string.view_times);
        }
    }

    /**
     * spExpireDate gets its listener in setAdapters. sActiveState has no listener; its state is
     * read on confirm.
     */
    @Override
    protected void addEvent() {
        ivSelectContact.setOnClickListener(this);
        llAddKey.setOnClickListener(this);
        tvExpireOverlay.setOnClickListener(this);
        sFullDay.setOnCheckedChangeListener(this);
        tvStartTimeOverlay.setOnClickListener(this);
        tvEndTimeOverlay.setOnClickListener(this);
        btnMon.setOnClickListener(this);
        btnTue.setOnClickListener(this);
        btnWed.setOnClickListener(this);
        btnThu.setOnClickListener(this);
        btnFri.setOnClickListener(this);
        btnSat.setOnClickListener(this);
        btnSun.setOnClickListener(this);
        btnSetMultiTime.setOnClickListener(this);
        vgConfirm.setOnClickListener(this);

    }

    @NonNull
    private View.OnTouchListener ItemDismissListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        };
    }

    /**
     * Routes every registered view by id. The seven day cases differ only in which day and which
     * button they touch.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivSelectContact:
                // The phone content type makes the picker return a phone-number row, which has the
                // NUMBER column read in onActivityResult.
                Intent pickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                pickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(pickerIntent, RC_PICK_CONTACT);
                break;
            case R.id.llAddKey:
                // isSearch must be set before isValidData so that the name and mobile checks run
                // instead of the detail checks. The search is keyed only by the typed mobile.
                isSearch = true;

                if (!isValidData()) return;

                if (Util.isNetworkConnected(this)) {
                    Dialog progressDialog = DialogUtil.showProgressDialog(this);

                    ApiInterface apiInterface = WebService.getInstance().getApiInstance();
                    HashMap<String, String> map = new HashMap<>();
                    map.put("mobile", etMobile.getText().toString());
                    Call<PersonSearchBO> call = apiInterface.postPersonSearch(map);
                    DialogUtil.attachCallWithDialog(call, progressDialog);
                    call.enqueue(getPersonSearchCallback(progressDialog));
                } else {
                    Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.tvStartTimeOverlay:
                showTimeDialog("start");
                break;

            case R.id.tvEndTimeOverlay:
                showTimeDialog("end");
                break;

            case R.id.tvExpireOverlay:
                showExpiryPopup();
                break;

            // Each day case flips the tag and the look. Deselecting, outside of
            // isSingleTimeSelected, replaces the day with a placeholder. Selecting rebuilds the
            // day from the form, as full day or as the single start and end. While isPopulating is
            // true, the model is left as loaded.
            case R.id.btnMon:
                if (btnMon.getTag().equals(1)) {
                    btnMon.setBackgroundResource(R.drawable.unselect_day_bg);
                    btnMon.setTextColor(getResources().getColor(R.color.cross_bg_dark_color));
                    if (!isPopulating) {
                        // The placeholder has one TimeSlot with no times. On confirm,
                        // removeEmptyTimeSlots drops that slot and nullForZeroTimeSlot then
                        // removes the day.
                        weeklyTimeSlots.setMonday(new DaySlot(new TimeSlot()));
                    }
                    btnMon.setTag(0);
                } else {
                    btnMon.setBackgroundResource(R.drawable.select_day_bg);
                    btnMon.setTextColor(getResources().getColor(R.color.white));
                    btnMon.setTag(1);
                    if (!isPopulating) {
                        // For example, with full day off and 09:00 AM to 05:00 PM in the fields,
                        // Monday gets one slot with that range; with full day on it gets only the
                        // flag.
                        weeklyTimeSlots.setMonday(getDaySlotFromForm());
                    } else {
                        // During a sync, a selected day keeps what was loaded, but one with
                        // neither the flag nor any slots is removed from the model.
                        if (isNeedToNullDaySlot(weeklyTimeSlots.getMonday()))
                            weeklyTimeSlots.setMonday(null);
                    }
                }
                break;
            case R.id.btnTue:
                if (btnTue.getTag().equals(1)) {
                    btnTue.setBackgroundResource(R.drawable.unselect_day_bg);
                    btnTue.setTextColor(getResources().getColor(R.color.cross_bg_dark_color));
                    if (!isPopulating) {
                        weeklyTimeSlots.setTuesday(new DaySlot(new TimeSlot()));
                    }
                    btnTue.setTag(0);
                } else {
                    btnTue.setBackgroundResource(R.drawable.select_day_bg);
                    btnTue.setTextColor(getResources().getColor(R.color.white));
                    btnTue.setTag(1);
                    if (!isPopulating) {
                        weeklyTimeSlots.setTuesday(getDaySlotFromForm());
                    } else {
                        if (isNeedToNullDaySlot(weeklyTimeSlots.getTuesday()))
                            weeklyTimeSlots.setTuesday(null);
                    }
                }
                break;
            case R.id.btnWed:
                if (btnWed.getTag().equals(1)) {
                    btnWed.setBackgroundResource(R.drawable.unselect_day_bg);
                    btnWed.setTextColor(getResources().getColor(R.color.cross_bg_dark_color));
                    if (!isPopulating) {
                        weeklyTimeSlots.setWednesday(new DaySlot(new TimeSlot()));
                    }
                    btnWed.setTag(0);
                } else {
                    btnWed.setBackgroundResource(R.drawable.select_day_bg);
                    btnWed.setTextColor(getResources().getColor(R.color.white));
                    btnWed.setTag(1);
                    if (!isPopulating) {
                        weeklyTimeSlots.setWednesday(getDaySlotFromForm());
                    } else {
                        if (isNeedToNullDaySlot(weeklyTimeSlots.getWednesday()))
                            weeklyTimeSlots.setWednesday(null);
                    }
                }
                break;
            case R.id.btnThu:
                if (btnThu.getTag().equals(1)) {
                    btnThu.setBackgroundResource(R.drawable.unselect_day_bg);
                    btnThu.setTextColor(getResources().getColor(R.color.cross_bg_dark_color));
                    if (!isPopulating) {
                        weeklyTimeSlots.setThursday(new DaySlot(new TimeSlot()));
                    }
                    btnThu.setTag(0);
                } else {
                    btnThu.setBackgroundResource(R.drawable.select_day_bg);
                    btnThu.setTextColor(getResources().getColor(R.color.white));
                    btnThu.setTag(1);
                    if (!isPopulating) {
                        weeklyTimeSlots.setThursday(getDaySlotFromForm());
                    } else {
                        if (isNeedToNullDaySlot(weeklyTimeSlots.getThursday()))
                            weeklyTimeSlots.setThursday(null);
                    }
                }
                break;
            case R.id.btnFri:
                if (btnFri.getTag().equals(1)) {
                    btnFri.setBackgroundResource(R.drawable.unselect_day_bg);
                    btnFri.setTextColor(getResources().getColor(R.color.cross_bg_dark_color));
                    if (!isPopulating) {
                        weeklyTimeSlots.setFriday(new DaySlot(new TimeSlot()));
                    }
                    btnFri.setTag(0);
                } else {
                    btnFri.setBackgroundResource(R.drawable.select_day_bg);
                    btnFri.setTextColor(getResources().getColor(R.color.white));
                    btnFri.setTag(1);
                    if (!isPopulating) {
                        weeklyTimeSlots.setFriday(getDaySlotFromForm());
                    } else {
                        if (isNeedToNullDaySlot(weeklyTimeSlots.getFriday()))
                            weeklyTimeSlots.setFriday(null);
                    }
                }
                break;
            case R.id.btnSat:
                if (btnSat.getTag().equals(1)) {
                    btnSat.setBackgroundResource(R.drawable.unselect_day_bg);
                    btnSat.setTextColor(getResources().getColor(R.color.cross_bg_dark_color));
                    if (!isPopulating) {
                        weeklyTimeSlots.setSaturday(new DaySlot(new TimeSlot()));
                    }
                    btnSat.setTag(0);
                } else {
                    btnSat.setBackgroundResource(R.drawable.select_day_bg);
                    btnSat.setTextColor(getResources().getColor(R.color.white));
                    btnSat.setTag(1);
                    if (!isPopulating) {
                        weeklyTimeSlots.setSaturday(getDaySlotFromForm());
                    } else {
                        if (isNeedToNullDaySlot(weeklyTimeSlots.getSaturday()))
                            weeklyTimeSlots.setSaturday(null);
                    }
                }
                break;
            case R.id.btnSun:
                if (btnSun.getTag().equals(1)) {
                    btnSun.setBackgroundResource(R.drawable.unselect_day_bg);
                    btnSun.setTextColor(getResources().getColor(R.color.cross_bg_dark_color));
                    if (!isPopulating) {
                        weeklyTimeSlots.setSunday(new DaySlot(new TimeSlot()));
                    }
                    btnSun.setTag(0);
                } else {
                    btnSun.setBackgroundResource(R.drawable.select_day_bg);
                    btnSun.setTextColor(getResources().getColor(R.color.white));
                    btnSun.setTag(1);

                    if (!isPopulating) {
                        weeklyTimeSlots.setSunday(getDaySlotFromForm());
                    } else {
                        if (isNeedToNullDaySlot(weeklyTimeSlots.getSunday()))
                            weeklyTimeSlots.setSunday(null);
                    }
                }
                break;
            // Passes the whole model as a parcelable extra. The edited copy comes back in
            // onActivityResult under RC_MULTI_TIME_SELECT and replaces weeklyTimeSlots.
            case R.id.btnSetMultiTime:
                Intent intent1 = new Intent(v.getContext(), SetMultipleTimeActivity.class);
                intent1.putExtra("weeklySlotList", weeklyTimeSlots);
                getActivity().startActivityForResult(intent1, RC_MULTI_TIME_SELECT);
                break;
            case R.id.vgConfirm:
                // Setting isSearch to false switches isValidData to the full-name and time checks.
                // pruneTimeSlots runs first, so placeholders and blank slots can neither pass the
                // time check nor be sent.
                isSearch = false;
                pruneTimeSlots();

                if (!isValidData()) return;

                boolean isUpdate = true;
                final Person person = new Person();
                // Same condition as in populate. It chooses add (isUpdate false, no id sent)
                // or update (the existing id copied over). The local person shadows the field and
                // becomes the object returned to the caller.
                if (this.person == null || (this.person.id == null || (this.person.id.equals("") || this.person.id.equals("0"))) && !this.person.isInvited) {
                    isUpdate = false;
                } else {
                    person.id = this.person.id;
                }
                person.doorKeyId = doorKeyId;
                person.mobile = etphone.getText().toString();
                person.name = etFullName.getText().toString();
                person.isActive = sActiveState.isChecked();
                person.expiry = expiry;
                // The model's day map is sent as the authorize times, in the state pruneTimeSlots
                // left it.
                person.authorizeTimes = weeklyTimeSlots.daySlotHashMap;

                if (Util.isNetworkConnected(this)) {
                    Dialog progressDialog = DialogUtil.showProgressDialog(this);
                    ApiInterface apiInterface = WebService.getInstance().getApiInstance();

                    Call<PersonBO> personCall;
                    // isUpdate false means a new share, so the add call is used.
                    if (!isUpdate) {
                        personCall = apiInterface.postAddPerson(person);
                    } else {
                        personCall = apiInterface.postUpdatePerson(person);
                    }

                    DialogUtil.attachCallWithDialog(personCall, progressDialog);
                    // The callback needs isUpdate to know whether to take a new id from the
                    // response.
                    personCall.enqueue(getAddOrUpdateKeyCallback(progressDialog, person, isUpdate));
                } else {
                    Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Works in two steps, in this order: first it drops each slot missing a start or end, then it
     * nulls every day left with no flag and no slots. For example, a deselected Tuesday
     * placeholder loses its one empty slot and then becomes null, while a full-day day keeps its
     * flag even if all its slots are dropped.
     */
    private void pruneTimeSlots() {
        removeEmptyTimeSlots("Monday", weeklyTimeSlots.getMonday() != null ? weeklyTimeSlots.getMonday().getTimeSlots() : null);
        removeEmptyTimeSlots("Tuesday", weeklyTimeSlots.getTuesday() != null ? weeklyTimeSlots.getTuesday().getTimeSlots() : null);
        removeEmptyTimeSlots("Wednesday", weeklyTimeSlots.getWednesday() != null ? weeklyTimeSlots.getWednesday().getTimeSlots() : null);
        removeEmptyTimeSlots("Thursday", weeklyTimeSlots.getThursday() != null ? weeklyTimeSlots.getThursday().getTimeSlots() : null);
        removeEmptyTimeSlots("Friday", weeklyTimeSlots.getFriday() != null ? weeklyTimeSlots.getFriday().getTimeSlots() : null);
        removeEmptyTimeSlots("Saturday", weeklyTimeSlots.getSaturday() != null ? weeklyTimeSlots.getSaturday().getTimeSlots() : null);
        removeEmptyTimeSlots("Sunday", weeklyTimeSlots.getSunday() != null ? weeklyTimeSlots.getSunday().getTimeSlots() : null);

        setNullForZeroSizeArrays();
    }

    private void setNullForZeroSizeArrays() {
        weeklyTimeSlots.setMonday(nullForZeroTimeSlot(weeklyTimeSlots.getMonday()));
        weeklyTimeSlots.setTuesday(nullForZeroTimeSlot(weeklyTimeSlots.getTuesday()));
        weeklyTimeSlots.setWednesday(nullForZeroTimeSlot(weeklyTimeSlots.getWednesday()));
        weeklyTimeSlots.setThursday(nullForZeroTimeSlot(weeklyTimeSlots.getThursday()));
        weeklyTimeSlots.setFriday(nullForZeroTimeSlot(weeklyTimeSlots.getFriday()));
        weeklyTimeSlots.setSaturday(nullForZeroTimeSlot(weeklyTimeSlots.getSaturday()));
        weeklyTimeSlots.setSunday(nullForZeroTimeSlot(weeklyTimeSlots.getSunday()));
    }

    /**
     * A full-day day is kept whatever its slots. Any other day is kept only with a non-null,
     * non-empty list, so a day with a null list also becomes null.
     */
    private DaySlot nullForZeroTimeSlot(DaySlot daySlot) {
        if (daySlot == null) {
            return null;
        } else if (daySlot.getIsFullDay() != null && daySlot.getIsFullDay().equals("1")) {
            return daySlot;
        } else if (daySlot.getTimeSlots() != null) {
            if (daySlot.getTimeSlots().size() > 0) {
                return daySlot;
            } else {
                return null;
            }
        }

        return null;
    }

    /**
     * Removes, in place, slots whose start or end is null or empty, and logs the day name with
     * each remaining range on its own line. The i-- after a removal re-checks the slot that moved
     * into index i. Null entries are passed over and stay.
     */
    private void removeEmptyTimeSlots(String day, ArrayList<TimeSlot> timeSlots) {
        StringBuilder sb = new StringBuilder();
        sb.append(day);

        if (timeSlots != null) {
            for (int i = 0; i < timeSlots.size(); i++) {
                TimeSlot timeSlot = timeSlots.get(i);
                if (timeSlot != null) {
                    if (timeSlot.getStartTime() != null && !timeSlot.getStartTime().equals("")
                            && timeSlot.getEndTime() != null && !timeSlot.getEndTime().equals("")) {
                        sb.append("\n");
                        sb.append(timeSlot.getStartTime());
                        sb.append(" ");
                        sb.append(timeSlot.getEndTime());
                    } else {
                        timeSlots.remove(i);
                        i--;
                    }
                }
            }
        }
        Log.d("TimeSlots", sb.toString());
    }

    /**
     * True for a null day, or for a day without the full-day flag whose slot list is null or
     * empty.
     */
    private boolean isNeedToNullDaySlot(DaySlot daySlot) {
        return daySlot == null || ((daySlot.getIsFullDay() == null || !daySlot.getIsFullDay().equals("1")) && (daySlot.getTimeSlots() == null || daySlot.getTimeSlots().size() <= 0));
    }

    /**
     * The server message is toasted for every code. Code "11" gives a new share the returned
     * person_id and returns the person with RESULT_OK. Code "12" closes the screen without setting
     * a result. Code "13" marks the person invited and returns it. Any other code, a missing body
     * or a failed call leaves the screen open.
     */
    private retrofit2.Callback<PersonBO> getAddOrUpdateKeyCallback(Dialog progressDialog, Person person, boolean isUpdate) {
        return new CallbackDialog<PersonBO>(progressDialog) {
            @Override
            public void onResponse(Call<PersonBO> call, Response<PersonBO> response) {
                super.onResponse(call, response);
                if (response.body() == null || response.body().response == null) {
                    Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                    return;
                }
                PersonResponse personResponse = response.body().response;
                // Concatenating with "" turns a null message into the text "null" instead of
                // passing null to makeText.
                Toast.makeText(getActivity(), "" + personResponse.message, Toast.LENGTH_SHORT).show();
                if (personResponse.code.equals("11")) {
                    if (!isUpdate) {
                        // A missing id is only logged, and the person is still returned with a
                        // null id.
                        if (personResponse.person_id == null) {
                            Crashlytics.log("Person id null");
                        }
                        person.id = personResponse.person_id;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("person", person);
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (personResponse.code.equals("12")) {

                    finish();
                } else if (personResponse.code.equals("13")) {

                    // The invited flag goes back to the caller, and populate treats an invited
                    // person without an id as an existing share.
                    person.isInvited = true;
                    Intent intent = new Intent();
                    intent.putExtra("person", person);
                    setResult(RESULT_OK, intent);

                    finish();
                }
            }

            @Override
            public void onFailure(Call<PersonBO> call, Throwable t) {
                super.onFailure(call, t);
                // Unlike the detail load, a failure here leaves the screen open with the form as
                // it was.
                if (call.isCanceled()) return;
                Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Does nothing until both time fields are filled. Selected days get a fresh slot with the
     * single start and end; days turned off keep their placeholder.
     */
    private void updateWeeklyTimeModel() {
        String startTime = etStartTime.getText().toString();
        if (startTime.equals("")) return;

        String endTime = etEndTime.getText().toString();
        if (endTime.equals("")) return;

        // The tag is turned into text before comparing, so an Integer 1 matches "1". getDaySlot
        // compares with equals(1) instead.
        if ((btnMon.getTag() + "").equals("1")) {
            weeklyTimeSlots.setMonday(getDaySlotFromForm());
        }
        if ((btnTue.getTag() + "").equals("1")) {
            weeklyTimeSlots.setTuesday(getDaySlotFromForm());
        }
        if ((btnWed.getTag() + "").equals("1")) {
            weeklyTimeSlots.setWednesday(getDaySlotFromForm());
        }
        if ((btnThu.getTag() + "").equals("1")) {
            weeklyTimeSlots.setThursday(getDaySlotFromForm());
        }
        if ((btnFri.getTag() + "").equals("1")) {
            weeklyTimeSlots.setFriday(getDaySlotFromForm());
        }
        if ((btnSat.getTag() + "").equals("1")) {
            weeklyTimeSlots.setSaturday(getDaySlotFromForm());
        }
        if ((btnSun.getTag() + "").equals("1")) {
            weeklyTimeSlots.setSunday(getDaySlotFromForm());
        }
    }

    @NonNull
    public ArrayList<TimeSlot> getTimeSlots(int size) {
        ArrayList<TimeSlot> timeSlots = new ArrayList<>();
        TimeSlot timeSlot = new TimeSlot();

        for (int i = 0; i < size; i++) {
            timeSlot.setStartTime("1:00 PM");
            timeSlot.setEndTime("1:00 PM");
            timeSlots.add(timeSlot);
        }
        return timeSlots;
    }

    /**
     * In search mode, the name and mobile must be filled and the mobile must be exactly 11
     * characters long. On confirm, the full name must be filled and at least one day must have
     * time. The first failing check shows its message and returns false, so only one message
     * appears at a time.
     */
    @Override
    protected boolean isValidData() {
        if (isSearch) {
            if (etName.getText().toString().equals("")) {
                Toast.makeText(ShareKeyActivity.this, getString(R.string.em_please_enter_name), Toast.LENGTH_LONG).show();
                return false;
            }
            if (etMobile.getText().toString().equals("")) {
                Toast.makeText(ShareKeyActivity.this, getString(R.string.em_please_enter_mobile_number), Toast.LENGTH_LONG).show();
                return false;
            } else if (etMobile.getText().toString().length() != 11) {
                Toast.makeText(ShareKeyActivity.this, getString(R.string.em_please_enter_valid_mobile_number), Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            if (etFullName.getText().toString().equals("")) {
                Toast.makeText(ShareKeyActivity.this, getString(R.string.em_please_enter_full_name), Toast.LENGTH_LONG).show();
                return false;
            }

            if (!isTimeAvaliable()) {
                Toast.makeText(ShareKeyActivity.this, getString(R.string.em_please_add_time), Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    /**
     * Stops at the first day with time, checking Monday to Sunday.
     */
    private boolean isTimeAvaliable() {
        if (isTimeAvaliable(weeklyTimeSlots.getMonday())) return true;
        if (isTimeAvaliable(weeklyTimeSlots.getTuesday())) return true;
        if (isTimeAvaliable(weeklyTimeSlots.getWednesday())) return true;
        if (isTimeAvaliable(weeklyTimeSlots.getThursday())) return true;
        if (isTimeAvaliable(weeklyTimeSlots.getFriday())) return true;
        if (isTimeAvaliable(weeklyTimeSlots.getSaturday())) return true;
        if (isTimeAvaliable(weeklyTimeSlots.getSunday())) return true;

        return false;
    }

    /**
     * A full-day day counts at once. Otherwise only the first slot is checked: its start and end
     * must be non-null, non-empty and not the zero date string. A day without the flag must have a
     * non-null slot list; after pruneTimeSlots, such days have already become null.
     */
    private boolean isTimeAvaliable(DaySlot daySlot) {
        if (daySlot != null) {
            if (daySlot.getIsFullDay() != null && daySlot.getIsFullDay().equals("1")) {
                return true;
            } else if (daySlot.getTimeSlots().size() > 0) {
                String startTime = daySlot.getTimeSlots().get(0).getStartTime();
                if (startTime != null && !startTime.equals("") && !startTime.equals("0000-00-00 00:00:00")) {
                    String endTime = daySlot.getTimeSlots().get(0).getEndTime();
                    if (endTime != null && !endTime.equals("") && !endTime.equals("0000-00-00 00:00:00")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Builds a new popup each time. It shares expiryAdapter with the spinner, so it lists the same
     * entries, and it is anchored on etExpireDate with the width of that field minus the days
     * icon. setOverlapAnchor is a restricted API, which is why the lint check is suppressed; if it
     * throws, the error is logged and the popup still shows.
     */
    @SuppressLint("RestrictedApi")
    public void showExpiryPopup() {

        pwExpiry = new ListPopupWindow(this);
        pwExpiry.setAdapter(expiryAdapter);
        pwExpiry.setAnchorView(etExpireDate);
        pwExpiry.setWidth(etExpireDate.getWidth() - ivSelectDays.getWidth());
        pwExpiry.setOnItemClickListener(expiryPopupClickListener());

        try {
            pwExpiry.setOverlapAnchor(true);
        } catch (Exception exception) {
            Crashlytics.logException(exception);
        }
        pwExpiry.show();
    }

    /**
     * Either outcome opens the detail pane with the typed mobile as the phone. A match with code
     * "11" and data fills the full name from the server and sets the key name; a missing name is
     * logged and shown empty. Any other answer shows the server message and copies the typed name
     * instead, so the form still opens. A missing body or a failed call only shows a toast and
     * keeps the search pane.
     */
    private retrofit2.Callback<PersonSearchBO> getPersonSearchCallback(Dialog progressDialog) {
        return new CallbackDialog<PersonSearchBO>(progressDialog) {
            @Override
            public void onResponse(Call<PersonSearchBO> call, Response<PersonSearchBO> response) {
                super.onResponse(call, response);
                if (response.body() == null || response.body().response == null) {
                    Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
                    return;
                }

                PersonSearchResponse personSearchResponse = response.body().response;
                if (personSearchResponse.code.equals("11") && personSearchResponse.data != null) {
                    if (personSearchResponse.data.name == null || personSearchResponse.data.name.equals("")) {
                        Crashlytics.log("Empty name return " + personSearchResponse.data.name);
                        personSearchResponse.data.name = "";
                    }
                    etKeyName.setText(breadcrumb);

                    etFullName.setText(personSearchResponse.data.name);

                    etphone.setText(etMobile.getText().toString());
                } else {
                    Toast.makeText(getActivity(), personSearchResponse.message, Toast.LENGTH_SHORT).show();
                    etFullName.setText(etName.getText().toString());

                    etphone.setText(etMobile.getText().toString());
                }

                svShareKeyDetail.setVisibility(View.VISIBLE);
                svShareKeyInfo.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<PersonSearchBO> call, Throwable t) {
                super.onFailure(call, t);
                if (call.isCanceled()) return;
                Toast.makeText(getActivity(), getString(R.string.unable_to_connect_server), Toast.LENGTH_SHORT).show();
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RC_PICK_CONTACT:
                if (resultCode == RESULT_OK) {
                    Cursor cursor = null;
                    try {
                        Uri uri = data.getData();
                        cursor = getContentResolver().query(uri, null, null, null, null);
                        // The picked row's number is stripped to digits. Any exception is logged
                        // and leaves both fields unchanged; examples are null data, a missing
                        // column, or a number shorter than two digits reaching substring. The
                        // cursor is closed either way.
                        if (cursor.moveToFirst()) {
                            String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            if (number == null) number = "";
                            number = number.replaceAll("[\\D]", "");
                            // Replace the leading country code with the local trunk prefix
                            if (number.substring(0, 2).equals("92")) {
                                number = "0" + number.substring(2);
                            }
                            etMobile.setText(number);

                            displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            etName.setText(displayName);
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                }
                break;
            case RC_MULTI_TIME_SELECT:
                if (resultCode == RESULT_OK) {
                    // The returned model replaces weeklyTimeSlots wholesale, and
                    // isSingleTimeSelected then resyncs the day buttons. Several distinct ranges
                    // clear the time fields; one shared range is shown in them.
                    weeklyTimeSlots = data.getExtras().getParcelable("weeklySlotList");
                    boolean isSingleTime = isSingleTimeSelected();
                    if (!isSingleTime) {
                        etStartTime.setText("");
                        etEndTime.setText("");
                    } else {
                        TimeSlot timeSlot = getSingleTime();
                        if (timeSlot != null) {
                            if (Util.isTimeValidToShow(timeSlot.getStartTime())) {
                                etStartTime.setText(timeSlot.getStartTime());
                            }
                            if (Util.isTimeValidToShow(timeSlot.getEndTime())) {
                                etEndTime.setText(timeSlot.getEndTime());
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Returns the first slot of the first non-null day, checking Monday to Sunday. Callers use it
     * after isSingleTimeSelected has reported that every timed day shares one range. The first
     * non-null day must have at least one slot.
     */
    private TimeSlot getSingleTime() {
        if (weeklyTimeSlots.getMonday() != null) {
            return weeklyTimeSlots.getMonday().getTimeSlots().get(0);
        } else if (weeklyTimeSlots.getTuesday() != null) {
            return weeklyTimeSlots.getTuesday().getTimeSlots().get(0);
        } else if (weeklyTimeSlots.getWednesday() != null) {
            return weeklyTimeSlots.getWednesday().getTimeSlots().get(0);
        } else if (weeklyTimeSlots.getThursday() != null) {
            return weeklyTimeSlots.getThursday().getTimeSlots().get(0);
        } else if (weeklyTimeSlots.getFriday() != null) {
            return weeklyTimeSlots.getFriday().getTimeSlots().get(0);
        } else if (weeklyTimeSlots.getSaturday() != null) {
            return weeklyTimeSlots.getSaturday().getTimeSlots().get(0);
        } else if (weeklyTimeSlots.getSunday() != null) {
            return weeklyTimeSlots.getSunday().getTimeSlots().get(0);
        }
        return null;
    }

    /**
     * Returns true only when every day that holds times has exactly one slot and all of those
     * slots share the same start and end; a day with two or more slots makes it false, and so
     * does a full-day day. Empty days do not affect the result. It also syncs the seven day
     * buttons to the model. isPopulating stays true for the whole pass, so the clicks below change
     * only the button looks and never rebuild a day's slots.
     */
    private boolean isSingleTimeSelected() {
        boolean isSingleTime = true;

        isPopulating = true;

        String startTime = "";
        String endTime = "";
        if (weeklyTimeSlots.getMonday() != null) {
            if (weeklyTimeSlots.getMonday().getIsFullDay() != null && weeklyTimeSlots.getMonday().getIsFullDay().equals("1")) {
                // Each sync sets the tag opposite to the wanted state and then clicks, because
                // onClick flips the tag. Tag 0 plus a click ends selected with tag 1, and tag 1
                // plus a click ends deselected with tag 0.
                btnMon.setTag(0);
                btnMon.performClick();

                isSingleTime = false;
            } else {
                ArrayList<TimeSlot> timeSlots = weeklyTimeSlots.getMonday().getTimeSlots();

                // An empty or missing slot list shows the day deselected and leaves the result as
                // it was.
                if (timeSlots == null || timeSlots.size() == 0) {
                    btnMon.setTag(1);
                    btnMon.performClick();

                    isSingleTime = true;
                } else if (timeSlots.size() > 1) {
                    isSingleTime = false;
                } else {
                    TimeSlot timeSlot = timeSlots.get(0);

                    startTime = timeSlot.getStartTime();
                    endTime = timeSlot.getEndTime();

                    btnMon.setTag(0);
                    btnMon.performClick();

                    isSingleTime = true;
                }
            }
        } else {
            btnMon.setTag(1);
            btnMon.performClick();

            isSingleTime = true;
        }

        if (weeklyTimeSlots.getTuesday() != null) {
            if (weeklyTimeSlots.getTuesday().getIsFullDay() != null && weeklyTimeSlots.getTuesday().getIsFullDay().equals("1")) {
                btnTue.setTag(0);
                btnTue.performClick();
                isSingleTime = false;
            } else {
                ArrayList<TimeSlot> timeSlots = weeklyTimeSlots.getTuesday().getTimeSlots();

                if (timeSlots == null || timeSlots.size() == 0) {
                    btnTue.setTag(1);
                    btnTue.performClick();
                } else if (timeSlots.size() > 1) {
                    isSingleTime = false;
                } else {
                    TimeSlot timeSlot = timeSlots.get(0);
                    // The first single-slot day sets the reference range, and each later one must
                    // equal it. For example, Monday and Tuesday at 09:00 AM to 05:00 PM with
                    // Wednesday at 10:00 AM to 05:00 PM gives false at Wednesday.
                    if (startTime.equals("") || endTime.equals("")) {
                        startTime = timeSlot.getStartTime();
                        endTime = timeSlot.getEndTime();
                    } else {
                        if (!startTime.equals(timeSlot.getStartTime()) || !endTime.equals(timeSlot.getEndTime())) {
                            isSingleTime = false;
                        }
                    }

                    btnTue.setTag(0);
                    btnTue.performClick();
                }
            }
        } else {
            btnTue.setTag(1);
            btnTue.performClick();
        }

        if (weeklyTimeSlots.getWednesday() != null) {
            if (weeklyTimeSlots.getWednesday().getIsFullDay() != null && weeklyTimeSlots.getWednesday().getIsFullDay().equals("1")) {
                btnWed.setTag(0);
                btnWed.performClick();
                isSingleTime = false;
            } else {
                ArrayList<TimeSlot> timeSlots = weeklyTimeSlots.getWednesday().getTimeSlots();

                if (timeSlots == null || timeSlots.size() == 0) {
                    btnWed.setTag(1);
                    btnWed.performClick();
                } else if (timeSlots.size() > 1) {
                    isSingleTime = false;
                } else {
                    TimeSlot timeSlot = timeSlots.get(0);
                    if (startTime.equals("") || endTime.equals("")) {
                        startTime = timeSlot.getStartTime();
                        endTime = timeSlot.getEndTime();
                    } else {
                        if (!startTime.equals(timeSlot.getStartTime()) || !endTime.equals(timeSlot.getEndTime())) {
                            isSingleTime = false;
                        }
                    }

                    btnWed.setTag(0);
                    btnWed.performClick();
                }
            }
        } else {
            btnWed.setTag(1);
            btnWed.performClick();
        }

        if (weeklyTimeSlots.getThursday() != null) {
            if (weeklyTimeSlots.getThursday().getIsFullDay() != null && weeklyTimeSlots.getThursday().getIsFullDay().equals("1")) {
                btnThu.setTag(0);
                btnThu.performClick();
                isSingleTime = false;
            } else {
                ArrayList<TimeSlot> timeSlots = weeklyTimeSlots.getThursday().getTimeSlots();
                if (timeSlots == null || timeSlots.size() == 0) {
                    btnThu.setTag(1);
                    btnThu.performClick();
                } else if (timeSlots.size() > 1) {
                    isSingleTime = false;
                } else {
                    TimeSlot timeSlot = timeSlots.get(0);
                    if (startTime.equals("") || endTime.equals("")) {
                        startTime = timeSlot.getStartTime();
                        endTime = timeSlot.getEndTime();
                    } else {
                        if (!startTime.equals(timeSlot.getStartTime()) || !endTime.equals(timeSlot.getEndTime())) {
                            isSingleTime = false;
                        }
                    }

                    btnThu.setTag(0);
                    btnThu.performClick();
                }
            }
        } else {
            btnThu.setTag(1);
            btnThu.performClick();
        }

        if (weeklyTimeSlots.getFriday() != null) {
            if (weeklyTimeSlots.getFriday().getIsFullDay() != null && weeklyTimeSlots.getFriday().getIsFullDay().equals("1")) {
                btnFri.setTag(0);
                btnFri.performClick();
                isSingleTime = false;
            } else {
                ArrayList<TimeSlot> timeSlots = weeklyTimeSlots.getFriday().getTimeSlots();
                if (timeSlots == null || timeSlots.size() == 0) {
                    btnFri.setTag(1);
                    btnFri.performClick();
                } else if (timeSlots.size() > 1) {
                    isSingleTime = false;
                } else {
                    TimeSlot timeSlot = timeSlots.get(0);
                    if (startTime.equals("") || endTime.equals("")) {
                        startTime = timeSlot.getStartTime();
                        endTime = timeSlot.getEndTime();
                    } else {
                        if (!startTime.equals(timeSlot.getStartTime()) || !endTime.equals(timeSlot.getEndTime())) {
                            isSingleTime = false;
                        }
                    }

                    btnFri.setTag(0);
                    btnFri.performClick();
                }
            }
        } else {
            btnFri.setTag(1);
            btnFri.performClick();
        }

        if (weeklyTimeSlots.getSaturday() != null) {
            if (weeklyTimeSlots.getSaturday().getIsFullDay() != null && weeklyTimeSlots.getSaturday().getIsFullDay().equals("1")) {
                btnSat.setTag(0);
                btnSat.performClick();
                isSingleTime = false;
            } else {
                ArrayList<TimeSlot> timeSlots = weeklyTimeSlots.getSaturday().getTimeSlots();
                if (timeSlots == null || timeSlots.size() == 0) {
                    btnSat.setTag(1);
                    btnSat.performClick();
                } else if (timeSlots.size() > 1) {
                    isSingleTime = false;
                } else {
                    TimeSlot timeSlot = timeSlots.get(0);
                    if (startTime.equals("") || endTime.equals("")) {
                        startTime = timeSlot.getStartTime();
                        endTime = timeSlot.getEndTime();
                    } else {
                        if (!startTime.equals(timeSlot.getStartTime()) || !endTime.equals(timeSlot.getEndTime())) {
                            isSingleTime = false;
                        }
                    }

                    btnSat.setTag(0);
                    btnSat.performClick();
                }
            }
        } else {
            btnSat.setTag(1);
            btnSat.performClick();
        }

        if (weeklyTimeSlots.getSunday() != null) {
            if (weeklyTimeSlots.getSunday().getIsFullDay() != null && weeklyTimeSlots.getSunday().getIsFullDay().equals("1")) {
                btnSun.setTag(0);
                btnSun.performClick();
                isSingleTime = false;
            } else {
                ArrayList<TimeSlot> timeSlots = weeklyTimeSlots.getSunday().getTimeSlots();
                if (timeSlots == null || timeSlots.size() == 0) {
                    btnSun.setTag(1);
                    btnSun.performClick();
                } else if (timeSlots.size() > 1) {
                    isSingleTime = false;
                } else {
                    TimeSlot timeSlot = timeSlots.get(0);
                    // Sunday only compares against a reference range set by an earlier day.
                    if (!startTime.equals("") && !endTime.equals("")) {
                        if (!startTime.equals(timeSlot.getStartTime()) || !endTime.equals(timeSlot.getEndTime())) {
                            isSingleTime = false;
                        }
                    }

                    btnSun.setTag(0);
                    btnSun.performClick();
                }
            }
        } else {
            btnSun.setTag(1);
            btnSun.performClick();
        }

        // Cleared only at the end, so every click above skips the model writes in onClick.
        isPopulating = false;

        return isSingleTime;
    }

    /**
     * The picker opens at the current time in 12-hour mode. For "start", the picked time must be
     * strictly before the end field; for "end", strictly after the start field. When the other
     * field is empty or does not parse, any time is accepted. An accepted time is written in
     * timeFormat and pushed into the model by updateWeeklyTimeModel.
     */
    private void showTimeDialog(final String state) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int i, int i1) {
                Calendar calendar1 = Calendar.getInstance();
                // clear() puts the picked time on the same base day that timeFormat.parse uses for
                // a time-only string, so before and after compare only the clock times. For
                // example, with the end at "05:00 PM", picking 18:00 gives 06:00 PM, which is not
                // before 05:00 PM, so the start is rejected. Equal times are rejected both ways.
                calendar1.clear();
                calendar1.set(Calendar.HOUR_OF_DAY, i);
                calendar1.set(Calendar.MINUTE, i1);
                Date date = null;
                if (state.equals("start")) {
                    try {
                        date = timeFormat.parse(etEndTime.getText().toString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (date == null || calendar1.getTime().before(date)) {
                        etStartTime.setText(timeFormat.format(calendar1.getTime()));
                        updateWeeklyTimeModel();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.em_invalid_start_time), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    try {
                        date = timeFormat.parse(etStartTime.getText().toString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (date == null || calendar1.getTime().after(date)) {
                        etEndTime.setText(timeFormat.format(calendar1.getTime()));
                        updateWeeklyTimeModel();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.em_invalid_end_time), Toast.LENGTH_SHORT).show();
                    }
                }
                isSingleTimeChanged = true;
            }
        }, hour, minute, false);

        timePickerDialog.setTitle("Select Time");
        timePickerDialog.show();
    }
}
