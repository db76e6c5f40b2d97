/*
 * Tests the end of a ride: each test logs in, creates a ride on the TaxionServer test server with
 * rideInStatus, and moves it through server statuses. The rides screen is then opened, and the
 * ride is rated, paid, reopened, written about or removed. Sub-screens are built from the intent
 * their parent started and handed back with giveBack, so their results reach the parent.
 * History-row menus are driven by finding the item's index in a string array, and localRide reads
 * the phone's Ride table directly to check that a removal reached it.
 */
package br.com.telletec.taxion;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.paypal.android.sdk.payments.PaymentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import br.com.telletec.taxion.dao.ClsDispatchAdapter;
import br.com.telletec.taxion.model.ClsDestiny;
import br.com.telletec.taxion.model.ClsHistory;
import br.com.telletec.taxion.model.ClsRide;
import br.com.telletec.taxion.ui.ActDispatch;
import br.com.telletec.taxion.ui.ActMain;
import br.com.telletec.taxion.ui.ActMessage;
import br.com.telletec.taxion.ui.ActPayment;
import br.com.telletec.taxion.ui.ActRating;
import br.com.telletec.taxion.ui.ActSolicitation;
import taxion.server.TaxionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The end of a ride: rating it (ActRating), paying it (ActPayment) and the rides history (ActDispatch). */
public class RideEndTest extends AppTestCase {

    @Test
    public void aFinishedRideIsRatedFromTheRideScreen() {
        ActMain main = startMainLoggedIn();
        // Payment "D", then statuses "P" and "ZA" in that order.
        rideInStatus(main, "D", "P", "ZA");
        ActDispatch rides = openRides(main);
        View rate = rides.findViewById(R.id.btnRating);
        // The rate button appears only once the screen has picked up the ride's status, so it is
        // awaited rather than read at once.
        await("the rate button", () -> rate.getVisibility() == View.VISIBLE);

        rate.performClick();
        ActRating rating = open(rides, ActRating.class);
        ((RatingBar) rating.findViewById(R.id.rtbRating)).setRating(4);
        ((EditText) rating.findViewById(R.id.txtObs)).setText("Motorista educado");
        rating.findViewById(R.id.btnRating).performClick();
        await("thanks", () -> dialogTexts().contains(rating.getString(R.string.lbl_tank_you_rating)));
        await("the rating screen to close", rating::isFinishing);
        // The rating screen must close with RESULT_OK; giveBack then delivers that result, after
        // which the first history row carries rating 4.
        assertEquals(Activity.RESULT_OK, shadowOf(rating).getResultCode());
        giveBack(rides, rating);

        await("the rating in the history", () -> row(rides, 0).getRating() == 4);
    }

    @Test
    public void aRatingTheServerRefusesIsShownAndTheRatingScreenStays() {
        ActMain main = startMainLoggedIn();
        // With only status "T", the server refuses the rating and gives its reason as text.
        rideInStatus(main, "D", "T");
        ActDispatch rides = openRides(main);
        rides.findViewById(R.id.btnHistory).performClick();
        await("the ride in the history", () -> history(rides).getChildCount() == 1);

        history(rides).getChildAt(0).findViewById(R.id.ivRating).performClick();
        ActRating rating = open(rides, ActRating.class);
        ((RatingBar) rating.findViewById(R.id.rtbRating)).setRating(5);
        rating.findViewById(R.id.btnRating).performClick();
        await("the server's reason", () -> dialogTexts().contains("A corrida ainda não terminou"));
        // The refusal dialog goes away by itself, and the rating screen stays open so the rating
        // can be sent again.
        await("the reason to go", () -> dialogTexts().isEmpty());
        assertFalse(rating.isFinishing());
    }

    @Test
    public void aPayPalRideIsPaidThenAskedToBeRated() {
        ActMain main = startMainLoggedIn();
        rideInStatus(main, "PP", "P", "ZP");
        ActDispatch rides = openRides(main);
        ActPayment payment = openPayment(rides);
        // Only the shape of the value is checked: "R$ ", digits, a comma and two decimals.
        assertTrue(text(payment, R.id.txtValor).matches("R\\$ \\d+,\\d\\d"));

        // Sets up the next PaymentActivity answer as a confirmed payment with this id; the next
        // test leaves it out and gets the unpaid answer.
        PaymentActivity.confirmNextPaymentForTest("PAY-7RX12345AB678901C");
        payment.findViewById(R.id.btnConfirmPayment).performClick();
        // The PayPal screen is built from the intent the payment screen started and handed
        // straight back, so its answer reaches the payment screen.
        giveBack(payment, open(payment, PaymentActivity.class));
        await("the payment screen to close", payment::isFinishing);
        giveBack(rides, payment);

        View rate = rides.findViewById(R.id.btnRating);
        await("the rate button", () -> rate.getVisibility() == View.VISIBLE);
    }

