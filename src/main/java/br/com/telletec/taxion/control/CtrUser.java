/*
 * Drives the passenger user's dealings with the online server: the session token, password or
 * Facebook login, logout, account creation and validation, profile and device-token updates, and
 * startup parameters. Public methods may show the shared dialog, then call private builders that
 * post JSON through ClsUserAsyncHttpClient. Every reply lands in the listener set up by
 * userHttpListener, which either retries after timeSleepFailure or reports to the single IneUser
 * listener, directly or through the dialog's timed close handled in boxDialogListener. Progress is
 * kept in the App status session and login states. cancelCommand is cleared when a call starts at
 * numberCalls 0 and ends retry loops when set.
 */
package br.com.telletec.taxion.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.dao.ClsUserAdapter;
import br.com.telletec.taxion.http.ClsUserAsyncHttpClient;
import br.com.telletec.taxion.http.ClsUserAsyncHttpClient.IneUserHttp;
import br.com.telletec.taxion.model.ClsAppStatus.typeStatusAuthorization;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.ClsFormaPGTO;
import br.com.telletec.taxion.model.ClsMessageHttpClient;
import br.com.telletec.taxion.model.ClsParameterServer;
import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneFacebook;
import br.com.telletec.taxion.model.IneUser;
import br.com.telletec.taxion.model.IneUser.TypeAction;
import br.com.telletec.taxion.model.IneUser.TypeRespLogin;
import br.com.telletec.taxion.model.IneUser.TypeRespLogout;
import br.com.telletec.taxion.model.IneUser.TypeRespOther;
import br.com.telletec.taxion.ui.ActDialog;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.util.ClsBase64Coder;
import br.com.telletec.taxion.util.ClsCryptoAux;
import br.com.telletec.taxion.util.ClsFacebook;
import br.com.telletec.taxion.util.ClsUtil;

import com.facebook.CallbackManager;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both Serializable and Parcelable. The Parcel form carries only mData, so an instance built by
 * CREATOR has null Android objects until restoreClass supplies them; the field initializers (TAG,
 * timeSleepFailure, userListeners, cancelCommand) still run on that path.
 */
public class CtrUser implements Serializable, Parcelable {

    /**
     * Log tag shared by every Log.i and Log.e call in this class.
     */
    private final String TAG = CtrUser.class.getSimpleName();
    private static final long serialVersionUID = 1256654L;
    /**
     * The only value written to and read from a Parcel; nothing else in this class assigns it, so
     * it stays 0 unless a Parcel supplies another value.
     */
    private int mData;
    /**
     * Activity used to look up strings, build ActDialog instances, post to the UI thread and run
     * the Facebook flow; the dialog and login paths dereference it, so it must be set before they
     * run.
     */
    private Activity act;
    /**
     * Read only by getStartupParameters (for the business code resource) and by restoreClass when
     * it builds a dialog; the Activity-based constructors store the application context here.
     */
    private Context ctx;
    /**
     * HTTP client whose single listener, registered by userHttpListener, receives every server
     * reply; each constructor and restoreClass attach that listener as soon as the client exists.
     */
    private ClsUserAsyncHttpClient userApi;
    /**
     * Handed to ClsUserAdapter; the login payload itself is encrypted through
     * App.getAppStatus().getCrypto(), not through this field.
     */
    private ClsCryptoAux crypto;
    /**
     * Local user table. Only the three-argument constructor and restoreClass create it, so
     * getUser, deleteUser, saveUser, the login success path and the avatar and token updates need
     * one of them to have run.
     */
    private ClsUserAdapter daoUser;
    /**
     * Shared progress and result dialog. Most reply handlers test isShowing() to choose between a
     * timed dismissal, whose onDismiss later reports the result, and calling the listener
     * directly; a new instance replaces it on Facebook login and on restore.
     */
    private ActDialog boxDialog;
    /**
     * Facebook helper; the IneFacebook callbacks registered in facebookListener feed its results
     * back into the dialog or into loginWithName.
     */
    private ClsFacebook fb;
    /**
     * Variável que determina o tempo que devera aguardar para efetuar uma nova tentativa
     */
    private int timeSleepFailure = 1500;
    /**
     * Receivers of results. addListener keeps at most one entry, so each on* dispatcher notifies
     * that one listener or none.
     */
    private List<IneUser> userListeners = new ArrayList<>();
    /**
     * Remove o loop de comando em servidor para ser possivel cancelar operação via botão caixa de dialogo
     */
    private boolean cancelCommand = false;
    /**
     * Action given to the latest authenticationAut call. Reply handlers put it in place of
     * TypeAction.NONE, so a flow that continues without an action still reports the caller's one;
     * it is null until authenticationAut runs.
     */
    private TypeAction typeActionMaster;

    /**
     * Light constructor: daoUser, boxDialog, fb and crypto stay null, so the dialog, local-table
     * and Facebook paths need restoreClass to fill them first.
     */
    public CtrUser(Activity act) {
        this.act = act;
        // The application context, not the Activity, is what gets kept in ctx.
        this.ctx = act.getApplicationContext();
        this.userApi = new ClsUserAsyncHttpClient(this.act);
        // The reply listener is attached right after the client is created, before any request can
        // be sent.
        userHttpListener();
    }

    /**
     * Construtor da classe base que recupera o DAO / CRUD
     *
     * @param act
     * @param ctx
     * @param crypto
     */
    public CtrUser(Activity act, Context ctx, ClsCryptoAux crypto) {
        this.act = act;
        // The ctx argument is not stored; the application context of act is kept instead.
        this.ctx = act.getApplicationContext();
        this.crypto = crypto;
        // daoUser is built with crypto, so crypto is assigned on the line before it.
        this.daoUser = new ClsUserAdapter(this.act, this.crypto);
        this.userApi = new ClsUserAsyncHttpClient(this.act);
        this.boxDialog = new ActDialog(this.act, this.act);
        this.fb = new ClsFacebook();
        // Each listener method dereferences the object it registers on, so these three calls must
        // come after boxDialog, userApi and fb are created.
        boxDialogListener();
        userHttpListener();
        facebookListener();
    }

    /**
     * Builds an instance with no Activity: act, daoUser, boxDialog, fb and crypto stay null, so
     * anything that shows the dialog or reads strings through act needs restoreClass first.
     */
    public CtrUser(Context ctx) {
        this.ctx = ctx;
        this.userApi = new ClsUserAsyncHttpClient(ctx);
        userHttpListener();
    }

    /**
     * Used only by CREATOR; it restores mData and nothing else.
     */
    private CtrUser(Parcel in) {
        mData = in.readInt();
    }

    /**
     * Restaura os objetos não serializados após a classe ser recuperada como {@code Parcelable}.
     *
     * @param act
     * @param ctx
     * @param crypto
     * @param stateDialog
     */
    public void restoreClass(Activity act, Context ctx, ClsCryptoAux crypto, ClsDialog stateDialog) {
        // Each field is filled only when it is null, so calling this on a fully built instance
        // keeps its existing objects.
        if (this.act == null) {
            this.act = act;
        }
        if (this.ctx == null) {
            this.ctx = ctx;
        }
        if (this.crypto == null) {
            this.crypto = crypto;
        }
        if (this.daoUser == null) {
            this.daoUser = new ClsUserAdapter(this.act, this.crypto);
        }
        // A new client also needs the reply listener; an existing client keeps the one it already
        // has, so no listener is registered twice.
        if (this.userApi == null) {
            this.userApi = new ClsUserAsyncHttpClient(act);
            userHttpListener();
        }
        // With no dialog yet, a fresh one is created and stateDialog is ignored. With an existing
        // dialog, a saved CLOSING state dismisses it, and any other saved state replaces it with a
        // new dialog shown with the saved icon, progress bar and cancel settings and then given
        // the saved state.
        if (this.boxDialog == null) {
            this.boxDialog = new ActDialog(this.act, ctx);
            boxDialogListener();
        } else if (stateDialog != null) {
            if (stateDialog.getStatusDialog() == ClsDialog.TypeStatusDialog.CLOSING) {
                boxDialog.dismiss();
            } else {
                this.boxDialog = new ActDialog(this.act, ctx);
                boxDialogListener();
                this.boxDialog.show(stateDialog.getIco(), stateDialog.isVisibleProgress(), stateDialog.isAtiveCancel());
                this.boxDialog.setDlg(stateDialog);
            }
        }
        // A new Facebook helper gets its listener; an existing one keeps its own.
        if (this.fb == null) {
            this.fb = new ClsFacebook();
            facebookListener();
        }
        // Covers a null list, as after Java deserialization, where field initializers do not run.
        if (userListeners == null) {
            userListeners = new ArrayList<>();
        }
    }

    /**
     * Retorna o estado da BoxDialog para que seja possivel salvar. pois a {@code Class} será
     * serializada na {@code Activity}
     *
     * @return
     */
    public ClsDialog getStateBoxDialog() {
        // Returns null when the dialog is absent or hidden, so only a visible dialog's state is
        // saved; restoreClass then recreates or dismisses it from that state.
        if (boxDialog != null && boxDialog.isShowing()) {
            return boxDialog.getDlg();
        } else {
            return null;
        }
    }

    /**
     * Toggles rather than shows: a hidden dialog is shown, a visible one is hidden. Does nothing
     * when boxDialog is null. Retry calls pass viewDialog false so they never reach this toggle.
     */
    private void setVisibleBoxDialog(int ico, boolean progressBarVisible, boolean ativeCancel) {
        if (boxDialog != null) {
            if (!boxDialog.isShowing()) {
                boxDialog.show(ico, progressBarVisible, ativeCancel);
            } else {
                boxDialog.hide();
            }
        }
    }

    /**
     * Has no null check, so boxDialog must exist; the cancel buttons use it to close the dialog
     * before reporting.
     */
    private void setGoneBoxDialog() {
        boxDialog.dismiss();
    }

    /**
     * Starts the Facebook login; its outcome returns through the IneFacebook callbacks registered
     * in facebookListener.
     */
    private void loginFacebook(CallbackManager callbackManager, TypeAction typeAction) {
        fb.facebookLogin(act, callbackManager, typeAction);
    }

