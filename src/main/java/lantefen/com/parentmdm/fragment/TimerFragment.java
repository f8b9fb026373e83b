/*
 * Shows a dialog for picking a daily start and end time plus optional repeat weekdays, and hands
 * the result to the hosting MDM activity. Both 24-hour TimePickers have their minute column
 * narrowed to 5-minute slots, so after setup every minute read from them is a slot index 0 to 11
 * that is multiplied by TIME_PICKER_INTERVAL. onCreateView first fills the pickers with raw
 * minutes (the current time, then any saved timer from preferences) and only at its end converts
 * them to slots. While the user edits, each picker's change listener nudges the other through
 * updateTimePickerWithRange and refreshes its label. Weekday toggles write into selectedDays,
 * which confirm turns into a comma list of day indices sent with the start and end Dates.
 */
package lantefen.com.parentmdm.fragment;

import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.mdm.MDM;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class TimerFragment extends DialogFragment {
    /**
     * Minutes per picker slot; 60/5 gives 12 slots, 0 through 11. The literal 11 and 12 in
     * setTimePickerInterval and updateTimePickerWithRange assume this value.
     */
    private static final int TIME_PICKER_INTERVAL = 5;

    /**
     * JSON keys of the saved timer read in setTimerFromLocalData; start and end hold "yyyy-MM-dd
     * HH:mm:ss" text, weekdays a comma list of day indices.
     */
    public final static String START_TIME = "start_time";
    public final static String END_TIME = "end_time";
    public final static String WEEKDAYS = "weekdays";



    /**
     * Toggle ids in index order, so index 0 is Sunday and 6 is Saturday; these indices are the
     * ones selectedDays uses and confirm sends.
     */
    private static int[] weekdays_ID = {R.id.sunday_toggle, R.id.monday_toggle, R.id.tuesday_toggle, R.id.wednesday_toggle
            ,R.id.thursday_toggle, R.id.friday_toggle, R.id.saturday_toggle};

    private TimePicker startTimePicker;
    private TimePicker endTimePicker;
    private RelativeLayout startTimeTrigger;
    private RelativeLayout endTimeTrigger;
    private TextView startTimeView;
    private TextView endTimeView;
    private Button confirm;
    private Button cancel;
    private Button turnOff;
    private ImageView allDay;
    private ToggleButton repeatSwitch;
    private LinearLayout weekdaySelector;
    private LinearLayout durationPicker;
    /**
     * Looked up from the layout; only setAllDay writes to them, setting 24 hours and 0 minutes.
     */
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private ImageButton closeTimerSetting;

    private ToggleButton[] weekdaysToggles;

    /**
     * Tracks the all-day icon state; switching it off only swaps the icon and leaves the pickers
     * as they are.
     */
    private boolean isAllDay = false;

    /**
     * One entry per weekday in weekdays_ID order: 1 when its toggle is checked, -1 otherwise.
     */
    private int[] selectedDays = {-1,-1,-1,-1,-1,-1,-1};

    /**
     * Minute labels "00", "05", up to "55", shown in place of the raw slot numbers; rebuilt on
     * each setTimePickerInterval call.
     */
    List<String> displayedValues;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_timer, container, false);

        startTimePicker = (TimePicker) v.findViewById(R.id.start_time_picker);
        endTimePicker = (TimePicker) v.findViewById(R.id.end_time_picker);
        startTimeTrigger = (RelativeLayout) v.findViewById(R.id.start_time_trigger);
        endTimeTrigger = (RelativeLayout) v.findViewById(R.id.end_time_trigger);
        startTimeView = (TextView) v.findViewById(R.id.start_time);
        endTimeView = (TextView) v.findViewById(R.id.end_time);
        cancel = (Button) v.findViewById(R.id.cancel);
        turnOff = (Button) v.findViewById(R.id.turn_off);
        confirm = (Button) v.findViewById(R.id.confirm);
        allDay = (ImageView) v.findViewById(R.id.enable_all_day);
        repeatSwitch = (ToggleButton) v.findViewById(R.id.repeat_switch);
        weekdaySelector = (LinearLayout) v.findViewById(R.id.weekday_selector);

        weekdaysToggles = new ToggleButton[7];
        for (int i = 0 ; i < 7 ; i++){
            weekdaysToggles[i] = (ToggleButton) v.findViewById(weekdays_ID[i]);
            // Copied into a final local so each listener writes its own entry of selectedDays.
            final int day = i;
            weekdaysToggles[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b){
                        selectedDays[day] = 1;
                    }
                    else {
                        selectedDays[day] = -1;
                    }
                }
            });
        }

        hourPicker = (NumberPicker) v.findViewById(R.id.hour_picker);
        minutePicker = (NumberPicker) v.findViewById(R.id.minute_picker);

        // Runs before the listener below is attached, so the selector has to be hidden by hand
        // here.
        repeatSwitch.setChecked(false);
        weekdaySelector.setVisibility(View.GONE);

        repeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b){
                    weekdaySelector.setVisibility(View.VISIBLE);
                }
                else {
                    weekdaySelector.setVisibility(View.GONE);
                    // Unchecking each toggle fires its listener, which sets the matching
                    // selectedDays entry to -1, so turning repeat off drops every selected day.
                    resetWeekdaysToggle();
                }
            }
        });

        allDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAllDay){
                    ((ImageView)view).setImageResource(R.drawable.b_control_disable);
                    isAllDay = false;
                }
                else {
                    ((ImageView)view).setImageResource(R.drawable.b_control_enable);
                    isAllDay = true;
                    // Sets both pickers to 00:00, which confirm treats as a full day.
                    setAllDay();
                }
            }
        });

        startTimePicker.setIs24HourView(true);
        endTimePicker.setIs24HourView(true);
        // Start is seeded with the current time and end one hour later, both as raw minutes, for
        // example 23:37 and 0:37; they become slots only at the end of this method.
        Calendar c = Calendar.getInstance();
        Log.d("Timer", ""+c.get(Calendar.HOUR_OF_DAY));

        // getHour and setHour exist from API 23; older releases use the deprecated Current
        // variants, a split repeated throughout this class.
        if(Build.VERSION.SDK_INT >= 23){
            startTimePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
            startTimePicker.setMinute(c.get(Calendar.MINUTE));
        }
        else{
            startTimePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
            startTimePicker.setCurrentMinute(c.get(Calendar.MINUTE));
        }

        // Adding to HOUR rolls into the next day, so HOUR_OF_DAY wraps from 23 to 0.
        c.add(Calendar.HOUR, 1);
        Log.d("Timer", ""+c.get(Calendar.HOUR_OF_DAY));

        if(Build.VERSION.SDK_INT >= 23){
            endTimePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
            endTimePicker.setMinute(c.get(Calendar.MINUTE));
        }
        else{
            endTimePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
            endTimePicker.setCurrentMinute(c.get(Calendar.MINUTE));
        }


        // Overwrites the seeded times with a saved timer if one exists, still as raw minutes.
        setTimerFromLocalData();

        startTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                // Direction 1: the end picker is pushed forward when it sits exactly one slot
                // after the start.
                updateTimePickerWithRange(startTimePicker, endTimePicker, 1);

                // minute is a slot, so slot 7 shows as ":35". The hour stays in 24-hour form with
                // an am/pm suffix. 12:00 counts as am and 12:05 as pm.
                String timeValue = hourOfDay+":"+String.format("%02d", (minute*TIME_PICKER_INTERVAL));
                if (hourOfDay > 12 || (hourOfDay == 12 && minute > 0)) {
                    timeValue += " pm";
                } else {
                    timeValue += " am";
                }
                startTimeView.setText(timeValue);
            }
        });

        endTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
                // Direction -1 pushes the start picker back when it sits exactly one slot before
                // the end; the label is then built as in the start listener.
                updateTimePickerWithRange(endTimePicker, startTimePicker, -1);

                String timeValue = hourOfDay+":"+String.format("%02d", (minute*TIME_PICKER_INTERVAL));
                if (hourOfDay > 12 || (hourOfDay == 12 && minute > 0)) {
                    timeValue += " pm";
                } else {
                    timeValue += " am";
                }
                endTimeView.setText(timeValue);
            }
        });

        startTimeTrigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening one picker hides the other, so at most one is shown; tapping an open one
                // closes it.
                if (startTimePicker.getVisibility() == View.GONE){
                    startTimePicker.setVisibility(View.VISIBLE);
                    endTimePicker.setVisibility(View.GONE);
                }
                else {
                    startTimePicker.setVisibility(View.GONE);

                }
                // The label is rebuilt from the picker on every tap, with the minute read as a
                // slot.
                int hour, minute;

                if(Build.VERSION.SDK_INT >= 23){
                    hour = startTimePicker.getHour();
                    minute = startTimePicker.getMinute();
                }
                else{
                    hour = startTimePicker.getCurrentHour();
                    minute = startTimePicker.getCurrentMinute() ;
                }

                String timeValue = hour+":"+String.format("%02d", (minute*TIME_PICKER_INTERVAL));
                if (hour > 12 || (hour == 12 && minute > 0)) {
                    timeValue += " pm";
                } else {
                    timeValue += " am";
                }
                startTimeView.setText(timeValue);
            }
        });

        endTimeTrigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (endTimePicker.getVisibility() == View.GONE){
                    startTimePicker.setVisibility(View.GONE);
                    endTimePicker.setVisibility(View.VISIBLE);

                }
                else {
                    endTimePicker.setVisibility(View.GONE);
                }

                int hour, minute;

                if(Build.VERSION.SDK_INT >= 23){
                    hour = endTimePicker.getHour();
                    minute = endTimePicker.getMinute();
                }
                else{
                    hour = endTimePicker.getCurrentHour();
                    minute = endTimePicker.getCurrentMinute();
                }
                String timeValue = hour+":"+String.format("%02d", (minute*TIME_PICKER_INTERVAL));
                if (hour > 12 || (hour == 12 && minute >0)) {
                    timeValue += " pm";
                } else {
                    timeValue += " am";
                }
                endTimeView.setText(timeValue);

            }
        });

        turnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host activity is cast to MDM; getActivity is null once the fragment is
                // detached, and a finishing activity is skipped as well.
                MDM activity = (MDM) getActivity();
                if (activity != null && !activity.isFinishing()){
                    // Removing the timer is left to the activity; nothing in the dialog is reset
                    // here.
                    activity.removeTimer();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MDM activity = (MDM) getActivity();
                if (activity != null && !activity.isFinishing()){
                    // Closing is left to the activity's closeDeviceSetting, and the chosen times
                    // are not sent.
                    activity.closeDeviceSetting();
                }
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MDM activity = (MDM) getActivity();
                if (activity != null && !activity.isFinishing()){

                    // Picker minutes are slot indices, so they are multiplied back into real
                    // minutes; slot 7 gives 35.
                    int startHour, endHour, startMinute, endMinute;

                    if(Build.VERSION.SDK_INT >= 23){
                        startHour = startTimePicker.getHour();
                        endHour = endTimePicker.getHour();
                        startMinute = startTimePicker.getMinute()*TIME_PICKER_INTERVAL;
                        endMinute = endTimePicker.getMinute()*TIME_PICKER_INTERVAL;
                    }
                    else{
                        startHour = startTimePicker.getCurrentHour();
                        endHour = endTimePicker.getCurrentHour();
                        startMinute = startTimePicker.getCurrentMinute()*TIME_PICKER_INTERVAL;
                        endMinute = endTimePicker.getCurrentMinute()*TIME_PICKER_INTERVAL;
                    }

                    // Both times are placed on today's date with seconds and milliseconds zeroed.
                    Calendar startDate = Calendar.getInstance();
                    startDate.set(Calendar.HOUR_OF_DAY, startHour);
                    startDate.set(Calendar.MINUTE, startMinute);
                    startDate.set(Calendar.SECOND, 0);
                    startDate.set(Calendar.MILLISECOND, 0);
                    Date startDateObj = startDate.getTime();


                    Calendar endDate = Calendar.getInstance();
                    endDate.set(Calendar.HOUR_OF_DAY, endHour);
                    endDate.set(Calendar.MINUTE, endMinute);
                    endDate.set(Calendar.SECOND, 0);
                    endDate.set(Calendar.MILLISECOND, 0);
                    // An end not after the start is taken as the next day: 22:00 to 06:00 ends
                    // tomorrow at 06:00, and equal times give a 24-hour span.
                    if (endDate.getTimeInMillis() <= startDate.getTimeInMillis()){
                        endDate.add(Calendar.DATE, 1);
                    }
                    Date endDateObj = endDate.getTime();

                    String startTime = String.format("%tT", startDateObj);
                    String endTime = String.format("%tT", endDateObj);


                    StringBuilder weekDays = new StringBuilder();


                    // Collects checked day indices and then drops the trailing comma: Monday and
                    // Wednesday give "1,3", and no checked day leaves an empty string.
                    for (int i=0 ; i<7 ; i++){
                        if (selectedDays[i] == 1){
                            weekDays.append(i).append(",");
                        }
                    }
                    if (weekDays.length() > 0){
                        weekDays.deleteCharAt(weekDays.length()-1);
                    }
                    Log.d("Timer", weekDays.toString());

                    activity.setTimer(startDateObj, endDateObj, weekDays.toString());
                }
            }
        });

        // Must run after the pickers hold their final raw times, because it reads the raw minute
        // and rounds it into a slot.
        setTimePickerInterval(startTimePicker);
        setTimePickerInterval(endTimePicker);
        return v;

    }


    // Turns the picker's minute column into 5-minute slots via the internal minute NumberPicker
    private void setTimePickerInterval(TimePicker timePicker){
        // Read before the spinner's range is narrowed below, since a range of 0 to 11 would clamp
        // a raw value such as 37.
        int currentMinute;
        if(Build.VERSION.SDK_INT < 23){
            currentMinute = timePicker.getCurrentMinute();
        }

        else {
            currentMinute = timePicker.getMinute();
        }

        try {
            // Looks up the id of the TimePicker's internal minute spinner by reflection; if that
            // fails, the stack trace is printed and the rounding below still runs.
            Class<?> classForId = Class.forName("com.android.internal.R$id");
            Field field = classForId.getField("minute");

            android.widget.NumberPicker minutePickerOld = (android.widget.NumberPicker)timePicker.findViewById(field.getInt(null));
            minutePickerOld.setMinValue(0);
            // Range 0 to 11, one value per slot, shown through displayedValues.
            minutePickerOld.setMaxValue((60/TIME_PICKER_INTERVAL)-1);
            displayedValues  = new ArrayList<String>();
            for(int i=0; i<60; i+=TIME_PICKER_INTERVAL) {
                displayedValues.add(String.format("%02d",i));            }
            minutePickerOld.setDisplayedValues(displayedValues.toArray(new String[0]));
            minutePickerOld.setWrapSelectorWheel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // round the current minute up to the next interval slot, carrying into the hour when it wraps
        int newCurrentMinute = currentMinute/TIME_PICKER_INTERVAL;
        int carryHour = 0;

        if ((currentMinute % TIME_PICKER_INTERVAL) != 0){
            newCurrentMinute = newCurrentMinute + 1;
        }
        // Worked values: 37 gives 7 with remainder 2, so slot 8 (":40"); 58 gives 11 rounded up to
        // 12, which wraps to slot 0 with one hour carried, so 23:58 becomes 0:00.
        if (newCurrentMinute >= 12 ){
            carryHour ++;
        }
        newCurrentMinute = newCurrentMinute%12;



        if(Build.VERSION.SDK_INT < 23){
            timePicker.setCurrentMinute(newCurrentMinute);
            // The carried hour wraps with % 24; only the time of day is held, so no date changes.
            timePicker.setCurrentHour((timePicker.getCurrentHour()+carryHour)%24);
        }

        else {
            timePicker.setMinute(newCurrentMinute);
            timePicker.setHour((timePicker.getHour()+carryHour)%24);
        }

    }

    private void setAllDay(){
        if(Build.VERSION.SDK_INT >= 23){
            // Minute 0 is slot 0 once the pickers are converted, so this is ":00" either way.
            startTimePicker.setMinute(0);
            startTimePicker.setHour(0);
            endTimePicker.setMinute(0);
            endTimePicker.setHour(0);
        }

        else{
            startTimePicker.setCurrentMinute(0);
            startTimePicker.setCurrentHour(0);
            endTimePicker.setCurrentMinute(0);
            endTimePicker.setCurrentHour(0);
        }



        // The end equals the 00:00 start set above, which confirm sends as a 24-hour span. The
        // hour and minute pickers are set to that span too.
        hourPicker.setValue(24);
        minutePicker.setValue(0);
    }

    private void resetWeekdaysToggle(){
        // Each toggle that goes from checked to unchecked fires its listener and sets its
        // selectedDays entry to -1.
        for (ToggleButton tb : weekdaysToggles){
            if (tb != null){
                tb.setChecked(false);
            }
        }
    }

    /**
     * Restores a saved timer from preferences into the pickers, labels and weekday toggles; an
     * empty string leaves the defaults, and a JSON or date parse failure is printed and stops the
     * restore at that point.
     */
    private void setTimerFromLocalData(){
        String timerObj = MyApp.get().getMDPreference().getTimerObj();
        if (!timerObj.isEmpty()){
            try {
                JSONObject timerJSONObj = new JSONObject(timerObj);
                String startTime = timerJSONObj.getString(START_TIME);
                String endTime = timerJSONObj.getString(END_TIME);
                String weekdays = timerJSONObj.getString(WEEKDAYS);

                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                Date startDateTime = df.parse(startTime);
                Date endDateTime = df.parse(endTime);

                // Only the hour and minute of the stored dates are used; their date part is
                // ignored.
                Calendar startCal = Calendar.getInstance();
                startCal.setTimeInMillis(startDateTime.getTime());

                Calendar endCal = Calendar.getInstance();
                endCal.setTimeInMillis(endDateTime.getTime());

                // These are raw minutes such as 37, not slots; setTimePickerInterval rounds them
                // later.
                if(Build.VERSION.SDK_INT >= 23){
                    startTimePicker.setHour(startCal.get(Calendar.HOUR_OF_DAY));
                    startTimePicker.setMinute(startCal.get(Calendar.MINUTE));
                }
                else{
                    startTimePicker.setCurrentHour(startCal.get(Calendar.HOUR_OF_DAY));
                    startTimePicker.setCurrentMinute(startCal.get(Calendar.MINUTE));
                }


                if(Build.VERSION.SDK_INT >= 23){
                    endTimePicker.setHour(endCal.get(Calendar.HOUR_OF_DAY));
                    endTimePicker.setMinute(endCal.get(Calendar.MINUTE));
                }
                else{
                    endTimePicker.setCurrentHour(endCal.get(Calendar.HOUR_OF_DAY));
                    endTimePicker.setCurrentMinute(endCal.get(Calendar.MINUTE));
                }

                int hour, minute;

                if(Build.VERSION.SDK_INT >= 23){
                    hour = endTimePicker.getHour();
                    minute = endTimePicker.getMinute();
                }
                else{
                    hour = endTimePicker.getCurrentHour();
                    minute = endTimePicker.getCurrentMinute();
                }
                // No slot multiplier here, because the picker still holds a raw minute at this
                // point.
                String timeValue = hour+":"+String.format("%02d", (minute));
                if (hour > 12 || (hour == 12 && minute >0)) {
                    timeValue += " pm";
                } else {
                    timeValue += " am";
                }
                endTimeView.setText(timeValue);

                if(Build.VERSION.SDK_INT >= 23){
                    hour = startTimePicker.getHour();
                    minute = startTimePicker.getMinute();
                }
                else{
                    hour = startTimePicker.getCurrentHour();
                    minute = startTimePicker.getCurrentMinute();
                }

                timeValue = hour+":"+String.format("%02d", (minute));
                if (hour > 12 || (hour == 12 && minute >0)) {
                    timeValue += " pm";
                } else {
                    timeValue += " am";
                }
                startTimeView.setText(timeValue);

                if (!weekdays.isEmpty()){
                    // The repeat listener is already attached, so this also makes the selector
                    // visible.
                    repeatSwitch.setChecked(true);
                    weekdaySelector.setVisibility(View.VISIBLE);
                    String[] days = weekdays.split(",");
                    // Clears earlier state first; each toggle checked below then fills its
                    // selectedDays entry through its listener.
                    resetWeekdaysToggle();
                    for (String d : days){
                        try {
                            // Indices of 7 or more are skipped by the check; non-numeric or
                            // negative entries throw into the empty catch and are skipped too.
                            int index = Integer.parseInt(d);
                            if (index < weekdaysToggles.length) {
                                weekdaysToggles[index].setChecked(true);
                            }
                        }
                        catch (Exception ignored){

                        }

                    }
                }



            }
            catch (Exception e){
                e.printStackTrace();

            }
        }


    }


    /**
     * Works on slot values: direction 1 means the updated picker should stay after the anchor, -1
     * before it. Only the cases below change its time, and the result is written back to the
     * updated picker on every call.
     */
    public void updateTimePickerWithRange(TimePicker timePickerAnchor, TimePicker timePickerTobeUpdated, int direction){

        // keeps the other picker at least one interval slot away from the anchor picker in the given direction

        int anchorHour, anchorMinute, updateHour, updateMinute;

        if(Build.VERSION.SDK_INT >= 23){
            anchorHour = timePickerAnchor.getHour();
            anchorMinute = timePickerAnchor.getMinute();

            updateHour = timePickerTobeUpdated.getHour();
            updateMinute = timePickerTobeUpdated.getMinute();
        }
        else{
            anchorHour = timePickerAnchor.getCurrentHour();
            anchorMinute = timePickerAnchor.getCurrentMinute();

            updateHour = timePickerTobeUpdated.getCurrentHour();
            updateMinute = timePickerTobeUpdated.getCurrentMinute();
        }


        // Same hour with the updated picker exactly one slot on the given side: it moves one more
        // slot. With direction 1, start 10:35 (slot 7) and end 10:40 (slot 8) make end 10:45 (slot
        // 9).
        if ((anchorHour == updateHour) && (updateMinute - anchorMinute == direction)){
            updateMinute += direction;
            // when updateMinute goes over 11, wrap to 0 and move to the next hour
            if (updateMinute > 11){
                updateHour = (updateHour + 1) % 24;
                updateMinute = 0;
            }

            // when the direction is -1 and updateMinute drops below 0, wrap to 11 and move to the previous hour
            else if (updateMinute < 0){
                // Adding 23 and taking % 24 steps back one hour without going negative, so 0
                // becomes 23.
                updateHour = (updateHour + 23) % 24;
                updateMinute = 11;
            }
        }

        // the pickers are one hour apart and meet across the hour boundary
        else if ((updateHour - anchorHour) == direction){
            // direction 1: anchorMinute at 11 and updateMinute at 0
            if (direction == 1 && anchorMinute == 11 && updateMinute == 0){
                // Example: start 9:55 and end 10:00 make end 10:05; a minute of 0 plus 1 cannot
                // overflow.
                updateMinute += direction;
            }
            // direction -1: anchorMinute at 0 and updateMinute at 11
            else if (direction == -1 && anchorMinute == 0 && updateMinute == 11){
                // Example: end 10:00 and start 9:55 make start 9:50.
                updateMinute += direction;
            }
        }


        // the pickers meet across midnight (hours 23 and 0)
        else if ((updateHour - anchorHour) == (-1 * direction * 23)) {
            if (direction == -1 && anchorMinute == 0 && updateMinute == 11){
                // Example: end 0:00 and start 23:55 make start 23:50.
                updateMinute += direction;
            }

            else if (direction == 1 && anchorMinute == 11 && updateMinute == 0){
                // Example: start 23:55 and end 0:00 make end 0:05.
                updateMinute += direction;
            }

        }


        if(Build.VERSION.SDK_INT >= 23){
            timePickerTobeUpdated.setHour(updateHour);
            timePickerTobeUpdated.setMinute(updateMinute);
        }
        else{
            timePickerTobeUpdated.setCurrentHour(updateHour);
            timePickerTobeUpdated.setCurrentMinute(updateMinute);
        }

    }
}
