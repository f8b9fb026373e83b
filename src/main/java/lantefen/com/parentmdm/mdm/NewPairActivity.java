/*
 * Lets a parent pair a child device by typing an adoption code, then refreshes the device list
 * kept in preferences from the server. If no devices are stored, onCreate hands off to
 * PairActivity; otherwise the pair button sends an "adoptBYODByCode" request to an API URL chosen
 * from the code's first character. A "0" reply leads to getBYODDevice, which fetches the parent's
 * devices from that URL, stores each device's fields, disowns iOS devices older than 9.3.0, and
 * compares the fetched ids with the saved ones to pick the result message. The click handler and
 * the reply handlers share the fields addedDevice, compatible, numberOfAPI and deviceList. The ok
 * flag of showDialog decides whether dismissing the dialog returns to the MDM screen.
 */
package lantefen.com.parentmdm.mdm;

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

import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.PairActivity;
import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.util.CommonUtils;
import lantefen.com.parentmdm.util.ContextWrapper;
import lantefen.com.parentmdm.util.ProfileManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPairActivity extends Activity {
    /**
     * Extra key set to true on each intent this activity sends to MDM, both from showDialog with
     * ok and from onBackPressed.
     */
    public static String OPEN_DEVICE_MENU = "OPEN_DEVICE_MENU";
    private ProgressDialog pDialog;
    private EditText deviceNameEdit, deviceCodeEdit;
    private ImageButton pairImgBtn;
    /**
     * Set true on each click and cleared by the incompatible, removed, already-registered and
     * added branches of the fetch result.
     */
    private boolean addedDevice;
    private ProfileManager profileManager;
    /**
     * Working set of device ids copied in onCreate; getBYODDevice adds each fetched udid and then
     * saves the whole set with setDeviceList.
     */
    private Set<String> deviceList;
    private static final int CHECK_API_NUM = 1;
    /**
     * Number of getBYOD replies still awaited: the click handler sets it to 1, each non-exception
     * reply decrements it, and the comparison step runs only at 0.
     */
    private int numberOfAPI;
    /**
     * Cleared when any fetched iOS device reports a version below 9.3.0; read once the fetch
     * completes to show the not-compatible dialog.
     */
    boolean compatible = true;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources for this activity are resolved through the wrapped context, so strings load in
        // the app's chosen locale rather than the system one.
        Locale newLocale = MyApp.get().getLocale();
        Context context = ContextWrapper.wrap(newBase, newLocale);
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_new_pair);


        Intent intent = getIntent();
        Set s = MyApp.get().getMDPreference().getDeviceList();

        // With no stored devices this redirects to PairActivity with a "REMOVED" extra and
        // finishes; none of the views or listeners below are set up in that case.
        if (s == null || s.isEmpty()) {
            Intent pairIntent = new Intent(NewPairActivity.this, PairActivity.class);
            pairIntent.putExtra("REMOVED", "REMOVED");
            startActivity(pairIntent);
            finish();
        }
        else {

            // An "ERROR" extra equal to "ERROR" shows the contact-admin message; ok is false, so
            // dismissing it keeps the user on this screen.
            if(intent.getStringExtra("ERROR") != null && intent.getStringExtra("ERROR").equals("ERROR"))
            {
                showDialog(getResources().getString(R.string.contact_admin), false);
            }

            deviceList = new HashSet<>(MyApp.get().getMDPreference().getDeviceList());
            addedDevice = true;

            deviceCodeEdit = (EditText) findViewById(R.id.edit_device_code);
            // Non-cancelable so the user can't act while a request is in flight; the reply
            // handlers dismiss it when they finish.
            pDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
            pDialog.setTitle(getResources().getString(R.string.loading));
            pDialog.setMessage(getResources().getString(R.string.adding_device));
            pDialog.setCancelable(false);


            pairImgBtn = (ImageButton) findViewById(R.id.pair_img_button);
            pairImgBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset on each attempt so flags left by an earlier attempt don't change this
                    // attempt's result message.
                    addedDevice = true;
                    compatible = true;

                    final String deviceCode = deviceCodeEdit.getText().toString();
                    // An empty code shows input_incorrect and sends nothing, which also keeps the
                    // substring(0, 1) below from failing.
                    if (deviceCode.isEmpty()) {
                        showDialog(getResources().getString(R.string.input_incorrect),false);
                    } else if (deviceCodeEdit.getText() != null) {
                        final JSONObject request = new JSONObject();
                        try {
                            request.put("requestType", "adoptBYODByCode");
                            request.put("adoptCode", deviceCodeEdit.getText().toString());
                            request.put("userid", MyApp.get().getMDPreference().getParentEmail());
                            request.put("ref_id", "new");
                            // The first character of the code selects the API base URL; for a code
                            // "A123" getS1APIURL receives "A". The same URL goes into the request
                            // and later into getBYODDevice, so the device fetch reaches the same
                            // server.
                            String str = deviceCodeEdit.getText().toString().substring(0, 1);
                            String URL = MyApp.getS1APIURL(str);
                            request.put("api", URL);
                            pDialog.show();
                            // The Handler is created on the UI thread inside onClick, so
                            // handleMessage runs there and can show and dismiss dialogs.
                            MyApp.get().getAPIHandler().callESAPI(request, new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    super.handleMessage(msg);
                                    String val = msg.getData().getString("response");
                                    Log.d("PairActivity", "adopt byod response: " + val);

                                    try {
                                        // The reply is read as {"data":{"code":...}}. "0" starts
                                        // the device fetch with the progress dialog still showing,
                                        // "100" reports that the device already exists, and "102"
                                        // shows an error only when the error text contains "wrong
                                        // device code". Any other code, a missing code or
                                        // unparsable JSON shows the service-unavailable alert.
                                        JSONObject data = new JSONObject(msg.getData().getString("response")).getJSONObject("data");
                                        if (data.has("code")) {
                                            String responseCode = data.getString("code");
                                            if (responseCode.equals("0")) {
                                                // Exactly one getBYOD call is issued, so the
                                                // comparison step in getBYODDevice runs after its
                                                // single reply.
                                                numberOfAPI = 1;
                                                getBYODDevice(MyApp.get().getMDPreference().getParentEmail(), request.getString("api"));
                                            } else if (responseCode.equals("100")) {
                                                pDialog.dismiss();
                                                MyApp.get().showMsg(getResources().getString(R.string.device_add_error_exist));
                                            } else if (responseCode.equals("102")) {
                                                pDialog.dismiss();
                                                if (data.getString("error").contains("wrong device code")) {
                                                    AlertDialog.Builder dialog = new AlertDialog.Builder(NewPairActivity.this);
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
                                        String platformName = "";
                                        showNetworkErrorAlert(platformName);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            pDialog.dismiss();
                            String platformName = "";
                            showNetworkErrorAlert(platformName);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches every device registered to email at URL and merges it into preferences. The progress
     * dialog is expected to be showing already, and the handler dismisses it. JSONException can
     * come only from building the request; errors in the reply are handled inside the handler.
     */
    public void getBYODDevice(final String email, final String URL) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("email", email);
        request.put("appid", "md");
        request.put("requestType", "getBYOD");
        request.put("api", URL);
        MyApp.get().getAPIHandler().callESAPI(request, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                String response = msg.getData().getString("response");
                String deviceName = "";
                String deviceOS = "";
                String platform = "";
                String platformName = "";

                // A transport failure arrives as an "exception" entry in the message data.
                // numberOfAPI is not decremented on this path, so the comparison step does not
                // run.
                if (msg.getData().containsKey("exception")) {
                    Exception exception = (Exception) msg.getData().getSerializable("exception");
                    pDialog.dismiss();
                    AlertDialog.Builder alert = new AlertDialog.Builder(NewPairActivity.this);
                    alert.setTitle(platformName);
                    alert.setMessage(getResources().getString(R.string.service_na));
                    alert.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }});
                    alert.setCancelable(false);
                    alert.show();
                }
                else{
                try {
                    Log.d("JSON response", "hello1" + response);

                        if (numberOfAPI == 1) {
                        }
                        // This is done before parsing. With numberOfAPI set to 1 by the click
                        // handler it becomes 0 here, so the comparison below runs even if parsing
                        // then fails.
                        numberOfAPI--;

                        CommonUtils.LogI("device name and platform", "JSON Response: " + response);

                        JSONObject json = new JSONObject(response);
                        Log.d("JSON response", "hello" + response);
                        // Each element of "data" must have DeviceName, token and device_type, or a
                        // JSONException ends the loop.
                        JSONArray jarr = json.getJSONArray("data");

                        for (int i = 0; i < jarr.length(); i++) {
                            JSONObject d = jarr.getJSONObject(i);
                            deviceName = d.getString("DeviceName");
                            String token = d.getString("token");


                            // device_type 4 is Android, anything else is treated as iOS
                            if (d.getInt("device_type") == 4) {
                                deviceOS = "Android";
                            } else {
                                deviceOS = "iOS";
                                if (d.has("OSVersion")) {
                                    final String iOSVersion = d.getString("OSVersion");
                                    // An iOS version below 9.3.0, for example "9.2.1", makes
                                    // versionCompare return a negative value. The device is then
                                    // marked incompatible, disowned on the server by its token,
                                    // and removed from the stored list by its udid (or an empty
                                    // id) when the disown reply arrives. It is skipped with
                                    // continue, so it never enters deviceList. An iOS device
                                    // without OSVersion is accepted.
                                    if (CommonUtils.versionCompare(iOSVersion, "9.3.0")<0) {
                                        compatible = false;

                                        JSONObject disownRequest = new JSONObject();

                                        disownRequest.put("api", URL);
                                        disownRequest.put("requestType", "disownBYOD");
                                        disownRequest.put("deviceToken", d.getString("token"));
                                        String removeID = "";

                                        if (d.has("device_udid")) {
                                            removeID = d.getString("device_udid");
                                        }else {
                                            removeID = "";
                                        }

                                        final String finalRemoveID = removeID;
                                        // The disown reply is not inspected; any reply triggers
                                        // the removal.
                                        MyApp.get().getAPIHandler().callESAPI(disownRequest, new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                super.handleMessage(msg);
                                                MyApp.get().getMDPreference().removeDeviceFromList(finalRemoveID);
                                                Log.d("Profile", "disownBYOD " + msg.toString());
                                            }
                                        });
                                        continue;
                                    }
                                }
                            }

                            String uuid = "";
                            // Without device_udid, uuid stays empty and every field below is
                            // stored under that empty id.
                            try {
                                uuid = d.getString("device_udid");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // A name saved earlier for this udid overrides the server's
                            // DeviceName.
                            if (!MyApp.get().getMDPreference().getDeviceName(uuid).isEmpty()) {
                                deviceName = MyApp.get().getMDPreference().getDeviceName(uuid);
                            }
                            deviceList.add(uuid);
                            // Records URL as a known API and this udid under it; the comparison
                            // step reads that per-URL list back.
                            MyApp.get().getMDPreference().putAPIList(URL);
                            MyApp.get().getMDPreference().putToAPIDeviceList(URL, uuid);

                            CommonUtils.LogI("device name and platform", "name: " + deviceName);
                            CommonUtils.LogI("device name and platform", "platform: " + platform);
                            CommonUtils.LogI("device name and platform", "OS: " + deviceOS);
                            MyApp.get().getMDPreference().setDeviceName(uuid,deviceName);
                            // A missing lat or lng is stored as "". A missing token or ref_id
                            // throws JSONException, which stops processing of all remaining
                            // devices.
                            MyApp.get().getMDPreference().setDeviceLat(uuid, d.optString("lat"));
                            MyApp.get().getMDPreference().setDeviceLng(uuid,d.optString("lng"));
                            MyApp.get().getMDPreference().setDeviceToken(uuid,d.getString("token"));
                            // The API URL itself is stored as the device's platform.
                            MyApp.get().getMDPreference().setDevicePlatform(uuid,URL);
                            MyApp.get().getMDPreference().setDeviceOS(uuid,deviceOS);
                            MyApp.get().getMDPreference().setDeviceKid(uuid,d.getString("ref_id"));
                            MyApp.get().getMDPreference().setDeviceOS(uuid,deviceOS);
                        }
                    } catch (JSONException | NullPointerException error) {
                        Log.e("Profile", "Device List error: " + error.getClass().getName() + error.getMessage());
                        pDialog.dismiss();
                        MyApp.get().showMsg("Error in obtain device information");

                    }

                    if (numberOfAPI == 0) {
                        // Read after putToAPIDeviceList, so it holds this fetch's ids plus any
                        // stored earlier under URL; storedDeviceList is the saved list from before
                        // setDeviceList below.
                        Set<String> previousAPIList = new HashSet<>(MyApp.get().getMDPreference().getAPIDeviceList(URL));
                        Set<String> storedDeviceList = new HashSet<>(MyApp.get().getMDPreference().getDeviceList());


                        boolean deviceAdded = false;
                        boolean deviceRemoved = false;
                        boolean deviceExist = false;

                        if (!compatible) {
                            showDialog(getResources().getString(R.string.not_compatible_os), false);
                            addedDevice = false;

                        } else {
                            int count = 0;
                            Iterator<String> itr = previousAPIList.iterator();

                            // Each id under URL is checked twice. If it is missing from deviceList
                            // it is dropped from the URL list and reported as removed, with one
                            // dialog per id. If it is missing from the saved list it counts as
                            // added; otherwise it is counted. Example: saved {a}, fetched a and b
                            // gives URL list {a,b}; b sets deviceAdded and count is 1 of 2.
                            while (itr.hasNext()) {

                                String udid = itr.next();
                                if (!deviceList.contains(udid)) {
                                    deviceRemoved = true;
                                    addedDevice = false;
                                    MyApp.get().getMDPreference().removeDeviceFromAPIList(URL, udid);
                                    showDialog(getResources().getString(R.string.device_removed), true);
                                }
                                if (!storedDeviceList.contains(udid)) {
                                    deviceAdded = true;

                                } else {
                                    count++;

                                }
                            }

                            // count equals the size only when every id under URL was already
                            // saved. Fetching just a when {a} is saved gives 1 == 1, so the
                            // already-registered dialog follows.
                            if (count == previousAPIList.size()) {
                                deviceExist = true;

                            }
                        }

                        // This can appear together with the removed and added dialogs; each is
                        // shown with ok true, so its OK returns to MDM.
                        if (deviceExist) {
                            addedDevice = false;
                            showDialog(getResources().getString(R.string.may_reg_same), true);
                        }
                        // Saves deviceList with this fetch's ids; incompatible iOS devices were
                        // skipped and are not in it.
                        MyApp.get().getMDPreference().setDeviceList(deviceList);
                        String resultMessage = "";

                        if (deviceAdded) {
                            resultMessage = resultMessage + getResources().getString(R.string.add_mdm_done_title) + "\n";
                        }
                        if (deviceRemoved) {
                            resultMessage = resultMessage + getResources().getString(R.string.device_removed);
                        }
                        // When both flags are set the message is the added title, a newline, then
                        // the removed text.
                        if (deviceAdded || deviceRemoved) {
                            showDialog(resultMessage, true);
                            addedDevice = false;
                        }
                        pDialog.dismiss();

                        if (addedDevice) {
                            addedDevice = false;
                            showDialog(getResources().getString(R.string.add_mdm_done_title), true);
                        }
                    }

                    Log.i("Profile", "Device api:" + URL);
                    Log.i("Profile", "Device List" + "(" + deviceOS + "):" + response);

                }
            }
        });
    }

    /**
     * Non-cancelable single-button alert. With ok true, its OK opens MDM with OPEN_DEVICE_MENU and
     * finishes this activity; with ok false it only closes the alert.
     */
    public void showDialog(String msg, final boolean ok) {




        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setMessage(msg);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if(ok)
                        {
                            Intent intent = new Intent(NewPairActivity.this, lantefen.com.parentmdm.mdm.MDM.class);
                            intent.putExtra(OPEN_DEVICE_MENU, true);
                            startActivity(intent);
                            finish();
                        }

                    }
                });
        alert.setCancelable(false);
        alert.show();


    }

    /**
     * Back always opens MDM with the device-menu extra and finishes, instead of returning to the
     * previous screen; super is not called.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(NewPairActivity.this, lantefen.com.parentmdm.mdm.MDM.class);
        intent.putExtra(OPEN_DEVICE_MENU, true);
        startActivity(intent);
        finish();
    }

    /**
     * Service-unavailable alert shown for failed adoption replies. platformName becomes the title,
     * and the callers in this class pass an empty string. Dismissing it keeps the user on this
     * screen.
     */
    private void showNetworkErrorAlert(String platformName)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(NewPairActivity.this);
        alert.setTitle(platformName);
        alert.setMessage(getResources().getString(R.string.service_na));
        alert.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }});
        alert.setCancelable(false);
        alert.show();

    }

}
