/*
 * Runs the login screen, which collects an ID and password, checks that both are non-empty and
 * passes them to CtrUser.loginServer together with a Facebook CallbackManager. The Facebook button
 * uses the same call with no user. Login results come back through an IneUser listener: success
 * closes the screen with RESULT_OK, SMS confirmation opens ActValidation, an invalid user opens
 * ActCreateAccount and a wrong password opens ActForgotPassword. The first two of those screens
 * return under request code 210 with credentials that are submitted again. State is saved to the
 * Bundle and rebuilt in restoreActivity, which must create ctrUser and loadingDialog before their
 * listeners are attached.
 */
package br.com.telletec.taxion.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.control.CtrConfig;
import br.com.telletec.taxion.control.CtrUser;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsCustomScrollView;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneDialogDemo;
import br.com.telletec.taxion.model.IneUser;
import br.com.telletec.taxion.util.ClsCryptoAux;
import br.com.telletec.taxion.util.ClsUtil;

import com.facebook.CallbackManager;

import java.util.Timer;
import java.util.TimerTask;

public class ActLogin extends Activity {

    /**
     * Created on every restore and used to persist the demo checkbox choice under the key the demo
     * dialog reports.
     */
    private CtrConfig ctrConf;
    /**
     * Built fresh on first start or deserialized from the Bundle, then rebound with restoreClass;
     * userListeners attaches to whichever instance results.
     */
    private CtrUser ctrUser;
    /**
     * Shared alert and progress dialog; restoreDialog may replace it, so listeners must be added
     * after restoreActivity.
     */
    private ActDialog loadingDialog;
    /**
     * Set only when callDemo actually shows the demo dialog.
     */
    private ActDialogDemo demo;
    /**
     * Holds at most one pending menu check; it is cancelled before a new one is scheduled and
     * again in onDestroy.
     */
    private Timer timerAniMenu;
    /**
     * Recreated on each restore, passed into every loginServer call and fed activity results other
     * than request 210.
     */
    CallbackManager callbackManager;
    /**
     * True once the demo should not be shown again; it is saved in the Bundle so a rotation does
     * not reopen the demo.
     */
    private boolean viewDemo = false;
    /**
     * Built from the configured IMEI and initialization values and handed to CtrUser.
     */
    private ClsCryptoAux cryptoAux;

    private ImageView imgLogo;
    private RelativeLayout lytTopBar;
    private ClsCustomScrollView svLogin;
    private ImageButton btnClose;
    private EditText txtID, txtPassword;
    private Button btnLogin;
    private TextView txtForgotPassword;
    private RelativeLayout btnLoginFacebook, btnLoginGoogle, btnCreateAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The slide-up entrance pairs with the slide-down exit in closeActivity.
        overridePendingTransition(R.anim.slide_up_in,
                R.anim.slide_up_out);
        ClsUtil.setLanguage();

