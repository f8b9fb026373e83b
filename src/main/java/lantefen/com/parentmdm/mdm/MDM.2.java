package lantefen.com.parentmdm.mdm;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.os.ResultReceiver;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.map.FetchAddressIntentService;
import lantefen.com.parentmdm.util.CommonUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MDM extends FragmentActivity implements DeviceSelectedListener, ViewPager.OnPageChangeListener, CommonUtils.SchoolTimeCallBack, MyApp.HelpButtonCallback, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,GoogleApiClient
        .OnConnectionFailedListener, LocationListener {
    private RelativeLayout mapRoot;
    private RelativeLayout settingLayout;
    private RelativeLayout pagerLayout;
    private ImageView okButton;
    private TextView favAppButn;
    private TextView allAppButn;
    private TextView controlIcon;
    GoogleMap googleMap;
    private ImageView currentArrowFavButn;
    private ImageView currentArrowAllButn;
    private ImageView currentControlArrow;
    private boolean allSelected;
    private boolean favSelected;
    private boolean controlSelected;
    private boolean timerSelected;

    private ImageView lockBtn;
    private ImageView unlockBtn;
    private DeviceEntry currentDevice;
    private ImageView timerAndRefresh;
    private TextView map;
    private String email;
    private String deviceAddress;
    private TextView settingsBtn;
    /**
     * Static, so the indicator and connection state are shared by every instance of this activity.
     * 1 is treated as connected, and -1 shows the not-connected image after each poll.
     */
    static ImageView connectionImage;
    static int deviceConnected;
    /**
     * Keyed by device token; filled by the polling thread when a device reports status 5.
     */
    private HashMap<String,ArrayList<MDMProfile>> profileList = new HashMap<String, ArrayList<MDMProfile>>();

    boolean mapOpened = false;

    /**
     * Set by each polling thread when it starts. Setting it to false from outside stops the
     * running loop at its next check.
     */
    boolean polling = false;
    int pollingIndex = 0;
    boolean mapReady = false;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Builds the client only once; later calls keep the first one. It is not connected here.
     */
    private void setUpGoogleLocationApi(){
        Log.i("map","set up");
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Switches the screen to the map. It clears the tab selections, removes any fragment tagged
     * "dialog", hides the lock, unlock and OK buttons, and shows refresh.
     */
    private void openMap(){
        if (checkLocationPermission()){
        }
        allSelected = false;
        favSelected = false;
        controlSelected = false;
        mapOpened = true;

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();


        settingLayout.setVisibility(View.GONE);
        mapRoot.setVisibility(View.VISIBLE);
        pagerLayout.setVisibility(View.GONE);
        MapFragment mMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_frag);
        // Cleared before requesting the map, so the polling thread does not draw markers until the
        // map is ready again.
        mapReady =false;
        mMapFragment.getMapAsync(this);


        controlIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_control_01, 0, 0);
        favAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_fav_01, 0, 0);
        allAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_all_01, 0, 0);
        settingsBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_setting_01, 0, 0);
        map.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_location_02, 0, 0);
        lockBtn.setVisibility(View.GONE);
        unlockBtn.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        timerAndRefresh.setImageResource(R.drawable.b_refresh);
        timerAndRefresh.setVisibility(View.VISIBLE);
    }

    /**
     * Either way, the all-apps tab becomes the selected state. Lock and unlock are clickable, and
     * the app list is loaded, only when deviceConnected is 1 and a device is selected.
     */
    private void resetView(){
        lockBtn.setVisibility(View.VISIBLE);
        unlockBtn.setVisibility(View.VISIBLE);
        timerAndRefresh.setImageResource(R.drawable.b_refresh);
        currentArrowFavButn.setImageResource(R.drawable.arrow_down);
        unlockBtn.setImageResource(R.drawable.b_all_yes_01);
        lockBtn.setImageResource(R.drawable.b_all_no_01);
        if (deviceConnected == 1 && currentDevice != null) {
            unlockBtn.setClickable(true);
            lockBtn.setClickable(true);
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
            mapOpened = false;
            controlSelected = false;
            timerSelected = false;
            if (currentDevice != null) {
                setupAllApp();
                setUPallAppAdpater(currentDevice);
            }
        } else {
            unlockBtn.setClickable(false);
            lockBtn.setClickable(false);
            currentControlArrow.setVisibility(View.INVISIBLE);
            currentArrowAllButn.setVisibility(View.INVISIBLE);
            currentArrowFavButn.setVisibility(View.INVISIBLE);
            favAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_fav_01, 0, 0);
            allAppButn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_all_01, 0, 0);
            controlIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_control_01, 0, 0);
            settingsBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_setting_01, 0, 0);
            map.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_location_01, 0, 0);
            favSelected = false;
            allSelected = true;
            mapOpened = false;
            controlSelected = false;
            timerSelected = false;
        }
    }

    private void pollingDeviceStatus() {
        if (currentDevice != null) {
            // A device already flagged as polling gets no second thread; the loop sets the flag on
            // every pass and clears it only on the exits that call setPolling(false).
            if(currentDevice.isPolling()) {
                Log.i("polling",currentDevice.getDeviceName()+" is polling");
                return;
            }
            // Both Handlers are built with the no-argument constructor while the Runnable is
            // constructed, so they bind to the Looper of the thread calling pollingDeviceStatus.
            // That thread must have one, since handleMessage touches views.
            Thread thread = (new Thread(new Runnable() {
                private final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        notifyDeviceUpdate();
                        if (deviceConnected == -1) {
                            connectionImage.setImageResource(R.drawable.g_not_connected);
                        }
                    }
                };
                private final Handler handler2 = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        notifyDeviceUpdate();
                        if (deviceConnected == -1) {
                            connectionImage.setImageResource(R.drawable.g_not_connected);
                        }
                    }
                };

                @Override
                public void run() {
                    if (polling) {

                    }
                    // The index is captured once, so a poll that outlives a later change of
                    // pollingIndex still stores its results but no longer calls
                    // onResponseReceived.
                    int currentPollIndex = pollingIndex;
                    // the loop runs on this local flag; the shared flag only signals a stop from outside
                    boolean polling = true;
                    MDM.this.polling = true;
                    DeviceEntry pollDevice = currentDevice;

                    while (polling) {
                        Log.i("polling", pollDevice.getDeviceName() + "set polling from" + pollDevice.isPolling()+" "+Thread.currentThread().getId());
                        pollDevice.setPolling(true);
                        try {
                            // There is a 10-second wait before every request, including the first.
                            // An interrupt is logged and does not stop the loop.
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The shared field is checked only after the sleep, so a stop request can
                        // take up to 10 seconds to end the loop.
                        if (!MDM.this.polling) {
                            Log.i("polling", pollDevice.getDeviceName() + "!MDM.this.polling"+Thread.currentThread().getId());
                            break;
                        }
                        // Ends this device's poll once the user has switched devices; the next
                        // device starts its own thread.
                        if (!currentDevice.getDeviceId().equals(pollDevice.getDeviceId())) {
                            Log.i("polling", pollDevice.getDeviceName() + " is finishing polling "+Thread.currentThread().getId());
                            pollDevice.setPolling(false);
                            break;
                        }
                        Log.i("poll", "sleep"+Thread.currentThread().getId());
                        JSONObject object = null;
                        HashMap<String, String> params = new HashMap<>();
                        params.put("userid", email);
                        params.put("appid", "md");
                        params.put("requestType", "getBYOD");
                        // Android (case-sensitive match) gets osType 4 and the S2 form of the
                        // stored URL. "mac" in any case gets 3, and everything else gets 1.
                        String apiURL = MyApp.get().getMDPreference().getDevicePlatform(currentDevice.getDeviceId());
                        params.put("api", apiURL);
                        if (currentDevice.getDeviceOS().equals("Android")) {
                            params.put("api", CommonUtils.getS2APIURL(apiURL));
                            params.put("osType", "4");
                        } else if (currentDevice.getDeviceOS().equalsIgnoreCase("mac")) {
                            params.put("osType", "3");
                        } else {
                            params.put("osType", "1");
                        }
                        // If callAPI returns null, response.toString() throws below; the catch
                        // logs it and the loop tries again after the next sleep.
                        object = MDM.callAPI(null, params, null, email);
                        try {
                            JSONObject response = object;
                            JSONArray data;
                            // The refresh message goes out before the response is read, so the UI
                            // is notified on every pass, even one whose parsing fails.
                            Message msgObj = handler.obtainMessage();
                            Bundle b = new Bundle();
                            b.putString("message", "");
                            msgObj.setData(b);
                            handler.sendMessage(msgObj);
                            // response is there
                            Log.i("response", response.toString());
                            data = response.getJSONArray("data");
                            // An empty data array ends polling for this device and clears its
                            // flag.
                            if (data.length() != 0) {

                                // Every entry updates the stored status for its own udid.
                                // Location, timestamp and profiles are taken only from the entry
                                // whose token matches pollDevice.
                                for (int q = 0; q < data.length(); q++) {
                                    String deviceToken = data.getJSONObject(q).getString("token");
                                    Log.d("Device status", data.getJSONObject(q).getInt("last_command_status") + "");
                                    MyApp.get().getMDPreference().setDeviceStatus(data.getJSONObject(q).getString("device_udid"), data.getJSONObject(q).getInt("last_command_status"));
                                    if (pollDevice.getDeviceToken().equals(deviceToken)) {
                                        if (data.getJSONObject(q).has("lat") && data.getJSONObject(q).has("lng")) {
                                            String lat = data.getJSONObject(q).getString("lat");
                                            String lng = data.getJSONObject(q).getString("lng");

                                            Log.i("poll map device", pollDevice.getDeviceName() + " " + lat + " " + lng);
                                            float latF, lngF;
                                            // If either value fails to parse, both become 0. For
                                            // example, lat "12.5" with lng "x" gives 0,0, which
                                            // still counts as a change and is stored.
                                            try {
                                                latF = Float.parseFloat(lat);
                                                lngF = Float.parseFloat(lng);
                                            } catch (Exception e) {
                                                latF = 0;
                                                lngF = 0;
                                            }
                                            // Exact float comparison; an unchanged position
                                            // triggers neither the address lookup nor the marker
                                            // redraw.
                                            if (latF != pollDevice.getLat() || lngF != pollDevice.getLng()) {
                                                pollDevice.setLatLng(latF, lngF);
                                                // Reference comparison: the address lookup and
                                                // marker update run only if this same entry is still
                                                // the selected device.
                                                if (pollDevice == currentDevice){
                                                    getLocationAddress(pollDevice, latF, lngF);
                                                    if (mapReady && googleMap!=null) {
                                                        try {

                                                            setMapMarker(googleMap, false);
                                                        } catch (Exception e) {
                                                            //TODO may crash on early access
                                                        }
                                                    }
                                                }

                                            }
                                        }
                                        if (data.getJSONObject(q).has("last_location_date")) {
                                            String lastLocationDateStr = data.getJSONObject(q).getString("last_location_date");
                                            // No time zone is set, so the timestamp is read in the
                                            // phone's default zone and the elapsed time is
                                            // measured against the phone's clock.
                                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                            try {
                                                Date lastLocationDate = df.parse(lastLocationDateStr);
                                                long timelapsed = System.currentTimeMillis() - lastLocationDate.getTime();
                                                pollDevice.setLocationLastTimePassed(timelapsed);
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    // getString returns the text form of a numeric field, so a
                                    // status of 5 matches "5". Only a 5 for the polled device ends
                                    // the loop.
                                    if (data.getJSONObject(q).getString("last_command_status").equals("5") && pollDevice.getDeviceToken().equals(deviceToken)) {
                                        if (data.getJSONObject(q).has("device_udid") && data.getJSONObject(q).has("mdm_profiles")) {
                                            String udid = data.getJSONObject(q).getString("device_udid");
                                            JSONArray mdmProfilesJson = data.getJSONObject(q).getJSONArray("mdm_profiles");
                                            ArrayList<MDMProfile> profileArrayList = new ArrayList<>();
                                            for (int m = 0; m < mdmProfilesJson.length(); m++) {
                                                JSONObject profile = mdmProfilesJson.getJSONObject(m);
                                                // Profiles missing any of the four keys are skipped.
                                                // A non-string pid, name or id makes the cast throw,
                                                // which abandons the rest of this pass.
                                                if (profile.has("pid") && profile.has("profile_name") && profile.has("profile_id") && profile.has("profile_attribute")) {
                                                    String pid = (String) profile.get("pid");
                                                    String prm = (String) profile.get("profile_name");
                                                    String prd = (String) profile.get("profile_id");
                                                    String profileAttr = profile.getString("profile_attribute");
                                                    MDMProfile p = new MDMProfile(pid, prm, prd);
                                                    if (profile.has("installed")) {
                                                        String installedVal = profile.getString("installed");
                                                        // A missing or non-numeric "installed" is stored as
                                                        // not installed. Only a value above 0 is stored as
                                                        // installed.
                                                        int installedNum = 0;
                                                        if (installedVal != null) {
                                                            try {
                                                                installedNum = Integer.parseInt(installedVal);
                                                            } catch (NumberFormatException nfe) {
                                                                installedNum = 0;
                                                            }
                                                        }

                                                        if (installedNum > 0) {
                                                            MyApp.get().getMDPreference().setDeviceProfile(udid, p.profileName, true);
                                                        } else {
                                                            MyApp.get().getMDPreference().setDeviceProfile(udid, p.profileName, false);
                                                        }
                                                    } else {
                                                        MyApp.get().getMDPreference().setDeviceProfile(udid, p.profileName, false);
                                                    }
                                                    // An empty attribute string leaves the display name
                                                    // unset and uses the default setting icon in black.
                                                    if (!profileAttr.isEmpty()) {
                                                        JSONObject profileAttrObj = new JSONObject(profileAttr);
                                                        p.setProfileDisplayName(profileAttrObj.getString("langkey"));
                                                        p.setProfileIcon(profileAttrObj.getString("icon"));
                                                        p.setProfileIconColor(profileAttrObj.getString("icon-color"));
                                                    } else {
                                                        p.setProfileIcon(getResources().getString(R.string.setting_icon));
                                                        p.setProfileIconColor("#000000");
                                                    }
                                                    profileArrayList.add(p);
                                                    // The same list object is stored each time, so after
                                                    // the loop the map holds every accepted profile. If
                                                    // none is accepted, the previous list for this token
                                                    // stays.
                                                    profileList.put(deviceToken, profileArrayList);
                                                }
                                            }
                                        }
                                        if(pollingIndex == currentPollIndex){
                                            Log.i("Polling","Global index: "+pollingIndex+" Local index: "+currentPollIndex);
                                            onResponseReceived(pollDevice);
                                        }
                                        // Clearing the local flag ends the while loop, and the
                                        // break leaves the for loop over data.
                                        polling = false;
                                        pollDevice.setPolling(false);
                                        Message msgObj2 = handler2.obtainMessage();
                                        b.putString("message", "");
                                        msgObj2.setData(b);
                                        handler.sendMessage(msgObj2);
                                        break;
                                    }
                                }
                                notifyDeviceUpdate();
                            }else {
                                pollDevice.setPolling(false);
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }

            }));

            thread.start();

        }
    }



    /**
     * Starts FetchAddressIntentService for the given coordinates; the address comes back through
     * the ResultReceiver.
     */
    private void getLocationAddress(final DeviceEntry entry, float latF, float lngF) {
        Location location = new Location("");
        location.setLatitude(latF);
        location.setLongitude(lngF);

        Intent intent = new Intent(this, FetchAddressIntentService.class);
        // With a null Handler, onReceiveResult runs on the thread that sends the result, so the
        // display update is posted to the UI thread. The address is stored on the entry before
        // that post.
        intent.putExtra("lantefen.com.parentmdm.receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                String deviceAddress = resultData.getString("lantefen.com.parentmdm.RESULT_DATA_KEY");
                Log.i("Address",deviceAddress);
                Log.i("Address","Display");

                entry.setAddress(deviceAddress);
                MDM.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        displayAddressOutput();

                    }
                });
            }
        });
        intent.putExtra("lantefen.com.parentmdm.LOCATION_DATA_EXTRA", location);
        startService(intent);
    }

}
