/*
 * Exercises the lock schedules of the main screen against MdmServer, whose per-device records hold
 * the commands received and the stored timer. Each test pairs a device through Flow, works the
 * screen's widgets, then parses the last recorded command as JSON. Android devices get a daily
 * window or weekly timer sent as one command. The iOS device instead gets local alarms that start
 * MDMCommandService when they fire. The tests play that path by hand: they call the receiver,
 * build the service, drain its delayed status checks, and then read the notification and the next
 * retry alarm.
 */
package lantefen.com.parentmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import lantefen.com.parentmdm.mdm.MDM;
import lantefen.com.parentmdm.mdm.MDMAlarmReceiver;
import lantefen.com.parentmdm.mdm.MDMCommandService;
import lantefen.com.parentmdm.mdm.MDMNoticeAlarmReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import sun.misc.Unsafe;

import standin.MdmServer;
import standin.Servers;

/** Jobs 9-11: the daily lock window, the weekly timer and the scheduled commands. */
@RunWith(AppRunner.class)
public class TimerTest {
    /**
     * Today's date as yyyy-MM-dd, the prefix expected on every start and end time the app sends.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
    /**
     * Application context used to call receivers directly and to read string resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    @After  // leaves the stand-ins as found for the test classes that follow
    public void reset() {
        Servers.reset();
    }

    /** Pairs the device and opens the main screen the way the app does, once its apps are shown. */
    private static MDM open(String code) {
        MDM mdm = Flow.mdm(code).get();
        // The main screen fills currentDeviceFavAppList once the device's apps arrive, and the
        // timer buttons are only worked after that.
        Flow.until(() -> ReflectionHelpers.getField(mdm, "currentDeviceFavAppList") != null);
        return mdm;
    }

    /** With a stored window that covers now (00:00-23:59), reloading the device shows the timer screen. */
    private static View windowScreen(MDM mdm, String udid) {
        MyApp.get().getMDPreference().setDeviceTimerStartHour(udid, 0);
        MyApp.get().getMDPreference().setDeviceTimerStartMinute(udid, 0);
        MyApp.get().getMDPreference().setDeviceTimerEndHour(udid, 23);
        MyApp.get().getMDPreference().setDeviceTimerEndMinute(udid, 59);
        // Refreshing makes the screen read the stored window again. Because 00:00-23:59 covers the
        // current time, it opens the timer screen rather than the app grid.
        mdm.findViewById(R.id.timer_refresh_btn).performClick();
        // Waits until the timer layout, with its start_time view, has replaced the pager contents.
        Flow.until(() -> mdm.findViewById(R.id.pager_layout).findViewById(R.id.start_time) != null);
        return mdm.findViewById(R.id.pager_layout);
    }

    private static void pick(View screen, int timeView, int hour, int minute) {
        // Clicking a time view opens a TimePickerDialog. Setting it and pressing the positive
        // button hands the chosen time back to that view.
        screen.findViewById(timeView).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
    }

    /** The stand-in's JSON, which lives outside the Android sandbox, read inside it. */
    private static JSONObject json(Object standIn) throws Exception {
        // Goes through String.valueOf so any object whose text is JSON can be parsed. A null field
        // stays null, which lets tests wait for a cleared timer.
        return standIn == null ? null : new JSONObject(String.valueOf(standIn));
    }

    private static JSONObject last(MdmServer.Device device) throws Exception {
        // The newest command is at the end of the list, so callers wait until the list is
        // non-empty before calling this.
        return json(device.commands.get(device.commands.size() - 1));
    }

    private static JSONObject timer(MdmServer.Device device) throws Exception {
        // Reads the device's timer field, which holds the stored timer, or null once the timer is
        // turned off.
        return json(ReflectionHelpers.getField(device, "timer"));
    }

