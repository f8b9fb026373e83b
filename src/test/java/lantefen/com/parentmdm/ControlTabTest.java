/*
 * Tests MDM's control tab. open() presses control_btn, runs pending main-thread work and returns
 * the pager layout, whose profile names, icons and toggle buttons are then read in layout order.
 * The first test compares the profile pages with the MdmServer device and flips two profiles.
 * After confirming, it expects one BatchUpdateProfiles command holding an install and a remove
 * entry. It then checks that the stored profile flags and the redrawn toggles follow the result.
 * The second test checks the text shown for a device that has no profiles.
 */
package lantefen.com.parentmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import lantefen.com.parentmdm.mdm.MDM;
import lantefen.com.parentmdm.util.MDPreference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.MdmServer;
import standin.Servers;

/** Job 8: the control tab's pages of device profiles, and BatchUpdateProfiles. */
@RunWith(AppRunner.class)
public class ControlTabTest {

    @Before
    public void reset() {
        Servers.reset();
    }

    @Test
    public void showsProfilesAndSendsTheToggledOnesAsOneBatch() throws Exception {
        final MDM mdm = Flow.mdm("A7K2Q9").get();
        MdmServer.Device device = MdmServer.device("A7K2Q9");
        View pages = open(mdm);
        // Seven profiles: two pages (six and one) with two page dots.
        assertEquals(2, ((ViewPager) mdm.findViewById(R.id.controlpager)).getAdapter().getCount());
        // Each table row holds two profile cells.
        assertEquals(2, Flow.views(pages, TableRow.class).get(0).getChildCount());
        List<TextView> names = texts(pages, R.id.profile_name), icons = texts(pages, R.id.profile_icon);
        List<ToggleButton> toggles = Flow.views(pages, ToggleButton.class);
        assertEquals(mdm.getString(R.string.profile_camera), names.get(0).getText().toString());
        assertEquals("\uf030", icons.get(0).getText().toString());
        assertEquals(Color.parseColor("#e74c3c"), icons.get(0).getCurrentTextColor());
        assertEquals("Restrict Web Content", names.get(2).getText().toString());
        assertEquals(mdm.getString(R.string.setting_icon), icons.get(2).getText().toString());
        String[] pids = {"10", "140", "141", "142", "143", "144", "145"};
        for (int i = 0; i < pids.length; i++) {
            // A toggle is checked exactly when its profile is not installed on the device. The pid
            // is the failure message, so it names the profile that differs.
            assertEquals(pids[i], !device.installed(pids[i]), toggles.get(i).isChecked());
        }

        // Flipping a checked toggle, whose profile is absent, asks to install it. Flipping an
        // unchecked one asks to remove it, as the actions checked below for 140 and 141 show.
        toggles.get(1).performClick();
        toggles.get(2).performClick();
        mdm.findViewById(R.id.ok_btn).performClick();
        Flow.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server's commands are read as a List<?> of objects and reparsed from their text,
        // since their JSON classes belong to another class loader.
        final List<?> commands = device.commands;
        Flow.until(new Callable<Boolean>() {
            public Boolean call() {
                return !commands.isEmpty();
            }
        });
        JSONObject sent = new JSONObject(commands.get(0).toString());
        assertEquals("BatchUpdateProfiles", sent.getString("commandDetail"));
        // Only the two changed profiles are sent, not all seven.
        assertEquals(2, sent.getJSONArray("extra").length());
        assertEquals("install", action(sent, "140"));
        assertEquals("remove", action(sent, "141"));

        final TextView status = (TextView) mdm.findViewById(R.id.cmd_status_text);
        Flow.untilLong(new Callable<Boolean>() {
            public Boolean call() {
                return status.getText().toString().equals(mdm.getString(R.string.send_cmd_complete));
            }
        });
        // Once the send has completed, the stored flags follow the device: 140 now installed, 141
        // removed.
        MDPreference stored = MyApp.get().getMDPreference();
        assertTrue(stored.getDeviceProfile(device.udid, "Disallow App Install"));
        assertFalse(stored.getDeviceProfile(device.udid, "Restrict Web Content"));
        // open is called again so the toggles are read from the redrawn pages, not from the views
        // clicked earlier.
        toggles = Flow.views(open(mdm), ToggleButton.class);
        assertFalse(toggles.get(1).isChecked());
        assertTrue(toggles.get(2).isChecked());
    }

    @Test
    public void aDeviceWithoutProfilesSaysSo() {
        MDM mdm = Flow.mdm("T4R6W3").get();
        View pages = open(mdm);
        // This device has no profiles, so the first text in the pages is the no_mdm_profile
        // message and no toggle is drawn.
        assertEquals(mdm.getString(R.string.no_mdm_profile),
                Flow.views(pages, TextView.class).get(0).getText().toString());
        assertTrue(Flow.views(pages, ToggleButton.class).isEmpty());
    }

    private static View open(MDM mdm) {
        mdm.findViewById(R.id.control_btn).performClick();
        ShadowLooper.idleMainLooper();
        return mdm.findViewById(R.id.pager_layout);
    }

    private static List<TextView> texts(View root, int id) {
        List<TextView> found = new ArrayList<>();
        for (TextView t : Flow.views(root, TextView.class)) {
            if (t.getId() == id) {
                found.add(t);
            }
        }
        return found;
    }

    private static String action(JSONObject command, String pid) throws Exception {
        for (int i = 0; i < command.getJSONArray("extra").length(); i++) {
            if (command.getJSONArray("extra").getJSONObject(i).getString("pid").equals(pid)) {
                return command.getJSONArray("extra").getJSONObject(i).getString("action");
            }
        }
        // Returns null when pid is not in the batch, which makes the assertEquals above fail with
        // null as the actual value.
        return null;
    }
}
