/*
 * Exercises pairing against MdServer, which registers the parent, and MdmServer, which adopts
 * devices. It covers first-run registration and retry, pairing on PairActivity, NewPairActivity
 * and a NewPairFragment hosted in MDM, refused codes, and adopt replies without a known code.
 * Results are read from MDPreference, dialogs, toasts and each screen's progress dialog, read by
 * reflection. Per-test server switches such as down, downHost and adoptReply are set inside the
 * tests, after Servers.reset() has run in reset().
 */
package lantefen.com.parentmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import lantefen.com.parentmdm.fragment.NewPairFragment;
import lantefen.com.parentmdm.mdm.MDM;
import lantefen.com.parentmdm.mdm.NewPairActivity;
import lantefen.com.parentmdm.util.CommonUtils;
import lantefen.com.parentmdm.util.MDPreference;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.MdServer;
import standin.MdmServer;
import standin.Servers;

@RunWith(AppRunner.class)
public class PairingTest {
    /**
     * The platform address both main pairing flows are expected to store for their devices.
     */
    private static final String API_A = "https://www.platform-a.example/api/3.0/s1/index.php";

    @Before
    public void reset() {
        Servers.reset();
    }

    private static MDPreference prefs() {
        return MyApp.get().getMDPreference();
    }

    /** Waits for the dialog, checks its message and taps OK; gives the activity OK started. */
    private static Intent ok(Activity activity, String message) {
        // Returns the intent started by OK, or null if OK starts nothing.
        Flow.accept(message);
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstRunRegistersTheParent() throws Exception {
        Flow.registered();
        // The parent e-mail is derived from the device UUID, so it can be computed here and looked
        // up on the server.
        String email = CommonUtils.md5(CommonUtils.getUUID(MyApp.get())) + "@md.com";
        assertEquals(email, prefs().getParentEmail());
        JSONObject parent = new JSONObject(MdServer.parent(email));
        // Joins the id and auth type so both are checked in one assertion.
        assertEquals(email + " device", parent.getString("id") + " " + parent.getString("auth_type"));
    }

    @Test
    public void aFailedFirstRegistrationIsTriedAgainAtTheNextLaunch() {
        // The first launch's registration gets no reply.
        MdServer.down = true;
        Robolectric.setupActivity(PairActivity.class);
        // The registration's reply, none, has been read.
        Flow.until(() -> !ShadowLog.getLogsForTag("callMDAPI").isEmpty());
        // The server comes back only after the failed call has logged, so Flow.registered can pass
        // only through the next launch's own registration.
        MdServer.down = false;
        Flow.registered();
    }

    @Test
    public void pairsADeviceByCodeAndOpensTheMainScreen() {
        PairActivity activity = Flow.pair("A7K2Q9");
        MdmServer.Device tom = MdmServer.device("A7K2Q9");
        // The success dialog's OK must start MDM.
        Intent next = ok(activity, activity.getString(R.string.add_mdm_done_title));
        assertEquals(MDM.class.getName(), next.getComponent().getClassName());
        // The server's device record now names the stored parent.
        assertEquals(prefs().getParentEmail(), tom.parent);
        assertEquals(Collections.singleton(tom.udid), prefs().getDeviceList());
        assertEquals(Collections.singleton(API_A), prefs().getAPIList());
        // All stored device fields are compared as one list, so a failure shows every value at
        // once.
        assertEquals(Arrays.asList("Tom's Tablet", "tok-and-0001", "Android", API_A, "22.2783", "114.1747", tom.refId),
                Arrays.asList(prefs().getDeviceName(tom.udid), prefs().getDeviceToken(tom.udid), prefs().getDeviceOS(tom.udid),
                        prefs().getDevicePlatform(tom.udid), prefs().getDeviceLat(tom.udid), prefs().getDeviceLng(tom.udid),
                        prefs().getDeviceKid(tom.udid)));

        // The next launch, with a stored device, goes straight to the main screen.
        PairActivity again = Robolectric.setupActivity(PairActivity.class);
        assertEquals(MDM.class.getName(), Shadows.shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // PairActivity forwards to MDM and finishes itself.
        assertTrue(again.isFinishing());
    }

    @Test
    public void refusesEmptyUnknownTakenAndTooOldDevices() {
        // Gives this device another parent, so pairing it must be refused as taken.
        MdmServer.device("A3M8X1").parent = "other@md.com";
        // An empty code is refused before any adoption.
        PairActivity activity = Flow.pair("");
        ok(activity, activity.getString(R.string.input_incorrect));
        Flow.tap(activity, "A00000");
        ok(activity, activity.getString(R.string.error_add_device));
        Flow.tap(activity, "A3M8X1");
        // A taken device is reported by toast, not dialog, so the wait is on the toast text.
        Flow.until(() -> activity.getString(R.string.device_add_error_exist).equals(ShadowToast.getTextOfLatestToast()));
        Flow.tap(activity, "A5P4Z7");
        // This device is refused for its OS.
        ok(activity, activity.getString(R.string.not_compatible_os));
        // The refused device is released on the server, its parent back to null.
        Flow.until(() -> MdmServer.device("A5P4Z7").parent == null);
        assertTrue(prefs().getDeviceList().isEmpty());
    }

    @Test
    public void addsAnotherDeviceAndReturnsToTheDeviceMenu() {
        PairActivity first = Flow.pair("A7K2Q9");
        ok(first, first.getString(R.string.add_mdm_done_title));
        NewPairActivity activity = Robolectric.setupActivity(NewPairActivity.class);
        Flow.tap(activity, "A3M8X1");
        // This screen's success message ends with a newline.
        Intent next = ok(activity, activity.getString(R.string.add_mdm_done_title) + "\n");
        assertEquals(MDM.class.getName(), next.getComponent().getClassName());
        // MDM is asked to open its device menu.
        assertTrue(next.getBooleanExtra(NewPairActivity.OPEN_DEVICE_MENU, false));
        String amy = MdmServer.device("A3M8X1").udid;
        assertEquals(new HashSet<>(Arrays.asList(MdmServer.device("A7K2Q9").udid, amy)), prefs().getDeviceList());
        // The second device stores its own OS with the same platform address.
        assertEquals("iOS " + API_A, prefs().getDeviceOS(amy) + " " + prefs().getDevicePlatform(amy));
    }

    @Test
    public void pairsFromTheFragmentHostedInTheMainScreen() {
        MDM mdm = host(new NewPairFragment());
        // The fragment's views sit inside MDM's hierarchy, so tapping on MDM reaches them.
        Flow.tap(mdm, "A3M8X1");
        AlertDialog dialog = Flow.dialog();
        assertEquals(mdm.getString(R.string.add_mdm_done_title), String.valueOf(Shadows.shadowOf(dialog).getTitle()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        String amy = MdmServer.device("A3M8X1").udid;
        // Only the new device is stored, since host() registers the parent but pairs nothing.
        assertEquals(Collections.singleton(amy), prefs().getDeviceList());
        // In this flow the device is stored under a different platform address than API_A.
        assertEquals("Amy's iPad iOS https://www.school-portal.example/api/3.0/s1/index.php",
                prefs().getDeviceName(amy) + " " + prefs().getDeviceOS(amy) + " " + prefs().getDevicePlatform(amy));
    }

    /** Registers the parent and opens the main screen with this pairing fragment in it. */
    private static MDM host(NewPairFragment fragment) {
        Flow.registered();
        MDM mdm = Robolectric.setupActivity(MDM.class);
        // commitNow makes the fragment's views exist before the test taps.
        mdm.getSupportFragmentManager().beginTransaction().add(R.id.setting_layout, fragment).commitNow();
        return mdm;
    }

    private static boolean progressShown(Object screen) {
        // Reads the screen's private progress dialog field by reflection.
        return ReflectionHelpers.<ProgressDialog>getField(screen, "pDialog").isShowing();
    }

    @Test
    public void pairingScreenReportsAnAdoptReplyWithoutAKnownCode() {
        reportsUnknownAdoptReplies(Flow.registered(), "A7K2Q9");
    }

    @Test
    public void addDeviceScreenReportsAnAdoptReplyWithoutAKnownCode() {
        PairActivity first = Flow.pair("A7K2Q9");
        ok(first, first.getString(R.string.add_mdm_done_title));
        // A second code on the add-device screen, after a first device is paired.
        reportsUnknownAdoptReplies(Robolectric.setupActivity(NewPairActivity.class), "A3M8X1");
    }

    /** Adopt replies with an unknown code, and with none, get the service-unavailable alert and end the progress. */
    private static void reportsUnknownAdoptReplies(Activity screen, String code) {
        // One reply with an unknown code value, one with no code at all.
        for (String reply : new String[]{"{\"code\":\"101\"}", "{}"}) {
            // Overrides the adopt reply for the next tap.
            MdmServer.adoptReply = reply;
            Flow.tap(screen, code);
            Flow.accept(screen.getString(R.string.service_na));
            // The progress dialog must be gone once the alert is accepted.
            assertFalse(progressShown(screen));
        }
    }

    @Test
    public void pairingFragmentReportsAnAdoptReplyWithoutAKnownCode() {
        NewPairFragment fragment = new NewPairFragment();
        MDM mdm = host(fragment);
        for (String reply : new String[]{"{\"code\":\"101\"}", "{}"}) {
            MdmServer.adoptReply = reply;
            // Cleared each round so the asserted toast is this round's.
            ShadowToast.reset();
            Flow.tap(mdm, "A3M8X1");
            // The fragment reports by toast, not dialog, once its progress ends.
            Flow.until(() -> !progressShown(fragment));
            assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void pairingFragmentSavesTheListWhenOnePlatformGivesNone() throws Exception {
        NewPairFragment fragment = new NewPairFragment();
        MDM mdm = host(fragment);
        // One platform host gets no reply, yet the success dialog shows, the list is saved, and a
        // Network error toast is also shown.
        MdmServer.downHost = "mdm.vendor-two.example";
        Flow.tap(mdm, "A3M8X1");
        assertEquals(mdm.getString(R.string.add_mdm_done_title), String.valueOf(Shadows.shadowOf(Flow.dialog()).getTitle()));
        assertEquals(Collections.singleton(MdmServer.device("A3M8X1").udid), prefs().getDeviceList());
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pairingFragmentShowsNoSuccessWhenNoPlatformListsTheDevice() {
        NewPairFragment fragment = new NewPairFragment();
        MDM mdm = host(fragment);
        // Dropping the device name leaves no platform with usable device information.
        MdmServer.device("A3M8X1").drop("DeviceName");
        Flow.tap(mdm, "A3M8X1");
        // Waits for the error toast and for the fragment's platform counter to reach zero, that is
        // every platform has answered.
        Flow.until(() -> "Error in obtain device information".equals(ShadowToast.getTextOfLatestToast())
                && ReflectionHelpers.<Integer>getField(fragment, "numberOfAPI") == 0);
        ShadowLooper.idleMainLooper();
        // The latest dialog must not be the success dialog.
        assertFalse(mdm.getString(R.string.add_mdm_done_title).equals(
                String.valueOf(Shadows.shadowOf(ShadowDialog.getLatestDialog()).getTitle())));
    }
}
