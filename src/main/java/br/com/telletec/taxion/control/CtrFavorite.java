/*
 * Keeps favourite addresses in step between the local database and a server. getFavorits,
 * setInsertListFavorits and setDeleteFavorits each build a JSON body with the crypto token salt
 * and pass it to ClsFavoriteAsyncHttpClient. Replies return through the callback registered in the
 * constructor. Code 1 applies the result locally, codes 80 and 96 to 99 schedule a retry after
 * timeSleepFailure ms with numberCalls raised by one, and any other code is a failure. Outcomes go
 * to the registered IneFavorite listeners. The shared cancelCommand flag stops pending retries and
 * is cleared whenever a request starts with numberCalls 0.
 */
package br.com.telletec.taxion.control;

import android.content.Context;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import br.com.telletec.taxion.dao.ClsConfigAdapter;
import br.com.telletec.taxion.dao.ClsFavoriteAdapter;
import br.com.telletec.taxion.http.ClsFavoriteAsyncHttpClient;
import br.com.telletec.taxion.model.ClsFavorite;
import br.com.telletec.taxion.model.ClsMessageHttpClient;
import br.com.telletec.taxion.model.IneFavorite;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.util.ClsUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CtrFavorite implements Serializable, Parcelable {
	private final String TAG = "CtrFavorite";
	
	private static final long serialVersionUID = 989844L;
	private ClsFavoriteAsyncHttpClient favApi;
	private Context ctx;
	private ClsFavoriteAdapter daoFavorite;
	private ClsConfigAdapter daoConfig;
	// delay in ms before retrying a failed request
	private int timeSleepFailure = 1500;
	/**
	 * addListener adds only when this list is empty, so it holds at most one listener.
	 */
	private List<IneFavorite> favListeners = new ArrayList<IneFavorite>();
	/**
	 * This flag is read only when a retryable reply arrives, so cancelling affects the next retry,
	 * not a request already sent.
	 */
	private boolean cancelCommand = false;

	public CtrFavorite(Context ctx) {
		this.ctx = ctx;
		this.daoFavorite = new ClsFavoriteAdapter(ctx);
		this.daoConfig = new ClsConfigAdapter(ctx);
		this.favApi = new ClsFavoriteAsyncHttpClient(ctx);
		// The HTTP callback is registered once here, so every request made through favApi reports
		// back to this instance.
		favHttpListener();
	}

	// Parcel data transferred
	private int mData;

	// Serialization
	private CtrFavorite(Parcel in) {
		mData = in.readInt();
	}

	/**
	 * Besides setting the flag, this aborts requests already in flight on favApi.
	 */
	public void setCancelCommand(boolean cancelCommand) {
		this.cancelCommand = cancelCommand;
		favApi.cancelRequests(ctx, true);
	}

	private void favHttpListener() {
		favApi.addListener(new ClsFavoriteAsyncHttpClient.IneFavHttp() {
			@Override
			public void onGetFavoritsHttp(int numberCalls, Date dateSyncFavorite, ArrayList<ClsFavorite> lst,
					Date dateSyncServer, String deleteFavoriteDiffSerie, ClsMessageHttpClient resp) {
				Log.i(TAG, "onGetFavoritsHttp: " + resp.getCode() + "|" + (lst != null ? lst.size() : null) + "|"
						+ ClsUtil.convertDateTimeToString(dateSyncServer, "dd/MM/yyyy HH:mm:ss") + "|"
						+ deleteFavoriteDiffSerie + "|" + resp.getTypeMessage());

				switch (resp.getCode()) {
				case 1:
					// Only favourites whose id is not stored yet are inserted, and existing rows
					// are left unchanged.
					for (ClsFavorite obj : lst) {
						if (daoFavorite.existsFavorite(obj.getFavoriteId()) == false) {
							daoFavorite.saveFavorite(obj);
						}
					}
					// The sync date advances only when the server sends one, in both the table and
					// the in-memory config.
					if (dateSyncServer != null) {
						daoConfig.updateDateSyncFavorite(dateSyncServer);
						App.getAppStatus().getConf().setDateSyncFavorite(dateSyncServer);
					}

					// The series string from the server is applied only after all inserts.
					daoFavorite.deleteFavoriteDiffSerie(deleteFavoriteDiffSerie);
					onGetFavorits(IneFavorite.TypeRespInfoFavorite.SUCCESS);
					break;
				case 80:
				case 96:
				case 97:
				case 98:
				case 99:
					// The counter is raised and copied to a final local for the Runnable. Retries
					// repeat until a non-retry code arrives or setCancelCommand(true) is called.
					// For example, a retry of call 0 is sent as call 1.
					final int numberCallsObj = ++numberCalls;
					final Date dateSyncFavoriteObj = dateSyncFavorite;
					if (!cancelCommand) {
						// new Handler() binds to the looper of the thread running this callback,
						// and that looper runs the delayed retry.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								getFavorits(numberCallsObj, dateSyncFavoriteObj);
							}
						}, timeSleepFailure);
					} else {
						onGetFavorits(IneFavorite.TypeRespInfoFavorite.CANCELED);
					}
					break;
				default:
					onGetFavorits(IneFavorite.TypeRespInfoFavorite.FAILURE);
					break;
				}
			}

			@Override
			public void onSetInsertListFavoritsHttp(int numberCalls, ArrayList<ClsFavorite> lstFav, String[] listId,
					ClsMessageHttpClient resp) {
				Log.i(TAG,
						"onSetInsertListFavoritsHttp: " + resp.getCode() + "|" + (lstFav != null ? lstFav.size() : null)
								+ "|" + (listId != null ? listId.length : null) + "|" + resp.getTypeMessage());
				switch (resp.getCode()) {
				case 1:// SUCCESS
					// Each listId entry pairs a local id with a server id, which updateFavoriteId
					// applies before success is reported.
					if (listId != null)
						updateFavoriteId(listId);
					onSetInsertListFavorits(IneFavorite.TypeRespInfoFavorite.SUCCESS);
					break;
				case 80:
				case 96:
				case 97:
				case 98:
				case 99:
					final int numberCallsObj = ++numberCalls;
					final ArrayList<ClsFavorite> lstFavObj = lstFav;
					if (!cancelCommand) {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								setInsertListFavorits(numberCallsObj, lstFavObj);
							}
						}, timeSleepFailure);
					} else {
						onSetInsertListFavorits(IneFavorite.TypeRespInfoFavorite.CANCELED);
					}
					break;
				default:// ERROR
					onSetInsertListFavorits(IneFavorite.TypeRespInfoFavorite.FAILURE);
					break;
				}
			}

			@Override
			public void onSetDeleteFavoritsHttp(int numberCalls, ArrayList<ClsFavorite> lstFav, String serie,
					ClsMessageHttpClient resp) {

				Log.i(TAG, "onSetDeleteFavoritsHttp: " + resp.getCode() + "|" + (lstFav != null ? lstFav.size() : null)
						+ "|" + serie + "|" + resp.getTypeMessage());

				switch (resp.getCode()) {
				case 1:// SUCCESS
					// Success only notifies the listener; this callback changes no local rows.
					onSetDeleteFavorits(IneFavorite.TypeRespInfoFavorite.SUCCESS);
					break;
				case 80:
				case 96:
				case 97:
				case 98:
				case 99:
					final int numberCallsObj = ++numberCalls;
					final ArrayList<ClsFavorite> lstFavObj = lstFav;
					if (!cancelCommand) {
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								setDeleteFavorits(numberCallsObj, lstFavObj);
							}
						}, timeSleepFailure);
					} else {
						onSetDeleteFavorits(IneFavorite.TypeRespInfoFavorite.CANCELED);
					}
					break;
				default:// ERROR
					onSetDeleteFavorits(IneFavorite.TypeRespInfoFavorite.FAILURE);
					break;
				}
			}
		});
	}

	public ArrayList<ClsFavorite> getFavorite() {
		return daoFavorite.getFavorite();
	}

	public ArrayList<ClsFavorite> getFavoriteNotSync() {
		return daoFavorite.getFavoriteNotSync();
	}

	public ArrayList<ClsFavorite> getFavoriteDeleted() {
		return daoFavorite.getFavoriteDeleted();
	}

	public ArrayList<ClsFavorite> getFavoriteDeletedSync() {
		return daoFavorite.getFavoriteDeletedSync();
	}

	public boolean saveFavorite(ClsFavorite fav) {
		long result = -1;
		// Returns false when the id already exists or when the DAO returns -1.
		if (daoFavorite.existsFavorite(fav.getFavoriteId()) == false) {
			result = daoFavorite.saveFavorite(fav);
		}
		return (result != -1);
	}

	public boolean deleteTableFavorite() {
		return daoFavorite.deleteTableFavorite(false);
	}

	public boolean deleteFavorite(int id) {
		daoFavorite.open();
		boolean result = daoFavorite.deleteFavorite(id);
		daoFavorite.close();
		return result;
	}

	/**
	 * Each entry has the form "local|server", so "12|345" gives local id 12 the server id 345. The
	 * loop stops at the first update that returns false. A malformed entry throws, ends the loop,
	 * and leaves the result of the last update made, or true if none ran.
	 */
	public boolean updateFavoriteId(String[] values) {
		boolean result = true;
		int id_local;
		int id_server;
		daoFavorite.open();
		try {
			for (String value : values) {
				String[] itemValues = value.split("\\|");
				id_local = Integer.parseInt(itemValues[0]);
				id_server = Integer.parseInt(itemValues[1]);
				result = daoFavorite.updateFavoriteId(id_local, id_server);
				if (result == false)
					break;
			}
		} catch (Exception e) {
		}
		daoFavorite.close();
		return result;
	}

	/**
	 * If getFavoritoID returns a positive value the row is marked with offFavorite, otherwise it
	 * is deleted outright.
	 */
	public boolean offFavorite(int id) {
		boolean result = false;
		daoFavorite.open();
		if (daoFavorite.getFavoritoID(id) > 0)
			result = daoFavorite.offFavorite(id);
		else
			result = daoFavorite.deleteFavorite(id);
		daoFavorite.close();

		return result;
	}

	public void deleteFavoriteDiffSerie(String serie) {
		daoFavorite.open();
		daoFavorite.deleteFavoriteDiffSerie(serie);
		daoFavorite.close();
	}

	public void getFavorits(int numberCalls, Date dateSyncFavorite) {
		try {
			Log.i(TAG, "getFavorits: " + numberCalls + "|"
					+ ClsUtil.convertDateTimeToString(dateSyncFavorite, "dd/MM/yyyy HH:mm:ss"));

			// A call with numberCalls 0 is a fresh request and clears any earlier cancel. Retries
			// pass a count above 0, so a cancel made during a retry cycle holds.
			if (numberCalls == 0)
				cancelCommand = false;

			JSONObject jsonParams = new JSONObject();
			jsonParams.put("sLastUpdateDate",
					ClsUtil.convertDateTimeToString(dateSyncFavorite, "dd/MM/yyyy HH:mm:ss"));

			// TOKEN
			jsonParams.put("sToken", App.getAppStatus().getCrypto().getTokenSalt());

			favApi.getFavorits(numberCalls, dateSyncFavorite, jsonParams);
		} catch (JSONException e) {
		}
	}

	public void setInsertListFavorits(int numberCalls, ArrayList<ClsFavorite> lstFav) {
		try {
			Log.i(TAG,
					"setInsertListFavorits: " + numberCalls + "|" + (lstFav != null ? lstFav.size() : null));

			if (numberCalls == 0)
				cancelCommand = false;

			// Body shape is {"sListFavorits":{"cFavoritosList":[...]},"sToken":...}.
			JSONObject objsListFavorits = new JSONObject();

			JSONObject objFavoritosList = new JSONObject();
			JSONArray lst = new JSONArray();

			JSONObject jsonParams;
			for (ClsFavorite fav : lstFav) {
				// Construct JSON object to send as string
				jsonParams = new JSONObject();
				// favoritoID is taken from getId, while the delete request uses getFavoriteId.
				jsonParams.put("favoritoID", fav.getId());
				jsonParams.put("titulo", fav.getName());
				// With org.json, putting a null value removes the key, so usuarioID and later
				// datainc are left out of each object.
				jsonParams.put("usuarioID", null);
				jsonParams.put("rua", fav.getAddress());
				jsonParams.put("numero", fav.getAddressNumber());
				jsonParams.put("complemento", fav.getComplement());
				jsonParams.put("referencia", fav.getReference());
				jsonParams.put("bairro", fav.getNeighborhood());
				jsonParams.put("cidade", fav.getCity());
				jsonParams.put("estado", fav.getState());
				jsonParams.put("latitude", fav.getLat());
				jsonParams.put("longitude", fav.getLng());
				jsonParams.put("datainc", null);
				lst.put(jsonParams);
			}
			objFavoritosList.put("cFavoritosList", lst);
			objsListFavorits.put("sListFavorits", objFavoritosList);

			// TOKEN
			objsListFavorits.put("sToken", App.getAppStatus().getCrypto().getTokenSalt());

			favApi.setInsertListFavorits(numberCalls, lstFav, objsListFavorits);
		} catch (JSONException e) {
		}
	}

	public void setDeleteFavorits(int numberCalls, ArrayList<ClsFavorite> lstFav) {
		try{
			if (numberCalls == 0)
				cancelCommand = false;
			

			// A comma is put before every id and substring(1) drops the first one, so ids 4 and 9
			// become "4,9".
			StringBuilder serie = new StringBuilder();
			for(ClsFavorite fav :lstFav){
				serie.append("," + fav.getFavoriteId());
			}
			Log.i(TAG, "setDeleteFavorits: " +  numberCalls + "|" + serie.substring(1));
			
			JSONObject jsonParams = new JSONObject();
			// Comma-separated favorite ids
			jsonParams.put("sFavoritList", serie.substring(1));

			// TOKEN
			jsonParams.put("sToken", App.getAppStatus().getCrypto().getTokenSalt());
			favApi.setDeleteFavorits(numberCalls, lstFav, jsonParams);
		}catch(JSONException e){
		}
	}

	/**
	 * Each of these three methods sends one outcome to every listener in favListeners.
	 */
	private void onGetFavorits(IneFavorite.TypeRespInfoFavorite typeRespInfoFavorite) {
		for(IneFavorite listener : favListeners ){
			listener.onGetFavorits(typeRespInfoFavorite);
		}
	}

	private void onSetInsertListFavorits(IneFavorite.TypeRespInfoFavorite typeRespInfoFavorite) {
		for(IneFavorite listener : favListeners ){
			listener.onSetInsertListFavorits(typeRespInfoFavorite);
		}
	}

	private void onSetDeleteFavorits(IneFavorite.TypeRespInfoFavorite typeRespInfoFavorite) {
		for(IneFavorite listener : favListeners ){
			listener.onSetDeleteFavorits(typeRespInfoFavorite);
		}
	}

	/**
	 * Register for connect asynchronous. Only the first listener is kept.
	 *
	 * @param listener the listener to set
	 */
	public void addListener(IneFavorite listener) {
		if (favListeners.size() == 0)
			favListeners.add(listener);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mData);
	}

	public static final Parcelable.Creator<CtrFavorite> CREATOR = new Parcelable.Creator<CtrFavorite>() {
		public CtrFavorite createFromParcel(Parcel in) {
			return new CtrFavorite(in);
		}

		public CtrFavorite[] newArray(int size) {
			return new CtrFavorite[size];
		}
	};
}
