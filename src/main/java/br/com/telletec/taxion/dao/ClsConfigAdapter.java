/*
 * Keeps the device configuration in a single row of the Config table. The row holds a random
 * initialization value, the last position, the last favorites sync time and a language index.
 * Every read and every update opens the database, inserts the row if the table is empty, does its
 * work and closes again. Dates are stored as text in dd/MM/yyyy HH:mm:ss and coordinates as text,
 * and both are parsed back through ClsUtil.
 */
package br.com.telletec.taxion.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import br.com.telletec.taxion.model.ClsConfig;
import br.com.telletec.taxion.util.ClsUtil;

import java.util.Date;
import java.util.UUID;

public class ClsConfigAdapter extends DBAdapter {

	//MY Information
	public static final String DATABASE_TABLE = "Config";
	public static final String KEY_ID = "_id";
	public static final String KEY_IV = "iv";
	public static final String KEY_LAT = "lat";
	public static final String KEY_LNG = "lng";
	public static final String KEY_DATE_SYNC_FAVORITE = "dateSyncFavorite";
	public static final String KEY_LANGUAGE = "language";

	public ClsConfigAdapter(Context ctx) {
		super(ctx);
	}

	/**
	 * Function used to return the configuration of the device
	 * (the row is created on the first run)
	 * @return Configuration stored
	 */
	public ClsConfig getConfig(){
		open();
		inicializeConfig();
		ClsConfig conf = new ClsConfig();
		String[] columns = new String[] {KEY_IV, KEY_LAT, KEY_LNG, KEY_DATE_SYNC_FAVORITE, KEY_LANGUAGE};
		// Ordered by _id and limited to "1", so if several rows existed only the first would be
		// read.
		Cursor c = ourDatabase.query(DATABASE_TABLE, columns, null, null, null, null, KEY_ID, "1");
		if(c.moveToFirst()){
			conf.setInitialization(c.getString(c.getColumnIndex(KEY_IV)));
			conf.setLat(ClsUtil.correctPosition(c.getString(c.getColumnIndex(KEY_LAT))));
			conf.setLng(ClsUtil.correctPosition(c.getString(c.getColumnIndex(KEY_LNG))));
			conf.setDateSyncFavorite(ClsUtil.convertStringToDateTime(
					c.getString(c.getColumnIndex(KEY_DATE_SYNC_FAVORITE)), "dd/MM/yyyy HH:mm:ss"));
			// A NULL language column means pt. Otherwise the stored int is an ordinal into
			// TypeLanguage, so reordering that enum changes which language existing rows map to.
			if(c.isNull(c.getColumnIndex(KEY_LANGUAGE))){
				conf.setLanguage(ClsConfig.TypeLanguage.pt);
			}else{
				conf.setLanguage(ClsConfig.TypeLanguage.values()[c.getInt(c.getColumnIndex(KEY_LANGUAGE))]);
			}
		}
		c.close();
		close();

		return conf;
	}

	/**
	 * Function used to return the date of the last synchronization of favorites
	 * @return Date or null if never synchronized
	 */
	public Date getDateSyncFavorite(){
		return getConfig().getDateSyncFavorite();
	}

	public boolean updateDateSyncFavorite(Date dateSyncFavorite) {
		ContentValues cv = new ContentValues();
		// A null date is written as SQL NULL. convertStringToDateTime then turns it back into a
		// null date, which is what getDateSyncFavorite reports.
		if (dateSyncFavorite == null) {
			cv.putNull(KEY_DATE_SYNC_FAVORITE);
		} else {
			cv.put(KEY_DATE_SYNC_FAVORITE, ClsUtil.convertDateTimeToString(dateSyncFavorite, "dd/MM/yyyy HH:mm:ss"));
		}
		return updateConfig(cv);
	}

	public boolean updateLastAddress(double lat, double lng) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_LAT, String.valueOf(lat));
		cv.put(KEY_LNG, String.valueOf(lng));
		return updateConfig(cv);
	}

	public boolean updateLanguage(int language) {
		ContentValues cv = new ContentValues();
		cv.put(KEY_LANGUAGE, language);
		return updateConfig(cv);
	}

	private boolean updateConfig(ContentValues cv) {
		open();
		inicializeConfig();
		boolean result = true;
		// There is no where clause, so the update applies to every row; inicializeConfig has just
		// ensured there is one. A result of false means no row was changed.
		long rowsUpdated = ourDatabase.update(DATABASE_TABLE, cv, null, null);
		if (rowsUpdated <= 0) {
			result = false;
		}
		close();
		return result;
	}

	/**
	 * Function used to create the single row of the table when missing,
	 * with a new initialization vector (kept for the life of the installation)
	 */
	private void inicializeConfig() {
		Cursor c = ourDatabase.query(DATABASE_TABLE, new String[] {KEY_ID}, null, null, null, null, null);
		int value = c.getCount();
		c.close();

		// A fresh row starts at position "0","0", language ordinal 0 and no sync date.
		if (value == 0) {
			ContentValues cv = new ContentValues();
			// A random UUID with its four dashes removed gives 32 hex characters.
			cv.put(KEY_IV, UUID.randomUUID().toString().replace("-", ""));
			cv.put(KEY_LAT, "0");
			cv.put(KEY_LNG, "0");
			cv.put(KEY_LANGUAGE, 0);
			ourDatabase.insert(DATABASE_TABLE, null, cv);
		}
	}
}
