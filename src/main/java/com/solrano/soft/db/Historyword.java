/*
 * Keeps the list of past search words, loaded from the SEARCHKEY table through the shared
 * SQLAdapter connection when an instance is built and extended by insertWord. The in-memory list
 * and the table are updated together, and getRecord returns that list.
 */
package com.solrano.soft.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solrano.base.utils.ULog;

import java.util.ArrayList;

public class Historyword {
    ArrayList<String> mHistoryList;

    public static void createTable(SQLiteDatabase base){
        base.execSQL("create table if not exists " +
                "SEARCHKEY(" +
                "SEARCHWORD TEXT PRIMARY KEY,FREQUENCY INTEGER)");
    }

    public static void dropTable(SQLiteDatabase base){
        base.execSQL("drop table if exists SEARCHKEY");        
    }
    
    public Historyword(){
        mHistoryList =  listRecord();
    }
    
    public ArrayList<String> getRecord() {
        return mHistoryList;
    }
    
    /**
     * Reads every row in query order; column 0 is SEARCHWORD, the table's first column. On failure
     * the error is logged and the words read so far are returned.
     */
    private ArrayList<String> listRecord() {
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = SQLAdapter.getInstance().getDB().rawQuery("select * from SEARCHKEY", 
                    null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String word = cursor.getString(0);
                list.add(word);
                cursor.moveToNext();
                ULog.d("history : " + word);
            }
        }catch(Exception e){
            ULog.w("get history search list error, msg : " + e.toString());
        }finally{
            if(cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Words already in the list are ignored; new ones go to the front, so words added through this
     * instance come before loaded ones. FREQUENCY is never written.
     */
    public void insertWord(String str){
        if(!mHistoryList.contains(str)){
            mHistoryList.add(0, str);
            insertToDB(str);
        }
    }
    
    boolean insertToDB(String str){
        boolean res = false;
        ContentValues cv = new ContentValues();
        cv.put("SEARCHWORD", str);
        try {
            res = SQLAdapter.getInstance().getDB().insert("SEARCHKEY", null, cv) != -1;
        } catch(Exception e){
            ULog.w("insert SEARCHWORD to db error,msg : " + e.toString());
        }
        return res; 
    }
    
}
