/*
 * Robolectric tests that drive the account screens against TaxionServer: log in by email, phone or
 * the Facebook SDK, sign-up with SMS validation, password recovery, profile edits and log out.
 * Each test starts ActMain through AppTestCase, types into fields and clicks views. It then checks
 * the side menu name, the dialogs shown and the encrypted User row. Robolectric only records
 * started activities, so Screen builds each next activity from the recorded intent and later hands
 * its result back to the host by hand. Steps whose outcome arrives later are polled with await.
 */
package br.com.telletec.taxion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.login.LoginManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.ui.ActCreateAccount;
import br.com.telletec.taxion.ui.ActForgotPassword;
import br.com.telletec.taxion.ui.ActLogin;
import br.com.telletec.taxion.ui.ActMain;
import br.com.telletec.taxion.ui.ActPerfil;
import br.com.telletec.taxion.ui.ActValidation;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.ui.SerSms;
import br.com.telletec.taxion.util.ClsCryptoAux;
import taxion.server.TaxionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs J4 to J10 of jobs.md: log in, Facebook, sign-up and SMS validation, forgotten password, profile, log out. */
public class AccountTest extends AppTestCase {

    private HttpServer gatewayDown;

    @After
    public void signOutOfFacebookAndStopTheGateway() {
        // Clears the signed-in test account so the next test starts with no Facebook user.
        LoginManager.signInForTest(null, null, null);
        if (gatewayDown != null) {
            gatewayDown.stop(0);
        }
    }

    // ------------------------------------------------------------------ J4 log in

    @Test
    public void logInWithEmailAndPasswordFromTheSideMenu() {
        // With "1" as the last addUser argument the login completes directly; the test that uses
        // "0" is sent to ActValidation instead.
        TaxionServer.addUser("Joana Lima", "joana@example.com", "11955554444", "senha123", "", "1");
        ActMain main = startMain();
        Screen<ActLogin> login = openFromMenu(main, ActLogin.class);
        type(login.act, R.id.txtID, "joana@example.com");
        type(login.act, R.id.txtPassword, "senha123");
        click(login.act, R.id.btnLogin);
        // awaitResult waits for ActLogin to finish and delivers its result to ActMain before the
        // side menu is checked.
        login.awaitResult();

        assertEquals("Joana Lima", sideMenuName(main));
        assertEquals("Joana Lima", stored("name"));
        assertEquals("11955554444", stored("cellphone"));
    }

    @Test
    public void loginChecksEmptyFieldsAndAWrongPassword() {
        TaxionServer.addUser("Joana Lima", "joana@example.com", "11955554444", "senha123", "", "1");
        ActMain main = startMain();
        Screen<ActLogin> login = openFromMenu(main, ActLogin.class);
        // Each local check shows its dialog before click returns, so no await is needed: empty
        // fields first, then the missing password.
        click(login.act, R.id.btnLogin);
        assertTrue(dialogTexts().contains(main.getString(R.string.lbl_email_invalid)));
        type(login.act, R.id.txtID, "joana@example.com");
        click(login.act, R.id.btnLogin);
        assertTrue(dialogTexts().contains(main.getString(R.string.lbl_password_invalid)));

        type(login.act, R.id.txtPassword, "senha999");
        click(login.act, R.id.btnLogin);
        // The wrong-password reply comes from the server, so it is awaited. Its dialog offers
        // password recovery, and the first button opens ActForgotPassword with the typed email
        // already filled in.
        await("wrong password", () -> dialogTexts().contains("Senha inválida ou alterada"));
        assertTrue(dialogTexts().contains("Recuperar Senha"));
        tapDialogButton(R.id.btnButton1);
        Screen<ActForgotPassword> forgot = login.next(ActForgotPassword.class);
        assertEquals("joana@example.com", text(forgot.act, R.id.txtEmail));
        assertNull(stored("name"));
    }

