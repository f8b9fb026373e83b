/*
 * Covers the MDM main screen with one or two paired devices: which device it opens on, switching
 * devices from the strip or the device dialog, removing devices, and server failures. Tests pair
 * through Flow.pairAll, launch the screen, then wait with Flow.until for texts or fragments,
 * because device data arrives asynchronously. The static helpers search the view tree for widgets
 * by text or app label, and they tell the two devices apart by their app lists.
 */
package lantefen.com.parentmdm.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import lantefen.com.parentmdm.AppRunner;
import lantefen.com.parentmdm.Flow;
import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.PairActivity;
import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.fragment.DeviceSettingFragment;
import lantefen.com.parentmdm.fragment.TimerFragment;
import lantefen.com.parentmdm.view.NumberIcon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Predicate;

import standin.MdmServer;
import standin.Servers;

/**
 * Main screen (job 5) and device dialog (job 13). Tom's Tablet (15 apps) and Ben's Phone (4) are
 * paired through two APIs; the screen opens on the device whose API answers first.
 */
@RunWith(AppRunner.class)
public class MainScreenTest {
    /**
     * Device names shown for the A7K2Q9 and T4R6W3 pairings, which the helpers compare texts
     * against.
     */
    static final String TOM = "Tom's Tablet";
    static final String BEN = "Ben's Phone";

    @Before
    public void reset() {
        Servers.reset();
    }

    @Test
    public void opensOnTheFirstDeviceOfEveryApiAndSwitchesFromTheStrip() {
        Flow.pairAll("A7K2Q9", "T4R6W3");
        MDM mdm = Flow.launch(MDM.class);
        // Each pairing code adds its own API, so two are stored.
        assertEquals(2, MyApp.get().getMDPreference().getAPIList().size());
        String first = opened(mdm);
        assertShows(mdm, first);
        // When the screen first opens, the disabled count equals the total.
        assertEquals(text(mdm, R.id.total_apps), text(mdm, R.id.disabled_apps));
        assertNotNull(find(mdm.findViewById(R.id.device_pager), TOM));
        assertNotNull(find(mdm.findViewById(R.id.device_pager), BEN));
        NumberIcon tile = (NumberIcon) grid(mdm.findViewById(R.id.pager_layout), "Gmail").getChildAt(0);
        // App icons load after the grid appears, so this waits until the tile shows a bitmap.
        Flow.until(() -> tile.getImageButton().getDrawable() instanceof BitmapDrawable);
        // The shadow records which drawable resource the device settings button was built from.
        assertEquals(R.drawable.device_g_yellow, Shadows.shadowOf(
                ((ImageButton) mdm.findViewById(R.id.device_setting_btn)).getDrawable()).getCreatedFromResId());

        // Which device opens first depends on which API answers first, so the other device is
        // picked by name.
        String other = first.equals(TOM) ? BEN : TOM;
        find(mdm.findViewById(R.id.device_pager), other).performClick();
        assertShows(mdm, other);
    }

    @Test
    public void switchingInTheStripKeepsEachDevicesAllowedApps() {
        Flow.pairAll("A7K2Q9", "T4R6W3");
        MDM mdm = Flow.launch(MDM.class);
        String first = opened(mdm);
        // Unlocks apps on the opened device and confirms the dialog that follows.
        mdm.findViewById(R.id.unlock_btn).performClick();
        mdm.findViewById(R.id.ok_btn).performClick();
        Flow.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String udid = MdmServer.device(first.equals(TOM) ? "A7K2Q9" : "T4R6W3").udid;
        // Waits until the total shown equals the size of the app list the preferences keep for
        // that device's udid.
        Flow.until(() -> text(mdm, R.id.total_apps).equals(
                "" + MyApp.get().getMDPreference().getDeviceSelectedAppList(udid).size()));
        String other = first.equals(TOM) ? BEN : TOM;
        find(mdm.findViewById(R.id.device_pager), other).performClick();
        showsDevice(mdm, other);
        find(mdm.findViewById(R.id.device_pager), first).performClick();
        showsDevice(mdm, first);
        // Coming back to the first device shows zero disabled, so its allowed apps survived the
        // switch.
        assertEquals("0", text(mdm, R.id.disabled_apps));
    }

