/*
 * Records location points for a ride in the Route table: corridaId, a dd/MM/yyyy HH:mm:ss date
 * string, lat and lng as text, and a status. saveRoute drops points with latitude 0 and points
 * whose ride and timestamp already exist, then inserts. getLastRoute returns the most recently
 * inserted point, optionally filtered by status, and the getRoute overloads parse rows back into
 * ClsRoute. deleteRouteSerie prunes rides missing from a comma-separated list. The read methods
 * and deleteRoute use ourDatabase without opening it, so the caller must open it first.
 */
package br.com.telletec.taxion.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import br.com.telletec.taxion.model.ClsRoute;
import br.com.telletec.taxion.util.ClsUtil;

import java.util.ArrayList;
import java.util.Date;

public class ClsRouterAdapter extends DBAdapter {
    public ClsRouterAdapter(Context context) {
        super(context);
    }

    public static final String KEY_ID = "_id";
    public static final String KEY_CORRIDAID = "corridaId";
    public static final String KEY_DATE = "date";
    public static final String KEY_LAT = "lat";
    public static final String KEY_LNG = "lng";
    public static final String KEY_STATUS = "status";

    public static final String DATABASE_TABLE = "Route";

    public boolean deleteTableRoute() {
        open();
        boolean result = ourDatabase.delete(DATABASE_TABLE, null, null) > 0;
        close();
        return result;
    }

    /**
     * Deletes all points of one ride, using a bound argument and an already open connection.
     */
    public boolean deleteRoute(String CorridaID) {
        return ourDatabase.delete(DATABASE_TABLE, KEY_CORRIDAID + "=?", new String[]{CorridaID}) > 0;
    }

    /**
     * Keeps the listed rides and deletes all others; a null list produces "NOT IN (NULL)", which
     * matches no row, so nothing is removed.
     */
    public boolean deleteRouteSerie(String serie) {
        open();
        String[] ids = splitList(serie);
        boolean result = ourDatabase.delete(DATABASE_TABLE, KEY_CORRIDAID + " NOT IN (" + placeholders(ids.length) + ")", ids) > 0;
        close();
        return result;
    }

    /**
     * Returns every stored point, or null when the table is empty. lat and lng are parsed without
     * replacing commas, so they must use a dot decimal separator.
     */
    public ArrayList<ClsRoute> getRoute() {
        ClsRoute obj;
        String[] columns = new String[]{
                KEY_CORRIDAID,
                KEY_DATE,
                KEY_LAT,
                KEY_LNG,
                KEY_STATUS
        };
        Cursor c = ourDatabase.query(DATABASE_TABLE, columns, null, null, null, null, null);
        ArrayList<ClsRoute> routes = null;
        if ((c.getCount() > 0)) {
            routes = new ArrayList<ClsRoute>();
            if (c.moveToFirst()) {
                do {
                    obj = new ClsRoute();
                    // The integer ride id is turned back into a String, because ClsRoute holds
                    // corridaId as text.
                    obj.setCorridaId(String.valueOf(c.getInt(c.getColumnIndex(KEY_CORRIDAID))));
                    obj.setDate(ClsUtil.convertStringToDateTime(c.getString(c.getColumnIndex(KEY_DATE)), "dd/MM/yyyy HH:mm:ss"));
                    obj.setLat(Double.parseDouble(c.getString(c.getColumnIndex(KEY_LAT))));
                    obj.setLng(Double.parseDouble(c.getString(c.getColumnIndex(KEY_LNG))));
                    obj.setStatus(c.getString(c.getColumnIndex(KEY_STATUS)));
                    routes.add(obj);
                } while (c.moveToNext());
            }
        }
        return routes;
    }

    /**
     * A single ClsRoute is overwritten for each matching row, so it ends up holding the last row
     * in cursor order. It returns null when the ride has no points.
     */
    public ClsRoute getRoute(String CorridaID) {
        String where = KEY_CORRIDAID + "=?";
        String[] columns = new String[]{
                KEY_CORRIDAID,
                KEY_DATE,
                KEY_LAT,
                KEY_LNG,
                KEY_STATUS
        };
        Cursor c = ourDatabase.query(DATABASE_TABLE, columns, where, new String[]{CorridaID}, null, null, null);
        ClsRoute route = null;
        if ((c.getCount() > 0)) {
            route = new ClsRoute();
            if (c.moveToFirst()) {
                do {
                    route.setCorridaId(String.valueOf(c.getInt(c.getColumnIndex(KEY_CORRIDAID))));
                    route.setDate(ClsUtil.convertStringToDateTime(c.getString(c.getColumnIndex(KEY_DATE)), "dd/MM/yyyy HH:mm:ss"));
                    // Commas are replaced before parsing, so a stored "-23,5" reads as -23.5.
                    route.setLat(Double.parseDouble(c.getString(c.getColumnIndex(KEY_LAT)).replaceAll(",", ".")));
                    route.setLng(Double.parseDouble(c.getString(c.getColumnIndex(KEY_LNG)).replaceAll(",", ".")));
                    route.setStatus(c.getString(c.getColumnIndex(KEY_STATUS)));
                } while (c.moveToNext());
            }
        }
        return route;
    }

