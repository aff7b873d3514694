/*
 * Routes the app at startup. It reads the first Device row, and if IsValidate is "1" it logs in
 * again in the background with the stored credentials, opening MainActivity on success and the
 * Instance screen otherwise. In every other case, including an empty table, it opens the Instance
 * screen at once. The stored Token column is sent to the server as the firebasetoken parameter.
 */
package com.talbetec.test;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity {

    /**
     * Filled from the cursor in onCreate before validateLogin starts, which then reads them on its
     * background thread.
     */
    String Username,Password,URL,DeviceId,Instance,FirebaseToken;
    SharedPreferences prf;
    JSONObject jsonData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);

        MyHelper myHelper = new MyHelper(this);
        SQLiteDatabase db = myHelper.getReadableDatabase();
        // The getString indices below depend on this column order: 0 IsValidate, 1 LoginId, 2 URL,
        // 3 Token, 4 DeviceId, 5 Instance, 6 Password.
        Cursor cursor = db.rawQuery("SELECT IsValidate,LoginId,URL,Token,DeviceId,Instance,Password FROM Device", null);


        if(cursor != null && cursor.moveToFirst()){

            // Re-validate stored credentials when the device was already validated
            if("1".equals(cursor.getString(0))){
                prf = getSharedPreferences("token", MODE_PRIVATE);
                Username = cursor.getString(1);
                URL = cursor.getString(2);
                FirebaseToken = cursor.getString(3);
                DeviceId = cursor.getString(4);
                Instance = cursor.getString(5);
                Password = cursor.getString(6);
                cursor.close();
                // The return keeps the Instance launch below from running; onPostExecute picks the
                // next screen and finishes this activity instead.
                new validateLogin().execute();
                return;
            }else{
                cursor.close();
            }
        }else if(cursor != null){
            cursor.close();
        }

        Intent intent = new Intent(this, Instance.class);
        startActivity(intent);
        finish();
    }

    public class validateLogin extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            String result = null;

            try{
                MyHelper myHelper = new MyHelper(SplashScreen.this);
                // The stored Password is sent unchanged, and after a login through LoginActivity
                // that is its MD5 hex. A null column makes URLEncoder.encode throw, and the catch
                // below maps that to null.
                HttpGet httpGet = new HttpGet(URL+"/webhandler/androidlogin.ashx?loginid="+URLEncoder.encode(Username.trim(),"UTF-8") +"&pass="+URLEncoder.encode(Password,"UTF-8") +"&deviceid="+URLEncoder.encode(DeviceId,"UTF-8") +"&instance="+URLEncoder.encode(Instance,"UTF-8") +"&firebasetoken="+URLEncoder.encode(FirebaseToken,"UTF-8") +"&appversion="+URLEncoder.encode("3.0","UTF-8"));
                HttpClient client = new DefaultHttpClient();
                HttpParams httpParameters = client.getParams();
                // Both the connect and the read timeout are 15000 ms, so an unreachable server
                // fails after about 15 seconds instead of waiting indefinitely.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
                HttpConnectionParams.setSoTimeout(httpParameters, 15000);
                HttpResponse response = client.execute(httpGet);
                int status = response.getStatusLine().getStatusCode();
                // A non-200 status leaves result null, which onPostExecute treats as failure.
                if (status == 200) {
                    String data = EntityUtils.toString(response.getEntity());
                    jsonData = new JSONObject(data);
                    result=jsonData.getString("Loginmessage");

                    // On success the Device row is refreshed with the server's ID, GUID and
                    // RoleID, alongside the credentials that were just accepted.
                    if (result.contains("Success")) {
                        SQLiteDatabase sqLiteDatabase = myHelper.getWritableDatabase();
                        ContentValues cv = new ContentValues();
                        cv.put("LoginId", Username);
                        cv.put("Password",Password);
                        cv.put("ID", jsonData.getString("ID"));
                        cv.put("GUID", jsonData.getString("GUID"));
                        cv.put("RoleID", jsonData.getString("RoleID"));
                        sqLiteDatabase.update("Device", cv, null, null);
                    }

                }
                client.getConnectionManager().shutdown();

            } catch (Exception e) {
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String data) {
            if(null != data && data.contains("Success")) {
                startActivity(new Intent(SplashScreen.this, MainActivity.class));
            }
            else{
                startActivity(new Intent(SplashScreen.this, Instance.class));
            }
            finish();
        }


    }
}
