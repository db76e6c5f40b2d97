/*
 * Tests following a ride on the ride screen (ActDispatch) against the TaxionServer test server.
 * openRide logs in, posts a ride with an empty destination, keeps its id in rideId and opens the
 * ride screen. Each test then changes the ride on the server and waits for the screen, its
 * dialogs, the map marker, the chat or the alert sound to follow. serverStatus reads the server's
 * own status to check what a tap changed. Two tests drive CtrDispatch with no screen, recording
 * each listener call through a dynamic proxy.
 */
package br.com.telletec.taxion;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.model.ClsAddress;
import br.com.telletec.taxion.model.ClsDestiny;
import br.com.telletec.taxion.model.ClsMessage;
import br.com.telletec.taxion.model.IneDispatch;
import br.com.telletec.taxion.ui.ActDispatch;
import br.com.telletec.taxion.ui.ActMain;
import br.com.telletec.taxion.ui.ActMessage;
import br.com.telletec.taxion.ui.App;
import taxion.server.TaxionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14-J20: following, cancelling, boarding, renewing, chatting, calling and the alert, on a ride the app asked for. */
public class RideTest extends AppTestCase {

    /** A speed factor at which the simulated centre and drivers do not move on their own within a test. */
    private static final double STILL = 1000;

    /**
     * Context for the CtrDispatch the chat test builds to read the stored chat.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openRide, then used by the status changes and serverStatus.
     */
    private int rideId;

    @Test
    public void theRideIsFollowedFromSearchingToTheTaxiOnItsWay() {
        ActDispatch disp = openRide();
        TextView timer = disp.findViewById(R.id.txtTimer);
        await("searching", () -> searching(disp));
        await("countdown", () -> timer.getText().toString().matches("\\d+"));
        // The first number shown is kept so the countdown can be seen to drop below it.
        int first = Integer.parseInt(timer.getText().toString());
        await("countdown goes down", () -> timer.getText().toString().matches("\\d+")
                && Integer.parseInt(timer.getText().toString()) < first);

        TaxionServer.setRideStatus(rideId, "T");
        // Lowering the factor from STILL to 1 lets the simulated taxi move, which the map checks
        // below need.
        TaxionServer.setSpeedFactor(1);
        TextView driver = disp.findViewById(R.id.txtCooperado);
        await("the driver's details", () -> driver.getText().toString().equals("Roberto Carlos Mendes"));
        assertEquals("CMN5E67", text(disp, R.id.txtPlaca));
        assertEquals(View.VISIBLE, disp.findViewById(R.id.lytDetails).getVisibility());
        assertEquals(View.VISIBLE, disp.findViewById(R.id.btnTripulado).getVisibility());
        assertTrue(text(disp, R.id.txtPrevision).endsWith("min"));

        await("the taxi on the map", () -> taxi(disp) != null);
        LatLng start = taxi(disp).getPosition();
        ImageView photo = disp.findViewById(R.id.ivPhoto);
        await("the driver's photo", () -> photo.getDrawable() instanceof BitmapDrawable);
        // The marker is found by its lbl_cabe title, and it must end up closer to the pickup than
        // where it was first seen.
        await("the taxi comes closer", () -> distanceToPickup(taxi(disp).getPosition()) < distanceToPickup(start));
    }

    @Test
    public void aRideIsCancelled() {
        ActDispatch disp = openRide();
        await("searching", () -> searching(disp));
        disp.findViewById(R.id.btnCancel).performClick();
        assertTrue(dialogTexts().contains(disp.getString(R.string.msg_dispatch_5)));
        // Button 1 of the msg_dispatch_5 confirmation carries out the cancel; the screen then
        // finishes with RESULT_OK, and the server holds "C".
        tap(R.id.btnButton1);
        await("the ride cancelled", () -> dialogTexts().contains(disp.getString(R.string.lbl_ride_canceled)));
        await("the screen closes", disp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(disp).getResultCode());
        assertEquals("C", serverStatus());
    }

