/*
 * Shows the chat for one ride, keyed by corridaId, and lets the user send typed text or a preset
 * phrase through CtrDispatch. The ride id, status and photo arrive as intent extras on a fresh
 * start, or from the saved bundle after recreation. The chat snapshot is reloaded in two cases:
 * when the controller reports a successful message-list result, and when a MESSAGE broadcast
 * arrives. When the ride status is Z, C or Q, input is disabled and a send attempt only shows an
 * alert. The chat is marked read when the screen is closed or destroyed.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.adapter.AdpMenu;
import br.com.telletec.taxion.adapter.AdpMessage;
import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.ClsMessageRide;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneDispatch;
import br.com.telletec.taxion.util.ClsUtil;

import java.util.List;

/**
 * Keeps the ride id, status, photo, chat snapshot and dispatch controller in fields shared by the
 * listeners, the receiver and the save and restore code.
 */
public class ActMessage extends Activity {

	private ImageButton imgBack;
	private ImageView btnMenu;
	private ImageView btnSend;
	private EditText txtMessage;
	private ListView lst;
	private String corridaId;
	private AdpMessage adpMessage;
	private ActDialog loadingDialog;
	private CtrDispatch ctrDisp;
	/**
	 * The last message ID in this snapshot is passed along with each new message, or 0L if no
	 * snapshot has been loaded yet.
	 */
	private ClsMessageRide message;
	private String status;
	/**
	 * Handed to every new AdpMessage, so each rebuild of the list uses the same photo bytes.
	 */
	private byte[] photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the chat appear over the lock screen and keeps the screen on while it is open.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		// Set to true here and back to false in onDestroy.
		App.setOpenActMessage(true);
		ClsUtil.setLanguage();
		setContentView(R.layout.lyt_act_message);
		initializeObjects();
		loadListeners();
		// Must run before dialogListeners and dispListeners, because it is where loadingDialog and
		// ctrDisp are created.
		restoreActivity(savedInstanceState);
		dialogListeners();
		dispListeners();
		registerReceiver();
	}

	private void initializeObjects() {
		try {
			imgBack = (ImageButton) findViewById(R.id.imgBack);
			btnMenu = (ImageView) findViewById(R.id.btnMenu);
			btnSend = (ImageView) findViewById(R.id.btnSend);
			txtMessage = (EditText) findViewById(R.id.txtMessage);
			lst = (ListView) findViewById(R.id.lvBusiness);
		} catch (Exception ex) {
		}
	}

	private void loadListeners() {
		try {
			// Action when the back button will be accessed
			imgBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeActivity(1);
				}
			});

			// Action when the send button will be accessed
			btnSend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Whitespace-only input is skipped because of the trim check, but non-blank
					// text is sent untrimmed; for example "  hi " is sent exactly as typed.
					if (status.equals("Z") || status.equals("C")
							|| status.equals("Q")) {
						showDialogSuspended();
					} else {
						if (!txtMessage.getText().toString().trim().equals(""))
							setDispatchMessageControl(txtMessage.getText()
									.toString());
					}
				}
			});

			lst.setTextFilterEnabled(true);
			lst.setCacheColorHint(0);
			lst.setDivider(null);
			lst.setDividerHeight(0);
			// Transcript mode together with stacking from the bottom keeps the newest messages at
			// the foot of the list.
			lst.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			lst.setStackFromBottom(true);

			// Item click event on listview
			lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {

				}
			});
		} catch (Exception ex) {
		}
		btnMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				menuPreMessage();
			}
		});

	}

	private void loadData() {
		Intent data = getIntent();
		// Called only when there is no saved state; the restore branch reads the same three values
		// from the bundle instead.
		corridaId = data.getExtras().getString("corridaId");
		status = data.getExtras().getString("status");
		photo = data.getExtras().getByteArray("photo");
	}

	private void dialogListeners() {
		loadingDialog.addListener(new IneDialog() {
			public void onDismiss(int code, Object result) {

			}

			public void onButton1(int code, Object result) {

			}

			public void onButton2(int code, Object result) {
				// Only button 2 with code 1 does anything; it closes the loading dialog.
				if (code == 1) {
					loadingDialog.dismiss();
				}
			}

			@Override
			public void onActionCode(int code) {

			}

			@Override
			public void onDismiss(Object result, Object typeResp, Object typeAction,
					String msg) {

			}

			@Override
			public void onScan(int code, Object result) {

			}

			@Override
			public void onCancel(int code) {

			}
		});
	}

	private void dispListeners() {
		ctrDisp.addListener(new IneDispatch() {

			@Override
			public void onSetCancelDispatch(TypeRespInfoDispatch type) {
			}

			@Override
			public void onGetListBusinessName(TypeRespInfoDispatch respInfo,
					Object obj) {

			}

			@Override
			public void onGetLastCorrida(TypeRespInfoDispatch status) {
			}

			@Override
			public void onGetInfoLastDispatch(TypeRespInfoDispatch status) {
			}

			@Override
			public void onGetInfoDispatch(TypeRespInfoDispatch resp,
					String corridaId) {
			}

			@Override
			public void onGetBusinessName(TypeRespInfoDispatch resp, String osId) {
			}

			@Override
			public void onSetRemoveDispatch(TypeRespInfoDispatch type) {
			}

			@Override
			public void onGetVtrsPerimeter(TypeRespInfoDispatch resp,
					List<ClsMarkerTaxi> lstDispVtr) {
			}

			@Override
			public void onSetRating(TypeRespInfoDispatch code, Object obj) {
			}

			@Override
			public void onGetTaxiPost(String osId) {
			}

			@Override
			public void onGetLstMessage(TypeRespInfoDispatch resp, boolean read) {
				// The input is cleared only on this success path, so typed text stays in the field
				// until the controller confirms.
				if (resp == TypeRespInfoDispatch.SUCCESS) {
					loadingDialog.dismiss();
					message = ctrDisp.getChat(corridaId);
					loadDataMessage();
					txtMessage.setText("");
				}
			}

			@Override
			public void onDownloadPhotoDispatch(TypeRespInfoDispatch type) {
			}

			@Override
			public void onSetDispatchTripulado(TypeRespInfoDispatch type) {

			}

			@Override
			public void onGetLastOS(TypeRespInfoDispatch status, String osID,
					String confirm_os) {
			}

			@Override
			public void onSetDispatchStatusRenew(TypeRespInfoDispatch type) {

			}

			@Override
			public void onSetPayment(TypeRespInfoDispatch code, Object obj) {
			}
		});
	}

	private void restoreActivity(Bundle savedInstanceState) {

		// A new dialog is always created first; restoreDialog may replace it with one rebuilt from
		// saved state.
		loadingDialog = new ActDialog(this, this);
		if (savedInstanceState == null) {
			ctrDisp = new CtrDispatch(this);
			loadData();
		} else {
			App.setAppStatus((ClsAppStatus) savedInstanceState.getSerializable("appStatus"));
			restoreDialog((ClsDialog) savedInstanceState.getSerializable("dialogMain"));
			corridaId = savedInstanceState.getString("corridaId");
			status = savedInstanceState.getString("status");
			photo = savedInstanceState.getByteArray("photo");
			message = (ClsMessageRide) savedInstanceState.getSerializable("message");
			// The controller is deserialized from the bundle, so restoreClass must rebind it to
			// this activity and its saved dialog before any use.
			ctrDisp = (CtrDispatch) savedInstanceState.getSerializable("ctrDisp");
			ctrDisp.restoreClass(this, this,(ClsDialog) savedInstanceState.getSerializable("dialog"));
		}
		this.loadDataView();
	}

	private void loadDataView() {
		// With no ride id, nothing is loaded and the input stays enabled.
		if (corridaId != null) {
			message = ctrDisp.getChat(corridaId);
			loadDataMessage();
			// Rides in these states can no longer receive messages
			if (status != null
					&& (status.equals("Z") || status.equals("C") || status
							.equals("Q"))) {
				// The send button itself stays enabled; its click handler shows the suspended
				// alert instead of sending.
				findViewById(R.id.lytSearch2).setBackgroundResource(R.drawable.mol_login_enabled);
				txtMessage.setEnabled(false);
				btnMenu.setEnabled(false);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Every key written here is read back under the same name in restoreActivity.
		savedInstanceState.putSerializable("appStatus", App.getAppStatus());
		savedInstanceState.putSerializable("dialogMain", loadingDialog.getDlg());
		savedInstanceState.putString("corridaId", corridaId);
		savedInstanceState.putSerializable("message", message);
		savedInstanceState.putSerializable("dialog", ctrDisp.getStateBoxDialog());
		savedInstanceState.putSerializable("ctrDisp", ctrDisp);
		savedInstanceState.putString("status", status);
		savedInstanceState.putByteArray("photo", photo);
	}

	/**
	 * Restore dialog if it was opened
	 */
	private void restoreDialog(ClsDialog dialog) {
		if (dialog != null && dialog.isVisible()) {
			// A dialog that was closing is dismissed instead of being shown again; any other
			// visible dialog is rebuilt with its saved icon, progress and cancel settings.
			if (dialog.getStatusDialog() == ClsDialog.TypeStatusDialog.CLOSING) {
				loadingDialog.dismiss();
			} else {
				loadingDialog = new ActDialog(this, this);
				loadingDialog.show(dialog.getIco(), dialog.isVisibleProgress(),dialog.isAtiveCancel());
				loadingDialog.setDlg(dialog);
			}
		}
	}

	private void setDispatchMessageControl(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Example: with no snapshot loaded, the message is sent with 0L as its last
				// message ID.
				ctrDisp.setDispatchMessage(0,corridaId, message != null ? message.getLastMessageID() : 0L, msg, true);
			}
		});
	}

	public void registerReceiver() {
		// Listens for SerDispatch.BROADCAST_ACTION_SEND; the receiver is removed in onDestroy.
		registerReceiver(broadcastReceiver, new IntentFilter(SerDispatch.BROADCAST_ACTION_SEND));
	}

	public void unregisterReceiver() {
		unregisterReceiver(broadcastReceiver);
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUI(intent);
		}
	};

	private void updateUI(Intent intent) {
		SerDispatch.TypeSend type = (SerDispatch.TypeSend) intent.getExtras().getSerializable("type");
		try {
			// Only MESSAGE broadcasts refresh the chat; every other type is ignored.
			switch (type) {
			case MESSAGE:
				message = ctrDisp.getChat(corridaId);
				loadDataMessage();
				break;
			default:
				break;
			}
		} catch (Exception ex) {

		}
	}

	private void loadDataMessage() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null or empty snapshot leaves the current adapter in place, so the list is
				// never cleared by a refresh.
				if (message != null && message.getLst().size() > 0) {
					// A fresh adapter is built on each refresh instead of updating the old one,
					// and the list then scrolls to the newest row.
					adpMessage = new AdpMessage(ActMessage.this,message.getLst(), photo);
					lst.setAdapter(adpMessage);
					adpMessage.notifyDataSetChanged();
					scrollMyListViewToBottom();
				}
			}
		});
	}

	private void showDialogSuspended() {
		// The alert has no progress indicator and no cancel option; dismissTime is given the
		// blocked-message text and 4000 as its time argument.
		loadingDialog.show(R.drawable.ic_alert, false, false);
		loadingDialog.dismissTime(getString(R.string.lbl_msg_message_bloq),-1, 4000, null);
	}

	private void closeActivity(int code) {
		// The chat is marked read before finishing. Code 0 returns RESULT_OK and any other code
		// returns RESULT_CANCELED; the back button passes 1.
		ctrDisp.setReadMessage(corridaId);
		if (code == 0) {
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	@Override
	protected void onDestroy() {
		App.setOpenActMessage(false);
		// The chat is marked read here as well, so leaving through the back button marks it twice.
		ctrDisp.setReadMessage(corridaId);
		super.onDestroy();
		unregisterReceiver();
		// Forces the dialog closed if it is still showing, since the activity is going away.
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismissForce();
	}

	private void scrollMyListViewToBottom() {
		// Posting defers the selection until the list has taken its new adapter; with 5 messages,
		// row 4 is selected.
		lst.post(new Runnable() {
			@Override
			public void run() {
				// Select the last row so it will scroll into view...
				lst.setSelection(adpMessage.getCount() - 1);
			}
		});
	}

	/**
	 * Method responsible for displaying menu of message
	 */
	private void menuPreMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActMessage.this);
		// The preset phrases come from R.array.menu_pre_message. Choosing one replaces the whole
		// input with the entry at the clicked index and moves the cursor to the end, without
		// sending it.
		ListAdapter adp = new AdpMenu(ActMessage.this, AppSingleton
				.getContext().getResources()
				.getStringArray(R.array.menu_pre_message));
		builder.setAdapter(adp, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				txtMessage
						.setText(AppSingleton
								.getContext()
								.getResources()
								.getStringArray(R.array.menu_pre_message)[id]);
				txtMessage.setSelection(txtMessage.length(), txtMessage.length());
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

}