    /**
     * Sorting by _id in descending order with a limit of one picks the point inserted last; a null
     * status matches any status. Any exception is printed and the route built so far, possibly
     * null, is returned.
     */
    public ClsRoute getLastRoute(String CorridaID, String status) {
        ClsRoute route = null;
        try {

            Cursor c;
            if (status == null) {
                c = ourDatabase.query(DATABASE_TABLE,
                        new String[]{
                                KEY_CORRIDAID,
                                KEY_DATE,
                                KEY_LAT,
                                KEY_LNG,
                                KEY_STATUS}, KEY_CORRIDAID + "=?", new String[]{CorridaID}, null, null,
                        KEY_ID + " DESC", "1");
            } else {
                c = ourDatabase.query(DATABASE_TABLE, new String[]{
                        KEY_CORRIDAID,
                        KEY_DATE,
                        KEY_LAT,
                        KEY_LNG,
                        KEY_STATUS
                }, KEY_CORRIDAID + "=? AND status=?", new String[]{CorridaID, status}, null, null, KEY_ID + " DESC", "1");
            }
            // route is created only for a non-empty cursor; on an empty cursor moveToFirst is
            // false and the loop never touches it.
            if (c.getCount() > 0) {
                route = new ClsRoute();
            }
            if (c.moveToFirst()) {
                do {
                    route.setCorridaId(String.valueOf(c.getInt(c.getColumnIndex(KEY_CORRIDAID))));
                    route.setDate(ClsUtil.convertStringToDateTime(c.getString(c.getColumnIndex(KEY_DATE)), "dd/MM/yyyy HH:mm:ss"));
                    route.setLat(Double.parseDouble(c.getString(c.getColumnIndex(KEY_LAT))));
                    route.setLng(Double.parseDouble(c.getString(c.getColumnIndex(KEY_LNG))));
                    route.setStatus(c.getString(c.getColumnIndex(KEY_STATUS)));
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        return route;
    }

    /**
     * The date is compared as its formatted string, so two points of the same ride within the same
     * second count as duplicates.
     */
    public boolean existsRoute(String corridaId, Date date) {
        open();
        String where = KEY_CORRIDAID + "=?" +
                " and " + KEY_DATE + "=?";
        String[] columns = new String[]{
                KEY_CORRIDAID
        };
        Cursor c = ourDatabase.query(DATABASE_TABLE, columns, where,
                new String[]{corridaId, ClsUtil.convertDateTimeToString(date, "dd/MM/yyyy HH:mm:ss")}, null, null, null);
        int value = c.getCount();
        c.close();

        close();
        return value > 0;
    }

    /**
     * Returns the new row id. It returns -1 without inserting when latitude is 0 or the point
     * exists, and also when any step throws, for example a non-numeric corridaId failing
     * Integer.parseInt.
     */
    public long saveRoute(ClsRoute obj) {
        try {
            if (obj.getLat() != 0 && !existsRoute(obj.getCorridaId(), obj.getDate())) {
                ContentValues initialValues = new ContentValues();
                initialValues.put(KEY_CORRIDAID, Integer.parseInt(obj.getCorridaId()));
                initialValues.put(KEY_DATE, ClsUtil.convertDateTimeToString(obj.getDate(), "dd/MM/yyyy HH:mm:ss"));
                // String.valueOf(double) always writes a dot decimal, which matches the plain
                // Double.parseDouble used by the readers.
                initialValues.put(KEY_LAT, String.valueOf(obj.getLat()));
                initialValues.put(KEY_LNG, String.valueOf(obj.getLng()));
                initialValues.put(KEY_STATUS, obj.getStatus());
                // The connection is opened only after existsRoute, which opens and closes it on
                // its own.
                open();
                long result = ourDatabase.insert(DATABASE_TABLE, null, initialValues);
                close();
                return result;
            }
            return -1;

        } catch (Exception e) {
            return -1;
        }

    }

    /**
     * Trims each comma-separated ride id; null gives an empty array, so placeholders emits "NULL".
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
     * Example: 2 ids give "?,?"; 0 ids give "NULL".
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
