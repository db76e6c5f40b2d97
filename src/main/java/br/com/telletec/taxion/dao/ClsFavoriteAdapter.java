/*
 * Keeps the local favorite-address table and matches its rows against a second id held in
 * favoriteId. saveFavorite stores favoriteId as NULL when the model carries 0, so a NULL
 * favoriteId is what the NotSync and DeletedSync queries select, and offFavorite sets active to 0
 * instead of deleting the row. The read methods map active, unsynced or deactivated rows into
 * ClsFavorite lists. The serie methods delete rows by a comma-separated id list, turned into bound
 * arguments by splitList and placeholders. Most public methods open and close the connection
 * themselves; deleteFavorite, offFavorite, updateFavoriteId and getFavoritoID use ourDatabase as
 * it is, so the caller must open it first.
 */
package br.com.telletec.taxion.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import br.com.telletec.taxion.model.ClsFavorite;

import java.util.ArrayList;

/**
 * ourDatabase, open() and close() come from the base class; every query and update here goes
 * through that shared handle.
 */
public class ClsFavoriteAdapter extends DBAdapter {
    public ClsFavoriteAdapter(Context context) {
        super(context);
    }

    public static final String KEY_ID = "_id";
    /**
     * Second id beside the local _id; a NULL here is what getFavoriteNotSync and
     * getFavoriteDeletedSync filter on.
     */
    public static final String KEY_FAVORITE_ID = "favoriteId";
    public static final String KEY_NAME = "name";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_ADDRESS_NUMBER = "addressNumber";
    public static final String KEY_COMPLEMENT = "Complement";
    public static final String KEY_NEIGHBORHOOD = "neighborhood";
    public static final String KEY_CITY = "city";
    public static final String KEY_STATE = "state";
    public static final String KEY_CODE = "code";
    public static final String KEY_REFERENCE = "reference";
    public static final String KEY_LAT = "lat";
    public static final String KEY_LNG = "lng";
    public static final String KEY_CODE_NAME = "codeName";
    public static final String KEY_FORMA_PGTO = "formaPGTO";
    public static final String KEY_ACTIVE = "active";

    public static final String DATABASE_TABLE = "favorite";

    /**
     * Removes every row, active or not, so it returns false on an already empty table; the flag is
     * passed to the close overload instead of calling plain close().
     */
    public boolean deleteTableFavorite(boolean keepConnectionOpen) {
        open();
        boolean result = ourDatabase.delete(DATABASE_TABLE, null, null) > 0;
        close(keepConnectionOpen);
        return result;
    }

    /**
     * Deletes by local _id and needs an already open connection; returns false when no row has
     * that id.
     */
    public boolean deleteFavorite(int id) {
        return ourDatabase.delete(DATABASE_TABLE, KEY_ID + "=" + id, null) > 0;
    }

