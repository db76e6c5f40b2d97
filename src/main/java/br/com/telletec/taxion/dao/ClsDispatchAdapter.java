/*
 * Stores taxi ride records in a local SQLite table named Ride and converts each row to and from
 * ClsRide, with its ClsDestiny. Writes, deletes and existsRide call the inherited open() and
 * close() around their own statement. The list and lookup queries use ourDatabase as it stands, so
 * the caller must open it first, as deleteRideOld does. Rides are matched by corridaId, while _id
 * is used only to rank rows when pruning: the two pruning methods delete every ride whose _id is
 * ten or more below the highest _id, together with its route in ClsRouterAdapter. registerRide
 * chooses between a full insert and a rating-only update.
 */
package br.com.telletec.taxion.dao;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import br.com.telletec.taxion.model.ClsDestiny;
import br.com.telletec.taxion.model.ClsRide;

import java.util.ArrayList;

/**
 * Depends on the inherited ourDatabase handle and the open()/close() pair. In the shown code, ctx
 * is used only to build a ClsRouterAdapter when old rides are pruned.
 */
public class ClsDispatchAdapter extends DBAdapter{

	private Context ctx;
	
	/**
	 * These table and column names are shared by every projection, ContentValues and where clause
	 * below, so renaming a column here changes all of them at once.
	 */
	public static final String DATABASE_TABLE = "Ride"; 
	/**
	 * _id is separate from corridaId: getLastRide treats the highest _id as the latest row, and
	 * getRideOld filters by _id, while all lookups, updates and deletes match on corridaId.
	 */
	public static final String KEY_ID = "_id";
	/**
	 * Stored as an integer: saveRide and updateRide parse it with Integer.parseInt, and the
	 * readers turn it back into a String.
	 */
	public static final String KEY_CORRIDAID = "corridaId";
	public static final String KEY_OS = "os";
	public static final String KEY_BUSINESS_NAME = "businessName";
	public static final String KEY_COOP_NAME = "coopName";
	public static final String KEY_PASSENGER = "passenger";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_ADDRESS_NUMBER = "addressNumber";
	public static final String KEY_ADDRESS_COMPLEMENT = "addressComplement";
	public static final String KEY_NEIGHBORHOOD = "neighborhood";
	public static final String KEY_CITY = "city";
	public static final String KEY_STATE = "state";
	public static final String KEY_REFERENCE = "reference";
	public static final String KEY_PHONE1 = "phone_1";
	public static final String KEY_PHONE2 = "phone_2";
	public static final String KEY_CELLPHONE = "cellphone";
	public static final String KEY_USER_NAME = "userName";
	public static final String KEY_DESTINY = "destiny";
	public static final String KEY_VOUCHER = "voucher";
	public static final String KEY_PAYMENT = "payment";
	public static final String KEY_CC = "cc";
	public static final String KEY_REGISTRATION = "registration";
	public static final String KEY_FLG_STATUS = "flgStatus";
	public static final String KEY_PREVISION_DATE = "previsionDate";
	public static final String KEY_SOLICITY_DATE = "solicityDate";
	public static final String KEY_PA = "pa";
	public static final String KEY_TIME = "time";
	public static final String KEY_ERROR = "error";
	public static final String KEY_ERROR_NUMBER = "errorNumber";
	public static final String KEY_LAT = "lat";
	public static final String KEY_LNG = "lng";
	public static final String KEY_VTR = "vtr";
	public static final String KEY_DRIVERS_NAME = "driversName";
	public static final String KEY_PLACA = "placa";
	public static final String KEY_COOP_PHONE = "coopPhone";
	public static final String KEY_CODE = "code";
	public static final String KEY_CODE_NAME = "codeName";
	public static final String KEY_M_PHONE1 = "m_phone_1";
	public static final String KEY_PROG = "prog";
	public static final String KEY_RATING = "rating";
	public static final String KEY_DRIVER_PROFILE = "driverProfile";
	/**
	 * Blob column written only by updatePhoto; saveRide and updateRide never put it, so a new row
	 * has no photo until updatePhoto runs.
	 */
	public static final String KEY_PHOTO = "photo";
	public static final String KEY_PRICE = "price";
	public static final String KEY_LAT_DESTINY = "latDestiny";
	public static final String KEY_LNG_DESTINY = "lngDestiny";
	public static final String KEY_MARK = "mark";
	public static final String KEY_MODEL = "model";
	public static final String KEY_FORMA_PGTO = "formaPGTO";
	
