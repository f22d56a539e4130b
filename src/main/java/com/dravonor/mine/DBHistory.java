/*
 * Stores the sender and contact details of past orders in a SQLite table in the app's private
 * files directory. The constructor opens or creates the file and ensures the table exists. After
 * that, insert adds a record and select returns the newest two records for HttpConnection.userid,
 * all through one shared static handle.
 */
package com.dravonor.mine;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dravonor.http.HttpConnection;

import java.util.ArrayList;

public class DBHistory {
    /**
     * Static, so every new DBHistory closes and replaces the shared handle; close() on any
     * instance closes it for all.
     */
    private static SQLiteDatabase db = null;

    public DBHistory(Context context) {
        String filePath = context.getFilesDir().getAbsolutePath();
        String filename = filePath + "/myDB.db";
        // Releases the handle left by an earlier instance before opening a new one.
        if (db != null)
            close();
        db = SQLiteDatabase.openOrCreateDatabase(filename, null);
        // setHistory reads columns by position in this order, and "if not exists" keeps existing
        // rows.
        String sql = "create table if not exists my_history(" +
                "userid long not null," +
                "sid long not null," +
                "sname char[0,20]," +
                "sphone char[0,10]," +
                "saddress char[0,50]," +
                "contactid long not null," +
                "cname char[0,20]," +
                "cphone char[0,10]," +
                "caddress char[0,50]" +
                ");";
        db.execSQL(sql);
    }

    public ArrayList<ItemHistory> select() {
        ArrayList<ItemHistory> list = new ArrayList<ItemHistory>();
        // When HttpConnection.userid is null there is nothing to filter on, so an empty list is
        // returned without a query.
        if (HttpConnection.userid == null) {
            return list;
        }

        // 取当前用户最近的两条记录
        String sql = "select * from my_history where userid=? order by rowid desc limit 0,2;";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(HttpConnection.userid)});
        Log.d("history", "userid=" + HttpConnection.userid);
        if (cursor.moveToFirst()) {
            list.add(setHistory(cursor));
            Log.d("history", "11");
            if (cursor.moveToNext()) {
                list.add(setHistory(cursor));
                Log.d("history", "22");
            }

        }
        cursor.close();

        return list;
    }

    private ItemHistory setHistory(Cursor cursor) {
        ItemHistory entity = new ItemHistory();
        // Positions 0 to 8 follow the column order that select * returns.
        entity.setUserid(cursor.getString(0));
        entity.setSendid(cursor.getString(1));
        entity.setSendName(cursor.getString(2));
        entity.setSendPhone(cursor.getString(3));
        entity.setSendAddress(cursor.getString(4));
        entity.setContactid(cursor.getString(5));
        entity.setContactName(cursor.getString(6));
        entity.setContactPhone(cursor.getString(7));
        entity.setContactAddress(cursor.getString(8));
        return entity;
    }

    public void insert(ItemHistory entity) {
        String sql = "insert into my_history(userid,sid,sname,sphone,saddress,contactid,cname,cphone,caddress) values(?,?,?,?,?,?,?,?,?);";

        // String.valueOf turns a null field into the text "null" rather than SQL NULL.
        db.execSQL(sql, new Object[]{
                String.valueOf(entity.getUserid()),
                String.valueOf(entity.getSendid()),
                String.valueOf(entity.getSendName()),
                String.valueOf(entity.getSendPhone()),
                String.valueOf(entity.getSendAddress()),
                String.valueOf(entity.getContactid()),
                String.valueOf(entity.getContactName()),
                String.valueOf(entity.getContactPhone()),
                String.valueOf(entity.getContactAddress())});

    }

    public void close() {
        // The isOpen check lets close run more than once without error.
        if (db.isOpen()) {
            db.close();

        }
    }
}
