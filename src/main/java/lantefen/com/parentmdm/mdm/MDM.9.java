package lantefen.com.parentmdm.mdm;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.util.CommonUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDM extends FragmentActivity implements DeviceSelectedListener, ViewPager.OnPageChangeListener, CommonUtils.SchoolTimeCallBack, MyApp.HelpButtonCallback, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Shared by all instances. favoPage treats only the value 1 as connected.
     */
    static int deviceConnected = 0;
    private RelativeLayout pagerLayout;
    private HashMap<String, LauncherPagerAdapter> pagerAdapterHashMap;
    private HashMap<String, LauncherPagerAdapter> favPagerAdapterHashMap;
    private DevicePagerAdapter devicePagerAdapter;
    private ArrayList<MDMProfile> pendingProfileList;
    private ImageView okButton;
    private ImageView lockBtn;
    RelativeLayout connectionDisplay;
    private ImageView unlockBtn;
    private ImageView timerAndRefresh;
    private TextView favAppButn;
    private TextView allAppButn;
    private TextView controlIcon;
    private TextView settingsBtn;
    private TextView map;
    private boolean favSelected;
    private boolean allSelected;
    private boolean controlSelected;
    private boolean timerSelected;
    boolean isTimerLocking = false;
    private ImageView currentArrowFavButn;
    private ImageView currentArrowAllButn;
    private ImageView currentControlArrow;
    private RelativeLayout settingLayout;
    private RelativeLayout mapRoot;
    private DeviceEntry currentDevice;
    private String email;
    private TextView startTime;
    private TextView endTime;
    private ArrayList<AppEntry> currentDeviceAppList;
    private ArrayList<AppEntry> currentDeviceFavAppList;
    private HashMap<String, String> profileAction;
    private ProgressDialog pDialog;
    private boolean lockClicked = false;

    Set<String> allowedAppList;
    Set<String> backupAllowedAppList;
    boolean isRetry;
    private boolean unlockedClicked;
    private boolean appClicked = false;

    @Override
    public void onOk(Object commandObject) {
        // Snapshot of the selection taken before any branch below clears or rebuilds
        // allowedAppList.
        backupAllowedAppList = new HashSet<>(allowedAppList);
        final CommonUtils.CommandObject c = (CommonUtils.CommandObject) commandObject;
        CommonUtils.LogI("on ok", "mlock email: " + c.email);
        // Only the timer lock opens the loading view with the true flag.
        if (c.type.equals("mul_lock_fav_timer"))
            openLoading(true);
        else
            openLoading();
        // Dispatches on the command type. An unmatched type only opens the loading view.
        if (c.type.equals("profile")) {
            Log.i("MDMProfile", "multiple" + c.profileActionList.size());
            applyMultipleProfileSettings(c.profileActionList, c.email, c.currentDevice);

        } else if (c.type.equals("mul_lock")
                || c.type.equals("mul_lock_fav_left")) {
            // Click flags are reset so the next lock or app tap starts clean.
            lockClicked = false;
            appClicked = false;
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pDialog = new ProgressDialog(MDM.this, 3);
                            pDialog.setTitle("locking");
                            pDialog.setMessage("locking");
                        }
                    });
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // The set is rebuilt from scratch on every lock, so apps selected earlier
                    // never carry over into this command.
                    allowedAppList.clear();
                    if (favSelected) {
                        // Allow every app except the favourites
                        for (int i = 0; i < currentDeviceAppList.size(); i++) {
                            allowedAppList.add(currentDeviceAppList.get(i).getPackageName());
                        }

                        for (int i = 0; i < currentDeviceFavAppList.size(); i++) {
                            allowedAppList.remove(currentDeviceFavAppList.get(i).getPackageName());
                        }

                        // Only the favourites stay allowed
                        if (c.type.equals("mul_lock_fav_left")) {
                            allowedAppList.clear();
                            for (int i = 0; i < currentDeviceFavAppList.size(); i++) {
                                allowedAppList.add(currentDeviceFavAppList.get(i).getPackageName());
                            }
                        }
                    }
                    // lockMultipleApp takes a list. Copying a HashSet gives no fixed order, so the
                    // order of packages sent is arbitrary.
                    ArrayList<String> appPackageList = new ArrayList<String>();
                    for (String app : allowedAppList) {
                        appPackageList.add(app);
                    }
                    CommonUtils.LogI("", "mlock doingliInBackgroud ");
                    CommonUtils.LogI("", "mlock currentDeviceAppList: " + currentDeviceAppList.toString());
                    CommonUtils.LogI("", "mlock currentDeviceFavAppList: " + currentDeviceFavAppList.toString());

                    // The selection is stored per device id before the lock command is sent.
                    MyApp.get().getMDPreference().setDeviceSelectedAppList(currentDevice.getDeviceId(), allowedAppList);
                    lockMultipleApp(currentDevice, email, appPackageList, false, 0, "", "", "");
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    pDialog.dismiss();
                    // Records that the current lock is a manual one, not a timer lock.
                    setCurrentDeviceNonTimerLock(true);
                    // The adapters are only touched while the activity is still alive. Both
                    // adapter maps are keyed by device token.
                    if (!isFinishing()) {
                        if (allSelected) {
                            pagerAdapterHashMap.get(currentDevice.getDeviceToken()).notifyDataSetChanged();
                            CommonUtils.LogI("Data notifyDataSetChanged", "notifyDataSetChanged");
                        } else if (favSelected) {
                            favPagerAdapterHashMap.get(currentDevice.getDeviceToken()).notifyDataSetChanged();
                            CommonUtils.LogI("Data notifyDataSetChanged", "notifyDataSetChanged");
                        }
                    }
                    // The device is polled again so the view reflects the state after the lock.
                    pollingDeviceStatus();
                }
            }.execute();


        } else if (c.type.equals("unlock")) {
            // Click flags are reset before unlocking, as they are for a lock.
            unlockedClicked = false;
            appClicked = false;
            unlockApp(false);
        } else if (c.type.equals("mul_lock_fav_timer")) {
            lockClicked = false;
            appClicked = false;
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pDialog = new ProgressDialog(MDM.this, 3);
                            pDialog.setTitle("locking");
                            pDialog.setMessage("locking");
                        }
                    });
                }

                @Override
                protected Void doInBackground(Void... params) {

                    ArrayList<String> appPackageList = new ArrayList<String>();
                    for (String app : allowedAppList) {
                        appPackageList.add(app);
                    }
                    CommonUtils.LogI("", "mlock doingliInBackgroud ");
                    CommonUtils.LogI("", "mlock currentDeviceAppList: " + currentDeviceAppList.toString());
                    CommonUtils.LogI("", "mlock currentDeviceFavAppList: " + currentDeviceFavAppList.toString());
                    // The timer lock takes its apps, start and end times and weekdays from the
                    // command object, not from allowedAppList. The true argument marks it as a
                    // timer lock.
                    lockMultipleApp(currentDevice, email, c.appList, true, 0, c.startTime, c.endTime, c.weekdays);

                    // The timer is read back right after the lock is sent, still on the background
                    // thread.
                    getTimer(currentDevice);

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    pDialog.dismiss();

                }
            }.execute();


        }
    }
    /**
     * Sends one BatchUpdateProfiles command for the device. Each entry of profileActionList
     * becomes a {pid, action} object in the "extra" array.
     */
    private void applyMultipleProfileSettings(final HashMap<String, String> profileActionList, final String email, final DeviceEntry d) {
        AsyncTask<Object, Void, JSONObject> applyProfileTask = new AsyncTask<Object, Void, JSONObject>() {

            @Override
            protected JSONObject doInBackground(Object... params) {
                String action = "InstallProfile";

                JSONObject object = new JSONObject();
                try {

                    object.put("requestType", "sendCMD");
                    object.put("deviceToken", d.getDeviceToken());
                    object.put("userid", email);
                    object.put("appid", "md");
                    object.put("commandDetail", "BatchUpdateProfiles");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONArray extra = new JSONArray();
                Log.i("add profile", profileActionList.size() + "");
                for (String pid : profileActionList.keySet()) {
                    try {
                        JSONObject o = new JSONObject();
                        o.put("pid", pid + "");
                        o.put("action", profileActionList.get(pid));

                        extra.put(o);
                    } catch (JSONException e) {
                        e.printStackTrace();


                    }
                }
                // This must stay after the loop that fills extra. If profileActionList is this
                // same map, clearing it earlier would send an empty batch.
                profileAction.clear();
                try {
                    object.put("extra", extra);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                HashMap<String, String> parameter = new HashMap<>();
                parameter.put("requestType", "BatchUpdateProfiles");
                parameter.put("deviceToken", d.getDeviceToken());
                parameter.put("userid", email);
                parameter.put("appid", "md");
                parameter.put("commandDetail", action);

                Log.i("Update profile", object.toString());
                try {
                    // The default api comes from the platform stored for this device id. Android
                    // devices get it rewritten through getS2APIURL with osType 4, mac gets 3, and
                    // every other OS gets 1. "Android" is matched case-sensitively, "mac" is not.
                    String apiURL = MyApp.get().getMDPreference().getDevicePlatform(d.getDeviceId());
                    object.put("api", apiURL);
                    if (d.getDeviceOS().equals("Android")) {
                        object.put("api", CommonUtils.getS2APIURL(apiURL));
                        object.put("osType", "4");
                    } else if (d.getDeviceOS().equalsIgnoreCase("mac")) {
                        object.put("osType", "3");
                    } else {
                        object.put("osType", "1");
                    }
                    Log.i("Update profile", object.toString());
                } catch (Exception e) {
                    CommonUtils.LogI("Exception at MDM making JSON", e.toString() + "");
                }
                JSONObject jsonResponse = MDM.callAPI(object, null, null, email);
                if (jsonResponse != null)
                    Log.i("response", jsonResponse.toString());
                else
                    Log.i("response", "null");
                return jsonResponse;
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                // This runs whether or not a response came back, so the device is re-polled even
                // after a failed call.
                onSend(d);
                pollingDeviceStatus();
            }
        };

        applyProfileTask.execute();
    }

    /**
     * Redraws the profile buttons held in ControlFragment.imageViewList. It does nothing when that
     * list is null.
     */
    private void updateProfileStatus() {
        Log.d("MDM", "Update profile button");
        if (ControlFragment.imageViewList != null) {
            Log.d("MDM", "ImageView list " + ControlFragment.imageViewList.size());
            for (ImageView view : ControlFragment.imageViewList) {
                // Each view's tag must be an MDMProfile. A profile stored as set for this device
                // shows the disable image, and all others show enable.
                if (MyApp.get().getMDPreference().getDeviceProfile(currentDevice.getDeviceId(), ((MDMProfile) view.getTag()).profileName)) {
                    view.setImageResource(R.drawable.b_control_disable);
                    continue;
                }
                view.setImageResource(R.drawable.b_control_enable);
            }
        }
    }

    @Override
    public void onNotOk() {
    }

    @Override
    public boolean isRetry() {
        return isRetry;
    }

    @Override
    public void onButtonClick() {
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, such as the UI thread.
     */
    public void timerDelayRemoveDialog(long time, final Dialog d) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (d != null) {
                    d.dismiss();
                }
            }
        }, time);
    }
    /**
     * The non-timer flag and its timestamp are stored per device id, so they follow the currently
     * shown device.
     */
    public void setCurrentDeviceNonTimerLock(boolean nonTimer) {
        MyApp.get().getMDPreference().setNonTimer(currentDevice.getDeviceId(), nonTimer);
    }

    public boolean getCurrentDeviceNonTimerLock() {
        return MyApp.get().getMDPreference().getNonTimer(currentDevice.getDeviceId());
    }
    public long getCurrentDeviceNonTimerLockTimeStamp() {
        return MyApp.get().getMDPreference().getNonTimerTimeStamp(currentDevice.getDeviceId());
    }
    /*----------------------------Unlock Apps-------------------------------------*/
    public void unlockApp(final boolean isTimer) {
        Log.i("timer unlock", "unlockApp");
        new AsyncTask< Void, Void, Void >() {

            @Override
            protected void onPreExecute() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pDialog = new ProgressDialog(MDM.this, 3);
                        // The dialog closes itself after 15000 ms (15 s) even if the unlock call
                        // has not returned.
                        timerDelayRemoveDialog(15000, pDialog);
                        pDialog.setTitle("Unlocking");
                        pDialog.setMessage("Unlocking");
                    }
                });
            }

            @Override
            protected Void doInBackground(Void... params) {
                Log.i("timer unlock", "doInBackground unlockApp");
                unlockApp(currentDevice, email, isTimer);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                pDialog.dismiss();
                setCurrentDeviceNonTimerLock(true);

                // After an unlock, a device that supports multiple lock stores every app as
                // allowed. Any other device stores an empty single selection.
                allowedAppList.clear();
                if (timerSelected) {
                }
                if (currentDevice.supportMultipleLock()) {
                    allowedAppList.clear();
                    for(int i=0;i<currentDeviceAppList.size();i++) {
                        allowedAppList.add(currentDeviceAppList.get(i).getPackageName());
                    }
                    MyApp.get().getMDPreference().setDeviceSelectedAppList(currentDevice.getDeviceId(), allowedAppList);
                }else {
                    MyApp.get().getMDPreference().setDeviceSelectedApp(currentDevice.getDeviceId(),"");
                }

                if (!isFinishing()) {
                    if (allSelected) {
                        pagerAdapterHashMap.get(currentDevice.getDeviceToken()).notifyDataSetChanged();
                        CommonUtils.LogI("Data notifyDataSetChanged", "notifyDataSetChanged");
                    } else if (favSelected) {
                        favPagerAdapterHashMap.get(currentDevice.getDeviceToken()).notifyDataSetChanged();
                        CommonUtils.LogI("Data notifyDataSetChanged", "notifyDataSetChanged");
                    }
                }
                pollingDeviceStatus();
            }
        }.execute();

    }

    /*-------------------------------------------------------------------------------------------------*/
    public void startEffect() {
        if (favAppButn != null) {
            Animation a = AnimationUtils.loadAnimation(this, R.anim.enlarge_bounce);
            favAppButn.startAnimation(a);
        }
    }

    /**
     * Switches to the all-apps page. It saves the current selection first and drops pending
     * profile changes.
     */
    public void setupAllApp() {
        mapOpened = false;
        appClicked = false;
        // The current selection is saved as a new set, so clearing allowedAppList later does not
        // change the set handed over here.
        MyApp.get().getMDPreference().setDeviceSelectedAppList(currentDevice.getDeviceId(), new HashSet<String>(allowedAppList));
        Log.i("Selected setupAllApp", MyApp.get().getMDPreference().getDeviceSelectedAppList(currentDevice.getDeviceId()).toString());
        if (pendingProfileList != null) {
            pendingProfileList.clear();
        }
        // The OK button shows its "no" image and ignores taps until a new selection re-arms it.
        okButton.setImageResource(R.drawable.b_ok_no);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Removes any fragment tagged "dialog" left over from the previous page.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();

        settingLayout.setVisibility(View.GONE);
        mapRoot.setVisibility(View.GONE);
        pagerLayout.setVisibility(View.VISIBLE);
        pagerLayout.setBackgroundColor(getResources().getColor(R.color.mdm_background));
        // While a timer lock is running, only the schedule message is shown. The layout visibility
        // set above stays, but the buttons and adapter below are not set up.
        if (isTimerLocking) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.schedule), Toast.LENGTH_SHORT).show();
            return;
        }
        if (devicePagerAdapter != null) {

        }
        lockBtn.setVisibility(View.VISIBLE);
        unlockBtn.setVisibility(View.VISIBLE);
        unlockBtn.setImageResource(R.drawable.b_all_yes_01);
        lockBtn.setImageResource(R.drawable.b_all_no_01);
        unlockBtn.setClickable(true);
        lockBtn.setClickable(true);
        currentArrowFavButn.setImageResource(R.drawable.arrow_down);
        timerAndRefresh.setImageResource(R.drawable.b_refresh);
        timerAndRefresh.setVisibility(View.VISIBLE);
        currentControlArrow.setVisibility(View.INVISIBLE);
        currentArrowAllButn.setVisibility(View.INVISIBLE);
        currentArrowFavButn.setVisibility(View.INVISIBLE);
        favAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_fav_01, 0, 0);
        allAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_all_02, 0, 0);

        controlIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_control_01, 0, 0);
        settingsBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_setting_01, 0, 0);
        map.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_location_01, 0, 0);
        favSelected = false;
        allSelected = true;
        controlSelected = false;
        okButton.setVisibility(View.VISIBLE);
        timerSelected = false;
        Log.i("Support m lock", currentDevice.getOsVersion() + " " + currentDevice.supportMultipleLock());
        if (currentDevice != null) {
            setUPallAppAdpater(currentDevice);
            // The lock button is hidden only for iOS devices without multiple-lock support. Other
            // OSes keep it visible.
            if (currentDevice.getDeviceOS().equalsIgnoreCase("iOS")) {
                if (currentDevice.supportMultipleLock()) {
                    lockBtn.setVisibility(View.VISIBLE);
                } else {
                    lockBtn.setVisibility(View.GONE);
                }
            }
        }
    }
