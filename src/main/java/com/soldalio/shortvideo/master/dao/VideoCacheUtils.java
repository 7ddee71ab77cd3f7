/*
 * Stores video paths and per-path playback records in SQLite through VideoDBOpenHelper. Each
 * method opens a fresh writable database, does its work, and closes the cursor and the database in
 * finally. All methods are static synchronized, so calls on the class run one at a time.
 * SQLException is printed and swallowed, so on failure callers get an empty list, a null record or
 * no change. The path string links the two tables, which is why rename and delete touch both.
 */
package com.soldalio.shortvideo.master.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.soldalio.shortvideo.master.model.VideoRecord;
import com.zz.utils.DLog;

import java.util.ArrayList;
import java.util.List;

public class VideoCacheUtils {

    /**
     * A new helper is built on each call, and the caller must close the returned database, as
     * every method here does in finally.
     */
    private static synchronized SQLiteDatabase getSQLiteDatabase(Context mContext) {
        VideoDBOpenHelper mDbHelper = new VideoDBOpenHelper(mContext);
        return mDbHelper.getWritableDatabase();
    }

    /**
     * 添加视频路径
     *
     * @param mContext
     * @param path
     */
    public static synchronized void addVideoPath(Context mContext, String path) {
        DLog.d("VideoCacheUtils","addVideoPath: "+path);
        SQLiteDatabase mSQLiteDatabase = null;
        Cursor cursor = null;
        try {
            mSQLiteDatabase = getSQLiteDatabase(mContext);
            cursor = mSQLiteDatabase.rawQuery("select * from video_path where path=?", new String[]{path});

            // Check-then-insert keeps each path at most once, because the table has no unique
            // constraint; for example, adding "/a.mp4" twice leaves one row.
            if (cursor == null || cursor.getCount() == 0) {
                //插入
                mSQLiteDatabase.execSQL("insert into video_path (path) values(?)", new Object[]{path});
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            if (mSQLiteDatabase != null)
                mSQLiteDatabase.close();
        }
    }

    /**
     * 获取视频列表
     *
     * @param mContext
     * @return
     */
    public static synchronized List<String> getVideoPathList(Context mContext) {
        SQLiteDatabase mSQLiteDatabase = null;
        Cursor cursor = null;
        List<String> list = new ArrayList<>();

        try {
            mSQLiteDatabase = getSQLiteDatabase(mContext);
            // Descending _id lists the newest first: paths added as a, b, c come back as [c, b,
            // a].
            cursor = mSQLiteDatabase.rawQuery("select * from video_path order by _id desc", null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    list.add(cursor.getString(cursor.getColumnIndex("path")));
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            if (mSQLiteDatabase != null)
                mSQLiteDatabase.close();
        }

        // The result is an empty list, never null, when the table is empty or the query fails.
        return list;
    }

    /**
     * 添加视频浏览记录
     *
     * @param mContext
     * @param path
     * @param current
     * @param duration
     */
    public static synchronized void addVideoRecord(Context mContext, String path, long current, long duration) {
        SQLiteDatabase mSQLiteDatabase = null;
        Cursor cursor = null;

        try {
            mSQLiteDatabase = getSQLiteDatabase(mContext);
            cursor = mSQLiteDatabase.rawQuery("select * from video_record where path=?", new String[]{path});
            if (cursor == null || cursor.getCount() == 0) {
                //插入
                mSQLiteDatabase.execSQL("insert into video_record (path,current,duration,time) values(?,?,?,?)", new Object[]{path, current, duration, System.currentTimeMillis()});
            } else {
                //修改
                mSQLiteDatabase.execSQL("update video_record set current=? where path=?", new Object[]{current, path});
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            if (mSQLiteDatabase != null)
                mSQLiteDatabase.close();
        }
    }

    /**
     * 获取视频浏览记录
     *
     * @param mContext
     * @param path
     * @return
     */
    public static synchronized VideoRecord getVideoRecord(Context mContext, String path) {
        SQLiteDatabase mSQLiteDatabase = null;
        Cursor cursor = null;

        VideoRecord videoRecord = null;

        try {
            mSQLiteDatabase = getSQLiteDatabase(mContext);
            cursor = mSQLiteDatabase.rawQuery("select * from video_record where path=?", new String[]{path});
            if (cursor != null && cursor.getCount() > 0) {
                // Only the first matching row is read; the method returns null when the path has
                // no record.
                cursor.moveToFirst();

                videoRecord = new VideoRecord();

                videoRecord.current = cursor.getLong(cursor.getColumnIndex("current"));
                videoRecord.duration = cursor.getLong(cursor.getColumnIndex("duration"));
                videoRecord.time = cursor.getLong(cursor.getColumnIndex("time"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            if (mSQLiteDatabase != null)
                mSQLiteDatabase.close();
        }

        return videoRecord;
    }

    /**
     * 文件改名后同步修改路径（作品列表和浏览记录）
     */
    public static synchronized void renameVideoPath(Context mContext, String oldPath, String newPath) {
        SQLiteDatabase mSQLiteDatabase = null;
        try {
            mSQLiteDatabase = getSQLiteDatabase(mContext);
            // Both tables are renamed in one call so that the playback record follows the renamed
            // file.
            mSQLiteDatabase.execSQL("update video_path set path=? where path=?", new Object[]{newPath, oldPath});
            mSQLiteDatabase.execSQL("update video_record set path=? where path=?", new Object[]{newPath, oldPath});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (mSQLiteDatabase != null)
                mSQLiteDatabase.close();
        }
    }

    /**
     * 删除视频路径及其浏览记录
     */
    public static synchronized void deleteVideoPath(Context mContext, String path) {
        SQLiteDatabase mSQLiteDatabase = null;
        try {
            mSQLiteDatabase = getSQLiteDatabase(mContext);
            // Every row with this path is removed from both tables.
            mSQLiteDatabase.execSQL("delete from video_path where path=?", new Object[]{path});
            mSQLiteDatabase.execSQL("delete from video_record where path=?", new Object[]{path});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (mSQLiteDatabase != null)
                mSQLiteDatabase.close();
        }
    }

}