    @Test
    public void dailyWindowOnAndroidSendsTimerCommandAndOffUnlocks() throws Exception {
        MDM mdm = open("A7K2Q9");
        String udid = "and-0001-5f3a9c";
        MdmServer.Device device = MdmServer.device("A7K2Q9");
        View screen = windowScreen(mdm, udid);
        View toggle = screen.findViewById(R.id.lock_btn);
        // With the window already stored, the first click switches it off: the device gets
        // UnLockApp marked isTimer, and the stored flag is cleared.
        toggle.performClick();
        Flow.until(() -> !device.commands.isEmpty());
        assertEquals("UnLockApp", last(device).getString("commandDetail"));
        assertEquals("true", last(device).getJSONObject("extra").getString("isTimer"));
        assertFalse(MyApp.get().getMDPreference().isDeviceTimerSet(udid));

        pick(screen, R.id.start_time, 18, 30);
        // An end of 17:00 before a start of 18:30 is rejected with the time_conflict toast and no
        // command, which is why the count below only reaches 2.
        pick(screen, R.id.end_time, 17, 0);
        toggle.performClick();
        assertEquals(mdm.getString(R.string.time_conflict), ShadowToast.getTextOfLatestToast());

        pick(screen, R.id.end_time, 20, 45);
        toggle.performClick();
        Flow.until(() -> device.commands.size() == 2);
        assertEquals("timerCMD", last(device).getString("requestType"));
        // Only the hour and minute are fixed; the seconds come from the moment of sending, so the
        // check stops at the colon.
        assertTrue(timer(device).getString("start_time").startsWith(TODAY + " 18:30:"));
        assertTrue(timer(device).getString("end_time").startsWith(TODAY + " 20:45:"));
        assertTrue(MyApp.get().getMDPreference().isDeviceTimerSet(udid));
    }

    /** The timer icon on the favourites tab opens the weekly timer. */
    private static View weeklyTimer(MDM mdm) {
        mdm.findViewById(R.id.fav_app_btn).performClick();
        mdm.findViewById(R.id.timer_refresh_btn).performClick();
        // Runs queued main-looper work so the weekly panel inside device_setting_layout is in
        // place.
        ShadowLooper.idleMainLooper();
        return mdm.findViewById(R.id.device_setting_layout);
    }

    /** 19:30-21:00 (the minute wheels count 5-minute slots) on Monday and Wednesday, confirmed and the send accepted. */
    private static void confirmWeeklyTimer(View panel) {
        ((TimePicker) panel.findViewById(R.id.start_time_picker)).setHour(19);
        ((TimePicker) panel.findViewById(R.id.start_time_picker)).setMinute(6);
        ((TimePicker) panel.findViewById(R.id.end_time_picker)).setHour(21);
        ((TimePicker) panel.findViewById(R.id.end_time_picker)).setMinute(0);
        ((ToggleButton) panel.findViewById(R.id.repeat_switch)).setChecked(true);
        // Monday and Wednesday are expected in the sent command as "1,3".
        panel.findViewById(R.id.monday_toggle).performClick();
        panel.findViewById(R.id.wednesday_toggle).performClick();
        panel.findViewById(R.id.confirm).performClick();
        // Confirming asks in a dialog whether to send to the device, and Flow.accept answers yes.
        Flow.accept("Send this change to Tom's Tablet?");
        ShadowLooper.idleMainLooper();
    }

    private static String status(View panel) {
        return ((TextView) panel.findViewById(R.id.cmd_status_text)).getText().toString();
    }

