/*
 * Pairs this parent app with a child device by code. On first launch it registers the user once
 * through ProfileManager, and it goes straight to the MDM screen if devices are already stored.
 * Otherwise the pair button sends an adoptBYODByCode request to a server chosen from the code's
 * first character, and on success getBYODDevice fetches the parent's device list from that same
 * server. Each listed device is saved field by field into the preference store, while iOS devices
 * below the supported version are disowned instead. numberOfAPI, compatible and addedDevice carry
 * state across the asynchronous Handler callbacks and decide which closing dialog appears.
 */
package lantefen.com.parentmdm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import lantefen.com.parentmdm.mdm.MDM;
import lantefen.com.parentmdm.util.CommonUtils;
import lantefen.com.parentmdm.util.ContextWrapper;
import lantefen.com.parentmdm.util.Profile;
import lantefen.com.parentmdm.util.ProfileManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PairActivity extends Activity implements ProfileManager.OnProfileTaskCallback {

    /**
     * Number of getBYOD replies one pairing round waits for; numberOfAPI is set to it before the
     * fetch and counts down to zero, which ends the round.
     */
    private static final int CHECK_API_NUM = 1;
    private EditText deviceCodeEdit;
    private ImageButton pairImgBtn;
    /**
     * Device ids collected in the current round; written to the preferences as the saved device
     * list once numberOfAPI reaches zero.
     */
    private Set<String> deviceList;
    private Set<String> deviceTempList;
    private Set<String> mdCalList;
    private ProfileManager profileManager;
    /**
     * Shown when the adopt request is sent and dismissed on each path that ends the request or the
     * round.
     */
    private ProgressDialog pDialog;
    private int numberOfAPI;
    /**
     * Set true on each click and cleared when the round finds no usable device, so the success
     * dialog appears only when neither failure dialog was shown.
     */
    private boolean addedDevice;
    /**
     * Cleared when any listed iOS device is below the supported version; reset to true on every
     * click.
     */
    boolean compatible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pair);
        deviceList = new HashSet<>();
        // Registration runs only until setFinishProfile has been recorded in userProfileCallback,
        // which also stores the parent email later sent as userid.
        if (!MyApp.get().getMDPreference().isFinishProfile()) {
            profileManager = new ProfileManager(this);
            String id = CommonUtils.md5(CommonUtils.getUUID(this));
            Log.i("MD5", id);
            profileManager.registerUser(id);
        }

        Intent intent = getIntent();
        // The REMOVED extra is compared by value, so a missing extra (null) simply skips the
        // empty-device notice.
        if (intent.getStringExtra("REMOVED") != null && intent.getStringExtra("REMOVED").equals("REMOVED")) {
            showDialog(getResources().getString(R.string.empty_device), false);
        }

        pDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
        pDialog.setTitle(getResources().getString(R.string.loading));
        pDialog.setMessage(getResources().getString(R.string.adding_device));
        pDialog.setCancelable(false);
        // Starts true so a round that hits no failure branch ends with the success dialog.
        addedDevice = true;


        Set<String> list = MyApp.get().getMDPreference().getDeviceList();
        Log.i("device list", list.size() + "");
        // if existed device, select activity directly
        if (list != null && !list.isEmpty()) {
            ArrayList<String> dlist = new ArrayList<>();
            dlist.addAll(list);
            Log.i("device list", dlist.get(0).toString());
            Intent mdmIntent = new Intent(this, MDM.class);
            startActivity(mdmIntent);
            finish();
            return;
        }

        deviceCodeEdit = findViewById(R.id.edit_device_code);

		/*
         * Add the adopt byod device by code
		 */
        pairImgBtn = (ImageButton) findViewById(R.id.pair_img_button);
        pairImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both flags are reset so the result of an earlier attempt does not leak into this
                // one.
                addedDevice = true;
                compatible = true;

                String code = deviceCodeEdit.getText().toString();
                // An empty code stops here; this check also keeps the substring(0, 1) call below
                // from failing on empty text.
                if (code.isEmpty()) {
                    showDialog(getResources().getString(R.string.input_incorrect), false);
                    return;
                }

                if (deviceCodeEdit.getText() != null) {
                    try {
                        JSONObject request = new JSONObject();
                        request.put("requestType", "adoptBYODByCode");
                        request.put("adoptCode", deviceCodeEdit.getText().toString());
                        request.put("userid", MyApp.get().getMDPreference().getParentEmail());
                        request.put("ref_id", "new");

                        // the first character of the code selects the API server
                        String byodCode = deviceCodeEdit.getText().toString();
                        // For example, code "A123" gives "A", and MyApp maps that letter to the
                        // API base URL.
                        String firstCode = byodCode.substring(0, 1);
                        String apiURL = MyApp.getS1APIURL(firstCode);
                        // The URL is also stored in the request so the success branch can pass the
                        // same server to getBYODDevice.
                        request.put("api", apiURL);

                        pDialog.show();
                        // The reply arrives later through this Handler, with the server body under
                        // the "response" key of the message data; a body that is missing or not
                        // JSON throws and is handled by the catch below.
                        MyApp.get().getAPIHandler().callESAPI(request, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                String val = msg.getData().getString("response");
                                Log.d("PairActivity", "adopt byod response: " + val);
                                try {
                                    JSONObject response = new JSONObject(msg.getData().getString("response")).getJSONObject("data");
                                    if (response.has("code")) {
                                        String responseCode = response.getString("code");
                                        // Code "0" means the device was adopted; the parent's
                                        // device list is then fetched from the same server.
                                        if (responseCode.equals("0")) {
                                            // Set before the fetch because its reply handler
                                            // counts down from this value.
                                            numberOfAPI = CHECK_API_NUM;
                                            getBYODDevice(MyApp.get().getMDPreference().getParentEmail(), request.getString("api"));
                                        } else if (responseCode.equals("100")) {
                                            pDialog.dismiss();
                                            MyApp.get().showMsg(getResources().getString(R.string.device_add_error_exist));
                                        } else if (responseCode.equals("102")) {
                                            pDialog.dismiss();
                                            // For code "102", the pairing-error alert appears only
                                            // when the error text contains this phrase; the
                                            // progress dialog is closed either way.
                                            if (response.getString("error").contains("wrong device code")) {
                                                AlertDialog.Builder dialog = new AlertDialog.Builder(PairActivity.this);
                                                dialog.setMessage(R.string.error_add_device);
                                                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                    }
                                                });
                                                dialog.setCancelable(false);
                                                dialog.create().show();
                                            }
                                        } else {
                                            pDialog.dismiss();
                                            showNetworkErrorAlert("");
                                        }
                                    } else {
                                        pDialog.dismiss();
                                        showNetworkErrorAlert("");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    pDialog.dismiss();
                                    showNetworkErrorAlert("");
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        pDialog.dismiss();
                        showNetworkErrorAlert("");
                    }
                }
            }
        });
    }

    /**
     * Runs before onCreate and wraps the base context with the app's chosen locale, so the
     * getResources() strings used on this screen come out in that language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Locale newLocale;

        newLocale = MyApp.get().getLocale();
        Context newContext = ContextWrapper.wrap(newBase, newLocale);

        super.attachBaseContext(newContext);
    }

    /**
     * Sends a getBYOD request for the given email and app id to URL and, in the reply handler,
     * stores each returned device and closes the pairing round. URL is both the server called and
     * the value saved as each device's platform.
     */
    public void getBYODDevice(String email, final String URL) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("email", email);
        request.put("appid", GlobalVariable.MD_APPID);
        request.put("requestType", "getBYOD");
        request.put("api", URL);

        MyApp.get().getAPIHandler().callESAPI(request, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String response = msg.getData().getString("response");
                String name = "";
                String platform = "";
                String OSType = "";

                // Profile network error
                if (msg.getData().containsKey("exception")) {
                    Exception exception = (Exception) msg.getData().getSerializable("exception");
                    pDialog.dismiss();
                    MyApp.get().showMsg("Network error");

                    AlertDialog.Builder alert = new AlertDialog.Builder(PairActivity.this);
                    alert.setTitle("");
                    alert.setMessage(getResources().getString(R.string.service_na));
                    alert.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.setCancelable(false);
                    alert.show();
                } else {
                    try {
                        Log.d("JSON response", "hello1" + response);
                        // Only the first reply of a round clears the set, so ids from an earlier
                        // round are not carried into this one.
                        if (numberOfAPI == CHECK_API_NUM) {
                            deviceList.clear();
                        }
                        // With CHECK_API_NUM at 1, the first reply brings the count to 0, so the
                        // closing block runs right after this reply is parsed.
                        numberOfAPI--;

                        CommonUtils.LogI("device name and platform", "JSON Response: " + response);
                        JSONObject responseObj = new JSONObject(response);
                        Log.d("JSON response", "hello" + response);
                        JSONArray jaDeviceList = responseObj.getJSONArray("data");

                        for (int i = 0; i < jaDeviceList.length(); i++) {
                            JSONObject joDevice = jaDeviceList.getJSONObject(i);
                            name = joDevice.getString("DeviceName");
                            // Read only for its side effect: a device without "token" throws
                            // JSONException here, which aborts the whole list and is reported by
                            // the catch.
                            joDevice.getString("token");

                            // device_type 4 is taken as Android; any other value is treated as
                            // iOS.
                            if (joDevice.getInt("device_type") == 4) {
                                OSType = "Android";
                            } else {
                                OSType = "iOS";
                                // An iOS entry without OSVersion skips the version check and is
                                // stored like any other device.
                                if (joDevice.has("OSVersion")) {
                                    String OSVersion = joDevice.getString("OSVersion");
                                    // iOS devices below 9.3.0 are not supported and get released again
                                    if (CommonUtils.versionCompare(OSVersion, "9.3.0") < 0) {
                                        compatible = false;
                                        // The too-old device is disowned by its token on the same
                                        // server. Its id is removed from the saved list only when
                                        // that reply arrives, whatever the reply contains.
                                        JSONObject request = new JSONObject();
                                        request.put("api", URL);
                                        request.put("requestType", "disownBYOD");
                                        request.put("deviceToken", joDevice.getString("token"));

                                        String uuid = "";
                                        if (joDevice.has("device_udid")) {
                                            uuid = joDevice.getString("device_udid");
                                        }
                                        final String removeID = uuid;
                                        MyApp.get().getAPIHandler().callESAPI(request, new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                super.handleMessage(msg);
                                                MyApp.get().getMDPreference().removeDeviceFromList(removeID);
                                                Log.i("saved byod device list", MyApp.get().getMDPreference().getDeviceList().size() + "");
                                                Log.d("Profile", "disownBYOD " + msg.toString());
                                            }
                                        });
                                        // Skips the storing steps, so the unsupported device is
                                        // never added to deviceList.
                                        continue;
                                    }
                                }
                            }

                            // If device_udid is missing the id stays empty, and the device is
                            // still stored under the empty id.
                            String id = "";
                            try {
                                id = joDevice.getString("device_udid");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // A name already saved locally for this id takes precedence over the
                            // server's DeviceName, so a rename made in the app survives
                            // re-pairing.
                            if (!MyApp.get().getMDPreference().getDeviceName(id).isEmpty()) {
                                name = MyApp.get().getMDPreference().getDeviceName(id);
                            }

                            Log.i("device list add", id);
                            deviceList.add(id);
                            // Records the server URL and links this device id to it, so later
                            // calls can tell which server each device belongs to.
                            MyApp.get().getMDPreference().putAPIList(URL);
                            MyApp.get().getMDPreference().putToAPIDeviceList(URL, id);

                            CommonUtils.LogI("device name and platform", "name: " + name);
                            CommonUtils.LogI("device name and platform", "platform: " + platform);
                            CommonUtils.LogI("device name and platform", "OS: " + OSType);

                            MyApp.get().getMDPreference().setDeviceName(id, name);

                            // optString leaves lat and lng empty when absent, whereas a missing
                            // token or ref_id throws and aborts the list.
                            MyApp.get().getMDPreference().setDeviceLat(id, joDevice.optString("lat"));
                            MyApp.get().getMDPreference().setDeviceLng(id, joDevice.optString("lng"));
                            MyApp.get().getMDPreference().setDeviceToken(id, joDevice.getString("token"));
                            MyApp.get().getMDPreference().setDevicePlatform(id, URL);
                            MyApp.get().getMDPreference().setDeviceOS(id, OSType);
                            MyApp.get().getMDPreference().setDeviceKid(id, joDevice.getString("ref_id"));
                            MyApp.get().getMDPreference().setDeviceOS(id, OSType);
                        }
                    } catch (JSONException | NullPointerException e) {
                        Log.e("Profile", "Device List error: " + e.getClass().getName() + e.getMessage());
                        // Devices read before the error are dropped, so the round ends as one
                        // with no new devices rather than as a success.
                        deviceList.clear();
                        pDialog.dismiss();
                        MyApp.get().showMsg("Error in obtain device list");
                    }

                    // Runs after the catch as well, so a parse error still ends the round:
                    // deviceList, cleared there, replaces the saved list and the empty-list dialog
                    // follows.
                    if (numberOfAPI == 0) {
                        Log.i("get byod device list", deviceList.size() + "");
                        MyApp.get().getMDPreference().setDeviceList(deviceList);
                        Log.i("saved byod device list", MyApp.get().getMDPreference().getDeviceList().size() + "");
                        // Incompatibility is checked first, so when a too-old iOS device was
                        // disowned the OS message is shown even if other devices were added.
                        if (!compatible) {
                            showDialog(getResources().getString(R.string.not_compatible_os), false);
                            addedDevice = false;
                        } else if (deviceList.size() == 0) {
                            showDialog(getResources().getString(R.string.error_add_device), false);
                            addedDevice = false;
                        }
                        pDialog.dismiss();
                        // Reached only when neither failure branch above cleared the flag; the
                        // success dialog is given ok = true so its button opens the MDM screen.
                        if (addedDevice) {
                            addedDevice = false;
                            showDialog(getResources().getString(R.string.add_mdm_done_title), true);
                        }
                    }

                    Log.i("Profile", "Device api:" + URL);
                    Log.i("Profile", "Device List(" + OSType + "):" + response);
                }

            }
        });
    }

    /**
     * Shows a non-cancelable alert with one OK button. When ok is true, pressing OK starts the MDM
     * activity and finishes this one, so the pairing screen is not left on the back stack.
     */
    public void showDialog(String msg, final boolean ok) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final AlertDialog al = alert.create();
        al.setMessage(msg);
        al.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (ok) {
                    Intent mdmIntent = new Intent(PairActivity.this, MDM.class);
                    startActivity(mdmIntent);
                    finish();
                }
            }
        });
        al.setCancelable(false);
        al.show();

    }

    /**
     * Called by ProfileManager after registerUser succeeds.
     */
    @Override
    public void userProfileCallback(Profile profile) {
        // The stored email becomes the userid and email used by later adopt and getBYOD requests.
        MyApp.get().getMDPreference().setParentEmail(profile.email);
        // Set only once registration has succeeded, together with the finished-profile flag, so a
        // failed registration is tried again at the next launch.
        MyApp.get().getMDPreference().setLoginPref(2);
        MyApp.get().getMDPreference().setFinishProfile();
    }

    @Override
    public void kidProfilesCallback(ArrayList<Profile> profile) {

    }

    @Override
    public void editCallback(boolean success, String action) {

    }

    @Override
    public Activity getActivity() {
        return null;
    }

    @Override
    public void handleException(Exception e) {

    }

    @Override
    protected void onPause() {
        // Logs how many devices are saved when the screen leaves the foreground.
        Log.i("onPause device list", MyApp.get().getMDPreference().getDeviceList().size() + "");
        super.onPause();
    }

    /**
     * Used when the adopt request cannot be built, or its reply cannot be read or carries no known
     * code. The OK button only closes the alert.
     */
    private void showNetworkErrorAlert(String platformName) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // Every caller passes an empty name, so the alert has an empty title.
        alert.setTitle(platformName);
        alert.setMessage(getResources().getString(R.string.service_na));
        alert.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.setCancelable(false);
        alert.show();
    }
}