    @Test
    public void deviceDialogSwitchesCancelsAndAdds() {
        Flow.pairAll("A7K2Q9", "T4R6W3");
        MDM mdm = Flow.launch(MDM.class);
        String first = opened(mdm);
        // The dialog lists one row per paired device.
        assertEquals(2, openDevices(mdm).getCount());
        mdm.findViewById(R.id.cancel).performClick();
        Flow.until(() -> !devicesShown(mdm));
        // Cancel hides the dialog and leaves the same device shown.
        assertEquals(View.GONE, mdm.findViewById(R.id.device_setting_layout).getVisibility());
        assertEquals(first, text(mdm, R.id.device_name_text));

        String other = first.equals(TOM) ? BEN : TOM;
        // Ticking the other device's row and confirming switches the screen to that device.
        row(openDevices(mdm), other).findViewById(R.id.device_select_check_box).performClick();
        mdm.findViewById(R.id.confirm).performClick();
        showsDevice(mdm, other);
        assertEquals(View.GONE, mdm.findViewById(R.id.device_setting_layout).getVisibility());

        openDevices(mdm);
        mdm.findViewById(R.id.add_device_btn).performClick();
        // Adding a device finishes the screen and opens NewPairActivity.
        assertTrue(mdm.isFinishing());
        Flow.follow(NewPairActivity.class);
    }

    @Test
    public void removingADeviceDisownsItAndReopensTheDialog() {
        Flow.pairAll("A7K2Q9", "T4R6W3");
        removeTomFromTheDialog();

        MDM reopened = Flow.follow(MDM.class);
        // After a removal the screen restarts and opens the device dialog by itself, now listing
        // only the other device.
        Flow.until(() -> devicesShown(reopened));
        ListView list = reopened.findViewById(R.id.deviceList);
        assertEquals(1, list.getCount());
        assertEquals(BEN, ((DeviceEntry) list.getItemAtPosition(0)).getDeviceName());
    }

    @Test
    public void removingTheLastDeviceGoesBackToPairing() {
        Flow.pairAll("A7K2Q9");
        removeTomFromTheDialog();
        // With no device left, the app returns to pairing and shows empty_device.
        PairActivity pairing = Flow.follow(PairActivity.class);
        Flow.alert(pairing.getString(R.string.empty_device));
    }

