package br.com.telletec.taxion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import br.com.telletec.taxion.control.CtrConfig;
import br.com.telletec.taxion.dao.ClsUserAdapter;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.ui.ActDispatch;
import br.com.telletec.taxion.ui.ActMain;
import br.com.telletec.taxion.ui.ActSolicitation;
import br.com.telletec.taxion.ui.ActSplash;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.util.ClsCryptoAux;
import taxion.server.TaxionServer;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the replacement server (stubs/server), started in-process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void startServer() {
        TaxionServer.start(8787);
        TaxionServer.reset();
        TaxionServer.setSpeedFactor(0.1);
        App.setAppStatus(new ClsAppStatus());
        App.setAddress(null);
        new CtrConfig(RuntimeEnvironment.getApplication());
    }

    /** A validated user on the server, stored on the phone as a past login leaves it (the User table). */
    protected static void storeUser(String name, String email, String cellphone, String password) {
        TaxionServer.addUser(name, email, cellphone, password, "", "1");
        ClsUser user = new ClsUser();
        user.setName(name);
        user.setEmail(email);
        user.setCellphone(cellphone);
        user.setPassword(password);
        new ClsUserAdapter(RuntimeEnvironment.getApplication(), new ClsCryptoAux(App.getAppStatus().getConf().getImei(),
                App.getAppStatus().getConf().getInitialization())).saveUser(user);
    }

    /** Starts the launcher activity (ActSplash) at the device position and returns the ActMain it opens. */
    protected static ActMain startMain() {
        setDevicePosition(-23.5614, -46.6559);
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(ActSplash.class, launch).setup().get();
        waitFor("start-up parameters", () -> App.getAppStatus().getCli().isViewTaxi());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(ActMain.class, next).setup().get();
    }

    /** ActMain with the stored user logged in again by the app itself. */
    protected static ActMain startMainLoggedIn() {
        storeUser("Maria Silva", "maria@example.com", "11987654321", "segredo1");
        ActMain main = startMain();
        waitFor("silent login", () -> App.getAppStatus().getStatusAuthorizationLogin()
                == ClsAppStatus.typeStatusAuthorization.AUTHORIZED);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return main;
    }

    /** The texts the latest dialog shows. */
    protected static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : visibleTexts(dialog.getWindow().getDecorView());
    }

    /** Lets the main looper run until the condition holds (the http clients answer on the main looper). */
    protected static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Sets the device position the Android way: the GPS provider's last known location. */
    protected static void setDevicePosition(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
    }

    /** The texts of the visible views under root, one a line. */
    protected static String visibleTexts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    /**
     * Requests a ride from main's pickup as a user does: "call taxi", the request screen (ActSolicitation) as ActMain
     * fills it, confirm, "Yes". The request screen's result goes back to ActMain; returns the intent of the ride screen
     * (ActDispatch) it opens, whose "corridaId" is the new ride's id. Needs startMainLoggedIn() and a pickup shown.
     */
    protected static Intent requestRide(ActMain main) {
        main.findViewById(R.id.btnCallTaxi).performClick();
        Activity sol = Robolectric.buildActivity(ActSolicitation.class, startedForResult(main, ActSolicitation.class)).setup().get();
        sol.findViewById(R.id.btnConfirm).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnButton1).performClick(); // "Yes"
        Intent ride = startedForResult(sol, ActDispatch.class);
        shadowOf(main).receiveResult(sol.getIntent(), shadowOf(sol).getResultCode(), shadowOf(sol).getResultIntent());
        return ride;
    }

    /** The intent of the activity host started for a result, once the latest one is of that class. */
    protected static Intent startedForResult(Activity host, Class<? extends Activity> cls) {
        waitFor(cls.getSimpleName() + " started", () -> shadowOf(host).peekNextStartedActivityForResult() != null
                && cls.getName().equals(shadowOf(host).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
        return shadowOf(host).getNextStartedActivityForResult().intent;
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