    /**
     * Both the parent and ctx receive the application context, so the adapter holds no reference
     * to the Activity itself.
     */
    public ClsDispatchAdapter(Activity context) {
		super(context.getApplicationContext());
		ctx = context.getApplicationContext();
	}
	
	/**
	 * The given Context is kept as is.
	 */
	public ClsDispatchAdapter(Context context) {
		super(context);
		ctx = context;
	} 
	
    /**
     * Removes every row; returns true only if at least one row was deleted, so an already empty
     * table gives false.
     */
    public boolean deleteTableRide() 
    {    	
    	open();
    	boolean result = ourDatabase.delete(DATABASE_TABLE, null, null)>0;
    	close();
    	return result;
    }
    
    /**
     * Opens and closes on its own, so the pruning loops can call it once per ride; every row with
     * that corridaId is removed, including duplicates.
     */
    public boolean deleteRide(String corridaId) {
    	open();
    	boolean result = ourDatabase.delete(DATABASE_TABLE, KEY_CORRIDAID+"=?", new String[] {corridaId})>0;
    	close();
    	return result;
    }
    
    /**
     * rides is inserted into the SQL text as it is, with no argument binding, so it must already
     * be a comma-separated list. For example, "12,15" deletes every ride whose corridaId is
     * neither 12 nor 15.
     */
    public boolean deleteRideSerie(String rides) {
    	open();
    	boolean result = ourDatabase.delete(DATABASE_TABLE, "corridaId NOT IN ("+rides+")", null)>0;
    	close();
    	return result;
    }
	    
	/** List all rides, newest first **/
	