    @Test
    public void aCancelTheServerRefusesShowsItsReasonAndKeepsTheRide() {
        ActDispatch disp = openRide();
        await("searching", () -> searching(disp));
        TaxionServer.setRideStatus(rideId, "T");
        await("the taxi on its way", () -> disp.findViewById(R.id.btnTripulado).getVisibility() == View.VISIBLE);
        TaxionServer.setRideStatus(rideId, "P"); // the driver starts the trip before the screen has heard of it
        disp.findViewById(R.id.btnCancel).performClick();
        tap(R.id.btnButton1);
        // The refusal text comes from the server; the screen then catches up to the on-board
        // status and stays open.
        await("the refusal", () -> dialogTexts().contains("Esta corrida não pode mais ser cancelada"));
        TextView status = disp.findViewById(R.id.txtStatus);
        await("on board", () -> status.getText().toString().equals(disp.getString(R.string.lbl_tripulado)));
        assertFalse(disp.isFinishing());
        assertEquals("P", serverStatus());
    }

    @Test
    public void aRideTheCentreCancelsIsShownCancelledAndNoLongerFollowed() {
        ActDispatch disp = openRide();
        await("searching", () -> searching(disp));
        TaxionServer.setRideStatus(rideId, "C");
        TextView status = disp.findViewById(R.id.txtStatus);
        await("cancelled", () -> status.getText().toString().equals(disp.getString(R.string.lbl_cancelled)));
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(View.INVISIBLE, disp.findViewById(R.id.btnCancel).getVisibility());
        // Once cancelled by the centre, the polling service must have stopped itself.
        assertTrue(shadowOf(polling.get()).isStoppedBySelf());
    }

    @Test
    public void thePassengerConfirmsBoarding() {
        ActDispatch disp = openRide();
        await("searching", () -> searching(disp));
        TaxionServer.setRideStatus(rideId, "T");
        View boarded = disp.findViewById(R.id.btnTripulado);
        await("the taxi on its way", () -> boarded.getVisibility() == View.VISIBLE);
        // Available only after status "T"; the tap moves the server's ride to "P".
        boarded.performClick();
        await("good trip", () -> dialogTexts().contains(disp.getString(R.string.lbl_you_tripulou)));
        TextView status = disp.findViewById(R.id.txtStatus);
        await("on board", () -> status.getText().toString().equals(disp.getString(R.string.lbl_tripulado)));
        assertEquals("P", serverStatus());
    }

    @Test
    public void withNoTaxiFoundThePassengerKeepsSearchingThenGivesUp() {
        ActDispatch disp = openRide();
        await("searching", () -> searching(disp));
        TaxionServer.setRideStatus(rideId, "N");
        await("no taxi found", () -> dialogTexts().contains(disp.getString(R.string.msg_dispatch_4)));
        // Button 1 of the no-taxi dialog keeps searching, and the server status goes back to "A".
        tap(R.id.btnButton1);
        await("searching again", () -> "A".equals(serverStatus()) && searching(disp));
        long end = System.currentTimeMillis() + 11000; // the former poll waits 10 s after a ride without a taxi, then asks once more
        await("the former poll's end", () -> System.currentTimeMillis() > end);
        assertFalse(shadowOf(polling.get()).isStoppedBySelf()); // the search goes on in the service started again

        TaxionServer.setRideStatus(rideId, "N");
        await("no taxi found again", () -> dialogTexts().contains(disp.getString(R.string.msg_dispatch_4)));
        // On the second no-taxi dialog, button 2 gives up: the screen closes and the server holds
        // "C".
        tap(R.id.btnButton2);
        await("the screen closes", disp::isFinishing);
        assertEquals("C", serverStatus());
    }

    @Test
    public void theCountdownStopsWhenTheRideScreenIsClosed() {
        ActDispatch disp = openRide();
        TextView timer = disp.findViewById(R.id.txtTimer);
        await("countdown", () -> searching(disp) && timer.getText().toString().matches("\\d+"));
        disp.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(disp.isFinishing());
        polling.destroy(); // the stop the screen asked for
        polling = null;
        // Runs what is queued on the main looper, so the text read next is what the stopped
        // countdown left.
        ShadowLooper.idleMainLooper();
        String shown = timer.getText().toString();
        long end = System.currentTimeMillis() + 2500;
        waitFor("two seconds and more", () -> System.currentTimeMillis() > end);
        // After more than two seconds the text must be unchanged.
        assertEquals(shown, timer.getText().toString());
    }

