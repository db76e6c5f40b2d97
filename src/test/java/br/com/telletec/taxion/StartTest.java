package br.com.telletec.taxion;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


import br.com.telletec.taxion.ui.ActMain;
import br.com.telletec.taxion.ui.ActSplash;
import br.com.telletec.taxion.ui.App;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestCase {

    @Test
    public void splashLoadsTheFeatureMaskThenOpensMainWithThePickupAddress() {
        setDevicePosition(-23.5614, -46.6559);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActSplash splash = Robolectric.buildActivity(ActSplash.class, launch).setup().get();
        waitFor("start-up parameters", () -> App.getAppStatus().getCli().isViewTaxi());
        assertTrue(App.getAppStatus().getCli().isCallTaxiDesconto());

        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActMain.class.getName(), next.getComponent().getClassName());

        ActMain main = Robolectric.buildActivity(ActMain.class, next).setup().get();
        TextView address = main.findViewById(R.id.txtAddress);
        waitFor("pickup address", () -> address.getText().toString().contains("Paulista"));
    }
}
