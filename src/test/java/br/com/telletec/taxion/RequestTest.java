/*
 * Drives the taxi request flow under Robolectric and checks both what the request form shows and
 * what the TaxionServer test server stores for the new ride. Most tests log in, wait for the main
 * screen's pickup address, then open the request form from the plain call button or the discount
 * button. Screens started for a result (date picker, company search, ride screen) are built by
 * hand from the intent their parent started. Each is handed back with giveBack, so its answer
 * reaches the form in the order a user would produce it. One test calls CtrGMaps directly to see
 * how a destination with no route is reported.
 */
package br.com.telletec.taxion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import br.com.telletec.taxion.control.CtrGMaps;
import br.com.telletec.taxion.dao.ClsDispatchAdapter;
import br.com.telletec.taxion.model.ClsDestiny;
import br.com.telletec.taxion.model.ClsFormaPGTO;
import br.com.telletec.taxion.model.IneGMaps;
import br.com.telletec.taxion.ui.ActDateTimePicker;
import br.com.telletec.taxion.ui.ActDispatch;
import br.com.telletec.taxion.ui.ActMain;
import br.com.telletec.taxion.ui.ActSearchBusiness;
import br.com.telletec.taxion.ui.ActSolicitation;
import br.com.telletec.taxion.util.ClsCustomAutoCompleteTextView;
import taxion.server.TaxionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13: request a taxi from ActMain's pickup through ActSolicitation, up to ActDispatch on the new ride. */
public class RequestTest extends AppTestCase {

