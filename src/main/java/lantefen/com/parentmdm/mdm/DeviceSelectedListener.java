/*
 * Callbacks through which both device adapters report a chosen, removed, tapped or long-pressed
 * entry.
 */
package lantefen.com.parentmdm.mdm;

public interface DeviceSelectedListener {

    void onSelected(DeviceEntry deviceEntry);
    void onRemove(DeviceEntry deviceEntry);
    void onClick(DeviceEntry deviceEntry);
    void onLongClick(DeviceEntry deviceEntry);

}
