/*
 * Reads the camera records of the older SQLite database and turns each row into a DeviceInfo.
 * GetDevices opens the database only when the file exists, walks the device table and always
 * closes the cursor and the database. Errors are logged, and the rows read so far are still
 * returned. Fields that the table lacks keep DeviceInfo's defaults.
 */
package com.torsavio.partial;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;

import com.torsavio.cloud.Tools;

import java.io.File;
import java.util.ArrayList;

/**
 * The camera list of older app versions: table "device" of the SQLite database "device.db", one
 * row per camera with its snapshot as image bytes; the columns are named as the app's extras
 * (dev_uid, dev_nickname, view_acc, view_pwd). DatabaseManager.LoadData(DatabaseManagerV1,
 * boolean) moves it into DevInfo.dat.
 */
public class DatabaseManagerV1 {
    private static final String DATABASE_NAME = "device.db";

    private Context context = null;

    public DatabaseManagerV1(Context context) {
        this.context = context;
    }

    /**
     * The cameras of the old database; none when the app never had one.
     */
    ArrayList<DeviceInfo> GetDevices() {
        // Never null: a missing file, an open error or a query error all return the list as filled
        // up to that point.
        ArrayList<DeviceInfo> devices = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            File file = context.getDatabasePath(DATABASE_NAME);
            if (!file.exists())
                return devices;
            // The database is opened read-only, so reading the records never changes the old
            // database.
            db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            cursor = db.rawQuery("SELECT dev_uid, dev_nickname, view_acc, view_pwd, channel, snapshot FROM device", null);
            while (cursor.moveToNext()) {
                DeviceInfo dev = new DeviceInfo();
                // Columns are read by their position in the SELECT, so that column order must
                // match these indexes.
                dev.UID = cursor.getString(0);
                dev.NickName = cursor.getString(1);
                dev.View_Account = cursor.getString(2);
                dev.View_Password = cursor.getString(3);
                dev.ChannelIndex = cursor.getInt(4);
                byte[] snapshot = cursor.getBlob(5);
                // A snapshot that doesn't decode leaves a null bitmap in the slot.
                if (snapshot != null)
                    dev.Snapshots[0] = BitmapFactory.decodeByteArray(snapshot, 0, snapshot.length);
                devices.add(dev);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return devices;
    }

    /**
     * The app's versionName, or "" when it can't be read.
     */
    public static String get_appver(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
            return "";
        }
    }
}
