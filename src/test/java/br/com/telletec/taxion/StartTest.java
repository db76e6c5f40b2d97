/*
 * Launch tests that start the app through the splash screen. They check that the splash loads the
 * client features and the pickup address, that a splash recreated midway still opens main, that a
 * stored user is signed in again, and that an outdated version gets an update prompt.
 */
package br.com.telletec.taxion;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import br.com.telletec.taxion.ui.ActMain;
import br.com.telletec.taxion.ui.ActSplash;
import br.com.telletec.taxion.ui.App;
import taxion.server.TaxionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestCase {

    @Test
    public void splashLoadsTheFeatureMaskThenOpensMainWithThePickupAddress() {
        ActMain main = startMain();
        // The call-taxi discount flag on the client status is expected to be set as soon as main
        // has started.
        assertTrue(App.getAppStatus().getCli().isCallTaxiDesconto());
        TextView address = main.findViewById(R.id.txtAddress);
        // The address arrives asynchronously, so the test polls until it contains the expected
        // street name.
        waitFor("pickup address", () -> address.getText().toString().contains("Paulista"));
    }

    @Test
    public void aSplashTurnedBeforeItEndsStillOpensMain() {
        setDevicePosition(-23.5614, -46.6559);
        ActivityController<ActSplash> splash = Robolectric.buildActivity(ActSplash.class).setup();
        // The splash is recreated before its delay ends; after three seconds of looper time, the
        // recreated instance must still finish and start ActMain.
        splash.recreate();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(splash.get().isFinishing());
        assertEquals(ActMain.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aStoredUserIsLoggedInAgainOnLaunch() {
        ActMain main = startMainLoggedIn();
        TextView name = main.findViewById(R.id.txtTitNameUser);
        waitFor("name in the side menu", () -> name.getText().toString().equals("Maria Silva"));
        assertEquals(main.getString(R.string.lbl_perfil), text(main, R.id.lblLogin));
    }

    @Test
    public void anAppBelowTheServersMinimumVersionIsToldToUpdate() {
        // The server's minimum version is raised to 6.0.0 before launch, and the test expects the
        // app to ask for an update.
        TaxionServer.setMinVersion("6.0.0");
        storeUser("Maria Silva", "maria@example.com", "11987654321", "segredo1");
        ActMain main = startMain();
        // The prompt appears only after the launch has talked to the server, so the test waits for
        // the expired-version message and then checks for the update button.
        waitFor("update prompt", () -> dialogTexts().contains(main.getString(R.string.msg_version_expired)));
        assertTrue(dialogTexts().contains(main.getString(R.string.lbl_update)));
    }
}
