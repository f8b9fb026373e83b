/*
 * Drives MDM's all-apps grid against MdmServer. Each test opens a paired device by code through
 * Flow.mdm, toggles tiles or presses lock or unlock, and answers the confirmation. It then checks
 * the command MdmServer recorded, the status text and ticks, and the list MDPreference stored.
 * Servers.reset runs before each test, and the activity is torn down after each. Helpers read the
 * screen by view tag and by the drawable resource a view was built from. Waits go through
 * Flow.until and Flow.untilLong or advance the paused main looper's clock.
 */
package lantefen.com.parentmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import lantefen.com.parentmdm.mdm.AppEntry;
import lantefen.com.parentmdm.mdm.MDM;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import standin.MdmServer;
import standin.Servers;

/** Job 6: blocking and allowing apps from the all-apps grid. */
@RunWith(AppRunner.class)
public class BlockAppsTest {
    /**
     * Kept in a field so leave() can end the activity even when a test fails partway.
     */
    private ActivityController<MDM> controller;
    private MDM mdm;

    @Before
    public void reset() {
        Servers.reset();
    }

    @After
    public void leave() {
        if (controller != null) controller.pause().stop().destroy(); // ends MDM's polling
    }

    private void open(String code) {
        controller = Flow.mdm(code);
        mdm = controller.get();
    }

    private View tile(String pkg) {
        // Tiles are found by tag, which holds the app's package name. The last test shows this
        // still holds after a tile is recycled.
        return mdm.findViewById(R.id.pager_layout).findViewWithTag(pkg);
    }

    private boolean allowedBadge(String pkg) {
        ImageView badge = (ImageView) tile(pkg).findViewById(R.id.image_right);
        // getCreatedFromResId gives the resource the badge image came from, so an app counts as
        // allowed exactly when its badge was loaded from i_app_yes.
        return Shadows.shadowOf(badge.getDrawable()).getCreatedFromResId() == R.drawable.i_app_yes;
    }

    /** Whether the device strip shows that tick (tick_first: sent, tick_second: answered) of the one device. */
    private boolean tick(int kind) {
        for (ImageView each : Flow.views(mdm.findViewById(R.id.device_pager), ImageView.class)) {
            // The first image built from the requested tick resource decides the answer. With a
            // single device there is one such image per kind.
            if (Shadows.shadowOf(each.getDrawable()).getCreatedFromResId() == kind) return each.getVisibility() == View.VISIBLE;
        }
        // Failing here stops a missing tick from passing as merely hidden.
        throw new AssertionError("no tick");
    }

    private Set<String> stored(String code) {
        // Copied into a HashSet so a test can change it freely and compare by content, whatever
        // the stored order.
        return new HashSet<String>(MyApp.get().getMDPreference().getDeviceSelectedAppList(MdmServer.device(code).udid));
    }

    private String status() {
        return ((TextView) mdm.findViewById(R.id.cmd_status_text)).getText().toString();
    }

    private void confirm(String message) {
        Flow.accept(message);
        // Clears Robolectric's record of shown dialogs, so later dialog lookups do not find this
        // one.
        ShadowDialog.reset();
    }

    static JSONObject command(MdmServer.Device device, int index) throws Exception {
        // Reading through the text gives a JSONObject of this test's own org.json classes, which
        // sidesteps the class loaders AppRunner keeps apart.
        return new JSONArray(device.commands.toString()).getJSONObject(index); // the stand-in's own org.json
    }

    static Set<String> names(JSONArray apps) throws Exception {
        Set<String> out = new HashSet<String>();
        // Duplicate names collapse, so callers compare which packages were sent, not their order
        // or count.
        for (int i = 0; i < apps.length(); i++) out.add(apps.getJSONObject(i).getString("name"));
        return out;
    }