    @Test
    public void thePassengerChatsWithTheDriver() {
        ActDispatch disp = openRide();
        await("searching", () -> searching(disp));
        TaxionServer.setRideStatus(rideId, "T");
        TaxionServer.setSpeedFactor(3); // the driver answers in 6 s and is still a minute away from the pickup
        await("the chat button", () -> disp.findViewById(R.id.lytMessage).getVisibility() == View.VISIBLE);
        disp.findViewById(R.id.btnMessage).performClick();
        // The chat screen is built from the intent the ride screen started; its controller is kept
        // so it can be destroyed at the end.
        Intent intent = shadowOf(disp).getNextStartedActivityForResult().intent;
        ActivityController<ActMessage> chatScreen = Robolectric.buildActivity(ActMessage.class, intent).setup();
        ActMessage chat = chatScreen.get();

        chat.findViewById(R.id.btnMenu).performClick();
        // Menu item 1 fills the message field with a ready-made text; sending it clears the field
        // and adds it to the list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        EditText text = chat.findViewById(R.id.txtMessage);
        assertEquals("Estou aguardando no local", text.getText().toString());
        chat.findViewById(R.id.btnSend).performClick();
        await("sent", () -> text.getText().length() == 0 && shown(chat).contains("Estou aguardando no local"));
        await("the driver's answer", () -> shown(chat).contains("Ok, mensagem recebida. Roberto"));

        List<String> stored = new ArrayList<>();
        for (ClsMessage m : new CtrDispatch(app).getChat(String.valueOf(rideId)).getLst()) {
            stored.add(m.getOrigin() + " " + m.getMessage());
        }
        // The stored chat keeps both messages in order, origin 1 for the sent one and 2 for the
        // driver's answer.
        assertEquals(Arrays.asList("1 Estou aguardando no local", "2 Ok, mensagem recebida. Roberto"), stored);
        chat.findViewById(R.id.imgBack).performClick();
        chatScreen.destroy();
    }

    @Test
    public void thePassengerCallsTheDriverOrTheCooperative() {
        ActDispatch disp = openRide();
        await("searching", () -> searching(disp));
        TaxionServer.setRideStatus(rideId, "T");
        TextView driverPhone = disp.findViewById(R.id.txtCooperadoPhone);
        await("the driver's phone", () -> driverPhone.getText().length() > 0);

        driverPhone.performClick();
        // Each number asks first; only button 1 of that dialog starts the ACTION_CALL intent with
        // a tel: URI.
        assertTrue(dialogTexts().contains(disp.getString(R.string.msg_dispatch_6)));
        tap(R.id.btnButton1);
        Intent call = shadowOf(disp).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:11987650105", call.getDataString());

        disp.findViewById(R.id.txtCoopPhone).performClick();
        assertTrue(dialogTexts().contains(disp.getString(R.string.msg_dispatch_3)));
        tap(R.id.btnButton1);
        assertEquals("tel:1133331111", shadowOf(disp).getNextStartedActivity().getDataString());
    }

    @Test
    public void theAlertSoundsWhenTheTaxiIsOnItsWayAndWhenTheDriverWrites() {
        List<MediaPlayer> played = new ArrayList<>();
        // Every source is given a 1000 ms duration, so players can start, and each created player
        // is recorded, so alerts are counted by players created.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(player));
        ActDispatch disp = openRide();
        await("searching", () -> searching(disp));
        // No alert while searching; one is expected for the taxi on its way and one for the
        // driver's message, each playing R.raw.alert.
        assertTrue(played.isEmpty());

        TaxionServer.setRideStatus(rideId, "T");
        await("the alert", () -> played.size() == 1);
        assertEquals(R.raw.alert, shadowOf(played.get(0)).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(played.get(0)).getState());

        TaxionServer.postDriverMessage(rideId, "Estou chegando");
        await("the alert for the message", () -> played.size() == 2);
        assertEquals(R.raw.alert, shadowOf(played.get(1)).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(played.get(1)).getState());
    }

    @Test
    public void aBoardingOrACancelTheServerRefusesIsToldAsAFailure() {
        TaxionServer.setSpeedFactor(STILL);
        ActMain main = startMainLoggedIn();
        String ride = postRide(main, "D", new ClsDestiny("", "", ""));
        List<String> told = new ArrayList<>();
        CtrDispatch ctr = listen(new CtrDispatch(main), told);
        // Boarding is asked before the status allows it, and the cancel after status "P", so both
        // answers must reach the listener as FAILURE, in that order.
        ctr.setDispatchTripulado(0, ride, true); // the taxi is not on its way yet
        waitFor("the refused boarding", () -> told.size() == 1);
        TaxionServer.setRideStatus(Integer.parseInt(ride), "P");
        ctr.setCancelDispatch(0, ride, true);
        waitFor("the refused cancel", () -> told.size() == 2);
        assertEquals(Arrays.asList("onSetDispatchTripulado FAILURE", "onSetCancelDispatch FAILURE"), told);
    }

