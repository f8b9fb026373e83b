/*
 * Shows a dialog listing the paired devices, where the user can pick a device or remove one.
 * newInstance packs the device list and the current choice into the argument bundle, and
 * onCreateView unpacks them, so the fragment must be created through newInstance. The adapter
 * reports taps back through the listener methods. A selection only updates currentSelected, and
 * the host MDM activity gets that choice when confirm is pressed. Cancel closes the dialog without
 * passing any choice on, and the add button starts the pairing screen and finishes the host
 * activity.
 */
package lantefen.com.parentmdm.fragment;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.mdm.DeviceEntry;
import lantefen.com.parentmdm.mdm.DeviceListAdapter;
import lantefen.com.parentmdm.mdm.DeviceSelectedListener;
import lantefen.com.parentmdm.mdm.MDM;
import lantefen.com.parentmdm.mdm.NewPairActivity;

import java.util.ArrayList;

public class DeviceSettingFragment extends DialogFragment implements DeviceSelectedListener {

    private static final String DEVICE_LIST = "DEVICE_LIST";
    private static final String CURRENT_DEVICE = "CURRENT_DEVICE";

    private ArrayList<DeviceEntry> deviceList;

    private ListView deviceListView;
    private ImageButton addDeviceBtn;
    private Button cancelBtn, confirmBtn;

    private DeviceListAdapter deviceListAdapter;
    DeviceEntry currentSelected;

    /**
     * Arguments travel in the Bundle, so they are restored when the fragment is recreated. Both
     * values go in through putSerializable, so DeviceEntry must be Serializable.
     */
    public static DeviceSettingFragment newInstance(ArrayList<DeviceEntry> deviceList, DeviceEntry currentSelected){
        Bundle args = new Bundle();
        args.putSerializable(DEVICE_LIST, deviceList);
        args.putSerializable(CURRENT_DEVICE, currentSelected);
        DeviceSettingFragment frag = new DeviceSettingFragment();
        frag.setArguments(args);

        return frag;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Unchecked cast. It relies on getArguments() having been set by newInstance; a fragment
        // built any other way has no bundle to read.
        deviceList = (ArrayList<DeviceEntry>) args.getSerializable(DEVICE_LIST);
        currentSelected = (DeviceEntry) args.getSerializable(CURRENT_DEVICE);

        View root = inflater.inflate(R.layout.fragment_device_setting, container, false);

        deviceListView = (ListView) root.findViewById(R.id.deviceList);
        deviceListView.setDivider(null);

        // The adapter gets this fragment as its DeviceSelectedListener, along with the starting
        // selection, so it can mark the current device and call onSelected and onRemove back here.
        deviceListAdapter = new DeviceListAdapter(getActivity(), deviceList, this, currentSelected);
        deviceListView.setAdapter(deviceListAdapter);

        addDeviceBtn = (ImageButton) root.findViewById(R.id.add_device_btn);
        addDeviceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), NewPairActivity.class);
                startActivity(intent);
                // Finishing the host activity closes this dialog along with it, so pairing
                // continues in its own screen.
                getActivity().finish();
            }
        });

        cancelBtn = (Button) root.findViewById(R.id.cancel);
        confirmBtn = (Button) root.findViewById(R.id.confirm);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host must be an MDM activity, or this cast throws.
                MDM activity = (MDM) getActivity();
                activity.closeDeviceSetting();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MDM activity = (MDM) getActivity();
                // Passes whatever onSelected last stored, or the device given to newInstance if
                // the user picked nothing.
                activity.selectedDevice(currentSelected);
                activity.closeDeviceSetting();
            }
        });

        return root;
    }


    @Override
    public void onClick(DeviceEntry d) {
        //nothing to do
    }

    @Override
    public void onLongClick(DeviceEntry d) {

    }

    @Override
    public void onSelected(DeviceEntry d) {
        // Only records the choice; nothing reaches the activity until confirm is pressed.
        currentSelected = d;
    }


    @Override
    public void onRemove(DeviceEntry d) {
        MDM activity = (MDM) getActivity();
        // The activity performs the removal, and then the adapter is told to redraw from its list.
        activity.onRemove(d);
        deviceListAdapter.notifyDataSetChanged();
    }

}