    /**
     * Routes button presses and timed closes of the dialog. Button codes are the first argument of
     * setPositiveButton1/2 in this class: button2 code 1 comes from the authentication retries, 2
     * login, 3 logout, 4 password recovery, 5 account creation and profile update, 6 the
     * validations and code resend, and 7 the changed-password prompt.
     */
    private void boxDialogListener() {
        boxDialog.addListener(new IneDialog() {

            @Override
            public void onScan(int value, Object result) {
            }

            @Override
            public void onButton1(int code, Object value) {
                // Button1 code 3 is the force-logout button offered on the fifth failed logout;
                // code 7 is the first button of the changed-password prompt, whose value is the
                // user's e-mail.
                switch (code) {
                    case 3: // User forced logout
                        // Setting cancelCommand stops the retry chain at the next failed reply; a
                        // retry already posted to the Handler still sends once.
                        cancelCommand = true;
                        setGoneBoxDialog();
                        // Only tells the listener FORCE_LOGOUT; no request is sent from here.
                        onLogoutSessionPost(TypeRespLogout.FORCE_LOGOUT);
                        break;
                    case 7:
                        cancelCommand = true;
                        setGoneBoxDialog();
                        // The listener receives PASSWORD_INVALID with the e-mail attached to the
                        // button.
                        onOther(TypeRespOther.PASSWORD_INVALID, value);
                        break;
                }
            }

            @Override
            public void onCancel(int screenID) {
            }

            @Override
            public void onActionCode(int code) {
            }

            @Override
            public void onButton2(int code, Object value) {
                switch (code) {
                    case 1: // User canceled login
                        cancelCommand = true;
                        setGoneBoxDialog();
                        // Cancelling authentication also resets the login state from STANDBY, set
                        // in authentication, to NONE, so a later authenticationAut can start
                        // again; the session state becomes NONE when the next failed reply sees
                        // cancelCommand.
                        App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);
                        break;
                    // Codes 2 to 6 stop the retries and close the dialog; the listener hears
                    // FAILURE when the next failed reply sees cancelCommand. Code 7 closes the
                    // changed-password prompt, which has no pending retry.
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        cancelCommand = true;
                        setGoneBoxDialog();
                        break;
                }

            }

            @Override
            public void onDismiss(int value, Object result) {
            }

            // Runs when a dismissTimeCustom delay ends: result is the third argument given to
            // dismissTimeCustom, and the class of typeResp chooses the route. Login results other
            // than the Facebook ones carry the pendency string from a successful login, or null.
            @Override
            public void onDismiss(Object result, Object typeResp, Object typeAction, String message) {
                if (typeResp instanceof TypeRespLogin) {
                    // A Facebook data-allowed close continues into the server login with the
                    // Facebook user, through a new dialog.
                    if (typeResp == TypeRespLogin.LOGIN_FACEBOOK) {
                        callloginWithNameFacebook((ClsUser) result, (TypeAction) typeAction);
                    } else if (typeResp == TypeRespLogin.LOGOUT_FACEBOOK) {
                        if (App.getAppStatus().getUser() != null) {
                            logoutPost(0, (TypeAction) typeAction, true, false);
                        }
                    } else if (typeResp != TypeRespLogin.CANCELED_FACEBOOK) {
                        onLoginWithName((TypeRespLogin) typeResp, (TypeAction) typeAction, (String) result, null);
                    }
                } else if (typeResp instanceof TypeRespLogout) {
                    // Logout and other results pass to the listener unchanged; for
                    // TypeRespOther.INVALID_USER the result is the ClsUser from the failed login.
                    onLogoutSessionPost((TypeRespLogout) typeResp);
                } else if (typeResp instanceof TypeRespOther) {
                    onOther((TypeRespOther) typeResp, result);
                }
            }
        });

    }

    /**
     * Posts to the UI thread so the Handler is bound to the main looper. After 500 ms it builds a
     * fresh dialog and listener, because the old one was just closed by the timed dismissal that
     * led here, then logs in with viewDialog true, which shows the new dialog.
     */
    private void callloginWithNameFacebook(final ClsUser result, final TypeAction typeAction) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                // Aguarda 500 ms antes de recriar a caixa de dialogo e efetuar o login.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        boxDialog = new ActDialog(act, act);
                        boxDialogListener();
                        loginWithName(0, typeAction, result, true, TypeConnectionLogin.FACEBOOK);
                    }
                }, 500);
            }
        });
    }

    /**
     * Listener das requisições HTTP via {@code AsyncHttpClient} da classe
     */
    private void userHttpListener() {
        // One anonymous listener handles every reply type: each handler logs, switches on the
        // response, and then reports, retries after timeSleepFailure, or both.
        userApi.addListener(new IneUserHttp() {
            @Override
            public void onAuthenticationHttp(int numberCalls, TypeAction typeAction, ClsUser user,
                                             CallbackManager callbackManager, ClsMessageHttpClient resp) {
                Log.i(TAG, "onAuthenticationHttp: " + resp.getCode() + "|" + typeAction + "|" + (user != null ? user
                        .toString() : null) + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());
                // Authentication switches on the message type rather than the numeric code; on OK,
                // resp.getValue() holds the session string.
                switch (resp.getTypeMessage()) {
                    case OK:
                        // The session string is stored before the state becomes AUTHORIZED,
                        // because loginWithName initializes the crypto helper from it.
                        App.getAppStatus().setSessionSever((String) resp.getValue());
                        App.getAppStatus().setStatusAuthorizationSession(typeStatusAuthorization.AUTHORIZED);
                        // A NONE action from a retry is replaced with the action of the last
                        // authenticationAut call.
                        if (typeAction == TypeAction.NONE) {
                            typeAction = typeActionMaster;
                        }
                        onAuthentication(true);
                        // With a stored user, authentication goes straight on to login: password
                        // login when the user has no Facebook ID, passing whether the dialog is on
                        // screen as viewDialog, otherwise the Facebook SDK flow.
                        if (App.getAppStatus().getUser() != null) {
                            if (App.getAppStatus().getUser().getFbID() == null) {
                                loginWithName(0, typeAction, user, boxDialog.isShowing(),
                                        TypeConnectionLogin.EMAIL);
                            } else {
                                loginFacebook(callbackManager, typeAction);
                            }
                        } else {
                            // With no stored user there is nothing to log in: the login state
                            // returns to NONE, and an open dialog closes after 2000 ms and reports
                            // SUCESS with no pendency through onDismiss.
                            App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);
                            if (boxDialog.isShowing()) {
                                boxDialog.dismissTimeCustom(act
                                        .getString(R.string.lbl_authenticated), 2000, null,
                                        TypeRespLogin.SUCESS, typeAction, null);
                            }
                        }
                        break;
                    // Code -1 clears the stored session, then execution falls through into the
                    // retry branch below.
                    case ERROR:
                        if (resp.getCode() == -1) {
                            // If code is -1 resets the server session variable
                            App.getAppStatus().setSessionSever(null);
                        }
                    // Retry path. Example: the first failure raises numberCalls from 0 to 1 and
                    // asks for a new token after 1500 ms; the second raises it to 2, so the cancel
                    // button with code 1 is offered while the retries go on.
                    default:
                        numberCalls++;
                        if (boxDialog.isShowing() && numberCalls > 1) {
                            // Após duas tentativas ativa-se o botão cancelar.
                            if (boxDialog.getVisibleButton2() != 0) {
                                boxDialog.setPositiveButton2(1, act.getString(R.string.lbl_cancel));
                            }
                        }
                        if (!cancelCommand) {
                            // WAITING_SLEEP marks the pause between attempts; authenticationAut
                            // treats it as in progress and starts no new request.
                            App.getAppStatus().setStatusAuthorizationSession(typeStatusAuthorization
                                    .WAITING_SLEEP);
                            final int numberCallsObj = numberCalls;
                            final TypeAction typeActionObj = typeAction;
                            final ClsUser userObj = user;
                            final CallbackManager callbackManagerObj = callbackManager;
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    // The retry passes viewDialog false so the dialog is not
                                    // toggled, and its numberCalls above 0 lets authentication
                                    // send getToken even though the state is no longer NONE.
                                    authentication(numberCallsObj, typeActionObj, userObj, callbackManagerObj, false);
                                }
                            }, timeSleepFailure);
                        } else {
                            // After a cancel the session returns to NONE and the listener hears
                            // onAuthentication(false).
                            App.getAppStatus().setStatusAuthorizationSession(typeStatusAuthorization.NONE);
                            onAuthentication(false);
                        }
                        break;
                }
            }

            @Override
            public void onLoginWithNameHttp(int numberCalls, TypeAction typeAction, TypeConnectionLogin typeConnection,
                                            ClsUser user, ClsMessageHttpClient resp) {
                Log.i(TAG, "onLoginWithNameHttp: " + resp.getCode() + "|" + typeAction + "|" + typeConnection +
                        "|" + (user != null ? user.toString() : null) + "|" + resp.getTypeReponde() + "|" + resp
                        .getTypeMessage());
                // Login switches on the numeric result code: 1, 2, 7 and 0 as labeled, 10 for the
                // version check, 80 and 96 to 99 retried, anything else shown as the server's
                // message.
                switch (resp.getCode()) {
                    case 1:    // Sucesso no Login
                        // On success resp.getValue() holds a ClsParameterServer; its fields are
                        // copied into the App client settings before the user is saved and the
                        // listener is told.
                        ClsParameterServer par = (ClsParameterServer) resp.getValue();
                        // The version check and the bit string run first; analizeHexadecimal
                        // clears and rebuilds the payment types.
                        analizeNewVersion(par.getObrigaAtualizacao());
                        analizeHexadecimal(par.getParametros());
                        App.getAppStatus().getCli().setTimeViatura(par.getTempoViatura());
                        App.getAppStatus().getCli().setUrlBase(par.getFileServer());
                        App.getAppStatus().getCli().setViewUserPayPal(par.getPayPal());

                        // The API key arrives Base64-encoded and is stored decoded.
                        App.getAppStatus().getCli().setApiKey(ClsBase64Coder.decodeString(par.getApiKey()));
                        App.getAppStatus().getCli().setValorKm(par.getValorKm());
                        App.getAppStatus().getCli().setFormulaKm(par.getFormulaKm());
                        App.getAppStatus().getCli().setBandeirada(par.getBandeirada());
                        App.getAppStatus().getCli().setValorMin(par.getValorMin());

                        // The user is saved locally and read back from the table, so App status
                        // holds the stored record rather than the request object.
                        daoUser.saveUser(user);
                        App.getAppStatus().setUser(daoUser.getUser());
                        // Runs after App status has a user, which the token check in
                        // setRegisterGCMNew reads.
                        setRegisterGCMNew();
                        // For Facebook logins the avatar is fetched only when the stored user has
                        // no photo, or with the request user's ID when App status has no user;
                        // onAvatar stores the image.
                        if (typeConnection == TypeConnectionLogin.FACEBOOK) {
                            if (App.getAppStatus() != null && App.getAppStatus().getUser() != null) {
                                // Baixa o avatar do Facebook apenas se o usuário ainda não tem foto.
                                if (App.getAppStatus().getUser().getPhoto() == null) {
                                    fb.downloadAvatar(App.getAppStatus().getUser().getFbID());
                                }
                            } else {
                                fb.downloadAvatar(user.getFbID());
                            }
                        }
                        App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.AUTHORIZED);
                        // Here typeActionMaster replaces NONE only when it is not null.
                        if (typeAction == TypeAction.NONE && typeActionMaster != null) {
                            typeAction = typeActionMaster;
                        }
                        // The pendency from the parameters travels as a String: as the result of
                        // the dialog's timed close, or directly to the listener.
                        if (boxDialog.isShowing()) {
                            boxDialog.dismissTimeCustom(act.getString(R.string.lbl_login_authorized), 2000,
                                    String.valueOf(par.getPendency()), TypeRespLogin.SUCESS, typeAction, null);
                        } else {
                            onLoginWithName(TypeRespLogin.SUCESS, typeAction, String.valueOf(par.getPendency()), null);
                        }
                        break;
                    // Password changed: the dialog is shown again as a prompt with two buttons,
                    // the first carrying code 7 and the e-mail, the second code 7 and the action;
                    // with no dialog, the listener gets PASSWORD_CHANGED.
                    case 2: // Senha alterada
                        App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);
                        if (typeAction == TypeAction.NONE) {
                            typeAction = typeActionMaster;
                        }
                        if (boxDialog.isShowing()) {
                            boxDialog.show(R.drawable.ic_info, false, false);
                            boxDialog.setText(resp.getDescription());
                            boxDialog.setPositiveButton1(7, "Recuperar Senha", user.getEmail());
                            boxDialog.setPositiveButton2(7, "Tentar Novamente", typeAction);
                        } else {
                            onLoginWithName(TypeRespLogin.PASSWORD_CHANGED, typeAction, null, null);
                        }
                        break;
                    // SMS confirmation pending: the login state returns to NONE and CONFIRM_SMS is
                    // reported, after a 3000 ms message when the dialog is open.
                    case 7: // Confirmação por SMS pendente
                        App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);
                        if (typeAction == TypeAction.NONE) {
                            typeAction = typeActionMaster;
                        }
                        if (boxDialog.isShowing()) {
                            boxDialog.dismissTimeCustom(act.getString(R.string.lbl_sms_confirm), 3000, null,
                                    TypeRespLogin.CONFIRM_SMS, typeAction, null);
                        } else {
                            onLoginWithName(TypeRespLogin.CONFIRM_SMS, typeAction, null, null);
                        }
                        break;

                    // The listener hears INVALID_USER at once. An open dialog also closes with
                    // TypeRespOther.INVALID_USER, so onDismiss later sends onOther(INVALID_USER,
                    // user) as a second notice. A null value shows the server's description for
                    // 3000 ms, a non-null one the new-Facebook-user message for 5000 ms.
                    case 0: // Usuário inválido
                        App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);
                        if (typeAction == TypeAction.NONE) {
                            typeAction = typeActionMaster;
                        }
                        onLoginWithName(TypeRespLogin.INVALID_USER, typeAction, null, null);
                        if (boxDialog.isShowing()) {
                            if (resp.getValue() == null) {
                                boxDialog.dismissTimeCustom(resp.getDescription(), 3000, user, TypeRespOther.INVALID_USER,
                                        typeAction, null);
                            } else {
                                boxDialog.dismissTimeCustom(act.getString(R.string.msg_new_user_facebook),
                                        5000, user, TypeRespOther.INVALID_USER, typeAction, null);
                            }
                        }
                        break;

                    case 10:
                        // O primeiro campo da resposta indica a exigência de nova versão do aplicativo.
                        if (typeAction == TypeAction.NONE) {
                            typeAction = typeActionMaster;
                        }
                        // The value is a pipe-separated string and only its first field is read;
                        // Integer.parseInt throws if that field is not a number. Nothing is
                        // reported to the login listener and the login state is left as it was.
                        String[] values = ((String) resp.getValue()).split("\\|");
                        analizeNewVersion(Integer.parseInt(values[0]));
                        break;
                    // Retry codes follow the authentication pattern with cancel code 2; each retry
                    // restarts loginWithName with viewDialog false and TypeConnectionLogin.EMAIL.
                    case 96:
                    case 97:
                    case 98:
                    case 80:
                    case 99:
                        numberCalls++;
                        if (boxDialog.isShowing() && numberCalls > 1) {
                            // Após duas tentativas ativa-se o botão cancelar.
                            if (boxDialog.getVisibleButton2() != 0) {
                                boxDialog.setPositiveButton2(2, act.getString(R.string.lbl_cancel));
                            }
                        }
                        if (!cancelCommand) {
                            // Once the session is authorized, authenticationAut treats a
                            // WAITING_SLEEP login as in progress and starts no parallel login
                            // during the 1500 ms wait.
                            App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.WAITING_SLEEP);
                            final int numberCallsObj = numberCalls;
                            final TypeAction typeActionObj = typeAction;
                            final ClsUser userObj = user;
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    loginWithName(numberCallsObj, typeActionObj, userObj,
                                            false, TypeConnectionLogin.EMAIL);
                                }
                            }, timeSleepFailure);
                        } else {
                            // After a cancel the login state is reset and FAILURE reported.
                            App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);
                            onLoginWithName(TypeRespLogin.FAILURE, typeAction, null, null);
                        }
                        break;
                    // Any other code ends the attempt. With the dialog open, the server's
                    // description shows for 4000 ms and onDismiss reports OTHER with no message;
                    // without it, the description goes to the listener as the message.
                    default:
                        App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);
                        if (boxDialog.isShowing()) {
                            boxDialog.dismissTimeCustom(resp.getDescription(), 4000, null, TypeRespLogin.OTHER,
                                    typeAction, null);
                        } else {
                            onLoginWithName(TypeRespLogin.OTHER, typeAction, null, resp.getDescription());
                        }
                        break;
                }
            }

            @Override
            public void onLogoutSessionPostHttp(int numberCalls, TypeAction typeAction, ClsMessageHttpClient resp) {
                Log.i(TAG, "onLogoutSessionPostHttp: " + resp.getCode() + "|" + typeAction + "|" + resp
                        .getTypeReponde() + "|" + resp.getTypeMessage());

                // OK clears the device session through logoutDevice before success is reported,
                // after 3000 ms when the dialog is open.
                switch (resp.getTypeMessage()) {
                    case OK:
                        logoutDevice();
                        if (boxDialog.isShowing()) {
                            boxDialog.dismissTimeCustom(act.getString(R.string.lbl_logout_done), 3000,
                                    null, TypeRespLogout.SUCESS, typeAction, null);
                        } else {
                            onLogoutSessionPost(TypeRespLogout.SUCESS);
                        }
                        break;
                    // Retry path with cancel code 3. Example: failures raise numberCalls to 1, 2,
                    // 3, 4, 5, and the force-logout button is added only when it equals 5, so it
                    // is offered once per chain.
                    default:
                        numberCalls++;
                        if (boxDialog.isShowing() && numberCalls > 1) {
                            // Após duas tentativas ativa-se o botão cancelar.
                            if (boxDialog.getVisibleButton2() != 0) {
                                boxDialog.setPositiveButton2(3, act.getString(R.string.lbl_cancel));
                            }
                        }
                        if (boxDialog.isShowing() && numberCalls == 5) {
                            // Após cinco tentativas aparece o forçar logout.
                            if (boxDialog.getVisibleButton1() != 0) {
                                boxDialog.setPositiveButton1(3, act.getString(R.string.lbl_Force_logout));
                            }
                        }
                        // Logout sets no waiting state; cancelCommand alone ends the loop, and
                        // then FAILURE is reported.
                        if (!cancelCommand) {
                            final int numberCallsObj = numberCalls;
                            final TypeAction typeActionObj = typeAction;
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    // Retries always pass callback true and viewDialog false.
                                    logoutPost(numberCallsObj, typeActionObj, true, false);
                                }
                            }, timeSleepFailure);
                        } else {
                            onLogoutSessionPost(TypeRespLogout.FAILURE);
                        }
                        break;
                }
            }

            @Override
            public void onOtherHttp(int numberCalls, TypeAction typeAction, Object value, ClsMessageHttpClient resp) {
                String strValueReturn = null;
                // Dispatches on the action the request was sent with. value is the payload the
                // request method gave userApi (a ClsUser, a code string, a {code, e-mail} array or
                // an e-mail), and the retry branches cast it back to rebuild the call.
                switch (typeAction) {
                    case CREATE_ACCOUNT:
                        Log.i(TAG, "onOtherHttp: " + resp.getCode() + "|" + typeAction + "|" +
                                strValueReturn + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());
                        switch (resp.getCode()) {
                            // A created account shows the SMS-confirmation text for 3000 ms and is
                            // reported as NEW_ACCOUNT.
                            case 1:
                                if (boxDialog.isShowing()) {
                                    boxDialog.dismissTimeCustom(act.getString(R.string.lbl_sms_confirm),
                                            3000, null, TypeRespOther.NEW_ACCOUNT, typeAction, null);
                                } else {
                                    onOther(TypeRespOther.NEW_ACCOUNT, null);
                                }
                                break;
                            // Codes 80 and 96 to 99 retry with cancel code 5, resending the same
                            // ClsUser.
                            case 80:
                            case 99:
                            case 98:
                            case 97:
                            case 96:
                                numberCalls++;
                                if (boxDialog.isShowing() && numberCalls > 1) {
                                    // Após duas tentativas ativa-se o botão cancelar.
                                    if (boxDialog.getVisibleButton2() != 0) {
                                        boxDialog.setPositiveButton2(5, act.getString(R.string.lbl_cancel));
                                    }
                                }
                                if (!cancelCommand) {
                                    final int numberCallsObj = numberCalls;
                                    final TypeAction typeActionObj = typeAction;
                                    final ClsUser userObj = (ClsUser) value;
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            newUserPost(numberCallsObj, typeActionObj, userObj, false);
                                        }
                                    }, timeSleepFailure);
                                } else {
                                    onOther(TypeRespOther.FAILURE, null);
                                }
                                break;
                            // Other codes show the server's description for 3000 ms and report
                            // FAILURE.
                            default:
                                if (boxDialog.isShowing()) {
                                    boxDialog.dismissTimeCustom(resp.getDescription(), 3000,
                                            null, TypeRespOther.FAILURE, typeAction, null);
                                } else {
                                    onOther(TypeRespOther.FAILURE, null);
                                }
                                break;
                        }
                        break;
                    case VALIDATE_UPDATE_USER:
                        Log.i(TAG, "onOtherHttp: " + resp.getCode() + "|" + typeAction + "|" +
                                strValueReturn + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());
                        switch (resp.getCode()) {
                            case 1:
                                if (boxDialog.isShowing()) {
                                    boxDialog.dismissTimeCustom(act.getString(R.string.lbl_update_cellphone), 3000,
                                            null, TypeRespOther.VALIDATE_UPDATE_USER, typeAction, null);
                                } else {
                                    onOther(TypeRespOther.VALIDATE_UPDATE_USER, null);
                                }
                                break;
                            // Retries resend the same code string with cancel code 6.
                            case 80:
                            case 99:
                            case 98:
                            case 97:
                            case 96:
                                numberCalls++;
                                if (boxDialog.isShowing() && numberCalls > 1) {
                                    // Após duas tentativas ativa-se o botão cancelar.
                                    if (boxDialog.getVisibleButton2() != 0) {
                                        boxDialog.setPositiveButton2(6, act.getString(R.string.lbl_cancel));
                                    }
                                }
                                if (!cancelCommand) {
                                    final int numberCallsObj = numberCalls;
                                    final TypeAction typeActionObj = typeAction;
                                    final String valueObj = (String) value;
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            setValidateUserUpdate(numberCallsObj, typeActionObj, valueObj, false);
                                        }
                                    }, timeSleepFailure);
                                } else {
                                    onOther(TypeRespOther.FAILURE, null);
                                }
                                break;
                            default:
                                if (boxDialog.isShowing()) {
                                    boxDialog.dismissTimeCustom(resp.getDescription(), 3000,
                                            null, TypeRespOther.FAILURE, typeAction, null);
                                } else {
                                    onOther(TypeRespOther.FAILURE, null);
                                }
                                break;
                        }
                        break;
                    case UPDATE_USER:
                        Log.i(TAG, "onOtherHttp: " + resp.getCode() + "|" + typeAction + "|" +
                                resp.getValue() + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());
                        switch (resp.getCode()) {
                            case 1:
                                // Atualiza as informações atual do usuario.
                                ClsUser user = (ClsUser) value;
                                // The local row takes the name and cellphone from the request's
                                // ClsUser; the listener receives the server's reply value.
                                daoUser.updateUserInfo(user.getName(), user.getCellphone());
                                if (boxDialog.isShowing()) {
                                    boxDialog.dismissTimeCustom(act.getString(R.string.lbl_account_update_successfully),
                                            3000, resp.getValue(), TypeRespOther.UPDATE_ACCOUNT, typeAction,
                                            null);
                                } else {
                                    onOther(TypeRespOther.UPDATE_ACCOUNT, resp.getValue());
                                }
                                break;
                            case 80:
                            case 99:
                            case 98:
                            case 97:
                            case 96:
                                // Profile-update retries use cancel code 5, the same as account
                                // creation.
                                numberCalls++;
                                if (boxDialog.isShowing() && numberCalls > 1) {
                                    // Após duas tentativas ativa-se o botão cancelar.
                                    if (boxDialog.getVisibleButton2() != 0) {
                                        boxDialog.setPositiveButton2(5, act.getString(R.string.lbl_cancel));
                                    }
                                }
                                if (!cancelCommand) {
                                    final int numberCallsObj = numberCalls;
                                    final TypeAction typeActionObj = typeAction;
                                    final ClsUser userObj = (ClsUser) value;
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            setUserUpdate(numberCallsObj, typeActionObj, userObj, false);
                                        }
                                    }, timeSleepFailure);
                                } else {
                                    onOther(TypeRespOther.FAILURE, null);
                                }
                                break;
                            default:
                                if (boxDialog.isShowing()) {
                                    boxDialog.dismissTimeCustom(resp.getDescription(), 3000,
                                            null, TypeRespOther.FAILURE, typeAction, null);
                                } else {
                                    onOther(TypeRespOther.FAILURE, null);
                                }
                                break;
                        }
                        break;
                    case VALIDATE_ACCOUNT:
                        Log.i(TAG, "onOtherHttp: " + resp.getCode() + "|" + typeAction + "|" +
                                strValueReturn + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());
                        switch (resp.getCode()) {
                            // Codes 3 and 1 both count as a successful validation.
                            case 3:
                            case 1:
                                if (boxDialog.isShowing()) {
                                    boxDialog.dismissTimeCustom(act.getString(R.string.lbl_account_created_successfully),
                                            3000, null, TypeRespOther.VALIDATE_ACCOUNT, typeAction, null);
                                } else {
                                    onOther(TypeRespOther.VALIDATE_ACCOUNT, null);
                                }
                                break;
                            case 80:
                            case 99:
                            case 98:
                            case 97:
                            case 96:
                                numberCalls++;
                                if (boxDialog.isShowing() && numberCalls > 1) {
                                    // Após duas tentativas ativa-se o botão cancelar.
                                    if (boxDialog.getVisibleButton2() != 0) {
                                        boxDialog.setPositiveButton2(6, act.getString(R.string.lbl_cancel));
                                    }
                                }
                                if (!cancelCommand) {
                                    final int numberCallsObj = numberCalls;
                                    final TypeAction typeActionObj = typeAction;
                                    // value is the {code, e-mail} array built by
                                    // accountValidatePost, so indexes 0 and 1 restore those two
                                    // arguments.
                                    final String[] valueObj = (String[]) value;
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            accountValidatePost(numberCallsObj, typeActionObj, valueObj[0],
                                                    valueObj[1], false);
                                        }
                                    }, timeSleepFailure);
                                } else {
                                    onOther(TypeRespOther.FAILURE, null);
                                }
                                break;
                            default:
                                // With no server description, FAILURE goes to the listener
                                // directly even when the dialog is open.
                                if (boxDialog.isShowing() && resp.getDescription() != null) {
                                    boxDialog.dismissTimeCustom(resp.getDescription(), 3000,
                                            null, TypeRespOther.FAILURE, typeAction, null);
                                } else {
                                    onOther(TypeRespOther.FAILURE, null);
                                }
                                break;
                        }
                        break;
                    case SMSFORWARDING:
                        Log.i(TAG, "onOtherHttp: " + resp.getCode() + "|" + typeAction + "|" +
                                strValueReturn + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());
                        switch (resp.getCode()) {
                            case 1:
                                if (boxDialog.isShowing()) {
                                    boxDialog.dismissTimeCustom(act.getString(R.string.lbl_sms_resent),
                                            3000, null, TypeRespOther.SMSFORWARDING, typeAction, null);
                                } else {
                                    onOther(TypeRespOther.SMSFORWARDING, null);
                                }
                                break;
                            // Resending the code retries with cancel code 6 and the same e-mail.
                            case 80:
                            case 97:
                            case 98:
                            case 96:
                            case 99:
                                numberCalls++;
                                if (boxDialog.isShowing() && numberCalls > 1) {
                                    // Após duas tentativas ativa-se o botão cancelar.
                                    if (boxDialog.getVisibleButton2() != 0) {
                                        boxDialog.setPositiveButton2(6, act.getString(R.string.lbl_cancel));
                                    }
                                }
                                if (!cancelCommand) {
                                    final int numberCallsObj = numberCalls;
                                    final TypeAction typeActionObj = typeAction;
                                    final String emailObj = (String) value;
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            getNewAccessCode(numberCallsObj, typeActionObj, emailObj, false);
                                        }
                                    }, timeSleepFailure);
                                } else {
                                    onOther(TypeRespOther.FAILURE, null);
                                }
                                break;
                            default:
                                if (boxDialog.isShowing()) {
                                    boxDialog.dismissTimeCustom(resp.getDescription(), 3000,
                                            null, TypeRespOther.FAILURE, typeAction, null);
                                } else {
                                    onOther(TypeRespOther.FAILURE, null);
                                }
                                break;
                        }
                        break;
                    case FORGOT_PASSWORD:
                        Log.i(TAG, "onOtherHttp: " + resp.getCode() + "|" + typeAction + "|" +
                                (value != null ? (String) value : null) + "|" + resp.getTypeReponde() + "|" + resp
                                .getTypeMessage());
                        // Recovery checks the message type first: any non-OK type is retried, and
                        // only OK replies are split by code.
                        switch (resp.getTypeMessage()) {
                            case OK:
                                switch (resp.getCode()) {
                                    case 1:
                                        if (boxDialog.isShowing()) {
                                            // The success text is built as HTML, with the e-mail
                                            // in bold between two string resources, and shown for
                                            // 6000 ms.
                                            boxDialog.dismissTimeCustom(Html
                                                            .fromHtml(act
                                                                    .getString(R.string.msg_create_new_password_1)
                                                                    + " <b>" +
                                                                    value + "</b> " + act.getString(R.string
                                                                    .msg_create_new_password_2)),
                                                    6000, null, TypeRespOther.RECOVERY_PASSWORD, typeAction, null);
                                        } else {
                                            onOther(TypeRespOther.RECOVERY_PASSWORD, null);
                                        }
                                        break;
                                    default:
                                        // A null or empty description falls back to reporting
                                        // FAILURE directly.
                                        if (boxDialog.isShowing() && resp.getDescription() != null
                                                && !resp.getDescription().equals("")) {
                                            boxDialog.dismissTimeCustom(resp.getDescription(), 3500,
                                                    null, TypeRespOther.FAILURE, typeAction, null);
                                        } else {
                                            onOther(TypeRespOther.FAILURE, null);
                                        }
                                        break;
                                }
                                break;
                            default:
                                numberCalls++;
                                if (boxDialog.isShowing() && numberCalls > 1) {
                                    // Após duas tentativas ativa-se o botão cancelar.
                                    if (boxDialog.getVisibleButton2() != 0) {
                                        boxDialog.setPositiveButton2(4, act.getString(R.string.lbl_cancel));
                                    }
                                }
                                if (!cancelCommand) {
                                    final int numberCallsObj = numberCalls;
                                    final TypeAction typeActionObj = typeAction;
                                    final String emailObj = (String) value;
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            recoveryUserPasswordPost(numberCallsObj, typeActionObj, emailObj, false);
                                        }
                                    }, timeSleepFailure);
                                } else {
                                    onOther(TypeRespOther.FAILURE, null);
                                }
                                break;
                        }
                        break;
                    case TOKEN_DEVICE:
                        Log.i(TAG, "onOtherHttp: " + resp.getCode() + "|" + typeAction + "|" +
                                strValueReturn + "|" + resp.getTypeReponde() + "|" + resp.getTypeMessage());
                        switch (resp.getCode()) {
                            case 1:
                                // Atualiza o valor no registro local se obteve sucesso no servidor.
                                App.getAppStatus().getUser().setRegisterGCM((String) resp.getValue());
                                // Both the in-memory user and the local table take the token
                                // returned in resp.getValue(); this needs a user in App status.
                                daoUser.updateTokenDevice((String) resp.getValue());
                                break;
                            // Failures are reported as FAILURE with no retry and no dialog
                            // handling.
                            default:
                                onOther(TypeRespOther.FAILURE, null);
                                break;
                        }
                        break;
                    // Replies for any other action are only logged.
                    default:
                        Log.i(TAG, "onOtherHttp: " + resp.getCode() + "|" + typeAction + "|" +
                                (value == null ? null : value) + "|" + resp.getTypeReponde() + "|" + resp
                                .getTypeMessage());
                        break;
                }
            }

            @Override
            public void getStartupParametersHttp(int numberCalls, ClsMessageHttpClient resp) {
                Log.i(TAG, "getStartupParametersHttp: " + resp.getCode() + "|" +
                        resp.getTypeReponde() + "|" + resp.getTypeMessage());
                // Startup parameters: code 1 reports LOAD_CONFIG with 1; failures end with
                // LOAD_CONFIG and 0. No dialog is involved.
                switch (resp.getCode()) {
                    case 1:
                        // A value equal to XX in any letter case skips the bit analysis, so the
                        // current payment types and flags stay as they are.
                        if (!resp.getValue().toString().toUpperCase().equals("XX")) {
                            // Analisa o código HEXADECIMAL enviado pelo servidor
                            analizeHexadecimal(resp.getValue().toString());
                        }
                        // Carrega os parâmetros iniciais do servidor.
                        onOther(TypeRespOther.LOAD_CONFIG, 1);
                        break;
                    case 80:
                    case 96:
                    case 97:
                    case 98:
                    case 99:
                        // Example: the public getStartupParameters starts at 1; a failure makes it
                        // 2, below 3, and retries after 1500 ms; a second failure makes it 3 and
                        // reports LOAD_CONFIG 0. With cancelCommand set, nothing is reported.
                        if (!cancelCommand) {
                            numberCalls++;
                            if (numberCalls < 3) {
                                final int numberCallsObj = numberCalls;
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getStartupParameters(numberCallsObj);
                                    }
                                }, timeSleepFailure);
                            } else {
                                onOther(TypeRespOther.LOAD_CONFIG, 0);
                            }
                        }
                        break;
                    default:
                        onOther(TypeRespOther.LOAD_CONFIG, 0);
                        break;
                }
            }
        });

    }

    /**
     * Listener of Facebook
     */
    private void facebookListener() {
        // Facebook outcomes pass through the dialog's timed close, so onDismiss decides the next
        // step.
        fb.addListener(new IneFacebook() {

            @Override
            public void onFailure(TypeAction typeAction, String text) {
                // The failure text shows for 3000 ms; the LOGOUT_FACEBOOK close then makes
                // onDismiss post a server logout if App status has a user.
                setVisibleBoxDialog(R.drawable.ic_info, false, false);
                boxDialog.setShow();
                boxDialog.dismissTimeCustom(text, 3000, 1, TypeRespLogin.LOGOUT_FACEBOOK,
                        typeAction, null);
            }

            @Override
            public void onComplete(TypeAction typeAction, ClsUser user) {
                // With the dialog open, login goes through onDismiss and
                // callloginWithNameFacebook, with a new dialog after 500 ms; without it the server
                // login starts at once and shows no dialog.
                if (boxDialog.isShowing()) {
                    boxDialog.setShow();
                    boxDialog.dismissTimeCustom(act.getString(R.string.lbl_data_facebook_allowed),
                            3000, user, TypeRespLogin.LOGIN_FACEBOOK, typeAction, null);
                } else {
                    loginWithName(0, typeAction, user, false, TypeConnectionLogin.FACEBOOK);
                }
            }

            @Override
            public void onNotInternet(TypeAction typeAction) {
                // The no-connection notice appears only with the dialog open, and its
                // CANCELED_FACEBOOK close ends silently in onDismiss; otherwise nothing happens.
                if (boxDialog.isShowing()) {
                    boxDialog.dismissTimeCustom("Sem conexão!", 3000, 1,
                            TypeRespLogin.CANCELED_FACEBOOK, typeAction, null);
                }
            }

            @Override
            public void onAvatar(Bitmap img) {
                // The image becomes bytes once and is stored in the local table; when App status
                // has a user, the bytes are also set on it and the listener gets a bitmap rebuilt
                // from them.
                byte[] value = ClsUtil.convertBitmapToBytes(img);
                daoUser.updatePhoto(value);
                if (App.getAppStatus().getUser() != null) {
                    App.getAppStatus().getUser().setPhoto(value);
                    onOther(TypeRespOther.AVATAR, ClsUtil.convertBytesToBitmap(value));
                }
            }
        });
    }

    /**
     * Rotorna o registro salvo na tabela login local
     *
     * @return ClsUser
     */
    public ClsUser getUser() {
        // Reads the local table on every call.
        return daoUser.getUser();
    }

    /**
     * Deleta o registro local salvo.
     *
     * @return true Se foi excluído com sucesso e false não foi deletado
     */
    public boolean deleteUser() {
        return daoUser.deleteUser(false);
    }

    /**
     * Builds a ClsUser from these five fields only and saves it locally; nothing is sent to the
     * server.
     */
    public boolean saveUser(String name, String email, String password, String cellphone, String fbID) {
        ClsUser user = new ClsUser();
        user.setName(name);
        user.setEmail(email);
        user.setPassword(password);
        user.setCellphone(cellphone);
        user.setFbID(fbID);
        return daoUser.saveUser(user);
    }

    /**
     * Atualiza o nome ou celular do usuário na tabela local
     *
     * @param name
     * @param cellphone
     * @return true Se atualizado com sucesso e false ocorreu erro na atualização
     */
    public boolean updateUserInfo(String name, String cellphone) {
        return daoUser.updateUserInfo(name, cellphone);
    }

    /**
     * Recupera o Token do Servidor Online para validar a autenticação em caso de login e senha do usuário
     *
     * @param numberCalls    int:
     * @param typeAction     TypeAction:
     * @param user           ClsUser:
     * @param callbackManger :
     */
    private void getToken(int numberCalls, TypeAction typeAction, ClsUser user, CallbackManager callbackManger) {
        try {
            Log.i(TAG, "getToken: " + numberCalls + "|" + App.getAppStatus().getStatusAuthorizationSession());
            // The reply arrives in onAuthenticationHttp with the same numberCalls, action, user
            // and callback manager, which the retries reuse.
            userApi.getToken(numberCalls, typeAction, user, callbackManger);
        } catch (Exception e) {

        }
    }

    /**
     * Efetua a requisição ao servidor enviando o login e senha como parâmetro.
     *
     * @param numberCalls    int
     * @param typeAction     TypeAction
     * @param typeConnection TypeConnectionLogin
     * @param user           ClsUser
     */
    private void loginWithName(int numberCalls, TypeAction typeAction, TypeConnectionLogin typeConnection, ClsUser user) {
        // Builds the login payload. For a password login, strLogin is Base64 of the literal LGN, a
        // backslash, the salt, a backslash, then RSA of Base64(e-mail or cellphone) + backslash +
        // Base64(password); a Facebook login uses the literal FBK and the Facebook ID in place of
        // the password.
        try {
            Log.i(TAG, "loginWithName: " + numberCalls + "|" + (user != null ? user.toString() : null) + "|" + typeConnection);
            JSONObject jsonParams = new JSONObject();

            String sendLogin;
            char[] res1;

            // The crypto helper is initialized from the session string stored by
            // onAuthenticationHttp before the salt and RSA calls use it.
            App.getAppStatus().getCrypto().inicialize(App.getAppStatus().getSessionSever());

            // A null or empty e-mail falls back to the cellphone, which then has to be non-null.
            if ((user.getEmail() != null) && !user.getEmail().equals("")) {
                res1 = ClsBase64Coder.encode(user.getEmail().getBytes());
            } else {
                res1 = ClsBase64Coder.encode(user.getCellphone().getBytes());
            }

            if (user.getFbID() == null) {
                char[] res2 = ClsBase64Coder.encode(user.getPassword().getBytes());
                String codeRSA = App.getAppStatus().getCrypto().getEncryptRSA(String.valueOf(res1) + "\\" + String
                        .valueOf(res2));
                sendLogin = String.valueOf(ClsBase64Coder.encode("LGN".getBytes())) + "\\"
                        + App.getAppStatus().getCrypto().getTokenSalt() + "\\"
                        + codeRSA;

            } else {
                char[] res2 = ClsBase64Coder.encode(user.getFbID().getBytes());
                String codeRSA = App.getAppStatus().getCrypto().getEncryptRSA(String.valueOf(res1) + "\\" + String
                        .valueOf(res2));
                sendLogin = String.valueOf(ClsBase64Coder.encode("FBK".getBytes())) + "\\"
                        + App.getAppStatus().getCrypto().getTokenSalt() + "\\"
                        + codeRSA;
            }

            // The same salt is sent inside strLogin and again as sToken.
            jsonParams.put("strLogin", sendLogin);
            jsonParams.put("sToken", App.getAppStatus().getCrypto().getTokenSalt());
            // The business code is added only when it is non-empty.
            if (!App.getAppStatus().getCli().getCodTelleTec().equals("")) {
                jsonParams.put("sCodCoopSS", App.getAppStatus().getCli().getCodTelleTec());
            }
            jsonParams.put("sVersao", App.getAppStatus().getCli().getVersionApp());

            // The reply comes back in onLoginWithNameHttp.
            userApi.loginWithName(jsonParams, numberCalls, typeAction, typeConnection, user);

        } catch (Exception e) {
            // Any exception, such as a null user or field, resets the login state, dismisses an
            // open dialog and reports FAILURE.
            App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.NONE);
            if (boxDialog.isShowing()) {
                boxDialog.dismiss();
            }
            onLoginWithName(TypeRespLogin.FAILURE, typeAction, null, null);
        }
    }

    /**
     * Efetua o logout remoto do usuário do aplicativo Passageiro.
     *
     * @param numberCalls
     * @param typeAction
     * @param callback
     */
    private void logoutPost(int numberCalls, TypeAction typeAction, boolean callback) {
        try {
            Log.i(TAG, "logoutPost: " + numberCalls + "|" + App.getAppStatus().getStatusAuthorizationSession());
            JSONObject jsonParams = new JSONObject();
            // Only the salt is sent; the reply goes to onLogoutSessionPostHttp.
            jsonParams.put("sToken", App.getAppStatus().getCrypto().getTokenSalt());
            userApi.logoutSessionPost(jsonParams, callback, numberCalls, typeAction);
        } catch (JSONException e) {

        }
    }

    /**
     * Regista o novo usuário e valida o mesmo através de código enviado por email.
     */
    private void newUserPost(int numberCalls, TypeAction typeAction, ClsUser user) {
        try {
            Log.i(TAG, "newUserPost: " + numberCalls + "|" + (user != null ? user.toString() : null));

            JSONObject jsonParams = new JSONObject();
            // Every ClsUser field is sent, plus SystemOP 1 and the salt; JSONObject.put with a
            // null value removes the key, so null fields are left out of the request.
            jsonParams.put("Name", user.getName());
            jsonParams.put("Email", user.getEmail());
            jsonParams.put("Cellphone", user.getCellphone());
            jsonParams.put("Password", user.getPassword());
            jsonParams.put("FacebookID", user.getFbID());
            jsonParams.put("Login", user.getLogin());
            // CodigoSS follows the same rule as login: it is sent only for a non-empty business
            // code.
            if (!App.getAppStatus().getCli().getCodTelleTec().equals("")) {
                jsonParams.put("CodigoSS", App.getAppStatus().getCli().getCodTelleTec());
            }
            jsonParams.put("SystemOP", 1);
            jsonParams.put("Address", user.getAddress());
            jsonParams.put("AddressNumber", user.getAddressNumber());
            jsonParams.put("Province", user.getProvince());
            jsonParams.put("City", user.getCity());
            jsonParams.put("State", user.getState());
            jsonParams.put("ZipCode", user.getZipCode());
            jsonParams.put("Phone1", user.getPhone1());
            jsonParams.put("Phone2", user.getPhone2());
            jsonParams.put("DataBirth", user.getDataBirth());
            jsonParams.put("CPF", user.getCpf());
            jsonParams.put("RG", user.getRg());
            jsonParams.put("CNH", user.getCnh());
            jsonParams.put("MaritalStatus", user.getMaritalStatus());
            jsonParams.put("Gender", user.getGender());
            jsonParams.put("CompanyID", user.getCompanyID());
            jsonParams.put("sToken", App.getAppStatus().getCrypto().getTokenSalt());
            userApi.newUserPost(numberCalls, typeAction, user, jsonParams);
        } catch (JSONException e) {

        }
    }

    /**
     * Atualiza o nome ou celular do usuário no servidor OnLine.
     *
     * @param numberCalls
     * @param typeAction
     * @param user
     */
    private void setUserUpdate(int numberCalls, TypeAction typeAction, ClsUser user) {
        try {
            Log.i(TAG, "setUserUpdate: " + numberCalls + "|" + (user != null ? user.toString() : null));
            JSONObject jsonParams = new JSONObject();
            // The name is always sent; the check below needs a user in App status to compare
            // cellphones against.
            jsonParams.put("sName", user.getName());
            // Se o número é igual ao atual não será enviado na requisicão
            if (!App.getAppStatus().getUser().getCellphone().equals(user.getCellphone())) {
                jsonParams.put("sCellphone", user.getCellphone());
            }
            // The reply is handled by the UPDATE_USER branch, which saves the name and cellphone
            // locally on code 1.
            jsonParams.put("sToken", App.getAppStatus().getCrypto().getTokenSalt());
            userApi.setUserUpdate(numberCalls, typeAction, user, jsonParams);
        } catch (JSONException e) {

        }
    }

    /**
     * Valida o Email do usuário através do código enviado
     *
     * @param numberCalls
     * @param typeAction
     * @param code
     * @param email
     */
    private void accountValidatePost(int numberCalls, TypeAction typeAction, String code, String email) {
        try {
            Log.i(TAG, "accountValidatePost: " + numberCalls + "|" + code + "|" + email);
            JSONObject jsonParams = new JSONObject();
            // No sToken is sent with this request; the {code, e-mail} array passed as value lets
            // the VALIDATE_ACCOUNT retry rebuild the call.
            jsonParams.put("sCode", code);
            jsonParams.put("sEmail", email);
            String[] value = {code, email};
            userApi.accountValidatePost(numberCalls, typeAction, value, jsonParams);
        } catch (JSONException e) {

        }
    }

    /**
     * Valida o código da atualização do celular do usuário
     *
     * @param numberCalls
     * @param typeAction
     * @param code
     */
    private void setValidateUserUpdate(int numberCalls, TypeAction typeAction, String code) {
        try {
            Log.i(TAG, "accountValidatePost: " + numberCalls + "|" + code);
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("sCode", code);
            jsonParams.put("sToken", App.getAppStatus().getCrypto().getTokenSalt());
            // The code string is also the value that the VALIDATE_UPDATE_USER branch resends on
            // retry.
            userApi.setValidateUserUpdate(numberCalls, typeAction, code, jsonParams);
        } catch (JSONException e) {

        }
    }

    /**
     * Cria um novo código de ativação para o usuário em caso do mesmo não ter recebido o código
     * enviado via email.
     */
    private void getNewAccessCode(int numberCalls, TypeAction typeAction, String email) {
        try {
            Log.i(TAG, "getNewAccessCode: " + numberCalls + "|" + email);
            JSONObject jsonParams = new JSONObject();
            // Only the e-mail is sent; the SMSFORWARDING branch retries through getNewAccessCode
            // with that same e-mail.
            jsonParams.put("sEmail", email);
            userApi.getNewAccessCode(numberCalls, typeAction, email, jsonParams);
        } catch (JSONException e) {

        }
    }

    /**
     * Recupera a senha do usuário que esqueceu.
     *
     * @param numberCalls
     * @param typeAction
     * @param email
     */
    private void recoveryUserPasswordPost(int numberCalls, TypeAction typeAction, String email) {
        try {
            Log.i(TAG, "recoveryUserPasswordPost: " + numberCalls + "|" + email);
            JSONObject jsonParams = new JSONObject();
            // Only the e-mail is sent; the FORGOT_PASSWORD branch retries through the public
            // overload with it and also puts it in bold in the success text.
            jsonParams.put("sEmail", email);
            userApi.recoveryUserPasswordPost(numberCalls, typeAction, email, jsonParams);
        } catch (JSONException e) {

        }
    }

    /**
     * Atualiza o token do cliente para ser possivel enviar as notificações da mobilidade (Aplicativo
     * Passageiro).
     *
     * @param numberCalls
     * @param typeAction
     * @param tokenDevice
     */
    public void setUpdateDeviceToken(int numberCalls, TypeAction typeAction, String tokenDevice) {
        try {
            Log.i(TAG, "setUpdateDeviceToken: " + numberCalls + "|" + tokenDevice);
            JSONObject jsonParams = new JSONObject();
            // Public so other code can push a token. Replies with TypeAction.TOKEN_DEVICE store
            // the token locally on code 1 and report FAILURE otherwise.
            jsonParams.put("sToken", App.getAppStatus().getCrypto().getTokenSalt());
            // Token do aparelho para envio das notificações
            jsonParams.put("sDeviceToken", tokenDevice);
            // Informa o SO do aplicativo.
            jsonParams.put("sSO", 0);
            userApi.setUpdateDeviceToken(numberCalls, typeAction, tokenDevice, jsonParams);
        } catch (JSONException e) {

        }
    }

    /**
     * Carrega os parâmetros iniciais do aplicativo Passageiro do servidor Online.
     */
    private void getStartupParameters(int numberCalls) {
        try {
            JSONObject jsonParams = new JSONObject();
            // A fixed sToken is sent instead of the session salt, so this request needs no
            // session.
            jsonParams.put("sToken", "TXOnApp");
            jsonParams.put("sCodTelletec", ctx.getString(R.string.code_business));
            userApi.getStartupParameters(numberCalls, jsonParams);
        } catch (JSONException e) {

        }
    }

    // ==========================================
    //   Metodos publicos disponibilizados
    // ==========================================

    public void authenticationAut(int numberCalls, TypeAction typeAction, ClsUser user, CallbackManager callbackManger,
                                  boolean viewBoxDialog) {
        // Entry point: from the two App states it decides whether to start authentication, only
        // show progress, or report success at once. The action is saved first, so replies that
        // arrive with NONE can use it.
        typeActionMaster = typeAction;
        if (App.getAppStatus().getStatusAuthorizationSession() == typeStatusAuthorization.NONE) {
            // O serviço está disponível para utilização.
            authentication(numberCalls, typeAction, user, callbackManger, viewBoxDialog);
        } else {
            // A session that is authorizing or waiting, or a login in STANDBY, means a flow is
            // under way: only the authenticating text is shown (through the toggling
            // setVisibleBoxDialog) and no request starts.
            if (App.getAppStatus().getStatusAuthorizationSession() == typeStatusAuthorization.AUTHORIZING
                    || App.getAppStatus().getStatusAuthorizationSession() == typeStatusAuthorization.WAITING_SLEEP
                    || App.getAppStatus().getStatusAuthorizationLogin() == typeStatusAuthorization.STANDBY) {
                if (viewBoxDialog) {
                    setVisibleBoxDialog(R.drawable.ic_info, true, false);
                    boxDialog.setText(act.getString(R.string.lbl_authenticating));
                }
            } else {
                // A login that is authorizing or waiting gets the logging-in text, again with no
                // request.
                if (App.getAppStatus().getStatusAuthorizationLogin() == typeStatusAuthorization.AUTHORIZING
                        || App.getAppStatus().getStatusAuthorizationLogin() == typeStatusAuthorization
                        .WAITING_SLEEP) {
                    if (viewBoxDialog) {
                        setVisibleBoxDialog(R.drawable.ic_info, true, false);
                        boxDialog.setText(act.getString(R.string.lbl_logging_in));
                    }
                } else {
                    // Session AUTHORIZED with login AUTHORIZED or NONE both report SUCESS at once
                    // with no pendency; any other combination takes no branch.
                    if (App.getAppStatus().getStatusAuthorizationSession() == typeStatusAuthorization.AUTHORIZED
                            && App.getAppStatus().getStatusAuthorizationLogin() == typeStatusAuthorization.AUTHORIZED) {
                        onLoginWithName(TypeRespLogin.SUCESS, typeAction, null,
                                null);
                    } else if (App.getAppStatus().getStatusAuthorizationSession() == typeStatusAuthorization.AUTHORIZED
                            && App.getAppStatus().getStatusAuthorizationLogin() == typeStatusAuthorization.NONE) {
                        onLoginWithName(TypeRespLogin.SUCESS, typeAction, null, null);
                    }
                }
            }
        }
    }

    /**
     * Efetua a autenticação junto ao servidor OnLine.
     * <p/>
     * Caso não tenha registro de sessão no servidor OnLine efetua a requisicão do token ao servidor
     * para que posteriormente seja efetuada a tentativa de login e senha do usuário.
     *
     * @param numberCalls Este paramêtro define o numero de chamadas para o servidor,
     *                    é usado internamente na classe a fim de definir o lopping de requisição
     *                    no servidor Online caso não seja possivel obter sucesso na autenticação
     *                    efetuada.
     * @param typeAction  Determina qual o tipo de ação que será efetuada em caso de sucesso
     *                    ou erro no processamento do servidor.
     * @param user        ClsUser: Object com o nome e senha do usuário para que seja possivel
     *                    submeter o login e senha ao servidor Online.
     * @param viewDialog
     * @see TypeAction
     */
    private void authentication(int numberCalls, TypeAction typeAction, ClsUser user, CallbackManager callbackManger,
                                boolean viewDialog) {
        // Caso a sessão ainda não esteja autorizada, solicita o token ao servidor.
        if (App.getAppStatus().getStatusAuthorizationSession() != typeStatusAuthorization.AUTHORIZED) {
            // viewDialog true goes through the toggle, which shows a hidden dialog.
            if (viewDialog) {
                setVisibleBoxDialog(R.drawable.ic_info, true, false);
            }
            // The first call clears cancelCommand, sets the text and puts the login state in
            // STANDBY, which makes authenticationAut show progress rather than start again.
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_authenticating));
                App.getAppStatus().setStatusAuthorizationLogin(typeStatusAuthorization.STANDBY);
            }
            // Apenas as requisições pendentes pode efetuar uma nova autenticação pois já existe uma em andamento
            if (numberCalls > 0 || App.getAppStatus().getStatusAuthorizationSession() == typeStatusAuthorization.NONE) {
                // Example: a first call while the session is AUTHORIZING sends nothing; a retry
                // with numberCalls 2 sends whatever the state.
                getToken(numberCalls, typeAction, user, callbackManger);
            }
        } else {
            // Sessão já autorizada: efetua o login
            if (App.getAppStatus().getUser() != null) {
                if (App.getAppStatus().getUser().getFbID() == null) { // Login do usuario atual
                    loginWithName(numberCalls, typeAction, user, viewDialog, TypeConnectionLogin.EMAIL);
                } else { // Login do Facebook
                    // Apenas as requisições pendentes pode efetuar uma nova autenticação pois já existe uma em andamento
                    if (numberCalls > 0 || App.getAppStatus().getStatusAuthorizationLogin() == typeStatusAuthorization
                            .NONE) {
                        loginFacebook(callbackManger, typeAction);
                    }
                }
            } else { // Usuário não existe em cache/variavel local de login
                // Success is reported with no pendency and no login request.
                onLoginWithName(TypeRespLogin.SUCESS, typeAction, null, null);
            }
        }
    }

    /**
     * Needs fb, which only the three-argument constructor and restoreClass create.
     */
    public void facebookSendInvite(Activity act) {
        fb.facebookSendInvite(act);
    }

    /**
     * Conecta através do Login e Senha com o servidor Online.
     *
     * @param numberCalls
     * @param typeAction
     * @param user
     * @param viewDialog
     */
    public void loginServer(int numberCalls, TypeAction typeAction, ClsUser user, CallbackManager callbackManger,
                            boolean viewDialog) {
        // A null user also takes the Facebook branch, since password login needs a non-null user
        // with no Facebook ID.
        if (user != null && user.getFbID() == null) { //Login do usuário atual
            loginWithName(numberCalls, typeAction, user, viewDialog, TypeConnectionLogin.EMAIL);
        } else { //Login do Facebook
            if (viewDialog) {
                setVisibleBoxDialog(R.drawable.ic_info, true, false);
                boxDialog.setText(act.getString(R.string.lbl_entering_Facebook));
            }
            loginFacebook(callbackManger, typeAction);
        }
    }

    /**
     * Guard around the request builder of the same name. An AUTHORIZED login reports SUCESS at
     * once; otherwise it may toggle the dialog, resets cancelCommand on the first call, and sends
     * only on a retry or when the login state is NONE or STANDBY, so a first call during
     * AUTHORIZING or WAITING_SLEEP sends nothing.
     */
    private void loginWithName(int numberCalls, TypeAction typeAction, ClsUser user, boolean viewDialog,
                               TypeConnectionLogin typeConnection) {
        try {
            // Caso já esteja efetuado o login não executa novamente.
            if (App.getAppStatus().getStatusAuthorizationLogin() != typeStatusAuthorization.AUTHORIZED) {
                if (viewDialog) {
                    setVisibleBoxDialog(R.drawable.ic_info, true, false);
                }
                if (numberCalls == 0) {
                    cancelCommand = false;
                    boxDialog.setText(act.getString(R.string.lbl_logging_in));
                }
                if (numberCalls > 0 || App.getAppStatus().getStatusAuthorizationLogin() == typeStatusAuthorization
                        .NONE || App.getAppStatus().getStatusAuthorizationLogin() == typeStatusAuthorization
                        .STANDBY) {
                    loginWithName(numberCalls, typeAction, typeConnection, user);
                }
            } else {
                onLoginWithName(TypeRespLogin.SUCESS, typeAction, null, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "loginWithName: " + numberCalls + "|" + typeAction + "|" + viewDialog + "Message: " + e
                    .getMessage());
        }
    }

    /**
     * Efetua o logout remoto do usuário no servidor OnLine.
     *
     * @param numberCalls
     * @param typeAction
     * @param viewDialog
     * @param callback
     */
    public void logoutPost(int numberCalls, TypeAction typeAction, boolean callback, boolean viewDialog) {
        // Same wrapper pattern as the other public requests: optional dialog toggle; on
        // numberCalls 0, cancelCommand reset and the sending text; then the private request. Any
        // exception, including one from a null boxDialog, is only logged.
        try {
            if (viewDialog) {
                setVisibleBoxDialog(R.drawable.ic_info, true, false);
            }
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_sending));
            }
            logoutPost(numberCalls, typeAction, callback);
        } catch (Exception e) {
            Log.e(TAG, "logoutPost: " + numberCalls + "|" + typeAction + "|" + callback + "|" + viewDialog +
                    "Message: " + e.getMessage());
        }
    }

    /**
     * Recupera a senha do usuário que esqueceu.
     *
     * @param numberCalls
     * @param typeAction
     * @param email
     * @param viewDialog
     */
    public void recoveryUserPasswordPost(int numberCalls, TypeAction typeAction, String email, boolean viewDialog) {
        // The FORGOT_PASSWORD retry enters here with viewDialog false and numberCalls above 0, so
        // the dialog is not toggled and cancelCommand is not reset.
        try {
            if (viewDialog) {
                setVisibleBoxDialog(R.drawable.ic_info, true, false);
            }
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_sending));
            }
            recoveryUserPasswordPost(numberCalls, typeAction, email);
        } catch (Exception e) {
            Log.e(TAG, "recoveryUserPasswordPost: " + numberCalls + "|" + typeAction + "|" + email + "|" + viewDialog +
                    "Message: " + e.getMessage());
        }
    }

    /**
     * Valida o código recebido via email.
     *
     * @param numberCalls
     * @param typeAction
     * @param code
     * @param email
     */
    public void accountValidatePost(int numberCalls, TypeAction typeAction, String code, String email, boolean
            viewDialog) {
        // The VALIDATE_ACCOUNT retry enters here with the code and e-mail restored from the {code,
        // e-mail} array.
        try {
            if (viewDialog) {
                setVisibleBoxDialog(R.drawable.ic_info, true, false);
            }
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_sending));
            }
            accountValidatePost(numberCalls, typeAction, code, email);
        } catch (Exception e) {
            Log.e(TAG, "accountValidatePost: " + numberCalls + "|" + typeAction + "|" + code + "|" + email +
                    "|" + viewDialog + "Message: " + e.getMessage());
        }
    }

    /**
     * Valida o código da atualização do celular
     *
     * @param numberCalls
     * @param typeAction
     * @param code
     */
    public void setValidateUserUpdate(int numberCalls, TypeAction typeAction, String code, boolean viewDialog) {
        // The VALIDATE_UPDATE_USER retry enters here with the same code and viewDialog false.
        try {
            if (viewDialog) {
                setVisibleBoxDialog(R.drawable.ic_info, true, false);
            }
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_sending));
            }
            setValidateUserUpdate(numberCalls, typeAction, code);
        } catch (Exception e) {
            Log.e(TAG, "setValidateUserUpdate: " + numberCalls + "|" + typeAction + "|" + code +
                    "|" + viewDialog + "Message: " + e.getMessage());
        }
    }

    /**
     * Recupera o código para validação do registro do email digitado.
     *
     * @param numberCalls
     * @param typeAction
     * @param email
     * @param viewDialog
     */
    public void getNewAccessCode(int numberCalls, TypeAction typeAction, String email, boolean viewDialog) {
        // The SMSFORWARDING retry enters here with the same e-mail and viewDialog false.
        try {
            if (viewDialog) {
                setVisibleBoxDialog(R.drawable.ic_info, true, false);
            }
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_sending));
            }
            getNewAccessCode(numberCalls, typeAction, email);
        } catch (Exception e) {
            Log.e(TAG, "getNewAccessCode: " + numberCalls + "|" + typeAction + "|" + email + "|" + viewDialog +
                    "Message: " + e.getMessage());
        }
    }

    /**
     * Regista o novo usuário e valida o mesmo através de código enviado por email.
     *
     * @param numberCalls
     * @param typeAction
     * @param user
     * @param viewDialog
     */
    public void newUserPost(int numberCalls, TypeAction typeAction, ClsUser user, boolean viewDialog) {
        // The CREATE_ACCOUNT retry enters here with the same ClsUser; user must be non-null for
        // the request to be built.
        try {
            if (viewDialog) {
                setVisibleBoxDialog(R.drawable.ic_info, true, false);
            }
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_sending));
            }
            newUserPost(numberCalls, typeAction, user);
        } catch (Exception e) {
            Log.e(TAG, "newUserPost: " + numberCalls + "|" + typeAction + "|" + user.getEmail() + "|" +
                    viewDialog + "Message: " + e.getMessage());
        }
    }

    /**
     * Método utilizado para devolver a tela e exibir o alerta ao usuario em caso de cancelamento
     * do login via {@code Facebook}.
     * @param typeAction
     */
    public void facebookErroLogin(TypeAction typeAction) {
        // Acts only when the dialog is open; the CANCELED_FACEBOOK close then ends in onDismiss
        // without notifying the listener.
        if (boxDialog.isShowing()) {
            boxDialog.setShow();
            boxDialog.dismissTimeCustom(act.getString(R.string.lbl_login_facebook_canceled), 3000, null,
                    TypeRespLogin.CANCELED_FACEBOOK, typeAction, null);
        }
    }

    /**
     * Atualiza o nome ou celular do usuário no servidor OnLine.
     *
     * @param numberCalls
     * @param typeAction
     * @param user
     * @param viewDialog
     */
    public void setUserUpdate(int numberCalls, TypeAction typeAction, ClsUser user, boolean viewDialog) {
        // The UPDATE_USER retry enters here with the same ClsUser and viewDialog false.
        try {
            if (viewDialog) {
                setVisibleBoxDialog(R.drawable.ic_info, true, false);
            }
            if (numberCalls == 0) {
                cancelCommand = false;
                boxDialog.setText(act.getString(R.string.lbl_sending));
            }
            setUserUpdate(numberCalls, typeAction, user);
        } catch (Exception e) {
            Log.e(TAG, "setUserUpdate: " + numberCalls + "|" + typeAction + "|" + user.getEmail() + "|" +
                    viewDialog + "Message: " + e.getMessage());
        }
    }

    /**
     * Recupera os parâmetros do servidor.
     */
    public void getStartupParameters() {
        try {
            // Starts at numberCalls 1, so getStartupParametersHttp allows one retry before
            // reporting LOAD_CONFIG 0.
            getStartupParameters(1);
        } catch (Exception e) {
            Log.e(TAG, "getStartupParameters: " + e.getMessage());
        }
    }

    /**
     * Faz logout do aplicativo.
     */
    public void logoutDevice() {
        // Called by the logout OK reply before success is reported; the work is done by
        // CtrDisconnect with the current Activity.
        CtrDisconnect dis = new CtrDisconnect(act);
        dis.logoutDevice();
    }

    public void updateAvatar(String facebookID) {
        // The downloaded image arrives in onAvatar, which stores it and notifies the listener.
        fb.downloadAvatar(facebookID);
    }

    /**
     * Registra o número de aparelho para enviar as notificações PUSH.
     */
    public void setRegisterGCMNew() {
        // Fetches the Firebase token off the main thread; if the call throws, id stays at -1.
        // onPostExecute sends setUpdateDeviceToken only when the stored token is null or
        // different: a stored token equal to the fetched one sends nothing.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String id = "-1";
                try {
                    id = FirebaseInstanceId.getInstance().getToken();
                } catch (Exception e) {

                }
                return id;
            }

            @Override
            protected void onPostExecute(String id) {
                // Reads the user in App status, so it must be set before this runs; login success
                // sets it just before calling.
                if (App.getAppStatus().getUser().getRegisterGCM() == null
                        || !App.getAppStatus().getUser().getRegisterGCM().equals(id)) {
                    setUpdateDeviceToken(0, TypeAction.TOKEN_DEVICE, id);
                }
            }
        }.execute(null, null, null);
    }

    // ==========================================
    //   Listener
    // ==========================================

    private void onAuthentication(boolean value) {
        // Each dispatcher walks userListeners, which addListener keeps at one entry at most.
        for (IneUser listener : userListeners) {
            listener.onAuthentication(value);
        }
    }

    private void onLoginWithName(TypeRespLogin type, TypeAction typeAction, String pendency, String message) {
        for (IneUser listener : userListeners) {
            listener.onLoginWithName(type, typeAction, pendency, message);
        }
    }

    private void onLogoutSessionPost(TypeRespLogout typeResp) {
        for (IneUser listener : userListeners) {
            listener.onLogoutSessionPost(typeResp);
        }
    }

    private void onOther(TypeRespOther typeResp, Object value) {
        for (IneUser listener : userListeners) {
            listener.onOther(typeResp, value);
        }
    }

    /**
     * Only the first listener is kept; once the list has an entry, later calls are ignored.
     */
    public void addListener(IneUser listener) {
        if (userListeners.size() == 0) {
            userListeners.add(listener);
        }
    }

    /**
     * Parcelable implements
     */

    public enum TypeConnectionLogin {
        /**
         * EMAIL and FACEBOOK are given to userApi.loginWithName and come back in
         * onLoginWithNameHttp, where FACEBOOK triggers the avatar download.
         */
        EMAIL, FACEBOOK, GOOGLE_PLUS
    }

    /**
     * Rebuilds through the private constructor, so the result needs restoreClass before use.
     */
    public static final Parcelable.Creator<CtrUser> CREATOR = new Parcelable.Creator<CtrUser>() {
        public CtrUser createFromParcel(Parcel in) {
            return new CtrUser(in);
        }

        public CtrUser[] newArray(int size) {
            return new CtrUser[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are 0.
        return 0;
    }

    /**
     * Esconde a caixa de dialogo antes de gravar a classe no {@code Parcel}.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        if (boxDialog != null && boxDialog.isShowing()) {
            boxDialog.hide();
        }
        // Only mData is written; the dialog's state has to be saved separately through
        // getStateBoxDialog.
        out.writeInt(mData);
    }

    /**
     * Avalia se existe alguma restrição de versão do aplicativo Passageiro que faça com o mesmo tenha
     * que ser atualizado.
     *
     * @param value
     */
    private void analizeNewVersion(int value) {
        // 1 asks for an update and 2 forces one; both are sent as NEW_VERSION_APP with the same
        // number, and any other value, including 0, reports nothing.
        switch (value) {
            case 1: // Solicita Atualização no Aplicativo
                onOther(TypeRespOther.NEW_VERSION_APP, 1);
                break;
            case 2: // Obriga a Atualização no Aplicativo
                onOther(TypeRespOther.NEW_VERSION_APP, 2);
                break;
        }
    }

    /**
     * Este método recebe um código hexadecimal em forma de String para manipular as configurações
     * de tipos de licenças a fim de liberar ou inabilitar o acesso do usuário as funcionalidades.
     * Cada bit do código habilita uma forma de pagamento ou configuração.
     *
     * @param value Código Hexadecimal em forma de String (Ex: XXXXXX)
     */
    private void analizeHexadecimal(String value) {
        // Payment types are cleared first, so a string with no payment bits leaves none. Feature
        // flags whose bit is 0 are not reset by this method.
        App.getAppStatus().getCli().clearFormaPGTO();
        String parameters = ClsUtil.hexToBin(value);
        // count always equals i, so bit position i picks the case; positions beyond 28 match no
        // case and are ignored.
        int count = 0;
        // Example: if hexToBin returns 1001, position 0 adds VOUCHER (10, 3) and position 3 adds
        // DINHEIRO (1, 0), while positions 1 and 2 add nothing. A character other than a digit
        // makes Integer.parseInt throw.
        for (int i = 0; i < parameters.toCharArray().length; i++) {
            switch (count) {
                case 0:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().addFormaPGTO(10, 3, ClsFormaPGTO.TypeFormaPgto.VOUCHER);
                    }
                    break;
                case 1:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().addFormaPGTO(5, 1, ClsFormaPGTO.TypeFormaPgto.VISA);
                    }
                    break;
                case 2:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().addFormaPGTO(4, 2, ClsFormaPGTO.TypeFormaPgto.MASTER);
                    }
                    break;
                case 3:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().addFormaPGTO(1, 0, ClsFormaPGTO.TypeFormaPgto.DINHEIRO);
                    }
                    break;
                case 4:
                    // Bit 4 and the other non-payment bits set client flags rather than add
                    // payment types.
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli()
                                .setNumeroNull(true);
                    }
                    break;
                case 5:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().setViewTaxi(true);
                    }
                    break;
                case 6:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().addFormaPGTO(9, 4, ClsFormaPGTO.TypeFormaPgto.ETICKET);
                    }
                    break;
                case 7:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().setObrigarDestino(true);
                    }
                    break;
                case 8:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().addFormaPGTO(0, 7, ClsFormaPGTO.TypeFormaPgto.AMEX);
                    }
                    break;
                case 9:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().addFormaPGTO(8, 6, ClsFormaPGTO.TypeFormaPgto.COOPACARD);
                    }
                    break;
                case 10:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().setObrigarFormaPGTO(true);
                    }
                    break;
                case 11:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().addFormaPGTO(11, 5, ClsFormaPGTO.TypeFormaPgto.WAPPA);
                    }
                    break;
                case 12:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().setNaoProgramar(true);
                    }
                    break;
                case 13:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().addFormaPGTO(12, 8, ClsFormaPGTO.TypeFormaPgto.EVOUCHER);
                    }
                    break;
                case 14:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().addFormaPGTO(13, 9, ClsFormaPGTO.TypeFormaPgto.VOUCHER_AVULSO);
                    }
                    break;
                case 15:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().addFormaPGTO(7, 10, ClsFormaPGTO.TypeFormaPgto.CHEQUE);
                    }
                    break;
                case 16:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().addFormaPGTO(6, 11, ClsFormaPGTO.TypeFormaPgto.CARTAO_DEBITO);
                    }
                    break;
                case 17:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().setGeocodeMapLink(true);
                    }
                    break;
                case 18:
                    // Bit 18 both adds a payment type and sets its matching active flag.
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().addFormaPGTO(14, 12, ClsFormaPGTO.TypeFormaPgto.PAYPAL);
                        App.getAppStatus().getCli().setPayPalActive(true);
                    }
                    break;
                case 19:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().setViewMessage(true);
                    }
                    break;
                case 20:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().addFormaPGTO(3, 13, ClsFormaPGTO.TypeFormaPgto.ELO);
                    }
                    break;
                case 21:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().setObrigarDestinoFaturado(true);
                    }
                    break;
                case 22:
                    // Bit 22 is the only bit whose 1 turns a setting off, hiding the help menu.
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().setViewMenuHelp(false);
                    }
                    break;
                case 23:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli()
                                .addFormaPGTO(2, 14, ClsFormaPGTO.TypeFormaPgto.DINHEIRO_30_OFF);
                    }
                    break;
                case 24:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().setDestinoFindGoogle(true);
                    }
                    break;
                case 25:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().setNaoValidaNumero(true);
                    }
                    break;
                case 26:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().setNovoNomeBotaoChamarTaxi(true);
                    }
                    break;
                case 27:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().setViewValueEstimated(true);
                    }
                    break;
                case 28:
                    if (Integer.parseInt(String.valueOf(parameters.charAt(i))) == 1) {
                        App.getAppStatus().getCli().setCallTaxiDesconto(true);
                    }
                    break;
            }
            count++;
        }
    }
}
