package lantefen.com.parentmdm.util;

import android.app.ActivityManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.mdm.AppEntry;
import lantefen.com.parentmdm.mdm.AppSelectedCallBack;
import lantefen.com.parentmdm.mdm.DeviceEntry;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared by the activities, fragments and services.
 */
public class CommonUtils {

    /**
     * The confirmation dialog last shown by mdmSchoolTimeCheck, so an activity can dismiss it when
     * it pauses.
     */
    public static AlertDialog schoolTimeCheckDialog;

    /**
     * Told the outcome of mdmSchoolTimeCheck. Serializable so it can travel in fragment arguments.
     */
    public interface SchoolTimeCallBack extends Serializable {
        public void onOk(Object commandObject);
        public void onNotOk();
        public boolean isRetry();
    }

    /**
     * A command waiting for confirmation; type names what to do ("profile", "mul_lock",
     * "mul_lock_fav_left", "mul_lock_fav_timer", "unlock").
     */
    public static class CommandObject {
        public String type;
        public String email;
        public DeviceEntry currentDevice;
        public HashMap<String, String> profileActionList;
        public boolean reApply;
        public ArrayList<String> appList;
        public String startTime;
        public String endTime;
        public String weekdays;
        public AppSelectedCallBack cb;
        public AppEntry item;

        /**
         * Keeps profileActionList itself, not a copy.
         */
        public CommandObject(boolean reApply, HashMap<String, String> profileActionList, String email, DeviceEntry currentDevice, String type) {
            this.reApply = reApply;
            this.profileActionList = profileActionList;
            this.email = email;
            this.currentDevice = currentDevice;
            this.type = type;
        }

        public CommandObject(ArrayList<String> appList, String email, DeviceEntry currentDevice, String type) {
            this.appList = appList;
            this.email = email;
            this.currentDevice = currentDevice;
            this.type = type;
        }
    }

    public static void LogI(String tag, String msg) {
        if (Constants.logging)
            Log.i(String.valueOf(tag), String.valueOf(msg));
    }

    public static void LogE(String tag, String msg) {
        if (Constants.logging)
            Log.e(String.valueOf(tag), String.valueOf(msg));
    }

    public static void LogD(String tag, String msg) {
        if (Constants.logging)
            Log.d(String.valueOf(tag), String.valueOf(msg));
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, 32 characters.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(s.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A random UUID made on the first call and kept in the preferences, so it stays the same for
     * the install.
     */
    public static String getUUID(Context context) {
        PreferencesUtils prefs = new PreferencesUtils(context);
        String uuid = prefs.getStringForKey("UUID", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.setStringForKey("UUID", uuid);
        }
        return uuid;
    }

    public static boolean isServiceRunning(String serviceClassName) {
        ActivityManager manager = (ActivityManager) MyApp.get().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClassName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * The s2 (Android) endpoint of an s1 URL, e.g. ".../s1/index.php" gives ".../s2/index.php".
     */
    public static String getS2APIURL(String url) {
        return url.replace(Constants.EST_URL, Constants.ESP_URL);
    }

    /**
     * Compares dotted versions part by part ("9.3" equals "9.3.0"); returns -1, 0 or 1. Missing or
     * non-numeric parts count as 0.
     */
    public static int versionCompare(String v1, String v2) {
        String[] a = (v1 == null) ? new String[0] : v1.split("\\.");
        String[] b = (v2 == null) ? new String[0] : v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = (i < a.length) ? versionPart(a[i]) : 0;
            int y = (i < b.length) ? versionPart(b[i]) : 0;
            if (x != y) {
                return (x < y) ? -1 : 1;
            }
        }
        return 0;
    }

    private static int versionPart(String part) {
        try {
            return Integer.parseInt(part.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 24-hour time as 12-hour text, e.g. 18, 0 gives "06 : 00 pm" and 0, 5 gives "12 : 05 am".
     */
    public static String getAmPmText(int hour, int minute) {
        int h = (hour % 12 == 0) ? 12 : hour % 12;
        return String.format(Locale.ENGLISH, "%02d : %02d %s", h, minute, (hour < 12) ? "am" : "pm");
    }

    /**
     * True when the end time is later on the same day than the start time.
     */
    public static boolean timeOk(int startHour, int startMinute, int endHour, int endMinute) {
        return endHour * 60 + endMinute > startHour * 60 + startMinute;
    }

    /**
     * Asks the parent to confirm command c for the named device; OK calls cb.onOk(c), cancel calls
     * cb.onNotOk(). A retry (cb.isRetry()) goes straight to cb.onOk(c). For "BLOCK_APP" the message
     * map holds "BLOCK_NUM" and "TOTAL_NUM".
     */
    public static void mdmSchoolTimeCheck(final SchoolTimeCallBack cb, Activity activity, final CommandObject c, String os,
                                          String deviceName, HashMap<String, String> message, String type, boolean cancelable) {
        if (cb.isRetry()) {
            cb.onOk(c);
            return;
        }
        String text;
        if ("BLOCK_APP".equals(type) && message != null) {
            text = activity.getString(R.string.confirm_block_app, message.get("BLOCK_NUM"), message.get("TOTAL_NUM"), deviceName);
        } else {
            text = activity.getString(R.string.confirm_send_cmd, deviceName);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.confirm);
        builder.setMessage(text);
        builder.setCancelable(cancelable);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cb.onOk(c);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cb.onNotOk();
            }
        });
        schoolTimeCheckDialog = builder.create();
        schoolTimeCheckDialog.show();
    }
}