    @Test
    public void anAccountNotYetValidatedIsAskedForItsSmsCodeThenLoggedIn() {
        TaxionServer.addUser("Rui Costa", "rui@example.com", "11933332222", "senha123", "", "0");
        ActMain main = startMain();
        Screen<ActLogin> login = openFromMenu(main, ActLogin.class);
        // The ID field takes a phone number as well as an email.
        type(login.act, R.id.txtID, "11933332222");
        type(login.act, R.id.txtPassword, "senha123");
        click(login.act, R.id.btnLogin);
        Screen<ActValidation> validation = login.next(ActValidation.class);
        assertEquals("11933332222", validation.started.intent.getStringExtra("cellphone"));

        // TaxionServer.lastCode returns the code it sent to that number, as the user would read it
        // from the SMS.
        type(validation.act, R.id.txtCode, TaxionServer.lastCode("11933332222"));
        click(validation.act, R.id.btnValidation);
        // Results are handed back innermost first: ActValidation to ActLogin, then ActLogin to
        // ActMain.
        validation.awaitResult();
        login.awaitResult();
        assertEquals("Rui Costa", sideMenuName(main));
    }

    // ------------------------------------------------------------------ J5 Facebook

    @Test
    public void facebookLoginCancelledAtTheSignInScreen() {
        ActMain main = startMain();
        Screen<ActLogin> login = openFromMenu(main, ActLogin.class);
        click(login.act, R.id.btnLoginFacebook);
        // With no account signed in, handing back FacebookActivity's result makes ActLogin show
        // the cancel notice. The notice closes by itself and ActLogin stays open.
        login.next(FacebookActivity.class).handBack();
        await("cancel notice", () -> dialogTexts().contains(main.getString(R.string.lbl_login_facebook_canceled)));
        await("notice closes", () -> dialogTexts().isEmpty());
        assertFalse(login.act.isFinishing());
        assertNull(App.getAppStatus().getUser());
    }

    @Test
    public void facebookLoginWithASignedInAccount() {
        TaxionServer.addUser("Ana Souza", "ana@example.com", "11944443333", "", "fb-1001", "1");
        LoginManager.signInForTest("fb-1001", "Ana Souza", "ana@example.com");
        ActMain main = startMain();
        Screen<ActLogin> login = openFromMenu(main, ActLogin.class);
        click(login.act, R.id.btnLoginFacebook);
        login.next(FacebookActivity.class).handBack();
        login.awaitResult();

        assertEquals("Ana Souza", sideMenuName(main));
        // The Facebook id given to addUser and signInForTest must reach the local User row.
        assertEquals("fb-1001", stored("fbid"));
    }

    @Test
    public void facebookLoginWithoutAnEmailIsRefused() {
        // A signed-in account with a null email must be refused, with no user set.
        LoginManager.signInForTest("fb-1002", "Bia Reis", null);
        ActMain main = startMain();
        Screen<ActLogin> login = openFromMenu(main, ActLogin.class);
        click(login.act, R.id.btnLoginFacebook);
        login.next(FacebookActivity.class).handBack();
        await("refusal", () -> dialogTexts().contains("verifique se seu e-mail já foi autorizado no Facebook"));
        assertNull(App.getAppStatus().getUser());
    }

    @Test
    public void theDeviceKeyStillWorksAfterAParcelOrASerialization() throws Exception {
        // The helper is built from the stored IMEI and initialization value, as stored() does. A
        // copy rebuilt from a Parcel must encrypt the same text to the same output, and a
        // serialized copy must decrypt the original's output.
        ClsCryptoAux crypto = new ClsCryptoAux(App.getAppStatus().getConf().getImei(),
                App.getAppStatus().getConf().getInitialization());
        Parcel parcel = Parcel.obtain();
        crypto.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start.
        parcel.setDataPosition(0);
        ClsCryptoAux parceled = ClsCryptoAux.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(crypto);
        ClsCryptoAux serialized = (ClsCryptoAux) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(crypto.cript("Joana Lima"), parceled.cript("Joana Lima"));
        assertEquals("Joana Lima", serialized.decript(crypto.cript("Joana Lima")));
    }

    // ------------------------------------------------------------------ J6 create an account, J7 SMS code

    @Test
    public void createAnAccount() {
        // Sign-up stops at ActValidation without logging in, so no User row exists yet.
        Screen<ActValidation> validation = signUp(startMain());
        assertEquals("carla@example.com", validation.started.intent.getStringExtra("email"));
        assertEquals("11922221111", validation.started.intent.getStringExtra("cellphone"));
        // Each outbox entry has the form "<number>: <text>"; the first one is the SMS sent by the
        // sign-up.
        assertTrue(TaxionServer.outbox().get(0).startsWith("11922221111: Utilize o codigo "));
        assertNull(stored("name"));
    }