    @Test
    public void weeklyTimerIsSentStoredShownAgainAndTurnedOff() throws Exception {
        MDM mdm = open("A7K2Q9");
        MdmServer.Device device = MdmServer.device("A7K2Q9");
        View panel = weeklyTimer(mdm);
        confirmWeeklyTimer(panel);
        // The status line appears while the command is out, and its text later turns to
        // send_cmd_complete.
        assertTrue(panel.findViewById(R.id.cmd_status_text).isShown());
        // The app stores the sent timer in getTimerObj once the server has taken it, so waiting on
        // it means the send is finished.
        Flow.until(() -> !MyApp.get().getMDPreference().getTimerObj().isEmpty());
        JSONObject sent = last(device);
        assertEquals("timerCMD", sent.getString("requestType"));
        // Slot 6 on the minute wheel is 6 × 5 = 30 minutes, hence 19:30:00, and slot 0 gives
        // 21:00.
        assertEquals(TODAY + " 19:30:00", sent.getString("start_time"));
        assertEquals(TODAY + " 21:00:00", sent.getString("end_time"));
        assertEquals("1,3", sent.getString("weekdays"));
        assertEquals(mdm.getString(R.string.send_cmd_complete), status(panel));
        // Advancing the looper three seconds lets the panel close itself after the success
        // message.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(panel.isShown());

        // Opening the panel again restores the pickers from the stored timer, so hour 19 and slot
        // 6 come back.
        weeklyTimer(mdm);
        assertEquals(19, ((TimePicker) panel.findViewById(R.id.start_time_picker)).getHour());
        assertEquals(6, ((TimePicker) panel.findViewById(R.id.start_time_picker)).getMinute());
        assertTrue(((ToggleButton) panel.findViewById(R.id.wednesday_toggle)).isChecked());
        panel.findViewById(R.id.turn_off).performClick();
        // Turning the timer off clears the server's timer, sends UnLockApp, and leaves an empty
        // stored timer.
        Flow.until(() -> timer(device) == null);
        assertEquals("UnLockApp", last(device).getString("commandDetail"));
        assertEquals("", MyApp.get().getMDPreference().getTimerObj());
    }

    @Test
    public void weeklyTimerFailureOffersARetryThatResends() throws Exception {
        MDM mdm = open("A7K2Q9");
        MdmServer.Device device = MdmServer.device("A7K2Q9");
        View panel = weeklyTimer(mdm);
        // With the server down, the send fails, nothing is recorded, and the panel shows
        // fail_instruct with send_cmd_fail.
        MdmServer.down = true;
        confirmWeeklyTimer(panel);
        Flow.until(() -> panel.findViewById(R.id.fail_instruct).isShown());
        assertEquals(mdm.getString(R.string.send_cmd_fail), status(panel));
        assertTrue(device.commands.isEmpty());
        MdmServer.down = false;
        // Clearing the dialog record lets the check below prove that retry resends without asking
        // for confirmation again.
        ShadowDialog.reset();
        panel.findViewById(R.id.retry).performClick();
        Flow.until(() -> timer(device) != null);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // The resent timer keeps the Monday and Wednesday choice.
        assertEquals("1,3", timer(device).getString("weekdays"));
    }

    /** Sets the picker to this hour and minute slot. */
    private static void set(TimePicker picker, int hour, int slot) {
        picker.setHour(hour);
        picker.setMinute(slot);
    }

    @Test
    public void weeklyTimerStartMovesOnlyAnEndRightAfterIt() {
        View panel = weeklyTimer(open("A7K2Q9"));
        TimePicker start = panel.findViewById(R.id.start_time_picker), end = panel.findViewById(R.id.end_time_picker);
        set(start, 10, 1);
        set(end, 11, 11);
        start.setMinute(0);  // 10:00, the end at 11:55
        // A start of 10:00 is well before an end of 11:55, so the end is untouched.
        assertEquals("11:11", end.getHour() + ":" + end.getMinute());
        set(start, 23, 1);
        set(end, 0, 11);
        start.setMinute(0);  // 23:00, the end at 00:55
        // A start of 23:00 with an end of 00:55 the next day also leaves the end alone.
        assertEquals("0:11", end.getHour() + ":" + end.getMinute());
        end.setHour(23);
        start.setMinute(10);  // 23:50, the end at 23:55 goes on to 00:00
        // A start of 23:50 with an end of 23:55 is one slot apart, so the end is pushed to 00:00,
        // with the hour wrapping to 0.
        assertEquals("0:0", end.getHour() + ":" + end.getMinute());
    }