	public ArrayList<ClsRide> getRideLimit(){		
		// Stays null when the table is empty or an exception occurs before the list is created, so
		// callers must check for null rather than for an empty list. ourDatabase must already be
		// open.
		ArrayList<ClsRide> rides = null;
		try{	
			// Selects all columns for every row, newest corridaId first; no row limit is passed to
			// the query.
			Cursor c = ourDatabase.query(DATABASE_TABLE, new String[] {KEY_CORRIDAID, KEY_OS, KEY_BUSINESS_NAME, KEY_COOP_NAME, KEY_PASSENGER,
					KEY_ADDRESS, KEY_ADDRESS_NUMBER, KEY_ADDRESS_COMPLEMENT, KEY_NEIGHBORHOOD, KEY_CITY, KEY_STATE, KEY_REFERENCE, KEY_PHONE1,
					KEY_PHONE2, KEY_CELLPHONE, KEY_USER_NAME, KEY_DESTINY, KEY_VOUCHER, KEY_PAYMENT, KEY_CC, KEY_REGISTRATION, KEY_FLG_STATUS,
					KEY_PREVISION_DATE, KEY_SOLICITY_DATE, KEY_PA, KEY_TIME, KEY_ERROR, KEY_ERROR_NUMBER, KEY_VTR, KEY_LAT, KEY_LNG, KEY_DRIVERS_NAME,
					KEY_PLACA, KEY_COOP_PHONE, KEY_CODE, KEY_CODE_NAME, KEY_M_PHONE1, KEY_PROG, KEY_RATING, KEY_DRIVER_PROFILE, KEY_PHOTO, KEY_PRICE,
					KEY_LAT_DESTINY, KEY_LNG_DESTINY, KEY_MARK, KEY_MODEL, KEY_FORMA_PGTO}, null, null,  null, null, KEY_CORRIDAID + " DESC");
			if(c.getCount()>0) {
				rides = new ArrayList<ClsRide>();
				if(c.moveToFirst()) {
					do {
						ClsRide obj = new ClsRide();
						// The integer column is read with getInt and turned back into text, e.g. a
						// stored 4711 becomes "4711".
						obj.setCorridaId(String.valueOf(c.getInt(c.getColumnIndex(KEY_CORRIDAID))));	
						obj.setOs(c.getString(c.getColumnIndex(KEY_OS)));
						obj.setBusinessName(c.getString(c.getColumnIndex(KEY_BUSINESS_NAME)));
						obj.setCoopName(c.getString(c.getColumnIndex(KEY_COOP_NAME)));
						obj.setPassenger(c.getString(c.getColumnIndex(KEY_PASSENGER)));
						obj.setAddress(c.getString(c.getColumnIndex(KEY_ADDRESS)));
						obj.setAddressNumber(c.getString(c.getColumnIndex(KEY_ADDRESS_NUMBER)));
						obj.setAddressComplement(c.getString(c.getColumnIndex(KEY_ADDRESS_COMPLEMENT)));
						obj.setNeighborhood(c.getString(c.getColumnIndex(KEY_NEIGHBORHOOD)));
						obj.setCity(c.getString(c.getColumnIndex(KEY_CITY)));
						obj.setState(c.getString(c.getColumnIndex(KEY_STATE)));
						obj.setReference(c.getString(c.getColumnIndex(KEY_REFERENCE)));
						obj.setPhone_1(c.getString(c.getColumnIndex(KEY_PHONE1)));
						obj.setPhone_2(c.getString(c.getColumnIndex(KEY_PHONE2)));
						obj.setCellphone(c.getString(c.getColumnIndex(KEY_CELLPHONE)));
						obj.setUserName(c.getString(c.getColumnIndex(KEY_USER_NAME)));
						obj.setVoucher(c.getString(c.getColumnIndex(KEY_VOUCHER)));
						obj.setPayment(c.getString(c.getColumnIndex(KEY_PAYMENT)));
						obj.setCc(c.getString(c.getColumnIndex(KEY_CC)));
						obj.setRegistration(c.getString(c.getColumnIndex(KEY_REGISTRATION)));
						obj.setFlgStatus(c.getString(c.getColumnIndex(KEY_FLG_STATUS)));
						obj.setPrevisionDate(c.getString(c.getColumnIndex(KEY_PREVISION_DATE)));
						obj.setSolicityDate(c.getString(c.getColumnIndex(KEY_SOLICITY_DATE)));
						obj.setPa(c.getString(c.getColumnIndex(KEY_PA)));
						obj.setTime(c.getString(c.getColumnIndex(KEY_TIME)));
						obj.setError(c.getString(c.getColumnIndex(KEY_ERROR)));
						obj.setErrorNumber(c.getString(c.getColumnIndex(KEY_ERROR_NUMBER)));
						obj.setLat(c.getString(c.getColumnIndex(KEY_LAT)));
						obj.setLng(c.getString(c.getColumnIndex(KEY_LNG)));
						obj.setVtr(c.getString(c.getColumnIndex(KEY_VTR)));
						obj.setDriversName(c.getString(c.getColumnIndex(KEY_DRIVERS_NAME)));
						obj.setPlaca(c.getString(c.getColumnIndex(KEY_PLACA)));
						obj.setCoopPhone(c.getString(c.getColumnIndex(KEY_COOP_PHONE)));
						obj.setM_phone_1(c.getString(c.getColumnIndex(KEY_M_PHONE1)));
						obj.setProg(c.getString(c.getColumnIndex(KEY_PROG)));
						// Rating is the one column read as an int; every other text field is
						// copied as a String.
						obj.setRating(c.getInt(c.getColumnIndex(KEY_RATING)));
						obj.setDriverProfile(c.getString(c.getColumnIndex(KEY_DRIVER_PROFILE)));
						// Null unless updatePhoto has stored an image for this ride.
						obj.setPhoto(c.getBlob(c.getColumnIndex(KEY_PHOTO)));
						obj.setPrice(c.getString(c.getColumnIndex(KEY_PRICE)));
						obj.setMark(c.getString(c.getColumnIndex(KEY_MARK)));
						obj.setModel(c.getString(c.getColumnIndex(KEY_MODEL)));
						// The destination text and its two coordinates are stored as three flat
						// columns and grouped back into one ClsDestiny here.
						obj.setDestiny(new ClsDestiny(c.getString(c.getColumnIndex(KEY_DESTINY)), c.getString(c.getColumnIndex(KEY_LAT_DESTINY)), c.getString(c.getColumnIndex(KEY_LNG_DESTINY))));
						obj.setFormaPgto(c.getString(c.getColumnIndex(KEY_FORMA_PGTO)));
						rides.add(obj);
					} while(c.moveToNext());
				}
			}
			c.close();
		} catch(Exception e) {}
		return rides;
	}
	
