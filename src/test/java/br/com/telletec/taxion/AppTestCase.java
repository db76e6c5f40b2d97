package br.com.telletec.taxion;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import br.com.telletec.taxion.control.CtrConfig;
import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.dao.ClsUserAdapter;
import br.com.telletec.taxion.model.ClsAddress;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsDestiny;
import br.com.telletec.taxion.model.ClsDispatch;
import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.model.IneDispatch;
import br.com.telletec.taxion.ui.ActDispatch;
import br.com.telletec.taxion.ui.ActMain;
import br.com.telletec.taxion.ui.ActSolicitation;
import br.com.telletec.taxion.ui.ActSplash;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.ui.SerDispatch;
import br.com.telletec.taxion.util.ClsCryptoAux;
import br.com.telletec.taxion.util.ClsUtil;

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
        // App keeps its state in static fields, which outlive a test. They are reset here so that
        // one test's login or pickup does not carry into the next.
        App.setAppStatus(new ClsAppStatus());
        App.setAddress(null);
        new CtrConfig(RuntimeEnvironment.getApplication());
        // A new application is created for each test, so this callback only sees that test's
        // activities, including those built directly by Robolectric.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle saved) {
                opened.add(a);
            }
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle out) {}
            public void onActivityDestroyed(Activity a) {}
        });
    }

    /** The activities the test opened, still on screen when it ends. */
    private final List<Activity> opened = new ArrayList<>();

    /**
     * Their windows close with the test, as they would with the app's process: what a timer of theirs still posts to
     * their views (ActDispatch's countdown never stops) is then not run in a later test, where App holds another state.
     */
    @After
    public void closeWindows() {
        for (Activity a : opened) {
            // peekDecorView does not create a window, so a screen that was never shown is skipped.
            View decor = a.getWindow().peekDecorView();
            // A window that is already detached is not removed a second time.
            if (decor != null && decor.isAttachedToWindow()) {
                a.getWindowManager().removeViewImmediate(decor);
            }
        }
    }

    /** A validated user on the server, stored on the phone as a past login leaves it (the User table). */
    protected static void storeUser(String name, String email, String cellphone, String password) {
        TaxionServer.addUser(name, email, cellphone, password, "", "1");
        ClsUser user = new ClsUser();
        user.setName(name);
        user.setEmail(email);
        user.setCellphone(cellphone);
        user.setPassword(password);
        // The adapter is keyed with the imei and initialization values of the loaded
        // configuration, so startServer must have run first.
        new ClsUserAdapter(RuntimeEnvironment.getApplication(), new ClsCryptoAux(App.getAppStatus().getConf().getImei(),
                App.getAppStatus().getConf().getInitialization())).saveUser(user);
    }

    /** Starts the launcher activity (ActSplash) at the device position and returns the ActMain it opens. */
    protected static ActMain startMain() {
        return Robolectric.buildActivity(ActMain.class, launchToMain()).setup().get();
    }

    /** Starts the launcher activity (ActSplash) at the device position and returns the intent it opens ActMain with. */
    protected static Intent launchToMain() {
        return launchToMain(() -> App.getAppStatus().getCli().isViewTaxi());
    }

    /** launchToMain, taking the start-up parameters as loaded once loaded is true (the taxi bit is on in the default ones). */
    protected static Intent launchToMain(BooleanSupplier loaded) {
        setDevicePosition(-23.5614, -46.6559);
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(ActSplash.class, launch).setup().get();
        waitFor("start-up parameters", loaded);
        // Three seconds of looper time let the splash's posted work run up to its start of the
        // next screen.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // This is null if the splash started nothing.
        return shadowOf(splash).getNextStartedActivity();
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
        // Returns "" when no dialog was shown or the latest one was dismissed.
        return dialog == null || !dialog.isShowing() ? "" : visibleTexts(dialog.getWindow().getDecorView());
    }

    /** Lets the main looper run until the condition holds (the http clients answer on the main looper). */
    protected static void waitFor(String what, BooleanSupplier done) {
        // The limit is 20 s of wall-clock time. Past it the test fails, naming what it waited for.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // This runs only the tasks due now without moving the looper's clock. The sleep gives
            // background threads time to post their answers.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the action and tells whether the app called System.exit in it (ActMain.restartApp/closeApp do): the exit
     * is turned into an exception that ends the action, so the JVM of the tests goes on.
     */
    @SuppressWarnings("removal")
    protected static boolean exitCalled(Runnable action) {
        // The flag is an array so the anonymous manager can set it.
        boolean[] called = new boolean[1];
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is granted, including the one needed to put the previous
            // manager back in the finally block.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkPermission(java.security.Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                called[0] = true;
                throw new SecurityException("System.exit(" + status + ") stopped by the test");
            }
        });
        try {
            action.run();
        } catch (RuntimeException e) { // the SecurityException, maybe wrapped by Robolectric
            // An exception the action throws without calling exit still reaches the test.
            if (!called[0]) {
                throw e;
            }
        } finally {
            // The previous manager is restored even when the action fails.
            System.setSecurityManager(before);
        }
        return called[0];
    }

    /** The polling service (SerDispatch) of the rides screen, hosted by the test as Android would. */
    protected static ServiceController<SerDispatch> polling;
    /**
     * Start ids keep rising across tests because this field is static: 1, 2, 3, and so on.
     */
    private static int pollingStarts;

    @After
    public void stopPolling() {
        if (polling != null) {
            // Destroying the service ends its work before the next test. The static field is
            // cleared so a later test does not reuse it.
            polling.destroy();
            polling = null;
        }
    }

    /** A ride asked for as ActSolicitation asks for it: a ClsDispatch filled from the pickup, sent with CtrDispatch.getTaxiPost. */
    protected static String postRide(ActMain main, String payment, ClsDestiny destiny) {
        // Waits until the app has resolved the pickup's street.
        waitFor("the pickup address", () -> App.getAddress() != null && App.getAddress().getAddress() != null);
        ClsAddress address = App.getAddress();
        ClsDispatch dis = new ClsDispatch();
        dis.setPassenger(App.getAppStatus().getUser().getName());
        dis.setAddress(address.getAddress());
        dis.setAddressNumber(address.getNumber());
        dis.setComplement("");
        dis.setNeighborhood(address.getNeighborhood());
        dis.setCity(address.getCity());
        dis.setState(address.getState());
        dis.setReference("");
        dis.setCellphone(App.getAppStatus().getUser().getCellphone());
        dis.setDestiny(destiny);
        dis.setPayment(payment);
        String now = ClsUtil.convertDateTimeToString(new Date(), "dd/MM/yyyy HH:mm:ss");
        dis.setDatePrev(now);
        dis.setqTRSolic(now);
        // The value is rounded to 6 decimals and written with a comma, so -23.5614 is sent as
        // "-23,5614".
        dis.setLat(String.valueOf(ClsUtil.limitedNumber(address.getLat(), 6)).replace(".", ","));
        dis.setLng(String.valueOf(ClsUtil.limitedNumber(address.getLng(), 6)).replace(".", ","));
        dis.setCompanyID("");
        dis.setToken(App.getAppStatus().getCrypto().getTokenSalt());
        dis.setPromotionalCode("");
        dis.setSoffType(0);
        String[] id = new String[1];
        CtrDispatch ctr = new CtrDispatch(main);
        // Only onGetTaxiPost is recorded. Every other listener callback is ignored.
        ctr.addListener((IneDispatch) Proxy.newProxyInstance(IneDispatch.class.getClassLoader(), new Class<?>[]{IneDispatch.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onGetTaxiPost")) {
                        id[0] = (String) args[0];
                    }
                    return null;
                }));
        ctr.getTaxiPost(0, dis, false);
        // If the server never confirms the ride, this fails after 20 s.
        waitFor("the ride", () -> id[0] != null);
        return id[0];
    }

    /** The rides screen from the side menu, with the polling service it starts and binds. */
    protected static ActDispatch openRides(ActMain main) {
        return withPolling(() -> {
            main.findViewById(R.id.btnDispatch).performClick();
            return open(main, ActDispatch.class);
        });
    }

    /** The rides screen as opening opens it; Android's part: the polling service (SerDispatch) it starts and binds. */
    protected static ActDispatch withPolling(Supplier<ActDispatch> opening) {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created before the screen opens, so the bind that the screen makes while
        // starting gets this service's binder.
        polling = Robolectric.buildService(SerDispatch.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SerDispatch.class), polling.get().onBind(null));
        ActDispatch rides = opening.get();
        // This is the start the screen asked for while opening. The service is handed it below, as
        // Android would deliver it.
        Intent start = shadowOf(app).getNextStartedService();
        shadowOf(app).clearStartedServices(); // the binding, which Robolectric records as a start too
        polling.get().onStartCommand(start, 0, ++pollingStarts);
        return rides;
    }

    /** waitFor, with the main looper's clock running and, once the rides screen is open, each start of its polling service handed to it. */
    protected static void await(String what, BooleanSupplier done) {
        waitFor(what, () -> {
            Intent started;
            // All recorded starts are drained each round. Starts of other services are dropped.
            while (polling != null && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (started.getComponent().getClassName().equals(SerDispatch.class.getName())) {
                    polling.get().onStartCommand(started, 0, ++pollingStarts);
                }
            }
            // Advancing the clock 20 ms per round lets the service's and the screen's timers fire.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return done.getAsBoolean();
        });
    }

    /** The value under key in the server's answer to a call of its API method, posted as the app posts it. */
    protected static Object serverAnswer(String method, String body, String key) {
        try {
            // The body is posted as given, with no content type set. A missing key also fails the
            // test, because JSONObject.get throws.
            HttpURLConnection c = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.api_url) + method).openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).get(key);
        } catch (IOException | JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets the device position the Android way: the GPS provider's last known location. */
    protected static void setDevicePosition(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        // The fix is stamped with the current time.
        loc.setTime(System.currentTimeMillis());
        // The provider must be enabled, or lookups limited to enabled providers skip GPS.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
    }

    /** The text of the activity's view with that id. */
    protected static String text(Activity a, int id) {
        // The view with that id must exist and be a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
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
        Activity sol = open(main, ActSolicitation.class);
        sol.findViewById(R.id.btnConfirm).performClick();
        // The confirmation dialog must be the latest one shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnButton1).performClick(); // "Yes"
        Intent ride = startedForResult(sol, ActDispatch.class);
        // The result is handed back only after the ride screen has started, because the request
        // screen finishes after starting it.
        giveBack(main, sol);
        return ride;
    }

    /** The intent of the activity host started for a result, once the latest one is of that class. */
    protected static Intent startedForResult(Activity host, Class<? extends Activity> cls) {
        // Peeking leaves the intent in place. If the latest start is of another class, the wait
        // times out.
        waitFor(cls.getSimpleName() + " started", () -> shadowOf(host).peekNextStartedActivityForResult() != null
                && cls.getName().equals(shadowOf(host).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
        return shadowOf(host).getNextStartedActivityForResult().intent;
    }

    /** The activity host started for a result, opened with its intent. */
    protected static <T extends Activity> T open(Activity host, Class<T> cls) {
        return Robolectric.buildActivity(cls, startedForResult(host, cls)).setup().get();
    }

    /** The host's part: the finished activity's result goes back to the one that started it. */
    protected static void giveBack(Activity host, Activity done) {
        waitFor(done.getClass().getSimpleName() + " closing", done::isFinishing);
        // The result is delivered against the intent the host started the activity with.
        shadowOf(host).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    private static void collect(View v, StringBuilder sb) {
        // A hidden or gone view hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped. Any TextView subclass with text, such as a button or an input
        // field, is listed.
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
