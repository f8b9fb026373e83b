package lantefen.com.parentmdm.mdm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

import lantefen.com.parentmdm.util.CommonUtils;

import java.util.Calendar;

/**
 * Wakes the device at the scheduled time and forwards the alarm to MDMCommandService under a wake
 * lock.
 */
public class MDMNoticeAlarmReceiver extends WakefulBroadcastReceiver {
    AlarmManager alarmMgr;
    private PendingIntent alarmIntent;

    public MDMNoticeAlarmReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        CommonUtils.LogI("alarm", "receive");
        // Only intents carrying "extra_cmd" are forwarded. Only the extras copied here reach the
        // service, so the others it reads (udid, platform, retry, timer type) arrive as null or 0.
        if (intent.getExtras().containsKey("extra_cmd")) {
            Intent i = new Intent(context, MDMCommandService.class);
            i.putExtra("extra_cmd", intent.getExtras().getInt("extra_cmd"));
            i.putExtra("extra_email", intent.getExtras().getString("extra_email"));
            i.putExtra("extra_token", intent.getExtras().getString("extra_token"));
            i.putExtra("extra_os", intent.getExtras().getString("extra_os"));
            if (intent.getExtras().containsKey("extra_message")) {
                i.putExtra("extra_message", intent.getExtras().getString("extra_message"));
            }
            if (intent.getExtras().containsKey("extra_title")) {
                i.putExtra("extra_title", intent.getExtras().getString("extra_title"));
            }
            if (intent.getExtras().containsKey("extra_timestamp")) {
                i.putExtra("extra_timestamp", intent.getExtras().getString("extra_timestamp"));

            }
            startWakefulService(context, i);
        }
    }

    /**
     * Fires 10 minutes before start. For example, start = 3,600,000 ms fires at now + 3,000,000 ms
     * (50 min). A start under 600,000 ms lies in the past, so AlarmManager delivers it at once.
     * timerType is used only in the log. A repeat of 0 gives a one-shot alarm.
     */
    public void setAlarm(Context context, String timerType, String email, int command, String os, String deviceToken,
            long repeat, long start, String message) {
        CommonUtils.LogI("Alarm", "set alarm");
        alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, MDMNoticeAlarmReceiver.class);
        intent.putExtra("extra_email", email);
        intent.putExtra("extra_cmd", command);
        intent.putExtra("extra_os", os);
        intent.putExtra("extra_token", deviceToken);
        intent.putExtra("extra_message", message);
        intent.putExtra("extra_timestamp", String.valueOf(SystemClock.elapsedRealtime()+start-10*60*1000));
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
     * The match uses the same request code and target class as setAlarm. Extras do not take part
     * in PendingIntent matching.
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