    @Test
    public void createAccountChecksTheFields() {
        ActMain main = startMain();
        Screen<ActCreateAccount> create = openFromMenu(main, ActLogin.class).clickToNext(R.id.btnCreateAccount,
                ActCreateAccount.class);
        // Each click reports only the first field that fails, in order: name, a four-digit
        // cellphone, an email with no dot in its domain, then a three-character password. None of
        // these attempts sends an SMS.
        click(create.act, R.id.btnCreate);
        assertTrue(dialogTexts().contains(main.getString(R.string.lbl_msg_enter_your_name)));
        type(create.act, R.id.txtName, "Carla Dias");
        type(create.act, R.id.txtCellphone, "1192");
        click(create.act, R.id.btnCreate);
        assertTrue(dialogTexts().contains(main.getString(R.string.lbl_cellphone_invalid)));
        type(create.act, R.id.txtCellphone, "11922221111");
        type(create.act, R.id.txtEmail, "carla@example");
        click(create.act, R.id.btnCreate);
        assertTrue(dialogTexts().contains(main.getString(R.string.lbl_email_invalid)));
        type(create.act, R.id.txtEmail, "carla@example.com");
        type(create.act, R.id.txtPassword, "abc");
        click(create.act, R.id.btnCreate);
        assertTrue(dialogTexts().contains(main.getString(R.string.msg_create_account_1)));
        assertTrue(TaxionServer.outbox().isEmpty());
    }

    @Test
    public void validateTheNewAccountWithTheCodeTypedByHand() {
        ActMain main = startMain();
        Screen<ActValidation> validation = signUp(main);
        type(validation.act, R.id.txtCode, TaxionServer.lastCode("11922221111"));
        click(validation.act, R.id.btnValidation);
        finishSignUp(main, validation);
    }

    @Test
    public void aWrongSmsCodeIsRefused() {
        ActMain main = startMain();
        Screen<ActValidation> validation = signUp(main);
        String code = TaxionServer.lastCode("11922221111");
        // Picks a code sure to differ from the real one: "1001" if the server sent "1000",
        // otherwise "1000".
        type(validation.act, R.id.txtCode, code.equals("1000") ? "1001" : "1000");
        click(validation.act, R.id.btnValidation);
        await("refusal", () -> dialogTexts().contains("Código inválido"));
        // Waits for the refusal dialog to close again before checking that ActValidation is still
        // open.
        await("refusal shown", () -> !dialogTexts().contains("Código inválido"));
        assertFalse(validation.act.isFinishing());
    }

    @Test
    public void resendTheSmsCodeAfterTwoMinutes() {
        ActMain main = startMain();
        Screen<ActValidation> validation = signUp(main);
        String first = TaxionServer.lastCode("11922221111");
        // Before the countdown ends, the resend button only shows a warning and sends nothing, as
        // the later outbox size of 2 confirms.
        click(validation.act, R.id.btnSMSForwarding);
        assertTrue(dialogTexts().contains(main.getString(R.string.msg_warning_new_code)));

        waitForTheCountdown(validation.act);
        click(validation.act, R.id.btnSMSForwarding);
        await("resent", () -> dialogTexts().contains(main.getString(R.string.lbl_sms_resent)));
        // The two messages are the sign-up SMS and the resend; only the newer code is typed and
        // accepted.
        assertEquals(2, TaxionServer.outbox().size());
        String second = TaxionServer.lastCode("11922221111");
        assertNotEquals(first, second);
        type(validation.act, R.id.txtCode, second);
        click(validation.act, R.id.btnValidation);
        finishSignUp(main, validation);
    }

