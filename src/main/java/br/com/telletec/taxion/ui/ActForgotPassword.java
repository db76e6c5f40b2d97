/*
 * Lets the user enter an email and ask for a password recovery message. onCreate finds the views,
 * wires the field and buttons, then restoreActivity builds the loading dialog and CtrUser fresh or
 * rebuilds both from the saved bundle. Send passes the typed email to CtrUser on the UI thread; a
 * RECOVERY_PASSWORD reply closes the screen with RESULT_OK. Back closes with RESULT_CANCELED, and
 * a dismissed dialog closes with its screen id, where 0 means OK. onSaveInstanceState keeps the
 * app status, both dialog states, the controller and the typed email under the keys
 * restoreActivity reads.
 */
package br.com.telletec.taxion.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.control.CtrUser;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.IneAuthentication;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneUser;
import br.com.telletec.taxion.util.ClsUtil;

public class ActForgotPassword extends Activity {

	private EditText txtEmail;
	private Button btnSend;
	private ImageButton btnBack;
	private ActDialog loadingDialog;
	private CtrUser ctrUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		ClsUtil.setLanguage();
		setContentView(R.layout.lyt_act_forgot_password);
		initializeObjects();
		loadListeners();
		restoreActivity(savedInstanceState);
		// Listeners are added only after restoreActivity, which creates ctrUser and may replace
		// loadingDialog; called earlier they would act on null or on a discarded dialog.
		dialogListeners();
		userListeners();
	}

	/**
	 * inicializar todos os objetos da activity
	 */
	private void initializeObjects() {
		try {
			btnBack = (ImageButton) findViewById(R.id.imgBack);
			txtEmail = (EditText) findViewById(R.id.txtEmail);
			btnSend = (Button) findViewById(R.id.btnSend);
		} catch (Exception e) {
		}
	}

	/**
	 * Load listeners buttons and eventos
	 */
	private void loadListeners() {
		try {

			txtEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						// Focus highlights the field's layout and turns the text black; losing
						// focus restores the plain background and dark gray text.
						customLayoutSelected(R.id.lytEmail, R.id.txtEmail, R.drawable.mol_login_select, R.color.black);
					} else {
						customLayoutSelected(R.id.lytEmail, R.id.txtEmail, R.drawable.mol_login, R.color.gray_dark);
					}

				}
			});

			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any value other than 0 makes closeActivity report RESULT_CANCELED.
					closeActivity(1);
				}
			});

			btnSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					recoveryUserPasswordPostControl(IneAuthentication.typeAction.CALL_RECOVERY_PASSWORD,
							txtEmail.getText().toString());
				}
			});

		} catch (Exception e) {
		}
	}

	/**
	 * Restaurar Activity anterior
	 * 
	 * @param savedInstanceState
	 */
	private void restoreActivity(Bundle savedInstanceState) {
		// Created before either branch so restoreDialog has a dialog to dismiss when the saved
		// state is closing.
		loadingDialog = new ActDialog(this, this);
		try {
			if (savedInstanceState == null) {
				// A fresh start takes the prefilled email the caller passed under "validate".
				loadData();
				ctrUser = new CtrUser(this, this, null);
			} else {
				App.setAppStatus((ClsAppStatus) savedInstanceState.getSerializable("appStatus"));
				restoreDialog((ClsDialog) savedInstanceState.getSerializable("dialogMain"));
				// The controller comes back from the bundle and is rebound to this activity and to
				// its saved dialog state through restoreClass.
				ctrUser = (CtrUser) savedInstanceState.getSerializable("ctrUser");
				ctrUser.restoreClass(this, this, null, (ClsDialog) savedInstanceState.getSerializable("dialog"));
				txtEmail.setText(savedInstanceState.getString("validate"));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Save state Activity
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("appStatus", App.getAppStatus());
		outState.putSerializable("dialogMain", loadingDialog.getDlg());
		// Read back in restoreActivity under "dialog" and "ctrUser".
		outState.putSerializable("dialog", ctrUser.getStateBoxDialog());
		outState.putSerializable("ctrUser", ctrUser);
		outState.putString("validate", txtEmail.getText().toString());
	}

	/**
	 * Load listeners UserCtrl
	 */
	private void userListeners() {
		ctrUser.addListener(new IneUser() {

			@Override
			public void onAuthentication(boolean value) {
			}

			@Override
			public void onLoginWithName(TypeRespLogin typeResp, TypeAction type, String name, String last) {
			}

			@Override
			public void onLogoutSessionPost(TypeRespLogout typeResp) {
			}

			@Override
			public void onOther(TypeRespOther typeResp, Object value) {
				// Only the RECOVERY_PASSWORD reply acts; the other callbacks and types are
				// ignored.
				switch (typeResp) {
				case RECOVERY_PASSWORD:
					// Fechar Activity
					closeActivity(0);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Load listeners Dialogs
	 */
	private void dialogListeners() {

		loadingDialog.addListener(new IneDialog() {
			@Override
			public void onDismiss(int screenID, Object result) {
				// Passes the dialog's screen id straight through, so id 0 gives RESULT_OK and any
				// other id RESULT_CANCELED.
				closeActivity(screenID);
			}

			/*
			 * Unused methods
			 */
			@Override
			public void onButton1(int screenID, Object result) {
			}

			@Override
			public void onButton2(int screenID, Object result) {
			}

			@Override
			public void onDismiss(Object result, Object typeResp, Object typeAction, String msg) {
			}

			@Override
			public void onScan(int screenID, Object result) {
			}

			@Override
			public void onCancel(int screenID) {
			}

			@Override
			public void onActionCode(int actionCode) {
			}

		});
	}

	/**
	 * Load arguments passed to the activity
	 */
	@SuppressLint("NewApi")
	private void loadData() {
		Intent intent = getIntent();
		txtEmail.setText(intent.getExtras().getString("validate"));
		txtEmail.setSelection(txtEmail.getText().length());
	}

	/**
	 * Restore configuration Dialog
	 * 
	 * @param stateDialog
	 */
	private void restoreDialog(ClsDialog stateDialog) {
		// Only a dialog that was visible is rebuilt: a closing one is dismissed, otherwise a new
		// dialog is shown with the saved icon, progress and cancel settings and given the saved
		// state.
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

	/**
	 * Recovery user password
	 * 
	 * @param type
	 * @param email
	 */
	private void recoveryUserPasswordPostControl(final IneAuthentication.typeAction type, final String email) {
		// The request is started from the UI thread with the email as typed; the reply arrives
		// through the IneUser listener.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ctrUser.recoveryUserPasswordPost(0, IneUser.TypeAction.FORGOT_PASSWORD, email, true);
			}
		});
	}

	/**
	 * Modificar layout (edit text)
	 * 
	 * @param layout
	 * @param editView
	 * @param colorBackground
	 * @param colorFont
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void customLayoutSelected(int layout, int editView, int colorBackground, int colorFont) {
		// A background id of 0 clears the background instead of loading a resource.
		if (colorBackground == 0) {
			findViewById(layout).setBackground(null);
		} else {
			findViewById(layout).setBackgroundResource(colorBackground);
		}
		((EditText) findViewById(editView)).setTextColor(getResources().getColor(colorFont));
	}

	/**
	 * Fechar activity
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity(1);
		} else {
			result = super.onKeyDown(keyCode, keyEvent);
		}
		return result;
	}

	/**
	 * Closing Activity
	 */
	private void closeActivity(int value) {
		// 0 means success and gives RESULT_OK; anything else gives RESULT_CANCELED. The exit
		// animation is set after finish.
		if (value == 0) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	/**
	 * On Destroy Activity
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing is force-dismissed so it does not outlive the destroyed
		// activity's window.
		if (loadingDialog != null) {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismissForce();
			}
		}
	}
}
