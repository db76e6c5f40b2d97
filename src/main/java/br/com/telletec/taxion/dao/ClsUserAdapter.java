/*
 * Stores the signed-in user as a row of the User table. The text fields are encrypted through the
 * supplied crypto helper on write and decrypted on read, while the photo blob and registerGCM
 * value are kept as given. Each method calls the base class's open before touching the shared
 * database and a close afterward. saveUser replaces the stored user by deleting all rows and
 * inserting a fresh one, while the update methods change columns in whatever rows already exist.
 */
package br.com.telletec.taxion.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import br.com.telletec.taxion.model.ClsUser;
import br.com.telletec.taxion.ui.App;
import br.com.telletec.taxion.util.ClsCryptoAux;

public class ClsUserAdapter extends DBAdapter {
	
	//MY Information
	public static final String DATABASE_TABLE = "User";
	public static final String KEY_ID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_CELLPHONE = "cellphone";
	public static final String KEY_FB_ID = "fbid";
	public static final String KEY_PHOTO = "photo";	
	public static final String KEY_REGISTER_GCM = "registerGCM";	
	
	/**
	 * Every read or write of the text columns goes through this helper; only the two-argument
	 * constructor sets it.
	 */
	private ClsCryptoAux crypto;
	
	public ClsUserAdapter(Context ctx, ClsCryptoAux crypto) {
		super(ctx);
		this.crypto = crypto;
	}
	
	/**
	 * Leaves crypto unset, so on this instance only the methods that never encrypt apply:
	 * deleteUser, updatePhoto and updateTokenDevice.
	 */
	public ClsUserAdapter(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Function used to delete every stored user
	 * @param keepConnectionOpen - If true doesn't close connection 
	 * @return true if any row was deleted
	 */
	public boolean deleteUser(boolean keepConnectionOpen){
    	open();
		// A null where clause deletes all rows, and delete returns the count removed, so the
		// result is true only if at least one row existed.
		long result = ourDatabase.delete(DATABASE_TABLE,null, null);
		close(keepConnectionOpen);
		return result>0;
    }

	/**
	 * Function used to return user information
	 * @return Information of the user logged
	 */
	public ClsUser getUser(){
		open();
		ClsUser user = null;
		String[] columns = new String[] {KEY_NAME, KEY_EMAIL, KEY_PASSWORD, KEY_CELLPHONE, KEY_FB_ID, KEY_PHOTO, KEY_REGISTER_GCM};
		Cursor c = ourDatabase.query(DATABASE_TABLE, columns, null, null, null,null, null);
		// Each row overwrites user, so with several rows the last one is returned; with no rows
		// the method returns null.
		if(c.moveToFirst()){
			do {
				user = new ClsUser();
				
				user.setName(crypto.decript(c.getString(c.getColumnIndex(KEY_NAME))));
				user.setEmail(crypto.decript(c.getString(c.getColumnIndex(KEY_EMAIL))));
				user.setPassword(crypto.decript(c.getString(c.getColumnIndex(KEY_PASSWORD))));
				user.setCellphone(crypto.decript(c.getString(c.getColumnIndex(KEY_CELLPHONE))));
				user.setFbID(crypto.decript(c.getString(c.getColumnIndex(KEY_FB_ID))));
				// Photo and GCM registration are stored without encryption, so they are read back
				// as they are.
				user.setPhoto(c.getBlob(c.getColumnIndex(KEY_PHOTO)));
				user.setRegisterGCM(c.getString(c.getColumnIndex(KEY_REGISTER_GCM)));
				 
			} while (c.moveToNext());
		}
		c.close();
		close();
		
		return user;
	}
	
	/**
	 * Function used to replace the stored user
	 * @param user ClsUser.
	 * @return True if the insert succeeded.
	 */
	public boolean saveUser(ClsUser user) {
		open();
		
		// When App status holds a user, its photo and registerGCM replace whatever the caller's
		// object carries, so those values survive the delete-and-insert below.
		if(App.getAppStatus() != null && App.getAppStatus().getUser() != null){
			user.setPhoto(App.getAppStatus().getUser().getPhoto());
			user.setRegisterGCM(App.getAppStatus().getUser().getRegisterGCM());
		}
		
		// The deletion just below passes keepConnectionOpen as true, so its close step does not
		// decrement the counter, and the database stays open for the insert.
		byte[] photoOld = user.getPhoto();
		
		//FIRST DELETE
		deleteUser(true);
	
		//THEN TRY INSERT NEW REGISTER	
		boolean result = true;
		ContentValues cv = new ContentValues();
		cv.put(KEY_NAME, crypto.cript(user.getName()));
		cv.put(KEY_EMAIL, crypto.cript(user.getEmail()));
		cv.put(KEY_PASSWORD, crypto.cript(user.getPassword()));
		cv.put(KEY_CELLPHONE, crypto.cript(user.getCellphone()));
		cv.put(KEY_FB_ID, crypto.cript(user.getFbID()));
		cv.put(KEY_PHOTO, photoOld);
		cv.put(KEY_REGISTER_GCM, user.getRegisterGCM());
	
		long rowId = ourDatabase.insert(DATABASE_TABLE , null, cv);
	
		// insert returns -1 on failure, which is the only case mapped to false.
		if (rowId == -1) {
			result = false;
		}
		
		close();
		
		return result;
	}

	public boolean updateUserInfo(String name, String cellphone) {
		open();
		boolean result = true;
		ContentValues cv = new ContentValues();
		cv.put(KEY_NAME, crypto.cript(name));
		cv.put(KEY_CELLPHONE, crypto.cript(cellphone));
		// With no where clause every row is updated; zero rows, meaning no saved user, gives
		// false.
		long rowsUpdated = ourDatabase.update(DATABASE_TABLE, cv, null, null);
		if (rowsUpdated <= 0) {
			result = false;
		}
		close();
		return result;
	}

	public boolean updatePhoto(byte[] photo) {
		open();
		boolean result = true;
		ContentValues cv = new ContentValues();
		cv.put(KEY_PHOTO, photo);
		// Like updateUserInfo, this touches every row; the photo is stored unencrypted.
		long rowsUpdated = ourDatabase.update(DATABASE_TABLE, cv, null, null);
		if (rowsUpdated <= 0) {
			result = false;
		}
		close();
		return result;
	}

	public boolean updateTokenDevice(String tokenDevice) {
		open();
		boolean result = true;
		ContentValues cv = new ContentValues();
		cv.put(KEY_REGISTER_GCM, tokenDevice);
		// The token is written raw to registerGCM in every row, and the method returns false when
		// no user row exists.
		long rowsUpdated = ourDatabase.update(DATABASE_TABLE, cv, null, null);
		if (rowsUpdated <= 0) {
			result = false;
		}
		close();
		return result;
	}

}
