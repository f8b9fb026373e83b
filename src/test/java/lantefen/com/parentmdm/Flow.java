package lantefen.com.parentmdm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import lantefen.com.parentmdm.mdm.MDM;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** Drives the app as a user does, waiting for the stand-in servers' replies. */
public final class Flow {

    private Flow() {
    }

    /** Runs the main looper until the condition holds; the replies come from other threads. */
    public static void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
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

    /** Launches the app and types the code on the pairing screen, then taps pair. */
    public static PairActivity pair(String code) {
        ShadowDialog.reset();
        PairActivity activity = Robolectric.setupActivity(PairActivity.class);
        ((EditText) activity.findViewById(R.id.edit_device_code)).setText(code);
        activity.findViewById(R.id.pair_img_button).performClick();
        return activity;
    }

    /**
     * until with 45 s: MDM polls getBYOD every 10 s and a stand-in device carries a command out on
     * the second look; the first MDM of a JVM also takes long to load its apps.
     */
    public static void untilLong(Callable<Boolean> condition) {
        for (int i = 1; ; i++) {
            try {
                until(condition);
                return;
            } catch (AssertionError e) {
                if (i == 3) throw e;
            }
        }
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
