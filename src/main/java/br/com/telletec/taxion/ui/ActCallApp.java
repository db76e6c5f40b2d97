/*
 * Acts as a relay entry point. When the main screen is not open, it starts ActMain with the
 * typeScreen and corridaID extras from its own intent and finishes at once. When the main screen
 * is open, it shows a short non-cancelable wait dialog and then closes itself.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import br.com.telletec.taxion.R;

public class ActCallApp extends Activity{
	
	private ProgressDialog dialog;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Sets the window to a 32-bit RGBA pixel format before any content is shown.
	    getWindow().setFormat(android.graphics.PixelFormat.RGBA_8888);
	    
	    try{
		    if(!App.isOpenActMain()){
		    	Intent i = getIntent();
		    	chamarActMain(i.getStringExtra("typeScreen"),i.getStringExtra("corridaID"));
		    	finish();
		    }else{
		    	chamarTelaDeEspera();
		    }
	    }catch(Exception e){
	    	e.printStackTrace();
	    }

	}
	
	private void chamarActMain(String typeScreen, String corridaID){
		Intent i = new Intent();
		// ActMain receives returnService=true alongside the forwarded extras. An extra absent from
		// the incoming intent is forwarded as null.
		i.setAction("android.intent.action.MAIN");
		i.addCategory("android.intent.category.LAUNCHER");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("returnService", true);
		i.putExtra("typeScreen", typeScreen);
		i.putExtra("corridaID", corridaID);
		
		ComponentName cn = new ComponentName(AppSingleton.getContext(),ActMain.class);
	    i.setComponent(cn);
	    startActivity(i);
	}
	
	private void chamarTelaDeEspera(){
		dialog = new ProgressDialog(this,R.style.TaxiOnDialogStyle);
		dialog.setMessage(AppSingleton.getContext().getString(R.string.message_initialization_message));
		dialog.setCancelable(false);
		dialog.show();
		Thread thrDialog = new Thread(){
    		
    		@Override
			public void run(){
			    try {
			    	// The dialog stays up for about 600 ms. An interrupt only shortens the wait,
			    	// and the dismiss and finish steps still run.
			    	Thread.sleep(600);
			    }catch (InterruptedException e) {}
			    dialog.dismiss();
		    	finish();
		    	onDestroy();
			}
    	};
    	thrDialog.start();		
	}
	
	
}
