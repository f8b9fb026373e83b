/*
 * Sends parent and kid profile requests to the MD API and turns the JSON replies into Profile
 * objects, which it hands back through OnProfileTaskCallback. Creating, editing and removing kids,
 * editing a parent and listing kids each build a new HttpRequestTask subclass and keep it in a
 * field. The task posts a JSON body carrying a requestType with the BASE64_JSON method, and its
 * onPostExecute reports the result. Parent lookup and registration instead go through the app's
 * API handler and read the reply from a Handler message. getJsonFromProfile and getProfileFromJson
 * convert between Profile and the wire fields, using the date format and role arrays set up in the
 * constructor, and stopTask cancels whatever tasks the fields hold.
 */
package lantefen.com.parentmdm.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileManager{
    public static final String ACTION_CREATE_KID = "CreateKid";
    public static final String ACTION_EDIT_KID = "EditKid";
    public static final String ACTION_REMOVE_KID = "RemoveKid";
    public static final String ACTION_EDIT_USER = "EditUser";
    public static final String ACTION_RESULT_LOGOUT = "Logout";

    /**
     * Static, so every instance shares it and each constructor call replaces it; the same pattern
     * both parses and formats the birthday field.
     */
    private static SimpleDateFormat sdf;
    /**
     * Role labels indexed by the integer gender the server sends; an index outside the array
     * throws, and getProfileFromJson catches that.
     */
    String[] parentsRole, kidsRole;

    /**
     * Receives every outcome; the HttpRequestTask paths skip it when it is null.
     */
    public interface OnProfileTaskCallback {
        Activity getActivity();
        void handleException(Exception exception);
        void userProfileCallback(Profile up);
        void kidProfilesCallback(ArrayList<Profile> kidProfiles);
        void editCallback(boolean result, String action);
    }

    /**
     * Each field holds only the most recent task of its kind, because each call assigns a new one,
     * so stopTask can cancel only the latest.
     */
    HttpRequestTask createKidProfile, editKidProfile, editParentProfile, logout, getUserProfileFromToken, removeKid, getKidsProfiles;
    AsyncTask<Void,Void,String> getAccountToken;
    OnProfileTaskCallback callback;
    String userToken, email;
    /**
     * Reads the role arrays through MyApp, so the application object must already be available
     * when this runs.
     */
    public ProfileManager(OnProfileTaskCallback _callback){
        callback = _callback;
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        parentsRole = MyApp.get().getBaseContext().getResources().getStringArray(R.array.parent_role);
        kidsRole = MyApp.get().getBaseContext().getResources().getStringArray(R.array.kids_role);
    }

    public void removeKidProfile(String kidId, String parentEmail){
        removeKid = new HttpRequestTask(){
            @Override
            protected void onPostExecute(String result) {
                Log.i("Profile", "Delete" + result);
                // Any non-null response counts as success whatever its content, and a null
                // response is reported as failure.
                if(callback != null) callback.editCallback(result != null, ACTION_REMOVE_KID);
            }
        };
        // The method has to be set before execute, because the task starts right after it.
        removeKid.setMethod(HttpRequestTask.BASE64_JSON);
        try{
            JSONObject json = new JSONObject();
            json.put("requestType", "removeKid");
            json.put("id", kidId);
            json.put("parent_id", parentEmail);

            // The task parameters are the endpoint first and then the JSON body.
            removeKid.execute(new String[] { "http://md.example/api/index.php", json.toString() });
        }catch(JSONException ex){
            // Only a failure while building the JSON reaches here; it is logged and passed to
            // handleException.
            sendErrorMessage(ex, "removeKidProfile");
        }
    }

    public void getUserProfileFromID(String id){
        JSONObject jsonParam = new JSONObject();

        try {
            if (id.contains("@md.com") || id.contains("@google")) {
                jsonParam.put("id", id);

            }else{
                id = id + "@md.com";
            }
            jsonParam.put("email", id);
            jsonParam.put("api", "http://md.example/api/index.php");
            jsonParam.put("requestType", "getParent");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The reply arrives as a "response" string in the message bundle, and its "data" object is
        // parsed as a parent profile; any parse failure goes to handleException.
        MyApp.get().getAPIHandler().callMDAPI(jsonParam, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try{
                    String val = msg.getData().getString("response");
                    JSONObject jsonObject = new JSONObject(val);

                    CommonUtils.LogI("getProfileFromJson", "val: " + val);
                    Profile userProfile = getProfileFromJson(jsonObject.getJSONObject("data"), true);

                    callback.userProfileCallback(userProfile);

                }catch(Exception ex){
                    ex.printStackTrace();
                    callback.handleException(ex);
                }
            }
        });
    }

    public void registerUser(String id){
        JSONObject jsonParam = new JSONObject();

        try {
            jsonParam.put("email", id + "@md.com");
            jsonParam.put("id", id + "@md.com");
            jsonParam.put("requestType", "addParent");
            jsonParam.put("auth_type", "device");
            jsonParam.put("api", "http://md.example/api/index.php");

        } catch (Exception e) {
            e.printStackTrace();
        }

        MyApp.get().getAPIHandler().callMDAPI(jsonParam, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try{
                    Bundle bundleData = msg.getData();
                    CommonUtils.LogI("callMDAPI", "msg: " + msg.getData().getString("response"));
                    String val = bundleData.getString("response");
                    CommonUtils.LogI("callMDAPI", "val string: " + val);
                    // The profile is read from the reply's "data" object, the same shape that
                    // getUserProfileFromID reads.
                    JSONObject jsonObject = new JSONObject(val).getJSONObject("data");
                    Profile userProfile = getProfileFromJson(jsonObject, true);

                    callback.userProfileCallback(userProfile);

                }catch(Exception ex){
                    ex.printStackTrace();
                    callback.handleException(ex);
                }
            }
        });
    }

    /**
     * Sends the kid fields with isParent false, plus the parent link; if building the JSON fails,
     * the error is only logged and no callback fires.
     */
    public void createKidProfile(Profile profile, String parentId){
        CommonUtils.LogI("Create Profile", "createKidProfile ");
        createKidProfile = new HttpRequestTask(){

            @Override
            protected void onPostExecute(String result) {

                Log.i("Create Profile", "Create Kid: " + result);
                if(callback != null) callback.editCallback(result != null, ACTION_CREATE_KID);
            }
        };

        createKidProfile.setMethod(HttpRequestTask.BASE64_JSON);
        try {
            // As a side effect, this also updates the school calendar temp preference when the
            // profile has a school name.
            JSONObject json = getJsonFromProfile(profile, false);

            json.put("requestType", "addKid");
            json.put("parent_id", parentId);

            createKidProfile.execute(new String[] { "http://md.example/api/index.php", json.toString() });

        } catch (Exception e) {
            CommonUtils.LogI("Create Profile",  "createKidProfile JSONException" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The first log call reads the school name, so profile must be non-null before anything else
     * runs.
     */
    public void editKidProfile(Profile profile, String parentId){

        CommonUtils.LogI("Profile, editKidProfile first enter", profile.getSchoolName());

        editKidProfile = new HttpRequestTask(){
            @Override
            protected void onPostExecute(String result) {
                if(callback != null){
                    if(result != null){
                        CommonUtils.LogI("Profile, editKidProfile",result);
                        callback.editCallback(true, ACTION_EDIT_KID);
                    }
                    else{
                        Log.e("Profile, editKidProfile","Response is null on editKidProfile");
                        callback.editCallback(false, ACTION_EDIT_KID);
                    }
                }
            }
        };
        editKidProfile.setMethod(HttpRequestTask.BASE64_JSON);
        try {
            JSONObject json = getJsonFromProfile(profile, false);
            Log.i("Profile", "JSONObject " + json.toString());
            json.put("requestType", "editKid");
            json.put("parent_id", parentId);

            Log.i("Profile", json.toString());
            editKidProfile.execute(new String[] { "http://md.example/api/index.php", json.toString() });
        } catch (Exception e) {
            Log.i("Profile", "Profile Exception: " + e.getMessage());
            // A failure while building the request is reported as an unsuccessful edit, so the
            // caller always hears back on this path.
            if(callback != null) callback.editCallback(false, ACTION_EDIT_KID);
        }
    }

    /**
     * Uses the parent form of the JSON (isParent true) and reports under ACTION_EDIT_USER.
     */
    public void editParentProfile(Profile profile, String parentId){
        editParentProfile = new HttpRequestTask(){
            @Override
            protected void onPostExecute(String result) {
                Log.i("Profile", "Edit Parent: " + result);
                if(callback != null) callback.editCallback(result != null, ACTION_EDIT_USER);
            }
        };
        editParentProfile.setMethod(HttpRequestTask.BASE64_JSON);
        try {
            JSONObject json = getJsonFromProfile(profile, true);

            json.put("requestType", "editParent");
            json.put("parent_id", parentId);

            editParentProfile.execute(new String[] { "http://md.example/api/index.php", json.toString() });

        } catch (JSONException e) {
            if(callback != null){
                callback.editCallback(false, ACTION_EDIT_USER);
                Log.e("Profile", "Update parent fail: " + e.getMessage());
            }
        }
    }

    public void getKidsProfiles(String parentId){
        getKidsProfiles = new HttpRequestTask(){
            // The list belongs to this task instance, and each getKidsProfiles call builds a new
            // task, so results never pile up across calls.
            ArrayList<Profile> kidsProfile = new ArrayList<>();
            @Override
            protected void onPostExecute(String result) {
                JSONArray kidsJsonArray;
                try {
                    // A reply that is not JSON with a "data" array ends in the catch below and
                    // goes to handleException instead of kidProfilesCallback.
                    JSONObject kidsResponse = new JSONObject(result);
                    kidsJsonArray = kidsResponse.getJSONArray("data");

                    for(int i=0;i<kidsJsonArray.length();i++) {

                        JSONObject kidJsonObj = kidsJsonArray.getJSONObject(i);
                        Log.i("Profile", "Get kid Profile kidJsonObj response: " + kidJsonObj.toString());
                        Profile kid = getProfileFromJson(kidJsonObj, false);
                        // A stored picture path is relative, so it gets the API host prefix, and
                        // the marker image swaps the suffix; "img/k1_s.png" becomes a full URL
                        // ending "img/k1_s.png" with a marker ending "img/k1_C.png".
                        if(kid.imageURL != null && !kid.imageURL.isEmpty()){
                            kid.imageURL = "http://md.example/" + kid.imageURL;
                            kid.markerImageURL = kid.imageURL.replace("_s.png", "_C.png");
                        }

                        kidsProfile.add(kid);
                    }
                    Log.d("Profile", "Kid Profile: " + result);

                    // The callback fires only after every entry parses; one bad kid entry drops
                    // the whole list into the catch.
                    if(callback != null) callback.kidProfilesCallback(kidsProfile);

                } catch (JSONException | ParseException | NullPointerException e) {
                    Log.e("Profile","Get kid Profile Error: " + e.getMessage());
                    Log.i("Profile","Get kid Profile Error: " + result);
                    if(callback != null) callback.handleException(e);
                }
            }
        };
        getKidsProfiles.setMethod(HttpRequestTask.BASE64_JSON);
        try {
            JSONObject json = new JSONObject();
            json.put("requestType", "getKids");
            json.put("parent_id", parentId);
            // The language string is URL-encoded before it goes into the body.
            json.put("lang", URLEncoder.encode(MyApp.get().getLangStr(),"utf8"));
            getKidsProfiles.execute(new String[] { "http://md.example/api/index.php", json.toString() });
        }catch (Exception e){
            e.printStackTrace();
            Log.i("Profile","Get kid Profile error: " + e.getMessage());
        }
    }


    /**
     * Here "id" and "email" are required, since getString throws when either is missing; most
     * other fields fall back to defaults. A birthday that does not match sdf throws ParseException
     * to the caller.
     */
    private Profile getProfileFromJson(JSONObject jsonObject, boolean isParent) throws JSONException, ParseException {
        CommonUtils.LogI("getProfileFromJson", "jsonObject string: " + jsonObject.toString());
        String firstName, lastName;

        firstName = jsonObject.optString("first_name");
        lastName = jsonObject.optString("last_name");

        String id = jsonObject.getString("id");

        Profile p = new Profile(id, firstName, lastName);

        try{
            if(isParent) {
                // The integer gender picks the role label by index; a missing key or an
                // out-of-range index jumps to the catch, which leaves genderStr and genderInt
                // unset and marks gender Undefined.
                int intGender = jsonObject.getInt("gender");
                p.genderStr = parentsRole[intGender];
                p.genderInt = intGender;
            }
            else{
                int intGender = jsonObject.getInt("gender");
                p.genderStr = kidsRole[intGender];
                p.genderInt = intGender;
                // The second school argument is always passed empty; names come in both Chinese
                // and English forms.
                p.setSchool(jsonObject.optString("school_code"), "", jsonObject.optString("chi_school_name"), jsonObject.optString("eng_school_name"), jsonObject.optString("school_logo"));
                p.className = jsonObject.optString("class_name");
                p.classNo = jsonObject.optString("class_no");
                p.studentNo = jsonObject.optString("student_no");
            }
        } catch (Exception ex){
            p.gender = Profile.Gender.Undefined;
            Log.e("Profile", "Get gender from json error: " + ex.getMessage());
        }



        try{
            // gender is then set again from the string form of the same field through
            // Gender.valueOf, falling back to Undefined when the name matches no constant; this
            // replaces whatever the block above set.
            String strGender = jsonObject.getString("gender");
            p.gender = Profile.Gender.valueOf(strGender);
        }catch (IllegalArgumentException | JSONException e){
            p.gender = Profile.Gender.Undefined;
            Log.e("Profile", "Get gender from json error: " + e.getMessage());
        }


        // Birthday is parsed only when the key exists; otherwise birth keeps Profile's default.
        if(jsonObject.has("birthday")){
            Calendar c = Calendar.getInstance();
            c.setTime(sdf.parse(jsonObject.getString("birthday")));
            p.birth = c;
        }
        // A missing or non-numeric weight or height becomes 0.
        p.weight = (float) jsonObject.optDouble("weight",0);
        p.height = (float) jsonObject.optDouble("height", 0);
        p.blood = jsonObject.optString("blood");
        p.address = jsonObject.optString("address");
        p.phone = jsonObject.optString("phone");
        p.mobile = jsonObject.optString("phone_mobile");

        // A missing picture stays null rather than empty, which the empty check in getKidsProfiles
        // relies on.
        p.imageURL = jsonObject.optString("picture", null);

        p.email = jsonObject.getString("email");

        // Score is assigned only when present, so otherwise the Profile default stays.
        if(jsonObject.has("score")){
            p.score = jsonObject.getInt("score");
        }

        return p;
    }

    /**
     * Builds the request body for both parents and kids. Text fields are URL-encoded as UTF-8, so
     * "Ann Lee" is sent as "Ann+Lee". Any exception inside the main try is logged, and whatever
     * fields were already put are returned.
     */
    private JSONObject getJsonFromProfile(Profile profile, boolean isParent) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        try{
            jsonObject.put("id", profile.id);
            jsonObject.put("first_name", profile.firstName);
            jsonObject.put("last_name", profile.lastName);
            // The gender value sent is genderInt in both the parent and the kid case.
            if(isParent) jsonObject.put("gender", profile.genderInt);
            else jsonObject.put("gender", profile.genderInt);

            String firstNameUTF8 = null;
            String lastNameUTF8 = null;

            // If encoding fails, for example on a null name, the raw values put just above stay in
            // place.
            try{
                firstNameUTF8 = URLEncoder.encode(profile.firstName, "UTF-8");
                lastNameUTF8 = URLEncoder.encode(profile.lastName, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(firstNameUTF8 != null){
                jsonObject.put("first_name", firstNameUTF8);
            }

            if(lastNameUTF8 != null){
                jsonObject.put("last_name", lastNameUTF8);
            }

            jsonObject.put("email", profile.email);
            if(profile.address != null){
                String addressUTF8 = null;

                try{
                    addressUTF8 = URLEncoder.encode(profile.address, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                jsonObject.put("address", addressUTF8);
            }

            jsonObject.put("weight", profile.weight);
            String imageUrl = "";
            if (profile.imageURL != null){
                // Removing the host prefix sends back the relative path that getKidsProfiles
                // prefixed, and a null image becomes an empty string.
                imageUrl = profile.imageURL.replace("http://md.example/","");
            }
            jsonObject.put("picture", imageUrl);
            jsonObject.put("height", profile.height);
            jsonObject.put("blood", profile.blood);
            jsonObject.put("phone", profile.phone);
            jsonObject.put("phone_mobile", profile.mobile);
            // The birthday is formatted with the same pattern getProfileFromJson parses, so it
            // survives the round trip.
            if(profile.birth != null) jsonObject.put("birthday", sdf.format(profile.birth.getTime()));

            if(profile.getSchoolName() != null){
                Log.i("School Name", "School Name: " + profile.getSchoolName());

                String schoolUTF8 = null;

                // The raw school name is put first and then replaced by the encoded form only when
                // encoding succeeds.
                jsonObject.put("school_name", profile.getSchoolName());
                try{
                    schoolUTF8 = URLEncoder.encode(profile.getSchoolName(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if(schoolUTF8 != null){
                    jsonObject.put("school_name", schoolUTF8);
                }

                // The school id doubles as the prefix of the calendar preference key below.
                jsonObject.put("school_code", profile.getSchoolId());

                // Store the school calendar URL in a temporary preference keyed by school id
                if(profile.getSchoolCal() != null && !profile.getSchoolCal().equalsIgnoreCase("0") && !profile.getSchoolCal().equalsIgnoreCase("")){
                    Log.i("Calendar Debug", "Calendar profile.schoolId: " + profile.getSchoolId());
                    Log.i("Calendar Debug", "Calendar profile.schoolCal: " + profile.getSchoolCal());
                    Log.i("Calendar Debug", "Calendar preference key: " + profile.getSchoolId() + "_cal");

                    // Stores the calendar address with "&format=json" appended under key schoolId
                    // + "_cal"; for school id "S1" the key is "S1_cal".
                    MyApp.get().getMDPreference().setTempPref(profile.getSchoolId() + "_cal", profile.getSchoolCal() + "&format=json");
                }
                else{
                    // A calendar that is null, "0" or empty clears the stored value for that
                    // school by setting it to null.
                    MyApp.get().getMDPreference().setTempPref(profile.getSchoolId() + "_cal", null);
                }
            }
        }catch (Exception e){

            Log.i("Profile", "getJsonFromProfile Profile Exception: " + e.getMessage());
        }
        return jsonObject;
    }

    /**
     * Logs the routine name and the exception class, then forwards the exception; anything thrown
     * by handleException itself is swallowed.
     */
    private void sendErrorMessage(Exception ex, String routine){
        try{
            Log.e("Profile", String.format(
                    "Profile Manager: An unexpected error on action: %s: (%s) %s",
                    routine, ex.getClass().toString(), ex.getMessage()));

            if(callback != null) callback.handleException(ex);

        }catch(Exception e){

        }
    }

    /**
     * cancel(true) asks each running task to stop and may interrupt it, and null fields are tasks
     * never started. The Handler-based calls in getUserProfileFromID and registerUser are not kept
     * in fields, so this cannot cancel them.
     */
    public void stopTask(){
        if(logout != null) logout.cancel(true);
        if(removeKid != null) removeKid.cancel(true);
        if(getUserProfileFromToken != null) getUserProfileFromToken.cancel(true);
        if(createKidProfile != null) createKidProfile.cancel(true);
        if(editKidProfile != null) editKidProfile.cancel(true);
        if(editParentProfile != null) editParentProfile.cancel(true);
        if(getKidsProfiles != null) getKidsProfiles.cancel(true);
        if(getAccountToken != null) getAccountToken.cancel(true);
    }
}
