/*
 * Drives the settings tab of the main screen and checks the language choice stored in the app's
 * preference. The first test walks the tab in order: its labels, the mail chooser, the terms
 * dialog, and then a language switch that restarts the screen. The second test runs under a
 * Traditional Chinese system locale and shows that only the first start reads the system language.
 */
package lantefen.com.parentmdm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import lantefen.com.parentmdm.mdm.MDM;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

import standin.Servers;

/** Job 14: the settings tab; and the language the app starts in. */
@RunWith(AppRunner.class)
public class SettingsTest {

    @Before
    public void reset() {
        // Runs before every test, so each one starts from what Servers.reset restores rather than
        // from what an earlier test left.
        Servers.reset();
    }

    @Test
    public void settingsShowLanguageAndVersionMailTermsAndSwitchTheLanguage() {
        MDM mdm = Flow.mdm("A7K2Q9").get();
        mdm.findViewById(R.id.settings_btn).performClick();
        // Drains pending main-looper work so the tab's labels are set before they are read.
        ShadowLooper.idleMainLooper();
        assertEquals("English", text(mdm.findViewById(R.id.current_lang)));
        assertEquals("Version 1.0", text(mdm.findViewById(R.id.version_display)));

        mdm.findViewById(R.id.email_us).performClick();
        Intent chooser = Shadows.shadowOf(mdm).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, and the address that intent
        // carries must match the one the tab displays.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{text(mdm.findViewById(R.id.email))}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        mdm.findViewById(R.id.tnc).performClick();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        // Masks out the FLAG_FULLSCREEN bit, because other window flags may be set at the same
        // time.
        assertTrue((terms.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("file:///android_asset/tnc.html",
                Shadows.shadowOf((WebView) terms.findViewById(R.id.tnc_webview)).getLastLoadedUrl());
        terms.findViewById(R.id.back).performClick();
        assertFalse(terms.isShowing());

        mdm.findViewById(R.id.lang).performClick();
        ShadowLooper.idleMainLooper();
        Dialog languages = ShadowDialog.getLatestDialog();
        ListView list = (ListView) languages.findViewById(R.id.notice_list);
        // Index 1 of the language list is the Traditional Chinese entry, which is the same index
        // later saved as preference value 1.
        assertEquals("繁體中文", list.getAdapter().getItem(1));
        list.getChildAt(1).findViewById(R.id.radio_btn).performClick();
        languages.findViewById(R.id.save).performClick();
        assertEquals(1, MyApp.get().getMDPreference().getLang());
        // Saving a language finishes the screen and starts it again. Building that next intent
        // shows that the restarted screen labels its settings button in the new language.
        assertTrue(mdm.isFinishing());
        MDM again = Robolectric.buildActivity(MDM.class, Shadows.shadowOf(mdm).getNextStartedActivity()).setup().get();
        assertEquals("設定", text(again.findViewById(R.id.settings_btn)));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void theFirstStartTakesChineseFromTheSystemAndLaterStartsKeepTheChoice() {
        MyApp app = MyApp.get();
        // Under the zh-rTW qualifier, the first start stores 1 and sets the app locale to
        // Locale.TRADITIONAL_CHINESE.
        assertEquals(1, app.getMDPreference().getLang());
        assertEquals(Locale.TRADITIONAL_CHINESE, app.getLocale());
        app.getMDPreference().setLang(0);
        // Calling onCreate again stands for a later start: the stored 0 survives, and the pairing
        // screen's hint appears in English.
        app.onCreate();
        assertEquals(0, app.getMDPreference().getLang());
        PairActivity pair = Robolectric.setupActivity(PairActivity.class);
        assertEquals("Device code", ((TextView) pair.findViewById(R.id.edit_device_code)).getHint().toString());
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }
}
