/*
 * Shows a static about screen that slides up on entry, and keeps a shared progress/info dialog
 * alive across recreation. onCreate applies the language before inflating the layout.
 * restoreActivity then creates the dialog and, when state was saved, rebuilds it from the
 * ClsDialog stored under "dialogMain". onSaveInstanceState writes that same key back.
 * dialogListeners must run after restoreActivity, because the dialog field stays null until then.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.os.Bundle;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.model.ClsDialog;
import br.com.telletec.taxion.model.IneDialog;
import br.com.telletec.taxion.util.ClsUtil;

public class ActAbout extends Activity{
	
	private ActDialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    overridePendingTransition(R.anim.slide_up_in, R.anim.slide_up_out);
	    ClsUtil.setLanguage();
	    setContentView(R.layout.lyt_sus_about);
	    initializeObjects();
	    loadListeners();
	    restoreActivity(savedInstanceState);
	    dialogListeners();
	}
	
	private void initializeObjects(){}
	
	private void loadListeners(){}
	
	private void dialogListeners(){
		loadingDialog.addListener(new IneDialog() {
			
			@Override
			public void onScan(int screenID, Object result) {}
			
			@Override
			public void onDismiss(int screenID, Object result) {}
			
			@Override
			public void onCancel(int screenID) {}
			
			@Override
			public void onButton1(int screenID, Object result) {}
			
			@Override
			public void onButton2(int screenID, Object result) {}
			
			@Override
			public void onActionCode(int resultCode) {}
			
			@Override
			public void onDismiss(Object component, Object typeCom, Object resultCode, String nameCom) {}
			
		});
	}
	
	private void restoreActivity(Bundle savedInstanceState){
		// The dialog is always created here, before any restore, so onSaveInstanceState and
		// dialogListeners have an instance even on a fresh start.
		loadingDialog = new ActDialog(this, this);
		if(savedInstanceState!=null){
	    	try{
	    		// A missing or wrongly typed saved entry is swallowed, which leaves the freshly
	    		// created dialog hidden.
	    		restoreDialog((ClsDialog)savedInstanceState.getSerializable("dialogMain"));
	    	}catch(Exception e){}
	    }
	}
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("dialogMain", loadingDialog.getDlg());
	}
	
	private void restoreDialog(ClsDialog stateDialog){
		if(stateDialog!=null){
			if(stateDialog.isVisible()){
				// A dialog that was already closing when state was saved is dismissed rather than
				// shown again. Any other visible dialog is recreated with its saved icon, progress
				// and cancel flags, and setDlg then receives the saved ClsDialog.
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

	
}
