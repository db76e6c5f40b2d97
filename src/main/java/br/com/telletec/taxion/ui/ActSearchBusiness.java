/*
 * Lets the user search businesses by name and returns the chosen one to the calling activity. A
 * search runs through CtrDispatch.getListBusinessName. It starts at launch when the Intent carries
 * a non-empty "search" string, or when the search button is pressed. The answer arrives in
 * onGetListBusinessName: a String is shown as a message, and a list fills the ListView. Tapping a
 * row finishes with RESULT_OK and puts the ClsBusiness under "business"; the back button finishes
 * with RESULT_CANCELED. The last list is kept in seaTemp so it survives a saved-state restore.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.adapter.AdpSearchBusiness;
import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsBusiness;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneDispatch;
import br.com.telletec.taxion.util.ClsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActSearchBusiness extends Activity {
	private AdpSearchBusiness adpSearchBusiness;
	private EditText txtSearch;
	private ListView lst;
	private ImageButton imgBack, imgSearch;
	/**
	 * Last list given to the adapter; it is saved under "sea" and shown again after a restore.
	 */
	private ArrayList<ClsBusiness> seaTemp;
	private CtrDispatch ctrDisp;
	private ActDialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		ClsUtil.setLanguage();
		setContentView(R.layout.lyt_act_search_business);
		initializeObjects();
		loadListeners();
		// Creates loadingDialog and ctrDisp, so it must come before the two listener methods that
		// follow.
		restoreActivity(savedInstanceState);
		dialogListeners();
		dispListeners();
	}
	
	private void initializeObjects() {
		try {
			imgBack = (ImageButton) findViewById(R.id.imgBack);
			imgSearch = (ImageButton) findViewById(R.id.imgSearch);
			txtSearch = (EditText) findViewById(R.id.txtSearch);
			lst = (ListView) findViewById(R.id.lvBusiness);
		} catch(Exception erro) { }
	}
	
	private void loadListeners() {
		try {
			imgBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeActivity(1);
				}
			});
			
			imgSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hides the keyboard, then searches with the current field text, which may be
					// empty.
					ClsUtil.hideKeyboard(v.getContext(), txtSearch);
					getListBusinessNameControl(txtSearch.getText().toString());
				}
			});
			
			lst.setTextFilterEnabled(true);
			lst.setCacheColorHint(0);
			lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// The clicked position indexes the adapter's items directly, giving the chosen
					// business.
					callBusinessCallback((ClsBusiness) adpSearchBusiness.getItem(position));
				}
			});
		} catch(Exception erro) { }
	}
	
	/**
	 * Reads the starting search text: a non-empty value fills the field and starts a search at
	 * once, and an empty one opens the keyboard instead.
	 */
	private void loadData() {
		Intent intent = getIntent();
		String search = intent.getExtras().getString("search");
		if (!search.equals("")) {
			txtSearch.setText(search);
			getListBusinessNameControl(txtSearch.getText().toString());
		} else {
			visibleKeyboard();
		}
	}
	
	private void visibleKeyboard() {
		// Fires once on the Timer's own thread after 500 ms, then cancels the timer so its thread
		// ends.
		Timer tm = new Timer();
		tm.schedule(new TimerTask() {
			@Override
			public void run() {
				ClsUtil.showKeyboard(ActSearchBusiness.this, txtSearch);
				tm.cancel();
			}
		}, 500);
	}
	
	private void dialogListeners() {
		loadingDialog.addListener(new IneDialog() {
			@Override
			public void onActionCode(int code) {}

			@Override
			public void onCancel(int screenID) {
				
			}

			@Override
			public void onDismiss(Object result, Object typeResp, Object typeAction, String msg) {
				
			}

			@Override
			public void onButton1(int screenID, Object obj) {
				
			}

			@Override
			public void onButton2(int screenID, Object obj) {
				// Only screen ID 1 closes the dialog on its second button; other IDs are ignored.
				if (screenID == 1) {
					loadingDialog.dismiss();	
				}
			}

			@Override
			public void onDismiss(int screenID, Object obj) {
				
			}

			@Override
			public void onScan(int screenID, Object obj) {
				
			}
		});
	}
	
	private void dispListeners() {
		ctrDisp.addListener(new IneDispatch() {
			@Override
			public void onSetDispatchTripulado(TypeRespInfoDispatch typeResp) {
				
			}

			@Override
			public void onSetDispatchStatusRenew(TypeRespInfoDispatch typeResp) {
				
			}

			@Override
			public void onSetCancelDispatch(TypeRespInfoDispatch typeRespInfoDispatch) {
				
			}

			@Override
			public void onGetTaxiPost(String corridaId) {
				
			}

			@Override
			public void onGetLastOS(TypeRespInfoDispatch typeResp, String corridaId, String msg) {
				
			}

			@Override
			public void onGetLastCorrida(TypeRespInfoDispatch typeResp) {
				
			}

			@Override
			public void onGetInfoLastDispatch(TypeRespInfoDispatch typeResp) {
				
			}

			@Override
			public void onGetInfoDispatch(TypeRespInfoDispatch typeRespInfoDispatch, String corridaId) {
				
			}

			@Override
			public void onGetListBusinessName(TypeRespInfoDispatch typeResp, Object value) {
				// a String value carries an error message to show
				if (value instanceof String) {
					// Shows an info dialog without progress or cancel, then passes the message to
					// dismissTime.
					loadingDialog.show(R.drawable.ic_info, false, false);
					loadingDialog.dismissTime((String) value, -1, 3000, null);
				} else {
					// Any non-String value is taken to be the business list.
					loadDataSearchBusiness((ArrayList<ClsBusiness>) value);
				}
			}
			
			@Override
			public void onGetBusinessName(TypeRespInfoDispatch typeResp, String name) {
				
			}

			@Override
			public void onGetVtrsPerimeter(TypeRespInfoDispatch typeResp,
					List<ClsMarkerTaxi> markers) {
				
			}

			@Override
			public void onSetRating(TypeRespInfoDispatch typeResp, Object value) {
				
			}

			@Override
			public void onSetRemoveDispatch(TypeRespInfoDispatch typeResp) {
				
			}

			@Override
			public void onGetLstMessage(TypeRespInfoDispatch typeResp, boolean playSound) {
				
			}

			@Override
			public void onDownloadPhotoDispatch(TypeRespInfoDispatch typeResp) {
				
			}

			@Override
			public void onSetPayment(TypeRespInfoDispatch typeResp, Object value) {
				
			}
		});
	}
	
	/**
	 * Posts the request to the UI thread; results come back through onGetListBusinessName.
	 */
	private void getListBusinessNameControl(final String filter) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ctrDisp.getListBusinessName(0, filter, true);
			}
		});
	}
	
	private void restoreActivity(final Bundle savedInstanceState) {
		loadingDialog = new ActDialog(this, this);
		if (savedInstanceState == null) {
			// ctrDisp must exist before loadData, which may start a search through it.
			ctrDisp = new CtrDispatch(this);
			loadData();
		} else {
			// Unlike the rating screen, the saved app status replaces the current one without
			// comparing restore times.
			App.setAppStatus((ClsAppStatus) savedInstanceState.getSerializable("appStatus"));
    		restoreDialog((ClsDialog) savedInstanceState.getSerializable("dialogMain"));
			ctrDisp = (CtrDispatch) savedInstanceState.getSerializable("ctrDisp");
			ctrDisp.restoreClass(this, this, (ClsDialog) savedInstanceState.getSerializable("dialog"));
			// Shows the list that was on screen before; with no saved list the view stays empty.
			loadDataSearchBusiness((ArrayList<ClsBusiness>) savedInstanceState.getSerializable("sea"));
		}
	}
	
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
    	outState.putSerializable("appStatus", App.getAppStatus());
    	outState.putSerializable("dialogMain", loadingDialog.getDlg());
		// Each key written here is read back under the same name in restoreActivity.
		outState.putSerializable("dialog", ctrDisp.getStateBoxDialog());
		outState.putSerializable("ctrDisp", ctrDisp);
		outState.putSerializable("sea", seaTemp);
	}
	
	/**
	 * A visible dialog that was closing is dismissed; any other visible one is rebuilt with its
	 * saved icon, progress and cancel flags and then given its state.
	 */
	private void restoreDialog(ClsDialog stateDialog) {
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
	 * Keeps the list for saving and builds a fresh adapter for it; a null list leaves the screen
	 * unchanged.
	 */
	private void loadDataSearchBusiness(ArrayList<ClsBusiness> sea) {
		seaTemp = sea;
		if (seaTemp != null) {
			adpSearchBusiness = new AdpSearchBusiness(getApplicationContext(), seaTemp);
			lst.setAdapter(adpSearchBusiness);
		}
	}
	
	private void callBusinessCallback(ClsBusiness sea) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The caller reads the selected business back from the "business" extra.
		bundle.putSerializable("business", sea);
		intent.putExtras(bundle);
		this.setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
	private void closeActivity(int value) {
		// Only 0 gives RESULT_OK; the back button passes 1, so the caller gets RESULT_CANCELED.
		if (value == 0) {
			this.setResult(RESULT_OK);
		} else {
			this.setResult(RESULT_CANCELED);
		}
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing when the activity is destroyed is closed through dismissForce.
		if(loadingDialog != null) {
			if(loadingDialog.isShowing()) {
				loadingDialog.dismissForce();
			}
		}
	}
}
