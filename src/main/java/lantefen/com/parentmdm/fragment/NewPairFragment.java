/*
 * Pairs a new child device from a code the parent types, then refreshes the stored list of
 * devices. The pair button sends an adopt request to the server chosen by the code's first letter.
 * On success, getBYODDevice is called for each of three servers, and their replies arrive
 * separately on Handlers. The shared counter numberOfAPI counts down those replies, deviceList
 * gathers device ids across them, and the last reply saves the set and closes the progress dialog.
 * Per-device details such as name, token, location and OS are written to preferences, keyed by
 * device id, as each reply is parsed.
 */
package lantefen.com.parentmdm.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import lantefen.com.parentmdm.GlobalVariable;
import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.mdm.MDM;
import lantefen.com.parentmdm.util.CommonUtils;
import lantefen.com.parentmdm.util.ProfileManager;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPairFragment extends Fragment {

    private EditText deviceNameEdit, deviceCodeEdit;
    private ImageButton pairImgBtn;

    /**
     * Cleared by the first reply parsed while the counter still reads 3, and filled by every
     * parsed reply, so after a round it holds the ids from all servers that answered.
     */
    private Set<String> deviceList;
    private Set<String> deviceTempList;
    private Set<String> mdCalList;
    private ProgressDialog pDialog;
    private ProfileManager profileManager;
    /**
     * Set to true when the view is created and cleared after the success dialog has been shown, so
     * that dialog appears at most once per view.
     */
    private boolean addedDevice;

    /**
     * Counts the listing replies still awaited in the current round; it is set to 3 just before
     * the three getBYODDevice calls.
     */
    private int numberOfAPI;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.content_new_pair, null);

        deviceList = new HashSet<>();
        addedDevice = true;

        deviceCodeEdit = (EditText) layout.findViewById(R.id.edit_device_code);
        // Not cancelable, so the dialog stays up until one of the code paths below dismisses it.
        pDialog = new ProgressDialog(getContext(), ProgressDialog.THEME_HOLO_LIGHT);
        pDialog.setTitle(getResources().getString(R.string.loading));
        pDialog.setMessage(getResources().getString(R.string.adding_device));
        pDialog.setCancelable(false);
        pairImgBtn = (ImageButton) layout.findViewById(R.id.pair_img_button);
        pairImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String deviceCode = deviceCodeEdit.getText().toString();

                // An empty code is rejected here, before the substring call below, which needs at
                // least one character.
                if (deviceCode.isEmpty()) {
                    showDialog(getResources().getString(R.string.input_incorrect), false);
                } else if (deviceCodeEdit.getText() != null) {
                    // Any exception while building or sending the request is shown as a network
                    // error, and the progress dialog is closed.
                    try {
                        JSONObject request = new JSONObject();
                        request.put("requestType", "adoptBYODByCode");
                        request.put("adoptCode", deviceCodeEdit.getText().toString());
                        // The parent's email from preferences serves as the user id of the adopt
                        // request.
                        request.put("userid", MyApp.get().getMDPreference().getParentEmail());
                        request.put("ref_id", "new");
                        // Codes starting with "h" belong to the partner platform
                        if (deviceCodeEdit.getText().toString().substring(0, 1).equalsIgnoreCase("h")) {
                            request.put("api", "https://mdm.partner-one.example/api/3.0/s1/index.php");
                        } else {
                            request.put("api", "https://www.school-portal.example/api/3.0/s1/index.php");
                        }
                        // Shown before the call. It is dismissed on each failure branch, or at the
                        // end of the refresh round on success.
                        pDialog.show();
                        MyApp.get().getAPIHandler().callESAPI(request, new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                String val = msg.getData().getString("response");
                                Log.d("PairActivity", "adopt byod response: " + val);
                                try {
                                    // Reads the reply's data object. A reply that is not JSON or
                                    // has no data object falls into the catch below and is shown
                                    // as a network error.
                                    JSONObject response = new JSONObject(msg.getData().getString("response")).getJSONObject("data");
                                    if (response.has("code")) {
                                        String responseCode = response.getString("code");
                                        // Code 0 moves on to the refresh, and the progress dialog
                                        // stays up until the last listing reply closes it.
                                        if (responseCode.equals("0")) {
                                            // Refresh the device list from all three platforms
                                            numberOfAPI = 3;
                                            // The counter was set before these calls, so each of
                                            // the three replies counts down from 3.
                                            getBYODDevice(MyApp.get().getMDPreference().getParentEmail(),"https://www.school-portal.example/api/3.0/s1/index.php");
                                            getBYODDevice(MyApp.get().getMDPreference().getParentEmail(), "https://mdm.partner-one.example/api/3.0/s1/index.php");
                                            getBYODDevice(MyApp.get().getMDPreference().getParentEmail(), "https://mdm.vendor-two.example/api/2.0/index.php");

                                        } else if (responseCode.equals("100")) {
                                            // Code 100 shows the app's own already-added message,
                                            // and code 102 shows the error text the server sent;
                                            // any other code is a network error.
                                            pDialog.dismiss();
                                            MyApp.get().showMsg(getResources().getString(R.string.device_add_error_exist));
                                        } else if (responseCode.equals("102")) {
                                            pDialog.dismiss();
                                            MyApp.get().showMsg(response.getString("error"));
                                        } else {
                                            pDialog.dismiss();
                                            MyApp.get().showMsg("Network error");
                                        }
                                    } else {
                                        pDialog.dismiss();
                                        MyApp.get().showMsg("Network error");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    MyApp.get().showMsg("Network error");
                                    pDialog.dismiss();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        MyApp.get().showMsg("Network error");
                        pDialog.dismiss();
                    }
                }
            }
        });
        return layout;
    }

    /**
     * Throws JSONException only while building the request; errors in the reply are handled inside
     * the Handler. URL serves both as the endpoint and, through its host text, as the source of
     * the platform label.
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
                // Stays empty when the reply fails or lists no devices; the final log line shows
                // this value.
                String deviceOS = "";
                // A transport failure is reported and the progress dialog closed. It still counts
                // toward completion, as a reply that fails to parse does.
                if (msg.getData().containsKey("exception")) {
                    Exception exception = (Exception) msg.getData().getSerializable("exception");
                    numberOfAPI--;
                    pDialog.dismiss();
                    MyApp.get().showMsg("Network error");
                } else {
                    try {
                        try {
                            Log.d("JSON response", "hello1");
                            // Only the first parsed reply of a round clears the old ids, so later
                            // replies add to the same set instead of replacing each other.
                            if (numberOfAPI == 3) {
                                deviceList.clear();
                            }
                            numberOfAPI--;
                            CommonUtils.LogI("device name and platform", "JSON Response received");
                            JSONObject responseObj = new JSONObject(response);
                            Log.d("JSON response", "hello");
                            JSONArray jaDeviceList = responseObj.getJSONArray("data");
                            for (int i = 0; i < jaDeviceList.length(); i++) {

                                JSONObject joDevice = jaDeviceList.getJSONObject(i);
                                String deviceName = joDevice.getString("DeviceName");
                                // Read only so that a device without a token throws JSONException,
                                // which ends the parsing of this reply.
                                joDevice.getString("token");
                                String platform;
                                // The platform label comes from the URL's host text. A URL that
                                // matches neither of the first two hosts is labeled kiddi.
                                if (URL.contains("partner-one")) {
                                    platform = "hkt";
                                } else if (URL.contains("www.school-portal")) {
                                    platform = "lantefen";
                                } else {
                                    platform = "kiddi";
                                }

                                if (platform == "kiddi") {
                                    deviceOS = "kiddi";
                                } else {
                                    // For devices not labeled kiddi, a device_type of 4 maps to
                                    // Android and any other value maps to iOS. A missing
                                    // device_type throws and ends the loop.
                                    if (joDevice.getInt("device_type") == 4) {
                                        deviceOS = "Android";
                                    } else {
                                        deviceOS = "iOS";
                                    }
                                }

                                String device_udid = "";
                                // A missing device_udid is logged and does not stop the loop; the
                                // device is then stored under the initial value set above.
                                try {
                                    device_udid = joDevice.getString("device_udid");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Keep a name already stored for this device
                                if (!MyApp.get().getMDPreference().getDeviceName(device_udid).isEmpty()) {
                                    deviceName = MyApp.get().getMDPreference().getDeviceName(device_udid);
                                }

                                // deviceList is a Set, so a device listed by more than one server
                                // is kept once.
                                deviceList.add(device_udid);

                                CommonUtils.LogI("device name and platform", "name: " + deviceName);
                                CommonUtils.LogI("device name and platform", "platform: " + platform);
                                CommonUtils.LogI("device name and platform", "OS: " + deviceOS);


                                // The name is written back even when unchanged, so a newly seen
                                // device gets its server name stored.
                                MyApp.get().getMDPreference().setDeviceName(device_udid, deviceName);
                                // optString lets missing coordinates through without throwing,
                                // unlike the getString calls for token and ref_id.
                                MyApp.get().getMDPreference().setDeviceLat(device_udid, joDevice.optString("lat"));
                                MyApp.get().getMDPreference().setDeviceLng(device_udid, joDevice.optString("lng"));
                                MyApp.get().getMDPreference().setDeviceToken(device_udid, joDevice.getString("token"));
                                // The full server URL, not the platform label, is stored as the
                                // device's platform.
                                MyApp.get().getMDPreference().setDevicePlatform(device_udid, URL);
                                MyApp.get().getMDPreference().setDeviceOS(device_udid, deviceOS);
                                MyApp.get().getMDPreference().setDeviceKid(device_udid, joDevice.getString("ref_id"));
                                MyApp.get().getMDPreference().setDeviceOS(device_udid, deviceOS);
                            }
                        } catch (JSONException | NullPointerException e){
                            Log.e("Profile", "Device List error: "+ e.getClass().getName() + e.getMessage());
                            pDialog.dismiss();
                            MyApp.get().showMsg("Error in obtain device information");
                        }
                    } catch (Throwable e){
                        throw e;
                    }
                }
                // Only the last reply of the round saves the whole set and closes the progress
                // dialog. A round in which no platform listed a device, as when every request
                // failed, keeps the stored list and shows no success.
                if (numberOfAPI == 0) {
                    if (!deviceList.isEmpty()) {
                        MyApp.get().getMDPreference().setDeviceList(deviceList);
                    }
                    pDialog.dismiss();
                    // The success dialog needs at least one device in the set and is shown only
                    // once, because addedDevice is cleared first.
                    if (addedDevice && !deviceList.isEmpty()) {
                        addedDevice = false;
                        showDialog(getResources().getString(R.string.add_mdm_done_title), true);
                    }
                }
                Log.i("Profile", "Device api:" + URL);
                // Logs only the OS of the last device parsed from this reply.
                Log.i("Profile", "Device List(" + deviceOS + ")");
            }
        });
    }

    /**
     * ok is true only for the success message. In both cases, the OK button dismisses the alert.
     */
    public void showDialog(String msg, final boolean ok) {
        AlertDialog alert = new AlertDialog.Builder(getContext()).create();
        alert.setTitle(msg);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog,int which){
                        dialog.dismiss();
                        if(ok) {
                            MDM activity = (MDM) getActivity();
                        }
                    }
                });
        alert.show();
    }
}
