/*
 * Opens the app's SQLite database, named after the package at schema version 1, and creates the
 * search-history table through Historyword. An upgrade drops that table and recreates it,
 * discarding stored words; failures in either step are only logged.
 */
package com.solrano.soft.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solrano.base.utils.ULog;

public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context) {
        super(context, context.getPackageName(), null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try{
            Historyword.createTable(db);
        }catch(Exception e){
            ULog.e("database create error");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { 
        try{
            Historyword.dropTable(db);
            onCreate(db);
        }catch(Exception e){
            ULog.w("database update error,oldVersion " + oldVersion + " newVersion " + newVersion);
        }
    }
}