    /**
     * Soft delete: the row stays but leaves getFavorite and shows up in getFavoriteDeleted, and
     * also in getFavoriteDeletedSync while its favoriteId is still NULL.
     */
    public boolean offFavorite(int id) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ACTIVE, 0);
        return ourDatabase.update(DATABASE_TABLE, initialValues, KEY_ID + "=" + id, null) > 0;
    }

    /**
     * Writing a favoriteId into row _id takes that row out of the NotSync and DeletedSync results,
     * since both select only NULL favoriteId.
     */
    public boolean updateFavoriteId(int id, int smartFavoriteId) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_FAVORITE_ID, smartFavoriteId);
        return ourDatabase.update(DATABASE_TABLE, initialValues, KEY_ID + "=" + id, null) > 0;
    }

    /**
     * Returns 0 when no row has this _id, so the caller cannot tell a missing row from a stored 0.
     */
    public int getFavoritoID(int id) {
        String[] columns = new String[]{
                KEY_FAVORITE_ID,
        };
        Cursor c = ourDatabase.query(DATABASE_TABLE, columns, KEY_ID + "=" + id, null, null, null, null);
        int result = 0;
        // The count check keeps result at 0 on an empty cursor before any column is read.
        if ((c.getCount() > 0) && (c.moveToFirst()))
            result = c.getInt(c.getColumnIndex(KEY_FAVORITE_ID));
        c.close();
        return result;
    }

    /**
     * Counts every row with this favoriteId, including inactive ones, and opens and closes the
     * connection itself.
     */
    public boolean existsFavorite(int favoriteId) {
        open();
        String[] columns = new String[]{
                KEY_FAVORITE_ID
        };
        Cursor c = ourDatabase.query(DATABASE_TABLE, columns, KEY_FAVORITE_ID + "=" + favoriteId, null, null, null, null);
        int result = c.getCount();
        c.close();
        close();

        return result > 0;
    }

    /**
     * Keeps only the rows whose favoriteId appears in the list, plus all unsynced rows. Example:
     * "12, 7" gives ids {"12","7"} and the clause "favoriteId NOT IN (?,?) AND favoriteId IS NOT
     * NULL". The initial true is always overwritten, so the result is true only when at least one
     * row was deleted.
     */
    public boolean deleteFavoriteDiffSerie(String smartFavoriteIdList) {
        boolean result = true;
        open();
        // A null list has to be handled here: splitList(null) gives no ids, placeholders(0) gives
        // "NULL", and "NOT IN (NULL)" is never true in SQL, so the general branch would delete
        // nothing.
        if (smartFavoriteIdList == null) {
            result = ourDatabase.delete(DATABASE_TABLE, KEY_FAVORITE_ID + " IS NOT NULL", null) > 0;
        } else {
            String[] ids = splitList(smartFavoriteIdList);
            // The IS NOT NULL term protects rows that have no favoriteId yet, because those cannot
            // be in any list.
            result = ourDatabase.delete(DATABASE_TABLE, KEY_FAVORITE_ID + " NOT IN (" + placeholders(ids.length) + ") AND " + KEY_FAVORITE_ID + " IS NOT NULL", ids) > 0;
        }

        close();
        return result;
    }

    /**
     * Deletes the listed ids. A null list becomes "IN (NULL)", which matches no row, so the method
     * returns false without deleting anything.
     */
    public boolean deleteFavoriteSerie(String smartFavoriteIdList) {
        open();
        String[] ids = splitList(smartFavoriteIdList);
        boolean result = ourDatabase.delete(DATABASE_TABLE, KEY_FAVORITE_ID + " IN (" + placeholders(ids.length) + ")", ids) > 0;
        close();
        return result;
    }

    /**
     * Returns the active rows sorted by name, or an empty list, never null, when there are none.
     */
    public ArrayList<ClsFavorite> getFavorite() {
        ArrayList<ClsFavorite> fav = new ArrayList<ClsFavorite>();
        ClsFavorite obj;

        open();
        String where = KEY_ACTIVE + " = 1";
        String[] columns = new String[]{
                KEY_ID,
                KEY_FAVORITE_ID,
                KEY_NAME,
                KEY_ADDRESS,
                KEY_ADDRESS_NUMBER,
                KEY_COMPLEMENT,
                KEY_NEIGHBORHOOD,
                KEY_CITY,
                KEY_STATE,
                KEY_REFERENCE,
                KEY_LAT,
                KEY_LNG,
                KEY_ACTIVE
        };
        Cursor c = ourDatabase.query(DATABASE_TABLE, columns, where, null, null, null, KEY_NAME);
        if ((c.getCount() > 0) && (c.moveToFirst())) {
            do {
                obj = new ClsFavorite();
                obj.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                obj.setFavoriteId(c.getInt(c.getColumnIndex(KEY_FAVORITE_ID)));
                obj.setName(c.getString(c.getColumnIndex(KEY_NAME)));
                obj.setAddress(c.getString(c.getColumnIndex(KEY_ADDRESS)));
                obj.setAddressNumber(c.getString(c.getColumnIndex(KEY_ADDRESS_NUMBER)));
                obj.setComplement(c.getString(c.getColumnIndex(KEY_COMPLEMENT)));
                obj.setNeighborhood(c.getString(c.getColumnIndex(KEY_NEIGHBORHOOD)));
                obj.setCity(c.getString(c.getColumnIndex(KEY_CITY)));
                obj.setState(c.getString(c.getColumnIndex(KEY_STATE)));
                obj.setReference(c.getString(c.getColumnIndex(KEY_REFERENCE)));
                obj.setLat(c.getString(c.getColumnIndex(KEY_LAT)));
                obj.setLng(c.getString(c.getColumnIndex(KEY_LNG)));
                obj.setActive(c.getInt(c.getColumnIndex(KEY_ACTIVE)));
                // Every returned object gets status ON whatever its active value; the deleted-row
                // queries below do the same.
                obj.setStatus(ClsFavorite.typeFavorite.ON);
                fav.add(obj);
            } while (c.moveToNext());
        }
        c.close();
        close();
        return fav;
    }

    /**
     * Active rows that have no favoriteId yet, in no particular order; an empty list when there
     * are none.
     */
    public ArrayList<ClsFavorite> getFavoriteNotSync() {
        ArrayList<ClsFavorite> fav = new ArrayList<ClsFavorite>();
        ClsFavorite obj;

        open();
        String where = KEY_FAVORITE_ID + " IS NULL AND active = 1";
        String[] columns = new String[]{
                KEY_ID,
                KEY_FAVORITE_ID,
                KEY_NAME,
                KEY_ADDRESS,
                KEY_ADDRESS_NUMBER,
                KEY_COMPLEMENT,
                KEY_NEIGHBORHOOD,
                KEY_CITY,
                KEY_STATE,
                KEY_REFERENCE,
                KEY_LAT,
                KEY_LNG,
                KEY_ACTIVE
        };
        Cursor c = ourDatabase.query(DATABASE_TABLE, columns, where, null, null, null, null);
        if ((c.getCount() > 0) && (c.moveToFirst())) {
            do {
                obj = new ClsFavorite();
                obj.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                obj.setFavoriteId(c.getInt(c.getColumnIndex(KEY_FAVORITE_ID)));
                obj.setName(c.getString(c.getColumnIndex(KEY_NAME)));
                obj.setAddress(c.getString(c.getColumnIndex(KEY_ADDRESS)));
                obj.setAddressNumber(c.getString(c.getColumnIndex(KEY_ADDRESS_NUMBER)));
                obj.setComplement(c.getString(c.getColumnIndex(KEY_COMPLEMENT)));
                obj.setNeighborhood(c.getString(c.getColumnIndex(KEY_NEIGHBORHOOD)));
                obj.setCity(c.getString(c.getColumnIndex(KEY_CITY)));
                obj.setState(c.getString(c.getColumnIndex(KEY_STATE)));
                obj.setReference(c.getString(c.getColumnIndex(KEY_REFERENCE)));
                obj.setLat(c.getString(c.getColumnIndex(KEY_LAT)));
                obj.setLng(c.getString(c.getColumnIndex(KEY_LNG)));
                obj.setActive(c.getInt(c.getColumnIndex(KEY_ACTIVE)));
                obj.setStatus(ClsFavorite.typeFavorite.ON);
                fav.add(obj);
            } while (c.moveToNext());
        }
        c.close();
        close();
        return fav;
    }

    /**
     * Deactivated rows that never received a favoriteId; getFavoriteDeleted returns these plus the
     * deactivated rows that have one.
     */
    public ArrayList<ClsFavorite> getFavoriteDeletedSync() {
        ArrayList<ClsFavorite> fav = new ArrayList<ClsFavorite>();
        ClsFavorite obj;

        open();
        String where = KEY_ACTIVE + " = 0 AND " + KEY_FAVORITE_ID + " IS NULL";
        String[] columns = new String[]{
                KEY_ID,
                KEY_FAVORITE_ID,
                KEY_NAME,
                KEY_ADDRESS,
                KEY_ADDRESS_NUMBER,
                KEY_COMPLEMENT,
                KEY_NEIGHBORHOOD,
                KEY_CITY,
                KEY_STATE,
                KEY_REFERENCE,
                KEY_LAT,
                KEY_LNG,
                KEY_ACTIVE
        };
        Cursor c = ourDatabase.query(DATABASE_TABLE, columns, where, null, null, null, null);
        if ((c.getCount() > 0) && (c.moveToFirst())) {
            do {

                obj = new ClsFavorite();
                obj.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                obj.setFavoriteId(c.getInt(c.getColumnIndex(KEY_FAVORITE_ID)));
                obj.setName(c.getString(c.getColumnIndex(KEY_NAME)));
                obj.setAddress(c.getString(c.getColumnIndex(KEY_ADDRESS)));
                obj.setAddressNumber(c.getString(c.getColumnIndex(KEY_ADDRESS_NUMBER)));
                obj.setComplement(c.getString(c.getColumnIndex(KEY_COMPLEMENT)));
                obj.setNeighborhood(c.getString(c.getColumnIndex(KEY_NEIGHBORHOOD)));
                obj.setCity(c.getString(c.getColumnIndex(KEY_CITY)));
                obj.setState(c.getString(c.getColumnIndex(KEY_STATE)));
                obj.setReference(c.getString(c.getColumnIndex(KEY_REFERENCE)));
                obj.setLat(c.getString(c.getColumnIndex(KEY_LAT)));
                obj.setLng(c.getString(c.getColumnIndex(KEY_LNG)));
                obj.setActive(c.getInt(c.getColumnIndex(KEY_ACTIVE)));
                obj.setStatus(ClsFavorite.typeFavorite.ON);
                fav.add(obj);
            } while (c.moveToNext());
        }
        c.close();
        close();
        return fav;
    }

    /**
     * All rows with active = 0, whether or not they have a favoriteId, in no particular order.
     */
    public ArrayList<ClsFavorite> getFavoriteDeleted() {
        ArrayList<ClsFavorite> fav = new ArrayList<ClsFavorite>();
        ClsFavorite obj;

        open();
        String where = KEY_ACTIVE + " = 0";
        String[] columns = new String[]{
                KEY_ID,
                KEY_FAVORITE_ID,
                KEY_NAME,
                KEY_ADDRESS,
                KEY_ADDRESS_NUMBER,
                KEY_COMPLEMENT,
                KEY_NEIGHBORHOOD,
                KEY_CITY,
                KEY_STATE,
                KEY_REFERENCE,
                KEY_LAT,
                KEY_LNG,
                KEY_ACTIVE
        };
        Cursor c = ourDatabase.query(DATABASE_TABLE, columns, where, null, null, null, null);
        if ((c.getCount() > 0) && (c.moveToFirst())) {
            do {
                obj = new ClsFavorite();
                obj.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                obj.setFavoriteId(c.getInt(c.getColumnIndex(KEY_FAVORITE_ID)));
                obj.setName(c.getString(c.getColumnIndex(KEY_NAME)));
                obj.setAddress(c.getString(c.getColumnIndex(KEY_ADDRESS)));
                obj.setAddressNumber(c.getString(c.getColumnIndex(KEY_ADDRESS_NUMBER)));
                obj.setComplement(c.getString(c.getColumnIndex(KEY_COMPLEMENT)));
                obj.setNeighborhood(c.getString(c.getColumnIndex(KEY_NEIGHBORHOOD)));
                obj.setCity(c.getString(c.getColumnIndex(KEY_CITY)));
                obj.setState(c.getString(c.getColumnIndex(KEY_STATE)));
                obj.setReference(c.getString(c.getColumnIndex(KEY_REFERENCE)));
                obj.setLat(c.getString(c.getColumnIndex(KEY_LAT)));
                obj.setLng(c.getString(c.getColumnIndex(KEY_LNG)));
                obj.setActive(c.getInt(c.getColumnIndex(KEY_ACTIVE)));
                obj.setStatus(ClsFavorite.typeFavorite.ON);
                fav.add(obj);
            } while (c.moveToNext());
        }
        c.close();
        close();
        return fav;
    }

    /**
     * Inserts a new row and never updates an existing one, so saving the same object twice makes
     * two rows. It returns the new row id, or -1 when the insert fails or an exception is thrown.
     */
    public long saveFavorite(ClsFavorite obj) {
        try {
            open();

            ContentValues initialValues = new ContentValues();
            // Turning 0 into NULL is what makes a favorite created locally appear in
            // getFavoriteNotSync.
            initialValues.put(KEY_FAVORITE_ID, obj.getFavoriteId() != 0 ? obj.getFavoriteId() : null);
            initialValues.put(KEY_NAME, obj.getName());
            initialValues.put(KEY_ADDRESS, obj.getAddress());
            initialValues.put(KEY_ADDRESS_NUMBER, obj.getAddressNumber());
            initialValues.put(KEY_COMPLEMENT, obj.getComplement());
            initialValues.put(KEY_NEIGHBORHOOD, obj.getNeighborhood());
            initialValues.put(KEY_CITY, obj.getCity());
            initialValues.put(KEY_STATE, obj.getState());
            initialValues.put(KEY_REFERENCE, obj.getReference());
            initialValues.put(KEY_LAT, obj.getLat());
            initialValues.put(KEY_LNG, obj.getLng());
            // active comes from the model; getFavorite shows the row only if this is 1.
            initialValues.put(KEY_ACTIVE, obj.getActive());
            long result = ourDatabase.insert(DATABASE_TABLE, null, initialValues);
            close();
            return result;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Example: "12, 7 ,30" gives ["12","7","30"]. An empty string gives one empty element, and
     * null gives an empty array.
     */
    private static String[] splitList(String list) {
        if (list == null) {
            return new String[0];
        }
        String[] values = list.split(",");
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].trim();
        }
        return values;
    }

    /**
     * Builds one "?" per bound argument, so placeholders(3) is "?,?,?". A count of 0 yields "NULL"
     * so that the IN list stays valid SQL.
     */
    private static String placeholders(int count) {
        if (count == 0) {
            return "NULL";
        }
        StringBuilder sb = new StringBuilder("?");
        for (int i = 1; i < count; i++) {
            sb.append(",?");
        }
        return sb.toString();
    }
}