    @Test
    public void weeklyTimerAllDayRunsFromMidnightToMidnight() throws Exception {
        View panel = weeklyTimer(open("A7K2Q9"));
        MdmServer.Device device = MdmServer.device("A7K2Q9");
        // All day ignores the pickers, so no times are set before confirming.
        panel.findViewById(R.id.enable_all_day).performClick();
        panel.findViewById(R.id.confirm).performClick();
        Flow.accept("Send this change to Tom's Tablet?");
        Flow.until(() -> timer(device) != null);
        Calendar tomorrow = Calendar.getInstance();
        // Calendar.add rolls over month and year ends, so tomorrow's date stays right on the last
        // day of a month; %tF prints it as yyyy-MM-dd.
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(TODAY + " 00:00:00", timer(device).getString("start_time"));
        assertEquals(String.format("%tF 00:00:00", tomorrow), timer(device).getString("end_time"));
    }

    /** Amy's iPad: the timer screen (as setUPallAppAdpater opens it) switched on for 20:00-21:00 keeping Pages. */
    private static MDM iosWindow() {
        MDM mdm = open("A3M8X1");
        mdm.timer();
        View screen = mdm.findViewById(R.id.pager_layout);
        pick(screen, R.id.start_time, 20, 0);
        pick(screen, R.id.end_time, 21, 0);
        screen.findViewById(R.id.lock_btn).performClick();
        // Switching the window on for iOS shows a list dialog, and item 2 is the choice that keeps
        // one app allowed, checked later through extra_app.
        Shadows.shadowOf(Flow.dialog()).clickOnItem(2);
        // The one command recorded is the push that tells the device about the window.
        Flow.until(() -> MdmServer.device("A3M8X1").commands.size() == 1);
        return mdm;
    }

    /** The alarm of that type and try (1 for the first) set through owner (Robolectric keeps one AlarmManager per context). */
    private static ShadowAlarmManager.ScheduledAlarm alarm(Context owner, String type, int tries) {
        // Unwraps each scheduled alarm's PendingIntent to the intent it will fire. An alarm
        // without extra_retry counts as try 0, so it never matches a first try. Returns null when
        // nothing matches.
        for (ShadowAlarmManager.ScheduledAlarm a : Shadows.shadowOf((AlarmManager) owner.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = Shadows.shadowOf(a.operation).getSavedIntent();
            if (type.equals(intent.getStringExtra("extra_timer_type")) && intent.getIntExtra("extra_retry", 0) == tries) return a;
        }
        return null;
    }

    @Test
    public void dailyWindowOnIosSetsAlarmsAndPushesAndOffCancelsThem() throws Exception {
        MDM mdm = iosWindow();
        MdmServer.Device device = MdmServer.device("A3M8X1");
        assertEquals("Your Device will be locked from 20:00 to 21:00", last(device).getString("message"));
        ShadowAlarmManager.ScheduledAlarm start = alarm(mdm, "local_start", 1), end = alarm(mdm, "local_end", 1);
        // The third argument is a 1000 ms tolerance: the end alarm fires one hour after the start
        // alarm.
        assertEquals(TimeUnit.HOURS.toMillis(1), end.triggerAtTime - start.triggerAtTime, 1000);
        // The notice alarm fires ten minutes before the lock starts.
        assertEquals(TimeUnit.MINUTES.toMillis(10), start.triggerAtTime - alarm(mdm, "local_notice", 1).triggerAtTime, 1000);
        assertEquals("com.apple.Pages", Shadows.shadowOf(start.operation).getSavedIntent().getStringExtra("extra_app"));

        // Clicking the toggle again switches the window off.
        mdm.findViewById(R.id.pager_layout).findViewById(R.id.lock_btn).performClick();
        Flow.until(() -> device.commands.size() == 2);
        assertEquals("UnLockApp", last(device).getString("commandDetail"));
        // Unlike the Android daily window, this unlock carries no isTimer mark.
        assertFalse(last(device).getJSONObject("extra").has("isTimer"));
        assertFalse(MyApp.get().getMDPreference().isDeviceTimerSet("ios-0002-81b4e7"));
        // Switching off cancels the start alarm's PendingIntent.
        assertTrue(Shadows.shadowOf(start.operation).isCanceled());
    }

    /**
     * The service's worker, whose delayed status checks (10 s or 60 s on) are run at once here:
     * the pool inside the wrapper Executors.newSingleThreadScheduledExecutor gives, which java.base
     * does not open to reflection.
     */
    private static ScheduledThreadPoolExecutor worker() throws Exception {
        Object wrapper = ReflectionHelpers.getStaticField(MDMCommandService.class, "worker");
        // DelegatedExecutorService keeps the executor it wraps in its field e.
        Field pool = Class.forName("java.util.concurrent.Executors$DelegatedExecutorService").getDeclaredField("e");
        Unsafe unsafe = ReflectionHelpers.getStaticField(Unsafe.class, "theUnsafe");
        // objectFieldOffset and getObject read that field without setAccessible, so no access
        // check on java.base is made.
        return (ScheduledThreadPoolExecutor) unsafe.getObject(wrapper, unsafe.objectFieldOffset(pool));
    }

    /** Fires the alarm as Android does and runs the service it starts, then its delayed status check. */
    private Context fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Calls the receiver directly with the intent the alarm would have delivered.
        new MDMAlarmReceiver().onReceive(context, Shadows.shadowOf(alarm.operation).getSavedIntent());
        Intent started;  // the services the main screen started come first
        do {
            started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(MDMCommandService.class.getName()));
        // buildIntentService followed by handleIntent runs onHandleIntent on the test thread with
        // the started intent.
        MDMCommandService service = Robolectric.buildIntentService(MDMCommandService.class, started).create().handleIntent().get();
        // Copies the queue first so that removing tasks does not disturb the iteration. Each task
        // is removed before it runs, so it cannot fire again on its own delay.
        for (Runnable check : new ArrayList<>(worker().getQueue())) {
            worker().remove(check);
            check.run();
        }
        // Returned as a Context because the retry alarm and the notification are made through the
        // service's own managers.
        return service;
    }