	/** List rides with _id up to the given id **/
	
	public ArrayList<ClsRide> getRideOld(int id){
		// Returns null when no row has _id up to id, or when the query fails before the list is
		// created.
		ArrayList<ClsRide> rides = null;
		try{	
			
			// id is concatenated into the where clause, and only corridaId is fetched, so each
			// returned ClsRide carries nothing but its corridaId. Callers must have opened
			// ourDatabase.
			Cursor c = ourDatabase.query(DATABASE_TABLE, new String[] {KEY_CORRIDAID}, KEY_ID+"<="+id, null, null, null, null);
			if(c.getCount()>0) {
				rides = new ArrayList<ClsRide>();
				if(c.moveToFirst()) {
					do {
						ClsRide obj = new ClsRide();
						obj.setCorridaId(String.valueOf(c.getInt(c.getColumnIndex(KEY_CORRIDAID))));	
						rides.add(obj);
					} while(c.moveToNext());
				}
			}
			c.close();
		} catch(Exception e) {
			// The message is printed and rides is returned as it stands, which is null or a partly
			// filled list.
			System.out.println(e.getMessage());
		}
		return rides;
	}
	
	/**
	 * Opens and closes on its own, so registerRide can call it right before saveRide, which opens
	 * again.
	 */
	public boolean existsRide(String corridaId){
		open();
		Cursor c = ourDatabase.query(DATABASE_TABLE, new String[] {KEY_CORRIDAID}, KEY_CORRIDAID+"=?", new String[] {corridaId}, null, null, null);
		int backResult = c.getCount();
		c.close();
		close();
		if(backResult>0)
			return true;
		else
			return false;
	}
	
	/** List One ride **/
	 
