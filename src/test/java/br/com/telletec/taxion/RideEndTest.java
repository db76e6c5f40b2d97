package br.com.telletec.taxion;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PaymentActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.dao.ClsDispatchAdapter;
import br.com.telletec.taxion.model.ClsAddress;
import br.com.telletec.taxion.model.ClsDestiny;
import br.com.telletec.taxion.model.ClsDispatch;
import br.com.telletec.taxion.model.ClsHistory;
import br.com.telletec.taxion.model.ClsRide;
import br.com.telletec.taxion.model.IneDispatch;
import br.com.telletec.taxion.ui.ActDispatch;
import br.com.telletec.taxion.ui.ActMain;
import br.com.telletec.taxion.ui.ActMessage;
import br.com.telletec.taxion.ui.ActPayment;
import br.com.telletec.taxion.ui.ActRating;
import br.com.telletec.taxion.ui.ActSolicitation;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.ui.SerDispatch;
import br.com.telletec.taxion.util.ClsUtil;
import taxion.server.TaxionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The end of a ride: rating it (ActRating), paying it (ActPayment) and the rides history (ActDispatch). */
public class RideEndTest extends AppTestCase {

    private static ServiceController<SerDispatch> polling;

    @After
    public void stopPolling() {
        if (polling != null)
            polling.destroy();
        polling = null;
    }

    @Test
    public void aFinishedRideIsRatedFromTheRideScreen() {
        ActMain main = startMainLoggedIn();
        requestRide(main, "D", "P", "ZA");
        ActDispatch rides = openRides(main);
        View rate = rides.findViewById(R.id.btnRating);
        await("the rate button", () -> rate.getVisibility() == View.VISIBLE);

        rate.performClick();
        ActRating rating = open(rides, ActRating.class);
        ((RatingBar) rating.findViewById(R.id.rtbRating)).setRating(4);
        ((EditText) rating.findViewById(R.id.txtObs)).setText("Motorista educado");
        rating.findViewById(R.id.btnRating).performClick();
        await("thanks", () -> dialogTexts().contains(rating.getString(R.string.lbl_tank_you_rating)));
        await("the rating screen to close", rating::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(rating).getResultCode());
        giveBack(rides, rating);

        await("the rating in the history", () -> row(rides, 0).getRating() == 4);
    }

    @Test
    public void aRatingTheServerRefusesIsShownAndTheRatingScreenStays() {
        ActMain main = startMainLoggedIn();
        requestRide(main, "D", "T");
        ActDispatch rides = openRides(main);
        rides.findViewById(R.id.btnHistory).performClick();
        await("the ride in the history", () -> history(rides).getChildCount() == 1);

        history(rides).getChildAt(0).findViewById(R.id.ivRating).performClick();
        ActRating rating = open(rides, ActRating.class);
        ((RatingBar) rating.findViewById(R.id.rtbRating)).setRating(5);
        rating.findViewById(R.id.btnRating).performClick();
        await("the server's reason", () -> dialogTexts().contains("A corrida ainda não terminou"));
        await("the reason to go", () -> dialogTexts().isEmpty());
        assertFalse(rating.isFinishing());
    }

    @Test
    public void aPayPalRideIsPaidThenAskedToBeRated() {
        ActMain main = startMainLoggedIn();
        requestRide(main, "PP", "P", "ZP");
        ActDispatch rides = openRides(main);
        ActPayment payment = openPayment(rides);
        assertTrue(((TextView) payment.findViewById(R.id.txtValor)).getText().toString().matches("R\\$ \\d+,\\d\\d"));

        PaymentActivity.confirmNextPaymentForTest("PAY-7RX12345AB678901C");
        payment.findViewById(R.id.btnConfirmPayment).performClick();
        giveBack(payment, open(payment, PaymentActivity.class));
        await("the payment screen to close", payment::isFinishing);
        giveBack(rides, payment);

        View rate = rides.findViewById(R.id.btnRating);
        await("the rate button", () -> rate.getVisibility() == View.VISIBLE);
    }

