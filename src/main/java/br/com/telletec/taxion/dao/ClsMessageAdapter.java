/*
 * Keeps chat messages per ride in the Message table, keyed by messageId and grouped by corridaId,
 * with a read flag. saveMessage inserts each message of a ClsMessageRide whose messageId is not
 * stored yet, always with read 0. getCountMessageNotRead and setReadMessage then track unread rows
 * per ride. The getMessage overloads rebuild a ClsMessageRide from stored rows, and
 * deleteMessageSerie prunes rides missing from a comma-separated list. Dates are stored as
 * dd/MM/yyyy HH:mm:ss text through ClsUtil, so they sort as text, not by time.
 */
package br.com.telletec.taxion.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import br.com.telletec.taxion.model.ClsMessage;
import br.com.telletec.taxion.model.ClsMessageRide;
import br.com.telletec.taxion.util.ClsUtil;

public class ClsMessageAdapter extends DBAdapter {
    public ClsMessageAdapter(Context context) {
        super(context);
    }

    public static final String KEY_ID = "_id";
    public static final String KEY_MESSAGEID = "messageId";
    public static final String KEY_CORRIDAID = "corridaId";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_DATE = "date";
    public static final String KEY_ORIGIN = "origin";
    public static final String KEY_READ = "read";

    public static final String DATABASE_TABLE = "Message";

    public boolean deleteTableMessage() {
        open();
        boolean result = ourDatabase.delete(DATABASE_TABLE, null, null) > 0;
        close();
        return result;
    }

    /**
     * Needs an already open connection; the ride id is passed as a bound argument.
     */
    public boolean deleteMessage(String CorridaID) {
        return ourDatabase.delete(DATABASE_TABLE, KEY_CORRIDAID + "=?", new String[]{CorridaID}) > 0;
    }

    /**
     * Keeps the listed rides and deletes all others; "5,9" becomes "corridaId NOT IN (?,?)". A
     * null list gives "NOT IN (NULL)", which is never true, so nothing is deleted.
     */
    public boolean deleteMessageSerie(String serie) {
        open();
        String[] ids = splitList(serie);
        boolean result = ourDatabase.delete(DATABASE_TABLE, KEY_CORRIDAID + " NOT IN (" + placeholders(ids.length) + ")", ids) > 0;
        close();
        return result;
    }

    /**
     * Reads every message without opening the connection and returns null, not an empty object,
     * when the table is empty.
     */
    public ClsMessageRide getMessage() {
        ClsMessage obj;
        String[] columns = new String[]{
                KEY_MESSAGEID,
                KEY_CORRIDAID,
                KEY_MESSAGE,
                KEY_DATE,
                KEY_ORIGIN
        };
        Cursor c = ourDatabase.query(DATABASE_TABLE, columns, null, null, null, null, null);
        ClsMessageRide messages = null;
        if ((c.getCount() > 0)) {
            messages = new ClsMessageRide();
            if (c.moveToFirst()) {
                do {
                    obj = new ClsMessage();
                    obj.setMessageID(c.getInt(c.getColumnIndex(KEY_MESSAGEID)));
                    obj.setCorridaID(c.getInt(c.getColumnIndex(KEY_CORRIDAID)));
                    obj.setMessage(c.getString(c.getColumnIndex(KEY_MESSAGE)));
                    obj.setDataHota(ClsUtil.convertStringToDateTime(c.getString(c.getColumnIndex(KEY_DATE)), "dd/MM/yyyy HH:mm:ss"));
                    obj.setOrigin(c.getInt(c.getColumnIndex(KEY_ORIGIN)));
                    // With no ORDER BY, lastMessageID ends up as the id of the last row the cursor
                    // yields, which is not necessarily the largest.
                    messages.setLastMessageID(obj.getMessageID());
                    messages.getLst().add(obj);
                } while (c.moveToNext());
            }
        }
        c.close();
        return messages;
    }

    /**
     * Same mapping as getMessage() restricted to one ride; returns null when the ride has no
     * messages.
     */
    public ClsMessageRide getMessage(String CorridaID) {
        ClsMessage obj;
        String where = KEY_CORRIDAID + "=?";
        String[] columns = new String[]{
                KEY_MESSAGEID,
                KEY_CORRIDAID,
                KEY_MESSAGE,
                KEY_DATE,
                KEY_ORIGIN
        };
        Cursor c = ourDatabase.query(DATABASE_TABLE, columns, where, new String[]{CorridaID}, null, null, null);
        ClsMessageRide messages = null;
        if ((c.getCount() > 0)) {
            messages = new ClsMessageRide();
            if (c.moveToFirst()) {
                do {
                    obj = new ClsMessage();
                    obj.setMessageID(c.getInt(c.getColumnIndex(KEY_MESSAGEID)));
                    obj.setCorridaID(c.getInt(c.getColumnIndex(KEY_CORRIDAID)));
                    obj.setMessage(c.getString(c.getColumnIndex(KEY_MESSAGE)));
                    obj.setDataHota(ClsUtil.convertStringToDateTime(c.getString(c.getColumnIndex(KEY_DATE)), "dd/MM/yyyy HH:mm:ss"));
                    obj.setOrigin(c.getInt(c.getColumnIndex(KEY_ORIGIN)));
                    messages.setLastMessageID(obj.getMessageID());
                    messages.getLst().add(obj);
                } while (c.moveToNext());
            }
        }
        c.close();
        return messages;
    }

