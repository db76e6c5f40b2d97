/*
 * Settings screen for choosing the app language, viewing the version and, when the client has
 * PayPal enabled, opening a PayPal signup page. A language picked from the menu is written to the
 * config store at once and kept in the language field. App's in-memory config only changes when
 * the user leaves through the back button or back key, which then shows a timed info dialog whose
 * dismissal closes the screen. App status, dialog state and the pending language survive
 * recreation through the saved bundle. restoreActivity must run before dialogListeners, since it
 * creates the dialog those listeners attach to.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.adapter.AdpMenu;
import br.com.telletec.taxion.control.CtrConfig;
import br.com.telletec.taxion.dao.ClsConfigAdapter;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsConfig;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.util.ClsUtil;

public class ActConfig extends Activity{

	private ImageButton btnBack;
	private ImageView ivLanguage, ivLogo;
	private TextView txtVersion, txtPayPal;
	private EditText txtLanguage;
	/**
	 * Ordinal of the selected TypeLanguage. It can differ from App's config until back is pressed.
	 */
	private int language=0;
	private ActDialog loadingDialog;
	private CtrConfig ctrConf;
	/**
	 * Counts taps on the version text since the last logo tap. timeDev holds the time of the
	 * latest such tap, for the logo shortcut.
	 */
	private int countDev = 0;
	private long timeDev = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	    ClsUtil.setLanguage();
	    setContentView(R.layout.lyt_act_config);
	    initializeObjects();
	    loadListeners();
	    restoreActivity(savedInstanceState);
	    dialogListeners();
	}
	
	private void initializeObjects(){
		try{
			btnBack = (ImageButton)findViewById(R.id.imgBack);
			ivLanguage = (ImageView)findViewById(R.id.ivLanguage);
			txtLanguage = (EditText)findViewById(R.id.txtLanguage);
			ivLogo = (ImageView)findViewById(R.id.ivLogo);
			txtVersion = (TextView)findViewById(R.id.txtVersion);
			txtPayPal = (TextView)findViewById(R.id.txtPayPal);
		}catch(Exception e){}
	}

	private void dialogListeners(){
		loadingDialog.addListener(new IneDialog() {
			
			@Override
			public void onScan(int screenID, Object result) {}
			
			@Override
			public void onDismiss(int screenID, Object result) {
				// Screen ID 2 is the value the back-button path passes to dismissTime. The
				// dialog's result then decides whether closeActivity reports OK or canceled.
				switch (screenID) {
				case 2:
					closeActivity((Integer)result);
					break;
				default:
					break;
				}
			}
			
			@Override
			public void onCancel(int screenID) {}
			
			@Override
			public void onButton1(int screenID, Object result) {
				// Either button simply dismisses the dialog, whatever the screen ID.
				loadingDialog.dismiss();
				switch (screenID) {
				
				
				default:
					break;
				}
			}
			
			@Override
			public void onButton2(int screenID, Object result) {
				loadingDialog.dismiss();
				switch (screenID) {
				
				
				default:
					break;
				}
			}

			@Override
			public void onActionCode(int actionCode) {}

			@Override
			public void onDismiss(Object component, Object typeCom, Object resultCode, String nameCom) {}
			
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same keys restoreActivity reads. appStatus is saved too, so the whole
		// App state is replaced on restore.
		outState.putSerializable("appStatus", App.getAppStatus());
		outState.putSerializable("dialogMain", loadingDialog.getDlg());
		outState.putInt("language", language);
	}
	
	private void menuLanguage(){
		ClsUtil.hideKeyboard(this, txtLanguage);
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    final ListAdapter adapter = new AdpMenu (this,ClsConfig.getLanguages());
	    

	    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	ClsConfigAdapter cnf = new ClsConfigAdapter(AppSingleton.getContext());
	        	// values()[which].ordinal() equals which, so the menu position, the enum ordinal
	        	// and the index setIvLanguage takes must follow the order of
	        	// ClsConfig.getLanguages(). For example, picking the second entry stores 1 and
	        	// shows the US flag.
	        	language = ClsConfig.TypeLanguage.values()[which].ordinal();
	        	// Persists the choice immediately, whether or not the user later leaves via back.
	        	cnf.updateLanguage(language);
	        	txtLanguage.setText((String)adapter.getItem(which));
	        	setIvLanguage(which);
	        }
	    });

	    AlertDialog alert = builder.create();
	    alert.show();
	    
	}
	
	private void setIvLanguage(int logo){
		// Indexes 0, 1 and 2 map to the BR, US and ES flags. Any other value clears the image.
		switch (logo) {
		case 0:
			ivLanguage.setImageResource(R.drawable.ic_language_br);
			break;
		case 1:
			ivLanguage.setImageResource(R.drawable.ic_language_us);
			break;
		case 2:
			ivLanguage.setImageResource(R.drawable.ic_language_es);
			break;
		default:
			ivLanguage.setImageDrawable(null);
			break;
		}
	}
	
	private void loadListeners(){
		try{
			btnBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only a changed language updates App's config and shows the timed info
					// dialog. Leaving with the language unchanged closes at once with value 1,
					// which gives RESULT_CANCELED.
					if(language !=App.getAppStatus().getConf().getLanguage().ordinal()){
						App.getAppStatus().getConf().setLanguage(ClsConfig.TypeLanguage.values()[language]);
						loadingDialog.show(R.drawable.ic_info, false, true);
						loadingDialog.dismissTime(getString(R.string.msg_config_2), 2, 5000, 0);
					}else{
						closeActivity(1);
					}
				}
			});
			
			txtLanguage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					menuLanguage();					
				}
			});
			
			// Hidden shortcut: 20 taps on the version, then a tap on the logo within 10 seconds, opens the about screen
			ivLogo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Seconds are truncated by integer division. A logo tap 10.9 s after the last
					// version tap gives 10 and fails, while 9.9 s gives 9 and opens the screen.
					// The counter resets on every logo tap either way.
					if(countDev >= 20 && ((System.currentTimeMillis() - timeDev)/1000) < 10){
						startActivity(new Intent(AppSingleton.getContext(), ActAbout.class));
					}
					countDev = 0;
				}
			});
			
			txtVersion.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					countDev++;
					timeDev = System.currentTimeMillis();
				}
			});
			
			txtPayPal.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					callRegisterPayPal();
				}
			});
		}catch(Exception e){}
	}
	
	private void restoreActivity(Bundle savedInstanceState){
		ctrConf = new CtrConfig(this);
		loadingDialog = new ActDialog(this, this);
	    // A fresh start takes the language from App's config. A restore takes App's status and the
	    // pending language from the bundle, so an unconfirmed choice is not lost.
	    if(savedInstanceState==null){
	    	language = App.getAppStatus().getConf().getLanguage().ordinal();
	    }else{
	    	App.setAppStatus((ClsAppStatus) savedInstanceState.getSerializable("appStatus"));
	    	restoreDialog((ClsDialog)savedInstanceState.getSerializable("dialogMain"));
	    	language = savedInstanceState.getInt("language");
	    }
	    loadDataView();
	}
	
	private void loadDataView(){
	    // Builds a per-business drawable name from the code_business string. getIdentifier returns
	    // 0 when no such drawable exists, and that case or any error falls back to logo_login.
	    String imageName = "ic_logo_config_"+getString(R.string.code_business).toLowerCase();
		try{
			int resID = getResources().getIdentifier(imageName , "drawable", getPackageName());
			if(resID==0){
			    ((ImageView) findViewById(R.id.ivLogo)).setImageResource(R.drawable.logo_login);
			}else{
			    ((ImageView) findViewById(R.id.ivLogo)).setImageResource(resID);	
			}
		}catch(Exception e){
		    ((ImageView) findViewById(R.id.ivLogo)).setImageResource(R.drawable.logo_login);
		}
		
		if(App.getAppStatus().getCli().isPayPalActive()){
			findViewById(R.id.lytPayPal).setVisibility(View.VISIBLE);
			// A value of 1 relabels the PayPal link with the change hint.
			if(App.getAppStatus().getCli().getViewUserPayPal() == 1){
				((TextView) findViewById(R.id.txtPayPal)).setText(getString(R.string.lbl_hint_change));
			}
		}
		
		txtVersion.setText(getString(R.string.lbl_version, ClsUtil.numberVersion()));
		txtLanguage.setText(ClsConfig.namesTypeLanguage[language].toString());
		setIvLanguage(language);
	}
	

	
	/**
	 * Recreates a dialog that was showing before recreation. If it was already closing, it is only
	 * dismissed.
	 */
	private void restoreDialog(ClsDialog stateDialog){
		if(stateDialog!=null){
			if(stateDialog.isVisible()){
				if(stateDialog.getStatusDialog()==ClsDialog.TypeStatusDialog.CLOSING){
					loadingDialog.dismiss();
				}else{
					loadingDialog = new ActDialog(this, this);
					loadingDialog.show(stateDialog.getIco(),stateDialog.isVisibleProgress(), stateDialog.isAtiveCancel());
					loadingDialog.setDlg(stateDialog);		
				}
			}
		}
	}

	private void callRegisterPayPal(){
		startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.paypal.com/signup/account?country.x=BR&locale.x=pt_BR")));
	}

	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event){ 
		boolean value = true;
		// The back key is consumed and routed through btnBack, so it gets the same language check.
		// Other keys use default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			btnBack.performClick();
		}else{
			value = super.onKeyDown(keyCode, event); 
		}
		return value;
	}
	
	private void closeActivity(int value){
		// A value of 0 gives RESULT_OK and any other value gives RESULT_CANCELED. The slide-right
		// animation is set after finish() so it plays on exit.
		if(value == 0){
			setResult(RESULT_OK);	
		}else{
			setResult(RESULT_CANCELED);
		}
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);		
	}
}
