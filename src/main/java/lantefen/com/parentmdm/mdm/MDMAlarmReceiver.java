/*
 * Schedules wake-up alarms that carry a device command and delivers them to MDMCommandService.
 * setAlarm packs the command fields and a payload that depends on the timer type into a broadcast
 * intent addressed to this receiver, then registers it with AlarmManager either as a daily repeat
 * or as a one-shot retry. When the alarm fires, onReceive copies the same extras into a service
 * intent and starts it with startWakefulService, which holds a wake lock while the service starts.
 * cancelAlarm rebuilds the PendingIntents from their request codes to cancel them, then clears the
 * stored timer flag for the device.
 */
package lantefen.com.parentmdm.mdm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import lantefen.com.parentmdm.GlobalVariable;
import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.util.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class MDMAlarmReceiver extends WakefulBroadcastReceiver {

    /**
     * Set on each setAlarm call to the PendingIntent just registered; a later call overwrites it.
     */
    private PendingIntent alarmIntent;
    /**
     * Both setAlarm and cancelAlarm fetch this again from the context, so neither relies on an
     * earlier call having set it.
     */
    AlarmManager alarmMgr;

    @Override
    public void onReceive(Context context, Intent intent) {
        CommonUtils.LogI("alarm", "receive");
        CommonUtils.LogI("alarm", "intent.getExtras().containsKey(GlobalVariable.EXTRA_COMMAND):" + intent.getExtras().containsKey(GlobalVariable.EXTRA_COMMAND));

        if(intent.getExtras().containsKey(GlobalVariable.EXTRA_COMMAND)) {

        }

        CommonUtils.LogI("onReceive MDMCommandService", "EXTRA_COMMAND: " + intent.getExtras().getInt(GlobalVariable.EXTRA_COMMAND));
        CommonUtils.LogI("onReceive MDMCommandService", "EXTRA_OS: " + intent.getExtras().getString(GlobalVariable.EXTRA_OS));
        CommonUtils.LogI("onReceive MDMCommandService", "EXTRA_DEVICE_PLATFORM: " + intent.getExtras().getString(GlobalVariable.EXTRA_DEVICE_PLATFORM));
        CommonUtils.LogI("onReceive MDMCommandService", "EXTRA_DEVICE_TOKEN: " + intent.getExtras().getString(GlobalVariable.EXTRA_DEVICE_TOKEN));
        CommonUtils.LogI("onReceive MDMCommandService", "EXTRA_EMAIL: " + intent.getExtras().getString(GlobalVariable.EXTRA_EMAIL));
        CommonUtils.LogI("onReceive MDMCommandService", "EXTRA_UDID: " + intent.getExtras().getString(GlobalVariable.EXTRA_UDID));
        CommonUtils.LogI("onReceive MDMCommandService", "EXTRA_TIMER_TYPE: " + intent.getExtras().getString(GlobalVariable.EXTRA_TIMER_TYPE));

        // Same values read through the Intent getters; the int extras default to 0 when absent.
        CommonUtils.LogI("onReceive2 MDMCommandService", "EXTRA_COMMAND: " + intent.getIntExtra(GlobalVariable.EXTRA_COMMAND, 0));
        CommonUtils.LogI("onReceive2 MDMCommandService", "EXTRA_OS: " + intent.getStringExtra(GlobalVariable.EXTRA_OS));
        CommonUtils.LogI("onReceive2 MDMCommandService", "EXTRA_DEVICE_PLATFORM: " + intent.getStringExtra(GlobalVariable.EXTRA_DEVICE_PLATFORM));
        CommonUtils.LogI("onReceive2 MDMCommandService", "EXTRA_DEVICE_TOKEN: " + intent.getStringExtra(GlobalVariable.EXTRA_DEVICE_TOKEN));
        CommonUtils.LogI("onReceive2 MDMCommandService", "EXTRA_EMAIL: " + intent.getStringExtra(GlobalVariable.EXTRA_EMAIL));
        CommonUtils.LogI("onReceive2 MDMCommandService", "EXTRA_UDID: " + intent.getStringExtra(GlobalVariable.EXTRA_UDID));
        CommonUtils.LogI("onReceive2 MDMCommandService", "EXTRA_TIMER_TYPE: " + intent.getStringExtra(GlobalVariable.EXTRA_TIMER_TYPE));
        CommonUtils.LogI("onReceive2 MDMCommandService", "EXTRA_RETRY: " + intent.getIntExtra(GlobalVariable.EXTRA_RETRY, 0));

        // Explicit intent for the service; a missing int key reads as 0 through Bundle.getInt and
        // a missing string key reads as null.
        Intent i = new Intent(context, MDMCommandService.class);
        i.putExtra(GlobalVariable.EXTRA_COMMAND, intent.getExtras().getInt(GlobalVariable.EXTRA_COMMAND));
        i.putExtra(GlobalVariable.EXTRA_EMAIL, intent.getExtras().getString(GlobalVariable.EXTRA_EMAIL));
        i.putExtra(GlobalVariable.EXTRA_DEVICE_TOKEN, intent.getExtras().getString(GlobalVariable.EXTRA_DEVICE_TOKEN));
        i.putExtra(GlobalVariable.EXTRA_OS, intent.getExtras().getString(GlobalVariable.EXTRA_OS));
        i.putExtra(GlobalVariable.EXTRA_DEVICE_PLATFORM, intent.getExtras().getString(GlobalVariable.EXTRA_DEVICE_PLATFORM));
        i.putExtra(GlobalVariable.EXTRA_UDID, intent.getExtras().getString(GlobalVariable.EXTRA_UDID));
        // Already one higher than the count passed to setAlarm, so the service sees the number of
        // the next attempt.
        i.putExtra(GlobalVariable.EXTRA_RETRY, intent.getExtras().getInt(GlobalVariable.EXTRA_RETRY));
        i.putExtra(GlobalVariable.EXTRA_TIMER_TYPE, intent.getExtras().getString(GlobalVariable.EXTRA_TIMER_TYPE));
        // At most one of the two app extras is forwarded, and the list wins if both exist;
        // setAlarm stores a single app only for an iOS lock start and a list otherwise.
        if(intent.getExtras().containsKey(GlobalVariable.EXTRA_DEVICE_APP_LIST)) {
            i.putExtra(GlobalVariable.EXTRA_DEVICE_APP_LIST, intent.getExtras().getStringArrayList(GlobalVariable.EXTRA_DEVICE_APP_LIST));
        }else if (intent.getExtras().containsKey(GlobalVariable.EXTRA_DEVICE_APP)) {
            i.putExtra(GlobalVariable.EXTRA_DEVICE_APP, intent.getExtras().getString(GlobalVariable.EXTRA_DEVICE_APP));
        }
        // Message and title are copied only when present; setAlarm adds a message only for notice
        // timers.
        if (intent.getExtras().containsKey(GlobalVariable.EXTRA_MESSAGE)) {
            i.putExtra(GlobalVariable.EXTRA_MESSAGE, intent.getExtras().getString(GlobalVariable.EXTRA_MESSAGE));
        }
        if(intent.getExtras().containsKey(GlobalVariable.EXTRA_TITLE)) {
            i.putExtra(GlobalVariable.EXTRA_TITLE, intent.getExtras().getString(GlobalVariable.EXTRA_TITLE));
        }
        // Holds a wake lock until the started service releases it, so the device does not sleep
        // between the broadcast and the service.
        startWakefulService(context, i);
    }

    /**
     * startTime is an offset in milliseconds from now, not an absolute time. repeat equal to 1
     * means daily, and retry is the current attempt number. extras must be a String for an iOS
     * lock start or a notice and an ArrayList<String> for other lock starts and lock ends; other
     * timer types add no payload.
     */
    public void setAlarm(Context context, String udid, String alarmType, String email, int command, String os, String platform, String deviceToken, long repeat, int retry, long startTime, Object extras) {

        CommonUtils.LogI("Alarm", "set alarm");
        CommonUtils.LogI("Alarm", "alarm: " + alarmType + ", retry: " + retry);

        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, MDMAlarmReceiver.class);
        intent.putExtra(GlobalVariable.EXTRA_EMAIL, email);
        intent.putExtra(GlobalVariable.EXTRA_COMMAND, command);
        intent.putExtra(GlobalVariable.EXTRA_OS, os);
        intent.putExtra(GlobalVariable.EXTRA_DEVICE_PLATFORM, platform);
        intent.putExtra(GlobalVariable.EXTRA_UDID, udid);
        intent.putExtra(GlobalVariable.EXTRA_DEVICE_TOKEN, deviceToken);
        // Stored incremented, so each firing advances the count; retry 2 is stored as 3.
        intent.putExtra(GlobalVariable.EXTRA_RETRY, retry + 1);
        intent.putExtra(GlobalVariable.EXTRA_TIMER_TYPE, alarmType);
        CommonUtils.LogI("setAlarm MDMCommandService", "EXTRA_COMMAND: " + command);
        CommonUtils.LogI("setAlarm MDMCommandService", "EXTRA_OS: " + os);
        CommonUtils.LogI("setAlarm MDMCommandService", "EXTRA_DEVICE_PLATFORM: " + platform);
        CommonUtils.LogI("setAlarm MDMCommandService", "EXTRA_DEVICE_TOKEN: " + deviceToken);
        CommonUtils.LogI("setAlarm MDMCommandService", "EXTRA_EMAIL: " + email);
        CommonUtils.LogI("setAlarm MDMCommandService", "EXTRA_UDID: " + udid);
        CommonUtils.LogI("setAlarm MDMCommandService", "EXTRA_TIMER_TYPE: " + alarmType);
        CommonUtils.LogI("setAlarm MDMCommandService", "EXTRA_RETRY: " + (retry + 1));

        // Wall-clock trigger time; startTime 3,600,000 gives an alarm one hour from now.
        long alarmTimer = System.currentTimeMillis() + startTime;
        if(alarmType.equalsIgnoreCase(GlobalVariable.LOCAL_TIMER_LOCK_START)) {
            if(os.equalsIgnoreCase("ios")) {
                intent.putExtra(GlobalVariable.EXTRA_DEVICE_APP, (String) extras);
            }else {
                intent.putExtra(GlobalVariable.EXTRA_DEVICE_APP_LIST, (ArrayList<String>)extras);
            }

        }else if(alarmType.equalsIgnoreCase(GlobalVariable.LOCAL_TIMER_LOCK_END)) {
            intent.putExtra(GlobalVariable.EXTRA_DEVICE_APP_LIST, (ArrayList<String>)extras);
        }else if(alarmType.equalsIgnoreCase(GlobalVariable.LOCAL_TIMER_NOTICE)) {
            // the notice fires ten minutes before the given start
            intent.putExtra(GlobalVariable.EXTRA_MESSAGE, (String)extras);
            // Uses time since boot, not wall-clock time, so this stamp is in a different time base
            // from alarmTimer; with 50,000,000 elapsed and startTime 3,600,000 it stores
            // "53000000".
            intent.putExtra(GlobalVariable.EXTRA_TIMESTAMP, String.valueOf(SystemClock.elapsedRealtime() + startTime - 600000));
            // With startTime 3,600,000 the notice fires 50 minutes from now.
            alarmTimer = alarmTimer - 600000;
        }

        // Logs the request code the repeating branch below uses.
        CommonUtils.LogI("Alarm", "set alarm, intent: " + (deviceToken + alarmType).hashCode());
        // Logs the current time and then the computed trigger time.
        Calendar calendar = Calendar.getInstance();
        CommonUtils.LogI("", "alarm read date: " + calendar.getTime().toString());
        calendar.setTimeInMillis(alarmTimer);
        CommonUtils.LogI("", "alarm read date: " + calendar.getTime().toString());

        // The daily alarm's request code has no retry part, and FLAG_UPDATE_CURRENT is used. So
        // calling again with the same token and type replaces the extras and schedule of the
        // earlier alarm instead of adding one. When repeat is not 1 and retry is 0 or at least 5,
        // nothing is scheduled, which ends a retry chain after attempt 4.
        if(repeat == 1) {
            alarmIntent = PendingIntent.getBroadcast(context,  (deviceToken + alarmType).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, alarmTimer, AlarmManager.INTERVAL_DAY, alarmIntent);
        }else if(retry > 0 && retry < 5) {
            CommonUtils.LogI("Alarm", "alarm retry");
            // The retry count is part of the request code, so each retry has its own
            // PendingIntent, which cancelAlarm rebuilds for retries 1 to 4.
            alarmIntent = PendingIntent.getBroadcast(context,  (deviceToken + alarmType + retry).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmMgr.set(AlarmManager.RTC_WAKEUP, alarmTimer, alarmIntent);
        }
    }

    /**
     * did is used only to clear the stored timer flag; every request code is derived from
     * deviceToken.
     */
    public void cancelAlarm(Context context, String deviceToken, String did) {
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Carries no extras; PendingIntent matching ignores extras, so this matches the intents
        // built in setAlarm with the same component and request code.
        Intent intent = new Intent(context, MDMAlarmReceiver.class);
        // These three codes, and the retry codes below, must stay in step with those built in
        // setAlarm.
        PendingIntent startAlarmIntent = PendingIntent.getBroadcast(context, (deviceToken + GlobalVariable.LOCAL_TIMER_LOCK_START).hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent endAlarmIntent = PendingIntent.getBroadcast(context, (deviceToken + GlobalVariable.LOCAL_TIMER_LOCK_END).hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent noticeAlarmIntent = PendingIntent.getBroadcast(context, (deviceToken + GlobalVariable.LOCAL_TIMER_NOTICE).hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        CommonUtils.LogI("Alarm", "cancelAlarm");
        CommonUtils.LogI("Alarm", "cancelAlarm startAlarmIntent: " + (deviceToken + GlobalVariable.LOCAL_TIMER_LOCK_START).hashCode());
        CommonUtils.LogI("Alarm", "cancelAlarm endAlarmIntent: " + (deviceToken + GlobalVariable.LOCAL_TIMER_LOCK_END).hashCode());
        CommonUtils.LogI("Alarm", "cancelAlarm noticeAlarmIntent: " + (deviceToken + GlobalVariable.LOCAL_TIMER_NOTICE).hashCode());
        // Cancelling from AlarmManager removes the schedules themselves, including the daily
        // repeats.
        if(alarmMgr!= null) {
            alarmMgr.cancel(startAlarmIntent);
            alarmMgr.cancel(endAlarmIntent);
            alarmMgr.cancel(noticeAlarmIntent);
            // Only scheduled locks and unlocks are retried.
            for (int retry = 1; retry < 5; retry++) {
                alarmMgr.cancel(PendingIntent.getBroadcast(context, (deviceToken + GlobalVariable.LOCAL_TIMER_LOCK_START + retry).hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT));
                alarmMgr.cancel(PendingIntent.getBroadcast(context, (deviceToken + GlobalVariable.LOCAL_TIMER_LOCK_END + retry).hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT));
            }
        }
        // Runs even when no AlarmManager was obtained, so the stored flag is cleared either way.
        MyApp.get().getMDPreference().unsetDeviceTimerSet(did);
    }

}