    /** Removes Tom's Tablet in the device dialog and sees the stand-in release it. */
    private void removeTomFromTheDialog() {
        MDM mdm = Flow.launch(MDM.class);
        opened(mdm);
        row(openDevices(mdm), TOM).findViewById(R.id.device_rm_btn).performClick();
        Flow.alert(mdm.getString(R.string.device_remove)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Removal ends with the screen finishing, and a null parent on the server record shows the
        // device was released.
        Flow.until(mdm::isFinishing);
        assertNull(MdmServer.device("A7K2Q9").parent);
    }

    @Test
    public void longPressInTheStripRemovesTheDevice() {
        Flow.pairAll("A7K2Q9", "T4R6W3");
        MDM mdm = Flow.launch(MDM.class);
        opened(mdm);
        // A long press on the device's name in the strip asks the same device_remove question.
        find(mdm.findViewById(R.id.device_pager), TOM).performLongClick();
        Flow.alert(mdm.getString(R.string.device_remove)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Flow.until(mdm::isFinishing);
        assertNull(MdmServer.device("A7K2Q9").parent);

        MDM reopened = Flow.follow(MDM.class);
        // The restarted screen reports device_removed, opens on the remaining device, and no
        // longer lists the removed one.
        Flow.alert(reopened.getString(R.string.device_removed));
        showsDevice(reopened, BEN);
        assertNull(find(reopened.findViewById(R.id.device_pager), TOM));
    }

    @Test
    public void withNoServerReachableShowsNoConnection() {
        Flow.pairAll("A7K2Q9");
        // With the server down every request fails, so the screen shows service_na and the
        // no-connection text, and the favourites button only toasts remind.
        MdmServer.down = true;
        MDM mdm = Flow.launch(MDM.class);
        Flow.alert(mdm.getString(R.string.service_na));
        assertEquals(mdm.getString(R.string.mdm_no_connection), text(mdm, R.id.no_connection_text));
        mdm.findViewById(R.id.fav_app_btn).performClick();
        assertEquals(mdm.getString(R.string.remind), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDeviceThatSentNoPositionYetIsListed() {
        Flow.pairAll("A7K2Q9");
        // Strips the position fields from the device's answer, and the device must still appear.
        MdmServer.device("A7K2Q9").drop("lat");
        MdmServer.device("A7K2Q9").drop("lng");
        showsDevice(Flow.launch(MDM.class), TOM);
    }

    @Test
    public void anUnreadableAnswerStillCountsSoTheTimerOpens() {
        Flow.pairAll("A7K2Q9", "T4R6W3");
        // Without DeviceName the A7K2Q9 answer cannot be read, so only the other device is shown.
        MdmServer.device("A7K2Q9").drop("DeviceName");
        MDM mdm = Flow.launch(MDM.class);
        showsDevice(mdm, BEN);
        // MDM.numberOfAPI is expected to fall to 0 despite the unreadable answer, after which the
        // timer button opens TimerFragment.
        Flow.until(() -> MDM.numberOfAPI == 0);
        mdm.findViewById(R.id.fav_app_btn).performClick();
        mdm.findViewById(R.id.timer_refresh_btn).performClick();
        Flow.until(() -> mdm.getFragmentManager().findFragmentByTag("dialog") instanceof TimerFragment);
    }

    /** The device the screen opened on, once its apps are in the grid. */
    static String opened(MDM mdm) {
        // The name is set before the grid, so this first waits for any name and then for that
        // device's apps.
        Flow.until(() -> text(mdm, R.id.device_name_text).length() > 0);
        String name = text(mdm, R.id.device_name_text);
        showsDevice(mdm, name);
        return name;
    }

    /** Waits for the device's apps: both have Gmail on the first page, only Tom's Tablet Calculator. */
    static void showsDevice(MDM mdm, String name) {
        // Calculator is present exactly when the device is the 15-app one, which tells the two
        // grids apart.
        Flow.until(() -> name.equals(text(mdm, R.id.device_name_text))
                && grid(mdm.findViewById(R.id.pager_layout), "Gmail") != null
                && (grid(mdm.findViewById(R.id.pager_layout), "Calculator") != null) == name.equals(TOM));
    }

    /** Total, pages (12 apps a page) and page dots of the device shown. */
    static void assertShows(MDM mdm, String name) {
        showsDevice(mdm, name);
        boolean tom = name.equals(TOM);
        // 15 apps at 12 per page give 2 pages (12 + 3) and 2 dots, while 4 apps give one page of
        // 4.
        assertEquals(tom ? "15" : "4", text(mdm, R.id.total_apps));
        ViewGroup pagerLayout = mdm.findViewById(R.id.pager_layout);
        // Child 0 of pager_layout is the ViewPager, and child 1 is the row of page dots.
        assertEquals(tom ? 2 : 1, ((ViewPager) pagerLayout.getChildAt(0)).getAdapter().getCount());
        assertEquals(tom ? 2 : 1, ((TableRow) pagerLayout.getChildAt(1)).getChildCount());
        assertEquals(tom ? 12 : 4, grid(pagerLayout, "Gmail").getAdapter().getCount());
    }

    static ListView openDevices(MDM mdm) {
        mdm.findViewById(R.id.device_setting_btn).performClick();
        Flow.until(() -> devicesShown(mdm));
        assertEquals(View.VISIBLE, mdm.findViewById(R.id.device_setting_layout).getVisibility());
        return mdm.findViewById(R.id.deviceList);
    }

    static boolean devicesShown(MDM mdm) {
        Fragment dialog = mdm.getFragmentManager().findFragmentByTag("dialog");
        // The tag "dialog" is also used for TimerFragment, so both the type and whether the
        // fragment is added are checked.
        return dialog instanceof DeviceSettingFragment && dialog.isAdded();
    }

    static View row(ListView list, String name) {
        // The name's TextView sits directly in its row, so its parent holds the row's checkbox and
        // remove button.
        return (View) find(list, name).getParent();
    }

    /** The grid page whose apps include this one. */
    static GridView grid(View root, String app) {
        // Returns the first GridView whose adapter holds an AppEntry with that label, or null if
        // none does.
        return first(root, GridView.class, grid -> {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                if (app.equals(((AppEntry) grid.getAdapter().getItem(i)).getLabel())) return true;
            }
            return false;
        });
    }

    static TextView find(View root, String text) {
        // Returns null when no TextView matches, which lets tests assert that a device is gone.
        return first(root, TextView.class, view -> text.equals(view.getText().toString()));
    }

    static <T extends View> T first(View v, Class<T> type, Predicate<T> test) {
        // Flow.views gathers the views of that type under v, and the first one passing the test is
        // returned, or null.
        return Flow.views(v, type).stream().filter(test).findFirst().orElse(null);
    }

    static String text(MDM mdm, int id) {
        return ((TextView) mdm.findViewById(id)).getText().toString();
    }
}
