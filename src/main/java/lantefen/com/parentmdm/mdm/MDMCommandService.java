/*
 * Receives scheduled parental-control intents, turns each into a request to the MDM server through
 * MDM.callAPI, and later checks whether the device carried it out. onHandleIntent copies the
 * intent's extras into instance fields and picks lockMultipleApp, sendMDMCommand or
 * sendNotificationToDevice by OS and command. The lock and unlock senders copy those fields into
 * locals and schedule checkIfOk on the static single-thread worker. checkIfOk asks the server for
 * device status and posts a success, retry or failure notification. On failure with fewer than
 * five retries, it also sets another alarm through MDMAlarmReceiver.
 */
package lantefen.com.parentmdm.mdm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import lantefen.com.parentmdm.GlobalVariable;
import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one scheduled parental command per intent: 0 locks apps, 1 unlocks and 2 pushes a message.
 * The device's result is checked later on the shared worker thread. The instance fields hold the
 * values of the most recently handled intent, so each check is given its own intent's values.
 */
public class MDMCommandService extends IntentService {

    private NotificationManager mNotificationManager;
    /**
     * Every notification posted by sendNotification uses this id, so each new one replaces the one
     * shown before it.
     */
    public static final int NOTIFICATION_ID = 1;
    private static String userLoggedInString = "0";
    private static boolean appEnabled = true;
    /**
     * Static and single-threaded, so delayed result checks from every intent share one thread and
     * run one at a time, each after its own delay.
     */
    private static final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor();
    private boolean needUpdate = false;

    /**
     * Sent as the appid parameter on every request built here, including the status query in
     * checkIfOk.
     */
    public static final String MD_APPID = "md";
    private static String JSON_SUCCESS;

    /**
     * Only the Android lock path assigns appList. On other paths it keeps the value from an
     * earlier intent handled by this instance, or null.
     */
    ArrayList<String> appList = null;
    int command;
    String os;
    String deviceToken;
    String devicePlatform;
    /**
     * Only the iOS lock path assigns app, so other paths see an earlier value or null.
     */
    String app = null;
    String email;
    String deviceId;
    String alarmType;
    /**
     * Retry count carried by the intent; checkIfOk compares it with 5 to choose between another
     * alarm and a failure notice.
     */
    int noOfRetry = 0;

    public MDMCommandService() {
        super("MDMCommandService");
        CommonUtils.LogI("alarm", "MDMCommandService");
    }

