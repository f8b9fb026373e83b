package lantefen.com.parentmdm.mdm;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.fragment.LoadingFragment;
import lantefen.com.parentmdm.util.CommonUtils;
import lantefen.com.parentmdm.util.ContextWrapper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDM extends FragmentActivity implements DeviceSelectedListener,
        ViewPager.OnPageChangeListener, CommonUtils.SchoolTimeCallBack, MyApp.HelpButtonCallback, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    DialogFragment loadingFragment;
    Set<String> tempAllowedAppList = new HashSet<>();
    Set<String> allowedAppList;
    private ImageView unlockBtn;
    private boolean refresh;
    private ImageView lockBtn;
    private ImageView okButton;
    private TextView settingsBtn;
    private ImageView timerAndRefresh;
    private ImageView currentArrowFavButn;
    private ImageView currentArrowAllButn;
    private TextView favAppButn;
    private TextView allAppButn;
    private TextView deviceName;
    private ArrayList<MDMProfile> pendingProfileList;
    private DeviceEntry currentDevice;
    private ProgressDialog pDialog;
    private TextView totalApps;
    private int totalAppsNum = 0;
    private ArrayList<AppEntry> currentDeviceAppList;
    static boolean isActive = false;
    private float density;
    private TextView map;
    private boolean needUpdateStudentApp = false;
    private String email;
    private boolean timerSelected;
    private boolean allSelected;
    private boolean favSelected;
    private boolean controlSelected;
    private TextView controlIcon;
    private String TAG = MDM.class.getSimpleName();
    boolean mapOpened = false;
    static int deviceConnected = 0;

    private void queryDeviceAppList(DeviceEntry d, String email) {
        Log.d("LEOLEO", "queryDeviceAppList");

        MyApp app = MyApp.get();
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", email);
        params.put("appid", "md");
        params.put("requestType", "queryMyDeviceAppList");
        params.put("deviceToken", d.getDeviceToken());
        params.put("parent_udid", CommonUtils.md5(CommonUtils.getUUID(app)));
        String apiURL = app.getMDPreference().getDevicePlatform(d.getDeviceId());
        params.put("api", apiURL);

        // Android gets the URL from getS2APIURL and osType "4", "mac" in any case gets "3", and
        // every other OS gets "1". Only the Android test is case-sensitive.
        if (d.getDeviceOS().equals("Android")) {
            params.put("api", CommonUtils.getS2APIURL(apiURL));
            params.put("osType", "4");
        } else if (d.getDeviceOS().equalsIgnoreCase("mac")) {
            params.put("osType", "3");
        } else {
            params.put("osType", "1");
        }

        // Runs on the AsyncTask background thread, so the UI updates below go through
        // runOnUiThread.
        JSONObject response = callAPI(null, params, null, email);
        DisplayMetrics metrics = new DisplayMetrics();
        float density = getResources().getDisplayMetrics().density;
        final int size = (int) (50 * density);

        if (response != null) {
            try {
                Log.d("MDM", response.toString());
                final JSONArray data = response.getJSONArray("data");
                CommonUtils.LogI("bitmap no of apps", data.length() + "");
                CommonUtils.LogI("applist", data.toString());
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Max equals the app count, so the per-app increments below fill the bar
                        // exactly.
                        pDialog.setMax(data.length());
                    }
                });

                currentDeviceAppList = new ArrayList<>();
                // Can end true only on Android, because other OSes force it back to false on every
                // entry.
                needUpdateStudentApp = false;
                for (int i = 0; i < data.length(); i++) {
                    String appName = data.getJSONObject(i).getString("app_name");
                    String bundle_id = data.getJSONObject(i).getString("bundle_identifier");
                    String imageUrlNotDecoded = data.getJSONObject(i).getString("app_image");
                    String version = "0";
                    if (data.getJSONObject(i).has("app_version")) {
                        version = data.getJSONObject(i).getString("app_version");
                    }
                    //trim chars from version string
                    version = version.replaceAll("[^\\d.]", "");
                    if (d.getDeviceOS().equalsIgnoreCase("Android")) {
                        try {
                            if (bundle_id != null && bundle_id.equals("com.lantefen.eschooltab")) {
                                CommonUtils.LogI("applist", version);
                                // A false here means the installed version is below the minimum,
                                // which is 1.7.0 or 1.1.6 depending on the package.
                                if (!compareStudentAppVersion(version, "1.7.0")) {
                                    needUpdateStudentApp = true;
                                    CommonUtils.LogI("applist", "need update");
                                }
                            }

                            if (bundle_id != null && bundle_id.equals("com.hkte.student")) {
                                CommonUtils.LogI("applist", version);
                                if (!compareStudentAppVersion(version, "1.1.6")) {
                                    needUpdateStudentApp = true;
                                    CommonUtils.LogI("applist", "need update");
                                }
                            }
                        } catch (Exception e) {

                        }
                    } else {
                        needUpdateStudentApp = false;
                    }
                    // Drops every backslash in the image URL, e.g. a\/b becomes a/b.
                    String urlString = imageUrlNotDecoded.replace("\\", "");
                    System.out.println("APP_NAME:" + bundle_id);
                    Log.d("APP", urlString);
                    currentDeviceAppList.add(new AppEntry(appName, bundle_id, urlString));
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pDialog.incrementProgressBy(1);
                        }
                    });
                }
                // On a JSON error midway, the list keeps the entries parsed so far and this count
                // is not updated.
                totalAppsNum = currentDeviceAppList.size();
                MDM.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        totalApps.setText(totalAppsNum + "");
                    }
                });
                pDialog.dismiss();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("APPError", e.getMessage());
            }
        }
    }

    /**
     * True when versionInDevice is at or above compatibleVersion. Exceptions from versionCompare
     * reach the caller.
     */
    private boolean compareStudentAppVersion(String versionInDevice, String compatibleVersion) {
        if (CommonUtils.versionCompare(versionInDevice, compatibleVersion) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Only appId[0] is sent. A null response or a missing responseCode is caught below and only
     * logged.
     */
    private void lockApp(DeviceEntry d, String email, String[] appId) {
        Log.d("locking", "single lock");
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", email);
        params.put("appid", "md");
        params.put("requestType", "sendCMD");
        params.put("commandDetail", "LockApp");
        params.put("deviceToken", d.getDeviceToken());
        String apiURL = MyApp.get().getMDPreference().getDevicePlatform(d.getDeviceId());
        params.put("api", apiURL);
        if (d.getDeviceOS().equals("Android")) {
            params.put("api", CommonUtils.getS2APIURL(apiURL));
            params.put("osType", "4");
        } else if (d.getDeviceOS().equalsIgnoreCase("mac")) {
            params.put("osType", "3");
        } else {
            params.put("osType", "1");
        }
        HashMap<String, String> extra = new HashMap<>();
        extra.put("appId", appId[0]);
        extra.put("PayloadIdentifier", "com.lantefen.mdm.lockapp");
        JSONObject response = callAPI(null, params, extra, email);
        Log.d("mlock params", params.toString());
        try {
            Log.d("mlock response", response.toString());
            // Marks currentDevice, not d, as locked.
            if (response.getString("responseCode").equals("0")) {
                currentDevice.setLock(true);
                onSend(currentDevice);
            }
        } catch (NullPointerException | JSONException e) {
            e.printStackTrace();
            CommonUtils.LogI("", "mlock error:" + e.toString());
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Locale newLocale = MyApp.get().getLocale();
        Log.d(TAG, "Attach base Context " + newLocale);
        Context context = ContextWrapper.wrap(newBase, newLocale);
        super.attachBaseContext(context);
    }

    /**
     * Built as a full JSONObject because extra holds a nested array of apps, which the String-only
     * params map cannot carry. With isTimer set it sends "timerCMD" with start, end and weekdays;
     * otherwise it sends an immediate "sendCMD".
     */
    private void lockMultipleApp(DeviceEntry d, String email, ArrayList<String> appList, boolean isTimer,
                                 int repeatType, String startTime, String endTime, String weekdays) {
        Log.d("mlock", "locking");
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", email);
        params.put("appid", "md");
        if (isTimer) {
            params.put("requestType", "timerCMD");
            params.put("start_time", startTime);
            params.put("end_time", endTime);
            params.put("weekdays", weekdays);
        } else {
            params.put("requestType", "sendCMD");
        }
        params.put("commandDetail", "LockApp");
        params.put("osType", "4");

        String apiURL = MyApp.get().getMDPreference().getDevicePlatform(d.getDeviceId());
        params.put("api", apiURL);
        if (d.getDeviceOS().equals("Android")) {
            params.put("api", CommonUtils.getS2APIURL(apiURL));
            params.put("osType", "4");
        } else if (d.getDeviceOS().equalsIgnoreCase("mac")) {
            params.put("osType", "3");
        } else {
            params.put("osType", "1");
        }
        params.put("deviceToken", d.getDeviceToken());

        HashMap<String, String> extra = new HashMap<>();
        extra.put("PayloadIdentifier", "com.lantefen.mdm.lockapp");

        // Each app becomes {"name": package} inside extra.package, with isMultiple true. For
        // example, two apps give [{"name":"a"},{"name":"b"}].
        JSONObject mainObject = new JSONObject(params);
        JSONObject extraObject = new JSONObject(extra);
        try {
            extraObject.put("isMultiple", true);
            JSONArray appArray = new JSONArray();
            for (int i = 0; i < appList.size(); i++) {
                JSONObject app = new JSONObject();
                app.put("name", appList.get(i));
                appArray.put(app);
            }
            extraObject.put("package", appArray);
            mainObject.put("extra", extraObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("mlock request :", mainObject.toString());
        // Passing only the object makes callAPI take the URL from its "api" field.
        JSONObject response = callAPI(mainObject, null, null, email);
        try {
            CommonUtils.LogI("mlock", "response from lockapp:" + response);
            if (response != null && response.getString("responseCode").equals("0")) {
                // A timer succeeds only with responseCode "0" and data.status 1. Any other timer
                // reply reports failure through the loading fragment, which must be a
                // LoadingFragment.
                if (isTimer) {
                    if (response.has("data")) {
                        if (response.getJSONObject("data").has("status") && response.getJSONObject("data").getInt("status") == 1) {
                            onResponseReceived(d);
                            Log.i("Timer", "success");
                        }else{
                            ((LoadingFragment)loadingFragment).setTimerFail();
                        }
                    }else{
                        ((LoadingFragment)loadingFragment).setTimerFail();
                    }

                } else {
                    currentDevice.setLock(true);
                    onSend(d);
                }
            } else {
                if (isTimer) {
                    ((LoadingFragment) loadingFragment).setTimerFail();
                }
            }
            // A reset_passcode is stored whatever the responseCode. A null response throws here
            // and is caught, so nothing is stored.
            if (response.has("reset_passcode")) {
                MyApp.get().getMDPreference().setDevicePassCode(d.getDeviceId(),response.getString("reset_passcode"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * With cancelTimer, extra.isTimer is "true" only for non-"hkt" platforms on "kiddi" or
     * "Android" devices.
     */
    private void unlockApp(DeviceEntry d, String email, boolean cancelTimer) {
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", email);
        params.put("appid", "md");
        params.put("requestType", "sendCMD");
        params.put("commandDetail", "UnLockApp");
        params.put("deviceToken", d.getDeviceToken());
        String apiURL = MyApp.get().getMDPreference().getDevicePlatform(d.getDeviceId());
        params.put("api", apiURL);
        if (d.getDeviceOS().equals("Android")) {
            params.put("api", CommonUtils.getS2APIURL(apiURL));
            params.put("osType", "4");
        } else if (d.getDeviceOS().equalsIgnoreCase("mac")) {
            params.put("osType", "3");
        } else {
            params.put("osType", "1");
        }
        HashMap<String, String> extra = new HashMap<>();
        extra.put("PayloadIdentifier", "com.lantefen.mdm.lockapp");
        if (!d.getDevicePlatform().equalsIgnoreCase("hkt")) {
            if (cancelTimer) {
                if (d.getDeviceOS().equalsIgnoreCase("kiddi") || d.getDeviceOS().equalsIgnoreCase("Android"))
                    extra.put("isTimer", "true");
            }
        }
        JSONObject response = callAPI(null, params, extra, email);
        if (response != null) {
            try {
                // getString throws JSONException when responseCode is absent, so that case ends in
                // the catch.
                if (response.getString("responseCode") != null) {
                    if (response.getString("responseCode").equals("0")) {
                        currentDevice.setLock(false);
                        onSend(currentDevice);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts one request and returns the parsed JSON reply. It returns null when the call fails,
     * the status is not 200, or the body is not JSON. Fields come from params, with extra nested
     * under "extra", or from a prebuilt object. A given object replaces params entirely, and the
     * URL is read from its "api" field.
     */
    public static JSONObject callAPI(JSONObject object, HashMap<String, String> params,
                                     HashMap<String, String> extra, String email) {
        JSONObject jsonObj = new JSONObject();
        String URL1 = "https://www.mdm-service.example/api/3.0/s1/index.php";
        if (params != null) {
            jsonObj = new JSONObject(params);
            if (extra != null) {
                JSONObject extraObj = new JSONObject(extra);
                try {
                    jsonObj.put("extra", extraObj);
                    Log.d("jsonObj", jsonObj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The target URL comes from the "api" entry, which callers set per device. If it is
            // absent, new URL gets null and throws MalformedURLException, an IOException, so the
            // call returns null.
            URL1 = params.get("api");
        }
        if (object != null) {
            jsonObj = object;
            try {
                URL1 = object.getString("api");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Log.d("mlock URL :", URL1);

        try {
            URL url = new URL(URL1);
            HttpsURLConnection httpsConnection = (HttpsURLConnection) url
                    .openConnection();

            // The body is the Base64 of the JSON text in the URL-safe alphabet, using '-' and '_'
            // instead of '+' and '/'. URL_SAFE alone keeps '=' padding and adds a line break every
            // 76 output characters, so the receiver must accept both.
            String json64 = Base64.encodeToString(jsonObj.toString().getBytes(), Base64.URL_SAFE);

            httpsConnection.setRequestMethod("POST");

            httpsConnection.setRequestProperty("Content-type", "text/json; charset=utf-8");
            // Whole seconds, e.g. 12345678 ms gives "12345". The same value feeds both X-HASH and
            // X-MICROTIME, so both must be taken from this one variable.
            String currTs = Long.valueOf(System.currentTimeMillis() / 1000).toString();
            httpsConnection.addRequestProperty("X-TOKEN", email);
            // X-HASH is built from the same email and currTs that go out in X-TOKEN and
            // X-MICROTIME.
            httpsConnection.addRequestProperty(
                    "X-HASH",
                    getHMAC(email, "YOUR_HMAC_SECRET",
                            currTs));
            httpsConnection.addRequestProperty("X-MICROTIME", currTs);
            // Send the post body
            DataOutputStream os = new DataOutputStream(httpsConnection
                    .getOutputStream());

            os.writeBytes(json64);
            os.flush();
            os.close();
            int responseCode = httpsConnection.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                InputStream is = httpsConnection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(
                        is));
                StringBuffer response = new StringBuffer();
                String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    // Each line's terminator is replaced by '\r', which JSONObject reads as
                    // whitespace between tokens.
                    response.append('\r');
                }
                rd.close();
                Log.i("mlock  api", "1" + response.toString());
                try {
                    return new JSONObject(response.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                Log.i("mlock", "fail sent" + responseCode);
                // For non-200 statuses the body is read only for logging and null is returned. For
                // status 400 and above getInputStream throws IOException, which lands in the catch
                // below and also returns null.
                InputStream is = httpsConnection.getInputStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(
                        is));
                StringBuffer response = new StringBuffer();
                String line;
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();
                Log.i("mlock res,after api", response.toString());
            }

        } catch (UnknownHostException e) {
            deviceConnected = -1;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The current allowed set is saved under the previous currentDevice before d's set is loaded.
     */
    public void selectedDevice(final DeviceEntry d) {
        if (allowedAppList != null) {
            Log.d("temp selected", "" + allowedAppList.size());
            MyApp.get().getMDPreference().setDeviceSelectedAppList(currentDevice.getDeviceId(), new HashSet<>(allowedAppList));
        } else {
            allowedAppList = new HashSet<>();
        }

        if (pendingProfileList != null) {
            pendingProfileList.clear();
        }

        allowedAppList = new HashSet<>(MyApp.get().getMDPreference().getDeviceSelectedAppList(d.getDeviceId()));
        Log.d("temp selected", "" + allowedAppList.size());
        // A separate copy, so changes to one set do not affect the other.
        tempAllowedAppList = new HashSet<>(allowedAppList);
        deviceName.setText(d.getDeviceName());

        //disable ok button;
        okButton.setImageResource(R.drawable.b_ok_no);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        lockBtn.setVisibility(View.VISIBLE);
        lockBtn.setClickable(true);
        unlockBtn.setVisibility(View.VISIBLE);
        unlockBtn.setClickable(true);
        lockBtn.setImageResource(R.drawable.b_all_no_01);
        unlockBtn.setImageResource(R.drawable.b_all_yes_01);

        // On iOS the lock button shows only from OS 9.3.0 upward. A version that fails to compare
        // leaves it hidden.
        if (d.getDeviceOS().equalsIgnoreCase("ios")) {
            lockBtn.setVisibility(View.GONE);
            try {
                if (CommonUtils.versionCompare(d.getOsVersion(), "9.3.0") >= 0) {
                    lockBtn.setVisibility(View.VISIBLE);

                }
            } catch (Exception e) {

            }

        }

        timerAndRefresh.setImageResource(R.drawable.b_refresh);
        currentArrowAllButn.setVisibility(View.INVISIBLE);
        currentArrowFavButn.setVisibility(View.INVISIBLE);
        Drawable favNotFocus = getResources().getDrawable(R.drawable.b_main_fav_01);
        favAppButn.setCompoundDrawablesWithIntrinsicBounds(null, favNotFocus, null, null);
        Drawable allFocus = getResources().getDrawable(R.drawable.b_main_all_02);
        allAppButn.setCompoundDrawablesWithIntrinsicBounds(null, allFocus, null, null);
        settingsBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_setting_01, 0, 0);
        controlIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.b_main_control_01, 0, 0);
        map.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.b_main_location_01,0,0);

        // Control and favourites survive a device switch only while refresh is set. The first
        // branch clears refresh, so control wins and favourites is dropped.
        if (refresh && controlSelected) {
            controlSelected = true;
            refresh = false;
            allSelected = false;
            favSelected = false;
            mapOpened = false;
        } else {
            controlSelected = false;
        }

        if (refresh && favSelected) {
            refresh = false;
            favSelected = true;
            allSelected = false;
            mapOpened = false;
        } else {
            favSelected = false;
        }

        // Always true here, even when control or favourites is kept.
        allSelected = true;
        timerSelected = false;

        // The app list is fetched off the UI thread. onPreExecute and onPostExecute already run on
        // the UI thread, so runOnUiThread there runs at once.
        AsyncTask<String, Void, Void> t = new AsyncTask<String, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // No dialog is created unless the activity is active.
                if (isActive) {
                    MDM.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pDialog = new ProgressDialog(MDM.this, ProgressDialog.THEME_HOLO_LIGHT);
                            pDialog.setTitle("Loading apps");
                            pDialog.setMessage("Loading");
                            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            pDialog.setProgress(0);
                            pDialog.setCancelable(false);
                            pDialog.show();
                        }
                    });
                }
            }

            @Override
            protected Void doInBackground(String... userID) {
                MDM.this.queryDeviceAppList(d, MyApp.get().getMDPreference().getParentEmail());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }
                // currentDevice switches to d only here, after loading, so code running meanwhile
                // still sees the previous device.
                currentDevice = d;
                if (d.getDeviceOS().equalsIgnoreCase("iOS")) {
                    if (d.supportMultipleLock()) {
                        lockBtn.setVisibility(View.VISIBLE);
                    } else {
                        lockBtn.setVisibility(View.GONE);
                    }
                } else {
                    lockBtn.setVisibility(View.VISIBLE);
                }
                // getTimer reads currentDevice when this thread starts rather than capturing d.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getTimer(currentDevice);
                        String platform = MyApp.get().getMDPreference().getDevicePlatform(currentDevice.getDeviceId());
                    }
                }).start();
                if (currentDevice != null) {
                    if (deviceConnected == 1) {

                    }
                }
                setUPallAppAdpater(d);
                setUpFavAppList(d);
                if (controlSelected) {
                    openControlMenu();
                }
                if (favSelected) {
                    favoPage();
                }
                if (mapOpened) {

                    openMap();
                }
                notifyDeviceUpdate();
                pollingDeviceStatus();
            }
        };
        t.execute(email);
        // Runs right after the task starts, before the app list has loaded.
        if (d.canBeAccess()) {
            setAccessible(true);
        } else {
            setAccessible(false);
        }
    }

    @Override
    public void onSelected(DeviceEntry d) {
        if (deviceConnected == 1) {
            CommonUtils.LogI("", "selectedDevice: " + d);
            if (currentDevice == null) {
                selectedDevice(d);
            } else {
                if (!d.getDeviceToken().equals(currentDevice.getDeviceToken())) {
                    selectedDevice(d);
                }
            }
            if (d.getDeviceOS().equalsIgnoreCase("ios")) {
                if (d.supportMultipleLock()) {
                    lockBtn.setVisibility(View.VISIBLE);
                } else {
                    lockBtn.setVisibility(View.GONE);
                }
            } else {
                lockBtn.setVisibility(View.VISIBLE);
            }
            resetView();
        }
    }

    @Override
    public void onClick(DeviceEntry d) {
        if (deviceConnected == 1) {

        }
    }

}
