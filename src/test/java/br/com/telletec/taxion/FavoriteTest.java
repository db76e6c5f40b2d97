/*
 * Exercises the favourite-places flow of the main screen under Robolectric: saving the resolved
 * pickup as a named favourite, rejecting an unnamed or mismatched entry, listing and deleting
 * synced favourites, and picking one to start a ride request. Each test seeds state through
 * TaxionServer or the address editor, drives views by id, and uses waitFor to wait for
 * asynchronous results before asserting. Screens started for a result are built by hand from the
 * intent ActMain recorded, and their result is fed back with returnResult, so openFavorites must
 * run before returnResult for the same list screen. localFavorites re-reads the phone-side table
 * on each call, so polled conditions see newly written rows.
 */
package br.com.telletec.taxion;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import br.com.telletec.taxion.dao.ClsConfigAdapter;
import br.com.telletec.taxion.dao.ClsFavoriteAdapter;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsFavorite;
import br.com.telletec.taxion.ui.ActFavorite;
import br.com.telletec.taxion.ui.ActMain;
import br.com.telletec.taxion.ui.ActSolicitation;
import br.com.telletec.taxion.ui.App;
import taxion.server.TaxionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FavoriteTest extends AppTestCase {

    /**
     * The one account every test here uses: startWithServerFavorites stores it, and server
     * favourites are read and seeded under it.
     */
    private static final String EMAIL = "maria@example.com";

    @Test
    public void aPlaceAddedFromTheMapIsStoredAndSentToTheServer() {
        // Returns with the address editor open and the pickup already resolved near Paulista,
        // which the stored favourite's address is later checked against.
        ActMain main = openAddressEditor();
        ((EditText) main.findViewById(R.id.txtBoxNameFavorite)).setText("Casa");
        // With a name typed, the star asks a yes/no question (msg_main_4), and btnButton1 on the
        // latest dialog confirms it.
        main.findViewById(R.id.ivFavorite).performClick();
        waitFor("add question", () -> dialogTexts().contains(main.getString(R.string.msg_main_4)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnButton1).performClick();
        ImageView star = main.findViewById(R.id.ivFavorite);
        // getCreatedFromResId tells which resource the star's drawable was built from, so this
        // checks that it switched to the filled ic_favorite.
        assertEquals(R.drawable.ic_favorite, shadowOf(star.getDrawable()).getCreatedFromResId());

        // The upload is asynchronous, so the server list is polled until it holds exactly this one
        // name.
        waitFor("favourite on the server", () -> TaxionServer.favorites(EMAIL).equals(Collections.singletonList("Casa")));
        // The test waits for favoriteId to become non-zero, which marks that the server's id has
        // been written into the local row.
        waitFor("server id in the Favorite table", () -> localFavorites().get(0).getFavoriteId() != 0);
        ClsFavorite fav = localFavorites().get(0);
        assertEquals("Casa", fav.getName());
        assertTrue(fav.getAddress().contains("Paulista"));
        assertEquals(1, fav.getActive());
        // A completed sync also leaves a favourite sync date in the configuration table.
        assertNotNull(new ClsConfigAdapter(main).getDateSyncFavorite());
    }

    @Test
    public void aPlaceWithNoNameOrAnotherStreetIsNotAdded() {
        ActMain main = openAddressEditor();
        // With the name box still empty, the click shows msg_main_5 instead of the add question.
        main.findViewById(R.id.ivFavorite).performClick();
        waitFor("name message", () -> dialogTexts().contains(main.getString(R.string.msg_main_5)));

        ((EditText) main.findViewById(R.id.txtBoxNameFavorite)).setText("Casa");
        ((EditText) main.findViewById(R.id.txtBoxAddress)).setText("Rua Augusta");
        // The name is now filled, but the street typed into the editor differs from the resolved
        // pickup, and this click shows msg_main_7.
        main.findViewById(R.id.ivFavorite).performClick();
        waitFor("street message", () -> dialogTexts().contains(main.getString(R.string.msg_main_7)));
        // Neither rejected attempt writes a row to the local Favorite table.
        assertEquals(0, localFavorites().size());
    }

    @Test
    public void theListShowsTheSyncedPlacesAndADeletedOneIsRemovedOnTheServer() {
        // Places come in triples of title, street and number; both favourites are on the server
        // before launch and reach the phone after the start-up login.
        ActMain main = startWithServerFavorites("Trabalho", "Avenida Brigadeiro Faria Lima", "1500",
                "Casa", "Rua Augusta", "200");
        waitFor("favourites downloaded", () -> localFavorites().size() == 2);

        ActFavorite list = openFavorites(main);
        ListView lv = list.findViewById(R.id.lvFavorite);
        // The list shows Casa before Trabalho, the reverse of the order they were seeded in, so
        // row indexes below rely on this order.
        assertEquals(Arrays.asList("Casa", "Trabalho"), rowNames(lv));
        // Row 1 is Trabalho, and its star removes it from the list.
        lv.getChildAt(1).findViewById(R.id.ivFavorite).performClick();
        list.findViewById(R.id.imgBack).performClick();
        // The server delete is awaited only after the list's result has been handed back to
        // ActMain.
        returnResult(main, list);

        waitFor("deleted on the server", () -> TaxionServer.favorites(EMAIL).equals(Collections.singletonList("Casa")));
        waitFor("deleted on the phone", () -> localFavorites().size() == 1);
        assertEquals("Casa", localFavorites().get(0).getName());
    }

    @Test
    public void aPlaceChosenInTheListOpensTheRequestForm() {
        ActMain main = startWithServerFavorites("Casa", "Rua Augusta", "200");
        waitFor("favourite downloaded", () -> localFavorites().size() == 1);

        ActFavorite list = openFavorites(main);
        ListView lv = list.findViewById(R.id.lvFavorite);
        // lytButton picks the row; idling the looper runs its posted work so the list has finished
        // before returnResult asserts isFinishing.
        lv.getChildAt(0).findViewById(R.id.lytButton).performClick();
        ShadowLooper.idleMainLooper();
        returnResult(main, list);

        // After receiving the pick, ActMain starts ActSolicitation for a result; the form is built
        // from that intent and shows the street, number and neighbourhood seeded for the place.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ActSolicitation.class.getName(), request.getComponent().getClassName());
        ActSolicitation form = Robolectric.buildActivity(ActSolicitation.class, request).setup().get();
        assertEquals("Rua Augusta", text(form, R.id.txtAddress));
        assertEquals("200", text(form, R.id.txtNumber));
        assertEquals("Consolação", text(form, R.id.txtNeighborhood));
    }

    /**
     * Logs in, waits for the pickup to resolve, then opens the editor with imgEdit; idling the
     * looper applies the editor's posted changes before the caller types into it.
     */
    private ActMain openAddressEditor() {
        ActMain main = startMainLoggedIn();
        TextView address = main.findViewById(R.id.txtAddress);
        waitFor("pickup address", () -> address.getText().toString().contains("Paulista"));
        main.findViewById(R.id.imgEdit).performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The stored user, with favourites (title, street, number, ...) already on the server, logged in on launch. */
    private static ActMain startWithServerFavorites(String... places) {
        storeUser("Maria Silva", EMAIL, "11987654321", "segredo1");
        // Walks places three at a time, so its length must be a multiple of 3 or places[i + 2]
        // throws; every triple gets the same neighbourhood, city, state and coordinates.
        for (int i = 0; i < places.length; i += 3) {
            TaxionServer.addFavorite(EMAIL, places[i], places[i + 1], places[i + 2], "", "", "Consolação",
                    "São Paulo", "SP", "-23.5535", "-46.6620");
        }
        ActMain main = startMain();
        // Returns only once the automatic login is authorized, so the caller's waits start from a
        // logged-in session.
        waitFor("silent login", () -> App.getAppStatus().getStatusAuthorizationLogin()
                == ClsAppStatus.typeStatusAuthorization.AUTHORIZED);
        return main;
    }

    /**
     * btnFavorite makes ActMain start ActFavorite for a result; Robolectric only records that
     * intent, so the screen is built and set up here, with a further idle so its rows are laid out
     * before callers read the ListView's children.
     */
    private static ActFavorite openFavorites(ActMain main) {
        main.findViewById(R.id.btnFavorite).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActFavorite list = Robolectric.buildActivity(ActFavorite.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return list;
    }

    /**
     * Requires the screen to have finished, then delivers its result code and data to ActMain as
     * the system would; the request intent only names the screen's class.
     */
    private static void returnResult(ActMain main, Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(main).receiveResult(new Intent(main, screen.getClass()), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /**
     * Reads only the rows laid out as ListView children, which is what is on screen rather than
     * the adapter's whole data.
     */
    private static List<String> rowNames(ListView lv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            names.add(((TextView) lv.getChildAt(i).findViewById(R.id.txtName)).getText().toString());
        }
        return names;
    }

    /**
     * A new adapter per call, so each read goes back to the database.
     */
    private static ArrayList<ClsFavorite> localFavorites() {
        return new ClsFavoriteAdapter(RuntimeEnvironment.getApplication()).getFavorite();
    }
}
