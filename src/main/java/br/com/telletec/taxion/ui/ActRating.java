/*
 * Shows one past ride's details, taken from a ClsHistory in the launching Intent, and lets the
 * user send a star rating with a note or leave without rating. onCreate binds views and button
 * listeners first. restoreActivity then either reads the Intent or rebuilds state from the saved
 * Bundle. Only after that are listeners attached to the dialog and to CtrDispatch, because both
 * objects are created in restoreActivity. The rate button sends the rating through CtrDispatch,
 * and the onSetRating callback finishes with RESULT_OK only on success; every other exit finishes
 * with RESULT_CANCELED.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.control.CtrDispatch;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.ClsHistory;
import br.com.telletec.taxion.model.ClsMarkerTaxi;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.model.IneDispatch;
import br.com.telletec.taxion.util.ClsUtil;

import java.util.List;

public class ActRating extends Activity {
	private TextView txtDate, txtOrigin, txtDestination;
	private Button btnRating, btnQuestionAfter;
	private EditText txtObs;
	private RatingBar rtbRating;
	private ImageView ivRide;
	/**
	 * Ride being rated, from the "his" Intent extra or the saved Bundle; when it is null the
	 * screen closes at once.
	 */
	private ClsHistory his;
	private ActDialog loadingDialog;
	
	private CtrDispatch ctrDisp;
	/**
	 * Launch mode from the "mode" extra, default 0; only the value 1 changes anything, relabelling
	 * the second button with the cancel text.
	 */
	private int mode;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate so the slide-up animation replaces the default opening
        // transition.
        overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
        ClsUtil.setLanguage();
        setContentView(R.layout.lyt_sus_rating);
        initializeObjects();
        loadListeners();
        // Must run before dialogListeners and dispatchListeners, because it creates loadingDialog
        // and ctrDisp that they attach to.
        restoreActivity(savedInstanceState);
        dialogListeners();
        dispatchListeners();
    }
    
    private void initializeObjects() {
    	try {
    		ivRide = (ImageView) findViewById(R.id.ivRide);
    		txtDate = (TextView) findViewById(R.id.txtDate);
    		txtOrigin = (TextView) findViewById(R.id.txtOrigin);
    		txtDestination = (TextView) findViewById(R.id.txtDestination);
    		rtbRating = (RatingBar) findViewById(R.id.rtbRating);
    		txtObs = (EditText) findViewById(R.id.txtObs);
    		btnRating = (Button) findViewById(R.id.btnRating);
    		btnQuestionAfter = (Button) findViewById(R.id.btnQuestionAfter); 
    	} catch(Exception erro) { }
    }
    
    private void loadListeners() {
    	try {
	    	btnRating.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sends the ride id parsed from its string form to int, the current star value
					// and the note text; the screen stays open until onSetRating reports back.
					setRating(Integer.parseInt(his.getCorridaId()), rtbRating.getRating(), txtObs.getText().toString());
				}
			});
	    	
	    	btnQuestionAfter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// -1 is not 0, so leaving this way returns RESULT_CANCELED to the caller.
					closeActivity(-1);
				}
			});
    	} catch(Exception ex) {}
    }
    
    private void  dispatchListeners() {
    	ctrDisp.addListener(new IneDispatch() {
			
			@Override
			public void onSetRating(TypeRespInfoDispatch typeResp, Object value) {
				// Any response other than SUCCESS leaves the screen open.
				if (typeResp == TypeRespInfoDispatch.SUCCESS) closeActivity(0);
			}

			@Override
			public void onSetRemoveDispatch(TypeRespInfoDispatch typeResp) {
				
			}

			@Override
			public void onSetPayment(TypeRespInfoDispatch typeResp, Object value) {
				
			}

			@Override
			public void onGetVtrsPerimeter(TypeRespInfoDispatch typeResp,
					List<ClsMarkerTaxi> markers) {
				
			}

			@Override
			public void onGetTaxiPost(String corridaId) {
				
			}

			@Override
			public void onGetLstMessage(TypeRespInfoDispatch typeResp, boolean playSound) {
				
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
				
			}

			@Override
			public void onGetBusinessName(TypeRespInfoDispatch typeResp, String name) {
				
			}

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
			public void onDownloadPhotoDispatch(TypeRespInfoDispatch typeResp) {
				
			}

			
		});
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
				
			}

			@Override
			public void onDismiss(int screenID, Object obj) {
				
			}

			@Override
			public void onScan(int screenID, Object obj) {
				
			}
			
		});
	}
    
    private void restoreActivity(final Bundle savedInstanceState) {
		// Created on both paths; restoreDialog may swap it for a new, shown instance, which is why
		// dialogListeners runs after this method.
		loadingDialog = new ActDialog(this, this);
		try {
			if (savedInstanceState == null) {
				loadData();
				// Built here and not in initializeObjects, so ctrDisp is null until
				// restoreActivity has run.
				ctrDisp = new CtrDispatch(this);
			} else {
				ClsAppStatus app = (ClsAppStatus) savedInstanceState.getSerializable("appStatus");
	    		
	    		restoreDialog((ClsDialog) savedInstanceState.getSerializable("dialogMain"));
				ctrDisp = (CtrDispatch) savedInstanceState.getSerializable("ctrDisp");
				ctrDisp.restoreClass(this, this, (ClsDialog) savedInstanceState.getSerializable("dialog"));
				
				// The saved app status replaces the current one only if none exists or it is
				// newer: a saved timeRestore of 200 against a current 150 replaces it, while 150
				// against 200 keeps the current one.
				if (App.getAppStatus() == null || app.getTimeRestore() > App.getAppStatus().getTimeRestore()) {
					App.setAppStatus(app);
				}
				his = (ClsHistory) savedInstanceState.getSerializable("his");
				mode = savedInstanceState.getInt("mode");
			}
			// Runs on both paths; an exception in either path is logged and the view is left
			// unfilled.
			loadDataView();
		} catch(Exception erro) { 
			Log.e("ActRating", "restoreActivity: " + erro.getMessage());
		}
	}
    
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putSerializable("appStatus", App.getAppStatus());
    	// Each key written here is read back under the same name in restoreActivity, so the two
    	// lists must change together.
    	outState.putSerializable("dialogMain", loadingDialog.getDlg());
    	outState.putSerializable("dialog", ctrDisp.getStateBoxDialog());
    	outState.putSerializable("ctrDisp", ctrDisp);
    	outState.putSerializable("his", his);
    	outState.putInt("mode", mode);
    }
    
    /**
     * Only a dialog that was visible is restored: one that was closing is dismissed, and any other
     * is rebuilt with its saved icon, progress and cancel flags and then given its saved state.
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
    
    private void loadData() {
    	Intent intent = getIntent();
    	his = (ClsHistory) intent.getSerializableExtra("his");
    	mode = intent.getIntExtra("mode", 0);
    }
    
    private void loadDataView() {
    	if (his != null) {
	    	// Prog equal to "S" selects the scheduled-ride icon; null or any other value selects
	    	// the plain ride icon.
	    	if (his.getProg() != null && his.getProg().equals("S")) {
	    		ivRide.setImageResource(R.drawable.ic_ride_scheduled_history);
	    	} else {
	    		ivRide.setImageResource(R.drawable.ic_ride_history);
	    	}
	    	txtDate.setText(his.getPrevisionDate());
	    	// Origin reads as street, number - neighborhood, e.g. "Rua A, 10 - Centro".
	    	txtOrigin.setText(his.getAddress() + ", " + his.getAddressNumber() + " - " + his.getNeighborhood());
	    	txtDestination.setText(his.getDestination());
	    	rtbRating.setRating(his.getRating());
    	} else {
    		// With no ride there is nothing to rate, so a message is shown and the screen finishes
    		// with RESULT_CANCELED.
    		Toast.makeText(this, getString(R.string.lbl_msg_rating), Toast.LENGTH_SHORT).show();
    		closeActivity(1);
    	}
    	
    	if (mode == 1) {
    		btnQuestionAfter.setText(getString(R.string.lbl_cancel));
    	}
    }
    
    private void setRating(final int corridaID, final float rating, final String obs) {
		// The request is posted to the UI thread; any exception thrown by setRating is caught and
		// dropped, leaving the screen open.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					ctrDisp.setRating(0, corridaID, rating, obs, true);
				} catch(Exception ex) {}
			}
		});
	}
    
    private void closeActivity(int value) {
    	// Only 0 gives RESULT_OK; the 1 and -1 used elsewhere here both give RESULT_CANCELED.
    	if (value == 0) {
			this.setResult(RESULT_OK);
		} else {
			this.setResult(RESULT_CANCELED);
		}
    	finish();
    	// Called after finish so the slide-right animation replaces the closing transition.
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
