/*
 * Lazily creates one shared instance that opens the writable database through DBHelper once and
 * hands the same SQLiteDatabase to every caller, such as Historyword; the first getInstance call
 * triggers table creation or upgrade.
 */
package com.solrano.soft.db;

import android.database.sqlite.SQLiteDatabase;

import com.solrano.base.ui.app.BaseApplication;

public class SQLAdapter {
    private static SQLAdapter instance = null;
    private SQLiteDatabase mDBase;
    private DBHelper mDBhelper;
    
    private SQLAdapter(){
        if(mDBhelper == null){
            mDBhelper = new DBHelper(BaseApplication.getContext());
        }
        if(mDBase == null){
                mDBase = mDBhelper.getWritableDatabase();
        }
    }

    public static SQLAdapter getInstance(){
        if(instance == null){
            instance = new SQLAdapter();
        }
        return instance;
    }
    
    public SQLiteDatabase getDB(){
            return mDBase;
    }
}
