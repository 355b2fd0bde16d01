/*
 * Keeps one row per app id in the app_file table of app_store.db, holding a finished flag and a
 * version code. Each method takes the open database from its caller, and the updates move a row
 * between finished 0 and 2.
 */
package com.lornerex.plugin;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteUtil extends SQLiteOpenHelper
{
    public SQLiteUtil(Context context)
    {
        // The database is version 1, so onCreate runs only when app_store.db does not yet exist.
        super(context, "app_store.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE app_file (id INTEGER PRIMARY KEY, finished INTEGER NOT NULL DEFAULT 0, version_code INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /*
     * 查询应用记录,不存在时id为0
     */
    public AppFileInfo queryData(SQLiteDatabase db, int id)
    {
        AppFileInfo appFileInfo = new AppFileInfo();
        // The id is bound as text, and the INTEGER affinity of the id column lets "5" match a
        // stored 5.
        Cursor cursor = db.rawQuery("SELECT id, finished, version_code FROM app_file WHERE id = ?", new String[]{Integer.toString(id)});
        // The id is the primary key, so at most one row matches; with no row, no setter runs and
        // the object keeps whatever AppFileInfo starts with.
        if (cursor.moveToFirst()) {
            appFileInfo.setId(cursor.getInt(0));
            appFileInfo.setFinished(cursor.getInt(1));
            appFileInfo.setVersionCode(cursor.getInt(2));
        }
        cursor.close();
        return appFileInfo;
    }

    public void insertData(SQLiteDatabase db, AppInfo app)
    {
        // A second insert with the same id breaks the primary key, and execSQL throws
        // SQLException.
        db.execSQL("INSERT INTO app_file (id, finished, version_code) VALUES (?, ?, ?)", new Object[]{app.getId(), app.getFinished(), app.getVersionCode()});
    }

    /*
     * 下载完成:记录完成状态和版本code
     */
    public void updateData(SQLiteDatabase db, AppInfo app)
    {
        // Sets finished to 2 whatever app.getFinished() holds; a missing id changes no row and
        // raises no error.
        db.execSQL("UPDATE app_file SET finished = 2, version_code = ? WHERE id = ?", new Object[]{app.getVersionCode(), app.getId()});
    }

    /*
     * 开始下载:清除完成状态
     */
    public void resetData(SQLiteDatabase db, AppInfo app)
    {
        // Only finished goes back to 0; version_code keeps the value from the last completed
        // download.
        db.execSQL("UPDATE app_file SET finished = 0 WHERE id = ?", new Object[]{app.getId()});
    }
}
