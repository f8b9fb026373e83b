/*
 * Runs the favourites feature on the main screen after pairing a device through Flow.mdm, which
 * waits until the app pager holds a page. Tests long-press app tiles found by their package tag,
 * switch tabs, and check the favourites file, grid adapter counts, page dots, toasts and the block
 * command sent on lock. The controller opened in open() is destroyed in leave(); a test that
 * reopens MDM replaces the field so teardown reaches the live instance.
 */
package lantefen.com.parentmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import lantefen.com.parentmdm.mdm.MDM;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import standin.MdmServer;
import standin.Servers;

/** Job 7: favourites. A tall screen, so every app tile of Tom's Tablet is laid out. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class FavouritesTest {
    /**
     * Fifteen packages, so long-pressing all of them must still fit one favourites page with one
     * dot.
     */
    private static final String[] APPS = {"com.lantefen.eschooltab", "com.android.chrome",
            "com.google.android.youtube", "com.google.android.gm", "com.google.android.apps.maps",
            "com.android.calculator2", "com.android.camera2", "com.android.deskclock",
            "com.google.android.calendar", "com.google.android.apps.photos", "com.android.vending",
            "com.mojang.minecraftpe", "org.khanacademy.android", "com.duolingo", "org.scratchjr.android"};
    /**
     * Reassigned when a test reopens MDM, so leave() always destroys the current instance.
     */
    private ActivityController<MDM> controller;
    private MDM mdm;

    @Before
    public void open() {
        // Reset before pairing so each test starts from the same server state.
        Servers.reset();
        // Returns only once the app pager has at least one page, so tiles can be looked up right
        // away.
        controller = Flow.mdm("A7K2Q9");
        mdm = controller.get();
    }

    @After
    public void leave() {
        if (controller != null) controller.pause().stop().destroy(); // ends MDM's polling
    }

    /**
     * Looks only under pager_layout and returns null when no laid-out view carries that tag; tests
     * use the null to prove a tile is gone.
     */
    private View tile(String pkg) {
        return mdm.findViewById(R.id.pager_layout).findViewWithTag(pkg);
    }

    private void longPress(String... pkgs) {
        for (String pkg : pkgs) tile(pkg).performLongClick();
    }

    /**
     * Idling runs the work the tab posts, so the rebuilt pager is in place before any assertion.
     */
    private void tab(int id) {
        mdm.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Child 0 is the pager only while there is something to show; with no favourites it is the
     * plus image, and this cast would fail.
     */
    private ViewGroup pages() {
        return (ViewGroup) ((ViewGroup) mdm.findViewById(R.id.pager_layout)).getChildAt(0);
    }

    /**
     * Child 1 holds one dot per page.
     */
    private int dots() {
        return ((ViewGroup) ((ViewGroup) mdm.findViewById(R.id.pager_layout)).getChildAt(1)).getChildCount();
    }

    @Test
    public void longPressAddsAFavouriteOnce() {
        longPress("com.android.chrome");
        // The favourites file name carries the device token that pairing stored.
        assertTrue(mdm.getFileStreamPath("fav_app_list_tok-and-0001").exists());
        assertNotNull(mdm.findViewById(R.id.fav_app_btn).getAnimation());
        // A second long-press on the same package is refused with a toast, and the list stays at
        // one entry.
        longPress("com.android.chrome");
        assertEquals("Chrome is already in your favourites.", ShadowToast.getTextOfLatestToast());
        tab(R.id.fav_app_btn);
        assertEquals(1, ((GridView) pages().findViewById(R.id.app_icon_grid)).getAdapter().getCount());
    }

    @Test
    public void favouritesTabShowsSixteenAPageAndLongPressRemoves() {
        // The all-apps view needs two pages for these apps.
        assertEquals(2, dots());
        longPress(APPS);
        tab(R.id.fav_app_btn);
        assertEquals(1, pages().getChildCount());
        assertEquals(15, ((GridView) pages().findViewById(R.id.app_icon_grid)).getAdapter().getCount());
        assertEquals(1, dots());
        // On the favourites tab a long-press removes the app instead of adding it.
        longPress("com.duolingo");
        assertEquals(mdm.getString(R.string.removed), ShadowToast.getTextOfLatestToast());
        // The grid is rebuilt after removal; idling lets the old tile leave the layout before the
        // lookup.
        ShadowLooper.idleMainLooper();
        assertNull(tile("com.duolingo"));
        assertEquals(14, ((GridView) pages().findViewById(R.id.app_icon_grid)).getAdapter().getCount());
    }

    @Test
    public void emptyFavouritesOfferThePlusSignToAllApps() {
        tab(R.id.fav_app_btn);
        // With no favourites the first child of pager_layout is the add image, not a pager.
        ImageView plus = (ImageView) ((ViewGroup) mdm.findViewById(R.id.pager_layout)).getChildAt(0);
        assertEquals(R.drawable.b_fav_add, Shadows.shadowOf(plus.getDrawable()).getCreatedFromResId());
        // Tapping it switches to all apps, where a known tile is found again and the long-press
        // tutorial is shown.
        plus.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, mdm.findViewById(R.id.long_press_tutorial).getVisibility());
        assertNotNull(tile("com.android.chrome"));
    }

    @Test
    public void lockOnTheFavouritesTabLeavesOnlyFavouritesAllowed() throws Exception {
        longPress("com.android.chrome", "org.khanacademy.android");
        tab(R.id.fav_app_btn);
        // Lock, then OK, then the confirm dialog's positive button sends the block command.
        mdm.findViewById(R.id.lock_btn).performClick();
        mdm.findViewById(R.id.ok_btn).performClick();
        Flow.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MdmServer.Device device = MdmServer.device("A7K2Q9");
        // Waits until exactly one command has reached the device.
        Flow.until(() -> device.commands.size() == 1);
        // Compared as sets, so the order of packages in the command does not matter.
        assertEquals(new HashSet<String>(Arrays.asList("com.android.chrome", "org.khanacademy.android")),
                BlockAppsTest.names(BlockAppsTest.command(device, 0).getJSONObject("extra").getJSONArray("package")));
    }

    @Test
    public void favouritesOutliveMdmButNotTheirApp() throws Exception {
        longPress("com.android.chrome", "org.khanacademy.android");
        // The first MDM is destroyed before reopening so two instances never poll at once.
        controller.pause().stop().destroy();
        MdmServer.device("A7K2Q9").uninstall("org.khanacademy.android");
        // A plain intent with no pairing step; favourites must come back from storage.
        controller = Flow.mdm(new Intent(MyApp.get(), MDM.class));
        mdm = controller.get();
        tab(R.id.fav_app_btn);
        assertNotNull(tile("com.android.chrome"));
        // A favourite whose app was uninstalled is not shown.
        assertNull(tile("org.khanacademy.android"));
    }
}
