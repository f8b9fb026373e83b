/*
 * Notified with the device at three stages of a command: sent, response received and moving to the
 * next command.
 */
package lantefen.com.parentmdm.mdm;

public interface CommandStateListener {
    void onSend(DeviceEntry device);
    void onResponseReceived(DeviceEntry device);
    void onNextCommand(DeviceEntry device);
}
