/*
 * Holds one managed device's identity, restriction flags, lock and command state, location and app
 * list as a mutable, serializable value that the adapters read when they draw device rows. Almost
 * every member is a plain field accessor. The only derived behaviour is in two methods:
 * supportMultipleLock decides from the OS name and version, and compareTo orders entries by device
 * name using the default locale's collation.
 */
package lantefen.com.parentmdm.mdm;

import lantefen.com.parentmdm.util.CommonUtils;

import java.io.Serializable;
import java.text.Collator;
import java.util.ArrayList;

public class DeviceEntry implements Comparable<DeviceEntry>, Serializable {

    private String deviceId;
    private String deviceToken;
    private String deviceName;
    private String deviceOS;
    private String platform;
    /**
     * Stays null until setDeviceAppList is called; the getter and setter pass the same list
     * object, so a change made through either reference is seen by both.
     */
    private ArrayList<AppEntry> deviceAppList;
    private boolean isCameraEnabled;
    private boolean isAppInstallEnabled;
    private boolean isGameCenterEnabled;
    private String osVersion;
    private boolean isLocked;
    /**
     * Holds 3 until setDeviceLastStatus stores another value.
     */
    private int last_command_status = 3;
    private boolean onSend = false;
    private float lat = 0.0f;
    private float lng = 0.0f;
    /**
     * Stays -1 until setLocationLastTimePassed stores a value.
     */
    private long locationLastTimePassed = -1;

    private String address;
    private boolean isPolling;
    /**
     * Starts true; only setCanBeAccess changes it.
     */
    private boolean canBeAccess = true;


    /**
     * The udid argument becomes deviceId, the key the adapters use for stored name, status and
     * timer lookups. Address starts empty and polling off, while location, lock and command fields
     * keep their declared defaults.
     */
    public DeviceEntry(String deviceName, String deviceUdid, String deviceOS, String deviceToken, String platform, boolean isCameraEnabled, boolean isAppInstallEnabled, boolean isGameCenterEnabled, String OSversion){
        this.deviceName = deviceName;
        this.deviceId = deviceUdid;
        this.deviceOS = deviceOS;
        this.deviceToken = deviceToken;
        this.platform = platform;
        this.isCameraEnabled = isCameraEnabled;
        this.isAppInstallEnabled = isAppInstallEnabled;
        this.isGameCenterEnabled = isGameCenterEnabled;
        this.osVersion = OSversion;
        this.address = "";
        this.isPolling = false;

        CommonUtils.LogI("DeviceEntry lalala", "name: " + deviceName);
        CommonUtils.LogI("DeviceEntry lalala", "udid: " + deviceUdid);
        CommonUtils.LogI("DeviceEntry lalala", "deviceOS: " + deviceOS);
    }

    public void setCanBeAccess(boolean canBeAccess){
        this.canBeAccess = canBeAccess;
    }
    public boolean canBeAccess(){
        return this.canBeAccess;
    }

    public boolean isPolling() {
        return isPolling;
    }

    public void setPolling(boolean polling) {
        isPolling = polling;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean getisLock(){
        return this.isLocked;
    }

    public void setOnSend(boolean onSend) {
        this.onSend = onSend;
    }

    public boolean isOnSend() {
        return onSend;
    }

    public void setLock(boolean isLocked){
        this.isLocked = isLocked;
    }

    public void setLatLng(float lat, float lng){
        this.lat = lat;
        this.lng = lng;
    }
    public float getLat(){
        return lat;
    }
    public  float getLng(){
        return lng;
    }


    public boolean isCameraEnabled() {
        return isCameraEnabled;
    }

    public boolean isAppInstallEnabled() {
        return isAppInstallEnabled;
    }

    public boolean isGameCenterEnabled() {
        return isGameCenterEnabled;
    }

    public void setCameraEnabled(boolean cameraEnabled) {
        isCameraEnabled = cameraEnabled;
    }

    public void setAppInstallEnabled(boolean appInstallEnabled) {
        isAppInstallEnabled = appInstallEnabled;
    }

    public void setGameCenterEnabled(boolean gameCenterEnabled) {
        isGameCenterEnabled = gameCenterEnabled;
    }

    public void setDeviceLastStatus(int last_command_status){
        this.last_command_status = last_command_status;
    }
    public int getDeviceLastStatus(){
        return this.last_command_status;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getDevicePlatform(){
        return platform;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Returns true when deviceOS is exactly "Android", case-sensitive. It also returns true for
     * "ios" in any case when CommonUtils.versionCompare of osVersion against 9.3.0 returns zero or
     * more. Any other OS name gives false; for example, "android" in lower case fails the first
     * check and does not match "ios". Any exception, such as the NullPointerException from a null
     * deviceOS, is swallowed and also yields false.
     */
    public boolean supportMultipleLock(){
        boolean b = false;
        try {
            if (this.getDeviceOS().equals("Android")) {
                b = true;
            } else if (this.getDeviceOS().equalsIgnoreCase("ios")) {
                if (CommonUtils.versionCompare(this.getOsVersion(), "9.3.0") >= 0) {
                    b = true;
                }
            }
        }catch (Exception e){

        }

        return b;
    }

    public String getDeviceName() { return deviceName; }

    public String getOsVersion() {
        return osVersion;
    }

    public String getDeviceOS() { return deviceOS; }

    public ArrayList<AppEntry> getDeviceAppList() { return deviceAppList; }

    public void setDeviceName(String name){
        this.deviceName = name;
    }

    public void setDeviceAppList(ArrayList<AppEntry> appList){
        this.deviceAppList = appList;
    }

    public void setDeviceToken(String token){
        this.deviceToken = token;
    }

    /**
     * Compares only deviceName, with a Collator for the default locale created on each call, so
     * order follows locale rules rather than raw char codes. Two devices with the same name
     * compare as 0.
     */
    @Override
    public int compareTo(DeviceEntry deviceEntry) {
        Collator collator = Collator.getInstance();
        return collator.compare(this.deviceName, deviceEntry.deviceName);
    }

    public void setLocationLastTimePassed(long timelapsed){
        this.locationLastTimePassed = timelapsed;
    }

    public long getLocationLastTimePassed(){
        return this.locationLastTimePassed;
    }

}