    @Test
    public void anUnpaidPayPalAnswerIsShownAndAPriceReviewAskedInstead() {
        ActMain main = startMainLoggedIn();
        requestRide(main, "PP", "P", "ZP");
        ActDispatch rides = openRides(main);
        ActPayment payment = openPayment(rides);

        payment.findViewById(R.id.btnConfirmPayment).performClick();
        giveBack(payment, open(payment, PaymentActivity.class));
        assertTrue(dialogTexts().contains(payment.getString(R.string.lbl_msg_cancel_paypal)));
        await("the message to go", () -> dialogTexts().isEmpty());
        assertFalse(payment.isFinishing());

        payment.findViewById(R.id.btnValueReview).performClick();
        assertTrue(dialogTexts().contains(payment.getString(R.string.lbl_msg_awaiting_review_price)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnButton1).performClick();
        await("the payment screen to close", payment::isFinishing);
        giveBack(rides, payment);
        TextView status = rides.findViewById(R.id.txtStatus);
        await("awaiting review", () -> status.getText().toString().equals(rides.getString(R.string.lbl_awaiting_review)));
    }

    @Test
    public void aPastRideIsListedReopenedAndRequestedAgain() {
        ActMain main = startMainLoggedIn();
        String id = requestRide(main, "D", "P", "Z");
        TaxionServer.postDriverMessage(Integer.parseInt(id), "Obrigado pela corrida!");
        ActDispatch rides = openRides(main);
        rides.findViewById(R.id.btnHistory).performClick();
        await("the ride in the history", () -> history(rides).getChildCount() == 1);
        assertTrue(visibleTexts(history(rides)).contains("Rua Augusta, 1500"));
        await("no ride in progress", () -> dialogTexts().contains("Nenhuma corrida em andamento"));
        await("the notice to go", () -> dialogTexts().isEmpty());
        assertFalse(rides.isFinishing());

        rowMenu(rides, "Reabrir");
        TextView status = rides.findViewById(R.id.txtStatus);
        await("the ride's details", () -> status.getText().toString().equals(rides.getString(R.string.lbl_terminate)));
        assertFalse(((TextView) rides.findViewById(R.id.txtCooperado)).getText().toString().isEmpty());

        rides.findViewById(R.id.btnHistory).performClick();
        rowMenu(rides, "Enviar mensagem");
        ActMessage chat = open(rides, ActMessage.class);
        assertTrue(visibleTexts(chat.getWindow().getDecorView()).contains("Obrigado pela corrida!"));
        chat.findViewById(R.id.imgBack).performClick();
        giveBack(rides, chat);

        rowMenu(rides, "Visualizar pedido");
        assertTrue(rides.isFinishing());
        giveBack(main, rides);
        ActSolicitation request = open(main, ActSolicitation.class);
        assertEquals("Av. Paulista", ((EditText) request.findViewById(R.id.txtAddress)).getText().toString());
        assertEquals("Rua Augusta, 1500", ((TextView) request.findViewById(R.id.txtDestination)).getText().toString());
    }

    @Test
    public void aRideIsRemovedFromTheHistoryOnlyOnceItIsOver() {
        ActMain main = startMainLoggedIn();
        String first = requestRide(main, "D", "T");
        ActDispatch rides = openRides(main);
        rides.findViewById(R.id.btnHistory).performClick();
        await("the ride in the history", () -> history(rides).getChildCount() == 1);

        rowMenu(rides, "Remover");
        await("the refusal", () -> dialogTexts().contains("Corrida em andamento"));
        await("the refusal to go", () -> dialogTexts().isEmpty());
        assertEquals(1, history(rides).getCount());

        TaxionServer.setRideStatus(Integer.parseInt(first), "Z");
        String next = requestRide(main, "D");
        rowMenu(rides, "Remover");
        await("the ride removed", () -> history(rides).getCount() == 1 && row(rides, 0).getCorridaId().equals(next));
        assertNull(localRide(first));
    }

    // ------------------------------------------------------------------ helpers

    /** A ride requested as ActSolicitation requests it (CtrDispatch.getTaxiPost from the main screen's pickup), then put in that status by the centre. */
    private static String requestRide(ActMain main, String payment, String... statuses) {
        await("the pickup address", () -> App.getAddress() != null && App.getAddress().getAddress() != null);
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
        dis.setDestiny(new ClsDestiny("Rua Augusta, 1500", "-23,554870", "-46,656610"));
        dis.setPayment(payment);
        String now = ClsUtil.convertDateTimeToString(new Date(), "dd/MM/yyyy HH:mm:ss");
        dis.setDatePrev(now);
        dis.setqTRSolic(now);
        dis.setLat(String.valueOf(ClsUtil.limitedNumber(address.getLat(), 6)).replace(".", ","));
        dis.setLng(String.valueOf(ClsUtil.limitedNumber(address.getLng(), 6)).replace(".", ","));
        dis.setCompanyID("");
        dis.setToken(App.getAppStatus().getCrypto().getTokenSalt());
        dis.setPromotionalCode("");
        dis.setSoffType(0);
        String[] id = new String[1];
        CtrDispatch ctr = new CtrDispatch(main);
        ctr.addListener((IneDispatch) Proxy.newProxyInstance(IneDispatch.class.getClassLoader(), new Class<?>[]{IneDispatch.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onGetTaxiPost"))
                        id[0] = (String) args[0];
                    return null;
                }));
        ctr.getTaxiPost(0, dis, false);
        await("the ride", () -> id[0] != null);
        for (String status : statuses)
            assertTrue(TaxionServer.setRideStatus(Integer.parseInt(id[0]), status));
        return id[0];
    }

    /** The rides screen from the side menu; Android's part: the polling service (SerDispatch) it starts and binds. */
    private static ActDispatch openRides(ActMain main) {
        Application app = RuntimeEnvironment.getApplication();
        polling = Robolectric.buildService(SerDispatch.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SerDispatch.class), polling.get().onBind(null));
        main.findViewById(R.id.btnDispatch).performClick();
        await("the rides screen", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ActDispatch rides = open(main, ActDispatch.class);
        Intent start = shadowOf(app).getNextStartedService();
        shadowOf(app).clearStartedServices(); // the binding, which Robolectric records as a start too
        polling.withIntent(start).startCommand(0, 1);
        return rides;
    }

    /** The activity host started for a result, opened with its intent. */
    private static <T extends Activity> T open(Activity host, Class<T> cls) {
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started.intent).setup().get();
    }

