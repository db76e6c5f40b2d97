/*
 * Syncs favourite places with the server as a chain of CtrFavorite callbacks. First it sends
 * favourites not yet synced, then the ones marked deleted, then it fetches the server list from
 * the last favourite sync date. Each finished step starts the next from the listener. The syncing
 * and syncAgain flags turn any start request made during a run into one more run once it ends. The
 * context, controller, pending deletions and flags are transient, so restoreClass must run after
 * deserialization before a sync is started.
 */
package br.com.telletec.taxion.control;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import br.com.telletec.taxion.model.ClsFavorite;
import br.com.telletec.taxion.model.IneFavorite;
import br.com.telletec.taxion.ui.App;

import java.io.Serializable;
import java.util.ArrayList;

public class CtrSync implements Serializable {
	private final String TAG = "CtrSync";

	private static final long serialVersionUID = 771203L;
	private transient Context ctx;
	private transient CtrFavorite ctrFav;
	// favourites sent for deletion, removed locally when the server confirms
	private transient ArrayList<ClsFavorite> lstDeleted;
	private transient boolean syncing = false;
	private transient boolean syncAgain = false;

	public CtrSync(Activity act) {
		this.ctx = act.getApplicationContext();
		this.ctrFav = new CtrFavorite(this.ctx);
		favoriteListener();
	}

	/**
	 * Restaura os objetos não serializados após a classe ser recuperada.
	 *
	 * @param act
	 */
	public void restoreClass(Activity act) {
		// Checked one at a time so an existing context is kept. The listener is added only when a
		// new controller is built, which avoids registering it twice.
		if (this.ctx == null) {
			this.ctx = act.getApplicationContext();
		}
		if (this.ctrFav == null) {
			this.ctrFav = new CtrFavorite(this.ctx);
			favoriteListener();
		}
	}

	private void favoriteListener() {
		ctrFav.addListener(new IneFavorite() {
			@Override
			public void onSetInsertListFavorits(TypeRespInfoFavorite typeRespInfoFavorite) {
				Log.i(TAG, "onSetInsertListFavorits: " + typeRespInfoFavorite);
				setDeleteFavorits();
			}

			@Override
			public void onSetDeleteFavorits(TypeRespInfoFavorite typeRespInfoFavorite) {
				Log.i(TAG, "onSetDeleteFavorits: " + typeRespInfoFavorite);
				if (typeRespInfoFavorite == TypeRespInfoFavorite.SUCCESS) {
					// Local rows are removed only after the server confirms. On any other response
					// they stay in place for a later run.
					for (ClsFavorite fav : lstDeleted) {
						ctrFav.deleteFavorite(fav.getId());
					}
				}
				lstDeleted = null;
				getFavorits();
			}

			@Override
			public void onGetFavorits(TypeRespInfoFavorite typeRespInfoFavorite) {
				Log.i(TAG, "onGetFavorits: " + typeRespInfoFavorite);
				syncing = false;
				// A start came in while this run was active, so exactly one new pass begins.
				// Several such requests collapse into this single rerun.
				if (syncAgain) {
					startSyncFavorits();
				}
			}
		});
	}

	/**
	 * Sincroniza os locais favoritos com o servidor: envia os novos, exclui os desativados e recebe a lista do
	 * servidor.
	 */
	public void startSyncFavorits() {
		// A call during a run only sets syncAgain. For example, three calls while syncing still
		// lead to just one rerun after onGetFavorits.
		if (syncing) {
			syncAgain = true;
			return;
		}
		syncing = true;
		syncAgain = false;

		ArrayList<ClsFavorite> lst = ctrFav.getFavoriteNotSync();
		Log.i(TAG, "startSyncFavorits: " + lst.size());
		if (lst.size() > 0) {
			ctrFav.setInsertListFavorits(0, lst);
		} else {
			setDeleteFavorits();
		}
	}

	private void setDeleteFavorits() {
		lstDeleted = ctrFav.getFavoriteDeleted();
		Log.i(TAG, "setDeleteFavorits: " + lstDeleted.size());
		if (lstDeleted.size() > 0) {
			ctrFav.setDeleteFavorits(0, lstDeleted);
		} else {
			lstDeleted = null;
			getFavorits();
		}
	}

	private void getFavorits() {
		ctrFav.getFavorits(0, App.getAppStatus().getConf().getDateSyncFavorite());
	}
}
