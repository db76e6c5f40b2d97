/*
 * Builds the app's runtime configuration from two sources and publishes it to App's status from
 * the constructor. One source is the stored config row from ClsConfigAdapter, the other an
 * encrypted preference store. loadConfig must call inicializePreference before any preference
 * read, because that call creates the store in the preferences field. loadToken and
 * savePreferences rely on that field too. The last address and favourite sync date go straight
 * through the DAO.
 */
package br.com.telletec.taxion.control;

import android.content.Context;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.dao.ClsConfigAdapter;
import br.com.telletec.taxion.model.ClsConfig;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.ui.AppSingleton;
import br.com.telletec.taxion.util.ClsUtil;

import com.sveinungkb.SecurePreferences;

import java.util.Date;

public class CtrConfig {
	private ClsConfigAdapter daoConf;
	private Context ctx;
	private SecurePreferences preferences;

	public CtrConfig(Context ctx) {
		// The language names are loaded from the resource array before the configuration is built.
		ClsConfig.namesTypeLanguage = AppSingleton.getContext().getResources()
				.getStringArray(R.array.menu_language);
		this.ctx = ctx;
		daoConf = new ClsConfigAdapter(ctx);
		// Calling loadConfig here creates the preference store, so savePreferences works on any
		// constructed instance.
		App.getAppStatus().setConf(loadConfig());
	}

	public ClsConfig loadConfig() {
		ClsConfig conf = daoConf.getConfig();
		ClsConfig obj = new ClsConfig();

		// The store is opened with the initialization value of the stored DAO row, and must exist
		// before the preference reads below.
		inicializePreference(conf.getInitialization());

		// Initialization is read back from the preference entry written on first run, not taken
		// from the DAO row.
		obj.setInitialization(loadToken());
		obj.setImei(ClsUtil.getIMEIDevice(ctx));
		obj.setLat(conf.getLat());
		obj.setLng(conf.getLng());
		obj.setDateSyncFavorite(conf.getDateSyncFavorite());
		obj.setDemoMain(preferences.getString("demoMain"));
		obj.setDemoEdit(preferences.getString("demoEdit"));
		obj.setDemoFav(preferences.getString("demoFav"));
		obj.setDemoSolicitation(preferences.getString("demoSolicitation"));
		obj.setDemoDispatch(preferences.getString("demoDispatch"));
		obj.setOrientation(preferences.getString("orientation"));
		obj.setDemoLogin(preferences.getString("demoLogin"));
		obj.setLanguage(conf.getLanguage());
		return obj;
	}

	private void inicializePreference(String iv) {

		// Every call creates a new store object named "conf-pref", replacing the one held in the
		// field.
		preferences = new SecurePreferences(ctx, "conf-pref", iv, true);

		String value = preferences.getString("initializationVector");
		// The value is written only when absent, so later runs keep the first stored value even if
		// the DAO value changes.
		if (value == null) {
			preferences.putEncryptValue("initializationVector", iv);
		}
		// Each demo flag and orientation is defaulted to "0" once, so loadConfig reads "0" instead
		// of null on a first run.
		if (preferences.getString("demoMain") == null) {
			preferences.put("demoMain", "0");
		}
		if (preferences.getString("demoEdit") == null) {
			preferences.put("demoEdit", "0");
		}
		if (preferences.getString("demoFav") == null) {
			preferences.put("demoFav", "0");
		}
		if (preferences.getString("demoDispatch") == null) {
			preferences.put("demoDispatch", "0");
		}
		if (preferences.getString("demoSolicitation") == null) {
			preferences.put("demoSolicitation", "0");
		}
		if (preferences.getString("orientation") == null) {
			preferences.put("orientation", "0");
		}
		if (preferences.getString("demoLogin") == null) {
			preferences.put("demoLogin", "0");
		}
	}

	private String loadToken() {
		return preferences.getString("initializationVector");
	}

	/**
	 * Writes through put without checking the key, so any key can be stored.
	 */
	public void savePreferences(String key, String value) {
		preferences.put(key, value);
	}

	public void saveLastAddress(double lat, double lng) {
		daoConf.updateLastAddress(lat, lng);
	}

	public void saveDateSyncFavorite(Date dateSyncFavorite) {
		daoConf.updateDateSyncFavorite(dateSyncFavorite);
	}

	public Date getDateSyncFavorite() {
		return daoConf.getDateSyncFavorite();
	}
}
