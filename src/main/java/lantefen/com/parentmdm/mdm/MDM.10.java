package lantefen.com.parentmdm.mdm;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.fragment.LoadingFragment;
import lantefen.com.parentmdm.fragment.Setting;
import lantefen.com.parentmdm.fragment.TimerFragment;
import lantefen.com.parentmdm.util.CommonUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MDM extends FragmentActivity
        implements DeviceSelectedListener, ViewPager.OnPageChangeListener,
        CommonUtils.SchoolTimeCallBack, MyApp.HelpButtonCallback, OnMapReadyCallback ,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    static int numberOfAPI = 4;

    //Map
    Location mCurrentLocation;
    Runnable setFail;
    GoogleMap googleMap;
    private TextView deviceName;
    private ImageButton deviceSettingBtn;
    private RelativeLayout settingLayout;
    private ToggleButton showParentLocation;
    private ImageView okButton;
    private TextView allAppButn;
    private TextView favAppButn;
    private TextView disabledApps;
    private TextView controlIcon;
    private TextView settingsBtn;
    private ArrayList<ImageView> imageViewList;
    private Typeface fontAwesome;
    private TextView map;
    private int disabledAppsNum = 0;
    private int totalAppsNum = 0;
    private boolean needUpdateStudentApp = false;
    private Date startTimeTimerRef;
    private Date endTimeTimerRef;
    private String weekdaysRef;
    private HashMap<String, String> profileAction;
    private ArrayList<MDMProfile> pendingProfileList;
    private ArrayList<DeviceEntry> deviceEntries;
    boolean isRetry;
    private DeviceEntry currentDevice;
    boolean mapOpened = false;
    private ArrayList<AlertDialog> alertDialogs;
    Set<String> allowedAppList;
    Set<String> backupAllowedAppList;
    Runnable closeCMD;
    Handler failHandler;
    Handler receivedHandler;
    DialogFragment loadingFragment;
    boolean mapReady = false;
    /**
     * Set when a marker is placed; both the toggle and the initial camera move use it.
     */
    float zoomLevel = 0.0F;
    /**
     * Parent-to-device distance in metres, or -1 when unknown.
     */
    float distanceVal = 0.0F;

    public void openTimerSetting() {
        // Opens only when at least one device is known and numberOfAPI is 0; otherwise shows the
        // no-connection toast.
        if (deviceEntries != null && !deviceEntries.isEmpty() && numberOfAPI == 0) {
            Log.d("applist", "need update" + needUpdateStudentApp);
            if (needUpdateStudentApp) {
                showUpgradeDialog();
            } else {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // All panels share the fragment tag "dialog", so only one of them is attached at a
                // time. Each opener first removes whatever holds the tag.
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                DialogFragment timerSetting = new TimerFragment();
                ft.add(R.id.device_setting_layout, timerSetting, "dialog");
                // The white, opaque background undoes the dimmed black 0.8-alpha background that
                // openLoading() leaves on the same container.
                resetDeviceSettingBg();
                ft.commit();
                findViewById(R.id.device_setting_layout).setVisibility(View.VISIBLE);
            }
        } else {
            Toast.makeText(this, R.string.mdm_no_connection, Toast.LENGTH_SHORT).show();
        }
    }

    private void showUpgradeDialog() {
        if (currentDevice != null) {
            String studentAppName = "";
            String version = "";
            // A platform string containing "hkt" selects the hkte name and version strings. Every
            // other platform gets the esp strings.
            if (MyApp.get().getMDPreference().getDevicePlatform(currentDevice.getDeviceId()).contains("hkt")) {
                studentAppName = getResources().getString(R.string.hkte);
                version = getResources().getString(R.string.hkte_upgrade_to);
            } else {
                studentAppName = getResources().getString(R.string.esp);
                version = getResources().getString(R.string.esp_upgrade_to);
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            String messageRaw = getResources().getString(R.string.upgrade_student_app);
            // The message format takes two arguments, in order: app name, then version.
            String completeMsg = String.format(messageRaw, studentAppName, version);
            alert.setMessage(completeMsg);
            alert.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog alertDialog = alert.create();
            // The dialog is tracked even when it is not shown because the activity is finishing.
            alertDialogs.add(alertDialog);
            if(!isFinishing()) {
                alertDialog.show();
            }

        }
    }

    public void closeDeviceSetting() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Unlike the openers, this removal is not added to the back stack.
        ft.commit();
        findViewById(R.id.device_setting_layout).setVisibility(View.GONE);
    }

    public void openSetting() {
        mapOpened = false;
        // Opening settings discards any profile changes not yet sent.
        if (pendingProfileList != null) {
            pendingProfileList.clear();
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        DialogFragment newSetting = new Setting();
        ft.add(R.id.setting_layout, newSetting, "dialog");

        ft.commit();
        settingLayout.setVisibility(View.VISIBLE);
        // Brings the settings layout to the front so it draws over the other layouts. Only the
        // settings icon gets the _02 image; the other tabs get _01.
        settingLayout.bringToFront();
        favAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_fav_01, 0, 0);
        allAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_all_01, 0, 0);
        controlIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_control_01, 0, 0);
        settingsBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_setting_02, 0, 0);
        map.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_location_01, 0, 0);
    }

    public void resetDeviceSettingBg() {
        View loadingRoot = findViewById(R.id.device_setting_layout);
        loadingRoot.setBackgroundColor(Color.parseColor("#ffffff"));
        loadingRoot.setAlpha(1.0F);
    }

    public void openLoading(boolean timer) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        loadingFragment = new LoadingFragment();
        ft.add(R.id.device_setting_layout, loadingFragment, "dialog");
        View loadingRoot = findViewById(R.id.device_setting_layout);
        loadingRoot.setBackgroundColor(Color.parseColor("#000000"));
        loadingRoot.setAlpha(0.8F);

        ft.commit();
        findViewById(R.id.device_setting_layout).setVisibility(View.VISIBLE);
        failHandler = new Handler();
        Log.i("MDM", "" + new Date().getTime());
        // Unlike openLoading(), the timeout here only marks the timer as failed and reverts no
        // profiles.
        setFail = new Runnable() {
            @Override
            public void run() {
                Log.i("MDM", "set fail " + new Date().getTime());
                ((LoadingFragment) loadingFragment).setTimerFail();
            }
        };
        failHandler.postDelayed(setFail, 30000);
    }

    public void openLoading() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        loadingFragment = new LoadingFragment();
        ft.add(R.id.device_setting_layout, loadingFragment, "dialog");
        View loadingRoot = findViewById(R.id.device_setting_layout);
        loadingRoot.setBackgroundColor(Color.parseColor("#000000"));
        loadingRoot.setAlpha(0.8F);

        ft.commit();
        findViewById(R.id.device_setting_layout).setVisibility(View.VISIBLE);
        failHandler = new Handler();
        Log.i("MDM", "" + new Date().getTime());
        // Runs if the request is still pending after 30000 ms. It marks the loading view failed
        // and undoes every pending profile toggle. closeLoading() cancels it, so it never fires
        // once loading is closed first.
        setFail = new Runnable() {
            @Override
            public void run() {
                Log.i("MDM", "set fail " + new Date().getTime());
                ((LoadingFragment) loadingFragment).setFail();
                if (pendingProfileList != null) {
                    // Flips each pending profile's stored state back, so the redraw below shows
                    // the state from before the change. The redraw reads these stored values, so
                    // this loop must run first.
                    for (MDMProfile p : pendingProfileList) {
                        if(MyApp.get().getMDPreference().getDeviceProfile(currentDevice.getDeviceId(),p.profileName)) {
                            MyApp.get().getMDPreference().setDeviceProfile(currentDevice.getDeviceId(), p.profileName, false);
                        } else {
                            MyApp.get().getMDPreference().setDeviceProfile(currentDevice.getDeviceId(), p.profileName, true);
                        }
                    }
                    // Redraws every control icon from the stored state just restored: stored true
                    // shows the disable image, false the enable image.
                    if (ControlFragment.imageViewList != null) {
                        for (ImageView view : ControlFragment.imageViewList) {
                            if(MyApp.get().getMDPreference().getDeviceProfile(currentDevice.getDeviceId(),((MDMProfile)view.getTag()).profileName)){
                                view.setImageResource(R.drawable.b_control_disable);
                            } else {
                                view.setImageResource(R.drawable.b_control_enable);
                            }
                        }
                    }
                    // Same rule for the toggles: stored true means unchecked.
                    if (ControlFragment.toggleButtonArrayList != null) {
                        for (ToggleButton view : ControlFragment.toggleButtonArrayList) {
                            if(MyApp.get().getMDPreference().getDeviceProfile(currentDevice.getDeviceId(),((MDMProfile)view.getTag()).profileName)){
                                view.setChecked(false);
                            } else {
                                view.setChecked(true);
                            }
                        }
                    }
                }
            }
        };
        failHandler.postDelayed(setFail,30000);
    }

    public void retryLastestCMD() {
        isRetry = true;
        // closeLoading() runs first so the old 30 s failure task is removed before the command is
        // sent again.
        closeLoading();
        // Replays the last command through the OK button's own click handler.
        okButton.callOnClick();
    }

    public void retryLastestTimer() {
        isRetry = true;
        closeLoading();
        // Sends again with the start, end and weekdays values kept in the *Ref fields.
        setTimer(startTimeTimerRef, endTimeTimerRef, weekdaysRef);
    }

    public void timerFail() {

    }

    public void closeLoading() {
        if (!isFinishing()) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.commit();
            findViewById(R.id.device_setting_layout).setVisibility(View.GONE);
        }
        // Cancels both delayed tasks. A close within 30 s suppresses the failure revert, and a
        // manual close stops the delayed auto-close.
        if(failHandler!=null && setFail!=null) {
            failHandler.removeCallbacks(setFail);
        }
        if(receivedHandler!=null && closeCMD!=null) {
            receivedHandler.removeCallbacks(closeCMD);
        }
    }


    public void cancelCMD() {
        closeLoading();
        isRetry = false;
        restoreAllowAppList();
        if (pendingProfileList != null) {

            pendingProfileList.clear();
        }
    }

    private void restoreAllowAppList() {
        // Needs currentDevice and backupAllowedAppList to be non-null; new HashSet<>(null) throws.
        // Both the stored list and the field get their own copy, so later edits to allowedAppList
        // leave the backup unchanged.
        MyApp.get().getMDPreference().setDeviceSelectedAppList(currentDevice.getDeviceId(), new HashSet<>(backupAllowedAppList));
        allowedAppList = new HashSet<>(backupAllowedAppList);
        notifyDeviceUpdate();
    }

    private void notifyDeviceUpdate() {
        if (currentDevice != null) {
            Drawable padIcon = ContextCompat.getDrawable(this, R.drawable.device_g_red);
            // Status 1 or 3 shows the yellow icon, 5 the green signal icon, and any other value
            // the red one.
            if (MyApp.get().getMDPreference().getDeviceStatus(currentDevice.getDeviceId()) == 3 || MyApp.get().getMDPreference().getDeviceStatus(currentDevice.getDeviceId()) == 1) {
                padIcon = ContextCompat.getDrawable(this, R.drawable.device_g_yellow);
            } else if (MyApp.get().getMDPreference().getDeviceStatus(currentDevice.getDeviceId()) == 5) {
                padIcon = ContextCompat.getDrawable(this, R.drawable.device_g_green_signal_03);

            }
            final Drawable icon = padIcon;
            // The view changes are posted to the UI thread, so this method can be called from any
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deviceSettingBtn.setImageDrawable(icon);
                    if (MyApp.get().getMDPreference().getDeviceStatus(currentDevice.getDeviceId()) == 5) {
                        // Disabled count is total minus allowed, clamped at 0. For example, 10
                        // total and 12 allowed gives -2, shown as 0.
                        disabledAppsNum = totalAppsNum - allowedAppList.size();
                        if (disabledAppsNum < 0) {
                            disabledAppsNum = 0;
                        }
                        disabledApps.setText(disabledAppsNum + "");
                    }
                    if (loadingFragment != null) {
                        ((LoadingFragment) loadingFragment).setStatusIcon();
                    }
                }
            });
        }
    }

    private void onSend(DeviceEntry d) {
        Drawable padIcon = ContextCompat.getDrawable(this, R.drawable.device_g_green_signal_02);
        d.setOnSend(true);
        Log.i("CMD", "onSend CMD");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceSettingBtn.setImageDrawable(padIcon);
                if (loadingFragment != null) {
                    ((LoadingFragment) loadingFragment).onSend();
                }
            }
        });
    }

    private void onResponseReceived(DeviceEntry d) {
        Drawable padIcon = ContextCompat.getDrawable(this, R.drawable.device_g_green_signal_03);
        d.setOnSend(false);
        Log.i("CMD", "onResponse received");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceSettingBtn.setImageDrawable(padIcon);
                if (loadingFragment != null) {
                    ((LoadingFragment) loadingFragment).onResponseReceived();
                    receivedHandler = new Handler();
                    closeCMD = new Runnable() {
                        @Override
                        public void run() {
                            closeLoading();
                            isRetry = false;
                        }
                    };
                    // Clearing the pending list here means a failure timer still running before
                    // closeCMD fires has nothing left to revert.
                    if (pendingProfileList != null) {
                        pendingProfileList.clear();
                        okButton.setImageResource(R.drawable.b_ok_no);
                    }
                    // Keeps the received state visible for 3000 ms, then closes loading and ends
                    // retry mode.
                    receivedHandler.postDelayed(closeCMD, 3000);
                }
            }
        });
    }

    private void onNextCommand(DeviceEntry d) {
        Drawable padIcon = ContextCompat.getDrawable(this, R.drawable.device_g_green);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceSettingBtn.setImageDrawable(padIcon);
                if (loadingFragment != null) {
                }
            }
        });
    }

    public void setProfileAction(String pid, String action) {
        if (profileAction == null) {
            profileAction = new HashMap<>();
        }
        // A later action for the same pid replaces the earlier one.
        profileAction.put(pid, action);
        Log.d("Profile", profileAction.toString());
        okButton.setImageResource(R.drawable.b_ok);
    }

    /**
     * Toggles p in the pending list and returns true if it was added. Membership uses
     * MDMProfile.equals. The OK button shows the no-op image only when the list becomes empty.
     */
    public boolean updateToPendingProfile(MDMProfile p) {
        if (pendingProfileList == null) {
            pendingProfileList = new ArrayList<>();
        }
        boolean enabled = false;
        Log.i("Pending prof size bef", "" + pendingProfileList.size());
        if (pendingProfileList.contains(p)) {
            enabled = false;
            pendingProfileList.remove(p);
            if (pendingProfileList.isEmpty()) {
                okButton.setImageResource(R.drawable.b_ok_no);
            }
            Log.i("Pending profile size", "" + pendingProfileList.size());
        } else {
            enabled = true;
            pendingProfileList.add(p);
            if (!pendingProfileList.isEmpty()) {
                okButton.setImageResource(R.drawable.b_ok);
            }
            Log.i("Pending profile size", "" + pendingProfileList.size());
        }
        return enabled;
    }

    /**
     * Generic interface for callbacks
     */
    interface OnAppChoose {
        void done();

        void cancel();
    }

    private void displayAddressOutput() {
        // Draws the marker only once the map is ready, and without moving the camera.
        if (mapReady && googleMap != null) {
            setMapMarker(googleMap,false);
        }
    }

    public void setMapMarker(GoogleMap googleMap, boolean zoom) {
        googleMap.clear();
        // A (0, 0) position only triggers the warning dialog. The marker is still placed at (0,
        // 0).
        checkLocationValidity(currentDevice.getLat(),currentDevice.getLng());
        final LatLng deviceLocation = new LatLng(currentDevice.getLat(),currentDevice.getLng());
        final Location deviceLocatonObj = new Location("");
        deviceLocatonObj.setLongitude(currentDevice.getLng());
        deviceLocatonObj.setLatitude(currentDevice.getLat());
        Marker marker = null;
        Log.i("map device", currentDevice.getDeviceName());
        Log.i("map device",currentDevice.getLat()+" "+currentDevice.getLng());
        // -1 means no parent location is known. The info window then hides the distance row.
        distanceVal = -1f;
        if (mCurrentLocation != null) {
            distanceVal = deviceLocatonObj.distanceTo(mCurrentLocation);
            Log.i("map parent",mCurrentLocation.getLatitude()+" "+ mCurrentLocation.getLongitude());
            final LatLng currentLatLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
            marker = googleMap.addMarker(new MarkerOptions()
                    .position(currentLatLng)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.i_parentdevice_android)));
            showParentLocation.setBackgroundDrawable(ContextCompat.getDrawable(this,R.drawable.location_toggle ));
            // The toggle centres the map on the device when checked and on the parent when
            // unchecked. zoomLevel is read at click time, so the value set further down applies.
            showParentLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(deviceLocation, zoomLevel));
                    } else {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, zoomLevel));
                    }
                }
            });
            showParentLocation.setChecked(true);
        }else{
            // With no parent location, both toggle states centre the map on the device.
            showParentLocation.setChecked(false);
            showParentLocation.setBackgroundDrawable(ContextCompat.getDrawable(this,R.drawable.i_kiddevice_s ));
            showParentLocation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(deviceLocation, zoomLevel));
                }
            });
        }
        // marker now refers to the device marker, so showInfoWindow() below opens the device's
        // window. The adapter applies to the parent marker too.
        marker =googleMap.addMarker(new MarkerOptions()
                .position(deviceLocation)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.i_kiddevice_android)));

        googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            // Use default InfoWindow frame
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            // Defines the contents of the InfoWindow
            @Override
            public View getInfoContents(Marker marker) {
                LayoutInflater layoutInflater = getLayoutInflater();
                View v = layoutInflater.inflate(R.layout.map_info_window, null);

                // Getting view from the layout file
                final TextView deviceName = (TextView) v
                        .findViewById(R.id.device_name);

                final TextView address = (TextView) v
                        .findViewById(R.id.address);
                final TextView distance = (TextView) v.findViewById(R.id.distance);
                final TextView lastLocationDate = (TextView) v
                        .findViewById(R.id.last_location_date);
                final LinearLayout distanceWrap=(LinearLayout) v.findViewById(R.id.distance_wrap);
                final LinearLayout lastLocationDateWrap=(LinearLayout) v.findViewById(R.id.last_location_date_wrap);

                TextView lastLocationDateIcon = (TextView) v.findViewById(R.id.last_location_date_icon);
                TextView distanceIcon = (TextView) v.findViewById(R.id.distance_icon);
                lastLocationDateIcon.setTypeface(fontAwesome);
                distanceIcon.setTypeface(fontAwesome);

                deviceName.setText(currentDevice.getDeviceName());
                address.setText(currentDevice.getAddress());


                // Converted on a copy so that showing the window again keeps the distance in metres
                float shownDistance = distanceVal;
                if (shownDistance > -1) {
                    String unit = getResources().getString(R.string.m);

                    // Above 100 m the distance is shown in km, and below 1 m in cm. For example,
                    // 2400 m shows "2 km" and 0.42 m shows "42 cm".
                    if (shownDistance > 100) {
                        // convert to km
                        shownDistance = shownDistance / 1000;
                        unit = getResources().getString(R.string.km);
                    } else if (shownDistance < 1) {
                        // convert to cm
                        shownDistance = shownDistance * 100;
                        unit = getResources().getString(R.string.cm);
                    }
                    String distanceStr = "";
                    distanceStr = String.format("%.0f %s",shownDistance,unit);
                    distance.setText(distanceStr);
                } else {
                    distanceWrap.setVisibility(View.GONE);
                }

                // A negative elapsed time hides the last-location row.
                if (currentDevice.getLocationLastTimePassed() >= 0) {
                    String timePassedSinceLastLocation = TimeAgo.getInstance(MDM.this).toDuration(currentDevice.getLocationLastTimePassed());
                    lastLocationDate.setText(timePassedSinceLastLocation);
                } else {
                    lastLocationDateWrap.setVisibility(View.GONE);
                }

                // Returning the view containing InfoWindow contents
                return v;
            }
        });
        marker.showInfoWindow();

        // Zoom is capped at 15, or the map's maximum if that is lower. For example, a maximum of
        // 21 gives 15.
        zoomLevel = googleMap.getMaxZoomLevel() < 15 ? googleMap.getMaxZoomLevel(): 15;
        if(zoom) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(deviceLocation, zoomLevel));
        }
        googleMap.getUiSettings().setMapToolbarEnabled(false);
    }

    private void checkLocationValidity(float lat, float lng) {
        // Exactly (0, 0) is treated as having no location fix.
        if(lat==0&&lng==0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.fail_get_location);
            if(!isFinishing()) {
                try {
                AlertDialog alertDialog = builder.create();
                // Every dialog is tracked in alertDialogs, which must already be non-null. Any
                // exception from creating or showing the dialog is ignored.
                alertDialogs.add(alertDialog);
                    if(!isFinishing())
                    {
                        alertDialog.show();
                    }
                } catch (Exception e){

                }
            }
        }
    }
}
