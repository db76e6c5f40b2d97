/*
 * Clears the signed-in state at two depths. logoutServer resets only the in-memory App status:
 * session, both authorization statuses, user, favourite sync date and last coordinates.
 * logoutDevice runs logoutServer first, then empties the local user, ride, route and favourite
 * tables and resets the persisted config values to match.
 */
package br.com.telletec.taxion.control;

import android.content.Context;

import br.com.telletec.taxion.dao.ClsConfigAdapter;
import br.com.telletec.taxion.dao.ClsDispatchAdapter;
import br.com.telletec.taxion.dao.ClsFavoriteAdapter;
import br.com.telletec.taxion.dao.ClsRouterAdapter;
import br.com.telletec.taxion.dao.ClsUserAdapter;
import br.com.telletec.taxion.model.ClsAppStatus;
import br.com.telletec.taxion.ui.App;

public class CtrDisconnect {

	private ClsUserAdapter daoUser;
	private ClsFavoriteAdapter daoFav;
	private ClsDispatchAdapter daoDisp;
	private ClsConfigAdapter daoConf;
	private ClsRouterAdapter daoRoute;

	public CtrDisconnect(Context ctx) {

		daoUser = new ClsUserAdapter(ctx, null);
		daoFav = new ClsFavoriteAdapter(ctx);
		daoDisp = new ClsDispatchAdapter(ctx);
		daoConf = new ClsConfigAdapter(ctx);
		daoRoute = new ClsRouterAdapter(ctx);
	}

	/**
	 * Touches no database, so the stored tables and config row survive and a later load can read
	 * them back.
	 */
	public void logoutServer() {
		// Desconect sistema local
		App.getAppStatus().setSessionSever(null);
		App.getAppStatus().setStatusAuthorizationSession(
				ClsAppStatus.typeStatusAuthorization.NONE);
		App.getAppStatus()
				.setStatusAuthorizationLogin(ClsAppStatus.typeStatusAuthorization.NONE);

		// Reset data
		App.getAppStatus().setUser(null);
		// The coordinates are set to 0 and the sync date to null, the same values logoutDevice
		// writes to the config table.
		App.getAppStatus().getConf().setDateSyncFavorite(null);
		App.getAppStatus().getConf().setLat(0);
		App.getAppStatus().getConf().setLng(0);
	}

	/**
	 * Returns true unconditionally, because no result from the DAO calls is checked.
	 */
	public boolean logoutDevice() {
		// Logout device
		logoutServer();

		// Clear tables
		daoUser.deleteUser(false);
		daoDisp.deleteTableRide();
		daoRoute.deleteTableRoute();
		daoFav.deleteTableFavorite(false);

		// Clear Config table
		daoConf.updateDateSyncFavorite(null);
		// These two config writes persist the in-memory reset done by logoutServer.
		daoConf.updateLastAddress(0, 0);

		return true;
	}
}
