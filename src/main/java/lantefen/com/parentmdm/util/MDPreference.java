/*
 * Stores and reads settings for one parent account through the typed helpers of PreferencesUtils.
 * Each key is a fixed name, or a fixed suffix or prefix joined to a school id, device id or API
 * id. School, device, timer, calendar, profile, alert and onboarding values each map to their own
 * key, and every getter passes a fallback value for keys that have not been written. Set-valued
 * lists, such as the API list and the per-API device lists, are updated by reading the stored set,
 * editing a copy and writing the whole set back. clearAllPref delegates to resetAllPreferences
 * rather than removing keys one by one.
 */
package lantefen.com.parentmdm.util;

import android.content.Context;

import lantefen.com.parentmdm.GlobalVariable;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class MDPreference extends PreferencesUtils{

    public MDPreference(Context context) {
        super(context);
    }

    public void clearAllPref(){
        super.resetAllPreferences();
    }

    /**
     * Keys are the school id followed by a fixed suffix, so school "S1" keeps its Chinese name
     * under "S1_CHI_SCHOOL". Every school string getter falls back to an empty string.
     */
    public String getSchoolChiName(String schoolId) {
        return super.getStringForKey(schoolId+"_CHI_SCHOOL", "");
    }

    public String getSchoolEngName(String schoolId) {
        return super.getStringForKey(schoolId + "_ENG_SCHOOL", "");
    }

    public String getSchoolAddressEng(String schoolId) {
        return super.getStringForKey(schoolId + "_ENG_ADDRESS_SCHOOL", "");
    }

    public String getSchoolAddressChi(String schoolId) {
        return super.getStringForKey(schoolId + "_CHI_ADDRESS_SCHOOL", "");
    }

    public String getSchoolPhone(String schoolId) {
        return super.getStringForKey(schoolId + "_PHONE_SCHOOL", "");
    }

    public String getSchoolEmail(String schoolId) {
        return super.getStringForKey(schoolId + "_EMAIL_SCHOOL", "");
    }

    public String getSchoolLogo(String schoolId) {
        return super.getStringForKey(schoolId + "_LOGO_SCHOOL", "");
    }

    public String getLastUpdate(String schoolId) {
        return super.getStringForKey(schoolId + "_LAST_UPDATE_SCHOOL", "");
    }

    /**
     * School coordinates are stored as doubles and fall back to 0, whereas the device coordinates
     * further down are stored as strings.
     */
    public double getSchoolLat(String schoolId) {
        return super.getDoubleForKey(schoolId + "_LAT_SCHOOL", 0);
    }
    public double getSchoolLng(String schoolId) {
        return super.getDoubleForKey(schoolId + "_LNG_SCHOOL", 0);
    }

    public Set getSchoolNotice() {
        // The notice list uses a literal key and the read-notice list uses PREF_READ_NOTICE. Both
        // fall back to a new empty HashSet when nothing is stored.
        return super.getStringSetForKey("schoolNotice", new HashSet());
    }

    public Set getReadSchoolNotice() {
        return super.getStringSetForKey(Constants.PREF_READ_NOTICE, new HashSet());
    }

    public void setSchoolChiName(String schoolId,String chiName) {
        super.setStringForKey(schoolId + "_CHI_SCHOOL", chiName);
    }

    public void setSchoolEngName(String schoolId,String engName) {
        super.setStringForKey(schoolId + "_ENG_SCHOOL", engName);
    }

    public void setSchoolAddressEng(String schoolId, String engAddress) {
        super.setStringForKey(schoolId + "_ENG_ADDRESS_SCHOOL", engAddress);
    }

    /**
     * Writes the same "_CHI_ADDRESS_SCHOOL" key that getSchoolAddressChi reads, despite the
     * different capitalisation in the method name.
     */
    public void setSchoolAddressCHI(String schoolId, String chiAddress) {
        super.setStringForKey(schoolId + "_CHI_ADDRESS_SCHOOL", chiAddress);
    }

    public void setSchoolPhone(String schoolId, String phone) {
        super.setStringForKey(schoolId + "_PHONE_SCHOOL", phone);
    }

    public void setSchoolEmail(String schoolId, String email) {
        super.setStringForKey(schoolId + "_EMAIL_SCHOOL", email);
    }

    public void setSchoolLogo(String schoolId, String schoolLogo) {
        super.setStringForKey(schoolId + "_LOGO_SCHOOL", schoolLogo);
    }

    public void setLastUpdate(String schoolId, String lastUpdate) {
        super.setStringForKey(schoolId + "_LAST_UPDATE_SCHOOL", lastUpdate);
    }
    public void setSchoolLat(String schoolId, double lat) {
        super.setDoubleForKey(schoolId + "_LAT_SCHOOL", lat);
    }
    public void setSchoolLng(String schoolId, double lng) {
        super.setDoubleForKey(schoolId + "_LNG_SCHOOL", lng);
    }
    public void setSchoolNotice(Set schoolNotice) {
        super.setStringSetForKey("schoolNotice", schoolNotice);
    }

    public void setReadSchoolNotice(Set readNotice) {
        super.setStringSetForKey(Constants.PREF_READ_NOTICE, readNotice);
    }

    //*********************MDM Preferences Below**********************

    public Set getDeviceList() {
        // The global device list has no add helper in this class: callers replace it whole with
        // setDeviceList, and removeDeviceFromList edits it.
        return super.getStringSetForKey("device_list", new HashSet());
    }

    public Set<String> getAPIList() {
        return super.getStringSetForKey("api_list", new HashSet());
    }

    public String getTimerObj() {
        // Holds whatever string setTimerObj last stored, or an empty string when none has been
        // stored.
        return super.getStringForKey("timer_setting", "");
    }

    public void setTimerObj(String timerJSON) {
        super.setStringForKey("timer_setting", timerJSON);
    }

    public void putAPIList(String key) {
        // Copies the stored set into a new HashSet before adding, so the set returned by
        // getStringSetForKey is not edited in place; the whole copy is then written back. Adding a
        // key that is already present leaves the contents unchanged.
        Set<String> list = new HashSet(super.getStringSetForKey("api_list", new HashSet()));
        list.add(key);
        setAPIList(list);
    }

    public void removeAPIFromList(String key) {
        // Same copy, edit and write-back pattern as putAPIList. Removing an absent key still
        // rewrites the unchanged set.
        Set<String> list = new HashSet(super.getStringSetForKey("api_list", new HashSet()));
        list.remove(key);
        setAPIList(list);
    }

    public void setAPIList(Set<String> deviceList) {
        super.setStringSetForKey("api_list", deviceList);
    }
    public void setAPIDeviceList(String apiID, Set<String> list) {
        // Each API id gets its own device set; for example, apiID "7" uses the key
        // "7_device_list". This set is separate from the global "device_list".
        super.setStringSetForKey(apiID+"_device_list", list);
    }

    public void removeDeviceFromList(String key) {
        Set<String> list = new HashSet(super.getStringSetForKey("device_list", new HashSet()));
        list.remove(key);
        setDeviceList(list);
    }


    public void setNonTimer(String deviceID, boolean isNonTimer) {
        // Joins prefix and id with no separator, for example "nonTimerD1". Turning the flag on
        // also records the current epoch milliseconds; turning it off writes 0. As a result,
        // getNonTimerTimeStamp returns 0 both for a device never flagged and for one flagged and
        // later cleared.
        super.setBoolForKey("nonTimer"+deviceID, isNonTimer);
        if (isNonTimer) {
            super.setLongForKey("nonTimerStamp"+deviceID, System.currentTimeMillis());
        } else {
            super.setLongForKey("nonTimerStamp"+deviceID, 0);
        }
    }

    public boolean getNonTimer(String deviceID) {
        return super.getBoolForKey("nonTimer"+deviceID, false);
    }

    public long getNonTimerTimeStamp(String deviceID) {
        return super.getLongForKey("nonTimerStamp"+deviceID, 0);
    }

    public void removeDeviceFromAPIList(String apiID, String key) {
        // Copy, edit and write-back on the per-API set, the reverse of putToAPIDeviceList.
        Set<String> list = new HashSet(super.getStringSetForKey(apiID+"_device_list", new HashSet()));
        list.remove(key);
        setAPIDeviceList(apiID, list);
    }

    public Set<String> getAPIDeviceList(String apiID) {
        return super.getStringSetForKey(apiID+"_device_list", new HashSet());
    }

    public void putToAPIDeviceList(String apiID, String key){
        Set<String> list = new HashSet(super.getStringSetForKey(apiID+"_device_list", new HashSet()));
        list.add(key);
        setAPIDeviceList(apiID, list);
    }

    public String getDeviceToken(String did){
        String response = super.getStringForKey(did + "_TOKEN_DEVICE", "");
        return response;
    }
    public String getDevicePlatform(String did) {
        String response = super.getStringForKey(did + "_PLATFORM_DEVICE", "");
        return response;
    }
    public String getDeviceName(String did){
        String response = super.getStringForKey(did + "_NAME_DEVICE", "");
        return response;
    }
    public String getDeviceOS(String did){
        String response = super.getStringForKey(did + "_OS_DEVICE", "");
        return response;
    }
    public String getDeviceKid(String did){
        String response = super.getStringForKey(did + "_KID_DEVICE", "");
        return response;
    }
    public String getDevicePassCode(String did){
        String response = super.getStringForKey(did + "_PASS_CODE_DEVICE", "");
        return response;
    }
    public String getDeviceUpdateDate(String did){
        // Unlike the other device string getters, the update date falls back to "0" rather than an
        // empty string.
        String response = super.getStringForKey(did + "_LAST_UPDATE_DEVICE", "0");
        return response;
    }
    public String getDeviceLat(String did){
        // Latitude falls back to "0" while getDeviceLng falls back to an empty string, so code
        // parsing both must handle the two defaults differently. The value is also logged on each
        // read.
        CommonUtils.LogE("", "_LAT_DEVICE: " + super.getStringForKey(did + "_LAT_DEVICE", "0"));
        String response = super.getStringForKey(did + "_LAT_DEVICE", "0");
        return response;
    }
    public String getDeviceLng(String did){
        String response = super.getStringForKey(did + "_LNG_DEVICE", "");
        return response;
    }

    public Set getDeviceSelectedAppList(String did) {
        return super.getStringSetForKey(did + "_applist", new HashSet());
    }

    public String getDeviceSelectedApp(String did) {
        return super.getStringForKey(did + "_app", "");
    }

    public int getDeviceStatus(String did) {
        // Returns 3 when no status has been stored for the device.
        return super.getIntForKey(did + "_status", 3);
    }

    public boolean getDeviceProfile(String did, String profileName) {
        // The key is the device id, then "profile", then the profile name, with no separators. It
        // falls back to false.
        return super.getBoolForKey(did+"profile"+profileName, false);
    }

    public void setDeviceList(Set deviceList){
        super.setStringSetForKey("device_list",deviceList);
    }

    public void setDeviceSelectedAppList(String did, Set appList){
        super.setStringSetForKey(did + "_applist", appList);
    }

    public void setDeviceSelectedApp(String did, String appName){
        super.setStringForKey(did + "_app", appName);
    }

    public void setDeviceStatus(String did, int status){
        super.setIntForKey(did+"_status",status);
    }

    public void setDeviceProfile(String did, String profileName, boolean status){
        super.setBoolForKey(did+"profile"+profileName,status);
    }

    public void setDeviceToken(String did,String token){
        super.setStringForKey(did + "_TOKEN_DEVICE",token);
    }
    public void setDevicePlatform(String did,String platform){
        super.setStringForKey(did + "_PLATFORM_DEVICE", platform);
    }
    public void setDeviceName(String did,String name){
        super.setStringForKey(did + "_NAME_DEVICE",name);
    }
    public void setDeviceOS(String did,String os){
        super.setStringForKey(did + "_OS_DEVICE",os);
    }
    public void setDeviceKid(String did,String kid){
        super.setStringForKey(did + "_KID_DEVICE",kid);
    }
    public void setDevicePassCode(String did,String passcode){
        super.setStringForKey(did + "_PASS_CODE_DEVICE",passcode);
    }
    public void setDeviceUpdateDate(String did,String date){
        super.setStringForKey(did + "_LAST_UPDATE_DEVICE",date);
    }
    public void setDeviceLat(String did, String lat){
        // Logs each latitude written, matching the log in getDeviceLat.
        CommonUtils.LogE("", "_LAT_DEVICE: " + lat);
        super.setStringForKey(did+"_LAT_DEVICE",lat);
    }
    public void setDeviceLng(String did,String lng){
        super.setStringForKey(did+"_LNG_DEVICE",lng);
    }
    public int getDeviceTimerStartHour(String did){
        // Each timer getter returns 0 when its key is missing, which cannot be told apart from a
        // stored hour or minute of 0; isDeviceTimerSet makes that distinction.
        int response = super.getIntForKey(did + Constants.PREF_START_HOUR, 0);
        return response;
    }
    public int getDeviceTimerStartMinute(String did){
        int response = super.getIntForKey(did+Constants.PREF_START_MINUTE,0);
        return response;
    }
    public int getDeviceTimerEndHour(String did){
        int response = super.getIntForKey(did+Constants.PREF_END_HOUR,0);
        return response;
    }
    public int getDeviceTimerEndMinute(String did){
        int response = super.getIntForKey(did+Constants.PREF_END_MINUTE,0);
        return response;
    }

    public void setDeviceTimerStartHour(String did, int sh){
        super.setIntForKey(did+Constants.PREF_START_HOUR,sh);
    }
    public void setDeviceTimerStartMinute(String did, int sm){
        super.setIntForKey(did+Constants.PREF_START_MINUTE,sm);
    }
    public void setDeviceTimerEndHour(String did, int eh){
        super.setIntForKey(did+Constants.PREF_END_HOUR,eh);
    }
    public void setDeviceTimerEndMinute(String did, int em){
        super.setIntForKey(did+Constants.PREF_END_MINUTE,em);
    }

    public boolean isDeviceTimerSet(String did) {
        // True only when all four start and end hour and minute keys exist, so a timer with only
        // some fields written counts as unset.
        return super.isExist(did+Constants.PREF_START_HOUR) && super.isExist(did+Constants.PREF_START_MINUTE) && super.isExist(did+Constants.PREF_END_HOUR) && super.isExist(did+Constants.PREF_END_MINUTE);
    }

    public void unsetDeviceTimerSet(String did) {
        // Removes all four timer keys, after which isDeviceTimerSet returns false and the timer
        // getters fall back to 0.
        super.removeKey(did+Constants.PREF_START_HOUR);
        super.removeKey(did+Constants.PREF_START_MINUTE);
        super.removeKey(did+Constants.PREF_END_HOUR);
        super.removeKey(did+Constants.PREF_END_MINUTE);
    }

    //*********************End of MDM Preferences**********************

    public Serializable[] getKids(Serializable[] type) {
        // Stays null if the helper throws. The exception is logged and not rethrown, so callers
        // must check for null instead of catching. The type array is passed straight through to
        // the helper.
        Serializable[] response = null;
        try {
            response = super.getSerializableArrayForKey(GlobalVariable.PREFERENCE_KEY_KIDSPROFILE, type);
        } catch (java.lang.Exception e) {
            CommonUtils.LogE("Error in getKids", e.toString());
        }

        return response;
    }

    public void setKids(Serializable[] studentList) {
        // Reads studentList.length for the log before storing, so a null array throws here and
        // nothing is written.
        CommonUtils.LogI("Set kids", "kids: " + studentList.length);
        super.setSerializableArrayForKey(GlobalVariable.PREFERENCE_KEY_KIDSPROFILE, studentList);
    }

    public void deleteKids() {
        // Removes the key that setKids and getKids share.
        super.removeKey(GlobalVariable.PREFERENCE_KEY_KIDSPROFILE);
    }


    public void setPiggyBankString(String kidJsonString) {
        super.setStringForKey("piggy_children_info",kidJsonString);
    }

    public String getPiggyBankString() {
        return super.getStringForKey("piggy_children_info","");
    }

    public String getCalendarUpdateTime(){
        return super.getStringForKey("CALENDAR_UPDATE_TIME","");
    }

    public Set getSelectedCalendar(){
        // Unlike the other set getters, this one falls back to null rather than an empty set, so
        // callers must null-check the result.
        return super.getStringSetForKey("selected_calendar", null);
    }

    public Set getMDCalendarNameList(){
        // Falls back to an empty LinkedHashSet when no calendar list is stored.
        return super.getStringSetForKey(GlobalVariable.PREF_CAL_LIST, new LinkedHashSet<String>());
    }


    public void setCalendarUpdateTime(String time){
        super.setStringForKey("CALENDAR_UPDATE_TIME",time);
    }

    public void setSelectedCalendar(Set<String> calendarNameList){
        super.setStringSetForKey("selected_calendar", calendarNameList);
    }

    public void setMDCalendarNameList(Set<String> calendarNameList){
        super.setStringSetForKey(GlobalVariable.PREF_CAL_LIST, calendarNameList);
    }

    public String getParentId(){
        return super.getStringForKey("PARENT_ID","");
    }

    public String getGoogleAccountToken(){
        return super.getStringForKey(Constants.MD_GOOGLE_TOKEN,"");
    }

    public Serializable getSavedProfile(){
        return super.getSerializableForKey(GlobalVariable.PREFERENCE_KEY_USERPROFILE);
    }

    public String getParentEmail(){
        return super.getStringForKey("user_email","");
    }

    public int getLang(){
        if(Locale.getDefault().getDisplayLanguage().equals(Locale.TRADITIONAL_CHINESE)||Locale.getDefault().getDisplayLanguage().equals(Locale.SIMPLIFIED_CHINESE)||!Locale.getDefault().getDisplayLanguage().equals(Locale.ENGLISH))
        {
        }
        // Returns the value last passed to setLang, or 10 when none has been stored.
        return super.getIntForKey("LANG_INT", 10);
    }

    public String getLocale(){
        // Falls back to the string form of Locale.TRADITIONAL_CHINESE, which is "zh_TW".
        return super.getStringForKey("LANG_LOCAL",Locale.TRADITIONAL_CHINESE.toString());
    }

    public String getAccountName(){
        return super.getStringForKey("accountName","");
    }

    public double getLat() {
        return super.getDoubleForKey("USER_LAT", (double) 0);
    }

    public double getLng() {
        return super.getDoubleForKey("USER_LNG", (double) 0);
    }

    public int getCountryInt() {
        return super.getIntForKey(GlobalVariable.COUNTRY_PREF, 0);
    }

    public boolean isWeatherAlertOn() {
        // Both alert switches read as on (true) until a setter stores otherwise.
        return super.getBoolForKey("weather_alert", true);
    }

    public boolean isSpecialAlertOn() {
        return super.getBoolForKey("special_alert", true);
    }

     public void setWeatherAlertOn(boolean isWeatherAlertOn) {
         super.setBoolForKey("weather_alert", isWeatherAlertOn);
    }

    public void setSpecialAlertOn(boolean isSpecialAlertOn) {
        super.setBoolForKey("special_alert", isSpecialAlertOn);
    }

    public void setLang(int lang){
        super.setIntForKey("LANG_INT",lang);
    }

    public void setGoogleAccountToken(String token){
        super.setStringForKey(Constants.MD_GOOGLE_TOKEN,token);
    }

    public void setAccountName(String account) {
        super.setStringForKey("accountName",account);
    }

    public void setParentEmail(String email){
        super.setStringForKey("user_email",email);
    }

    public void saveProfile(Serializable profile) {
        super.setSerializableForKey(GlobalVariable.PREFERENCE_KEY_USERPROFILE,profile);
    }

    public void setLat(double lat) {
        super.setDoubleForKey("USER_LAT", lat);
    }

    public void setLng(double lng) {
        super.setDoubleForKey("USER_LNG", lng);
    }

    public void setCountry(int countryInt){
        super.setIntForKey(GlobalVariable.COUNTRY_PREF,countryInt);
    }

    public void deleteProfile() {
        super.removeKey(GlobalVariable.PREFERENCE_KEY_USERPROFILE);
    }

    public void unsetGoogleToken() {
        super.removeKey(Constants.MD_GOOGLE_TOKEN);
    }

    public void unsetParentEmail() {
        super.removeKey("user_email");
    }

    public int isHospitalEnable(){
        // The place-type switches are ints rather than booleans and fall back to 1 when unset.
        return super.getIntForKey(GlobalVariable.PREF_HOSPITAL_KEY, 1);
    }

    public int isParkEnable(){
        return super.getIntForKey(GlobalVariable.PREF_PARK_KEY, 1);
    }

    public int isLibraryEnable(){
        return super.getIntForKey(GlobalVariable.PREF_LIBRARY_KEY, 1);
    }

    public int isPlaygroundEnable(){
        return super.getIntForKey(GlobalVariable.PREF_PLAYGROUND_KEY, 1);
    }

    public int isMuseumEnable(){
        return super.getIntForKey(GlobalVariable.PREF_MUSEUM_KEY, 1);
    }

    public void setHospitalEnable(int key){
        super.setIntForKey(GlobalVariable.PREF_HOSPITAL_KEY, key);
    }

    public void setParkEnable(int key){
        super.setIntForKey(GlobalVariable.PREF_PARK_KEY, key);
    }

    public void setLibraryEnable(int key){
        super.setIntForKey(GlobalVariable.PREF_LIBRARY_KEY, key);
    }

    public void setPlaygroundEnable(int key){
        super.setIntForKey(GlobalVariable.PREF_PLAYGROUND_KEY, key);
    }

    public void setMuseumEnable(int key){
        super.setIntForKey(GlobalVariable.PREF_MUSEUM_KEY, key);
    }

    public boolean isWalkThroughDone(){
        // The onboarding flags fall back to false.
        return super.getBoolForKey("_WALK_THROUGH_DONE", false);
    }

    public boolean isYellowScreenDone(){
        return super.getBoolForKey("_YELLOW_SCREEN_DONE", false);
    }

    public boolean isFinishProfile(){
        return super.getBoolForKey("_PROFILE_DONE", false);
    }

    public boolean isFinishMDM(){
        return super.getBoolForKey("_MDM_DONE", false);
    }

    public boolean isHelpShow(){
        return super.getBoolForKey("_SHOW_HELP", false);
    }

    public void setWalkThroughDone(){
        // This setter and the next three only ever write true; no method here sets those flags
        // back to false, and setHelpShow is the only flag setter that takes a value.
        super.setBoolForKey("_WALK_THROUGH_DONE", true);
    }

    public void setYellowScreenDone(){
        super.setBoolForKey("_YELLOW_SCREEN_DONE", true);
    }

    public void setFinishProfile(){
        super.setBoolForKey("_PROFILE_DONE", true);
    }

    public void setFinishMDM(){
        super.setBoolForKey("_MDM_DONE", true);
    }

    public void setHelpShow(boolean helpShow){
        super.setBoolForKey("_SHOW_HELP", helpShow);
    }

    public void setTempPref(String pref, String value){
        // Stores a string under any caller-supplied key, so passing a key used elsewhere in this
        // class overwrites that value.
        super.setStringForKey(pref, value);
    }

    public String getTempPref(String pref){
      return  super.getStringForKey(pref,"");
    }

    public void setLoginPref(int pref){
        // Marks the login choice as made before storing it. After this call, isLoginChose returns
        // 1 and getLoginPref returns pref.
        setLoginChose();
        super.setIntForKey("_LOGIN", pref);
    }

    public int getLoginPref(){
        return  super.getIntForKey("_LOGIN",0);
    }

    public void setLoginChose(){
        super.setIntForKey("_CHOSE_LOGIN", 1);
    }

    public int isLoginChose(){
        // Returns 1 once setLoginChose or setLoginPref has run, and 0 when the key is unset.
        return  super.getIntForKey("_CHOSE_LOGIN",0);
    }
}
