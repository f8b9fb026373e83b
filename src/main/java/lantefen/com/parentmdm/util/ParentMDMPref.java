/*
 * Reads an array of DevicePreferenceEntry objects from the stored device list through the
 * serializable-array helper. getDeviceList returns null when the helper throws
 * InvalidClassException, after printing the stack trace.
 */
package lantefen.com.parentmdm.util;

import android.content.Context;

import lantefen.com.parentmdm.mdm.DevicePreferenceEntry;

import java.io.InvalidClassException;

public class ParentMDMPref extends PreferencesUtils {

    public ParentMDMPref (Context mContext) {
        super(mContext);
    }

    public void clearAllPref(){
        super.resetAllPreferences();
    }

    public DevicePreferenceEntry[] getDeviceList(DevicePreferenceEntry[] deviceList){
        DevicePreferenceEntry[] response = null;
        try {

            // The array argument is passed to the helper alongside the key.
            response = super.getSerializableArrayForKey(Constants.PREF_DEVICE_LIST,deviceList);

        } catch (InvalidClassException e) {

            e.printStackTrace();

        }
        return response;
    }
    public void setDeviceList(DevicePreferenceEntry[] deviceList){

    }
}
