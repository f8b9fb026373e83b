/*
 * Feeds a vertical list of devices, one row per DeviceEntry inflated from device_selection, each
 * with a status icon, name, radio button, and edit and remove buttons. The adapter keeps the
 * chosen entry itself. When a radio is tapped it redraws every row so only that row shows checked,
 * then reports the choice through DeviceSelectedListener; removals go to the same listener.
 */
package lantefen.com.parentmdm.mdm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.R;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<DeviceEntry> deviceList;
    private DeviceSelectedListener deviceSelectedListener;
    private RadioGroup radioGroup;
    /**
     * Compared by reference in getView, so it must be the very object held in deviceList, not
     * merely an entry with the same id; null leaves every radio unchecked.
     */
    private DeviceEntry selected;

    public DeviceListAdapter(Context context, ArrayList<DeviceEntry> deviceList, DeviceSelectedListener deviceSelectedListener, DeviceEntry selected){

        this.deviceList = deviceList;
        this.context = context;
        this.deviceSelectedListener = deviceSelectedListener;
        this.selected = selected;
    }

    @Override
    public int getCount() {
        return deviceList.size();
    }

    @Override
    public Object getItem(int i) {
        return deviceList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the position as the id, so an id follows the slot, not the device, when deviceList
        // changes.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View v;
        // Inflates only when there is no recycled row to reuse; a recycled row's listeners are all
        // replaced below.
        if(view == null){
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.device_selection, viewGroup,false);

            v = view;
        }else {
            v = view;
        }

        ImageView deviceLogo = (ImageView) v.findViewById(R.id.device_logo);
        TextView deviceName = (TextView) v.findViewById(R.id.device_name);
        RadioButton selectCheckBox = (RadioButton) v.findViewById(R.id.device_select_check_box);
        ImageButton deviceEdit = (ImageButton) v.findViewById(R.id.device_edit_btn);
        ImageButton deviceRemove = (ImageButton) v.findViewById(R.id.device_rm_btn);

        deviceList.get(position).getDeviceToken();
        final DeviceEntry d = deviceList.get(position);

        deviceName.setText(deviceList.get(position).getDeviceName());


        // Icon priority, later checks winning: red by default, then green signal 02 while isOnSend
        // is true, then the stored status overrides both, yellow for 3 or 1 and green signal 03
        // for 5. For example, onSend true with status 5 ends green signal 03, while onSend true
        // with any other status stays green signal 02.
        int padIcon = R.drawable.device_g_red;

        if(d.isOnSend()){
            padIcon = R.drawable.device_g_green_signal_02;
        }

        // status 3 or 1: command in progress; status 5: response received
        if(MyApp.get().getMDPreference().getDeviceStatus(d.getDeviceId()) == 3 || MyApp.get().getMDPreference().getDeviceStatus(d.getDeviceId()) == 1){
            padIcon = R.drawable.device_g_yellow;
        }else if(MyApp.get().getMDPreference().getDeviceStatus(d.getDeviceId()) == 5){
            padIcon = R.drawable.device_g_green_signal_03;
        }
        deviceLogo.setImageResource(padIcon);

        // Both branches set the state because a recycled row still carries the checked state of
        // the row it showed before.
        if(selected == d){
            selectCheckBox.setChecked(true);
        }else{
            selectCheckBox.setChecked(false);
        }

        selectCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Redrawing first unchecks the previously chosen row, then the listener hears the
                // new choice.
                selected = d;
                DeviceListAdapter.this.notifyDataSetChanged();
                deviceSelectedListener.onSelected(d);
            }
        });

        deviceEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        deviceRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deviceSelectedListener.onRemove(d);
            }
        });

        return v;
    }
}
