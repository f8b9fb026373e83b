/*
 * Shows one device as a name label, a status-coloured icon and a remove button that starts hidden,
 * all inflated from the view_device layout. Every instance adds itself to a static list, so
 * toggleAllRemoveButton can show or hide the remove button on all of them at once. A tap on the
 * icon goes to the owner's callback. A tap on the visible remove button asks for confirmation,
 * then sends a disownBYOD request with the device token through the app's API handler, and asks
 * the owner to refresh its device list when the handler gets a reply.
 */
package lantefen.com.parentmdm.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceView extends RelativeLayout implements View.OnClickListener{
    TextView tvDevice;
    ImageView deviceImg, removeBtn;
    private Context context;
    String deviceName, token, deviceOs;
    DeviceViewCallback callback;
    /**
     * Shared by all instances and created by the first registration. Entries are removed only in
     * finalize.
     */
    private static ArrayList<DeviceView> deviceViewList;
    String devicePlatform;

    private static void addToDevcieViewList(DeviceView b){
        if (deviceViewList == null){
            deviceViewList = new ArrayList<>();
        }
        deviceViewList.add(b);
    }

    /**
     * Does nothing until at least one DeviceView has been built, because the list is still null
     * then.
     */
    public static void toggleAllRemoveButton(boolean isVisible){
        if (deviceViewList!= null){
            for (DeviceView d: deviceViewList
                 ) {
                d.showRemoveButton(isVisible);
            }
        }
    }
    /**
     * devieId is used only to look up the stored status and is not kept in a field.
     */
    public DeviceView(Context context, String deviceName, String devieId, String devicePlatform, String deviceOs, String token, DeviceViewCallback callback) {
        super(context);
        this.callback = callback;
        this.context = context;
        this.deviceName = deviceName;
        // This must run first, because tvDevice, deviceImg and removeBtn stay null until the
        // layout is inflated.
        loadView(context);
        tvDevice.setText(deviceName);
        this.token = token;
        addToDevcieViewList(this);
        this.deviceOs = deviceOs;
        this.devicePlatform = devicePlatform;
        // Every view starts with its remove button hidden and unclickable until
        // toggleAllRemoveButton(true) is called.
        showRemoveButton(false);

        deviceImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.clickedDevice();
            }
        });

        // Device status picks the icon colour: 5 green, 3 or 1 yellow, anything else red
        if(MyApp.get().getMDPreference().getDeviceStatus(devieId) == 5){
            deviceImg.setImageResource(R.drawable.device_g_green);
        }else if(MyApp.get().getMDPreference().getDeviceStatus(devieId) == 3 || MyApp.get().getMDPreference().getDeviceStatus(devieId) == 1){
            deviceImg.setImageResource(R.drawable.device_g_yellow);
        }else{
            deviceImg.setImageResource(R.drawable.device_g_red);
        }
    }

    private void loadView(Context context) {
        View v = inflate(context, R.layout.view_device, this);
        deviceImg = (ImageView) v.findViewById(R.id.deviceImg);
        tvDevice = (TextView) v.findViewById(R.id.device_name);
        removeBtn = (ImageView) v.findViewById(R.id.removeBtn);

    }

    public void showRemoveButton(boolean isVisible){
        if (isVisible){
            removeBtn.setVisibility(VISIBLE);
            // Setting the listener makes the view clickable again, which undoes the
            // setClickable(false) from the hide branch.
            removeBtn.setOnClickListener(this);
        }else{
            removeBtn.setVisibility(INVISIBLE);
            removeBtn.setClickable(false);
        }
    }

    @Override
    public void onClick(View v) {
        if(v == removeBtn){
            AlertDialog.Builder alert = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            alert.setMessage(getResources().getString(R.string.device_remove));

            alert.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    try{
                        JSONObject confirmRequest = new JSONObject();
                        // The platform string is compared ignoring case, but "Android" is matched
                        // case-sensitively, so an OS of "android" takes the final else endpoint in
                        // its branch.
                        if(devicePlatform.equalsIgnoreCase("kiddi")){
                            confirmRequest.put("api", "https://mdm.family-service.example/api/2.0/index.php");
                        }else  if(devicePlatform.equalsIgnoreCase("hkt")){
                            if (deviceOs.equals("Android"))
                                confirmRequest.put("api", "https://mdm.telecom-partner.example/api/3.0/s2/index.php");
                            else
                                confirmRequest.put("api", "https://mdm.telecom-partner.example/api/3.0/s1/index.php");
                        }else{
                            if (deviceOs.equals("Android"))
                                confirmRequest.put("api", "https://www.tablet-portal.example/api/3.0/s2/index.php");
                            else if(deviceOs.equalsIgnoreCase("kiddi"))
                                confirmRequest.put("api", "https://mdm.family-service.example/api/2.0/index.php");
                            else
                                confirmRequest.put("api", "https://www.tablet-portal.example/api/3.0/s1/index.php");
                        }
                        confirmRequest.put("requestType", "disownBYOD");
                        confirmRequest.put("deviceToken", token);
                        // A Handler built with no arguments uses the looper of the thread that
                        // creates it, here the click's thread. The refresh is requested whatever
                        // the reply message holds.
                        MyApp.get().getAPIHandler().callESAPI(confirmRequest,
                                new Handler(){
                                    @Override
                                    public void handleMessage(Message msg) {
                                        super.handleMessage(msg);
                                        callback.refreshDeviceListCallback();
                                        Log.d("Profile", "disownBYOD "+msg.toString());

                                    }
                                });
                    }catch (JSONException e){
                        Log.e("Profile", "disownBYOD command Error " + e.getMessage());
                    }
                    dialog.dismiss();
                }
            });

            alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            alert.show();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Checking contains first means a view that is not in the list is simply skipped.
        if (deviceViewList.contains(this)){
            deviceViewList.remove(this);
        }
        super.finalize();
    }

    /**
     * Implemented by the owner of the views: clickedDevice for icon taps,
     * refreshDeviceListCallback once a disown reply arrives.
     */
    public interface DeviceViewCallback{
        void clickedDevice();
        void refreshDeviceListCallback();
    }


}
