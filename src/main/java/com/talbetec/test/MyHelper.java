/*
 * Opens the local SQLite database "TALBETEC", whose Device table starts with one seeded row that
 * the activities update with null where clauses, so every row changes. The device's ANDROID_ID is
 * read in the constructor and written into that row when the table is first created. CheckNetwork
 * is a static helper the activities call before making network requests.
 */
package com.talbetec.test;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

public class MyHelper extends SQLiteOpenHelper {

    private Context context;
    public String strDeviceId;
    private static final String dbName = "TALBETEC";
    private static final int version = 1;

    public static String commonURL="https://wms.vendor.example/auth/";
    public static String api_key="YOUR_API_KEY";

    public MyHelper(Context context) {
        super(context, dbName, null, version);
        this.context = context;
        // Read on every construction, so the value is already there when onCreate runs on the
        // first getReadableDatabase or getWritableDatabase call.
        strDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // SplashScreen reads IsValidate, LoginId, URL, Token, DeviceId, Instance and Password from
        // this table by column position.
        String sql = "Create Table Device";
        sql += "(autoId integer primary key autoincrement,";
        sql += "ID text,";
        sql += "LoginId text,";
        sql += "Password text,";
        sql += "RoleID text,";
        sql += "GUID text,";
        sql += "Instance text,";
        sql += "LocationCode text,";
        sql += "URL text,";
        sql += "DeviceId text,";
        sql += "Token text,";
        sql += "IsValidate text)";
        db.execSQL(sql);

        // Seed the single device row
        ContentValues cv = new ContentValues();
        cv.put("Instance","");
        cv.put("DeviceId",strDeviceId);
        cv.put("Token","");
        // SplashScreen re-validates only when IsValidate is "1", so a freshly created row sends
        // the user to the Instance screen.
        cv.put("IsValidate","0");
        db.insert("Device",null,cv);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public static class CheckNetwork {
        private static final String TAG = CheckNetwork.class
                .getSimpleName();

        /**
         * Returns true only when an active network exists and reports itself connected; no active
         * network and a disconnected one both give false.
         */
        public static boolean isInternetAvailable(Context context) {
            NetworkInfo info = ((ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();

            if (info == null) {
                Log.d(TAG, "no internet connection");
                return false;
            } else {
                if (info.isConnected()) {
                    Log.d(TAG, " internet connection available...");
                    return true;
                } else {
                    Log.d(TAG, " internet connection");
                    return false;
                }

            }
        }
    }
}