    @Test
    public void theSmsCodeIsReadFromTheIncomingSms() {
        ActMain main = startMain();
        Screen<ActValidation> validation = signUp(main);
        List<String> outbox = TaxionServer.outbox();
        // Strips the "<number>: " prefix, leaving the SMS body exactly as sent.
        String text = outbox.get(outbox.size() - 1).substring("11922221111: ".length());

        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        // The PDU is delivered as an incoming-SMS broadcast, and only receivers holding
        // RECEIVE_SMS get it. The receiver has to start SerSms.
        sms.putExtra("pdus", new Object[]{smsDeliverPdu("27182", text)});
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, "android.permission.RECEIVE_SMS");
        Intent[] started = new Intent[1];
        await("SerSms started", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        assertEquals(SerSms.class.getName(), started[0].getComponent().getClassName());
        // Robolectric records started services without running them, so SerSms is created here
        // with the recorded intent and given a start command.
        Robolectric.buildService(SerSms.class, started[0]).create().startCommand(0, 1);
        finishSignUp(main, validation);
        // The code reached ActValidation without being typed: its field is still empty after the
        // sign-up completes.
        assertEquals("", text(validation.act, R.id.txtCode));
        // Looks for the first broadcast SerSms sent with its code action, among all the broadcasts
        // the application recorded.
        Intent code = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(sent -> SerSms.BROADCAST_ACTION_SMS.equals(sent.getAction())).findFirst().get();
        assertEquals(main.getPackageName(), code.getPackage()); // the code goes to this app only
    }

    // ------------------------------------------------------------------ J8 forgot password

    @Test
    public void forgotPasswordSendsANewOneThatLogsIn() {
        TaxionServer.addUser("Joana Lima", "joana@example.com", "11955554444", "senha123", "", "1");
        ActMain main = startMain();
        Screen<ActLogin> login = openFromMenu(main, ActLogin.class);
        type(login.act, R.id.txtID, "joana@example.com");
        // The email typed on ActLogin is carried into ActForgotPassword, so Send needs no typing
        // there.
        Screen<ActForgotPassword> forgot = login.clickToNext(R.id.txtForgotPassword, ActForgotPassword.class);
        click(forgot.act, R.id.btnSend);
        await("new password notice", () -> dialogTexts().contains(main.getString(R.string.msg_create_new_password_1)
                + " joana@example.com"));
        await("forgot-password screen closes", forgot.act::isFinishing);

        // The new password is read from TaxionServer under the email address, as the user would
        // read it from the message.
        type(login.act, R.id.txtPassword, TaxionServer.lastCode("joana@example.com"));
        click(login.act, R.id.btnLogin);
        login.awaitResult();
        assertEquals("Joana Lima", sideMenuName(main));
    }

    @Test
    public void forgotPasswordForAnUnknownEmail() {
        ActMain main = startMain();
        Screen<ActLogin> login = openFromMenu(main, ActLogin.class);
        type(login.act, R.id.txtID, "ninguem@example.com");
        Screen<ActForgotPassword> forgot = login.clickToNext(R.id.txtForgotPassword, ActForgotPassword.class);
        click(forgot.act, R.id.btnSend);
        await("refusal", () -> dialogTexts().contains("E-mail não cadastrado"));
        await("refusal shown", () -> !dialogTexts().contains("E-mail não cadastrado"));
        assertFalse(forgot.act.isFinishing());
        assertTrue(TaxionServer.outbox().isEmpty());
    }

    // ------------------------------------------------------------------ J9 profile

    @Test
    public void changeTheNameInTheProfile() {
        ActMain main = startMainLoggedIn();
        Screen<ActPerfil> perfil = openFromMenu(main, ActPerfil.class);
        // btnEdit toggles the screen: the first click enables editing and the second saves.
        click(perfil.act, R.id.btnEdit);
        type(perfil.act, R.id.txtName, "Maria Souza");
        click(perfil.act, R.id.btnEdit);
        perfil.awaitResult();

        assertEquals("Maria Souza", sideMenuName(main));
        assertEquals("Maria Souza", stored("name"));
    }

    @Test
    public void changeTheCellphoneAndConfirmItBySms() {
        ActMain main = startMainLoggedIn();
        Screen<ActPerfil> perfil = openFromMenu(main, ActPerfil.class);
        click(perfil.act, R.id.btnEdit);
        // Changing the cellphone does not save at once. ActPerfil first opens ActValidation for
        // the new number, and only after the confirmed code do the User row and the in-memory user
        // change.
        type(perfil.act, R.id.txtCellphone, "11911112222");
        click(perfil.act, R.id.btnEdit);
        Screen<ActValidation> validation = perfil.next(ActValidation.class);
        type(validation.act, R.id.txtCode, TaxionServer.lastCode("11911112222"));
        click(validation.act, R.id.btnValidation);
        validation.awaitResult();
        perfil.awaitResult();

        assertEquals("11911112222", stored("cellphone"));
        assertEquals("11911112222", App.getAppStatus().getUser().getCellphone());
    }

