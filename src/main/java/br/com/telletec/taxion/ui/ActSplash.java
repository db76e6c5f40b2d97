/*
 * Shows a splash screen for a delay read from a string resource, then opens ActMain and finishes
 * itself. On first creation it stores the client code and app version in the app status and
 * requests startup parameters through CtrUser. When the LOAD_CONFIG response reports 1 and the
 * client does not show the help menu, six demo preferences are set to "1". The back key is ignored
 * while the splash is up.
 */
package br.com.telletec.taxion.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.control.CtrConfig;
import br.com.telletec.taxion.control.CtrUser;
import br.com.telletec.taxion.model.ClsClient;
import br.com.telletec.taxion.model.IneUser;

public class ActSplash extends Activity implements Runnable {
	
	private int authorization = -1;
	
	private CtrUser ctrUser;
	private CtrConfig ctrConfig;
	
	@Override  
	public void onCreate(Bundle savedInstanceState) {  
		// Must come before setContentView; Android rejects a window feature requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.lyt_act_splash);  
		try {
			PackageInfo pck = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			// A failure reading the package info is caught and ignored, so no client is set.
			App.getAppStatus().setCli(new ClsClient(getText(R.string.code_business).toString(), pck.versionName));
		} catch (Exception erro) { }
		ctrConfig = new CtrConfig(this);
		ctrUser = new CtrUser(this);
		// The listener is registered before startConfig so the startup response has somewhere to
		// go.
		userListeners();
		// Parameters are requested only on first creation, but the delayed switch to ActMain is
		// scheduled on every creation.
		if(savedInstanceState == null) {
			startConfig();
		}
		// The resource text must parse as an int number of milliseconds; run is then posted on the
		// main thread after that delay.
		new Handler().postDelayed(this, Integer.parseInt(this.getText(R.string.time_splash).toString()));
	}
	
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
			public void onAuthentication(boolean status) {
				 
			}
			@Override
			public void onOther(TypeRespOther typeResp, Object value) {
				if(typeResp == TypeRespOther.LOAD_CONFIG) {
					// The value is cast to Integer; only 1 leads to saving preferences.
					int loaded = ((Integer) value).intValue();
					if(loaded == 1) {
						if(!App.getAppStatus().getCli().isViewMenuHelp()) {
							ctrConfig.savePreferences("demoMain", "1");
							ctrConfig.savePreferences("demoEdit", "1");
							ctrConfig.savePreferences("demoFav", "1");
							ctrConfig.savePreferences("demoSolicitation", "1");
							ctrConfig.savePreferences("demoDispatch", "1");
							ctrConfig.savePreferences("demoLogin", "1");
						}
					}
				}
			}
		});
	}
	
	private void startConfig() {
		ctrUser.getStartupParameters();
	}
	
	@Override  
	public void run() {  
		// Skips opening ActMain if the activity was destroyed during the delay.
		if(!isDestroyed())
			callActMain();
	}
	
	private void callActMain() {
		this.startActivity(new Intent(this,ActMain.class));
		// Finishing keeps the splash out of the back stack.
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		if (keyCode == KeyEvent.KEYCODE_BACK) {  
			// Returning false without calling super skips the default back handling, so back does
			// not close the splash.
			return false;  
		}  
		return super.onKeyDown(keyCode, event);  
	}
}
