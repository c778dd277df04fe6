/*
 * Lets the user edit a weekly schedule of start and end time slots, then returns the edited
 * schedule to the caller. The schedule arrives as a parcelable extra under "weeklySlotList".
 * Pressing the populate button gives every day a non-null list and builds one header view per day,
 * Monday to Sunday, with one row per slot. The rows edit the TimeSlot objects and lists inside
 * weeklyTimeSlot in place, so the views and the model share state and must stay in step by index.
 * On save, incomplete slots are dropped and days with no slots and no full-day flag become null.
 * The schedule then goes back with RESULT_OK under the same key.
 */
package pk.calratra.doorninja;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;


import com.crashlytics.android.Crashlytics;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SetMultipleTimeActivity extends BaseActivity implements View.OnClickListener{

    /**
     * The schedule being edited. It is read from the launching intent and returned on save, and
     * the row listeners change its nested lists and slots in place.
     */
    private WeeklyTimeSlot weeklyTimeSlot;

    /**
     * Holds, for one inflated day header, the day label, the add button and the container that
     * holds that day's slot rows.
     */
    private class HeaderView{
        TextView tvDayName;
        ImageView ivAddView;
        LinearLayout llChild;
    }

    /**
     * Holds the start field, the end field and the delete button of one inflated slot row.
     */
    private class ChildView{
        private EditText etStartTime, etEndTime;
        private ImageView ivDelete;
    }

    /**
     * Every day header that has been inflated, in creation order. Each populate call appends seven
     * more.
     */
    private ArrayList<View> parentDynamicViewList;
    /**
     * Gets the day's row container once for each row built in it, so the same container appears
     * once per row rather than the row views themselves.
     */
    private ArrayList<View> childDynamicViewList;
    private Button btnSave, btnPopulate;

    /**
     * Formats and parses the 12-hour "hh:mm a" strings stored in each TimeSlot. The fixed English
     * locale keeps the AM/PM markers the same whatever the device locale is.
     */
    private DateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.multiple_time_activity );
        setSupportActionBar(findViewById(R.id.toolbar));setBackButtonState();
        retrieveIntentData();
        setTitle( R.string.set_multiple_times );

        init();
    }

    @Override
    public void onClick( View v ) {
        // Populate rebuilds the day views. Save prunes the model, hands it back to the caller and
        // closes the screen.
        switch ( v.getId() ){
            case R.id.btnPopulate:
                populate();
                break;
            case R.id.btnSave:
                // Pruning comes first because it turns empty days into null, which is the shape
                // the caller receives in the result.
                pruneTimeSlots();
                setResult(RESULT_OK, new Intent().putExtra( "weeklySlotList", weeklyTimeSlot));
                finish();
                break;
        }
    }

    /**
     * Cleans each day's list in place, passing null when that day object is missing, then nulls
     * out the days left with nothing. The second step reads every day's list directly, so it needs
     * all seven days and their lists to be present, as fillNullFields leaves them after populate.
     */
    private void pruneTimeSlots(){
        removeEmptyTimeSlots( "Monday" , weeklyTimeSlot.getMonday() != null ? weeklyTimeSlot.getMonday().getTimeSlots() : null);
        removeEmptyTimeSlots( "Tuesday" , weeklyTimeSlot.getTuesday() != null ? weeklyTimeSlot.getTuesday().getTimeSlots() : null );
        removeEmptyTimeSlots( "Wednesday" , weeklyTimeSlot.getWednesday() != null ? weeklyTimeSlot.getWednesday().getTimeSlots() : null );
        removeEmptyTimeSlots( "Thursday" , weeklyTimeSlot.getThursday() != null ? weeklyTimeSlot.getThursday().getTimeSlots() : null );
        removeEmptyTimeSlots( "Friday" , weeklyTimeSlot.getFriday() != null ? weeklyTimeSlot.getFriday().getTimeSlots() : null );
        removeEmptyTimeSlots( "Saturday" , weeklyTimeSlot.getSaturday() != null ? weeklyTimeSlot.getSaturday().getTimeSlots() : null );
        removeEmptyTimeSlots( "Sunday" , weeklyTimeSlot.getSunday() != null ? weeklyTimeSlot.getSunday().getTimeSlots() : null );

        setNullForZeroSizeArrays();
    }

    // Drops slots lacking a start or end time and logs the remaining ones
    private void removeEmptyTimeSlots( String day ,ArrayList<TimeSlot> timeSlots){
        StringBuilder timeBuilder = new StringBuilder();
        timeBuilder.append(day);
        if(timeSlots != null){
            // The index advances only when a slot is kept, because a removal shifts the next slot
            // into the same index. Example: for [A, empty, B], index 1 is removed and B is then
            // checked at index 1.
            for (int index = 0; index < timeSlots.size();) {
                TimeSlot timeSlot = timeSlots.get(index);
                if (timeSlot == null || timeSlot.getStartTime() == null || timeSlot.getStartTime().equals("")
                        || timeSlot.getEndTime() == null || timeSlot.getEndTime().equals("")) {
                    timeSlots.remove(index);
                }else{
                    timeBuilder.append( "\n" ).append( timeSlot.getStartTime() ).append( " " ).append( timeSlot.getEndTime() );
                    index++;
                }
            }
        }
        // Logged even when the list is null; the message then holds only the day name.
        Log.d("TimeSlots", timeBuilder.toString() );
    }
    
    @Override
    protected void initialize() {
        btnSave = findViewById( R.id.btnSave );
        btnPopulate = findViewById( R.id.btnPopulate );
        parentDynamicViewList = new ArrayList<>();
        childDynamicViewList = new ArrayList<>();
    }

    @Override
    protected void addEvent() {
        btnSave.setOnClickListener( this );
        btnPopulate.setOnClickListener( this );
    }

    @Override
    protected void retrieveIntentData() {
        // Without an intent, this logs to Crashlytics and leaves weeklyTimeSlot null.
        if(getIntent() == null ){
            Crashlytics.log( "Intent required" );
            return;
        }
        // This is the same key that onClick uses to return the result.
        weeklyTimeSlot = getIntent().getParcelableExtra( "weeklySlotList" );
    }

    @Override
    protected void setAdapters() {/*Not required*/}

    // Builds the day views on a background thread, then attaches them on the main thread
    @Override
    protected void populate() {
        // Each call starts a new thread, which quits itself after it posts the attach step.
        HandlerThread handlerThread = new HandlerThread( "temp" );
        handlerThread.start();
        Handler handler = new Handler( handlerThread.getLooper() );
        handler.post( () -> {
            View mondaySlotView, tuesdaySlotView, wednesdaySlotView, thursdaySlotView, fridaySlotView, saturdaySlotView, sundaySlotView;
            // Runs before building so that every day has a DaySlot and a list. The add buttons
            // append to these same list objects.
            fillNullFields();
            mondaySlotView = createDynamicLayout( weeklyTimeSlot.getMonday().getTimeSlots(), "Monday" );
            tuesdaySlotView = createDynamicLayout( weeklyTimeSlot.getTuesday().getTimeSlots(), "Tuesday" );
            wednesdaySlotView = createDynamicLayout( weeklyTimeSlot.getWednesday().getTimeSlots(), "Wednesday" );
            thursdaySlotView = createDynamicLayout( weeklyTimeSlot.getThursday().getTimeSlots(), "Thursday" );
            fridaySlotView = createDynamicLayout( weeklyTimeSlot.getFriday().getTimeSlots(), "Friday" );
            saturdaySlotView = createDynamicLayout( weeklyTimeSlot.getSaturday().getTimeSlots(), "Saturday" );
            sundaySlotView = createDynamicLayout( weeklyTimeSlot.getSunday().getTimeSlots(), "Sunday" );

            // The views are built on the background thread, but attaching them happens on the main
            // looper. The built views reach that step through the lambda's captured locals.
            new Handler( Looper.getMainLooper() ).post( () -> {
                ViewGroup daySlots = findViewById( R.id.llDaySlotsView );
                // Clears the earlier day views, so pressing populate again replaces them instead
                // of stacking them. The edited model is kept as it is.
                daySlots.removeAllViews();
                daySlots.addView( mondaySlotView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT ) );
                daySlots.addView( tuesdaySlotView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT ) );
                daySlots.addView( wednesdaySlotView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT ) );
                daySlots.addView( thursdaySlotView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT ) );
                daySlots.addView( fridaySlotView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT ) );
                daySlots.addView( saturdaySlotView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT ) );
                daySlots.addView( sundaySlotView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT ) );
                // The day list and the save button are shown only once the views exist.
                daySlots.setVisibility( View.VISIBLE );
                btnSave.setVisibility( View.VISIBLE );
            });
            // The attach step is already queued on the main looper by this point, so quitting the
            // background thread does not affect it.
            handlerThread.quit();
        });
    }

    /**
     * For each day, creates a DaySlot if one is missing and gives it a new empty list if it has
     * none. A day that already has a list keeps it with its slots.
     */
    private void fillNullFields(){
        if(weeklyTimeSlot.getMonday() == null || weeklyTimeSlot.getMonday().getTimeSlots() == null){
            if(weeklyTimeSlot.getMonday() == null) weeklyTimeSlot.setMonday( new DaySlot() );
            weeklyTimeSlot.getMonday().setTimeSlots( new ArrayList<>() );
        }
        if(weeklyTimeSlot.getTuesday() == null || weeklyTimeSlot.getTuesday().getTimeSlots() == null) {
            if ( weeklyTimeSlot.getTuesday() == null ) weeklyTimeSlot.setTuesday( new DaySlot() );
            weeklyTimeSlot.getTuesday().setTimeSlots( new ArrayList<>() );
        }
        if(weeklyTimeSlot.getWednesday() == null || weeklyTimeSlot.getWednesday().getTimeSlots() == null) {
            if ( weeklyTimeSlot.getWednesday() == null ) weeklyTimeSlot.setWednesday( new DaySlot() );
            weeklyTimeSlot.getWednesday().setTimeSlots( new ArrayList<>() );
        }
        if(weeklyTimeSlot.getThursday() == null || weeklyTimeSlot.getThursday().getTimeSlots() == null) {
            if ( weeklyTimeSlot.getThursday() == null ) weeklyTimeSlot.setThursday( new DaySlot() );
            weeklyTimeSlot.getThursday().setTimeSlots( new ArrayList<>() );
        }
        if(weeklyTimeSlot.getFriday() == null || weeklyTimeSlot.getFriday().getTimeSlots() == null) {
            if ( weeklyTimeSlot.getFriday() == null ) weeklyTimeSlot.setFriday( new DaySlot() );
            weeklyTimeSlot.getFriday().setTimeSlots( new ArrayList<>() );
        }
        if(weeklyTimeSlot.getSaturday() == null || weeklyTimeSlot.getSaturday().getTimeSlots() == null) {
            if ( weeklyTimeSlot.getSaturday() == null ) weeklyTimeSlot.setSaturday( new DaySlot() );
            weeklyTimeSlot.getSaturday().setTimeSlots( new ArrayList<>() );
        }
        if(weeklyTimeSlot.getSunday() == null || weeklyTimeSlot.getSunday().getTimeSlots() == null) {
            if ( weeklyTimeSlot.getSunday() == null ) weeklyTimeSlot.setSunday( new DaySlot() );
            weeklyTimeSlot.getSunday().setTimeSlots( new ArrayList<>() );
        }
    }

    /**
     * Days left with no slots go back as null rather than as empty lists; a full-day day is kept.
     */
    private void setNullForZeroSizeArrays(){
        if(weeklyTimeSlot.getMonday().getTimeSlots().size() == 0 && !weeklyTimeSlot.getMonday().isFullDay()) weeklyTimeSlot.setMonday( null );
        if(weeklyTimeSlot.getTuesday().getTimeSlots().size() == 0 && !weeklyTimeSlot.getTuesday().isFullDay()) weeklyTimeSlot.setTuesday( null );
        if(weeklyTimeSlot.getWednesday().getTimeSlots().size() == 0 && !weeklyTimeSlot.getWednesday().isFullDay()) weeklyTimeSlot.setWednesday( null );
        if(weeklyTimeSlot.getThursday().getTimeSlots().size() == 0 && !weeklyTimeSlot.getThursday().isFullDay()) weeklyTimeSlot.setThursday( null );
        if(weeklyTimeSlot.getFriday().getTimeSlots().size() == 0 && !weeklyTimeSlot.getFriday().isFullDay()) weeklyTimeSlot.setFriday( null );
        if(weeklyTimeSlot.getSaturday().getTimeSlots().size() == 0 && !weeklyTimeSlot.getSaturday().isFullDay()) weeklyTimeSlot.setSaturday( null );
        if(weeklyTimeSlot.getSunday().getTimeSlots().size() == 0 && !weeklyTimeSlot.getSunday().isFullDay()) weeklyTimeSlot.setSunday( null );
    }

    /**
     * Inflates one day header, tags it with the day name, adds a row for each existing slot and
     * wires the add button. The add listener captures the same list object: it places a new empty
     * TimeSlot at index size, the end of the list, and appends its row last, so row positions keep
     * matching list positions.
     */
    private View createDynamicLayout(ArrayList<TimeSlot> timeSlots, String day ){
        // No parent is given when inflating; the layout params are supplied later when the view is
        // attached.
        View parentView = getLayoutInflater().inflate( R.layout.set_multiple_time_header_view, null );
        parentView.setTag( day );
        parentDynamicViewList.add( parentView );

        HeaderView headerView;
        headerView = initParentView( parentView );
        if(timeSlots != null) {
            for (int index = 0; index < timeSlots.size(); index++) {
                createChildView( timeSlots, headerView.llChild, index );
            }
        }
        headerView.tvDayName.setText( day );
        headerView.ivAddView.setOnClickListener( ( v ) ->{
            TimeSlot timeSlot = new TimeSlot();
            int index = timeSlots.size();
            timeSlots.add( index, timeSlot );
            createChildView( timeSlots, headerView.llChild, index );
        } );

        return parentView;
    }

    /**
     * Builds the row for timeSlots[index] and appends it to the layout. Row positions in the
     * layout therefore mirror positions in the list, which the delete listener depends on.
     */
    private void createChildView(ArrayList<TimeSlot> timeSlots, LinearLayout layout, int index ){
        TimeSlot timeSlot = timeSlots.get( index );

        View childView = getLayoutInflater().inflate( R.layout.multiple_time_single_item, null );
        ChildView viewHolder;
        viewHolder = initChildView( childView );
        if(timeSlot != null){
            // Only values that Util.isTimeValidToShow accepts are written into the fields; any
            // other value leaves the field blank.
            if(Util.isTimeValidToShow(timeSlot.getEndTime()) ) viewHolder.etEndTime.setText( timeSlot.getEndTime() );
            if(Util.isTimeValidToShow(timeSlot.getStartTime()) ) viewHolder.etStartTime.setText( timeSlot.getStartTime() );
        }

        // Both listeners hold the TimeSlot object itself rather than an index, so edits still
        // reach the right slot after earlier rows are deleted.
        viewHolder.etStartTime.setOnClickListener( (v) -> showTimeDialog("start", viewHolder.etStartTime, timeSlot) );
        viewHolder.etEndTime.setOnClickListener( (v) -> showTimeDialog("end", viewHolder.etEndTime, timeSlot ) );

        viewHolder.ivDelete.setOnClickListener( v -> {
            // The row's position is looked up when it is clicked, since earlier deletions shift
            // it. That position equals the slot's list index because rows and entries are always
            // added and removed together. Example: after row 0 of three is deleted, the old row 2
            // is found at index 1.
            int childViewIndex = layout.indexOfChild( childView );
            // A result of -1 means the row is no longer in the layout, so no list entry is removed
            // for it.
            if( childViewIndex > -1){
                layout.removeView( childView );
                timeSlots.remove( childViewIndex );
            }
        } );

        layout.addView( childView , new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        childDynamicViewList.add( layout );
    }

    /**
     * Opens a 12-hour picker set to the slot's stored time, or to the current time when nothing
     * parses. It stores the picked value only when it keeps the start strictly before the end.
     */
    private void showTimeDialog( String type, EditText etTime, TimeSlot timeSlot ){
        Date selectedTime = null;
        String dateTime = "";
        if(type.equals( "start" )){
            dateTime = timeSlot.getStartTime();
        }else{
            dateTime = timeSlot.getEndTime();
        }
        if(dateTime != null){
            try {
                // A parse failure leaves selectedTime null, so the picker falls back to the
                // current time of day.
                selectedTime = timeFormat.parse(dateTime);
            } catch ( ParseException e) {
                e.printStackTrace();
            }
        }
        final Calendar mCurrentTime = Calendar.getInstance();
        if(selectedTime != null){
            mCurrentTime.setTime( selectedTime );
        }
        // Only the hour and minute seed the picker; the date part of the parsed value plays no
        // role.
        final int hour = mCurrentTime.get(Calendar.HOUR_OF_DAY);
        final int minute = mCurrentTime.get(Calendar.MINUTE);

        TimePickerDialog mTimePicker = new TimePickerDialog( getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet( TimePicker view, int selectedHour, int selectedMinute ) {
                Calendar selectedTime = Calendar.getInstance();
                // Times parsed by timeFormat fall on 1970-01-01 in the device zone. Clearing the
                // fields puts the picked value on that same date, so the two compare by time only.
                selectedTime.clear();
                selectedTime.set( Calendar.HOUR_OF_DAY, selectedHour );
                selectedTime.set( Calendar.MINUTE, selectedMinute );

                if(type.equals( "start" )){
                    Date previousEndTime = null;
                    try {
                        if(timeSlot.getEndTime() != null) {
                            previousEndTime = timeFormat.parse(timeSlot.getEndTime());
                        }
                    } catch ( ParseException e ) {
                        e.printStackTrace();
                    }
                    // An end time that is missing or cannot be parsed places no limit on the
                    // start. before() is strict, so a start equal to the end is rejected: picking
                    // 09:00 AM against an end of 09:00 AM shows the error.
                    if(previousEndTime == null || selectedTime.getTime().before( previousEndTime )){
                        etTime.setText( timeFormat.format( selectedTime.getTime() ) );
                        // The field and the model get the same formatted string. For example, a
                        // pick of 14:05 is stored as "02:05 PM".
                        timeSlot.setStartTime( timeFormat.format( selectedTime.getTime() ) );
                    }else{
                        Toast.makeText( getActivity(), getString( R.string.em_invalid_start_time ), Toast.LENGTH_SHORT ).show();
                    }
                }else{
                    Date previousStartTime = null;
                    try {
                        if(timeSlot.getStartTime() != null) {
                            previousStartTime = timeFormat.parse(timeSlot.getStartTime());
                        }
                    } catch ( ParseException e ) {
                        e.printStackTrace();
                    }
                    // Mirrors the start check: after() is strict, so an end equal to the start is
                    // refused, and a missing or unparsable start places no limit on the end.
                    if(previousStartTime == null || selectedTime.getTime().after( previousStartTime )){
                        etTime.setText( timeFormat.format( selectedTime.getTime() ) );
                        timeSlot.setEndTime( timeFormat.format( selectedTime.getTime() ) );
                    }else{
                        Toast.makeText( getActivity(), getString( R.string.em_invalid_end_time ), Toast.LENGTH_SHORT ).show();
                    }
                }
            }
        }, hour, minute, false);
        mTimePicker.setTitle( "Select Time" );
        mTimePicker.show();
    }

    /**
     * Collects the three views of a day header so the caller can fill them and wire them.
     */
    private HeaderView initParentView( View parentView ){
        HeaderView headerView = new HeaderView();
        headerView.tvDayName = parentView.findViewById( R.id.tvDayName );
        headerView.ivAddView = parentView.findViewById( R.id.ivAddView );
        headerView.llChild = parentView.findViewById( R.id.llTimeSlotView );
        return headerView;
    }

    /**
     * Collects the two time fields and the delete button of one slot row.
     */
    private ChildView initChildView( View childView ){
        ChildView viewHolder = new ChildView();
        viewHolder.etStartTime = childView.findViewById( R.id.etStartTime );
        viewHolder.etEndTime = childView.findViewById( R.id.etEndTime );
        viewHolder.ivDelete = childView.findViewById( R.id.ivDelete );
        return viewHolder;
    }
}