    @Test
    public void profileChecksTheNameAndTheCellphoneCode() {
        ActMain main = startMainLoggedIn();
        Screen<ActPerfil> perfil = openFromMenu(main, ActPerfil.class);
        click(perfil.act, R.id.btnEdit);
        // The name "Ana" and then the cellphone "1191" are each refused at once with a dialog,
        // before any SMS code is requested.
        type(perfil.act, R.id.txtName, "Ana");
        click(perfil.act, R.id.btnEdit);
        assertTrue(dialogTexts().contains(main.getString(R.string.msg_perfil_1)));
        type(perfil.act, R.id.txtName, "Maria Silva");
        type(perfil.act, R.id.txtCellphone, "1191");
        click(perfil.act, R.id.btnEdit);
        assertTrue(dialogTexts().contains(main.getString(R.string.msg_solicitation_3)));

        type(perfil.act, R.id.txtCellphone, "11911112222");
        click(perfil.act, R.id.btnEdit);
        Screen<ActValidation> validation = perfil.next(ActValidation.class);
        String code = TaxionServer.lastCode("11911112222");
        type(validation.act, R.id.txtCode, code.equals("1000") ? "1001" : "1000");
        click(validation.act, R.id.btnValidation);
        await("refusal", () -> dialogTexts().contains("Código inválido"));
        assertFalse(validation.act.isFinishing());
    }

