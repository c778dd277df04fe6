/*
 * Screen that builds or edits one AuthorizeTime entry, either full day or a start/end time, plus
 * either every day or a custom set of weekdays, and hands it back as the result intent under
 * "authorize_time". onCreate reads the intent extras and any saved weekDays before calling init,
 * and populate copies an existing entry into the fields. Time picks go through showTimeDialog,
 * which keeps startTimeInMinutes below endTimeInMinutes. Day picks go through a popup list and,
 * for custom days, a checkbox dialog whose choice is held in weekDays. Saving validates the
 * fields, writes them into the entry and finishes with RESULT_OK, echoing the list position when
 * one was passed in.
 */
package pk.calratra.doorninja;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.textfield.TextInputLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AddTimeActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private EditText etStartTime, etEndTime, etWeekDays;
    private Spinner spWeekDays;
    private TextView tvBreadcrumb, tvFullDay, tvStartTimeOverlay, tvEndTimeOverlay, tvWeekDaysOverlay;
    private ImageView ivSelectStartTime, ivSelectEndTime, ivSelectDays;
    private Group gTime;
    private Switch sFullDay;
    private Button btnSave;
    private String breadcrumb;
    private ArrayAdapter<String> weekDaysAdapter;
    private ListPopupWindow pwWeekDays;
    /**
     * Locale.ENGLISH keeps the AM/PM markers the same on every device. The same format writes
     * picked times and parses stored ones in toMinutes, so saved strings read back.
     */
    private DateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
    /**
     * Entry being edited, from the "authorize_time" extra; null means a new entry. Saving writes
     * into this same object rather than a copy.
     */
    private AuthorizeTime authorizeTime;
    private final List<String> weekDaysList = new ArrayList<>();
    /**
     * List position from the "authorize_time_position" extra, or -1 when absent; only a value
     * above -1 is put into the result intent.
     */
    private int authorizeTimePosition;
    /**
     * Current day choice: "full_week", the string TimeUtil.booleanToSelectedDays builds from the
     * checkbox dialog, the edited entry's daysOfWeek, or null. It is the only field written to the
     * saved-state bundle.
     */
    private String weekDays;
    /**
     * Checkbox state of the open day dialog; the dialog's click callback updates it in place, and
     * OK converts it into weekDays.
     */
    private boolean[] tempWeekDays;

    /**
     * Minutes since midnight of the last accepted pick, so 2:30 PM is 870. The value -1 means
     * nothing was picked yet. An edited entry fills them in populate, so the order check covers
     * its times too.
     */
    private int startTimeInMinutes = -1;
    private int endTimeInMinutes = -1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_time);
        // Set before retrieveIntentData, so a missing intent still leaves the "no position" value.
        authorizeTimePosition = -1;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setBackButtonState();
        retrieveIntentData();
        // Read here as well as in onRestoreInstanceState, so weekDays is already set before init
        // is called.
        restoreInstanceState(savedInstanceState);
        if (authorizeTime != null) {
            setTitle(R.string.edit_time);
        } else {
            setTitle(R.string.add_time);
        }
        init();
    }

    private void restoreInstanceState(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            weekDays = savedInstanceState.getString("weekDays");
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // Runs after onStart and reads the same "weekDays" key again, so the field matches the
        // saved bundle.
        restoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void retrieveIntentData() {
        if (getIntent() == null) {
            // A missing intent or breadcrumb is only logged; the screen still opens, with the
            // entry null and no breadcrumb text.
            Crashlytics.log("Intent required");
            return;
        }
        breadcrumb = getIntent().getStringExtra("breadcrumb");
        if (breadcrumb == null) {
            Crashlytics.log("breadcrumb required");
        }
        authorizeTime = getIntent().getParcelableExtra("authorize_time");
        authorizeTimePosition = getIntent().getIntExtra("authorize_time_position", -1);
    }

    /**
     * Order fixes meaning: index 0 is every day and index 1 is custom, which the popup's click
     * listener tests by position.
     */
    private void addWeekListItems() {
        weekDaysList.add(getString(R.string.every_day));
        weekDaysList.add(getString(R.string.custom));
    }

    @Override
    protected void initialize() {
        etStartTime = findViewById(R.id.etStartTime);
        etEndTime = findViewById(R.id.etEndTime);
        etWeekDays = findViewById(R.id.etWeekDays);
        spWeekDays = findViewById(R.id.spWeekDays);
        gTime = findViewById(R.id.gTime);

        setHintAnimation();

        tvBreadcrumb = findViewById(R.id.tvBreadcrumb);
        ivSelectStartTime = findViewById(R.id.ivSelectStartTime);
        ivSelectEndTime = findViewById(R.id.ivSelectEndTime);
        ivSelectDays = findViewById(R.id.ivSelectDays);
        tvFullDay = findViewById(R.id.tvFullDay);
        tvStartTimeOverlay = findViewById(R.id.tvStartTimeOverlay);
        tvEndTimeOverlay = findViewById(R.id.tvEndTimeOverlay);
        tvWeekDaysOverlay = findViewById(R.id.tvWeekDaysOverlay);
        sFullDay = findViewById(R.id.sFullDay);
        btnSave = findViewById(R.id.btnSave);
    }

    /**
     * Hint animation is switched off on the three input layouts and switched back on only from the
     * OnDraw callback given to ObserveDrawAction, so text set before then moves the hints without
     * animating.
     */
    private void setHintAnimation() {
        TextInputLayout tilStartTime = findViewById(R.id.tilStartTime);
        TextInputLayout tilEndTime = findViewById(R.id.tilEndTime);
        TextInputLayout tilWeekDays = findViewById(R.id.tilWeekDays);
        tilStartTime.setHintAnimationEnabled(false);
        tilEndTime.setHintAnimationEnabled(false);
        tilWeekDays.setHintAnimationEnabled(false);
        new ObserveDrawAction(tilStartTime, new ObserveDrawAction.OnDraw() {
            @Override
            public void onDraw() {
                tilStartTime.setHintAnimationEnabled(true);
                tilEndTime.setHintAnimationEnabled(true);
                tilWeekDays.setHintAnimationEnabled(true);
            }
        });
    }

    @Override
    protected void setAdapters() {
        addWeekListItems();
        // The same adapter also feeds the ListPopupWindow built in showPwWeekDays.
        weekDaysAdapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_dropdown_item, weekDaysList);
        spWeekDays.setAdapter(weekDaysAdapter);
    }

    @Override
    protected void addEvent() {
        // Clicks go to the overlay views, not the EditTexts; tvFullDay forwards its click to the
        // switch.
        tvStartTimeOverlay.setOnClickListener(this);
        tvEndTimeOverlay.setOnClickListener(this);
        tvWeekDaysOverlay.setOnClickListener(this);
        tvFullDay.setOnClickListener(this);
        sFullDay.setOnCheckedChangeListener(this);
        btnSave.setOnClickListener(this);
    }

    @Override
    protected void populate() {
        if (authorizeTime != null) {
            sFullDay.setChecked(authorizeTime.isFullDay);
            if (authorizeTime.isFullDay) {
                etStartTime.setText("");
                etEndTime.setText("");
            } else {
                etStartTime.setText(authorizeTime.startTime);
                etEndTime.setText(authorizeTime.endTime);
                startTimeInMinutes = toMinutes(authorizeTime.startTime);
                endTimeInMinutes = toMinutes(authorizeTime.endTime);
            }
            if (authorizeTime.isFullWeek) {
                etWeekDays.setText(getString(R.string.every_day));
            } else {
                // Keep the existing custom days so saving without changes preserves them
                if (weekDays == null) {
                    weekDays = authorizeTime.daysOfWeek;
                }
                etWeekDays.setText(TimeUtil.booleanToSelectedDaysString(
                        getResources().getStringArray(R.array.days_initials),
                        getString(R.string.every_day), TimeUtil.selectedDaysToBoolean(authorizeTime.daysOfWeek)
                ));
            }
        } else {
            // New entries default to full day, and the days label is built from a null array.
            sFullDay.setChecked(true);
            etWeekDays.setText(TimeUtil.booleanToSelectedDaysString(
                    getResources().getStringArray(R.array.days_initials),
                    getString(R.string.every_day), null
            ));
        }
        tvBreadcrumb.setText(breadcrumb);
    }

    /**
     * Minutes since midnight of an "hh:mm a" time, or -1 when it cannot be read.
     */
    private int toMinutes(String time) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(timeFormat.parse(time));
            return TimeUtil.convertHoursAndMinutesToMinutes(calendar);
        } catch (Exception e) {
            // Any parse error, including null input, gives -1, which leaves that side of the order
            // check in onTimeSet unbounded.
            return -1;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSave:
                // isValidData shows its own toast on failure, and the screen stays open.
                if (!isValidData()) {
                    return;
                }
                // Editing mutates the entry read from the intent; a new entry is created only when
                // none was passed.
                AuthorizeTime authorizeTime = this.authorizeTime;
                if (authorizeTime == null) {
                    authorizeTime = new AuthorizeTime();
                }
                // A full-day save keeps whatever startTime and endTime the entry already had; only
                // the flag changes.
                if (sFullDay.isChecked()) {
                    authorizeTime.isFullDay = true;
                } else {
                    authorizeTime.isFullDay = false;
                    authorizeTime.startTime = etStartTime.getText().toString();
                    authorizeTime.endTime = etEndTime.getText().toString();
                    if (authorizeTime.startTime == null || authorizeTime.endTime == null) {
                        Toast.makeText(getActivity(), getString(R.string.unable_to_add_time), Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    }
                }
                // The label text decides first: "every day" stores isFullWeek with an empty
                // daysOfWeek. Otherwise a weekDays of null, empty or "full_week" is also treated
                // as full week, so only a real custom selection is stored as days.
                if (etWeekDays.getText().toString().equals(getString(R.string.every_day))) {
                    authorizeTime.isFullWeek = true;
                    authorizeTime.daysOfWeek = "";
                } else {
                    if (weekDays == null || weekDays.equals("") || weekDays.equals("full_week")) {
                        authorizeTime.isFullWeek = true;
                        authorizeTime.daysOfWeek = "";
                    } else {
                        authorizeTime.isFullWeek = false;
                        authorizeTime.daysOfWeek = weekDays;
                    }
                }
                Intent intent = new Intent();
                intent.putExtra("authorize_time", authorizeTime);
                if (authorizeTimePosition > -1) {
                    intent.putExtra("authorize_time_position", authorizeTimePosition);
                }
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.tvEndTimeOverlay:
                showTimeDialog("end");
                break;
            case R.id.tvFullDay:
                // performClick toggles the switch, which in turn runs onCheckedChanged.
                sFullDay.performClick();
                break;
            case R.id.tvStartTimeOverlay:
                showTimeDialog("start");
                break;
            case R.id.tvWeekDaysOverlay:
                showPwWeekDays();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.sFullDay:
                // Full day hides the whole time group; the time texts stay as they are and are not
                // read on save.
                gTime.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("weekDays", weekDays);
        super.onSaveInstanceState(outState);
    }

    @NonNull
    private AdapterView.OnItemClickListener weekDaysClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is every day; any other position is custom and opens the checkbox
                // dialog seeded from the current weekDays.
                if (position == 0) {
                    weekDays = "full_week";
                    etWeekDays.setText(getString(R.string.every_day));
                } else {
                    tempWeekDays = TimeUtil.selectedDaysToBoolean(weekDays);
                    new AlertDialog.Builder(getActivity())
                            .setMultiChoiceItems(getResources().getStringArray(R.array.days)
                                    , tempWeekDays, new DialogInterface.OnMultiChoiceClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                            tempWeekDays[which] = isChecked;
                                        }
                                    })
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only OK commits. Cancel leaves weekDays and the label
                                    // unchanged, and the next dialog reseeds tempWeekDays from
                                    // weekDays.
                                    weekDays = TimeUtil.booleanToSelectedDays(tempWeekDays);
                                    etWeekDays.setText(TimeUtil.
                                            booleanToSelectedDaysString(getResources()
                                                    .getStringArray(R.array.days_initials)
                                                    , getString(R.string.every_day), tempWeekDays
                                            ));
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .create().show();
                }
                // The popup closes on any pick and the field is cleared, so showPwWeekDays builds
                // a fresh one next time.
                if (pwWeekDays != null && pwWeekDays.isShowing()) {
                    pwWeekDays.dismiss();
                    pwWeekDays = null;
                }
            }
        };
    }

    @SuppressLint("RestrictedApi")
    public void showPwWeekDays() {
        pwWeekDays = new ListPopupWindow(this);
        pwWeekDays.setAdapter(weekDaysAdapter);
        pwWeekDays.setAnchorView(etWeekDays);
        // The list is narrower than the field by the width of the dropdown icon.
        pwWeekDays.setWidth(etWeekDays.getWidth() - ivSelectDays.getWidth());
        pwWeekDays.setOnItemClickListener(weekDaysClickListener());
        // setOverlapAnchor is a restricted API, hence the lint suppression. Any exception from it
        // is logged, and the popup is still shown.
        try {
            pwWeekDays.setOverlapAnchor(true);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        pwWeekDays.show();
    }

    @Override
    protected boolean isValidData() {
        // Times are required only when full day is off; the days text must be non-empty in both
        // cases.
        if (!sFullDay.isChecked() && etStartTime.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.em_please_select_start_time), Toast.LENGTH_LONG)
                    .show();
            return false;
        } else if (!sFullDay.isChecked() && etEndTime.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.em_please_select_end_time), Toast.LENGTH_LONG)
                    .show();
            return false;
        } else if (etWeekDays.getText().toString().equals("")) {
            Toast.makeText(this, getString(R.string.em_please_select_days), Toast.LENGTH_LONG)
                    .show();
            return false;
        } else
            return true;
    }


    private void showTimeDialog(String type) {
        // The picker opens at the current time of day in 12-hour mode, which is the false
        // argument.
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                Calendar calendar = Calendar.getInstance();
                // Starting from epoch 0 and setting only hour and minute gives a plain time of day
                // to format, with seconds at zero.
                calendar.setTimeInMillis(0);
                calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                calendar.set(Calendar.MINUTE, selectedMinute);
                // Example: 2:30 PM gives 14 * 60 + 30 = 870.
                int selectedTimeInMinutes = selectedHour * 60 + selectedMinute;

                if (type.equals("start")) {
                    // A start must come strictly before the chosen end. With end 870, a start of
                    // 870 or later is rejected and the old start stays; an end of -1 means none
                    // was picked, so any start passes.
                    if (selectedTimeInMinutes >= endTimeInMinutes && endTimeInMinutes != -1) {
                        Toast.makeText(getActivity(), getString(R.string.em_invalid_start_time), Toast.LENGTH_SHORT).show();
                    } else {
                        etStartTime.setText(timeFormat.format(calendar.getTime()));
                        startTimeInMinutes = selectedTimeInMinutes;
                    }
                } else {
                    // Same rule for the end: with start 870, an end of 870 or earlier is rejected.
                    // Because start must precede end, a range that crosses midnight cannot be
                    // entered.
                    if (selectedTimeInMinutes <= startTimeInMinutes && startTimeInMinutes != -1) {
                        Toast.makeText(getActivity(), getString(R.string.em_invalid_end_time), Toast.LENGTH_SHORT).show();
                    } else {
                        etEndTime.setText(timeFormat.format(calendar.getTime()));
                        endTimeInMinutes = selectedTimeInMinutes;
                    }
                }
            }
        }, hour, minute, false);

        mTimePicker.setTitle("Select Time");
        mTimePicker.show();
    }
}
