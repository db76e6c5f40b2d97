package br.com.telletec.taxion;

import android.widget.TextView;

import org.junit.Test;

import br.com.telletec.taxion.ui.ActMain;
import br.com.telletec.taxion.ui.App;
import taxion.server.TaxionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestCase {

    @Test
    public void splashLoadsTheFeatureMaskThenOpensMainWithThePickupAddress() {
        ActMain main = startMain();
        assertTrue(App.getAppStatus().getCli().isCallTaxiDesconto());
        TextView address = main.findViewById(R.id.txtAddress);
        waitFor("pickup address", () -> address.getText().toString().contains("Paulista"));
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
        TaxionServer.setMinVersion("6.0.0");
        storeUser("Maria Silva", "maria@example.com", "11987654321", "segredo1");
        ActMain main = startMain();
        waitFor("update prompt", () -> dialogTexts().contains(main.getString(R.string.msg_version_expired)));
        assertTrue(dialogTexts().contains(main.getString(R.string.lbl_update)));
    }
}