    @Test
    public void anUnpaidPayPalAnswerIsShownAndAPriceReviewAskedInstead() {
        ActMain main = startMainLoggedIn();
        rideInStatus(main, "PP", "P", "ZP");
        ActDispatch rides = openRides(main);
        ActPayment payment = openPayment(rides);

        payment.findViewById(R.id.btnConfirmPayment).performClick();
        giveBack(payment, open(payment, PaymentActivity.class));
        // The unpaid answer shows lbl_msg_cancel_paypal, which clears by itself while the payment
        // screen stays open.
        assertTrue(dialogTexts().contains(payment.getString(R.string.lbl_msg_cancel_paypal)));
        await("the message to go", () -> dialogTexts().isEmpty());
        assertFalse(payment.isFinishing());

        payment.findViewById(R.id.btnValueReview).performClick();
        assertTrue(dialogTexts().contains(payment.getString(R.string.lbl_msg_awaiting_review_price)));
        // Agreeing to the price review closes the payment screen; handed back, it leaves the ride
        // screen showing lbl_awaiting_review.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnButton1).performClick();
        await("the payment screen to close", payment::isFinishing);
        giveBack(rides, payment);
        TextView status = rides.findViewById(R.id.txtStatus);
        await("awaiting review", () -> status.getText().toString().equals(rides.getString(R.string.lbl_awaiting_review)));
    }

    @Test
    public void aPastRideIsListedReopenedAndRequestedAgain() {
        ActMain main = startMainLoggedIn();
        String id = rideInStatus(main, "D", "P", "Z");
        // The driver's message is posted before the rides screen opens, so the chat later shows
        // it.
        TaxionServer.postDriverMessage(Integer.parseInt(id), "Obrigado pela corrida!");
        ActDispatch rides = openRides(main);
        rides.findViewById(R.id.btnHistory).performClick();
        await("the ride in the history", () -> history(rides).getChildCount() == 1);
        assertTrue(visibleTexts(history(rides)).contains("Rua Augusta, 1500"));
        // With the only ride already over, the screen shows the no-ride notice, which clears by
        // itself without closing the screen.
        await("no ride in progress", () -> dialogTexts().contains("Nenhuma corrida em andamento"));
        await("the notice to go", () -> dialogTexts().isEmpty());
        assertFalse(rides.isFinishing());

        rowMenu(rides, "Reabrir");
        TextView status = rides.findViewById(R.id.txtStatus);
        // Reopening loads that ride's details: status lbl_terminate and a non-empty driver field.
        await("the ride's details", () -> status.getText().toString().equals(rides.getString(R.string.lbl_terminate)));
        assertFalse(text(rides, R.id.txtCooperado).isEmpty());

        rides.findViewById(R.id.btnHistory).performClick();
        rowMenu(rides, "Enviar mensagem");
        ActMessage chat = open(rides, ActMessage.class);
        assertTrue(visibleTexts(chat.getWindow().getDecorView()).contains("Obrigado pela corrida!"));
        chat.findViewById(R.id.imgBack).performClick();
        giveBack(rides, chat);

        // This item finishes the ride screen; the main screen then starts the request form with
        // the old ride's street and destination.
        rowMenu(rides, "Visualizar pedido");
        assertTrue(rides.isFinishing());
        giveBack(main, rides);
        ActSolicitation request = open(main, ActSolicitation.class);
        assertEquals("Av. Paulista", text(request, R.id.txtAddress));
        assertEquals("Rua Augusta, 1500", text(request, R.id.txtDestination));
    }

