package lantefen.com.parentmdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import lantefen.com.parentmdm.mdm.MDM;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import standin.MdmServer;
import standin.Servers;

@RunWith(AppRunner.class)
public class PairingTest {

    @Before
    public void reset() {
        Servers.reset();
    }

    @Test
    public void pairsADeviceByCodeAndOpensTheMainScreen() {
        PairActivity activity = Flow.pair("A7K2Q9");
        AlertDialog dialog = Flow.dialog();
        assertEquals(activity.getString(R.string.add_mdm_done_title),
                Shadows.shadowOf(dialog).getMessage().toString());
        assertEquals(MyApp.get().getMDPreference().getParentEmail(), MdmServer.device("A7K2Q9").parent);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MDM.class.getName(), next.getComponent().getClassName());
    }
}