    /** The service's notification (each context has its own NotificationManager here). */
    private static String notification(Context service) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification the service posted under NOTIFICATION_ID, whose EXTRA_TEXT
        // holds the message.
        return Shadows.shadowOf(manager).getNotification(MDMCommandService.NOTIFICATION_ID)
                .extras.getString(android.app.Notification.EXTRA_TEXT);
    }

    @Test
    public void scheduledLockRetriesUntilTheDeviceAnswersAndNoticeIsPushed() throws Exception {
        MDM mdm = iosWindow();
        MdmServer.Device device = MdmServer.device("A3M8X1");
        // Firing the notice alarm pushes the timer_lock_msg text to the device.
        fire(alarm(mdm, "local_notice", 1));
        assertEquals(context.getString(R.string.timer_lock_msg), last(device).getString("message"));

        // With silent set, the device records commands but does not answer, so the status check
        // finds no answer.
        MdmServer.silent = true;
        Context service = fire(alarm(mdm, "local_start", 1));
        // The lock command names the kept app in extra.appId.
        assertEquals("com.apple.Pages", last(device).getJSONObject("extra").getString("appId"));
        assertEquals(context.getString(R.string.mdm_schedule_lock_retry, "Amy's iPad", 1), notification(service));
        ShadowAlarmManager.ScheduledAlarm retry = alarm(service, "local_start", 2);
        // An interval of 0 marks a one-shot alarm rather than a repeating one.
        assertEquals(0, retry.interval);

        MdmServer.silent = false;
        // Once the device answers, the second try reports success, the device is locked, and only
        // the kept app stays allowed.
        assertEquals(context.getString(R.string.mdm_schedule_lock_success, "Amy's iPad"), notification(fire(retry)));
        assertTrue(device.appLocked);
        assertEquals(Arrays.asList("com.apple.Pages"), device.allowedApps);
    }

    @Test
    public void scheduledUnlockGivesUpAfterFiveTries() throws Exception {
        MDM mdm = iosWindow();
        MdmServer.silent = true;
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(mdm, "local_end", 1);
        // Tries 1 to 4 each show a retry notice carrying their number and schedule try n+1. The
        // fifth try ends with mdm_schedule_unlock_fail.
        for (int tries = 1; tries < 5; tries++) {
            Context service = fire(alarm);
            assertEquals(context.getString(R.string.mdm_schedule_unlock_retry, "Amy's iPad", tries), notification(service));
            alarm = alarm(service, "local_end", tries + 1);
        }
        assertEquals(context.getString(R.string.mdm_schedule_unlock_fail, "Amy's iPad"), notification(fire(alarm)));
        assertEquals("UnLockApp", last(MdmServer.device("A3M8X1")).getString("commandDetail"));
    }

    @Test
    public void switchingTheWindowOffCancelsAPendingRetry() throws Exception {
        MDM mdm = iosWindow();
        MdmServer.silent = true;
        // Gets the try-2 alarm that the service set after the first unanswered lock.
        ShadowAlarmManager.ScheduledAlarm retry = alarm(fire(alarm(mdm, "local_start", 1)), "local_start", 2);
        mdm.findViewById(R.id.pager_layout).findViewById(R.id.lock_btn).performClick();
        // Switching the window off on the screen cancels that retry, even though the service set
        // it.
        assertTrue(Shadows.shadowOf(retry.operation).isCanceled());
    }

    @Test
    public void aNoticeSetAgainCarriesTheNewMessage() {
        MDMNoticeAlarmReceiver notice = new MDMNoticeAlarmReceiver();
        // Both calls use the same type, and the scheduled notice must carry the second call's
        // message, not the first's.
        notice.setAlarm(context, "local_notice", "parent@example.com", 2, "iOS", "tok-ios-0002", 0, TimeUnit.HOURS.toMillis(1), "Lock at 20:00");
        notice.setAlarm(context, "local_notice", "parent@example.com", 2, "iOS", "tok-ios-0002", 0, TimeUnit.HOURS.toMillis(2), "Lock at 21:00");
        ShadowAlarmManager.ScheduledAlarm last = Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals("Lock at 21:00", Shadows.shadowOf(last.operation).getSavedIntent().getStringExtra("extra_message"));
    }

    /** As Android queues them, one service handles the lock and then the unlock before the lock's status check runs. */
    @Test
    public void eachQueuedCommandIsCheckedAndRetriedAsItself() throws Exception {
        MDM mdm = iosWindow();
        MdmServer.silent = true;
        // Both alarms fire before the service runs, as when Android queues two starts for one
        // IntentService.
        Intent[] started = new Intent[2];
        String[] types = {"local_start", "local_end"};
        for (int i = 0; i < 2; i++) {
            new MDMAlarmReceiver().onReceive(context, Shadows.shadowOf(alarm(mdm, types[i], 1).operation).getSavedIntent());
            do {
                started[i] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            } while (!started[i].getComponent().getClassName().equals(MDMCommandService.class.getName()));
        }
        MDMCommandService service = Robolectric.buildIntentService(MDMCommandService.class, started[0]).create().handleIntent().get();
        // Calls onHandleIntent by reflection for the second intent on the same service instance,
        // so both status checks are queued before either runs.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, started[1]));
        for (Runnable check : new ArrayList<>(worker().getQueue())) {
            worker().remove(check);
            check.run();
        }
        // Each retry alarm carries extra_cmd for its own command: 0 on the lock retry and 1 on the
        // unlock retry.
        assertEquals(0, Shadows.shadowOf(alarm(service, "local_start", 2).operation).getSavedIntent().getIntExtra("extra_cmd", -1));
        assertEquals(1, Shadows.shadowOf(alarm(service, "local_end", 2).operation).getSavedIntent().getIntExtra("extra_cmd", -1));
    }
}
