package lantefen.com.parentmdm.mdm;

import java.io.Serializable;

/**
 * Element type of the device array ParentMDMPref keeps under "DEVICE_LIST".
 */
public class DevicePreferenceEntry implements Serializable {

    private static final long serialVersionUID = 1L;
}