    @Test
    public void theProfileCanStillBeEditedAfterTheScreenTurns() {
        ActMain main = startMainLoggedIn();
        Screen<ActPerfil> perfil = openFromMenu(main, ActPerfil.class);
        Configuration turned = new Configuration(perfil.act.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Calls onConfigurationChanged directly instead of recreating the activity. It checks that
        // the screen keeps the name filled in and that Edit still switches to Save mode.
        perfil.act.onConfigurationChanged(turned);
        assertEquals("Maria Silva", text(perfil.act, R.id.txtName));
        click(perfil.act, R.id.btnEdit);
        assertEquals(main.getString(R.string.lbl_save), text(perfil.act, R.id.btnEdit));
    }

    // ------------------------------------------------------------------ J10 log out

    @Test
    public void logOutFromTheProfile() {
        ActMain main = startMainLoggedIn();
        Screen<ActPerfil> perfil = openFromMenu(main, ActPerfil.class);
        click(perfil.act, R.id.btnDisconnect);
        perfil.awaitResult();

        assertEquals(main.getString(R.string.lbl_unknown), sideMenuName(main));
        assertEquals(main.getString(R.string.lbl_enter), text(main, R.id.lblLogin));
        assertNull(stored("name"));
    }

    @Test
    public void forcedLogoutWhenTheServerCannotBeReached() throws IOException {
        ActMain main = startMainLoggedIn();
        Screen<ActPerfil> perfil = openFromMenu(main, ActPerfil.class);
        // TaxionServer is stopped, and a server answering 503 is bound to the port TaxionServer is
        // restarted on below. The logout request therefore gets an HTTP error.
        TaxionServer.stop();
        gatewayDown = HttpServer.create(new InetSocketAddress("127.0.0.1", 8787), 0);
        gatewayDown.createContext("/", ex -> {
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        gatewayDown.start();

        click(perfil.act, R.id.btnDisconnect);
        // The first dialog offers to force the logout and the second confirms it; both are
        // accepted with their first button.
        await("force-logout button", () -> dialogTexts().contains(main.getString(R.string.lbl_Force_logout)));
        tapDialogButton(R.id.btnButton1);
        assertTrue(dialogTexts().contains(main.getString(R.string.lbl_force_logout)));
        tapDialogButton(R.id.btnButton1);
        perfil.awaitResult();

        assertEquals(main.getString(R.string.lbl_unknown), sideMenuName(main));
        assertNull(stored("name"));
        // With the 503 server gone, TaxionServer is restarted, and the app must open a new
        // authorized session on its own.
        gatewayDown.stop(0);
        gatewayDown = null;
        TaxionServer.start(8787);
        await("a new session once the server answers again", () -> App.getAppStatus().getStatusAuthorizationSession()
                == ClsAppStatus.typeStatusAuthorization.AUTHORIZED);
    }

    // ------------------------------------------------------------------ helpers

    /** A screen started by host (the screen parent shows, or ActMain), built from the intent the host sent. */
    private static final class Screen<T extends Activity> {
        /**
         * The Screen that opened this one, or null when ActMain is the host; finishSignUp climbs
         * this chain to close the screens in order.
         */
        final Screen<?> parent;
        final Activity host;
        /**
         * The start recorded on the host; handBack reuses its intent so the host sees the result
         * for that same request.
         */
        final ShadowActivity.IntentForResult started;
        final T act;

        Screen(Screen<?> parent, Activity host, ShadowActivity.IntentForResult started, Class<T> cls) {
            assertEquals(cls.getName(), started.intent.getComponent().getClassName());
            this.parent = parent;
            this.host = host;
            this.started = started;
            // setup() takes the activity through create, start, resume and visible, so its views
            // can be clicked straight away.
            this.act = Robolectric.buildActivity(cls, started.intent).setup().get();
        }

        /** The next screen this one starts. */
        <U extends Activity> Screen<U> next(Class<U> cls) {
            ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
            // The array slot lets the lambda keep the intent it polled.
            // getNextStartedActivityForResult removes each intent it returns, so this start is
            // consumed.
            await(cls.getSimpleName() + " opened", () -> (next[0] = shadowOf(act).getNextStartedActivityForResult()) != null);
            return new Screen<>(this, act, next[0], cls);
        }

        <U extends Activity> Screen<U> clickToNext(int id, Class<U> cls) {
            click(act, id);
            return next(cls);
        }

        /** Waits for the screen to close, then does the host's part: hands its result back. */
        void awaitResult() {
            await(act.getClass().getSimpleName() + " closes", act::isFinishing);
            handBack();
        }

        void handBack() {
            // Replays the host's onActivityResult with the recorded request and the finished
            // screen's result code and data. Idling the main looper then runs whatever the host
            // posts in response.
            shadowOf(host).receiveResult(started.intent, shadowOf(act).getResultCode(), shadowOf(act).getResultIntent());
            ShadowLooper.idleMainLooper();
        }
    }

    /** Opens the side menu and taps its first item (log in, or the profile once logged in). */
    private static <T extends Activity> Screen<T> openFromMenu(ActMain main, Class<T> cls) {
        // Drains intents already recorded on ActMain, so the next one polled is the screen opened
        // from the menu.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // ActSplash's start of ActMain is done already
        }
        click(main, R.id.imgMenu);
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // R.id.btnLogin names both this menu item and ActLogin's submit button; findViewById on
        // main finds the menu one.
        click(main, R.id.btnLogin);
        await(cls.getSimpleName() + " opened", () -> (next[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        return new Screen<>(null, main, next[0], cls);
    }

    /** ActLogin -> ActCreateAccount, filled in and confirmed, up to the SMS code screen it opens. */
    private static Screen<ActValidation> signUp(ActMain main) {
        Screen<ActCreateAccount> create = openFromMenu(main, ActLogin.class).clickToNext(R.id.btnCreateAccount,
                ActCreateAccount.class);
        type(create.act, R.id.txtName, "Carla Dias");
        type(create.act, R.id.txtCellphone, "11922221111");
        type(create.act, R.id.txtEmail, "carla@example.com");
        type(create.act, R.id.txtPassword, "segredo9");
        click(create.act, R.id.btnCreate);
        // Reads the cellphone back from the field, because the confirmation message shows it the
        // way the field now holds it.
        String cellphone = text(create.act, R.id.txtCellphone);
        assertTrue(dialogTexts().contains(main.getString(R.string.msg_create_account_3, cellphone)));
        // Accepting the confirmation sends the sign-up. ActCreateAccount then shows the SMS notice
        // and opens ActValidation.
        tapDialogButton(R.id.btnButton1);
        await("SMS notice", () -> dialogTexts().contains(main.getString(R.string.lbl_sms_confirm)));
        return create.next(ActValidation.class);
    }

    /** From the validated code: ActValidation -> ActCreateAccount -> ActLogin (logs in) -> ActMain shows the name. */
    private static void finishSignUp(ActMain main, Screen<ActValidation> validation) {
        // Closes the three screens innermost first, so each parent receives its child's result
        // before it finishes itself.
        validation.awaitResult();
        validation.parent.awaitResult();
        validation.parent.parent.awaitResult();
        assertEquals("Carla Dias", sideMenuName(main));
        assertEquals("11922221111", stored("cellphone"));
    }

    private static String sideMenuName(ActMain main) {
        return text(main, R.id.txtTitNameUser);
    }

    private static void type(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    private static void click(Activity act, int id) {
        // performClick returns false when the view has no click listener, so a click on a dead
        // view fails the test.
        assertTrue(act.findViewById(id).performClick());
    }

    /**
     * Acts on the most recently shown dialog and fails if no dialog has been shown.
     */
    private static void tapDialogButton(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.findViewById(id).performClick());
    }

    /** A column of the local User table, decrypted with the device key as ClsUserAdapter does; null without a row. */
    private static String stored(String column) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("taxion.db")
                .getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // try-with-resources closes the cursor before the finally block closes the database.
        try (Cursor c = db.rawQuery("SELECT " + column + " FROM User", null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            String raw = c.getString(0);
            String plain = new ClsCryptoAux(App.getAppStatus().getConf().getImei(),
                    App.getAppStatus().getConf().getInitialization()).decript(raw);
            // Checks that the column is not stored as plain text: the decrypted value must differ
            // from what the table holds.
            assertNotEquals(plain, raw);
            return plain;
        } finally {
            db.close();
        }
    }

    /**
     * An SMS-DELIVER PDU (3GPP TS 23.040) as the radio hands it to the platform: no SMSC address, the sender,
     * a time stamp and the text in the GSM 7-bit default alphabet (letters, digits and space keep their ASCII codes).
     */
    private static byte[] smsDeliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                                  // length of the SMSC information: none
        pdu.write(0x04);                                  // SMS-DELIVER, no more messages to send
        pdu.write(from.length());                         // sender: number of digits,
        pdu.write(0x81);                                  // national number,
        // An odd digit count is padded with F so the digits pair up. "27182" becomes "27182F" and
        // is written as 0x72, 0x81, 0xF2.
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {    // in swapped semi-octets
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00);                                  // TP-PID
        pdu.write(0x00);                                  // TP-DCS: GSM 7-bit default alphabet
        for (int b : new int[]{0x62, 0x10, 0x51, 0x01, 0x03, 0x00, 0x00}) {
            pdu.write(b);                                 // TP-SCTS 2026-01-15 10:30:00 GMT
        }
        // The length counts characters, that is septets, not the octets written below.
        pdu.write(text.length());                         // TP-UDL in septets
        int acc = 0;
        int bits = 0;
        // Example for "Hi": H (0x48) fills bits 0 to 6, and i (0x69) shifted by 7 makes the first
        // octet 0xC8 and leaves 0x34 for the final write.
        for (char c : text.toCharArray()) {               // septets packed into octets, low bits first
            acc |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.write(acc & 0xFF);
                acc >>>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.write(acc & 0xFF);
        }
        return pdu.toByteArray();
    }

    /**
     * The user waits for ActValidation's two-minute countdown to run out (the app reads the real clock, so the
     * test waits as long as the user would).
     */
    private static void waitForTheCountdown(ActValidation validation) {
        TextView timer = validation.findViewById(R.id.txtTimer);
        boolean[] running = new boolean[1];
        // 150 seconds leaves room for the two-minute countdown plus some slack before the test
        // gives up.
        long end = System.currentTimeMillis() + 150000;
        // running records that the timer has left "02:00" at least once. The loop ends only when
        // the timer shows "02:00" again after counting down.
        while (!(running[0] && timer.getText().toString().equals("02:00"))) {
            assertTrue("timed out waiting for the countdown", System.currentTimeMillis() < end);
            running[0] |= !timer.getText().toString().equals("02:00");
            // Idling the looper runs the timer updates the screen has posted, and the real sleep
            // lets the wall clock the app reads move forward.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
