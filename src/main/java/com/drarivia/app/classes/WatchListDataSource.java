/*
 * Stores watch-list items in the wish_items SQLite table as JSON keyed by item id, reached through
 * the shared helper. open must come before the other calls, since only it assigns the database;
 * getAllItems rebuilds each row into an item and sets how many days ago it was stored.
 */
package com.drarivia.app.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchListDataSource {
    private SQLiteDatabase database;
    private DrariViaSQLiteHelper dbHelper;
    private String[] allColumns = {"_id", "item", "dt"};

    public WatchListDataSource(Context context) {
        dbHelper = DrariViaSQLiteHelper.getInstance(context);
    }

    public void open() throws SQLException {
        // Reopens only when there is no handle or it was closed, so repeated calls reuse one
        // connection.
        if ( database == null || !database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }
    }

    public void close() {
        if ( database != null && database.isOpen()) {
            // Closes through the helper, which owns the connection, rather than through the
            // database handle itself.
            dbHelper.close();
        }
    }

    public synchronized void addItem(EbayItem item) {
        ContentValues values = new ContentValues();
        values.put("_id", item.itemId);
        try {
            // If serialising fails, nothing is inserted, because the insert sits after it in the
            // try.
            values.put("item", item.toJson().toString());
            long insertId = database.insert("wish_items", null, values);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public synchronized void deleteItem(String itemId) {
        int c = database.delete("wish_items", "_id = ?", new String[]{itemId});
    }

    public synchronized List<EbayItem> getAllItems() {
        List<EbayItem> items = new ArrayList<>();

        Cursor cursor = database.query("wish_items", allColumns, null, null, null, null, null);
        long today = new Date().getTime();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            EbayItem item = cursorToItem(cursor, today);
            // Rows whose JSON or date cannot be parsed yield null and are left out of the list.
            if(item != null){
                items.add(item);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return items;
    }

    private synchronized EbayItem cursorToItem(Cursor cursor, long today) {
        // Indexes 1 and 2 follow the allColumns order: item, then dt.
        String itemJson = cursor.getString(1);
        EbayItem ebayItem = null;
        try{
            String watchedOn = cursor.getString(2);
            Date watchedOnDt = Utilities.simpleDateFormatDBEntry.parse(watchedOn);
            // Dividing both times by the same unit before subtracting counts the unit boundaries
            // crossed, not the elapsed spans.
            int dateDiffInDays = (int)(today / Constants.DAY_IN_MILLIS) - (int)(watchedOnDt.getTime() / Constants.DAY_IN_MILLIS) ;
            JSONObject jo = new JSONObject(itemJson);
            ebayItem = new EbayItem(jo);
            ebayItem.daysInDB = dateDiffInDays;
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
        return ebayItem;
    }

    public synchronized void deleteAll(){
        int c = database.delete("wish_items", null, null);
    }

    public enum WatchListActions{
        GET_ALL_ITEMS, ADD_ITEM, REMOVE_ITEM, REMOVE_ALL_ITEMS
    }
}
