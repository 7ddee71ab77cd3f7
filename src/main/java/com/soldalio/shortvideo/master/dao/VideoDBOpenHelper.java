/*
 * Defines the SQLite database video.db at version 2. It has a video_path table and a video_record
 * table, each keyed by an autoincrement _id.
 */
package com.soldalio.shortvideo.master.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VideoDBOpenHelper extends SQLiteOpenHelper {

    public static final String SqLiteName="video.db";
    public static final int mVersion=2;

    public VideoDBOpenHelper(Context mContext){
        super(mContext,SqLiteName,null,mVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase mSQLiteDatabase) {
        mSQLiteDatabase.execSQL("create table if not exists video_path (_id INTEGER PRIMARY KEY AUTOINCREMENT,path TEXT)");
        mSQLiteDatabase.execSQL("create table if not exists video_record (_id INTEGER PRIMARY KEY AUTOINCREMENT,path TEXT,current LONG,duration LONG,time LONG)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase mSQLiteDatabase, int oldVersion, int newVersion) {
        // Rerunning onCreate uses "if not exists". An existing table keeps its columns and rows,
        // and only a missing table is created.
        onCreate(mSQLiteDatabase);
    }
}
