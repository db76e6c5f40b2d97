/*
 * Covers actions from the main screen's menu and the back key: the invite button, rate, the avatar
 * long-press for a Facebook-linked user, and the exit confirmation, checking the screen as well as
 * state on the server and in local storage. A Facebook login is simulated with
 * LoginManager.signInForTest and by building FacebookActivity from the intent ActMain starts, then
 * returning its result. Exit tests run the confirming click through exitCalled, and the server
 * session is queried directly through serverAnswer.
 */
package br.com.telletec.taxion;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.facebook.FacebookActivity;
import com.facebook.login.LoginManager;

import java.util.Arrays;

import br.com.telletec.taxion.dao.ClsConfigAdapter;
import br.com.telletec.taxion.dao.ClsUserAdapter;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsConfig;
import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.ui.ActMain;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.util.ClsCryptoAux;
import br.com.telletec.taxion.util.ClsUtil;
import taxion.server.TaxionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppTestCase {

    @Test
    public void theFacebookInviteCannotShowAndTheUserStaysLoggedIn() {
        ActMain main = startMainLoggedIn();
        main.findViewById(R.id.btnInvite).performClick();
        ShadowLooper.idleMainLooper();
        // The invite starts no activity, and the user stays authorized with the name still in the
        // header.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(ClsAppStatus.typeStatusAuthorization.AUTHORIZED, App.getAppStatus().getStatusAuthorizationLogin());
        assertEquals("Maria Silva", text(main, R.id.txtTitNameUser));
    }

    @Test
    public void rateOpensTheAppInTheStore() {
        ActMain main = startMain();
        main.findViewById(R.id.btnRate).performClick();
        // Rate starts an ACTION_VIEW whose data is the store details page for this app's package
        // name.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(), store.getDataString());
    }

    @Test
    public void aLongPressOnTheAvatarReloadsThePhotoOfAFacebookUserFromFacebook() {
        // The server account carries a Facebook id, which the local user below shares.
        TaxionServer.addUser("Maria Silva", "maria@example.com", "11987654321", "", "fb-1001", "1");
        ClsUser user = new ClsUser();
        user.setName("Maria Silva");
        user.setEmail("maria@example.com");
        user.setFbID("fb-1001");
        // An 8x8 blank bitmap stands as the stored photo, so any photo loaded later yields
        // different bytes.
        user.setPhoto(ClsUtil.convertBitmapToBytes(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // The user adapter is keyed with the configuration's IMEI and initialization values, so
        // users.getUser can read back what saveUser writes.
        ClsUserAdapter users = new ClsUserAdapter(RuntimeEnvironment.getApplication(), new ClsCryptoAux(
                App.getAppStatus().getConf().getImei(), App.getAppStatus().getConf().getInitialization()));
        users.saveUser(user);
        // The next sign-in by LoginManager will return this Facebook account.
        LoginManager.signInForTest("fb-1001", "Maria Silva", "maria@example.com");
        ActMain main = startMain();

        Intent[] signIn = new Intent[1];
        // The assignment inside the condition keeps the first non-null started intent for use
        // below.
        waitFor("Facebook sign-in", () -> (signIn[0] = shadowOf(main).getNextStartedActivity()) != null);
        FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, signIn[0]).setup().get();
        // Hands FacebookActivity's result back to ActMain, which completes the login.
        shadowOf(main).receiveResult(signIn[0], shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        waitFor("Facebook login", () -> App.getAppStatus().getStatusAuthorizationLogin()
                == ClsAppStatus.typeStatusAuthorization.AUTHORIZED);

        assertEquals(View.VISIBLE, main.findViewById(R.id.linePicture).getVisibility());

        // The long press should replace these bytes with the Facebook photo.
        byte[] old = users.getUser().getPhoto();
        main.findViewById(R.id.imgPicture).performLongClick();
        // Waits for non-null bytes that differ from the placeholder's.
        waitFor("the Facebook photo", () -> users.getUser().getPhoto() != null && !Arrays.equals(old, users.getUser().getPhoto()));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, main.findViewById(R.id.linePicture).getVisibility());
    }

    @Test
    public void backAsksBeforeLeavingAndYesSavesThePickupAndExits() {
        ActMain main = startMain();
        TextView address = main.findViewById(R.id.txtAddress);
        waitFor("pickup address", () -> address.getText().toString().contains("Paulista"));
        pressBack(main);
        // The first back press asks msg_exit_app; btnButton2 closes the question and the app
        // stays.
        assertTrue(dialogTexts().contains(main.getString(R.string.msg_exit_app)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnButton2).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        pressBack(main);
        // btnButton1 confirms; exitCalled reports whether the app tried to end the process.
        assertTrue(exitCalled(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnButton1).performClick()));
        // The saved configuration must hold the current pickup's coordinates to within 1e-6.
        ClsConfig saved = new ClsConfigAdapter(main).getConfig();
        assertEquals(App.getAddress().getLat(), saved.getLat(), 1e-6);
        assertEquals(App.getAddress().getLng(), saved.getLng(), 1e-6);
    }

    @Test
    public void exitingEndsTheUsersSessionOnTheServer() {
        ActMain main = startMainLoggedIn();
        String token = App.getAppStatus().getCrypto().getTokenSalt();
        assertEquals(2, lastOSCode(token)); // the session knows the user, who has no ride
        pressBack(main);
        assertTrue(exitCalled(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnButton1).performClick()));
        // After exit, the server answers -1 for the old token.
        waitFor("the session ended", () -> lastOSCode(token) == -1);
    }

    /** The code of the server's getLastOS answer for the session token. */
    private static int lastOSCode(String token) {
        // The answer's "C" field is cast to Integer, so a non-integer answer throws
        // ClassCastException.
        return (Integer) serverAnswer("getLastOS", "{\"sToken\":\"" + token + "\"}", "C");
    }

    private static void pressBack(ActMain main) {
        // Activity's default handling acts on back at key-up after a tracked key-down, so both
        // events are sent.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
