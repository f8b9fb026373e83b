package lantefen.com.parentmdm.mdm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.util.CommonUtils;
import lantefen.com.parentmdm.util.HelpService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.nostra13.universalimageloader.core.ImageLoader;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONObject;

/**
 * Screen for managing one child device: timed locks, profile installs, favourite apps and status
 * polling.
 */
public class MDM extends FragmentActivity implements DeviceSelectedListener,
        ViewPager.OnPageChangeListener, CommonUtils.SchoolTimeCallBack, MyApp.HelpButtonCallback,
        OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    private LruCache<String, Bitmap> mMemoryCache;

    boolean polling = false;
    private ArrayList<ImageView> imageViewList;
    private TextView startTime, endTime;
    private ProgressDialog pDialog;
    private ArrayList<AppEntry> currentDeviceAppList;
    private ArrayList<AppEntry> currentDeviceFavAppList;
    private ArrayList<AsyncTask> profileTaskList;
    private HashMap<String, LauncherPagerAdapter> pagerAdapterHashMap;
    private HashMap<String, LauncherPagerAdapter> favPagerAdapterHashMap;
    private ArrayList<AlertDialog> alertDialogs;
    Set<String> allowedAppList;
    Runnable closeCMD;
    private DeviceEntry currentDevice;
    Handler receivedHandler;
    private AppEntry tiemrSingleApp;

    /**
     * True while a queued profile task is running. It goes false only once the queue drains.
     */
    private boolean profileTasking = false;

    public void timerLock(final DeviceEntry d, int startHour, int startMinute, int endHour, int endMinute) {
        Calendar c = Calendar.getInstance();
        Calendar cStart = Calendar.getInstance();
        Calendar cEnd = Calendar.getInstance();
        cStart.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE),
                startHour, startMinute);
        cEnd.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE),
                endHour, endMinute);
        // startMilli and endMilli are delays from now in milliseconds, not wall-clock times.
        long startMilli, endMilli;
        // A start time already past today is scheduled for tomorrow (one day in milliseconds)
        if (cStart.getTimeInMillis() < c.getTimeInMillis()) {
            // Offsets are measured from now. At 22:00 with a 21:00 start, cStart is 3600000 ms
            // behind, so startMilli = 86400000 - 3600000 = 82800000, which is 23 hours from now.
            startMilli = 86400000L - (c.getTimeInMillis() - cStart.getTimeInMillis());
            // The end offset is the start offset plus the same-day gap between end and start. A
            // 21:00 to 23:00 lock adds 7200000 ms.
            endMilli = startMilli + (cEnd.getTimeInMillis() - cStart.getTimeInMillis());
        } else {
            startMilli = cStart.getTimeInMillis() - c.getTimeInMillis();
            endMilli = startMilli + (cEnd.getTimeInMillis() - cStart.getTimeInMillis());
        }
        ArrayList<String> appPackageList = new ArrayList<String>();
        // currentDeviceFavAppList must be non-null here. Its package names form the lock list.
        for (AppEntry a : currentDeviceFavAppList) {
            appPackageList.add(a.getPackageName());
        }

        // The chosen times are stored per device before the branch, so every device OS keeps them.
        MyApp.get().getMDPreference().setDeviceTimerStartHour(d.getDeviceId(), startHour);
        MyApp.get().getMDPreference().setDeviceTimerStartMinute(d.getDeviceId(), startMinute);
        MyApp.get().getMDPreference().setDeviceTimerEndHour(d.getDeviceId(), endHour);
        MyApp.get().getMDPreference().setDeviceTimerEndMinute(d.getDeviceId(), endMinute);

        CommonUtils.LogI("Timer", "currentDevice.getDeviceOS(): " + currentDevice.getDeviceOS());
        String email = MyApp.get().getMDPreference().getParentEmail();
        CommonUtils.LogI("email check", "email in command object: " + email);
        if (currentDevice.getDeviceOS().equalsIgnoreCase("Android")) {
            cStart.getTimeInMillis();
            cEnd.getTimeInMillis();
            final ArrayList<String> appPackageListFinal = appPackageList;
            AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                    // Both calls run on the background thread. Status polling starts only after
                    // they return.
                    onNextCommand(currentDevice);
                    lockMultipleApp(currentDevice, email, appPackageListFinal, true, 1, "", "", "");
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    pollingDeviceStatus();
                }
            };
            t.execute();
        } else {

            CommonUtils.LogI("Timer", "email: " + email);
            // The times are zero-padded in 24-hour form, so 7 and 5 become "07:05".
            final String startTime = String.format("%02d:%02d", startHour, startMinute);
            final String endTime = String.format("%02d:%02d", endHour, endMinute);
            CommonUtils.LogI("MDM MDMCommandService", "d: " + d);
            CommonUtils.LogI("MDM MDMCommandService", "EXTRA_OS: " + d.getDeviceOS());
            CommonUtils.LogI("MDM MDMCommandService", "EXTRA_DEVICE_PLATFORM: " + d.getDevicePlatform());
            CommonUtils.LogI("MDM MDMCommandService", "EXTRA_DEVICE_TOKEN: " + d.getDeviceOS());
            CommonUtils.LogI("MDM MDMCommandService", "EXTRA_EMAIL: " + email);
            CommonUtils.LogI("MDM MDMCommandService", "EXTRA_UDID: " + d.getDeviceToken());
            CommonUtils.LogI("MDM MDMCommandService", "EXTRA_DEVICE_APP_LIST: " + appPackageList);
            // tiemrSingleApp must be set on this path. It is dereferenced here, and its package
            // goes into the iOS start alarm.
            CommonUtils.LogI("MDM MDMCommandService", "tiemrSingleApp: " + tiemrSingleApp.getPackageName());


            MDMAlarmReceiver alarmReceiver = new MDMAlarmReceiver();
            // Only iOS gets a start alarm. The end and notice alarms are set for every device that
            // is not Android.
            if (currentDevice.getDeviceOS().equalsIgnoreCase("ios")) {
                alarmReceiver.setAlarm(
                        this,
                        d.getDeviceId(), "local_start", email, 0,
                        d.getDeviceOS(), d.getDevicePlatform(), d.getDeviceToken(),
                        1L, 0, startMilli, tiemrSingleApp.getPackageName());
            }

            alarmReceiver.setAlarm(this,
                    d.getDeviceId(), "local_end", email, 1,
                    d.getDeviceOS(), d.getDevicePlatform(), d.getDeviceToken(),
                    1L, 0, endMilli, null);
            // The notice alarm fires at the same offset as the start and carries the lock message
            // text.
            alarmReceiver.setAlarm(this,
                    d.getDeviceId(), "local_notice", email, 2,
                    d.getDeviceOS(), d.getDevicePlatform(), d.getDeviceToken(),
                    1L, 0, startMilli, getResources().getString(R.string.timer_lock_msg));

            new AsyncTask<Void, Void, JSONObject>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected JSONObject doInBackground(
                        Void... params) {
                    HashMap<String, String> jsonParams = new HashMap<String, String>();
                    jsonParams.put("requestType", "pushMessage");
                    jsonParams.put("commandDetail", "pushMessage");
                    jsonParams.put("deviceToken", d.getDeviceToken());
                    jsonParams.put("userid", email);
                    jsonParams.put("appid", "md");
                    jsonParams.put("title", "Message from MommyDaddy");
                    jsonParams.put("message", "Your Device will be locked from " + startTime + " to " + endTime);
                    JSONObject response = null;
                    try {
                        // The stored platform URL is the default api. Android swaps in the S2 URL
                        // and sends osType "4", mac sends "3", and any other OS sends "1". If this
                        // step throws, the request is still sent with the params already set.
                        String apiURL = MyApp.get().getMDPreference().getDevicePlatform(d.getDeviceId());
                        jsonParams.put("api", apiURL);
                        if (d.getDeviceOS().equals("Android")) {
                            jsonParams.put("api", CommonUtils.getS2APIURL(apiURL));
                            jsonParams.put("osType", "4");

                        } else if (d.getDeviceOS().equalsIgnoreCase("mac")) {
                            jsonParams.put("osType", "3");
                        } else {
                            jsonParams.put("osType", "1");

                        }
                    } catch (Exception e) {
                        CommonUtils.LogI("exception", "error: " + e);
                    }
                    response = callAPI(null, jsonParams, null, email);
                    return response;
                }

                @Override
                protected void onPostExecute(JSONObject jsonObject) {
                    pollingDeviceStatus();

                }
            }.execute();
        }
    }


    public void applyProfileSetting(final MDMProfile pf, final String email, final DeviceEntry d, final boolean reApply) {
        if (profileTaskList == null) profileTaskList = new ArrayList<AsyncTask>();
        AsyncTask<Object, Void, JSONObject> applyProfileTask = new AsyncTask<Object, Void, JSONObject>() {

            @Override
            protected JSONObject doInBackground(
                    Object... params) {
                String action;
                if (pf.installed) {
                }

                pf.sendCommand();
                // The stored flag for this profile picks the action. With reApply false the state
                // toggles: stored on sends RemoveProfile and stores off, and stored off sends
                // InstallProfile and stores on. With reApply true the current state is sent again
                // and the stored flag does not change. The flag is written before the request is
                // sent, whatever the response.
                if (MyApp.get().getMDPreference().getDeviceProfile(currentDevice.getDeviceId(), pf.profileName)) {
                    boolean profileValue = reApply;
                    if (reApply) {
                        action = "InstallProfile";
                        profileValue = true;
                    } else {
                        action = "RemoveProfile";
                        profileValue = false;
                    }
                    MyApp.get().getMDPreference().setDeviceProfile(currentDevice.getDeviceId(), pf.profileName, profileValue);
                } else {
                    boolean profileValue = reApply;
                    if (reApply) {
                        action = "RemoveProfile";
                        profileValue = false;
                    } else {
                        action = "InstallProfile";
                        profileValue = true;
                    }
                    MyApp.get().getMDPreference().setDeviceProfile(currentDevice.getDeviceId(), pf.profileName, profileValue);
                }

                Log.d("Profile", pf.profileName + " " + action);
                HashMap<String, String> jsonParams = new HashMap<String, String>();
                jsonParams.put("requestType", "sendCMD");
                jsonParams.put("deviceToken", d.getDeviceToken());
                jsonParams.put("userid", email);
                jsonParams.put("appid", "md");
                jsonParams.put("commandDetail", action);
                // The profile id travels in the extra map, not in the main request params.
                HashMap<String, String> extra = new HashMap<>();
                extra.put("pid", pf.pid);
                Log.d("Update profile", jsonParams.toString());
                JSONObject response = null;
                try {
                    String apiURL = MyApp.get().getMDPreference().getDevicePlatform(d.getDeviceId());
                    jsonParams.put("api", apiURL);
                    if (d.getDeviceOS().equals("Android")) {
                        jsonParams.put("api", CommonUtils.getS2APIURL(apiURL));
                        jsonParams.put("osType", "4");

                    } else if (d.getDeviceOS().equalsIgnoreCase("mac")) {
                        jsonParams.put("osType", "3");
                    } else {
                        jsonParams.put("osType", "1");

                    }
                } catch (Exception e) {
                    CommonUtils.LogI("Exception at MDM making JSON", "" + e.toString());
                }

                response = callAPI(null, jsonParams, extra, email);
                return response;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                onSend(d);
                pollingDeviceStatus();
                // The button refresh is skipped while the activity is finishing. Queue handling
                // below still runs.
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("MDM", "Update profile button");
                            Log.d("MDM", "ImageView list " + ControlFragment.imageViewList.size());
                            // Every view in this list must carry an MDMProfile tag. A profile
                            // stored as on shows the disable image, so the button offers the
                            // opposite action.
                            for (ImageView view : ControlFragment.imageViewList) {
                                if (MyApp.get().getMDPreference().getDeviceProfile(currentDevice.getDeviceId()
                                        , ((MDMProfile) view.getTag()).profileName))
                                    view.setImageResource(R.drawable.b_control_disable);
                                else {
                                    view.setImageResource(R.drawable.b_control_enable);
                                }
                            }
                        }
                    });
                }
                // Run the next queued profile task, if any
                if (profileTaskList != null) {
                    // The head of the list is always the task that has just finished, because only
                    // the head is ever executed.
                    profileTaskList.remove(0);
                    if (profileTaskList.size() > 0) {
                        profileTaskList.get(0).execute();
                    } else {
                        profileTasking = false;
                    }
                }
            }
        };
        // Profile tasks run one at a time. The first one queued starts at once, and each later one
        // is started from the previous task's onPostExecute.
        profileTaskList.add(applyProfileTask);
        if (!profileTasking) {
            profileTaskList.get(0).execute();
            profileTasking = true;
        }
    }


    @SuppressWarnings("deprecation")
    public void setPolicyButtonBackaground(boolean value, TextView paramView) {
        Drawable onPolicy = getResources().getDrawable(R.drawable.b_enable);
        Drawable offPolicy = getResources().getDrawable(R.drawable.b_disable);
        if (value == true) {
            // setBackground needs API 16. Older releases fall back to setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16) {
                paramView.setBackground(onPolicy);
            } else {
                paramView.setBackgroundDrawable(onPolicy);
            }
        } else {
            if (Build.VERSION.SDK_INT >= 16) {
                paramView.setBackground(offPolicy);
            } else {
                paramView.setBackgroundDrawable(offPolicy);
            }
        }
    }


    @Override
    protected void onResume() {
        MyApp.get().setCurrentActivity(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        CommonUtils.LogE("MDM", "onPause");
        polling = false;
        // Any error while dismissing dialogs is ignored so the rest of the teardown still runs.
        try {
            if (CommonUtils.schoolTimeCheckDialog != null) {
                if (CommonUtils.schoolTimeCheckDialog.isShowing()) {
                    CommonUtils.schoolTimeCheckDialog.dismiss();
                }
            }
            for (AlertDialog a : alertDialogs) {
                if (a != null && a.isShowing()) {
                    a.dismiss();
                }
            }
        } catch (Exception exp) {

        }

        // A copy of the set is stored, not the live set.
        if (allowedAppList != null) {
            MyApp.get().getMDPreference().setDeviceSelectedAppList(currentDevice.getDeviceId(),
                    new HashSet<String>(allowedAppList));
        }


        // favPagerAdapterHashMap and pagerAdapterHashMap must be non-null by the time the activity
        // pauses.
        for (LauncherPagerAdapter adapter : favPagerAdapterHashMap.values()
                ) {
            adapter.removeCallback();
        }
        for (LauncherPagerAdapter adapter : pagerAdapterHashMap.values()
                ) {
            adapter.removeCallback();
        }

        try {
            Class cls = Class.forName("lantefen.com.parentmdm.mdm.MDM$36");
            for (int i = 0; i < cls.getMethods().length; i++) {
                Log.i("MDM", cls.getMethods()[i].toString());
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (currentDeviceFavAppList != null)
            writeFavAppList(currentDevice);
        Log.d("MDM", "onpause after fav list");

        if (pDialog != null) {
            pDialog.dismiss();
        }
        Log.d("MDM", "Stop help service");
        // Drops any pending closeCMD so it cannot fire after the activity leaves.
        if (receivedHandler != null && closeCMD != null)
            receivedHandler.removeCallbacks(closeCMD);
        closeLoading();
        stopService(new Intent(this, HelpService.class));
        ImageLoader.getInstance().stop();
        Log.d("MDM", "before super.onPause()");
        super.onPause();
        Log.d("MDM", "super.onPause()");
        // Pausing always ends this activity. onDestroy then writes the favourites a second time.
        finish();
    }


    /**
     * Prefix for each device's favourite-list file. The device token is appended.
     */
    private String FILENAME_FAV = "fav_app_list_";

    private void writeFavAppList(final DeviceEntry d) {
        try {

            // There is one file per device token, and MODE_PRIVATE replaces any earlier contents.
            // AppEntry must be serializable for writeObject to succeed.
            FileOutputStream fos = openFileOutput((FILENAME_FAV + d.getDeviceToken()), Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            Log.d("write fav list", "size " + currentDeviceAppList.size());
            oos.writeObject(currentDeviceFavAppList);
            oos.close();
            Log.d("write fav", "success" + (FILENAME_FAV + d.getDeviceToken()));
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtils.LogE("write fav", "error: " + e.toString());
        }
    }


    AsyncTask initLoad;

    @Override
    protected void onDestroy() {
        CommonUtils.LogE("MDM", "onDestroy");
        if (currentDeviceFavAppList != null)
            writeFavAppList(currentDevice);
        if (initLoad != null) {
            // Cancelling with true also interrupts the task if it is running.
            initLoad.cancel(true);
        }
        super.onDestroy();
        Log.d("MDM", "super.onDestroy");
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        // The first bitmap stored under a key is kept, and later puts for that key are ignored.
        // mMemoryCache must be created before this is called.
        if (getBitmapFromCache(key) == null) {
            mMemoryCache.put(key, bitmap);
            MyApp.get();
        }
    }

    public Bitmap getBitmapFromCache(String key) {
        return mMemoryCache.get(key);
    }

    private static String calculateRFC2104HMAC(String data, String key)
            throws java.security.SignatureException {
        // Returns the HMAC-SHA1 of data as hex. Key and data bytes use the platform default
        // charset. Any failure is rethrown as SignatureException.
        try {
            // Get an hmac_sha1 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");

            // Get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            // Compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(data.getBytes());

            // Convert raw bytes to Hex
            String result = bytesToHex(rawHmac);
            return result;
        } catch (Exception e) {
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
        }
    }

    private static String getHMAC(String publicKey, String privateKey, String timestamp) {
        // The message is the public key followed directly by the timestamp, with no separator.
        String hashRaw = publicKey + timestamp;
        Log.d("hashRaw", hashRaw);
        String hashEncrypted = null;
        try {
            hashEncrypted = calculateRFC2104HMAC(hashRaw, privateKey);
            hashEncrypted = hashEncrypted.toLowerCase();
            Log.d("hash_Encrypted", hashEncrypted);
        } catch (SignatureException e) {
            e.printStackTrace();
        }
        // The hex is lower-cased. The result is null if signing failed.
        return hashEncrypted;
    }

}