    @Test
    public void blocksTheChosenAppsOnTheDevice() throws Exception {
        open("A7K2Q9");
        MdmServer.Device device = MdmServer.device("A7K2Q9");
        // allowed starts as the stored list and is toggled in step with each tile click. It ends
        // as the list the device should receive.
        Set<String> allowed = stored("A7K2Q9");
        for (String pkg : new String[]{"com.android.chrome", "com.google.android.youtube"}) {
            boolean was = allowedBadge(pkg);
            tile(pkg).performClick();
            assertEquals(!was, allowedBadge(pkg));
            // remove returns false when the package was not in the set, and then it is added. The
            // net effect is a toggle.
            if (!allowed.remove(pkg)) allowed.add(pkg);
        }
        // The device has 15 apps, so blocked counts those left off. For example, 13 allowed gives
        // "Block 2 of 15 apps".
        final int blocked = 15 - allowed.size();
        mdm.findViewById(R.id.ok_btn).performClick();
        confirm("Block " + blocked + " of 15 apps on Tom's Tablet?");
        // The sent state is checked while the device has not yet answered. Only the first tick
        // should show then, and the second appears after the reply.
        Flow.until(() -> device.commands.size() == 1 && status().equals(mdm.getString(R.string.sending_cmd)));
        JSONObject cmd = command(device, 0);
        assertEquals("LockApp", cmd.getString("commandDetail"));
        assertTrue(cmd.getJSONObject("extra").getBoolean("isMultiple"));
        assertEquals(allowed, names(cmd.getJSONObject("extra").getJSONArray("package")));
        assertTrue(tick(R.drawable.tick_first) && !tick(R.drawable.tick_second));
        // untilLong waits for the device's answer, which takes longer than recording the send.
        Flow.untilLong(() -> status().equals(mdm.getString(R.string.send_cmd_complete)));
        assertTrue(tick(R.drawable.tick_first) && tick(R.drawable.tick_second));
        assertEquals(allowed, new HashSet<String>(device.allowedApps));
        assertEquals(blocked + "", ((TextView) mdm.findViewById(R.id.disabled_apps)).getText().toString());
        // Moving the paused looper's clock three seconds lets delayed work run. After that the
        // settings panel must be closed.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, mdm.findViewById(R.id.device_setting_layout).getVisibility());
    }

    @Test
    public void lockButtonBlocksEveryAppOnAnIPad() throws Exception {
        // This device reports osType "1". lock_btn followed by ok sends LockApp with no allowed
        // apps, so all 8 of its apps count as disabled.
        open("A3M8X1");
        MdmServer.Device device = MdmServer.device("A3M8X1");
        mdm.findViewById(R.id.lock_btn).performClick();
        mdm.findViewById(R.id.ok_btn).performClick();
        confirm("Send this change to Amy's iPad?");
        Flow.untilLong(() -> device.appLocked && status().equals(mdm.getString(R.string.send_cmd_complete)));
        JSONObject cmd = command(device, 0);
        assertEquals("1", cmd.getString("osType"));
        assertEquals("LockApp", cmd.getString("commandDetail"));
        assertTrue(device.allowedApps.isEmpty());
        assertEquals("8", ((TextView) mdm.findViewById(R.id.disabled_apps)).getText().toString());
        assertFalse(allowedBadge("com.apple.mobilesafari"));
    }

    @Test
    public void unlockButtonAllowsEveryApp() throws Exception {
        open("A7K2Q9");
        MdmServer.Device device = MdmServer.device("A7K2Q9");
        // The Chrome toggle comes before unlock_btn, so the test shows that unlock overrides a
        // pending toggle: all 15 apps end up stored.
        tile("com.android.chrome").performClick();
        mdm.findViewById(R.id.unlock_btn).performClick();
        mdm.findViewById(R.id.ok_btn).performClick();
        confirm("Send this change to Tom's Tablet?");
        Flow.until(() -> stored("A7K2Q9").size() == 15);
        JSONObject cmd = command(device, 0);
        assertEquals("UnLockApp", cmd.getString("commandDetail"));
        assertFalse(cmd.getJSONObject("extra").has("isTimer"));
        assertTrue(allowedBadge("com.android.chrome") && allowedBadge("com.google.android.gm"));
    }

    @Test
    public void cancelInTheConfirmationSendsNothing() {
        open("A7K2Q9");
        tile("com.android.chrome").performClick();
        mdm.findViewById(R.id.ok_btn).performClick();
        Flow.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // One simulated second lets the panel close. The server must have recorded no command.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, mdm.findViewById(R.id.device_setting_layout).getVisibility());
        assertTrue(MdmServer.device("A7K2Q9").commands.isEmpty());
    }