        setContentView(R.layout.lyt_act_login_new2);
        // Views must be bound first because loadListeners dereferences them and restoreActivity
        // reads txtID focus.
        initializeObjects();
        loadListeners();
        setLogo();
        // Creates ctrUser and loadingDialog, so it must run before dialogListeners and
        // userListeners, which would otherwise hit null.
        restoreActivity(savedInstanceState);
        dialogListeners();
        userListeners();
    }

    /**
     * Binds the views of lyt_act_login_new2 into fields used by every handler below.
     */
    private void initializeObjects() {
        try {
            this.imgLogo = (ImageView) findViewById(R.id.imgLogo);
            this.lytTopBar = (RelativeLayout) findViewById(R.id.lytTopBar);
            this.svLogin = (ClsCustomScrollView) findViewById(R.id.svLogin);
            this.btnClose = (ImageButton) findViewById(R.id.btnClose);
            this.txtID = (EditText) findViewById(R.id.txtID);
            this.txtPassword = (EditText) findViewById(R.id.txtPassword);
            this.btnLogin = (Button) findViewById(R.id.btnLogin);
            this.txtForgotPassword = (TextView) findViewById(R.id.txtForgotPassword);
            this.btnLoginFacebook = (RelativeLayout) findViewById(R.id.btnLoginFacebook);
            this.btnLoginGoogle = (RelativeLayout) findViewById(R.id.btnLoginGoogle);
            this.btnCreateAccount = (RelativeLayout) findViewById(R.id.btnCreateAccount);
        } catch (Exception e) {
        }

    }

    private void loadListeners() {
        try {
            // Each size change of the scroll view goes through AniMenu, which debounces the events
            // before toggling the top bar.
            this.svLogin.setEventChangedListener(new ClsCustomScrollView.EventScrollChangeListener() {
                @Override
                public void onSize() {
                    AniMenu();
                }
            });

            this.btnClose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    closeActivity(0);
                }
            });

            this.btnLogin.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The login button and the keyboard Done action share this path: validate,
                    // build a user from the two fields, then authenticate.
                    if (validLogin()) {
                        ClsUser user = new ClsUser();
                        user.setEmail(txtID.getText().toString());
                        user.setPassword(txtPassword.getText().toString());
                        authenticationControl(user);
                    }
                }
            });

            txtID.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Focus swaps both the field frame drawable and the text colour, black
                        // when focused and dark gray otherwise.
                        customLayoutSelected(R.id.lytID, R.id.txtID, R.drawable.mol_login_id_cornes_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytID, R.id.txtID, R.drawable.mol_login_id_cornes, R.color.gray_dark);
                    }
                }
            });

            txtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        customLayoutSelected(R.id.lytPassword, R.id.txtPassword, R.drawable.mol_login_pass_cornes_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytPassword, R.id.txtPassword, R.drawable.mol_login_pass_cornes, R.color.gray_dark);
                    }
                }
            });

            txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the Done action is handled; it is reported as handled even when
                    // validation fails, so the keyboard does not run its default Done behaviour.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (validLogin()) {
                            ClsUser user = new ClsUser();
                            user.setEmail(txtID.getText().toString());
                            user.setPassword(txtPassword.getText().toString());
                            ActLogin.this.authenticationControl(user);
                        }
                        handled = true;
                    }
                    return handled;
                }
            });

            txtForgotPassword.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Passes the current ID text, possibly empty, as the "validate" extra.
                    callForgotPassword(txtID.getText().toString());
                }
            });

            btnCreateAccount.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // A null user skips the email-to-cellphone rewrite in callCreateAccount.
                    callCreateAccount(null);
                }
            });


            this.btnLoginFacebook.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Facebook login is loginServer with a null user, so CtrUser takes its
                    // credentials from the Facebook flow via callbackManager.
                    facebookControl();
                }
            });

            this.btnLoginGoogle.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                }
            });
        } catch (Exception e) {
        }
    }

    private void restoreActivity(Bundle savedInstanceState) {
        // These three are created on both fresh and restored starts.
        ctrConf = new CtrConfig(this);
        this.callbackManager = CallbackManager.Factory.create();
        loadingDialog = new ActDialog(this, ActLogin.this);
        try {
            // Fresh start: new crypto helper and controller, and the demo is offered if the help
            // menu flag is set.
            if (savedInstanceState == null) {
                cryptoAux = new ClsCryptoAux(App.getAppStatus().getConf().getImei(), App.getAppStatus().getConf().getInitialization());
                ctrUser = new CtrUser(this, this, cryptoAux);


                if (App.getAppStatus().getCli().isViewMenuHelp()) {
                    viewDemo = callDemo();
                }
            } else {


                // The saved status replaces the live one only when there is none or the saved one
                // is newer; saved restore time 500 against live 400 replaces it, 400 against 500
                // keeps the live one.
                ClsAppStatus appStatus = (ClsAppStatus) savedInstanceState.getSerializable("appStatus");

                if (App.getAppStatus() == null || appStatus.getTimeRestore() > App.getAppStatus().getTimeRestore())
                    App.setAppStatus(appStatus);

                // Runs before dialogListeners, so a replacement dialog created here still gets the
                // listener.
                restoreDialog((ClsDialog) savedInstanceState.getSerializable("dialogMain"));
                cryptoAux = new ClsCryptoAux(App.getAppStatus().getConf().getImei(), App.getAppStatus().getConf().getInitialization());

                ctrUser = (CtrUser) savedInstanceState.getSerializable("ctrUser");
                // The deserialized controller has no context; restoreClass reattaches this
                // activity, the new crypto helper and its saved dialog state.
                ctrUser.restoreClass(this, this, cryptoAux, (ClsDialog) savedInstanceState.getSerializable("dialog"));

                viewDemo = savedInstanceState.getBoolean("viewDemo");
                // The demo reopens after a restore only if it had not already been marked as
                // viewed.
                if (App.getAppStatus().getCli().isViewMenuHelp() && !viewDemo) {
                    callDemo();
                }
            }

            // Highlights the focused ID field, or the password field in every other case.
            if (this.txtID.isFocused())
                customLayoutSelected(R.id.lytID, R.id.txtID, R.drawable.mol_login_id_cornes_select, R.color.black);
            else
                customLayoutSelected(R.id.lytPassword, R.id.txtPassword, R.drawable.mol_login_pass_cornes_select, R.color.black);
        } catch (Exception e) {
            Log.e("ActLogin", "restoreActivity: " + e.getMessage());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        // These keys must match the ones read in restoreActivity; the controller and both dialog
        // states travel as Serializable.
        outState.putSerializable("appStatus", App.getAppStatus());
        outState.putSerializable("dialogMain", loadingDialog.getDlg());
        outState.putSerializable("dialog", ctrUser.getStateBoxDialog());
        outState.putSerializable("ctrUser", ctrUser);
        outState.putBoolean("viewDemo", viewDemo);
    }

    private void demoListeners() {
        demo.addListener(new IneDialogDemo() {

            @Override
            public void onClickLayout(String callClass, int code) {
                // Any tap on the demo layout marks it as viewed; code 1 also opens account
                // creation.
                viewDemo = true;
                if (code == 1) {
                    callCreateAccount(null);
                }
            }

            @Override
            public void onClickCheck(String callClass, boolean check) {
                // The checkbox is stored as "1" or "0" both in memory and in preferences; callDemo
                // shows the demo only while the value is "0".
                if (check) {
                    App.getAppStatus().getConf().setDemoLogin("1");
                    ctrConf.savePreferences(callClass, "1");
                } else {
                    App.getAppStatus().getConf().setDemoLogin("0");
                    ctrConf.savePreferences(callClass, "0");
                }
            }
        });
    }

    private void restoreDialog(ClsDialog stateDialog) {
        // Only a dialog that was visible is restored. One that was closing is dismissed; any other
        // is shown again with the same icon, progress and cancel flags, and its saved state is
        // copied back.
        if (stateDialog != null && stateDialog.isVisible()) {
            if (stateDialog.getStatusDialog() == ClsDialog.TypeStatusDialog.CLOSING) {
                loadingDialog.dismiss();
            } else {
                loadingDialog = new ActDialog(this, ActLogin.this);
                loadingDialog.show(stateDialog.getIco(), stateDialog.isVisibleProgress(), stateDialog.isAtiveCancel());
                loadingDialog.setDlg(stateDialog);
            }
        }
    }
    /**
     * Four business codes get their own logo named "logo_login_" plus the lower-cased code, so
     * "GP" looks up logo_login_gp. getIdentifier returns 0 when no such drawable exists. Any
     * exception falls back to the default logo.
     */
    @SuppressLint("DefaultLocale")
    private void setLogo() {
        try {
            if (getString(R.string.code_business).equals("CO") ||
                    getString(R.string.code_business).equals("CS") ||
                    getString(R.string.code_business).equals("GP") ||
                    getString(R.string.code_business).equals("AW")) {
                String imageName = "logo_login_" + getString(R.string.code_business).toLowerCase();
                int resID = getResources().getIdentifier(imageName, "drawable", getPackageName());

                this.imgLogo.setImageResource(resID);
            } else {
                this.imgLogo.setImageResource(R.drawable.logo_login);
            }
        } catch (Exception e) {
            this.imgLogo.setImageResource(R.drawable.logo_login);
        }
    }

    private void dialogListeners() {
        loadingDialog.addListener(new IneDialog() {

            @Override
            public void onDismiss(int code, Object result) {
                // Dismiss code 2 keeps the screen open. Other codes go to closeActivity, which
                // treats 1 as success and everything else as cancelled.
                if (code == 2) {
                    System.out.println("erro");
                } else {
                    closeActivity(code);
                }
            }

            @Override
            public void onButton1(int code, Object result) {
            }

            @Override
            public void onButton2(int code, Object result) {
                // Button 2 closes the dialog only for code 1.
                if (code == 1) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            public void onActionCode(int code) {

            }

            @Override
            public void onDismiss(Object result, Object typeResp, Object typeAction, String message) {

            }

            @Override
            public void onScan(int code, Object result) {
            }

            @Override
            public void onCancel(int code) {

            }
        });
    }

    private void userListeners() {
        ctrUser.addListener(new IneUser() {

            @Override
            public void onLogoutSessionPost(IneUser.TypeRespLogout typeResp) {
            }

            @Override
            public void onAuthentication(boolean resultAuthentication) {

            }

            @Override
            public void onLoginWithName(IneUser.TypeRespLogin typeResp, IneUser.TypeAction typeAction, String pendency, String message) {
                switch (typeResp) {
                    // Success finishes the screen with RESULT_OK; enum values not listed here are
                    // ignored.
                    case SUCESS:
                        closeActivity(1);
                        break;
                    case CONFIRM_SMS:
                        ClsUser user = new ClsUser();
                        if (!txtID.getText().toString().contains("@")) {
                            user.setEmail("");
                            user.setCellphone(txtID.getText().toString());
                        } else {
                            user.setEmail(txtID.getText().toString());
                        }
                        user.setPassword(txtPassword.getText().toString());
                        callValidation(user);
                        break;
                }
            }

            @Override
            public void onOther(IneUser.TypeRespOther typeRespOther, Object obj) {
                switch (typeRespOther) {
                    // Each case acts only when the controller supplied an object: a ClsUser for
                    // account creation, or the ID String for password recovery.
                    case INVALID_USER:
                        if (obj != null) {
                            callCreateAccount((ClsUser) obj);
                        }
                        break;
                    case PASSWORD_INVALID:
                        if (obj != null) {
                            callForgotPassword((String) obj);
                        }
                        break;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 210 is shared by account creation and validation. On OK the returned credentials
        // fill the fields and are submitted at once; any other result closes login as cancelled.
        if (requestCode == 210) {
            if (resultCode == Activity.RESULT_OK) {
                this.txtID.setText(data.getExtras().getString("validate"));
                this.txtPassword.setText(data.getExtras().getString("password"));

                ClsUser user = new ClsUser();
                user.setEmail(this.txtID.getText().toString());
                user.setPassword(this.txtPassword.getText().toString());
                // An empty returned password sets fbID to "9"; otherwise fbID stays null.
                user.setFbID(data.getExtras().getString("password").equals("") ? "9" : null);

                authenticationControl(user);
            } else {
                closeActivity(0);
            }
        } else {
            try {
                // All other results go to the Facebook CallbackManager, and a cancelled result is
                // also reported to the controller as a Facebook login error.
                callbackManager.onActivityResult(requestCode, resultCode, data);
                if (resultCode == Activity.RESULT_CANCELED) {
                    ctrUser.facebookErroLogin(IneUser.TypeAction.LOGIN);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Posts the login call to the UI thread; the 0 and true arguments pass straight through to
     * loginServer.
     */
    private void authenticationControl(final ClsUser objUser) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ctrUser.loginServer(0, IneUser.TypeAction.LOGIN, objUser, callbackManager, true);
            }
        });
    }

    private void facebookControl() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ctrUser.loginServer(0, IneUser.TypeAction.LOGIN, null, callbackManager, true);
            }
        });
    }


    private void setVisibleMenu(final int visible) {
        // Posted to the view because AniMenu calls this from the Timer thread, and visibility
        // changes must run on the UI thread.
        lytTopBar.post(new Runnable() {
            @Override
            public void run() {
                lytTopBar.setVisibility(visible);
            }
        });
    }

    /**
     * Debounces size events: each event cancels the pending task and schedules a new one 600 ms
     * later, so a burst of resizes leads to one check. The check shows the top bar when the scroll
     * view is taller than 200 pixels and hides it otherwise.
     */
    private void AniMenu() {
        if (timerAniMenu != null) timerAniMenu.cancel();
        timerAniMenu = new Timer();
        timerAniMenu.schedule(new TimerTask() {
            @Override
            public void run() {
                // Records when the check ran, on the scroll view.
                svLogin.setTimeLastModification(System.currentTimeMillis());
                if (svLogin.getHeight() > 200) {
                    setVisibleMenu(View.VISIBLE);
                } else {
                    setVisibleMenu(View.GONE);
                }
            }
        }, 600L);
    }

    /**
     * The ID is checked before the password, and both are trimmed, so "   " counts as empty. The
     * first failure shows an alert that closes after 3000 ms, and the method returns true only
     * when both fields have text.
     */
    private boolean validLogin() {
        boolean valid = false;
        if (txtID.getText().toString().trim().equals("")) {
            this.loadingDialog.show(R.drawable.ic_alert, false, false);
            loadingDialog.dismissTime(getString(R.string.lbl_email_invalid), -1, 3000, null);
            txtID.setFocusable(true);
        } else if (txtPassword.getText().toString().trim().equals("")) {
            loadingDialog.show(R.drawable.ic_alert, false, false);
            loadingDialog.dismissTime(getString(R.string.lbl_password_invalid), -1, 3000, null);
            txtPassword.setFocusable(true);
        } else {
            valid = true;
        }

        return valid;
    }

    private void callCreateAccount(ClsUser objUser) {
        Intent intent = new Intent(this, ActCreateAccount.class);

        // Applies only to a non-null user without a Facebook ID: an ID with no "@" is moved from
        // email to cellphone, the same rule as the SMS case.
        if (objUser != null && objUser.getFbID() == null && !txtID.getText().toString().contains("@")) {
            objUser.setEmail("");
            objUser.setCellphone(txtID.getText().toString());
        }
        intent.putExtra("obj", objUser);
        // Uses request 210, so the created account comes back through onActivityResult and is
        // logged in.
        startActivityForResult(intent, 210);
    }

    private void callValidation(ClsUser user) {
        Intent intent = new Intent(this, ActValidation.class);
        intent.putExtra("email", user.getEmail());
        intent.putExtra("cellphone", user.getCellphone());
        intent.putExtra("password", user.getPassword());
        // Sends the credentials as separate extras with screen 0; the result also returns under
        // request 210.
        intent.putExtra("screen", 0);
        startActivityForResult(intent, 210);
    }

    private void callForgotPassword(String id) {
        Intent intent = new Intent(this, ActForgotPassword.class);
        intent.putExtra("validate", id);
        // Started without a result, so login stays open underneath.
        startActivity(intent);
    }

    @SuppressLint("NewApi")
    private void customLayoutSelected(int id, int idText, int drawable, int colorFont) {
        // A drawable of 0 clears the background; every call in this activity passes a real
        // drawable.
        if (drawable == 0) {
            findViewById(id).setBackground(null);
        } else {
            findViewById(id).setBackgroundResource(drawable);
        }

        ((EditText) findViewById(idText)).setTextColor(getResources().getColor(colorFont));
    }


    private boolean callDemo() {
        boolean view = false;
        // Shows the demo when the stored flag is "0" and returns false. Any other value returns
        // true, which marks the demo as already viewed.
        if (App.getAppStatus().getConf().getDemoLogin().equals("0")) {
            demo = new ActDialogDemo(this, R.layout.lyt_demo_login, "demoLogin");
            demoListeners();
            demo.show();
        } else {
            view = true;
        }
        return view;
    }

    private void closeActivity(int code) {
        // Code 1 is the only code that gives RESULT_OK. The slide-down transition is set after
        // finish so it animates this exit.
        if (code == 1) {
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
        overridePendingTransition(R.anim.slide_down_in,
                R.anim.slide_down_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes login as cancelled and returns false; other keys keep the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity(0);
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending menu check so it cannot touch views after destruction, and
        // force-dismisses a showing dialog.
        if (timerAniMenu != null) timerAniMenu.cancel();
        if (this.loadingDialog != null) {
            if (this.loadingDialog.isShowing()) {
                this.loadingDialog.dismissForce();
            }
        }
    }

}
