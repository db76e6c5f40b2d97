/*
 * Shows the customer's saved favorite addresses in a list and returns a result to the activity
 * that opened it. restoreActivity creates the config and favorite controllers, then fills the list
 * either from CtrFavorite or from the list saved at the last recreation. When the adapter reports
 * a picked favorite through activityHandler, its address is packed into a ClsAddress and returned
 * with sync 0. Closing by the back button or back key deletes every favorite whose status is OFF
 * and returns a null address, with sync 1 only if something was deleted. A help demo dialog may be
 * shown first, and viewDemo carries whether it was dismissed across recreation.
 */
package br.com.telletec.taxion.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import br.com.telletec.taxion.R;
import br.com.telletec.taxion.adapter.AdpFavorite;
import br.com.telletec.taxion.control.CtrConfig;
import br.com.telletec.taxion.control.CtrFavorite;
import br.com.telletec.taxion.model.ClsAddress;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.model.ClsFavorite;
import br.com.telletec.taxion.model.IneDialogDemo;
import br.com.telletec.taxion.util.ClsUtil;

import java.util.ArrayList;

/**
 * Activity para administrar a lista de favoritos do cliente
 * 
 * @category Activity
 * @package Taxion
 */
public class ActFavorite extends Activity {

	private final String TAG = "ActFavorite";
	private ListView lst;
	private AdpFavorite adpFavorite;
	private ImageButton btnBack;
	/**
	 * The same list object handed to the adapter, and the list scanned for OFF entries when the
	 * screen closes.
	 */
	private ArrayList<ClsFavorite> favTemp; // Guardar na instancia save
	private CtrFavorite ctrFav;
	private CtrConfig ctrConf;
	private ActDialogDemo demo;
	/**
	 * Set true once the demo was tapped away, or when callDemo finds the demo already turned off,
	 * so a recreated activity does not show it again.
	 */
	private boolean viewDemo = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		ClsUtil.setLanguage();
		setContentView(R.layout.lyt_act_favorite);
		initializeObjects();
		loadListeners();
		// Runs after the views are found, because loading the list needs lst.
		restoreActivity(savedInstanceState);
	}

	/**
	 * inicializar todos os objetos da activity
	 */
	private void initializeObjects() {
		try {
			btnBack = (ImageButton) findViewById(R.id.imgBack);
			lst = (ListView) findViewById(R.id.lvFavorite);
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
		outState.putSerializable("fav", favTemp);
		outState.putBoolean("viewDemo", viewDemo);

	}

	/**
	 * Load listeners buttons and eventos
	 */
	@SuppressWarnings("deprecation")
	private void loadListeners() {
		try {
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeActivity();
				}
			});

			// A cache color hint of 0 is transparent, so the list does not paint a solid
			// background while scrolling.
			lst.setTextFilterEnabled(true);
			lst.setCacheColorHint(0);
			// Row clicks are ignored here; a chosen favorite arrives as a message on
			// activityHandler instead.
			lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					/*
					 * Do nothing
					 */
				}
			});

		} catch (Exception e) {
		}
	}

	/**
	 * Load listeners Demo
	 */
	private void demoListeners() {
		demo.addListener(new IneDialogDemo() {
			@Override
			public void onClickLayout(String key, int action) {
				// Marks the demo as seen and reloads the list from the controller.
				viewDemo = true;
				loadDataFavorite(ctrFav.getFavorite());
			}

			@Override
			public void onClickCheck(String key, boolean value) {
				// The checkbox value is stored as "1" or "0" both in the in-memory config and in
				// preferences under the key the dialog reports, and callDemo compares against "0".
				if (value) {
					App.getAppStatus().getConf().setDemoFav("1");
					ctrConf.savePreferences(key, "1");
				} else {
					App.getAppStatus().getConf().setDemoFav("0");
					ctrConf.savePreferences(key, "0");
				}
			}

		});
	}

	/**
	 * Restaurar Activity anterior
	 * 
	 * @param savedInstanceState
	 */
	private void restoreActivity(Bundle savedInstanceState) {
		ctrConf = new CtrConfig(this);
		ctrFav = new CtrFavorite(this);
		if (savedInstanceState == null) {
			if (App.getAppStatus().getCli().isViewMenuHelp()) {
				viewDemo = callDemo();
			}
			loadDataFavorite(ctrFav.getFavorite());
		} else {
			// App status is restored first because the help flag is read from it just below.
			App.setAppStatus((ClsAppStatus) savedInstanceState.getSerializable("appStatus"));
			loadDataFavorite((ArrayList<ClsFavorite>) savedInstanceState.getSerializable("fav"));

			viewDemo = savedInstanceState.getBoolean("viewDemo");
			// If the demo had not been dismissed before recreation, callDemo may show it again;
			// its return value is not kept in this branch.
			if (App.getAppStatus().getCli().isViewMenuHelp() && !viewDemo) {
				callDemo();
			}
		}
	}

	/**
	 * Chamar Tela Demo
	 */
	private boolean callDemo() {
		// Returns true only when the demo flag is not "0", meaning no dialog is shown; otherwise
		// listeners are attached before show and false is returned.
		boolean result = false;
		if (App.getAppStatus().getConf().getDemoFav().equals("0")) {
			demo = new ActDialogDemo(this, R.layout.lyt_demo_favorite, "demoFav");
			demoListeners();
			demo.show();
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Load favorites
	 */
	private void loadDataFavorite(ArrayList<ClsFavorite> fav) {
		try {
			favTemp = fav;
			// The adapter receives activityHandler so it can post the selected favorite back to
			// this activity.
			adpFavorite = new AdpFavorite(getApplicationContext(), favTemp, activityHandler);
			lst.setAdapter(adpFavorite);

		} catch (Exception e) {
			Log.e(TAG, "loadDataFavorite: " + e.getMessage());
		}

	}

	/**
	 * Handler que recebe do adapter o favorito selecionado
	 */
	@SuppressLint("HandlerLeak")
	private Handler activityHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// The string resource id is used as the message code; the favorite travels in the
			// message bundle under "resp".
			switch (msg.what) {
			case R.string.fav_solicitation:
				callFavoriteCallback((ClsFavorite) msg.getData().getSerializable("resp"));
				break;
			}
		}
	};

	/**
	 * Deletar favoritos selecionados pelo usuario
	 */
	private boolean deleteFavoriteSelect() {
		// Calls offFavorite once per OFF entry; for example, three favorites with one marked OFF
		// give one call and a true result.
		boolean result = false;
		if (favTemp != null) {
			for (ClsFavorite obj : favTemp) {
				if (obj.getStatus() == ClsFavorite.typeFavorite.OFF) {
					ctrFav.offFavorite(obj.getId());
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Devolver o endereco do favorito para a activity chamadora
	 * 
	 * @param fav
	 */
	private void callFavoriteCallback(ClsFavorite fav) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();

		ClsAddress address = new ClsAddress();
		address.setAddress(fav.getAddress());
		address.setNumber(fav.getAddressNumber());
		address.setComplement(fav.getComplement());
		address.setNeighborhood(fav.getNeighborhood());
		address.setCity(fav.getCity());
		address.setState(fav.getState());
		// Coordinates are kept as strings on the favorite and parsed here, so "-23.5" becomes
		// -23.5.
		address.setLat(Double.parseDouble(fav.getLat()));
		address.setLng(Double.parseDouble(fav.getLng()));

		bundle.putSerializable("address", address);
		// sync 0 tells the caller no favorites were removed on this path.
		bundle.putInt("sync", 0);

		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}

	/**
	 * Fechar activity
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity();
			return true;
		} else {
			return super.onKeyDown(keyCode, keyEvent);
		}

	}

	/**
	 * Closing Activity
	 */
	private void closeActivity() {
		// Deletion runs first so the sync flag reflects it: 1 if at least one favorite was turned
		// off, 0 otherwise.
		boolean value = deleteFavoriteSelect();
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("address", null);
		if (value) {
			bundle.putInt("sync", 1);
		} else {
			bundle.putInt("sync", 0);
		}
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
	}
}