    @Test
    public void unansweredCommandFailsThenRetriesOrCancels() throws Exception {
        open("A7K2Q9");
        MdmServer.Device device = MdmServer.device("A7K2Q9");
        // With silent set the device never answers, so every send runs into the failure state.
        MdmServer.silent = true;
        Set<String> before = stored("A7K2Q9");
        boolean chromeBefore = allowedBadge("com.android.chrome");
        tile("com.android.chrome").performClick();
        mdm.findViewById(R.id.ok_btn).performClick();
        Flow.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // There are two rounds. The first failure is answered with retry, which sends again
        // (commands reach 2), and the second with cancel.
        for (final int sent : new int[]{1, 2}) {
            Flow.until(() -> device.commands.size() == sent && status().equals(mdm.getString(R.string.sending_cmd)));
            // Thirty simulated seconds without an answer turn the status to send_cmd_fail and show
            // fail_instruct.
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
            assertEquals(mdm.getString(R.string.send_cmd_fail), status());
            assertEquals(View.VISIBLE, mdm.findViewById(R.id.fail_instruct).getVisibility());
            mdm.findViewById(sent == 1 ? R.id.retry : R.id.cancel).performClick();
        }
        // The retry has to resend the same package list as the first attempt.
        assertEquals(names(command(device, 0).getJSONObject("extra").getJSONArray("package")),
                names(command(device, 1).getJSONObject("extra").getJSONArray("package")));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, mdm.findViewById(R.id.device_setting_layout).getVisibility());
        // After cancel nothing is kept. The stored list, and Chrome's badge after the grid is
        // reopened with all_app_btn, are as they were before the click.
        assertEquals(before, stored("A7K2Q9"));
        mdm.findViewById(R.id.all_app_btn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(chromeBefore, allowedBadge("com.android.chrome"));
    }

    @Test
    public void singleLockDeviceSendsTheOneAppAllowed() throws Exception {
        // This device reports osType "3" and takes a single app. Its command names one appId and
        // has no isMultiple flag.
        open("A2C6M4");
        tile("com.apple.iWork.Pages").performClick();
        assertTrue(allowedBadge("com.apple.iWork.Pages"));
        mdm.findViewById(R.id.ok_btn).performClick();
        Flow.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MdmServer.Device device = MdmServer.device("A2C6M4");
        Flow.until(() -> device.commands.size() == 1);
        JSONObject cmd = command(device, 0);
        assertEquals("3", cmd.getString("osType"));
        assertEquals("com.apple.iWork.Pages", cmd.getJSONObject("extra").getString("appId"));
        assertFalse(cmd.getJSONObject("extra").has("isMultiple"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(allowedBadge("com.apple.iWork.Pages"));
        // After one simulated second only the chosen app shows as allowed, and Safari does not.
        assertFalse(allowedBadge("com.apple.Safari"));
    }

    @Test
    public void aTileTheGridHandsOnToAnotherAppShowsAndTogglesThatApp() {
        open("A7K2Q9");
        View chrome = tile("com.android.chrome");
        GridView grid = (GridView) chrome.getParent();
        // Picks a position other than Chrome's, so handing Chrome's view in as convertView must
        // rebind it to a different app.
        int other = grid.getPositionForView(chrome) == 0 ? 1 : 0;
        AppEntry app = (AppEntry) grid.getAdapter().getItem(other);
        View reused = grid.getAdapter().getView(other, chrome, grid); // as scrolling recycles a tile
        assertEquals(app.getPackageName(), reused.getTag());
        assertEquals(app.getLabel(), ((TextView) reused.findViewById(R.id.text_view_center)).getText().toString());
        boolean allowed = stored("A7K2Q9").contains(app.getPackageName());
        reused.performClick();
        // The click must act on the rebound app, not Chrome, so the click handler has to use the
        // tile's current app.
        assertEquals(!allowed, stored("A7K2Q9").contains(app.getPackageName()));
    }
}