boolean mapOpened=false;
    /**
     * Switches to the favourites page. It needs a current device and deviceConnected == 1,
     * otherwise it shows a message and returns without changing the buttons.
     */
    public void favoPage() {
        mapOpened = false;
        MyApp.get().getMDPreference().setDeviceSelectedAppList(currentDevice.getDeviceId(), new HashSet<String>(allowedAppList));
        Log.i("Selected favoPage", MyApp.get().getMDPreference().getDeviceSelectedAppList(currentDevice.getDeviceId()).toString());
        appClicked = false;
        if (pendingProfileList != null)
            pendingProfileList.clear();
        okButton.setImageResource(R.drawable.b_ok_no);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();
        settingLayout.setVisibility(View.GONE);
        mapRoot.setVisibility(View.GONE);
        pagerLayout.setVisibility(View.VISIBLE);
        if (currentDevice != null) {
            // When the device is not connected, the connection overlay is raised above the pager
            // and the page is not set up.
            if (deviceConnected != 1) {
                connectionDisplay.bringToFront();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.mdm_no_connection), Toast.LENGTH_SHORT).show();

                return;
            }
            if (isTimerLocking) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.schedule), Toast.LENGTH_SHORT).show();
                return;
            }
            if (devicePagerAdapter != null) {

            }
            lockBtn.setVisibility(View.VISIBLE);
            unlockBtn.setVisibility(View.VISIBLE);
            // The return value is not used here.
            MyApp.get().getMDPreference().getDevicePlatform(currentDevice.getDeviceId());
            timerAndRefresh.setImageResource(R.drawable.b_fav_timer_01);
            unlockBtn.setImageResource(R.drawable.b_all_yes_01);
            lockBtn.setImageResource(R.drawable.b_all_fav_no);
            unlockBtn.setClickable(true);
            lockBtn.setClickable(true);
            timerAndRefresh.setVisibility(View.VISIBLE);
            currentArrowFavButn.setImageResource(R.drawable.arrow_down);
            currentControlArrow.setVisibility(View.INVISIBLE);

            currentArrowFavButn.setVisibility(View.INVISIBLE);
            currentArrowAllButn.setVisibility(View.INVISIBLE);
            okButton.setVisibility(View.VISIBLE);
            favAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_fav_02, 0, 0);
            allAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_all_01, 0, 0);
            controlIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_control_01, 0, 0);
            settingsBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_setting_01, 0, 0);
            map.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_location_01, 0, 0);
            favSelected = true;
            allSelected = false;
            controlSelected = false;
            timerSelected = false;
            // Favourite adapters are built per device and looked up later by device token.
            if (currentDevice != null) {
                setUpFavAppAdapter(currentDevice);
                if (currentDevice.getDeviceOS().equalsIgnoreCase("iOS")) {
                    if (currentDevice.supportMultipleLock()) {
                        lockBtn.setVisibility(View.VISIBLE);
                    } else {
                        lockBtn.setVisibility(View.GONE);
                    }
                }
            }

        } else {
            // Reached when no device is selected.
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.remind), Toast.LENGTH_LONG).show();

            return;
        }
    }

}
