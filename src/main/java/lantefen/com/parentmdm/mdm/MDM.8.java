package lantefen.com.parentmdm.mdm;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.util.CommonUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MDM extends FragmentActivity implements DeviceSelectedListener, ViewPager.OnPageChangeListener, CommonUtils.SchoolTimeCallBack, MyApp.HelpButtonCallback, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    static int endHour;
    static int startHour;

    private DeviceEntry currentDevice;
    private ArrayList<AppEntry> currentDeviceAppList;
    private ArrayList<AppEntry> currentDeviceFavAppList;

    private String email;
    private TableRow currentIndicatorHolder;
    private TableRow favCurrentIndicatorHolder;


    private ImageView unlockBtn, okButton, lockBtn;

    private ArrayList<ArrayList<AppEntry>> currentAppListPages;

    private HashMap<String, LauncherPagerAdapter> pagerAdapterHashMap;

    private HashMap<String, LauncherPagerAdapter> favPagerAdapterHashMap;

    private HashMap<String, ViewPager> pagerHashMap;
    private HashMap<String, TableRow> indicatorHolderMap;
    private TextView allAppButn, favAppButn, settingsBtn, controlIcon, disabledApps;

    Set<String> allowedAppList,backupAllowedAppList;

    private RelativeLayout pagerLayout;
    private TableRow controlIndicatorHolder;

    private boolean allSelected, favSelected, controlSelected, unlockedClicked;
    boolean isRetry;
    private ImageView currentArrowAllButn, currentArrowFavButn, currentControlArrow;
    private int currentTotalPage, currentFavTotalPage, currentControlPage;

    private GoogleApiClient mGoogleApiClient;

    private transient AppSelectedCallBack cb;//do something when application is selected
    private String selectedAppID = "";
    boolean isTimerLocking = false, isTimerSet = false;
    static boolean isActive = false;
    /**
     * Changes collect here and are copied into allowedAppList only after OK is accepted.
     */
    Set<String> tempAllowedAppList = new HashSet<>(); // temp app list, only apply 'ok' is clicked will it apply to perm app list
    private int disabledAppsNum=0;
    private int totalAppsNum = 0;
    private boolean lockClicked=false,appClicked=false;


    private void setUPallAppAdpater(DeviceEntry d) {

        CommonUtils.LogI("bitmap", "setUPallAppAdpater begin");
        currentTotalPage = 0;
        String token = d.getDeviceToken();
        currentAppListPages = new ArrayList<>();
        if (currentDeviceAppList != null) {
            // split the app list into pages of 12
            for (int i = 0; i < currentDeviceAppList.size(); i++) {
                // The list is split into pages of 12. For example, 25 apps give pages of 12, 12
                // and 1 and currentTotalPage = 3. A page is opened whenever i hits a multiple of
                // 12, so i / 12 always indexes an existing page. An empty list gives zero pages.
                if (i % 12 == 0) {
                    currentAppListPages.add(new ArrayList<AppEntry>());
                    currentTotalPage++;

                }
                currentAppListPages.get(i / 12).add(currentDeviceAppList.get(i));

            }
            //first time set device, all enabled by default
            if (allowedAppList==null) {
                // The first load for a device, when no allowed set exists yet, allows every listed
                // package.
                allowedAppList = new HashSet<>();

                for (int i = 0; i < currentDeviceAppList.size(); i++) {
                    allowedAppList.add(currentDeviceAppList.get(i).getPackageName());
                    CommonUtils.LogI("appList", "appList: " + currentDeviceAppList.get(i).getPackageName());
                }
            }
            // This can be negative if totalAppsNum is smaller than the allowed set, for example 0
            // - 20 = -20. The UI runnable clamps it to 0 before showing it, so the field holds the
            // raw difference until that runs.
            disabledAppsNum = totalAppsNum-allowedAppList.size();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (disabledAppsNum<0)disabledAppsNum=0;
                    disabledApps.setText(disabledAppsNum + "");
                }
            });
            Set<String> selectedAppList = MyApp.get().getMDPreference().getDeviceSelectedAppList(currentDevice.getDeviceId());

            CommonUtils.LogI("appList", "currentDevice.getDeviceToken(): " + token);
            MyApp.get().getMDPreference().getDeviceSelectedApp(currentDevice.getDeviceId());

            CommonUtils.LogI("appList", "currentDevice.getDeviceToken(): " + token);
            // A multi-lock device with no stored selection starts from a copy of the allowed set,
            // so the adapter has a selection to show.
            if (currentDevice.supportMultipleLock() && selectedAppList == null) {
                selectedAppList = new HashSet<>(allowedAppList);
                MyApp.get().getMDPreference().setDeviceSelectedAppList(currentDevice.getDeviceId(), selectedAppList);
            }

            ViewPager vp = pagerHashMap.get(token);
            LauncherPagerAdapter adapter = pagerAdapterHashMap.get(token);
            adapter.setData(currentAppListPages);
            adapter.setDevice(currentDevice.getDeviceToken(), currentDevice.getDeviceOS(), currentDevice.getDeviceId(), currentDevice.supportMultipleLock());
            cb = new AppSelectedCallBack() {
                @Override
                public void onAppSelected(String id) {
                    // This snapshot of the allowed set is taken before every tap changes the temp
                    // set.
                    backupAllowedAppList = new HashSet<>(allowedAppList);

                    CommonUtils.LogI("MDM", id);
                    selectedAppID = id;
                    lockBtn.setImageResource(R.drawable.b_all_no_01);
                    unlockBtn.setImageResource(R.drawable.b_all_yes_01);


                    if (tempAllowedAppList==null) tempAllowedAppList = new HashSet<>();
                    Log.d("lockclicked",lockClicked+"");
                    Log.d("unlockedclicked",unlockedClicked+"");
                    Log.d("appClicked",appClicked+"");
                    // The temp set is reseeded from allowedAppList only on the first tap after a
                    // commit. While any of the three flags is set, later taps keep toggling the
                    // same set, so several apps can be picked before OK. appClicked goes back to
                    // false only after a multi-lock commit.
                    if (lockClicked||unlockedClicked||appClicked) {

                        //modify instead of clear apps, since user can select multiple times
                    }else{
                        tempAllowedAppList.clear();
                        tempAllowedAppList.addAll(new HashSet<>(allowedAppList));
                    }


                    Log.i("Selected setAllApp temp", tempAllowedAppList.toString());
                    appClicked=true;
                    Log.d("(temp)Allow apps size",allowedAppList.size()+"");
                    Log.d("temp Apps size",tempAllowedAppList.size()+"");
                    // On multi-lock devices each tap toggles the app in the temp set, and the set
                    // is saved to preferences right away, before OK is pressed and even if the
                    // check below never calls onOk. Single-lock devices store just the one
                    // selected id.
                    if (currentDevice.supportMultipleLock()) {
                        if (tempAllowedAppList.contains(selectedAppID)) {
                            CommonUtils.LogI("appList", "app removed: " + selectedAppID);
                            tempAllowedAppList.remove(selectedAppID);
                        } else {
                            CommonUtils.LogI("appList", "app added: " + selectedAppID);
                            tempAllowedAppList.add(selectedAppID);
                        }
                        Log.d("temp Apps size",tempAllowedAppList.size()+"");
                        MyApp.get().getMDPreference().setDeviceSelectedAppList(currentDevice.getDeviceId(), tempAllowedAppList);
                    } else {
                        MyApp.get().getMDPreference().setDeviceSelectedApp(currentDevice.getDeviceId(), selectedAppID);
                    }
                    Log.i("Selected setAllAppAdapt", String.valueOf(MyApp.get().getMDPreference().getDeviceSelectedAppList(currentDevice.getDeviceId())));

                    okButton.setImageResource(R.drawable.b_ok);

                    // The OK listener is replaced on each app tap. It reads the fields when it
                    // runs, so it always acts on the latest selection.
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            HashMap<String, String> message = new HashMap<String, String>();
                            message.put("TOTAL_NUM", totalAppsNum+"");
                            // BLOCK_NUM counts apps left out of the pending selection. For
                            // example, 30 total with 25 allowed gives 5.
                            message.put("BLOCK_NUM", (totalAppsNum-tempAllowedAppList.size())+"");


                            final CommonUtils.CommandObject c = new CommonUtils.CommandObject(null, email, currentDevice, "mul_lock_fav_left");
                            CommonUtils.SchoolTimeCallBack scb = new CommonUtils.SchoolTimeCallBack() {
                                @Override
                                public void onOk(Object commandObject) {
                                    openLoading();
                                    AsyncTask<Void, Void, Void> t = new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            // This runs on a background thread. The fields it
                                            // writes are read later by onPostExecute and the UI.
                                            onNextCommand(currentDevice);


                                            if (!currentDevice.supportMultipleLock()) {
                                                String m = selectedAppID;
                                                String[] ma = {m};
                                                lockApp(currentDevice, email, ma);
                                            } else {
                                                Log.d("temp size",tempAllowedAppList.size()+"");
                                                // The temp selection becomes the permanent allowed
                                                // set only here, after the school-time check has
                                                // called onOk. If onNotOk is called, allowedAppList
                                                // keeps its old value.
                                                allowedAppList = new HashSet<>(tempAllowedAppList);

                                                Log.d("Apply temp to perm",allowedAppList.size()+"");
                                                ArrayList<String> appArrayList = new ArrayList<String>(allowedAppList);
                                                lockMultipleApp(currentDevice, email, appArrayList, false, 0, "", "", "");
                                                Log.d("clear temp, allow size:",allowedAppList.size()+"");
                                                MyApp.get().getMDPreference().setDeviceSelectedAppList(currentDevice.getDeviceId(),allowedAppList);
                                                appClicked=false;
                                            }

                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            // onPostExecute runs on the UI thread. It refreshes
                                            // only the adapter of the tab now shown, and skips
                                            // that if the activity is finishing.
                                            Log.d("temp/get allow from pref",allowedAppList.size()+"");
                                            setCurrentDeviceNonTimerLock(true);
                                            if (!isFinishing()) {
                                                if (allSelected) {
                                                    pagerAdapterHashMap.get(currentDevice.getDeviceToken()).notifyDataSetChanged();
                                                    CommonUtils.LogI("Data notifyDataSetChanged", "notifyDataSetChanged");
                                                } else if (favSelected) {
                                                    favPagerAdapterHashMap.get(currentDevice.getDeviceToken()).notifyDataSetChanged();
                                                    CommonUtils.LogI("Data notifyDataSetChanged", "notifyDataSetChanged");
                                                }
                                            }
                                            // Polling restarts even when the activity is
                                            // finishing.
                                            pollingDeviceStatus();
                                        }
                                    };
                                    t.execute();


                                }

                                @Override
                                public void onNotOk() {

                                }

                                @Override
                                public boolean isRetry() {
                                    return isRetry;
                                }
                            };
                            // The lock only goes ahead if this check calls onOk. onNotOk does
                            // nothing, so a rejected change leaves allowedAppList as it was.
                            CommonUtils.mdmSchoolTimeCheck(scb, MDM.this, c, currentDevice.getDeviceOS(), currentDevice.getDeviceName(), message, "BLOCK_APP", false);

                        }

                    });

                }

                @Override
                public void onFavSelected(AppEntry a) {
                    boolean contains = false;
                    // Favourites are matched by package name, so the same app cannot be added
                    // twice. A repeat only shows a toast.
                    for (AppEntry ac : currentDeviceFavAppList) {
                        if (ac.getPackageName().equals(a.getPackageName())) {
                            contains = true;
                        }
                    }
                    if (!contains) {
                        currentDeviceFavAppList.add(a);
                        //refresh and save data
                        writeFavAppList(currentDevice);
                        startEffect();
                    } else {
                        makeToast(a.getLabel()+getResources().getString(R.string.added_before));

                    }


                }
            };
            adapter.setCallback(cb);


            vp.setAdapter(adapter);

            // The all-apps pager is attached here. The timer branches below attach it again unless
            // a timer lock is active, and then it stays attached only if it was added here.
            if (allSelected) {
                pagerLayout.removeAllViews();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.setMargins(0, 60, 0, 30);
                vp.setLayoutParams(params);
                pagerLayout.addView(vp);
                currentIndicatorHolder = indicatorHolderMap.get(token);


                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params1.addRule(RelativeLayout.CENTER_HORIZONTAL);

                currentIndicatorHolder.setPadding(0, 0, 0, 20);
                pagerLayout.addView(currentIndicatorHolder);


                currentIndicatorHolder.setLayoutParams(params1);
                vp.setOnPageChangeListener(MDM.this);
                updateIndicator(0, currentTotalPage);
            }

            // This branch runs only when a timer is saved for the device. Otherwise isTimerLocking
            // is cleared and the pager is shown.
            if (MyApp.get().getMDPreference().isDeviceTimerSet(currentDevice.getDeviceId())) {
                isTimerSet = true;
                int currentHours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                int currentMinutes = Calendar.getInstance().get(Calendar.MINUTE);
                // These locals shadow the static startHour and endHour fields, which this method
                // leaves unchanged.
                int startHour = MyApp.get().getMDPreference().getDeviceTimerStartHour(currentDevice.getDeviceId());
                int startMin = MyApp.get().getMDPreference().getDeviceTimerStartMinute(currentDevice.getDeviceId());
                int endHour = MyApp.get().getMDPreference().getDeviceTimerEndHour(currentDevice.getDeviceId());
                int endMin = MyApp.get().getMDPreference().getDeviceTimerEndMinute(currentDevice.getDeviceId());
                // This is a same-day window with both ends inclusive, to the minute. For 8:30 to
                // 15:00, 8:29 is not locking, 8:30 is, 15:00 still is, and 15:01 is not. The hour
                // test alone admits the whole end hour, so the minute checks below trim both
                // edges.
                if (currentHours >= startHour && currentHours <= endHour) {

                    if (currentHours == startHour) {
                        if (currentMinutes >= startMin) {
                            isTimerLocking = true;
                        } else isTimerLocking = false;
                    } else isTimerLocking = true;
                    if (currentHours == endHour && currentMinutes > endMin) {
                        isTimerLocking = false;
                    }


                } else {
                    isTimerLocking = false;
                }
                CommonUtils.LogI("timer", "timer isTimerLocking: " + isTimerLocking);
                CommonUtils.LogI("timer", "timer currentDevice.getDeviceId(): " + currentDevice.getDeviceId());

                CommonUtils.LogI("timer", "timer start: " + startHour + ":" + startMin);
                CommonUtils.LogI("timer", "timer end: " + endHour + ":" + endMin);
                // While a timer lock is active, all tab arrows are hidden, the tab icons are reset
                // and timer() takes over. The pager is not attached in this branch.
                if (isTimerLocking) {
                    currentControlArrow.setVisibility(View.INVISIBLE);
                    currentArrowAllButn.setVisibility(View.INVISIBLE);
                    currentArrowFavButn.setVisibility(View.INVISIBLE);
                    favAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_fav_01, 0, 0);
                    allAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_all_01, 0, 0);
                    controlIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_control_01, 0, 0);
                    settingsBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_setting_01, 0, 0);
                    timer();

                } else {
                    //not timer lock state
                    pagerLayout.removeAllViews();
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.setMargins(0, 60, 0, 30);
                    vp.setLayoutParams(params);
                    pagerLayout.addView(vp);
                    currentIndicatorHolder = indicatorHolderMap.get(token);


                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params1.addRule(RelativeLayout.CENTER_HORIZONTAL);

                    currentIndicatorHolder.setPadding(0, 0, 0, 20);
                    pagerLayout.addView(currentIndicatorHolder);


                    currentIndicatorHolder.setLayoutParams(params1);
                    vp.setOnPageChangeListener(MDM.this);
                    updateIndicator(0, currentTotalPage);
                }

            } else {
                isTimerLocking = false;
                pagerLayout.removeAllViews();
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.setMargins(0, 60, 0, 30);
                vp.setLayoutParams(params);
                pagerLayout.addView(vp);
                currentIndicatorHolder = indicatorHolderMap.get(token);


                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params1.addRule(RelativeLayout.CENTER_HORIZONTAL);

                currentIndicatorHolder.setPadding(0, 0, 0, 20);
                pagerLayout.addView(currentIndicatorHolder);


                currentIndicatorHolder.setLayoutParams(params1);
                vp.setOnPageChangeListener(MDM.this);
                updateIndicator(0, currentTotalPage);
            }

        } //currentDeviceAppList != null
    }

    private void makeToast(String string) {
        Toast toast = Toast.makeText(MDM.this, string, Toast.LENGTH_SHORT);
        View view = toast.getView();

//To change the Background of Toast
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(getResources().getDrawable(R.drawable.toast_bg));
        } else {
            view.setBackgroundResource(R.drawable.toast_bg);
        }