    /**
     * Returns the largest messageId stored for the ride, or 0 when it has none.
     */
    public long getLastMessageIDChat(String corridaID) {
        open();
        String sql = KEY_CORRIDAID + "=?";
        long result = 0;
        String[] columns = new String[]{
                KEY_MESSAGEID,
                KEY_CORRIDAID,
                KEY_MESSAGE,
                KEY_DATE,
                KEY_ORIGIN
        };

        // Sorting by messageId in descending order with a limit of "1" makes the loop below run at
        // most once.
        Cursor c = ourDatabase.query(DATABASE_TABLE, columns, sql, new String[]{corridaID}, null, null, KEY_MESSAGEID + " DESC", "1");

        if ((c.getCount() > 0) && (c.moveToFirst())) {
            do {
                result = c.getInt(c.getColumnIndex(KEY_MESSAGEID));
            } while (c.moveToNext());
        }
        c.close();

        close();
        return result;
    }

    /**
     * A limit of 1 is enough because only presence matters; the method opens and closes the
     * connection itself.
     */
    public boolean existsMessage(long messageId) {
        boolean result;
        open();
        String where = KEY_MESSAGEID + "=" + messageId;
        String[] columns = new String[]{
                KEY_CORRIDAID
        };
        Cursor c = ourDatabase.query(DATABASE_TABLE, columns, where, null, null, null, null, "1");
        int value = c.getCount();
        c.close();

        if (value > 0)
            result = true;
        else
            result = false;

        close();
        return result;
    }

    /**
     * Returns true when at least one message was newly saved, so resending a batch that is already
     * stored returns false. An exception stops the loop and the result keeps what was saved up to
     * that point. result is set after insert without checking the row id it returns.
     */
    public boolean saveMessage(ClsMessageRide messages) {
        boolean result = false;
        try {
            for (ClsMessage obj : messages.getLst()) {
                open();

                // The duplicate check by messageId is what makes repeated syncs of the same
                // messages harmless.
                if (!existsMessage(obj.getMessageID())) {
                    ContentValues initialValues = new ContentValues();
                    initialValues.put(KEY_MESSAGEID, obj.getMessageID());
                    initialValues.put(KEY_CORRIDAID, obj.getCorridaID());
                    initialValues.put(KEY_MESSAGE, obj.getMessage());
                    initialValues.put(KEY_DATE, ClsUtil.convertDateTimeToString(obj.getDataHota(), "dd/MM/yyyy HH:mm:ss"));
                    initialValues.put(KEY_ORIGIN, obj.getOrigin());
                    initialValues.put(KEY_READ, 0);
                    ourDatabase.insert(DATABASE_TABLE, null, initialValues);
                    result = true;
                }
                close();
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Counts unread rows with origin 2 for the ride; the ORDER BY does not change the count.
     */
    public int getCountMessageNotRead(String CorridaID) {
        open();
        String where = KEY_CORRIDAID + " = ? AND " + KEY_READ + " = 0 AND " + KEY_ORIGIN + " = 2";
        String[] columns = new String[]{
                KEY_MESSAGEID
        };
        Cursor c = ourDatabase.query(DATABASE_TABLE, columns, where, new String[]{CorridaID}, null, null, KEY_MESSAGEID + " DESC");

        int result = c.getCount();
        c.close();
        close();
        return result;
    }

    /**
     * Marks every message of the ride as read, whatever its origin; returns true when at least one
     * row changed.
     */
    public boolean setReadMessage(String corridaId) {
        open();
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_READ, 1);
        long result = 0;
        result = ourDatabase.update(DATABASE_TABLE, initialValues, KEY_CORRIDAID + "=?", new String[]{corridaId});
        close();
        return result > 0;
    }

    /**
     * Same splitting as the other adapters: trims each comma-separated part, and null gives an
     * empty array.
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
     * One "?" per id, or "NULL" for zero ids to keep the NOT IN clause valid.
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