	public ClsRide getRide(String corridaId){
		// There is no try/catch here, so cursor or parse errors reach the caller. ourDatabase must
		// already be open. Returns null when no row matches.
		ClsRide ride = null;
			// Same projection as getRideLimit except code and codeName, filtered on a bound
			// corridaId.
			Cursor c = ourDatabase.query(DATABASE_TABLE, new String[] {KEY_CORRIDAID, KEY_OS, KEY_BUSINESS_NAME, KEY_COOP_NAME, KEY_PASSENGER,
					KEY_ADDRESS, KEY_ADDRESS_NUMBER, KEY_ADDRESS_COMPLEMENT, KEY_NEIGHBORHOOD, KEY_CITY, KEY_STATE, KEY_REFERENCE, KEY_PHONE1,
					KEY_PHONE2, KEY_CELLPHONE, KEY_USER_NAME, KEY_DESTINY, KEY_VOUCHER, KEY_PAYMENT, KEY_CC, KEY_REGISTRATION, KEY_FLG_STATUS,
					KEY_PREVISION_DATE, KEY_SOLICITY_DATE, KEY_PA, KEY_TIME, KEY_ERROR, KEY_ERROR_NUMBER, KEY_VTR, KEY_LAT, KEY_LNG, KEY_DRIVERS_NAME,
					KEY_PLACA, KEY_COOP_PHONE, KEY_M_PHONE1, KEY_PROG, KEY_RATING, KEY_DRIVER_PROFILE, KEY_PHOTO, KEY_PRICE,
					KEY_LAT_DESTINY, KEY_LNG_DESTINY, KEY_MARK, KEY_MODEL, KEY_FORMA_PGTO}, KEY_CORRIDAID+"=?", new String[] {corridaId},  null, null, null);
			if(c.getCount()>0) {
				ride = new ClsRide();
				if(c.moveToFirst()) {
					// Each row overwrites the same object, so if corridaId is duplicated the
					// values of the last row read win.
					do {
						ride.setCorridaId(String.valueOf(c.getInt(c.getColumnIndex(KEY_CORRIDAID))));	
						ride.setOs(c.getString(c.getColumnIndex(KEY_OS)));
						ride.setBusinessName(c.getString(c.getColumnIndex(KEY_BUSINESS_NAME)));
						ride.setCoopName(c.getString(c.getColumnIndex(KEY_COOP_NAME)));
						ride.setPassenger(c.getString(c.getColumnIndex(KEY_PASSENGER)));
						ride.setAddress(c.getString(c.getColumnIndex(KEY_ADDRESS)));
						ride.setAddressNumber(c.getString(c.getColumnIndex(KEY_ADDRESS_NUMBER)));
						ride.setAddressComplement(c.getString(c.getColumnIndex(KEY_ADDRESS_COMPLEMENT)));
						ride.setNeighborhood(c.getString(c.getColumnIndex(KEY_NEIGHBORHOOD)));
						ride.setCity(c.getString(c.getColumnIndex(KEY_CITY)));
						ride.setState(c.getString(c.getColumnIndex(KEY_STATE)));
						ride.setReference(c.getString(c.getColumnIndex(KEY_REFERENCE)));
						ride.setPhone_1(c.getString(c.getColumnIndex(KEY_PHONE1)));
						ride.setPhone_2(c.getString(c.getColumnIndex(KEY_PHONE2)));
						ride.setCellphone(c.getString(c.getColumnIndex(KEY_CELLPHONE)));
						ride.setUserName(c.getString(c.getColumnIndex(KEY_USER_NAME)));
						ride.setVoucher(c.getString(c.getColumnIndex(KEY_VOUCHER)));
						ride.setPayment(c.getString(c.getColumnIndex(KEY_PAYMENT)));
						ride.setCc(c.getString(c.getColumnIndex(KEY_CC)));
						ride.setRegistration(c.getString(c.getColumnIndex(KEY_REGISTRATION)));
						ride.setFlgStatus(c.getString(c.getColumnIndex(KEY_FLG_STATUS)));
						ride.setPrevisionDate(c.getString(c.getColumnIndex(KEY_PREVISION_DATE)));
						ride.setSolicityDate(c.getString(c.getColumnIndex(KEY_SOLICITY_DATE)));
						ride.setPa(c.getString(c.getColumnIndex(KEY_PA)));
						ride.setTime(c.getString(c.getColumnIndex(KEY_TIME)));
						ride.setError(c.getString(c.getColumnIndex(KEY_ERROR)));
						ride.setErrorNumber(c.getString(c.getColumnIndex(KEY_ERROR_NUMBER)));
						ride.setLat(c.getString(c.getColumnIndex(KEY_LAT)));
						ride.setLng(c.getString(c.getColumnIndex(KEY_LNG)));
						ride.setVtr(c.getString(c.getColumnIndex(KEY_VTR)));
						ride.setDriversName(c.getString(c.getColumnIndex(KEY_DRIVERS_NAME)));
						ride.setPlaca(c.getString(c.getColumnIndex(KEY_PLACA)));
						ride.setCoopPhone(c.getString(c.getColumnIndex(KEY_COOP_PHONE)));
						ride.setM_phone_1(c.getString(c.getColumnIndex(KEY_M_PHONE1)));
						ride.setProg(c.getString(c.getColumnIndex(KEY_PROG)));
						ride.setRating(c.getInt(c.getColumnIndex(KEY_RATING)));
						ride.setDriverProfile(c.getString(c.getColumnIndex(KEY_DRIVER_PROFILE)));
						ride.setPhoto(c.getBlob(c.getColumnIndex(KEY_PHOTO)));
						ride.setPrice(c.getString(c.getColumnIndex(KEY_PRICE)));
						ride.setMark(c.getString(c.getColumnIndex(KEY_MARK)));
						ride.setModel(c.getString(c.getColumnIndex(KEY_MODEL)));
						ride.setDestiny(new ClsDestiny(c.getString(c.getColumnIndex(KEY_DESTINY)), c.getString(c.getColumnIndex(KEY_LAT_DESTINY)), c.getString(c.getColumnIndex(KEY_LNG_DESTINY))));
						ride.setFormaPgto(c.getString(c.getColumnIndex(KEY_FORMA_PGTO)));
					} while(c.moveToNext());
				}
			}
			c.close();
		
		return ride;
	}
	
