/*
 * Drives ProfileManager with the test itself as the callback; each callback stores its argument in
 * a field. Helpers clear the field, start a call and poll with Flow.until until the field is set,
 * since replies arrive on other threads. editCallback carries both the result and the action, and
 * edited() clears the action so the next wait needs a fresh callback.
 */
package lantefen.com.parentmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import lantefen.com.parentmdm.util.Profile;
import lantefen.com.parentmdm.util.ProfileManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.MdServer;
import standin.Servers;

/** util.ProfileManager's calls against the MD stand-in, as reported to its callback. */
@RunWith(AppRunner.class)
public class ProfileTest implements ProfileManager.OnProfileTaskCallback {
    /**
     * The e-mail the server gives the parent registered as "p1".
     */
    private static final String PARENT = "p1@md.com";
    private ProfileManager manager;
    private Profile user;
    private ArrayList<Profile> kids;
    private String action;
    private boolean result;
    private Exception exception;

    public Activity getActivity() {
        // No activity is supplied; the manager is used here without one.
        return null;
    }

    public void handleException(Exception e) {
        exception = e;
    }

    public void userProfileCallback(Profile p) {
        user = p;
    }

    public void kidProfilesCallback(ArrayList<Profile> k) {
        kids = k;
    }

    public void editCallback(boolean r, String a) {
        result = r;
        action = a;
    }

    @Before
    public void setUp() {
        Servers.reset();
        manager = new ProfileManager(this);
    }

    private Profile parent(String id) {
        // Cleared so a result from an earlier call cannot end the wait; a failed lookup ends it
        // through exception and returns null.
        user = null;
        manager.getUserProfileFromID(id);
        Flow.until(() -> user != null || exception != null);
        return user;
    }

    private ArrayList<Profile> kids() {
        // The wait ends only on kidProfilesCallback, so every kids request must report a list.
        kids = null;
        manager.getKidsProfiles(PARENT);
        Flow.until(() -> kids != null);
        return kids;
    }

    /** Waits for editCallback and gives its result, which must be for this action. */
    private boolean edited(String expected) {
        Flow.until(() -> action != null);
        assertEquals(expected, action);
        // Cleared so the next edited() waits for a new callback.
        action = null;
        return result;
    }

    private Profile newKid() {
        Profile kid = new Profile(null, "Mei Ling", "Chan", Profile.Gender.Daughter);
        // The kid's gender is given both as an enum and as genderInt.
        kid.genderInt = 1;
        kid.address = "1 Garden Road";
        kid.imageURL = "http://md.example/pictures/mei_s.png";
        kid.setSchool("S01", "", "", "Bright School", "");
        manager.createKidProfile(kid, PARENT);
        assertTrue(edited(ProfileManager.ACTION_CREATE_KID));
        // The created kid is the parent's only kid, so it is at index 0 with its server id.
        return kids().get(0);
    }

    @Test
    public void readsAndEditsTheParent() throws Exception {
        // Registration reports through userProfileCallback, so waiting on user is enough.
        manager.registerUser("p1");
        Flow.until(() -> user != null);
        Profile p = parent("p1");
        assertEquals(PARENT + " Mom", p.email + " " + p.genderStr);
        p.firstName = "Tai Man";
        p.genderInt = 1;
        p.birth = new GregorianCalendar(1980, 0, 2);
        manager.editParentProfile(p, p.id);
        assertTrue(edited(ProfileManager.ACTION_EDIT_USER));
        // The birth calendar reaches the server as a date-time string at midnight.
        assertEquals("1980-01-02 00:00:00", new JSONObject(MdServer.parent(PARENT)).getString("birthday"));
        // Looked up by e-mail this time, which finds the same parent.
        p = parent(PARENT);
        // genderInt 1 reads back as Dad for a parent, while the same value reads back as Daughter
        // for a kid.
        assertEquals("Tai Man Dad", p.firstName + " " + p.genderStr);
    }

    @Test
    public void listsACreatedKidWithItsFields() {
        Profile kid = newKid();
        // The birth year and marker image URL were never set on the new kid, so they come from the
        // server's record.
        assertEquals(Arrays.asList("Mei Ling", "Chan", "Daughter", "1 Garden Road", "S01", 1991,
                        "http://md.example/pictures/mei_s.png", "http://md.example/pictures/mei_C.png"),
                Arrays.asList(kid.firstName, kid.lastName, kid.genderStr, kid.address, kid.getSchoolId(), kid.birth.get(Calendar.YEAR),
                        kid.imageURL, kid.markerImageURL));
    }

    @Test
    public void editsThenRemovesAKid() {
        Profile kid = newKid();
        kid.firstName = "May";
        manager.editKidProfile(kid, PARENT);
        assertTrue(edited(ProfileManager.ACTION_EDIT_KID));
        assertEquals("May", kids().get(0).firstName);
        // Removal is by the id the server assigned.
        manager.removeKidProfile(kid.id, PARENT);
        assertTrue(edited(ProfileManager.ACTION_REMOVE_KID));
        assertTrue(kids().isEmpty());
    }

    @Test
    public void reportsFailures() {
        // An unknown id gives null and a reported exception.
        assertEquals(null, parent("nobody"));
        assertTrue(exception != null);
        exception = null;
        MdServer.down = true;
        assertEquals(null, parent(PARENT));
        // Tasks run one after another: the kids' request has failed once the edit has.
        manager.getKidsProfiles(PARENT);
        manager.editKidProfile(new Profile("kid1", "A", "B", Profile.Gender.Son), PARENT);
        // With the server down, each edit action reports false.
        assertEquals(false, edited(ProfileManager.ACTION_EDIT_KID));
        manager.createKidProfile(new Profile(null, "A", "B", Profile.Gender.Son), PARENT);
        assertEquals(false, edited(ProfileManager.ACTION_CREATE_KID));
        manager.removeKidProfile("kid1", PARENT);
        assertEquals(false, edited(ProfileManager.ACTION_REMOVE_KID));
        manager.editParentProfile(new Profile(PARENT, "A", "B", Profile.Gender.Mommy), PARENT);
        assertEquals(false, edited(ProfileManager.ACTION_EDIT_USER));
        MdServer.down = false;
        // Nothing was created while the server was down, so the list is empty.
        assertTrue(kids().isEmpty());
    }
}
