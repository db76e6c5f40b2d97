/*
 * Collects name, cellphone, email and password for a new account, checks them and asks the user to
 * confirm the cellphone number before asking the user controller to create the account. When the
 * controller reports NEW_ACCOUNT, a validation screen opens, and its result becomes this screen's
 * result. The loaded user model, controller, app status and dialog state survive recreation
 * through the saved bundle. One shared loading dialog shows both alerts and two yes/no prompts,
 * which are told apart by button code 1 (leave the screen) and code 2 (confirm the cellphone and
 * create). When the user carries a Facebook ID, the password row is hidden, the email field is
 * locked and the password checks are skipped.
 */
package br.com.telletec.taxion.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.control.CtrUser;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneUser;
import br.com.telletec.taxion.util.ClsUtil;

public class ActCreateAccount extends Activity {

    private ImageButton btnBack;
    private EditText txtName;
    private EditText txtEmail;
    private EditText txtPassword;
    private EditText txtCellphone;
    private RelativeLayout lytPassword;
    private Button btnCreate;
    private ActDialog loadingDialog;
    private CtrUser ctrUser;
    private ClsUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        ClsUtil.setLanguage();
        setContentView(R.layout.lyt_act_create_account_new);
        initializeObjects();
        loadListeners();
        restoreActivity(savedInstanceState);
        dialogListeners();
        userListeners();
    }

    /**
     * On a fresh start the user is read from the intent and a new controller is built. On
     * recreation the user, controller and dialog states are read back from the keys written in
     * onSaveInstanceState. If any step throws, the remaining steps are skipped, including
     * loadDataActivity.
     */
    private void restoreActivity(Bundle savedInstanceState) {
        // The dialog is created before the branch, so restoreDialog below may replace it and the
        // listeners always have an instance to attach to.
        loadingDialog = new ActDialog(this, ActCreateAccount.this);
        try {
            if (savedInstanceState == null) {
                loadData();
                ctrUser = new CtrUser(this, ActCreateAccount.this, null);
            } else {
                user = (ClsUser) savedInstanceState.getSerializable("obj");
                ClsAppStatus appStatus = (ClsAppStatus) savedInstanceState.getSerializable("appStatus");
                // The saved app status replaces the global one only when no global status exists
                // or the saved one has a later restore time.
                if (App.getAppStatus() == null || appStatus.getTimeRestore() > App.getAppStatus().getTimeRestore())
                    App.setAppStatus(appStatus);
                restoreDialog((ClsDialog) savedInstanceState.getSerializable("dialogMain"));
                ctrUser = (CtrUser) savedInstanceState.getSerializable("ctrUser");
                // The deserialized controller is reattached to this new activity instance,
                // together with its own saved box dialog.
                ctrUser.restoreClass(this, ActCreateAccount.this, null, (ClsDialog) savedInstanceState.getSerializable("dialog"));
                txtEmail.setText(savedInstanceState.getString("email"));
            }
            loadDataActivity();
        } catch (Exception err) {

        }
    }

    /**
     * These keys must match the ones read in restoreActivity. The controller and both dialog
     * states are stored as serializables.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("obj", user);
        outState.putSerializable("appStatus", App.getAppStatus());
        outState.putSerializable("dialogMain", loadingDialog.getDlg());
        outState.putSerializable("dialog", ctrUser.getStateBoxDialog());
        outState.putSerializable("ctrUser", ctrUser);
        outState.putString("email", txtEmail.getText().toString());
    }

    /**
     * Only a dialog that was visible at save time is acted on. One that was closing is dismissed.
     * Any other is rebuilt with the same icon, progress and cancel flags, and its saved state is
     * attached.
     */
    private void restoreDialog(ClsDialog stateDialog) {
        if (stateDialog != null && stateDialog.isVisible()) {
            if (stateDialog.getStatusDialog() == ClsDialog.TypeStatusDialog.CLOSING) {
                loadingDialog.dismiss();
            } else {
                loadingDialog = new ActDialog(this, ActCreateAccount.this);
                loadingDialog.show(stateDialog.getIco(), stateDialog.isVisibleProgress(), stateDialog.isAtiveCancel());
                loadingDialog.setDlg(stateDialog);
            }
        }
    }

    private void loadData() {
        Intent activityThatCalled = getIntent();
        // The caller must put extras with the key "obj". The value may be null, and
        // loadDataActivity then substitutes an empty user.
        user = (ClsUser) activityThatCalled.getExtras().getSerializable("obj");
    }

    /**
     * Fills the fields from the user model. The cellphone falls back to ClsUtil.getCellPhone()
     * when the model's number is an empty string. Focus and the cursor are then placed by
     * directControl.
     */
    private void loadDataActivity() {

        if (user == null)
            user = new ClsUser();

        txtName.setText(user.getName().toString());
        txtEmail.setText(user.getEmail().toString());


        if (user != null && !user.getCellphone().equals(""))
            txtCellphone.setText(user.getCellphone());
        else txtCellphone.setText(ClsUtil.getCellPhone());


        //user from login facebook
        if (user.getFbID() != null) {
            // With the password row hidden, email becomes the last row of the stacked group, so it
            // takes the bottom-corner background.
            customLayoutSelected(R.id.lytEmail, R.id.txtEmail, R.drawable.mol_bottom_cornes, R.color.gray_dark);
            lytPassword.setVisibility(View.GONE);
            txtEmail.setEnabled(false);
            txtEmail.setFocusable(false);
        }
        directControl();

    }

    private void initializeObjects() {
        try {
            btnBack = (ImageButton) findViewById(R.id.imgBack);
            txtName = (EditText) findViewById(R.id.txtName);
            txtEmail = (EditText) findViewById(R.id.txtEmail);
            txtPassword = (EditText) findViewById(R.id.txtPassword);
            txtCellphone = (EditText) findViewById(R.id.txtCellphone);
            lytPassword = (RelativeLayout) findViewById(R.id.lytPassword);
            btnCreate = (Button) findViewById(R.id.btnCreate);
        } catch (Exception err) {
        }
    }

    /**
     * Each focus listener swaps its row to the "_select" drawable with black text on focus and
     * back to the normal drawable with gray_dark text on blur. The top, middle or bottom corner
     * shape follows the row's position in the group.
     */
    private void loadListeners() {
        try {

            //mudança de cor para destaque do campo focado
            txtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        customLayoutSelected(R.id.lytNome, R.id.txtName, R.drawable.mol_top_cornes_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytNome, R.id.txtName, R.drawable.mol_top_cornes, R.color.gray_dark);

                    }
                }
            });

            txtCellphone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        customLayoutSelected(R.id.lytCellphone, R.id.txtCellphone, R.drawable.mol_middle_cornes_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytCellphone, R.id.txtCellphone, R.drawable.mol_middle_cornes, R.color.gray_dark);
                    }
                }
            });

            txtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        customLayoutSelected(R.id.lytEmail, R.id.txtEmail, R.drawable.mol_middle_cornes_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytEmail, R.id.txtEmail, R.drawable.mol_middle_cornes, R.color.gray_dark);
                    }
                }
            });

            txtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        customLayoutSelected(R.id.lytPassword, R.id.txtPassword, R.drawable.mol_bottom_cornes_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytPassword, R.id.txtPassword, R.drawable.mol_bottom_cornes, R.color.gray_dark);
                    }
                }
            });

            //clique voltar
            btnBack.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogFinish();
                }
            });

            //clique cadastrar
            btnCreate.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The confirmation prompt opens only after every check passes, and it shows
                    // the number as typed.
                    if (validCreateAccount()) {
                        dialogCellphone(txtCellphone.getText().toString());
                    }
                }
            });

            ClsUtil.setPhoneTextWatcher(txtCellphone);


        } catch (Exception err) {
        }
    }

    /**
     * Only the button callbacks act. Button 1 with code 1 is "yes" on the leave prompt and closes
     * with RESULT_CANCELED. Button 1 with code 2 is "yes" on the cellphone prompt and posts a new
     * account. Button 2 with either code only closes the dialog.
     */
    private void dialogListeners() {
        loadingDialog.addListener(new IneDialog() {
            @Override
            public void onActionCode(int code) {
            }

            @Override
            public void onDismiss(int value, Object result) {
            }

            @Override
            public void onCancel(int screenID) {

            }

            @Override
            public void onDismiss(Object result, Object typeResp,
                                  Object typeAction, String pendency) {
            }

            @Override
            public void onScan(int value, Object result) {

            }

            @Override
            public void onButton1(int code, Object value) {
                switch (code) {
                    case 1:
                        loadingDialog.dismiss();
                        closeActivity(false, null, null);
                        break;
                    case 2:
                        loadingDialog.dismiss();
                        // A fresh model is built from the current field values rather than reusing
                        // the loaded one. This local shadows the field, which is why the Facebook
                        // ID below is read through ActCreateAccount.this.
                        ClsUser user = new ClsUser();
                        user.setName(txtName.getText().toString());
                        user.setEmail(txtEmail.getText().toString());
                        // Parentheses, dashes and spaces are stripped, so "(11) 9876-5432" becomes
                        // "1198765432".
                        user.setCellphone(txtCellphone.getText().toString().replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("-", "").replaceAll(" ", ""));
                        user.setPassword(txtPassword.getText().toString());
                        // This keeps the Facebook ID of the loaded user, which is null for an
                        // ordinary signup, so the password checks were skipped only when this is
                        // non-null.
                        user.setFbID(ActCreateAccount.this.user.getFbID());
                        newAccountControl(IneUser.TypeAction.CREATE_ACCOUNT, user);
                        break;
                }
            }

            @Override
            public void onButton2(int code, Object value) {
                switch (code) {
                    case 1:
                    case 2:
                        loadingDialog.dismiss();
                        break;
                }
            }
        });
    }

    /**
     * Of the controller callbacks, only onOther with NEW_ACCOUNT acts. It opens validation with
     * the email, the digits-only cellphone and the password currently in the fields, not the
     * values stored in the posted model.
     */
    private void userListeners() {
        ctrUser.addListener(new IneUser() {
            @Override
            public void onLoginWithName(TypeRespLogin typeResp,
                                        TypeAction typeAction, String pendency, String message) {

            }

            @Override
            public void onLogoutSessionPost(TypeRespLogout typeResp) {

            }

            @Override
            public void onOther(TypeRespOther typeResp, Object value) {
                switch (typeResp) {
                    case NEW_ACCOUNT:
                        callValidation(txtEmail.getText().toString(),
                                txtCellphone.getText().toString().replaceAll("\\(", "")
                                        .replaceAll("\\)", "").replaceAll("-", "")
                                        .replaceAll(" ", ""),
                                txtPassword.getText().toString());
                        break;
                }
            }

            @Override
            public void onAuthentication(boolean value) {
            }
        });

    }

    /**
     * The post is run through runOnUiThread. The arguments 0 and true are passed to the controller
     * unchanged.
     */
    private void newAccountControl(final IneUser.TypeAction action,
                                   final ClsUser user) {
        runOnUiThread(new Runnable() {
            public void run() {
                ctrUser.newUserPost(0, action, user, true);
            }
        });
    }

    /**
     * The checks run in order and stop at the first failure, showing an alert that closes after
     * 3000 ms, or 4000 ms for a short password. Email is optional and is checked only when not
     * blank. The cellphone must keep at least 8 characters once stripped, so "(11) 1234" becomes
     * "111234" (6 characters) and is rejected. Both password checks apply only when there is no
     * Facebook ID, and the password must then be at least 4 characters after trimming.
     */
    private boolean validCreateAccount() {
        boolean valid = false;

        if (txtName.getText().toString().trim().equals("")) {
            loadingDialog.show(R.drawable.ic_alert, false, false);
            loadingDialog.dismissTime(getString(R.string.lbl_msg_enter_your_name), -1, 3000, null);
            txtName.setFocusable(true);
        } else if (txtCellphone.getText().toString().replace("(", "").replace(")", "").replace("-", "").replace(" ", "").equals("")) {
            loadingDialog.show(R.drawable.ic_alert, false, false);
            loadingDialog.dismissTime(getString(R.string.lbl_msg_enter_your_cellphone), -1, 3000, null);
            txtCellphone.setFocusable(true);
        } else if (txtCellphone.getText().toString().replace("(", "").replace(")", "").replace("-", "").replace(" ", "").length() < 8) {
            loadingDialog.show(R.drawable.ic_alert, false, false);
            loadingDialog.dismissTime(getString(R.string.lbl_cellphone_invalid), -1, 3000, null);
            txtCellphone.setFocusable(true);
        } else if (!txtEmail.getText().toString().trim().equals("") && !ClsUtil.validEmail(txtEmail.getText().toString().trim())) {
            loadingDialog.show(R.drawable.ic_alert, false, false);
            loadingDialog.dismissTime(getString(R.string.lbl_email_invalid), -1, 3000, null);
            txtEmail.selectAll();
            txtEmail.setFocusable(true);
        } else if (user.getFbID() == null && txtPassword.getText().toString().trim().equals("")) {
            loadingDialog.show(R.drawable.ic_alert, false, false);
            loadingDialog.dismissTime(getString(R.string.lbl_password_invalid), -1, 3000, null);
            txtPassword.setFocusable(true);
        } else if (user.getFbID() == null && txtPassword.getText().toString().trim().length() < 4) {
            loadingDialog.show(R.drawable.ic_alert, false, false);
            loadingDialog.dismissTime(getString(R.string.msg_create_account_1), -1, 4000, null);
            txtPassword.selectAll();
            txtPassword.setFocusable(true);
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * The cursor goes to the end of every field. Focus and the keyboard go to the first empty
     * field in the order name, cellphone, email, password. If all four hold text, nothing is
     * focused.
     */
    private void directControl() {
        txtName.setSelection(txtName.length());
        txtCellphone.setSelection(txtCellphone.length());
        txtEmail.setSelection(txtEmail.length());
        txtPassword.setSelection(txtPassword.length());

        if (txtName.getText().toString().equals("")) {
            txtName.requestFocus();
            ClsUtil.showKeyboard(this, txtName);
        } else if (txtCellphone.getText().toString().equals("")) {
            txtCellphone.requestFocus();
            ClsUtil.showKeyboard(this, txtCellphone);
        } else if (txtEmail.getText().toString().equals("")) {
            txtEmail.requestFocus();
            ClsUtil.showKeyboard(this, txtEmail);
        } else if (txtPassword.getText().toString().equals("")) {
            txtPassword.requestFocus();
            ClsUtil.showKeyboard(this, txtPassword);
        }
    }

    /**
     * Request code 310 is the one onActivityResult checks. The password travels in the extras
     * along with the digits-only cellphone.
     */
    private void callValidation(String email, String cellphone, String password) {
        Intent intent = new Intent(ActCreateAccount.this, ActValidation.class);
        intent.putExtra("email", email);
        intent.putExtra("cellphone", cellphone);
        intent.putExtra("password", password);
        intent.putExtra("screen", 0);
        startActivityForResult(intent, 310);
    }

    /**
     * Code 1 on both buttons sends the answer to the leave branch of onButton1 or onButton2.
     */
    private void dialogFinish() {
        loadingDialog.show(R.drawable.ic_notice, false, false);
        loadingDialog.setText(getString(R.string.msg_create_account_2));
        loadingDialog.setPositiveButton1(1, getString(R.string.lbl_yes));
        loadingDialog.setPositiveButton2(1, getString(R.string.lbl_no));
    }

    /**
     * The message resource is formatted with the cellphone string. Code 2 on both buttons routes
     * the answer to the create branch.
     */
    private void dialogCellphone(String cellphone) {
        loadingDialog.show(R.drawable.ic_notice, false, false);
        loadingDialog.setText(getString(R.string.msg_create_account_3,
                cellphone));
        loadingDialog.setPositiveButton1(2, getString(R.string.lbl_yes));
        loadingDialog.setPositiveButton2(2, getString(R.string.lbl_no));
    }

    /**
     * The back key opens the leave confirmation instead of finishing, so the form is never dropped
     * without a "yes". All other keys keep the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialogFinish();
        } else {
            handled = super.onKeyDown(keyCode, keyEvent);
        }
        return handled;
    }

    /**
     * A background of 0 clears the row's background. Otherwise the drawable resource is set.
     * colorFont is a color resource id that is resolved through getResources().
     */
    @SuppressLint("NewApi")
    private void customLayoutSelected(int layout, int editView, int colorBackground, int colorFont) {

        if (colorBackground == 0) {
            findViewById(layout).setBackground(null);
        } else {
            findViewById(layout).setBackgroundResource(colorBackground);
        }

        ((EditText) findViewById(editView)).setTextColor(getResources().getColor(colorFont));
    }

    /**
     * On success, "validate" and "password" are handed back in the extras with RESULT_OK.
     * Otherwise only RESULT_CANCELED is set. The slide-right transition is applied after finish.
     */
    private void closeActivity(boolean value, String validate, String password) {
        if (value) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("validate", validate);
            bundle.putString("password", password);
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    /**
     * Any non-OK result from validation also closes this screen as cancelled, so the user returns
     * to the caller rather than to the form.
     */
    @Override
    public void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        if (req == 310) {
            if (result == Activity.RESULT_OK) {
                closeActivity(true, data.getExtras().getString("validate"), data.getExtras().getString("password"));
            } else {
                closeActivity(false, null, null);
            }
        }
    }

    /**
     * A dialog still showing is force-dismissed so it does not outlive the activity's window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissForce();
        }
    }
}
