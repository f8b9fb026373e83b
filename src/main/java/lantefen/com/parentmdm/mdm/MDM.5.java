package lantefen.com.parentmdm.mdm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.util.CommonUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device list screen. Devices come from one or more API endpoints and are merged into one sorted
 * list. Shared counters track how many endpoint responses are still outstanding.
 */
public class MDM extends FragmentActivity implements DeviceSelectedListener, ViewPager.OnPageChangeListener, CommonUtils.SchoolTimeCallBack, MyApp.HelpButtonCallback, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * 1 once at least one device has been listed, 0 when none is connected. Static, so the value
     * is shared by every instance of this activity.
     */
    static int deviceConnected = 0;
    /**
     * Counts down by one per endpoint response, success or failure, so 0 means every endpoint has
     * answered.
     */
    static int numberOfAPI = 4;
    private ArrayList<AlertDialog> alertDialogs;
    RelativeLayout connectionDisplay;
    private DeviceEntry currentDevice;
    private HashMap<String, ArrayList<AppEntry>> deviceAppListMap;
    private ArrayList<DeviceEntry> deviceEntries;
    private TextView deviceName;
    HashSet<String> deviceUUIDList ;
    private HashMap<String, TableRow> favIndicatorHolderMap;
    private HashMap<String, LauncherPagerAdapter> favPagerAdapterHashMap;
    private HashMap<String, ViewPager> favPagerHashMap;
    private HashMap<String, TableRow> indicatorHolderMap;
    private boolean islocked;
    private ProgressDialog pDialog;
    private HashMap<String, LauncherPagerAdapter> pagerAdapterHashMap;
    private HashMap<String, ViewPager> pagerHashMap;
    private HashMap<String, ArrayList<MDMProfile>> profileList = new HashMap<String, ArrayList<MDMProfile>>();
    private boolean openDeviceMenuOnStart = false;
    private int apiToCall = 0;
    /**
     * Number of endpoint calls that failed. When it equals apiToCall, every call failed.
     */
    private int disconnect = 0;

    /**
     * Asks one endpoint for its devices and merges the result into deviceEntries, the pager maps
     * and the stored preferences. The response arrives on the Handler, not on return.
     */
    public void getBYODDevice(String email, String URL) throws JSONException {
        JSONObject requestParams = new JSONObject();
        requestParams.put("email", email);
        requestParams.put("appid", "md");
        requestParams.put("requestType", "getBYOD");
        requestParams.put("api", URL);

        // Ids of the devices this endpoint returned in this response, used below to find stored
        // devices it no longer lists.
        final Set<String> currentAPIEntries = new HashSet<>();

        MyApp.get().getAPIHandler().callESAPI(requestParams, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String response = msg.getData().getString("response");
                String deviceOS ="";
                String platform = "";
                String platformName = "";
                // Failure path: counts the failure and still decrements numberOfAPI, so the "all
                // answered" checks can reach zero.
                if (msg.getData().containsKey("exception")){
                    Exception e = (Exception) msg.getData().getSerializable("exception");
                    pDialog.dismiss();
                    TextView noConnection = (TextView) findViewById(R.id.no_connection_text);
                    disconnect++;
                    // The no-connection text is shown here only when every call has failed; the OK
                    // button also shows it when no device is listed.
                    if (disconnect == apiToCall){
                        deviceConnected = 0;
                        noConnection.setText(R.string.mdm_no_connection);
                    }
                    numberOfAPI--;
                    AlertDialog.Builder alert = new AlertDialog.Builder(MDM.this);
                    alert.setTitle(platformName);
                    alert.setMessage(getResources().getString(R.string.service_na));

                    alert.setPositiveButton(getResources().getString(R.string.button_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    dialog.dismiss();

                                    if ((deviceEntries == null || deviceEntries.isEmpty())) {
                                        deviceConnected = 0;
                                        noConnection.setText(R.string.mdm_no_connection);

                                    }
                                    if (openDeviceMenuOnStart) {
                                        openDeviceSetting();
                                    }
                                }
                            });
                    alert.setNegativeButton(R.string.reg_device_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(MDM.this, NewPairActivity.class);
                            startActivity(intent);
                        }
                    });
                    alert.setCancelable(false);
                    AlertDialog alertDialog = alert.create();
                    alertDialogs.add(alertDialog);
                    // Skips showing a dialog for an activity that is finishing.
                    if (!isFinishing()) {
                        alertDialog.show();
                    }
                }else {
                try {
                    // The first response to reach this point finds the counter unchanged, so it
                    // clears the old list. Later responses in the same round append to it.
                    if (numberOfAPI == apiToCall) {
                        deviceEntries.clear();
                        deviceUUIDList.clear();
                    }
                    CommonUtils.LogI("device name and platform", "JSON Response: " + response);
                    JSONArray jaDeviceList = new JSONObject(response).getJSONArray("data");
                    for (int i = 0; i < jaDeviceList.length(); i++) {
                        JSONObject joDevice = jaDeviceList.getJSONObject(i);
                        String deviceName = joDevice.getString("DeviceName");
                        String token = joDevice.getString("token");
                        String osVersion = "";

                        // device_type 4 is Android, 3 is mac, and any other value is treated as
                        // iOS.
                        if (joDevice.getInt("device_type") == 4) {
                            deviceOS = "Android";
                        } else if (joDevice.getInt("device_type") == 3) {
                            deviceOS = "mac";
                        } else {
                            deviceOS = "iOS";
                        }

                        // A missing device_udid is caught, and the empty default is used as the
                        // id.
                        String udid = ""; // a Unique Identifier of device
                        try{
                        udid = joDevice.getString("device_udid");}
                        catch(Exception e){e.printStackTrace();}
                        deviceUUIDList.add(udid);
                        MyApp.get().getMDPreference().putAPIList(URL);
                        MyApp.get().getMDPreference().putToAPIDeviceList(URL, udid);

                        try {
                            osVersion = joDevice.getString("OSVersion");
                        } catch (Exception e) {
                        }


                        // A name saved locally for this udid takes precedence over the name sent
                        // by the server.
                        if (!MyApp.get().getMDPreference().getDeviceName(udid).equals("")) {
                            deviceName = MyApp.get().getMDPreference().getDeviceName(udid);
                        }
                        boolean islocked = false;
                        // Only the exact string "1" marks the device as locked.
                        if (jaDeviceList.getJSONObject(i).getString("app_locked").equals("1")) {
                            islocked = true;
                        }

                        if (jaDeviceList.getJSONObject(i).has("mdm_profiles")) {
                            JSONArray mdmProfilesJson = jaDeviceList.getJSONObject(i).getJSONArray("mdm_profiles");
                            ArrayList<MDMProfile> profileArrayList = new ArrayList<>();
                            Log.d("MDM profile list", jaDeviceList.getJSONObject(i).get("mdm_profiles").toString());
                            for (int b = 0; b < mdmProfilesJson.length(); b++) {
                                JSONObject profile = mdmProfilesJson.getJSONObject(b);
                                // Profiles lacking any of these four keys are skipped.
                                if (profile.has("pid") && profile.has("profile_name") && profile.has("profile_id") && profile.has("profile_attribute")) {
                                    String pid = (String) profile.get("pid");
                                    String prm = (String) profile.get("profile_name");
                                    String prd = (String) profile.get("profile_id");
                                    String profileAttr = profile.getString("profile_attribute");
                                    Log.i("Profile Attr", profileAttr);
                                    MDMProfile p = new MDMProfile(pid, prm, prd);
                                    if(profile.has("installed")){
                                        String installedVal = profile.getString("installed");
                                        Log.i("Profile", installedVal);
                                        int installedNum = 0;
                                        if(installedVal!=null){
                                            try{
                                                // A non-numeric installed value counts as 0. Only a
                                                // positive value stores the profile as installed; a
                                                // missing key stores it as not installed.
                                                installedNum=Integer.parseInt(installedVal);
                                            }catch(NumberFormatException e){
                                                installedNum = 0;
                                            }
                                        }
                                        if(installedNum>0) {
                                            MyApp.get().getMDPreference().setDeviceProfile(udid, p.profileName,true);
                                        }else{
                                            MyApp.get().getMDPreference().setDeviceProfile(udid, p.profileName,false);
                                        }
                                    }else{
                                        MyApp.get().getMDPreference().setDeviceProfile(udid, p.profileName,false);
                                    }
                                    // A non-empty attribute must be JSON with langkey, icon and
                                    // icon-color. Otherwise the JSONException ends handling of
                                    // this whole response at the catch below. An empty attribute
                                    // gets the default icon in black.
                                    if (!profileAttr.isEmpty()) {
                                        JSONObject profileAttrObj = new JSONObject(profileAttr);
                                        p.setProfileDisplayName(profileAttrObj.getString("langkey"));
                                        p.setProfileIcon(profileAttrObj.getString("icon"));
                                        p.setProfileIconColor(profileAttrObj.getString("icon-color"));
                                    } else {
                                        p.setProfileIcon(getResources().getString(R.string.setting_icon));
                                        p.setProfileIconColor("#000000");
                                    }
                                    Log.d("MDM", jaDeviceList.getJSONObject(i).getJSONArray("mdm_profiles").getJSONObject(b).toString());
                                    profileArrayList.add(p);
                                    // Keyed by device token. Each accepted profile re-puts the
                                    // same list, so the map ends up holding this device's full
                                    // list.
                                    profileList.put(token, profileArrayList);
                                }
                            }
                        }
                        CommonUtils.LogI("MDM", "MDM profile: " + jaDeviceList.getJSONObject(i).toString());
                        DeviceEntry newEntry = new DeviceEntry(deviceName, udid, deviceOS, token, platform, false, false, false, osVersion);
                        newEntry.setLock(islocked);
                        // md_access equal to 1 blocks access; a missing key or any other value
                        // allows it.
                        if (joDevice.has("md_access") && joDevice.getInt("md_access") == 1) {
                            newEntry.setCanBeAccess(false);
                        } else {
                            newEntry.setCanBeAccess(true);
                        }
                        deviceEntries.add(newEntry);
                        currentAPIEntries.add(newEntry.getDeviceId());
                        // setting LatLng

                        if (joDevice.has("lat") && joDevice.has("lng")) {
                            String lat = joDevice.getString("lat");
                            String lng = joDevice.getString("lng");
                            float latF;
                            float lngF;
                            // Unparsable coordinates fall back to 0, 0 rather than dropping the
                            // location.
                            try {
                                latF = Float.parseFloat(lat);
                                lngF = Float.parseFloat(lng);
                            } catch (Exception e) {
                                latF = 0;
                                lngF = 0;
                            }
                            newEntry.setLatLng(latF, lngF);
                            getLocationAddress(newEntry, latF, lngF);
                        }

                        if (joDevice.has("last_location_date")) {
                            String lastLocationDateStr = joDevice.getString("last_location_date");
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                            try {
                                Date lastLocationDate = df.parse(lastLocationDateStr);
                                // Milliseconds since the server timestamp, which is parsed in the
                                // device's default time zone. For example, a time parsed as 90
                                // seconds ago gives 90000.
                                long timelapsed = System.currentTimeMillis() - lastLocationDate.getTime();
                                newEntry.setLocationLastTimePassed(timelapsed);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        CommonUtils.LogI("device name and platform", "name: " + deviceName);
                        CommonUtils.LogI("device name and platform", "platform: " + platform);
                        CommonUtils.LogI("device name and platform", "OS: " + deviceOS);
                        MyApp.get().getMDPreference().setDeviceName(udid, deviceName);
                        MyApp.get().getMDPreference().setDeviceLat(udid, joDevice.getString("lat"));
                        MyApp.get().getMDPreference().setDeviceLng(udid, joDevice.getString("lng"));
                        MyApp.get().getMDPreference().setDeviceToken(udid, joDevice.getString("token"));
                        MyApp.get().getMDPreference().setDevicePlatform(udid, URL);
                        MyApp.get().getMDPreference().setDeviceOS(udid, deviceOS);
                        MyApp.get().getMDPreference().setDeviceKid(udid, joDevice.getString("ref_id"));
                        MyApp.get().getMDPreference().setDeviceOS(udid, deviceOS);
                    }

                    deviceAppListMap = new HashMap<String, ArrayList<AppEntry>>();
                    // Case-insensitive sort by display name, so the merged list is ordered the
                    // same way whichever endpoint answers first.
                    Collections.sort(deviceEntries, new Comparator<DeviceEntry>() {
                        @Override
                        public int compare(DeviceEntry deviceEntry, DeviceEntry deviceEntry2) {
                            return deviceEntry.getDeviceName().compareToIgnoreCase(deviceEntry2.getDeviceName());
                        }
                    });

                    for (int i = 0; i < deviceEntries.size(); i++) {
                        String token = deviceEntries.get(i).getDeviceToken();
                        ViewPager pager = new ViewPager(MDM.this);
                        // Setup Pager Layout
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0, 60, 0, 0);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        pager.setLayoutParams(params);
                        // Distinct view id per device position, e.g. the third device (i = 2) gets
                        // 4098.
                        pager.setId(i + 4096);

                        pagerHashMap.put(token, pager);
                        pagerAdapterHashMap.put(token, new LauncherPagerAdapter(MDM.this, getSupportFragmentManager()));
                        indicatorHolderMap.put(token, new TableRow(MDM.this));
                        favPagerHashMap.put(token, pager);
                        favPagerAdapterHashMap.put(token, new LauncherPagerAdapter(MDM.this, getSupportFragmentManager()));
                        favIndicatorHolderMap.put(token, new TableRow(MDM.this));
                    }

                    pDialog.dismiss();


                    boolean deviceRemoved = false;
                    // Iterates over a copy, so the loop does not depend on the removals made
                    // inside it.
                    HashSet<String> temp = new HashSet<String>(MyApp.get().getMDPreference().getAPIDeviceList(URL));
                    for (String s : temp) {
                        // A device stored for this endpoint but absent from this response counts
                        // as removed, and its stored entries are deleted.
                        if (!currentAPIEntries.contains(s)) {
                            deviceRemoved = true;
                            MyApp.get().getMDPreference().removeDeviceFromList(s);
                            MyApp.get().getMDPreference().removeDeviceFromAPIList(URL, s);
                        }
                    }

                    Log.i("device rm", URL + " " + deviceRemoved);
                    Log.i("device list after", URL + " " + deviceEntries.size());
                    Log.i("api num", URL + " " + numberOfAPI);

                    // Decremented only after this response is fully merged, so 0 means the last
                    // endpoint has been handled.
                    numberOfAPI--;
                    if (deviceEntries != null && deviceEntries.size() > 0) {
                        connectionDisplay.setVisibility(View.GONE);
                        deviceConnected = 1;
                        if (deviceEntries.size() > 0 && deviceConnected == 1) {
                            // Only when nothing is selected yet: picks the first device in sorted
                            // order and does not override an existing choice.
                            if (currentDevice == null) {
                                currentDevice = deviceEntries.get(0);
                                selectedDevice(currentDevice);
                                notifyDeviceUpdate();
                            }
                        }

                        // The device menu opens only once, after the last endpoint answers.
                        if (numberOfAPI == 0 && openDeviceMenuOnStart) {
                            openDeviceSetting();
                        }
                        pDialog.dismiss();
                        if (deviceRemoved) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(MDM.this);
                            alert.setMessage(getResources().getString(R.string.device_removed));

                            alert.setPositiveButton(getResources().getString(R.string.button_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    });
                            alert.setCancelable(false);
                            AlertDialog alertDialog = alert.create();
                            alertDialogs.add(alertDialog);
                            if (!isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    } else {
                        // Reached when no device is listed from any endpoint handled so far. This
                        // endpoint is dropped from the stored API list.
                        MyApp.get().getMDPreference().removeAPIFromList(URL);
                        if (deviceRemoved) {
                            Log.i("api num", "api empty " + URL + " " + numberOfAPI);
                            AlertDialog.Builder alert = new AlertDialog.Builder(MDM.this);
                            alert.setMessage(getResources().getString(R.string.device_removed));

                            alert.setPositiveButton(getResources().getString(R.string.button_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            // Goes to pairing only if every endpoint answered,
                                            // none failed and the list is still empty. finish()
                                            // closes this screen so it is not returned to.
                                            if (numberOfAPI == 0 && disconnect == 0 && (deviceEntries == null || deviceEntries.isEmpty())) {
                                                Intent pairIntent = new Intent(MDM.this, NewPairActivity.class);
                                                pairIntent.putExtra("ERROR", "ERROR");
                                                startActivity(pairIntent);
                                                finish();
                                            }
                                        }
                                    });
                            alert.setCancelable(false);
                            AlertDialog alertDialog = alert.create();
                            alertDialogs.add(alertDialog);
                            if (!isFinishing()) {
                                alertDialog.show();
                            }
                        } else {
                            if (numberOfAPI == 0 && disconnect == 0 && (deviceEntries == null || deviceEntries.isEmpty())) {
                                Intent pairIntent = new Intent(MDM.this, NewPairActivity.class);
                                pairIntent.putExtra("ERROR", "ERROR");
                                startActivity(pairIntent);
                                finish();
                            }
                        }
                        pDialog.dismiss();
                    }
                    pDialog.dismiss();
                    Log.i("Profile", "Device api:" + URL);
                    Log.i("Profile", "Device List(" + deviceOS + "):" + response);
                }  catch (JSONException | NullPointerException e) {
                    Log.e("Profile", "Device List error: ");
                        e.printStackTrace();
                        pDialog.dismiss();
                    }
                }
            }
        });

    }

    /**
     * Builds a checkBYOD request for one device token and returns whatever callAPI returns.
     */
    private JSONObject getDeviceInfo(String deviceToken, String email) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", email);
        params.put("appid", "md");
        params.put("deviceToken", deviceToken);
        params.put("requestType", "checkBYOD");
        JSONObject response = callAPI(null, params, null, email);
        return response;
    }
}
