/*
 * Two Robolectric tests of start-up under AppRunner. The first checks that the manifest's
 * application class is MyApp and that PairActivity inflates its pairing views. The second checks
 * that MyApp can raise the soft keyboard for a view the current activity has focused.
 */
package lantefen.com.parentmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The app starts as Android starts it: MyApp from the manifest, then the launcher activity. */
@RunWith(AppRunner.class)
public class AppStartTest {

    @Test
    public void startsOnThePairingScreen() {
        assertEquals(MyApp.class, RuntimeEnvironment.getApplication().getClass());
        PairActivity activity = Robolectric.setupActivity(PairActivity.class);
        // Runs the work posted to the main thread during setup, so views that depend on it exist
        // before the lookups.
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.findViewById(R.id.pair_img_button));
        assertNotNull(activity.findViewById(R.id.edit_device_code));
    }

    @Test
    public void showsTheKeyboardForTheFocusedField() {
        PairActivity activity = Robolectric.setupActivity(PairActivity.class);
        // Robolectric does not focus views on its own, so focus is set through the shadow to give
        // the keyboard a target field.
        Shadows.shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.edit_device_code));
        MyApp.get().setCurrentActivity(activity);
        MyApp.get().showSoftKeyboard();
        // Robolectric's InputMethodManager shadow records show requests, so isSoftInputVisible
        // reports whether showSoftKeyboard asked for the keyboard.
        assertTrue(Shadows.shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }
}