//To Change the text Color
        TextView text = (TextView) view.findViewById(android.R.id.message);
        // The message text is set to black with no shadow, so it stays readable on the custom
        // background.
        text.setTextColor(Color.parseColor("#000000"));
        text.setShadowLayer(0, 0, 0, 0);
        text.setTextSize(10);
        toast.show();
    }

    /**
     * Only the indicator row of the selected tab is rebuilt. A null holder, or no tab selected,
     * leaves the indicator unchanged.
     */
    public void updateIndicator(int currentPage, int totalPage) {

        if (allSelected) {
            if (currentIndicatorHolder != null) {
                currentIndicatorHolder.removeAllViews();
                PageIndicator.createIndicator(this, currentIndicatorHolder, currentPage, totalPage);
            }
        } else if (favSelected) {
            if (favCurrentIndicatorHolder != null) {
                favCurrentIndicatorHolder.removeAllViews();
                PageIndicator.createIndicator(this, favCurrentIndicatorHolder, currentPage, totalPage);
            }
        } else if (controlSelected) {
            if (controlIndicatorHolder != null) {
                controlIndicatorHolder.removeAllViews();
                PageIndicator.createIndicator(this, controlIndicatorHolder, currentPage, totalPage);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * The page count used here belongs to the active tab, so each tab's indicator reflects its own
     * pager.
     */
    @Override
    public void onPageSelected(int position) {
        if (favSelected) {
            updateIndicator(position, currentFavTotalPage);
        } else if (allSelected) {
            updateIndicator(position, currentTotalPage);
        } else if (controlSelected) {
            updateIndicator(position, currentControlPage);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * super is not called, so the back key never closes this activity.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * The location client connects only when permission is granted. isActive is true between
     * onStart and onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (checkLocationPermission()) {
            mGoogleApiClient.connect();
        }
        isActive = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;

    }

}
