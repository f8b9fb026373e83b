/*
 * Walks one main-screen session: it checks the first app tile, then finds the help service MDM
 * started, taps its floating button through touch events and proves the current callback runs. It
 * then checks that a second custom alert does not stack on the first, that the close button
 * removes the fragment, and that a plain alert shows and closes on OK.
 */
package lantefen.com.parentmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import lantefen.com.parentmdm.fragment.MyDialogFragment;
import lantefen.com.parentmdm.mdm.MDM;
import lantefen.com.parentmdm.util.HelpService;
import lantefen.com.parentmdm.view.NumberIcon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.Servers;

/** Job 16: the help button, the two alerts, and the app tiles (NumberIcon) of the main screen. */
@RunWith(AppRunner.class)
public class HelpAndAlertsTest {

    @Before
    public void reset() {
        // Each test starts from the same server state.
        Servers.reset();
    }

    @Test
    public void helpButtonCallsTheCurrentCallbackAndAlertsShowOnTheCurrentActivity() {
        MDM mdm = Flow.mdm("A7K2Q9").get();
        // Views are collected in layout order, so index 0 is the first tile.
        NumberIcon tile = Flow.views(mdm.findViewById(R.id.pager_layout), NumberIcon.class).get(0);
        assertEquals("eSchoolTab", text(tile.findViewById(R.id.text_view_center)));
        // The first tile shows its right image and hides the number.
        assertEquals(View.VISIBLE, tile.findViewById(R.id.image_right).getVisibility());
        assertEquals(View.GONE, tile.findViewById(R.id.num_right).getVisibility());

        assertSame(mdm, MyApp.get().getHelpButtonCallback());
        // Started services come back in order; the loop skips any started before the help service.
        Intent started = Shadows.shadowOf(mdm).getNextStartedService();
        while (!started.getComponent().getClassName().equals(HelpService.class.getName())) {
            started = Shadows.shadowOf(mdm).getNextStartedService();
        }
        // The service is built with the very intent MDM used to start it.
        HelpService service = Robolectric.buildService(HelpService.class, started).create().get();
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        // The last view added to the window manager is the service's overlay, and its first
        // ImageView is the button.
        View button = Flow.views(windows.getViews().get(windows.getViews().size() - 1), ImageView.class).get(0);
        final boolean[] tapped = {false};
        // The callback is swapped after the service exists, so a tap must reach whichever callback
        // is current, not the one set at creation.
        MyApp.get().setHelpButtonCallback(new MyApp.HelpButtonCallback() {
            public void onButtonClick() {
                tapped[0] = true;
            }
        });
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same point, sent through dispatchTouchEvent so the
        // button's touch handling runs rather than performClick.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(tapped[0]);

        MyApp.get().showCustomAlert("Title", "Message");
        ShadowLooper.idleMainLooper();
        // A second custom alert while the first is showing; only one MyDialogFragment may exist
        // and it keeps the first title and message.
        MyApp.get().showCustomAlert("Other", "Other");
        ShadowLooper.idleMainLooper();
        int alerts = 0;
        for (Fragment f : mdm.getFragmentManager().getFragments()) {
            alerts += f instanceof MyDialogFragment ? 1 : 0;
        }
        assertEquals(1, alerts);
        MyDialogFragment alert = (MyDialogFragment) mdm.getFragmentManager().findFragmentByTag("dialog");
        assertTrue(alert.getDialog().isShowing());
        assertEquals("Title", text(alert.getView().findViewById(R.id.dialogTitle)));
        assertEquals("Message", text(alert.getView().findViewById(R.id.dialogMessage)));
        // Closing must remove the fragment tagged "dialog", not only hide it.
        alert.getView().findViewById(R.id.dialogCloseBtn).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(mdm.getFragmentManager().findFragmentByTag("dialog"));

        MyApp.get().showAlert("Notice", "Hello");
        // Flow.dialog waits until the plain alert is showing on the current activity.
        AlertDialog plain = Flow.dialog();
        assertEquals("Notice", Shadows.shadowOf(plain).getTitle().toString());
        assertEquals("Hello", Shadows.shadowOf(plain).getMessage().toString());
        plain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(plain.isShowing());
    }

    /**
     * Works only for views that are TextViews.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