	/** List last register **/
	 
	private  String getLastRide() {
		String lastRide = null;
		// Sorts by _id descending with limit "1", so only the highest _id is read. It comes back
		// as a String and is null on an empty table. The caller must have opened ourDatabase.
		Cursor c = ourDatabase.query(DATABASE_TABLE, new String[] {KEY_ID}, null, null,  null, null, KEY_ID + " DESC", "1");
		if(c.getCount()>0) {
			if(c.moveToFirst()) {
				lastRide = c.getString(c.getColumnIndex(KEY_ID));
			}
		}
		c.close();
		return lastRide;
	}
	
	/**
	 * Example: if the highest _id is 25, getRideOld(15) returns the rides with _id up to 15; each
	 * is deleted with its route, and rows 16 to 25 remain. If the highest _id is 10 or less, the
	 * threshold is zero or below, so no row with a positive _id matches and nothing is deleted.
	 */
	public void deleteRideOld() {
		// getLastRide and getRideOld do not open the database themselves, so each call is wrapped
		// in open/close here.
		open();
		String lastRide = getLastRide();
		close();
		ArrayList<ClsRide> rides;
		if(lastRide!=null) {
			open();
			// keep only the 10 most recent rides
			rides = getRideOld(Integer.parseInt(lastRide)-10);
			close();
			if(rides!=null) {
				// A single router adapter is kept open for the whole loop, while deleteRide opens
				// and closes the ride table once per ride.
				ClsRouterAdapter routerAdp = new ClsRouterAdapter(ctx);
				routerAdp.open();
				for(ClsRide obj : rides) {
					deleteRide(obj.getCorridaId());
					// The route rows for the ride are removed under the same corridaId.
					routerAdp.deleteRoute(obj.getCorridaId());
				}
				routerAdp.close();
			}
		}
	}
	
	/**
	 * Runs the same pruning as deleteRideOld without opening ourDatabase for getLastRide and
	 * getRideOld, so the caller must open it first. Despite the shared name, it does not relate to
	 * deleteRideSerie(String).
	 */
	public void deleteRideSerie() {
		String lastRide = getLastRide();
		ArrayList<ClsRide> rides;
		if(lastRide!=null) {
			rides = getRideOld(Integer.parseInt(lastRide)-10);
			if(rides!=null) {
				ClsRouterAdapter routerAdp = new ClsRouterAdapter(ctx);
				routerAdp.open();
				for(ClsRide obj : rides) {
					deleteRide(obj.getCorridaId());
					routerAdp.deleteRoute(obj.getCorridaId());
				}
				routerAdp.close();
			}
		}
	}
	