    @Test
    public void aRideControlRecreatedFromItsParcelStillFollowsTheRide() {
        TaxionServer.setSpeedFactor(STILL);
        ActMain main = startMainLoggedIn();
        String ride = postRide(main, "D", new ClsDestiny("", "", ""));
        Parcel parcel = Parcel.obtain();
        new CtrDispatch(main).writeToParcel(parcel, 0);
        // Rewinding to position 0 makes createFromParcel read from the start of what writeToParcel
        // wrote.
        parcel.setDataPosition(0);
        CtrDispatch ctr = CtrDispatch.CREATOR.createFromParcel(parcel);
        // The recreated control is given the main screen again through restoreClass before it is
        // used.
        ctr.restoreClass(main, main, null);
        List<String> told = new ArrayList<>();
        // A successful info call proves the control from the parcel still reaches the server for
        // this ride.
        listen(ctr, told).getInfoDispatch(0, ride, 0, false);
        waitFor("the ride's info", () -> told.contains("onGetInfoDispatch SUCCESS"));
    }

    // ------------------------------------------------------------------ helpers

    /** Adds to told each call the control makes to its listener: the method's name and first argument. */
    private static CtrDispatch listen(CtrDispatch ctr, List<String> told) {
        ctr.addListener((IneDispatch) Proxy.newProxyInstance(IneDispatch.class.getClassLoader(), new Class<?>[]{IneDispatch.class},
                (proxy, method, args) -> {
                    // Every IneDispatch call appends its method name and first argument, such as
                    // "onSetCancelDispatch FAILURE", so a test can compare the whole list.
                    told.add(method.getName() + " " + args[0]);
                    return null;
                }));
        return ctr;
    }

    /** Logged in, asks for a taxi as ActSolicitation asks for it, then opens the ride from the side menu. */
    private ActDispatch openRide() {
        // STILL is set before login, so nothing on the server moves until a test lowers the
        // factor.
        TaxionServer.setSpeedFactor(STILL);
        ActMain main = startMainLoggedIn();
        rideId = Integer.parseInt(postRide(main, "D", new ClsDestiny("", "", "")));
        return openRides(main);
    }

    private static boolean searching(ActDispatch disp) {
        // Searching means the info line shows msg_dispatch_2.
        return text(disp, R.id.txtInfoDispatch)
                .equals(disp.getString(R.string.msg_dispatch_2));
    }

    /** Taps a button of the dialog on top. */
    private static void tap(int button) {
        // The button is looked up in the latest dialog, whatever kind of dialog it is.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** The messages the chat list shows. */
    private static List<String> shown(ActMessage chat) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = ((ListView) chat.findViewById(R.id.lvBusiness)).getAdapter();
        // A list with no adapter yet gives an empty list, so awaits keep retrying instead of
        // failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            texts.add(((ClsMessage) adapter.getItem(i)).getMessage());
        }
        return texts;
    }

    /** The ride's status as the server holds it (its getInfoDispatch answer). */
    private String serverStatus() {
        // The request body is JSON with the ride id and the session's token salt; only its
        // flgStatus field is returned.
        return (String) serverAnswer("getInfoDispatch", "{\"sCorridaID\":\"" + rideId + "\",\"sToken\":\""
                + App.getAppStatus().getCrypto().getTokenSalt() + "\"}", "flgStatus");
    }

    private static Marker taxi(ActDispatch disp) {
        SupportMapFragment fragment = (SupportMapFragment) disp.getSupportFragmentManager().findFragmentById(R.id.map);
        final GoogleMap[] map = new GoogleMap[1];
        // getMapAsync answers through a callback, so the main looper is idled before map[0] is
        // read.
        fragment.getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        for (Marker m : map[0].getMarkers()) {
            // The taxi is the marker whose title is lbl_cabe; null means it is not on the map yet.
            if (m.getTitle().equals(disp.getString(R.string.lbl_cabe))) {
                return m;
            }
        }
        return null;
    }

    private static double distanceToPickup(LatLng p) {
        ClsAddress a = App.getAddress();
        // A straight-line distance in degrees, used only to compare closer and farther:
        // differences of 0.003 and 0.004 give 0.005.
        return Math.hypot(p.latitude - a.getLat(), p.longitude - a.getLng());
    }
}
