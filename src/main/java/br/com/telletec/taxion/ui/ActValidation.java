/*
 * Runs the screen where the user enters a verification code sent to their email or cellphone. The
 * code can be typed and submitted with the validation button, or it can arrive in a broadcast with
 * a "code" extra. Either way it goes through validationControl, which asks CtrUser to validate the
 * account or the user update, depending on screen. A successful result returns validate and
 * password to the caller with RESULT_OK. startTimeSMS drives the countdown label, the back
 * handling and the resend button, and is reset when CtrUser reports a resent code. restoreActivity
 * creates loadingDialog and ctrUser, so dialogListeners and userListeners must run after it in
 * onCreate.
 */
package br.com.telletec.taxion.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.control.CtrUser;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneUser;
import br.com.telletec.taxion.util.ClsUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class ActValidation extends Activity {
    private TextView txtTimer;
    private ImageButton btnBack;
    private EditText txtCode;
    private String validate, password;
    private Button btnValidation, btnSMSForwarding;
    private CtrUser ctrUser;
    private ActDialog loadingDialog;
    private Timer tm;
    /**
     * Start of the current two-minute code window. It defaults to when the activity object was
     * built, and a restored screen overwrites it from the saved bundle.
     */
    private long startTimeSMS = System.currentTimeMillis();
    /**
     * 0 selects account validation; any other value selects user-update validation and changes the
     * finish dialog text.
     */
    private int screen = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        ClsUtil.setLanguage();
        setContentView(R.layout.lyt_act_validation);
        initializeObjects();
        loadListeners();
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver();
        // Must run before dialogListeners and userListeners, because it creates the loadingDialog
        // and ctrUser they attach to.
        restoreActivity(savedInstanceState);
        dialogListeners();
        userListeners();
    }

    public void registerReceiver() {
        registerReceiver(broadcastReceiver, new IntentFilter(SerSms.BROADCAST_ACTION_SMS));
    }

    public void unregisterReceiver() {
        unregisterReceiver(broadcastReceiver);
    }

    private void updateUI(Intent intent) {
        // A code from the broadcast is submitted at once, the same way as pressing the validation
        // button.
        validationControl(intent.getExtras().getString("code"));
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUI(intent);
        }
    };

    private void initializeObjects() {
        try {
            txtTimer = (TextView) findViewById(R.id.txtTimer);
            btnBack = (ImageButton) findViewById(R.id.imgBack);
            txtCode = (EditText) findViewById(R.id.txtCode);
            btnSMSForwarding = (Button) findViewById(R.id.btnSMSForwarding);
            btnValidation = (Button) findViewById(R.id.btnValidation);
        } catch (Exception e) {
        }
    }

    private void loadListeners() {
        try {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 2 * 60 * 1000 = 120000 ms. For example, 90000 ms since the last code request
                    // is within the window, so a timed notice is shown. After the window, the
                    // finish dialog offers to leave.
                    if (System.currentTimeMillis() - startTimeSMS <= (2 * 60 * 1000)) {
                        dialogWatingClose();
                    } else {
                        dialogFinish();
                    }
                }
            });
            btnValidation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    validationControl(txtCode.getText().toString());
                }
            });
            // Swaps the code box between its selected and normal background and text colour as
            // focus moves.
            txtCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        customLayoutSelected(R.id.lytCode, R.id.txtCode, R.drawable.mol_login_select, R.color.black);
                    } else {
                        customLayoutSelected(R.id.lytCode, R.id.txtCode, R.drawable.mol_login, R.color.gray_dark);
                    }
                }
            });
            btnSMSForwarding.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Strict < here, while back uses <=. At exactly 120000 ms a resend is already
                    // allowed.
                    if (System.currentTimeMillis() - startTimeSMS < 120000) {
                        dialogStopwatch();
                    } else {
                        sMSForwardingControl();
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    private void dialogListeners() {
        loadingDialog.addListener(new IneDialog() {
            @Override
            public void onDismiss(final int origin, Object result) {
            }

            @Override
            public void onDismiss(Object result, Object typeResp, Object typeAction, String msg) {
            }

            @Override
            public void onButton1(int ID, Object value) {
                // ID 2 comes from the finish dialog's first button, so choosing it leaves with
                // RESULT_CANCELED.
                if (ID == 2) {
                    loadingDialog.dismiss();
                    closeActivity(false);
                }
            }

            @Override
            public void onButton2(int ID, Object value) {
                // Button 2 with ID 1 or 2 only closes the dialog and keeps the user on this
                // screen.
                switch (ID) {
                    case 1:
                    case 2:
                        loadingDialog.dismiss();
                        break;
                }
            }

            @Override
            public void onActionCode(int code) {}

            @Override
            public void onScan(int value, Object result) {
            }

            @Override
            public void onCancel(int screenID) {
            }
        });
    }

    private void userListeners() {
        ctrUser.addListener(new IneUser() {
            @Override
            public void onAuthentication(boolean value) {
            }

            @Override
            public void onOther(TypeRespOther typeResp, Object value) {
                // A resent code restarts the two-minute window and countdown. Either validation
                // success finishes with RESULT_OK.
                switch (typeResp) {
                    case SMSFORWARDING:
                        startTimeSMS = System.currentTimeMillis();
                        startStopwatchSMS();
                        break;
                    case VALIDATE_ACCOUNT:
                        closeActivity(true);
                        break;
                    case VALIDATE_UPDATE_USER:
                        closeActivity(true);
                        break;
                }
            }

            @Override
            public void onLoginWithName(final TypeRespLogin typeResp, final TypeAction typeAction, final String pendency, String msg) {
            }

            @Override
            public void onLogoutSessionPost(TypeRespLogout typeResp) {}
        });
    }

    private void restoreActivity(Bundle savedInstanceState) {
        // Created outside the try so a dialog exists even if restoring fails. restoreDialog may
        // replace it.
        loadingDialog = new ActDialog(this, this);
        try {
            if (savedInstanceState == null) {
                loadData();
                // A fresh start reads the caller's extras, then builds a new controller.
                ctrUser = new CtrUser(this, this, null);
            } else {
                // Restores the app status and the main dialog, then reattaches the saved
                // controller to this new activity together with its own saved dialog state.
                App.setAppStatus((ClsAppStatus) savedInstanceState.getSerializable("appStatus"));
                restoreDialog((ClsDialog) savedInstanceState.getSerializable("dialogMain"));
                ctrUser = (CtrUser) savedInstanceState.getSerializable("ctrUser");
                ctrUser.restoreClass(this, this, null, (ClsDialog) savedInstanceState.getSerializable("dialog"));
                validate = savedInstanceState.getString("validate");
                password = savedInstanceState.getString("password");
                startTimeSMS = savedInstanceState.getLong("startTimeSMS");
                screen = savedInstanceState.getInt("screen");
            }
            // Runs on both paths. After a restore, the countdown resumes from the saved
            // startTimeSMS instead of restarting.
            startStopwatchSMS();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        // These keys must match the ones read back in restoreActivity.
        saveInstanceState.putSerializable("appStatus", App.getAppStatus());
        saveInstanceState.putSerializable("dialogMain", loadingDialog.getDlg());
        saveInstanceState.putSerializable("dialog", ctrUser.getStateBoxDialog());
        saveInstanceState.putSerializable("ctrUser", ctrUser);
        saveInstanceState.putString("validate", validate);
        saveInstanceState.putString("password", password);
        saveInstanceState.putLong("startTimeSMS", startTimeSMS);
        saveInstanceState.putInt("screen", screen);
    }

    private void restoreDialog(ClsDialog stateDialog) {
        // Only a dialog that was visible is brought back. One that was closing is dismissed
        // instead of being shown again.
        if (stateDialog != null && stateDialog.isVisible()) {
            if (stateDialog.getStatusDialog() == ClsDialog.TypeStatusDialog.CLOSING) {
                loadingDialog.dismiss();
            } else {
                loadingDialog = new ActDialog(this, this);
                loadingDialog.show(stateDialog.getIco(), stateDialog.isVisibleProgress(), stateDialog.isAtiveCancel());
                loadingDialog.setDlg(stateDialog);
            }
        }
    }

    private void loadData() {
        Intent i = getIntent();
        // The email is used when it is non-empty, otherwise the cellphone. This contact is sent
        // with validation and resend requests.
        if (!i.getExtras().getString("email").equals("")) {
            validate = i.getExtras().getString("email");
        } else {
            validate = i.getExtras().getString("cellphone");
        }
        password = i.getExtras().getString("password");
        screen = i.getExtras().getInt("screen");
    }

    private void dialogStopwatch() {
        // Tells the user a new code cannot be requested yet.
        loadingDialog.show(R.drawable.ic_alert, false, false);
        loadingDialog.dismissTime(getString(R.string.msg_warning_new_code), -1, 3000, null);
    }

    private void validationControl(final String code) {
        // Posts the controller call to the UI thread. Callers are button clicks and the broadcast
        // receiver.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (screen == 0){
                    ctrUser.accountValidatePost(0, IneUser.TypeAction.VALIDATE_ACCOUNT, code, validate, true);
                } else {
                    ctrUser.setValidateUserUpdate(0, IneUser.TypeAction.VALIDATE_UPDATE_USER, code, true);
                }
            }
        });
    }

    private void sMSForwardingControl() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ctrUser.getNewAccessCode(0, IneUser.TypeAction.SMSFORWARDING, validate, true);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void customLayoutSelected(int layout, int editView, int colorBackground, int colorFont) {
        // A colorBackground of 0 clears the background. setBackground needs API 16, hence the
        // annotation.
        if (colorBackground == 0) {
            findViewById(layout).setBackground(null);
        } else {
            findViewById(layout).setBackgroundResource(colorBackground);
        }
        ((EditText) findViewById(editView)).setTextColor(getResources().getColor(colorFont));
    }

    /**
     * Cancelling the old Timer first keeps a single countdown running. The new one ticks every
     * 1000 ms after a 1000 ms delay on a background thread, then hops to the UI thread.
     */
    private void startStopwatchSMS() {
        if (tm != null) {
            tm.cancel();
        }
        tm = new Timer();
        tm.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        long diffTimerSMS = System.currentTimeMillis() - startTimeSMS;
                        // For example, 45000 ms elapsed leaves 75000 ms, shown as "01:15". Once
                        // the window passes, the label shows "02:00" and the timer stops.
                        if (diffTimerSMS <= (2 * 60 * 1000)) {
                            refreshTimer(formatTimer((2 * 60 * 1000) - diffTimerSMS));
                        } else {
                            refreshTimer("02:00");
                            tm.cancel();
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    private String formatTimer(long miliseconds) {
        // Formats a duration, not a time of day. Subtracting the default zone's raw offset makes
        // local formatting show it from zero, so 75000 ms becomes "01:15". The mm:ss pattern suits
        // durations under an hour.
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss", Locale.getDefault());
        return sdf.format(new Date(miliseconds - TimeZone.getDefault().getRawOffset()));
    }

    private void refreshTimer(final String timer) {
        txtTimer.post(new Runnable() {
            public void run() {
                txtTimer.setText(timer);
            }
        });
    }

    private void dialogFinish() {
        // Both buttons carry ID 2: the first leaves with RESULT_CANCELED and the second just
        // closes the dialog.
        loadingDialog.show(R.drawable.ic_notice, false, false);
        if (screen == 0){
            loadingDialog.setText(getString(R.string.msg_validation_1));
        } else {
            loadingDialog.setText(getString(R.string.msg_validation_5));
        }
        loadingDialog.setPositiveButton1(2, getString(R.string.msg_validation_2));
        loadingDialog.setPositiveButton2(2, getString(R.string.msg_validation_3));
    }

    private void dialogWatingClose() {
        loadingDialog.show(R.drawable.ic_notice, false, false);
        // Shown when the user tries to leave within the two-minute window.
        loadingDialog.dismissTime(getString(R.string.msg_validation_4), 3, 4000, null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like btnBack. Returning true consumes the key, so the activity never
        // finishes directly from it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - startTimeSMS <= (2 * 60 * 1000)) {
                dialogWatingClose();
            } else {
                dialogFinish();
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    /**
     * true returns validate and password to the caller; false returns RESULT_CANCELED with no
     * data.
     */
    private void closeActivity(boolean value) {
        if (value) {
            Intent i = new Intent();
            Bundle b = new Bundle();
            b.putString("validate", validate);
            b.putString("password", password);
            i.putExtras(b);
            setResult(Activity.RESULT_OK, i);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    @Override
    protected void onDestroy() {
        // Unregistering and cancelling the timer stop further broadcasts and ticks from reaching
        // this destroyed activity. An open dialog is then forcibly dismissed.
        unregisterReceiver();
        if (tm != null) tm.cancel();
        super.onDestroy();
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismissForce();
        }
    }
}