    @Test
    public void aRideWithDestinationFareScheduleAndCompanyIsSentAndFollowed() {
        ActMain main = startMainLoggedIn();
        // The form is opened only after the pickup text appears, because the form's number field
        // is checked against it: "1578" is the number part of "Av. Paulista, 1578", and the server
        // later stores street and number apart.
        waitFor("pickup", () -> text(main, R.id.txtAddress).equals("Av. Paulista, 1578"));
        ActSolicitation sol = openSolicitation(main, R.id.btnCallTaxi);
        assertEquals("1578", text(sol, R.id.txtNumber));
        type(sol, R.id.txtComplement, "Apto 12");
        type(sol, R.id.txtReference, "Portaria azul");
        // Advancing reveals the rest of the form; neighbourhood and passenger are then expected
        // already filled, with nothing typed into them.
        sol.findViewById(R.id.txtAdvance).performClick();
        assertEquals("Bela Vista", text(sol, R.id.txtNeighborhood));
        assertEquals("Maria Silva", text(sol, R.id.txtPassenger));

        // Picking a suggestion, not just typing, is what sets the destination that the fare
        // estimate and the stored sDestiny come from.
        pickDestination(sol, "Shopping Iguatemi");
        // 4.72 km by road (4.50 + 4.72 x 2.75 from the login's fare parameters)
        waitFor("fare estimate", () -> sol.findViewById(R.id.txtValueEstimated).getVisibility() == View.VISIBLE);
        // Traced: 4.72 x 2.75 = 12.98, plus 4.50 gives 17.48, shown with a comma as the decimal
        // mark; the same 4.72 km appears to one decimal as "4,7 km".
        assertEquals("R$ 17,48", text(sol, R.id.txtValueEstimated));
        assertEquals("4,7 km", text(sol, R.id.txtDistance));

        sol.findViewById(R.id.txtScheduled).performClick();
        // The picker is taken from the intent the form started; choosing today and confirming
        // leaves the form on "IMEDIATO", and the ride is later stored with prog "N".
        Activity picker = open(sol, ActDateTimePicker.class);
        picker.findViewById(R.id.btnToday).performClick();
        picker.findViewById(R.id.btnOk).performClick();
        giveBack(sol, picker);
        assertEquals("IMEDIATO", text(sol, R.id.txtScheduled));

        sol.findViewById(R.id.txtFormaPGTO).performClick();
        // Voucher is chosen by its label in the payment menu; on the server it becomes sPayment
        // "V".
        choose(ShadowAlertDialog.getLatestAlertDialog(), "Voucher");
        assertEquals("Voucher", text(sol, R.id.txtFormaPGTO));
        sol.findViewById(R.id.imgSearch).performClick();
        Activity search = open(sol, ActSearchBusiness.class);
        type(search, R.id.txtSearch, "Hospital");
        search.findViewById(R.id.imgSearch).performClick();
        ListView list = search.findViewById(R.id.lvBusiness);
        // The search must find exactly one company; tapping row 0 and handing the search screen
        // back fills both the code and the name label.
        waitFor("companies found", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        giveBack(sol, search);
        assertEquals("300", text(sol, R.id.txtCode));
        assertEquals("Hospital Bela Vista", text(sol, R.id.lblCodeName));

        // The "corridaId" extra of the ride screen's intent is the server's ride id, used to read
        // the ride back; confirming also finishes the form.
        Intent next = confirm(sol);
        String rideId = next.getStringExtra("corridaId");
        assertTrue(sol.isFinishing());

        Map<String, Object> ride = TaxionServer.ride(Integer.parseInt(rideId));
        assertNotNull(ride);
        assertEquals("Av. Paulista", ride.get("sAddress"));
        assertEquals("1578", ride.get("sAddress_Number"));
        assertEquals("Apto 12", ride.get("sAddress_Complement"));
        assertEquals("Portaria azul", ride.get("sAddress_Reference"));
        assertEquals("Maria Silva", ride.get("sPassenger"));
        assertEquals("11987654321", ride.get("sCellphone"));
        assertEquals("V", ride.get("sPayment"));
        assertEquals("300", ride.get("sCompanyID"));
        assertEquals("N", ride.get("prog"));
        // Only checked to contain the picked place's name, not to equal it.
        assertTrue(String.valueOf(ride.get("sDestiny")).contains("Iguatemi"));

        // The ride screen is set up inside withPolling, and the ride must then show up in the
        // phone's own Ride table, read through ClsDispatchAdapter.existsRide.
        withPolling(() -> Robolectric.buildActivity(ActDispatch.class, next).setup().get());
        waitFor("the ride in the Ride table", () -> inRideTable(rideId));
    }

    @Test
    public void aSecondRequestFromTheSamePickupGoesWithTheDiscountAndATypedCompanyCode() {
        ActMain main = startMainLoggedIn();
        waitFor("pickup", () -> text(main, R.id.txtAddress).equals("Av. Paulista, 1578"));
        String firstRide = requestRide(main).getStringExtra("corridaId");
        // The first ride is put in status "C" on the server before the second request is made from
        // the same pickup.
        TaxionServer.setRideStatus(Integer.parseInt(firstRide), "C");

        ActSolicitation sol = openSolicitation(main, R.id.btnCallDesconto);
        sol.findViewById(R.id.txtFormaPGTO).performClick();
        choose(ShadowAlertDialog.getLatestAlertDialog(), "Voucher");
        type(sol, R.id.txtCode, "100");
        // Focus moves off the code field before the name label is awaited; here the company comes
        // from the typed code, not from the search screen.
        sol.findViewById(R.id.txtReference).requestFocus();
        waitFor("company name", () -> text(sol, R.id.lblCodeName).equals("Telletec Sistemas Ltda"));
        String rideId = confirm(sol).getStringExtra("corridaId");

        Map<String, Object> ride = TaxionServer.ride(Integer.parseInt(rideId));
        // The discount button gives soffType 30, and with no destination picked, sDestiny is
        // stored as the empty string.
        assertEquals("30", String.valueOf(ride.get("soffType")));
        assertEquals("100", ride.get("sCompanyID"));
        assertEquals("1578", ride.get("sAddress_Number"));
        assertEquals("", ride.get("sDestiny"));
    }

    @Test
    public void theRequestIsHeldBackWithoutANumberAShortCellphoneOrAMandatoryDestination() {
        // Set before logging in, so the session the form uses already has it; with it, the third
        // confirm below is expected to stop on the destination message.
        TaxionServer.setMask("SL", "F7D7B918");
        ActMain main = startMainLoggedIn();
        waitFor("pickup", () -> text(main, R.id.txtAddress).equals("Av. Paulista, 1578"));
        ActSolicitation sol = openSolicitation(main, R.id.btnCallTaxi);
        sol.findViewById(R.id.txtAdvance).performClick();

        // Each confirm fixes the field the previous one stopped on, so the next check in order is
        // the one hit: empty number gives message 2, a 7-digit cellphone gives message 3, then the
        // 11-digit cellphone with no destination gives message 4.
        type(sol, R.id.txtNumber, "");
        sol.findViewById(R.id.btnConfirm).performClick();
        assertTrue(dialogTexts().contains(sol.getString(R.string.msg_solicitation_2)));

        type(sol, R.id.txtNumber, "1578");
        type(sol, R.id.txtCellphone, "9876543");
        sol.findViewById(R.id.btnConfirm).performClick();
        assertTrue(dialogTexts().contains(sol.getString(R.string.msg_solicitation_3)));

        type(sol, R.id.txtCellphone, "11987654321");
        sol.findViewById(R.id.btnConfirm).performClick();
        assertTrue(dialogTexts().contains(sol.getString(R.string.msg_solicitation_4)));
    }

    @Test
    public void aDestinationWithNoRouteIsToldAsAFailure() {
        startMain();
        // A one-element array lets the anonymous listener hand its result back to the test body.
        IneGMaps.TypeRespGMaps[] told = new IneGMaps.TypeRespGMaps[1];
        CtrGMaps maps = new CtrGMaps(); // as the request screen asks for the fare estimate of the typed destination
        maps.addListener(new IneGMaps() {
            public void onGeocode(TypeRespGMaps typeResp, LatLng latLng, String address) {
            }

            public void onDirections(TypeRespGMaps typeResp, int id, String distance, String duration, ClsDestiny destiny) {
                told[0] = typeResp;
            }
        });
        // The origin is passed as a "lat,lng" string, and the destination is text that no route
        // can reach; only onDirections records anything, so onGeocode calls are ignored.
        maps.getDirectionsGMaps(0, "-23.5614,-46.6559", "Travessa Xyzwq Inexistente");
        waitFor("the route's answer", () -> told[0] != null);
        assertEquals(IneGMaps.TypeRespGMaps.FAILURE, told[0]);
    }

    @Test
    public void theFullFormStaysFullWhenTurnedBeforeAPaymentMethodIsChosen() {
        TaxionServer.setMask("SL", "F6F7B918"); // a payment method must be chosen: the form starts with none
        ActMain main = startMainLoggedIn();
        waitFor("pickup", () -> text(main, R.id.txtAddress).equals("Av. Paulista, 1578"));
        main.findViewById(R.id.btnCallTaxi).performClick();
        // The ActivityController is kept, not just the activity, so the same form can be recreated
        // below.
        ActivityController<ActSolicitation> form = Robolectric.buildActivity(ActSolicitation.class, startedForResult(main, ActSolicitation.class)).setup();
        assertEquals("", text(form.get(), R.id.txtFormaPGTO));
        form.get().findViewById(R.id.txtAdvance).performClick();
        assertEquals(View.VISIBLE, form.get().findViewById(R.id.lytPassenger).getVisibility());

        // recreate runs the configuration-change path; the passenger section, opened by advancing,
        // must still be visible in the new instance.
        ActSolicitation turned = form.recreate().get();
        assertEquals(View.VISIBLE, turned.findViewById(R.id.lytPassenger).getVisibility());
    }

    /** Confirms the request screen ("Yes") and returns the intent of the ride screen it opens. */
    private static Intent confirm(ActSolicitation sol) {
        // The button first asks with msg_solicitation_1; only its "yes" button starts the ride
        // screen, whose intent is returned.
        sol.findViewById(R.id.btnConfirm).performClick();
        assertTrue(dialogTexts().contains(sol.getString(R.string.msg_solicitation_1)));
        clickDialogButton(sol.getString(R.string.lbl_yes));
        return startedForResult(sol, ActDispatch.class);
    }

    private static boolean inRideTable(String rideId) {
        // Asks ClsDispatchAdapter whether the ride id exists in the phone's Ride table.
        return new ClsDispatchAdapter(RuntimeEnvironment.getApplication()).existsRide(rideId);
    }

    private static ActSolicitation openSolicitation(ActMain main, int button) {
        main.findViewById(button).performClick();
        // Besides setup, the form is also given window focus, which setup alone does not give.
        return Robolectric.buildActivity(ActSolicitation.class, startedForResult(main, ActSolicitation.class))
                .setup().windowFocusChanged(true).get();
    }

    /** Types into the destination and taps the first Places suggestion in the drop-down. */
    private static void pickDestination(ActSolicitation sol, String text) {
        ClsCustomAutoCompleteTextView dest = sol.findViewById(R.id.txtDestination);
        dest.requestFocus();
        dest.setText(text);
        // Under Robolectric the window reports itself GONE, so the widget keeps its filled drop-down hidden: show it
        waitFor("suggestions", () -> dest.getAdapter().getCount() > 0);
        dest.showDropDown();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(popup.getContentView(), ListView.class);
        // If the list has no laid-out children, a row view for position 0 is built from the
        // adapter, so the click has a view to pass.
        View row = list.getChildCount() > 0 ? list.getChildAt(0) : list.getAdapter().getView(0, null, list);
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
    }

    /** Taps that payment method in the menu. */
    private static void choose(AlertDialog menu, String item) {
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched on ClsFormaPGTO.getFormaPgto().toString(), not on the row's shown
            // text.
            if (((ClsFormaPGTO) list.getAdapter().getItem(i)).getFormaPgto().toString().equals(item)) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // A missing method fails the test here instead of leaving the field unchanged.
        throw new AssertionError(item + " not in the menu");
    }

    private static void clickDialogButton(String label) {
        // Searches the latest dialog's whole decor view, so the button is found wherever its
        // layout puts it.
        View root = ShadowAlertDialog.getLatestDialog().getWindow().getDecorView();
        TextView button = findText(root, label);
        assertNotNull(label, button);
        button.performClick();
    }

    private static TextView findText(View v, String label) {
        // An invisible view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A match needs the exact label and a click listener, so a plain text view with the same
        // words is passed over; the first match in depth-first child order wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label) && v.hasOnClickListeners()) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), label);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static <V extends View> V find(View v, Class<V> cls) {
        // Depth-first: the root itself is returned if it has the class; null when nothing in the
        // tree matches.
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void type(Activity a, int id, String text) {
        EditText e = a.findViewById(id);
        // The field is focused before its text is set, as a user's typing would be; the discount
        // test relies on focus then leaving the code field.
        e.requestFocus();
        e.setText(text);
    }
}