    /**
     * IntentService calls this on its worker thread for one intent at a time, so the fields hold a
     * single intent's values until the next call overwrites them.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

            command = intent.getExtras().getInt(GlobalVariable.EXTRA_COMMAND);
            os = intent.getExtras().getString(GlobalVariable.EXTRA_OS);
            deviceToken = intent.getExtras().getString(GlobalVariable.EXTRA_DEVICE_TOKEN);
            devicePlatform = intent.getExtras().getString(GlobalVariable.EXTRA_DEVICE_PLATFORM);
            email = intent.getExtras().getString(GlobalVariable.EXTRA_EMAIL);
            deviceId = intent.getExtras().getString(GlobalVariable.EXTRA_UDID);
            alarmType = intent.getExtras().getString(GlobalVariable.EXTRA_TIMER_TYPE);
            // A missing retry extra reads as 0 from Bundle.getInt, so a first run starts the count
            // at zero.
            noOfRetry = intent.getExtras().getInt(GlobalVariable.EXTRA_RETRY);

            CommonUtils.LogI("alarm MDMCommandService", "EXTRA_COMMAND: " + command);
            CommonUtils.LogI("alarm MDMCommandService", "EXTRA_OS: " + os);
            CommonUtils.LogI("alarm MDMCommandService", "EXTRA_DEVICE_TOKEN: " + deviceToken);
            CommonUtils.LogI("alarm MDMCommandService", "EXTRA_EMAIL: " + email);
            CommonUtils.LogI("alarm MDMCommandService", "EXTRA_UDID: " + deviceId);
            CommonUtils.LogI("alarm MDMCommandService", "EXTRA_TIMER_TYPE: " + alarmType);
            CommonUtils.LogI("alarm MDMCommandService", "EXTRA_RETRY: " + noOfRetry);
            CommonUtils.LogI("alarm MDMCommandService", "EXTRA_RETRY: " + noOfRetry);

            // Applies the language saved in preferences before any command is sent.
            MyApp.get().changeLanguage(MyApp.get().getMDPreference().getLang());

            // A null OS, an OS other than Android or iOS (compared ignoring case), or a command
            // outside 0 to 2 sends nothing.
            if (os != null) {
                if (os.equalsIgnoreCase("Android")) {
                    // On Android, command 0 locks a whole list of packages in one request, while
                    // on iOS it locks the single app named by EXTRA_DEVICE_APP.
                    if (command == 0) {
                        appList = intent.getExtras().getStringArrayList(GlobalVariable.EXTRA_DEVICE_APP_LIST);
                        lockMultipleApp(deviceToken, os, email, appList);
                    } else if (command == 1) {
                        sendMDMCommand(deviceToken, os, command, email);
                    } else if (command == 2) {
                        String msg = intent.getExtras().getString(GlobalVariable.EXTRA_MESSAGE);
                        String title = intent.getExtras().getString(GlobalVariable.EXTRA_TITLE);
                        String timeStamp= intent.getExtras().getString(GlobalVariable.EXTRA_TIMESTAMP);

                        sendNotificationToDevice(deviceToken, os, title, msg, email);
                    }
                } else if (os.equalsIgnoreCase("iOS")) {
                    if (command == 0) {
                        app = intent.getExtras().getString(GlobalVariable.EXTRA_DEVICE_APP);
                        CommonUtils.LogI("alarm MDMCommandService", "app: "+app);
                        sendMDMCommand(deviceToken, os, command, email);
                    } else if (command == 1) {
                        sendMDMCommand(deviceToken, os, command, email);
                    } else if (command == 2) {
                        String msg = intent.getExtras().getString(GlobalVariable.EXTRA_MESSAGE);
                        String title = intent.getExtras().getString(GlobalVariable.EXTRA_TITLE);
                        String timeStamp= intent.getExtras().getString(GlobalVariable.EXTRA_TIMESTAMP);

                        sendNotificationToDevice(deviceToken, os, title, msg, email);
                    }
                }
            }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Builds a sendCMD request for commandType 0 (LockApp) or 1 (UnLockApp); any other value, or
     * an empty email, sends nothing. The OS parameter picks the endpoint, while the copied os
     * value is what checkIfOk later uses for its own endpoint choice.
     */
    private void sendMDMCommand(final String deviceToken, final String OS, final int commandType, final String
            email) {
        // Copies for the delayed check, as a later intent overwrites the fields.
        final String os = this.os, devicePlatform = this.devicePlatform, deviceId = this.deviceId, alarmType = this.alarmType, app = this.app;
        final int command = this.command, noOfRetry = this.noOfRetry;
        final ArrayList<String> appList = this.appList;

        CommonUtils.LogI("alarm MDMCommandService", "sendMDMCommand email: " + email);
        CommonUtils.LogI("alarm MDMCommandService", "sendMDMCommand commandType: " + alarmType);
        CommonUtils.LogI("alarm MDMCommandService", "sendMDMCommand noOfRetry: " + noOfRetry);

        if (!email.equalsIgnoreCase("")) {
            if (commandType == 0) {
                HashMap<String, String> jsonParams = new HashMap<>();
                jsonParams.put("requestType", "sendCMD");
                jsonParams.put("commandDetail", "LockApp");
                jsonParams.put("deviceToken", deviceToken);
                jsonParams.put("userid", email);
                jsonParams.put("appid", MD_APPID);

                HashMap<String, String> extra = new HashMap<>();
                extra.put("appId", app);
                extra.put("PayloadIdentifier", "com.lantefen.mdm.lockapp");
                final JSONObject response;
                try {
                    // An OS equal to "Android" (case-sensitive here) gets the Android endpoint
                    // with osType "4", "kiddi" its own endpoint with osType "4", and any other OS,
                    // iOS included, the default endpoint with osType "1". A devicePlatform of
                    // "hkt" in any case swaps the Android or default endpoint for its counterpart
                    // on a second host; null keeps the first.
                    if (OS.equals("Android")) {
                        jsonParams.put("api", "https://www.school-mdm.example/api/3.0/s2/index.php");
                        if (devicePlatform!=null && devicePlatform.equalsIgnoreCase("hkt")) {
                            jsonParams.put("api", "https://mdm.partner-edu.example/api/3.0/s2/index.php");
                        }

                        jsonParams.put("osType", "4");
                    } else if (OS.equalsIgnoreCase("kiddi")) {
                        jsonParams.put("api", "https://mdm.kids-device.example/api/2.0/index.php");
                        jsonParams.put("osType", "4");
                    } else {
                        jsonParams.put("api", "https://www.school-mdm.example/api/3.0/s1/index.php");
                        if (devicePlatform!=null && devicePlatform.equalsIgnoreCase("hkt")) {
                            jsonParams.put("api", "https://mdm.partner-edu.example/api/3.0/s1/index.php");
                            jsonParams.put("api", "https://mdm.partner-edu.example/api/3.0/s1/index.php");
                        }

                        jsonParams.put("osType", "1");
                    }
                } catch (Exception e) {
                    CommonUtils.LogI("alarm Black MDMCommandService", "error: " + e);
                }
                // callAPI returns the reply directly, and it is held final so the delayed task can
                // read it after this method has returned.
                response = MDM.callAPI(null, jsonParams, extra, email);
                Runnable task = new Runnable() {
                    @Override
                    public void run() {

                        // type 1 makes checkIfOk use the lock success, retry and failure messages.
                        checkIfOk(response, 1, command, os, deviceToken, devicePlatform, email, deviceId, alarmType, noOfRetry, app, appList);

                    }
                };

                // The status is queried 60 seconds after the command is sent, on the shared worker
                // thread.
                worker.schedule(task, 60, TimeUnit.SECONDS);
            } else if (commandType == 1) {
                HashMap<String, String> jsonParams = new HashMap<>();
                jsonParams.put("requestType", "sendCMD");
                jsonParams.put("commandDetail", "UnLockApp");
                jsonParams.put("deviceToken", deviceToken);
                jsonParams.put("userid", email);
                jsonParams.put("appid", MD_APPID);

                HashMap<String, String> extra = new HashMap<>();
                // Unlock reuses the lock payload identifier and adds lock "0"; appId carries the
                // same app field as the lock case.
                extra.put("lock", "0");
                extra.put("appId", app);
                extra.put("PayloadIdentifier", "com.lantefen.mdm.lockapp");

                final JSONObject response;
                try {
                    if (OS.equals("Android")) {
                        jsonParams.put("api", "https://www.school-mdm.example/api/3.0/s2/index.php");
                        if (devicePlatform!=null && devicePlatform.equalsIgnoreCase("hkt")) {
                            jsonParams.put("api", "https://mdm.partner-edu.example/api/3.0/s2/index.php");
                        }
                        jsonParams.put("osType", "4");
                    } else if (OS.equalsIgnoreCase("kiddi")) {
                        jsonParams.put("api", "https://mdm.kids-device.example/api/2.0/index.php");
                        jsonParams.put("osType", "4");
                    } else {
                        jsonParams.put("api", "https://www.school-mdm.example/api/3.0/s1/index.php");
                        if (devicePlatform!=null && devicePlatform.equalsIgnoreCase("hkt")) {
                            jsonParams.put("api", "https://mdm.partner-edu.example/api/3.0/s1/index.php");
                        }
                        jsonParams.put("osType", "1");
                    }
                } catch (Exception e) {
                    CommonUtils.LogI("alarm Black MDMCommandService", "error: " + e);
                }
                response = MDM.callAPI(null, jsonParams, extra, email);
                CommonUtils.LogI("alarm MDMCommandService ESDismissClass", "response: " + response);
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        // type 0 makes checkIfOk switch to the unlock messages.
                        checkIfOk(response, 0, command, os, deviceToken, devicePlatform, email, deviceId, alarmType, noOfRetry, app, appList);
                    }
                };
                worker.schedule(task, 60, TimeUnit.SECONDS);


            }
        }
    }

    /**
     * Posts msg under the app name as an expandable multi-line notification; tapping it opens the
     * MDM activity.
     */
    private void sendNotification(String msg, String url) {
        Intent notificationIntent = new Intent(this, MDM.class);
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg)) // Support multiple lines
                .setContentText(msg).build();

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification,
        // updating it in place.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The tap action is attached to the built Notification directly rather than through the
        // builder.
        builder.contentIntent = contentIntent;

        mNotificationManager.notify(NOTIFICATION_ID, builder);
    }


    /**
     * Sends one LockApp request covering every package in appList, then checks the result after 10
     * seconds rather than the 60 used by sendMDMCommand. The endpoint is set only for Android or
     * kiddi OS values, and no osType is sent.
     */
    private void lockMultipleApp(String deviceToken, String OS, String email, ArrayList<String> appList){
        // Copies for the delayed check, as a later intent overwrites the fields.
        final String os = this.os, devicePlatform = this.devicePlatform, deviceId = this.deviceId, alarmType = this.alarmType;
        final int command = this.command, noOfRetry = this.noOfRetry;

        Log.d("alarm locking MDMCommandService", "locking");

        CommonUtils.LogI("alarm MDMCommandService", "sendMDMCommand email: " + email);
        CommonUtils.LogI("alarm MDMCommandService", "sendMDMCommand commandType: " + alarmType);
        CommonUtils.LogI("alarm MDMCommandService", "sendMDMCommand noOfRetry: " + noOfRetry);

        HashMap<String, String> lockParams = new HashMap<>();
        lockParams.put("userid", email);
        lockParams.put("appid", MD_APPID);
        lockParams.put("requestType", "sendCMD");
        lockParams.put("commandDetail", "LockApp");
        if (OS.equalsIgnoreCase("Android")) {
            lockParams.put("api", "https://www.school-mdm.example/api/3.0/s2/index.php");
            if (devicePlatform!=null && devicePlatform.equalsIgnoreCase("hkt")) {
                lockParams.put("api", "https://mdm.partner-edu.example/api/3.0/s2/index.php");
            }
        } else if(OS.equalsIgnoreCase("kiddi")) {
            lockParams.put("api", "https://mdm.kids-device.example/api/2.0/index.php");
        }
        lockParams.put("deviceToken", deviceToken);
        HashMap<String, String> extra = new HashMap<>();
        extra.put("PayloadIdentifier", "com.lantefen.mdm.lockapp");

        // The flat parameters become the top-level object, and extra gains isMultiple true plus a
        // package array. For appList ["a", "b"] that array is [{"name":"a"},{"name":"b"}]; an
        // empty list gives an empty array.
        JSONObject object = new JSONObject(lockParams);
        JSONObject extraO = new JSONObject(extra);
        try {
            extraO.put("isMultiple", true);
            JSONArray appA = new JSONArray();
            for(int i = 0; i < appList.size() ; i++){
                JSONObject app = new JSONObject();
                app.put("name", appList.get(i));
                appA.put(app);
            }
            extraO.put("package", appA);
            object.put("extra", extraO);
            Log.d("alarm mlock MDMCommandService", object.toString());

        } catch (JSONException e) {
            e.printStackTrace();
            CommonUtils.LogI("alarm sendMDMCommand MDMCommandService", "error:" + e.toString());
        }

        final JSONObject response;
        // Unlike the other calls, the whole request goes in as the first argument with both
        // parameter maps null.
        response = MDM.callAPI(object, null, null, email);
        CommonUtils.LogI("alarm lockMultipleApp MDMCommandService", "response: " + response);
        Runnable task = new Runnable() {
            @Override
            public void run() {

                // A retry of this lock resends the package list, not a single app.
                checkIfOk(response, 1, command, os, deviceToken, devicePlatform, email, deviceId, alarmType, noOfRetry, null, appList);

            }
        };

        worker.schedule(task, 10, TimeUnit.SECONDS);
    }

    /**
     * Pushes a title and message with a pushMessage request; the reply is discarded and no check
     * or retry follows. Endpoint rules match sendMDMCommand without osType, and the hkt switch
     * reads the devicePlatform field set by the current intent.
     */
    private void sendNotificationToDevice(String deviceToken, String os, String title, String msg, String email){
        HashMap<String, String> jsonParams = new HashMap<>();
        jsonParams.put("requestType", "pushMessage");
        jsonParams.put("commandDetail", "pushMessage");
        jsonParams.put("deviceToken", deviceToken);
        jsonParams.put("userid", email);
        jsonParams.put("appid", MD_APPID);
        jsonParams.put("title", title);
        jsonParams.put("message", msg);

        HashMap<String, String> extra = new HashMap<>();

        try {
            if (os.equals("Android")) {
                jsonParams.put("api", "https://www.school-mdm.example/api/3.0/s2/index.php");
                if (devicePlatform!=null && devicePlatform.equalsIgnoreCase("hkt")) {
                    jsonParams.put("api", "https://mdm.partner-edu.example/api/3.0/s2/index.php");
                }
            } else if(os.equalsIgnoreCase("kiddi")) {
                jsonParams.put("api", "https://mdm.kids-device.example/api/2.0/index.php");
            } else {
                jsonParams.put("api", "https://www.school-mdm.example/api/3.0/s1/index.php");
                if (devicePlatform!=null && devicePlatform.equalsIgnoreCase("hkt")) {
                    jsonParams.put("api", "https://mdm.partner-edu.example/api/3.0/s1/index.php");
                }
            }
        } catch (Exception e) {
            CommonUtils.LogI("alarm Black MDMCommandService", "error: " + e);
        }
        MDM.callAPI(null, jsonParams, extra, email);
    }

    /**
     * Success requires two things. The command reply must have responseCode "0". The getBYOD
     * device list must then contain an entry whose device_udid equals deviceId and whose
     * last_command_status is "5". Any exception, including a null response, leaves ok false. The
     * other arguments are the checked intent's values, under the names of the fields they stand for.
     */
    public void checkIfOk(final JSONObject response, final int type, int command, String os, String deviceToken,
            String devicePlatform, String email, String deviceId, String alarmType, int noOfRetry, String app,
            ArrayList<String> appList) {
        // The notification step further down runs even when this block throws, so a failed check
        // still ends in a retry or failure notice.
        boolean ok = false;
        try {


            CommonUtils.LogI("alarm  MDMCommandService", "response from lockapp:" + response);

            // A responseCode other than "0" skips the status query, so ok stays false and the
            // retry path runs.
            if(response.getString("responseCode").equals("0")) {
                HashMap<String, String> jsonParams = new HashMap<>();
                jsonParams.put("userid", email);
                jsonParams.put("appid", MD_APPID);
                jsonParams.put("requestType", "getBYOD");

                // Same endpoint choice as the senders, driven by the os and devicePlatform values
                // of the intent being checked.
                if (os.equals("Android")) {
                    jsonParams.put("api", "https://www.school-mdm.example/api/3.0/s2/index.php");
                    if (devicePlatform!=null && devicePlatform.equalsIgnoreCase("hkt")) {
                        jsonParams.put("api", "https://mdm.partner-edu.example/api/3.0/s2/index.php");
                    }
                } else if(os.equalsIgnoreCase("kiddi")) {
                    jsonParams.put("api", "https://mdm.kids-device.example/api/2.0/index.php");
                } else {
                    jsonParams.put("api", "https://www.school-mdm.example/api/3.0/s1/index.php");
                    if (devicePlatform!=null && devicePlatform.equalsIgnoreCase("hkt")) {
                        jsonParams.put("api", "https://mdm.partner-edu.example/api/3.0/s1/index.php");
                    }
                }
                // This status query runs on the worker thread, after the scheduled delay.
                final JSONObject deviceStatus = MDM.callAPI(null, jsonParams, null, email);
                try {
                    Log.d("alarm MDMCommandService response", deviceStatus.toString());
                    JSONArray ja = deviceStatus.getJSONArray("data");
                    // Stops at the first match. An entry lacking either key throws, which ends the
                    // search with ok still false.
                    for (int i = 0; i < ja.length() ; i++) {
                        if (ja.getJSONObject(i).getString("last_command_status").equals("5") && ja.getJSONObject(i)
                                .getString("device_udid").equals(deviceId)) {
                            ok = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                }


        } catch (Exception e) {
            CommonUtils.LogI("alarm MDMCommandService lockMultipleApp", "e: " + e.toString());
        }



            // Texts for every outcome are built up front; each inserts the stored device name for
            // deviceId, and the retry text also inserts noOfRetry.
            try {
                String success = String.format(getString(R.string.mdm_schedule_lock_success), MyApp.get()
                        .getMDPreference().getDeviceName(deviceId));
                String retry = String.format(getString(R.string.mdm_schedule_lock_retry), MyApp.get()
                        .getMDPreference().getDeviceName(deviceId), noOfRetry);
                String fail = String.format(getString(R.string.mdm_schedule_lock_fail), MyApp.get()
                        .getMDPreference().getDeviceName(deviceId));
                if (type == 0) {
                    success = String.format(getString(R.string.mdm_schedule_unlock_success), MyApp.get().getMDPreference().getDeviceName(deviceId));
                    retry = String.format(getString(R.string.mdm_schedule_unlock_retry), MyApp.get().getMDPreference().getDeviceName(deviceId), noOfRetry);
                    fail = String.format(getString(R.string.mdm_schedule_unlock_fail), MyApp.get().getMDPreference().getDeviceName(deviceId));
                }
                if(ok) {
                    sendNotification(success, "");
                } else {
                    // Counts 0 to 4 post the retry text and set another alarm; 5 or more post the
                    // failure text. For example noOfRetry 4 retries and 5 gives up. The count is
                    // passed on as received.
                    if (noOfRetry < 5) {
                        sendNotification(retry, "");
                        MDMAlarmReceiver mdmAlarmReceiver = new MDMAlarmReceiver();
                        // The last argument is the single app for an iOS lock and the app list
                        // otherwise, matching what onHandleIntent reads for each OS.
                        mdmAlarmReceiver.setAlarm(this, deviceId, alarmType, email, command,
                                os, devicePlatform,
                                deviceToken, 0, noOfRetry, 60000, command == 0 && os.equalsIgnoreCase("iOS") ? app : appList);

                    } else {
                        sendNotification(fail, "");
                    }
                }
                // When the command reply carries reset_passcode, it is saved for deviceId whatever
                // the outcome.
                if (response.has("reset_passcode")) {
                    MyApp.get().getMDPreference().setDevicePassCode(deviceId, response.getString("reset_passcode"));
                }

            } catch (Exception e) {
                e.printStackTrace();
                CommonUtils.LogI("alarm MDMCommandService lockMultipleApp", "e: " + e.toString());

            }
        }

}
