/*
 * Schedules a wake-up alarm per device token that broadcasts back to this receiver, and turns each
 * broadcast into an MDMCommandService run. setAlarm packs the command values into the broadcast
 * intent. onReceive copies them into a service intent and starts it through startWakefulService,
 * and cancelAlarm removes the alarm for a token.
 */
package lantefen.com.parentmdm.mdm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import lantefen.com.parentmdm.GlobalVariable;
import lantefen.com.parentmdm.util.CommonUtils;

import java.util.Calendar;

public class MDMNoticeAlarmReceiver extends WakefulBroadcastReceiver {
    /**
     * Both fields are reassigned on each setAlarm or cancelAlarm call; alarmIntent keeps only the
     * most recent PendingIntent.
     */
    AlarmManager alarmMgr;
    private PendingIntent alarmIntent;

    public MDMNoticeAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        CommonUtils.LogI("alarm", "receive");
        // Broadcasts without a command extra are dropped. Message, title and timestamp are copied
        // only when present, and extras such as retry count and device id are not set here, so the
        // service reads their Bundle defaults.
        if (intent.getExtras().containsKey(GlobalVariable.EXTRA_COMMAND)) {
            Intent i = new Intent(context, MDMCommandService.class);
            i.putExtra(GlobalVariable.EXTRA_COMMAND, intent.getExtras().getInt(GlobalVariable.EXTRA_COMMAND));
            i.putExtra(GlobalVariable.EXTRA_EMAIL, intent.getExtras().getString(GlobalVariable.EXTRA_EMAIL));
            i.putExtra(GlobalVariable.EXTRA_DEVICE_TOKEN, intent.getExtras().getString(GlobalVariable.EXTRA_DEVICE_TOKEN));
            i.putExtra(GlobalVariable.EXTRA_OS, intent.getExtras().getString(GlobalVariable.EXTRA_OS));
            if (intent.getExtras().containsKey(GlobalVariable.EXTRA_MESSAGE)) {
                i.putExtra(GlobalVariable.EXTRA_MESSAGE, intent.getExtras().getString(GlobalVariable.EXTRA_MESSAGE));
            }
            if (intent.getExtras().containsKey(GlobalVariable.EXTRA_TITLE)) {
                i.putExtra(GlobalVariable.EXTRA_TITLE, intent.getExtras().getString(GlobalVariable.EXTRA_TITLE));
            }
            if (intent.getExtras().containsKey(GlobalVariable.EXTRA_TIMESTAMP)) {
                i.putExtra(GlobalVariable.EXTRA_TIMESTAMP, intent.getExtras().getString(GlobalVariable.EXTRA_TIMESTAMP));

            }
            startWakefulService(context, i);
        }
    }

    /**
     * The alarm fires 10 minutes before start milliseconds from now on the elapsed-realtime clock.
     * For start 3,600,000 it fires after 3,000,000 ms, which is 50 minutes, and a start under
     * 600,000 gives a trigger time already passed. A nonzero repeat recurs every repeat ms, while
     * zero fires once.
     */
    public void setAlarm(Context context, String timerType, String email, int command, String os, String deviceToken,
            long repeat, long start, String message) {
        CommonUtils.LogI("Alarm", "set alarm");
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, MDMNoticeAlarmReceiver.class);
        intent.putExtra(GlobalVariable.EXTRA_EMAIL, email);
        intent.putExtra(GlobalVariable.EXTRA_COMMAND, command);
        intent.putExtra(GlobalVariable.EXTRA_OS, os);
        intent.putExtra(GlobalVariable.EXTRA_DEVICE_TOKEN, deviceToken);
        intent.putExtra(GlobalVariable.EXTRA_MESSAGE, message);
        // The timestamp is that same trigger time, as a decimal string of elapsed-realtime
        // milliseconds.
        intent.putExtra(GlobalVariable.EXTRA_TIMESTAMP, String.valueOf(SystemClock.elapsedRealtime()+start-10*60*1000));
        // The request code is unique per device token, so one notice alarm exists per token. With
        // FLAG_UPDATE_CURRENT, an existing PendingIntent for that token takes the new extras.
        alarmIntent = PendingIntent.getBroadcast(context, ("notice" + deviceToken).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        CommonUtils.LogI("Alarm setup", "alarm id: " +(deviceToken+timerType).hashCode());

        if (repeat != 0) {
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() +
                    start-10*60*1000, repeat, alarmIntent);
        } else {
            CommonUtils.LogI("Alarm", "alarm not repeat");
            CommonUtils.LogI("Alarm", "time to start: " + start);
            CommonUtils.LogI("Alarm", "time now: " + SystemClock.elapsedRealtime());
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() +
                    start-10*60*1000, alarmIntent);
        }
    }

    /**
     * Rebuilds a PendingIntent with the same request code and target class; PendingIntent matching
     * ignores extras, so it matches the one setAlarm made for this token. AlarmManager.cancel then
     * removes any alarm holding a matching intent.
     */
    public void cancelAlarm(Context context, String deviceToken) {
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, MDMNoticeAlarmReceiver.class);
        PendingIntent tPendingIntent = PendingIntent.getBroadcast(context, ("notice" + deviceToken).hashCode(), intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        CommonUtils.LogI("Alarm", "cancel notice Alarm");
        CommonUtils.LogI("Alarm cancel", "alarm id: " +("notice" + deviceToken).hashCode());
        if (alarmMgr != null) {
            alarmMgr.cancel(tPendingIntent);
        }
    }




}