    @Test
    public void aRideIsRemovedFromTheHistoryOnlyOnceItIsOver() {
        ActMain main = startMainLoggedIn();
        String first = rideInStatus(main, "D", "T");
        ActDispatch rides = openRides(main);
        rides.findViewById(R.id.btnHistory).performClick();
        await("the ride in the history", () -> history(rides).getChildCount() == 1);

        // Removal is refused while the ride is in status "T", and the row stays.
        rowMenu(rides, "Remover");
        await("the refusal", () -> dialogTexts().contains("Corrida em andamento"));
        await("the refusal to go", () -> dialogTexts().isEmpty());
        assertEquals(1, history(rides).getCount());

        // After status "Z" a newer ride is posted, so once the old one is removed, the only row
        // left must be the newer ride.
        TaxionServer.setRideStatus(Integer.parseInt(first), "Z");
        String next = rideInStatus(main, "D");
        rowMenu(rides, "Remover");
        await("the ride removed", () -> history(rides).getCount() == 1 && row(rides, 0).getCorridaId().equals(next));
        // The removal also reaches the phone's Ride table: localRide finds nothing for the old id.
        assertNull(localRide(first));
    }

    @Test
    public void aReopenedRideRemovedFromItsMenuGivesWayToTheNextRide() {
        ActMain main = startMainLoggedIn();
        rideInStatus(main, "D", "P", "Z");
        long later = System.currentTimeMillis() + 1000; // the same request in the same second is taken as a repeat
        waitFor("the next second", () -> System.currentTimeMillis() > later);
        rideInStatus(main, "D", "P", "Z");
        ActDispatch rides = openRides(main);
        rides.findViewById(R.id.btnHistory).performClick();
        await("both rides in the history", () -> history(rides).getCount() == 2);
        await("no ride in progress", () -> dialogTexts().contains("Nenhuma corrida em andamento"));
        await("the notice to go", () -> dialogTexts().isEmpty());

        rowMenu(rides, "Reabrir");
        TextView status = rides.findViewById(R.id.txtStatus);
        await("the ride's details", () -> status.getText().toString().equals(rides.getString(R.string.lbl_terminate)));
        String removed = text(rides, R.id.txtOs);
        // This time removal goes through the reopened ride's own menu, matched in menu_History_2;
        // the screen then moves to the other ride's details, and the history keeps one row.
        rides.findViewById(R.id.lytBtnMenu).findViewById(R.id.btnMenu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(rides.getResources().getStringArray(R.array.menu_History_2)).indexOf("Remover"));
        await("the other ride's details", () -> !text(rides, R.id.txtOs).isEmpty() && !text(rides, R.id.txtOs).equals(removed));
        await("the removed ride gone from the history", () -> history(rides).getCount() == 1);
    }

    // ------------------------------------------------------------------ helpers

    /** A ride requested as ActSolicitation requests it, then put in those statuses by the centre. */
    private static String rideInStatus(ActMain main, String payment, String... statuses) {
        // Every ride here goes to the same destination, given by address and comma-decimal
        // latitude and longitude strings.
        String id = postRide(main, payment, new ClsDestiny("Rua Augusta, 1500", "-23,554870", "-46,656610"));
        for (String status : statuses)
            assertTrue(TaxionServer.setRideStatus(Integer.parseInt(id), status));
        return id;
    }

    /** The payment screen as the ride screen opens it, from its pay button. */
    private static ActPayment openPayment(ActDispatch rides) {
        View pay = rides.findViewById(R.id.btnConfirmPayment);
        // The pay button shows only once the screen knows the ride's status, so it is awaited
        // before the tap.
        await("the pay button", () -> pay.getVisibility() == View.VISIBLE);
        pay.performClick();
        return open(rides, ActPayment.class);
    }

    /** Chooses that item of the first history row's menu. */
    private static void rowMenu(ActDispatch rides, String item) {
        await("the history row", () -> history(rides).getChildCount() > 0);
        history(rides).getChildAt(0).findViewById(R.id.btnMenu).performClick();
        // Always the first row; the dialog's item is taken by its position in menu_History, so the
        // menu must list items in that array's order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(rides.getResources().getStringArray(R.array.menu_History)).indexOf(item));
    }

    private static ClsHistory row(ActDispatch rides, int position) {
        // Rows are read from the adapter as ClsHistory, so their rating and ride id can be
        // checked.
        return (ClsHistory) history(rides).getItemAtPosition(position);
    }

    private static ListView history(ActDispatch rides) {
        return rides.findViewById(R.id.lvHistory);
    }

    /** The ride as the phone's Ride table holds it. */
    private static ClsRide localRide(String id) {
        ClsDispatchAdapter table = new ClsDispatchAdapter(RuntimeEnvironment.getApplication());
        // The table is opened before getRide and closed after it; the result is null when the ride
        // is not stored.
        table.open();
        ClsRide ride = table.getRide(id);
        table.close();
        return ride;
    }
}
