/*
 * Stores parallax wallpaper entries in one SQLite table at schema version 1 and maps its rows to
 * and from ParallaxItem. Each public method opens the writable database, runs one insert, delete,
 * update or select, and closes it again, so the shared db field only holds the handle from the
 * latest call. Ids come from the autoincrement key: insertItem returns the id, and updateItem and
 * deleteItem match rows by it.
 */
package com.galderia.mahadevmahakalwallpaper.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class ParallaxDbHelper extends SQLiteOpenHelper {
    String tableName = "ParallaxTb";
    String columnId = "id";
    String columnBottom = "bottom";
    String columnMiddle = "middle";
    String columnTop = "top";
    String columnEffect = "effect";
    String columnEffectPos = "effectPos";
    String columnThumb = "thumb";

    SQLiteDatabase db;
    public ParallaxDbHelper(Context context) {
        super(context, "ParallaxDb", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This runs only when the database file is first created. Apart from the id, effectPos is
        // the only integer column, and every other field is text.
        db.execSQL("create table "+ tableName + " ("
                +columnId+" integer primary key autoincrement, "
                +columnBottom+" text, "
                +columnMiddle+" text, "
                +columnTop+" text, "
                +columnEffect+" text, "
                +columnEffectPos+" integer, "
                +columnThumb+" text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public int insertItem(ParallaxItem item){
        int lastId = 0;
        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(columnBottom, item.getBottom());
        values.put(columnMiddle, item.getMiddle());
        values.put(columnTop, item.getTop());
        values.put(columnEffect, item.getEffect());
        values.put(columnEffectPos, item.getEffectPos());
        values.put(columnThumb, item.getThumb());

        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that long
        // is narrowed to an int here.
        lastId = (int) db.insert(tableName, null, values);
        db.close();
        return lastId;
    }

    public void deleteItem(int id){
        db = this.getWritableDatabase();
        // The where clause is built by joining the int id into the string. An id with no matching
        // row deletes nothing.
        String where = columnId+"="+id;
        db.delete(tableName, where, null);
        db.close();
    }

    public void updateItem(ParallaxItem item){
        db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(columnBottom, item.getBottom());
        values.put(columnMiddle, item.getMiddle());
        values.put(columnTop, item.getTop());
        values.put(columnEffect, item.getEffect());
        values.put(columnEffectPos, item.getEffectPos());
        values.put(columnThumb, item.getThumb());

        // The item must carry an id it got from insertItem or getAllItems. The default id of 0
        // matches no row, because autoincrement ids start at 1.
        String where = columnId+"="+item.getId();
        db.update(tableName, values, where , null);
        db.close();
    }

    public ArrayList<ParallaxItem> getAllItems(){
        ArrayList<ParallaxItem> parallaxItems = new ArrayList<>();
        db = this.getWritableDatabase();
        String query = "select * from "+tableName;
        Cursor c = db.rawQuery(query, null);
        // moveToFirst returns false for an empty table, which leaves the list empty. Otherwise
        // each row becomes one ParallaxItem, in the order the cursor returns them.
        if (c.moveToFirst()){
            do {
                ParallaxItem parallaxItem = new ParallaxItem();
                parallaxItem.setId(c.getInt(c.getColumnIndex(columnId)));
                parallaxItem.setBottom(c.getString(c.getColumnIndex(columnBottom)));
                parallaxItem.setMiddle(c.getString(c.getColumnIndex(columnMiddle)));
                parallaxItem.setTop(c.getString(c.getColumnIndex(columnTop)));
                parallaxItem.setEffect(c.getString(c.getColumnIndex(columnEffect)));
                parallaxItem.setEffectPos(c.getInt(c.getColumnIndex(columnEffectPos)));
                parallaxItem.setThumb(c.getString(c.getColumnIndex(columnThumb)));
                parallaxItems.add(parallaxItem);
            }while (c.moveToNext());
        }
        c.close();
        db.close();
        return parallaxItems;
    }
}