	/**
	 * A new corridaId is inserted with all its fields. For a corridaId already stored, only the
	 * rating is refreshed and every other column keeps its old value; updateRide is the full
	 * overwrite.
	 */
	public void registerRide(ClsRide ride){			
		if(existsRide(ride.getCorridaId())==false){
			saveRide(ride);
		} else
			updateParcialRide(ride);		
	}
	
    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 on failure. Photo is not written
     * here.
     */
    public long saveRide(ClsRide ride) 
	{
    	ContentValues cv = new ContentValues();
		// A null or non-numeric corridaId throws NumberFormatException here, before the database
		// is opened.
		cv.put(KEY_CORRIDAID, Integer.parseInt(ride.getCorridaId()));
		cv.put(KEY_OS, ride.getOs());
		cv.put(KEY_BUSINESS_NAME, ride.getBusinessName());
		cv.put(KEY_COOP_NAME, ride.getCoopName());
		cv.put(KEY_PASSENGER, ride.getPassenger());
		cv.put(KEY_ADDRESS, ride.getAddress());
		cv.put(KEY_ADDRESS_NUMBER, ride.getAddressNumber());
		cv.put(KEY_ADDRESS_COMPLEMENT, ride.getAddressComplement());
		cv.put(KEY_NEIGHBORHOOD, ride.getNeighborhood());
		cv.put(KEY_CITY, ride.getCity());
		cv.put(KEY_STATE, ride.getState());
		cv.put(KEY_REFERENCE, ride.getReference());
		cv.put(KEY_PHONE1, ride.getPhone_1());
		cv.put(KEY_PHONE2, ride.getPhone_2());
		cv.put(KEY_CELLPHONE, ride.getCellphone());
		cv.put(KEY_USER_NAME, ride.getUserName());
		cv.put(KEY_VOUCHER, ride.getVoucher());
		cv.put(KEY_PAYMENT, ride.getPayment());
		cv.put(KEY_CC, ride.getCc());
		cv.put(KEY_REGISTRATION, ride.getRegistration());
		cv.put(KEY_FLG_STATUS, ride.getFlgStatus());
		cv.put(KEY_PREVISION_DATE, ride.getPrevisionDate());
		cv.put(KEY_SOLICITY_DATE, ride.getSolicityDate());
		cv.put(KEY_PA, ride.getPa());
		cv.put(KEY_TIME, ride.getTime());
		cv.put(KEY_ERROR, ride.getError());
		cv.put(KEY_ERROR_NUMBER, ride.getErrorNumber());
		cv.put(KEY_LAT, ride.getLat());
		cv.put(KEY_LNG, ride.getLng());
		cv.put(KEY_VTR, ride.getVtr());
		cv.put(KEY_DRIVERS_NAME, ride.getDriversName());
		cv.put(KEY_PLACA, ride.getPlaca());
		cv.put(KEY_COOP_PHONE, ride.getCoopPhone());
		cv.put(KEY_M_PHONE1, ride.getM_phone_1());
		cv.put(KEY_PROG, ride.getProg());
		cv.put(KEY_RATING, ride.getRating());
		cv.put(KEY_DRIVER_PROFILE, ride.getDriverProfile());
		cv.put(KEY_PRICE, ride.getPrice());		
		cv.put(KEY_MARK, ride.getMark());
		cv.put(KEY_MODEL, ride.getModel());	
		// getDestiny() must not be null; its three parts go into separate columns.
		cv.put(KEY_DESTINY, ride.getDestiny().getDestiny());
		cv.put(KEY_LAT_DESTINY, ride.getDestiny().getLat());
		cv.put(KEY_LNG_DESTINY, ride.getDestiny().getLng());
		cv.put(KEY_FORMA_PGTO, ride.getFormaPgto());
		// The database is opened only after all values are built, so a failure while building them
		// leaves nothing open.
		open();
		long result = ourDatabase.insert(DATABASE_TABLE, null, cv);
		close();
		return result;
	}
	 
