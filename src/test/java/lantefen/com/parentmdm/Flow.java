package lantefen.com.parentmdm;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import lantefen.com.parentmdm.mdm.MDM;
import lantefen.com.parentmdm.mdm.NewPairActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Drives the app as a user does, waiting for the stand-in servers' replies. */
public final class Flow {

    private Flow() {
    }

    /** Runs the main looper until the condition holds; the replies come from other threads. */
    public static void until(Callable<Boolean> condition) {
        until(condition, 15000);
    }

    private static void until(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The message dialog shown last, once one is showing (progress dialogs are passed over). */
    public static AlertDialog dialog() {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog
                        && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                        && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for the message dialog, checks its message and taps its OK. */
    public static void accept(String message) {
        AlertDialog dialog = dialog();
        assertEquals(message, String.valueOf(Shadows.shadowOf(dialog).getMessage()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Launches the app and, once the parent is registered, types the code and taps pair. */
    public static PairActivity pair(String code) {
        ShadowDialog.reset();
        PairActivity activity = registered();
        tap(activity, code);
        return activity;
    }

    /** Launches the app and waits, as a user would, for the first run's registration to store the parent e-mail. */
    public static PairActivity registered() {
        PairActivity activity = Robolectric.setupActivity(PairActivity.class);
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !MyApp.get().getMDPreference().getParentEmail().isEmpty();
            }
        });
        return activity;
    }

    /** Types the code on a pairing screen and taps pair. */
    public static void tap(Activity activity, String code) {
        ((EditText) activity.findViewById(R.id.edit_device_code)).setText(code);
        activity.findViewById(R.id.pair_img_button).performClick();
    }

    /** The views of this type under root, in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /**
     * Pairs the codes through the app's own screens: the first on the pairing screen, the others
     * on the add-device screen, each confirmed with OK on the success dialog.
     */
    public static void pairAll(String... codes) {
        pair(codes[0]);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 1; i < codes.length; i++) {
            ShadowDialog.reset();
            tap(Robolectric.setupActivity(NewPairActivity.class), codes[i]);
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    /** Launches the app as the launcher does and follows it to the screen it opens. */
    public static <T extends Activity> T launch(Class<T> next) {
        ShadowDialog.reset();
        Robolectric.setupActivity(PairActivity.class);
        return follow(next);
    }

    /** Starts, as Android would, the screen the app asked for last; it must be of this class. */
    public static <T extends Activity> T follow(Class<T> next) {
        Intent intent = null;
        Intent each;
        while ((each = Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null) {
            if (each.getComponent() != null) {
                intent = each;
            }
        }
        if (intent == null || !next.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + next.getSimpleName() + " to be started, got " + intent);
        }
        ShadowDialog.reset();
        return Robolectric.buildActivity(next, intent).setup().get();
    }

    /** Waits until an alert with this message is showing, whatever dialogs opened after it. */
    public static AlertDialog alert(String message) {
        AlertDialog[] found = new AlertDialog[1];
        until(() -> {
            for (Dialog each : ShadowDialog.getShownDialogs()) {
                if (each instanceof AlertDialog && !(each instanceof ProgressDialog) && each.isShowing()
                        && message.equals(String.valueOf(
                                Shadows.shadowOf((AlertDialog) each).getMessage()))) {
                    found[0] = (AlertDialog) each;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * until with 45 s: MDM polls getBYOD every 10 s and a stand-in device carries a command out on
     * the second look; the first MDM of a JVM also takes long to load its apps.
     */
    public static void untilLong(Callable<Boolean> condition) {
        until(condition, 45000);
    }

    /** Pairs the device with this code, opens MDM as the success dialog's OK does, waits for the apps. */
    public static ActivityController<MDM> mdm(String code) {
        PairActivity pair = pair(code);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return mdm(Shadows.shadowOf(pair).getNextStartedActivity());
    }

    /** Opens MDM with this intent and waits for the selected device's apps. */
    public static ActivityController<MDM> mdm(Intent intent) {
        final ActivityController<MDM> mdm = Robolectric.buildActivity(MDM.class, intent).setup();
        untilLong(new Callable<Boolean>() {
            public Boolean call() {
                View pager = ((ViewGroup) mdm.get().findViewById(R.id.pager_layout)).getChildAt(0);
                return pager instanceof ViewPager && ((ViewGroup) pager).getChildCount() > 0;
            }
        });
        return mdm;
    }
}