    /** Hands the result of a finished activity back to the host that started it. */
    private static void giveBack(Activity host, Activity finished) {
        shadowOf(host).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The payment screen as the ride screen opens it, from its pay button. */
    private static ActPayment openPayment(ActDispatch rides) {
        View pay = rides.findViewById(R.id.btnConfirmPayment);
        await("the pay button", () -> pay.getVisibility() == View.VISIBLE);
        pay.performClick();
        return open(rides, ActPayment.class);
    }

    /** Chooses that item of the first history row's menu. */
    private static void rowMenu(ActDispatch rides, String item) {
        await("the history row", () -> history(rides).getChildCount() > 0);
        history(rides).getChildAt(0).findViewById(R.id.btnMenu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(rides.getResources().getStringArray(R.array.menu_History)).indexOf(item));
    }

    private static ClsHistory row(ActDispatch rides, int position) {
        return (ClsHistory) history(rides).getItemAtPosition(position);
    }

    private static ListView history(ActDispatch rides) {
        return rides.findViewById(R.id.lvHistory);
    }

    /** The ride as the phone's Ride table holds it. */
    private static ClsRide localRide(String id) {
        ClsDispatchAdapter table = new ClsDispatchAdapter(RuntimeEnvironment.getApplication());
        table.open();
        ClsRide ride = table.getRide(id);
        table.close();
        return ride;
    }

    /** waitFor, with the clock running and the started polling service given its start commands as Android would. */
    private static void await(String what, BooleanSupplier done) {
        waitFor(what, () -> {
            Application app = RuntimeEnvironment.getApplication();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null)
                if (started.getComponent().getClassName().equals(SerDispatch.class.getName()) && polling != null)
                    polling.withIntent(started).startCommand(0, 1);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return done.getAsBoolean();
        });
    }
}