    /**
     * Overwrites every column except photo on the rows matching corridaId. Returns true if at
     * least one row changed, false if the ride is not stored; it never inserts.
     */
    public boolean updateRide(ClsRide ride)
    {
    	ContentValues cv = new ContentValues();
		cv.put(KEY_CORRIDAID, Integer.parseInt(ride.getCorridaId()));
		cv.put(KEY_OS, ride.getOs());
		cv.put(KEY_BUSINESS_NAME, ride.getBusinessName());
		cv.put(KEY_COOP_NAME, ride.getCoopName());
		cv.put(KEY_PASSENGER, ride.getPassenger());
		cv.put(KEY_ADDRESS, ride.getAddress());
		cv.put(KEY_ADDRESS_NUMBER, ride.getAddressNumber());
		cv.put(KEY_ADDRESS_COMPLEMENT, ride.getAddressComplement());
		cv.put(KEY_NEIGHBORHOOD, ride.getNeighborhood());
		cv.put(KEY_CITY, ride.getCity());
		cv.put(KEY_STATE, ride.getState());
		cv.put(KEY_REFERENCE, ride.getReference());
		cv.put(KEY_PHONE1, ride.getPhone_1());
		cv.put(KEY_PHONE2, ride.getPhone_2());
		cv.put(KEY_CELLPHONE, ride.getCellphone());
		cv.put(KEY_USER_NAME, ride.getUserName());
		cv.put(KEY_VOUCHER, ride.getVoucher());
		cv.put(KEY_PAYMENT, ride.getPayment());
		cv.put(KEY_CC, ride.getCc());
		cv.put(KEY_REGISTRATION, ride.getRegistration());
		cv.put(KEY_FLG_STATUS, ride.getFlgStatus());
		cv.put(KEY_PREVISION_DATE, ride.getPrevisionDate());
		cv.put(KEY_SOLICITY_DATE, ride.getSolicityDate());
		cv.put(KEY_PA, ride.getPa());
		cv.put(KEY_TIME, ride.getTime());
		cv.put(KEY_ERROR, ride.getError());
		cv.put(KEY_ERROR_NUMBER, ride.getErrorNumber());
		cv.put(KEY_LAT, ride.getLat());
		cv.put(KEY_LNG, ride.getLng());
		cv.put(KEY_VTR, ride.getVtr());
		cv.put(KEY_DRIVERS_NAME, ride.getDriversName());
		cv.put(KEY_PLACA, ride.getPlaca());
		cv.put(KEY_COOP_PHONE, ride.getCoopPhone());
		cv.put(KEY_M_PHONE1, ride.getM_phone_1());
		cv.put(KEY_PROG, ride.getProg());
		cv.put(KEY_RATING, ride.getRating());
		cv.put(KEY_DRIVER_PROFILE, ride.getDriverProfile());
		cv.put(KEY_PRICE, ride.getPrice());			
		cv.put(KEY_MARK, ride.getMark());
		cv.put(KEY_MODEL, ride.getModel());
		cv.put(KEY_DESTINY, ride.getDestiny().getDestiny());
		cv.put(KEY_LAT_DESTINY, ride.getDestiny().getLat());
		cv.put(KEY_LNG_DESTINY, ride.getDestiny().getLng());
		cv.put(KEY_FORMA_PGTO, ride.getFormaPgto());
		open();
		// The corridaId is bound as a String here, while the new value written above is an
		// Integer.
		boolean result = ourDatabase.update(DATABASE_TABLE, cv, KEY_CORRIDAID+"=?", new String[] {ride.getCorridaId()})>0;
		close();
		return result;
	}
    
    /**
     * Changes only the rating and leaves all other stored fields as they were; this is the update
     * path registerRide uses for rides it has already stored.
     */
    public boolean updateParcialRide(ClsRide ride)
    {
    	ContentValues cv = new ContentValues();
		cv.put(KEY_RATING, ride.getRating());
		open();
		boolean result = ourDatabase.update(DATABASE_TABLE, cv, KEY_CORRIDAID+"=?", new String[] {ride.getCorridaId()})>0;
		close();
		return result;
	}
    
    /**
     * Stores img as a blob on the rows matching corridaId. Returns false when no such ride exists,
     * so the ride must be saved before its photo.
     */
    public boolean updatePhoto(String corridaId, byte[] img){    	
    	open();
    	
    	ContentValues cv = new ContentValues();
		cv.put(KEY_PHOTO, img);
		
		boolean result = ourDatabase.update(DATABASE_TABLE, cv, KEY_CORRIDAID+" = ?", new String[] {corridaId})>0;
		close(); 
		
		return result;
    }
}
