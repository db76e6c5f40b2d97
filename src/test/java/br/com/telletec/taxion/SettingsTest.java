/*
 * Tests that drive the settings screen with Robolectric. Each test reaches ActConfig the same way:
 * it clicks the config button on ActMain and builds the activity from the intent that main started
 * for result. The first test follows a language change all the way through: the value is stored,
 * the result goes back to main, a restart is scheduled through AlarmManager, and the relaunched
 * splash and main show English text. The other tests cover the back key, the version label, the
 * PayPal link and the hidden way into the About screen.
 */
package br.com.telletec.taxion;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import br.com.telletec.taxion.dao.ClsConfigAdapter;
import br.com.telletec.taxion.model.ClsConfig;
import br.com.telletec.taxion.ui.ActAbout;
import br.com.telletec.taxion.ui.ActConfig;
import br.com.telletec.taxion.ui.ActDateTimePicker;
import br.com.telletec.taxion.ui.ActMain;
import br.com.telletec.taxion.ui.ActSolicitation;
import br.com.telletec.taxion.ui.ActSplash;
import br.com.telletec.taxion.ui.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    @Test
    public void aNewLanguageIsStoredAndTheAppRestartsInIt() {
        ActMain main = startMainLoggedIn();
        ActConfig config = openSettings(main);
        config.findViewById(R.id.txtLanguage).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem is zero-based, so index 1 is the second language in the list; the test
        // expects that entry to be TypeLanguage.en, stored through ClsConfigAdapter and shown with
        // the label from ClsConfig.getLanguages()[1].
        shadowOf(menu).clickOnItem(1);
        assertEquals(ClsConfig.TypeLanguage.en, new ClsConfigAdapter(config).getConfig().getLanguage());
        assertEquals(ClsConfig.getLanguages()[1], text(config, R.id.txtLanguage));

        config.findViewById(R.id.imgBack).performClick();
        // The msg_config_2 notice must already be showing before the activity finishes, which
        // waitFor then polls for.
        assertTrue(dialogTexts().contains(config.getString(R.string.msg_config_2)));
        waitFor("settings closed", config::isFinishing);
        // These activities were built separately, so Robolectric does not pass the result between
        // them; the test hands config's result code and intent to main itself, and the assertion
        // requires that handling the result reaches exit.
        assertTrue(exitCalled(() -> shadowOf(main).receiveResult(new Intent(main, ActConfig.class),
                shadowOf(config).getResultCode(), shadowOf(config).getResultIntent())));

        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // The restart shows up as the next alarm scheduled on the shadow AlarmManager, and the
        // intent saved in its PendingIntent must start ActSplash.
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf(alarms).getNextScheduledAlarm();
        Intent relaunch = shadowOf(restart.operation).getSavedIntent();
        assertEquals(ActSplash.class.getName(), relaunch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(ActSplash.class, relaunch).setup().get();
        // The English locale has to be in place as soon as the splash has been set up, before main
        // exists.
        assertEquals("en", Locale.getDefault().getLanguage());

        // Advancing the main looper three seconds lets the splash run its delayed step and start
        // main; getNextStartedActivity then yields that intent.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        ActMain restarted = Robolectric.buildActivity(ActMain.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        assertEquals("Call a taxi", text(restarted, R.id.btnCallTaxi));
        // The pickup address fills in asynchronously, so the test waits for it before tapping the
        // call button.
        waitFor("pickup", () -> !text(restarted, R.id.txtAddress).isEmpty());
        restarted.findViewById(R.id.btnCallTaxi).performClick();
        Activity form = open(restarted, ActSolicitation.class);
        form.findViewById(R.id.btnConfirm).performClick();
        // The expected text puts the question and both button labels on separate lines, all in
        // English.
        assertTrue(dialogTexts().contains("Confirm the taxi request?\nYes\nNo"));
        // Pressing the dialog's second button leaves the form open, so its schedule field can then
        // be checked for English text.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnButton2).performClick();
        assertEquals("IMMEDIATE", text(form, R.id.txtScheduled));
        form.findViewById(R.id.txtScheduled).performClick();
        Activity picker = open(form, ActDateTimePicker.class);
        assertEquals("Now", text(picker, R.id.btnToday));
    }

    @Test
    public void theBackKeyAlsoAppliesTheNewLanguage() {
        ActConfig config = openSettings(startMain());
        config.findViewById(R.id.txtLanguage).performClick();
        // Index 2 is the third language, which the assertion below expects to be Spanish.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The test calls onKeyDown directly instead of clicking imgBack, and expects the same
        // stored language and the same notice.
        config.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ClsConfig.TypeLanguage.es, App.getAppStatus().getConf().getLanguage());
        assertTrue(dialogTexts().contains(config.getString(R.string.msg_config_2)));
    }

    @Test
    public void settingsShowTheVersionAndOpenThePayPalSignUp() {
        ActMain main = startMain();
        ActConfig config = openSettings(main);
        // The expected text is formatted from the same lbl_version resource with the version
        // 5.5.2, so only the version value is being tested.
        assertEquals(config.getString(R.string.lbl_version, "5.5.2"),
                text(config, R.id.txtVersion));

        config.findViewById(R.id.txtPayPal).performClick();
        Intent web = shadowOf(config).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Only the URL prefix is compared, so any path or query after the sign-up page is
        // accepted.
        assertTrue(web.getData().toString().startsWith("https://www.paypal.com/signup/"));
    }

    @Test
    public void twentyTapsOnTheVersionThenTheLogoOpenTheAboutScreen() {
        ActConfig config = openSettings(startMain());
        // The test uses exactly twenty taps on the version label; after that, the logo click is
        // expected to start ActAbout.
        for (int i = 0; i < 20; i++) {
            config.findViewById(R.id.txtVersion).performClick();
        }
        config.findViewById(R.id.ivLogo).performClick();
        Intent about = shadowOf(config).getNextStartedActivity();
        assertEquals(ActAbout.class.getName(), about.getComponent().getClassName());
        ActAbout screen = Robolectric.buildActivity(ActAbout.class, about).setup().get();
        // The About screen only needs to show some text; its content is not checked.
        assertTrue(visibleTexts(screen.getWindow().getDecorView()).length() > 0);
    }

    private static ActConfig openSettings(ActMain main) {
        main.findViewById(R.id.btnConfig).performClick();
        // Main starts settings for result, so the intent is read with
        // getNextStartedActivityForResult; setup() then takes the new activity through create,
        // start and resume.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ActConfig.class, intent).setup().get();
    }
}
