/*
 * Shows a login form prefilled from the "token" shared preferences and, on submit, checks the
 * credentials with the server before routing the user onward. sendRequest validates the two inputs
 * and copies them into fields. It then runs validateLogin and waits for its string. validateLogin
 * reads those fields plus URL, DeviceId and Instance from onCreate, and on success writes the
 * server's IDs into the Device table and the preferences and updates isOTPRequired. sendRequest
 * then overwrites the stored password with its MD5 hex and opens ClientSelection or OTPActivity.
 */
package com.talbetec.test;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    SharedPreferences prf;
    /**
     * Only getAuthToken assigns this; validateLogin writes whatever it holds into the preferences
     * under "token".
     */
    String token = null;
    /**
     * Holds the most recently parsed server response; validateLogin reads ID, GUID and RoleID from
     * it after parsing.
     */
    JSONObject jsonData = null;
    String URL = null;
    String Username = null;
    String Password = null;
    String DeviceId = "";
    String Instance = "";
    String FirebaseToken = null;
    String LoginId = null;
    /**
     * Defaults to "0" and is replaced from the response's "OTPRequired" value inside
     * validateLogin; sendRequest reads it only after the task has finished.
     */
    String isOTPRequired = "0";
    /**
     * Sent to the server as the appversion query parameter.
     */
    String InternalAppVersion="3.0";

    /**
     * Returns the 32-character lowercase hex MD5 of pass encoded with the platform default
     * charset, or null if no MD5 provider exists; a null pass throws NullPointerException because
     * only NoSuchAlgorithmException is caught.
     */
    public static String convertPassMd5(String pass) {
        String password = null;
        MessageDigest mdEnc;

        try {
            mdEnc = MessageDigest.getInstance("MD5");
            mdEnc.update(pass.getBytes());
            // BigInteger drops leading zero nibbles, so a digest whose first byte is 0x0a yields
            // 31 hex digits and the loop below adds one "0".
            pass = new BigInteger(1, mdEnc.digest()).toString(16);
            // Left-pad the hex digest to 32 characters
            while (pass.length() < 32) {
                pass = "0" + pass;
            }
            password = pass;
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        return password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Get Shared Preferences
        prf = getSharedPreferences("token", MODE_PRIVATE);

        final EditText txtPassword = findViewById(R.id.txtPassword);
        final EditText txtLoginId = findViewById(R.id.txtLoginId);

        // These keys must already be in the preferences; a null DeviceId or Instance makes
        // URLEncoder.encode in validateLogin throw, and the outer catch there turns that into the
        // task's result.
        URL = prf.getString("URL", null);
        DeviceId = prf.getString("DeviceId", null);
        Instance = prf.getString("Instance", null);
        FirebaseToken = prf.getString("FirebaseToken", null);
        LoginId = prf.getString("LoginId", null);

        // With no saved login id the field gets a hint that is cleared while focused and restored
        // on blur; otherwise the saved id is filled in.
        if (LoginId == null) {
            txtLoginId.setHint("Enter Your Login Id");
            txtLoginId.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        txtLoginId.setHint("");
                    } else {
                        txtLoginId.setHint("Enter Login Id");

                    }
                }
            });
        } else {
            txtLoginId.setText(LoginId);
        }

        //Password Watermark
        txtPassword.setHint("Enter Password");
        // Same hint swap for the password field: empty while focused, restored when focus leaves.
        txtPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    txtPassword.setHint("");
                } else {
                    txtPassword.setHint("Enter Your Password");
                }
            }
        });
    }
    /**
     * Click handler that rejects empty trimmed input with a toast before any network call, then
     * acts on the string validateLogin returns.
     */
    public void sendRequest(View view) throws JSONException, ExecutionException, InterruptedException {
        if (!MyHelper.CheckNetwork.isInternetAvailable(this)) //returns true if internet available
        {
            Toast.makeText(LoginActivity.this,"No Internet Connection",Toast.LENGTH_LONG).show();
            return;
        } else {

            EditText textViewLoginID = findViewById(R.id.txtLoginId);
            final EditText textViewPassword = findViewById(R.id.txtPassword);


            if(textViewLoginID.getText().toString().trim().length()==0){
                Toast.makeText(getApplicationContext(),"Please Enter LoginID.",Toast.LENGTH_LONG).show();
                return;
            }

            // Username and Password are fields, not locals, because validateLogin reads them from
            // its background thread.
            Username = textViewLoginID.getText().toString().trim();

            if(textViewPassword.getText().toString().trim().length()==0){
                Toast.makeText(getApplicationContext(),"Please Enter Password.",Toast.LENGTH_LONG).show();
                return;
            }

            Password = textViewPassword.getText().toString().trim();

            try {
                // get() waits for doInBackground to return, so isOTPRequired and the Device row
                // are already updated when the branches below run.
                String returnString = new validateLogin().execute().get();
                // Null comes back when validateLogin caught an exception whose message was null.
                if(returnString == null){
                    Toast.makeText(getApplicationContext(),"Please Contact Administrator.",Toast.LENGTH_LONG).show();
                }else if(!returnString.contains("Success")){
                    Toast.makeText(getApplicationContext(),returnString,Toast.LENGTH_LONG).show();
                }else{
                    MyHelper myHelper = new MyHelper(LoginActivity.this);
                    SQLiteDatabase db = myHelper.getReadableDatabase();
                    ContentValues cv = new ContentValues();
                    cv.put("LoginId", Username);
                    cv.put("Password",convertPassMd5(Password.trim()));
                    // A null where clause updates every Device row. This runs after validateLogin
                    // stored Encodepassword, so the stored password ends up as the MD5 hex
                    // whatever the Instance.
                    db.update("Device", cv, null, null);
                    myHelper.close();

                    String userinUpper=Username.toUpperCase();
                    // The comparison is case-insensitive via toUpperCase, and these two accounts
                    // skip the OTP screen even when the server asks for it.
                    if (userinUpper.equals("ADMIN") || userinUpper.equals("VENDORADMIN")) {
                        Intent intent = new Intent(this,ClientSelection.class);
                        startActivity(intent);
                        finish();
                    }
                    else {
                        // Exactly "1" routes to OTPActivity; any other value, including the
                        // default "0", goes straight to ClientSelection.
                        if(isOTPRequired.equals("1")){
                            Intent intent = new Intent(this, OTPActivity.class);
                            startActivity(intent);
                            finish();
                        }else{
                            Intent intent = new Intent(this,ClientSelection.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            } catch (ExecutionException e) {
                Toast.makeText(getApplicationContext(),"Please Contact Administrator.",Toast.LENGTH_LONG).show();
                e.printStackTrace();
            } catch (InterruptedException e) {
                Toast.makeText(getApplicationContext(),"Please Contact Administrator.",Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

        }
    }

    /**
     * Performs the login call off the main thread and returns the server's Loginmessage, or an
     * exception message on failure.
     */
    public class validateLogin extends AsyncTask<String, String, String> {
        String result ;
        @Override
        protected String doInBackground(String... params) {
            String ResponseString = "";
            try {

                String Encodepassword;

                // Only the "ClientTest" instance (case-insensitive) sends the MD5 hex of the
                // password; every other instance sends the trimmed plain text.
                if ("ClientTest".equalsIgnoreCase(Instance)) {
                    Encodepassword = convertPassMd5(Password.trim());
                } else {
                    Encodepassword = Password.trim();
                }

                MyHelper db = new MyHelper(LoginActivity.this);

                try {

                    // Each query value is URL-encoded with UTF-8, but the URL prefix from the
                    // preferences is concatenated unchanged.
                    java.net.URL url = new java.net.URL(URL + "/webhandler/androidlogin.ashx?loginid=" + URLEncoder.encode(Username.trim(), "UTF-8") + "&pass=" + URLEncoder.encode(Encodepassword, "UTF-8") + "&deviceid=" + URLEncoder.encode(DeviceId, "UTF-8") + "&instance=" + URLEncoder.encode(Instance, "UTF-8") + "&appversion=" + URLEncoder.encode(InternalAppVersion, "UTF-8"));
                    URLConnection urlConnection = url.openConnection();

                    InputStream in = urlConnection.getInputStream();
                    InputStreamReader reader = new InputStreamReader(in);
                    BufferedReader bufferedReader = new BufferedReader(reader);
                    String line;
                    // Keep only the last line of the response
                    while ((line = bufferedReader.readLine()) != null) {
                        ResponseString = line;
                    }
                    bufferedReader.close();
                    // The whole response must be one JSON object on the final line. A missing
                    // Loginmessage or OTPRequired key throws JSONException, which the outer catch
                    // reports, and the Device row is then left untouched.
                    jsonData = new JSONObject(ResponseString);
                    result=jsonData.getString("Loginmessage");
                    isOTPRequired=jsonData.getString("OTPRequired");

                    // Only a message containing "Success" stores the server's ID, GUID and RoleID,
                    // in both the Device table and the preferences.
                    if (result.contains("Success")) {
                        SQLiteDatabase sqLiteDatabase = db.getReadableDatabase();
                        ContentValues cv = new ContentValues();
                        cv.put("LoginId", Username);
                        cv.put("Password", Encodepassword);
                        cv.put("ID", jsonData.getString("ID"));
                        cv.put("GUID", jsonData.getString("GUID"));
                        cv.put("RoleID", jsonData.getString("RoleID"));
                        sqLiteDatabase.update("Device", cv, null, null);
                        db.close();
                        //Save in shared prefrences
                        SharedPreferences.Editor editor = prf.edit();
                        editor.putString("token", token);
                        editor.putString("LoginId", Username);
                        editor.putString("ID", jsonData.getString("ID"));
                        editor.putString("GUID", jsonData.getString("GUID"));
                        editor.putString("RoleID", jsonData.getString("RoleID"));
                        // commit writes synchronously, so the values are saved before the task
                        // returns to sendRequest.
                        editor.commit();
                    }
                }
                catch (ClientProtocolException e) {
                    // Network failures return the exception text as the result, which sendRequest
                    // then shows in a toast.
                    result=e.getMessage();
                }catch (IOException e) {
                    result=e.getMessage();
                }


            }
            catch (Exception e1) {
                result=e1.getMessage();
             e1.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Posts a password-grant form to URL + "/token" and returns the access_token from the JSON
     * reply, also storing it in the token field.
     */
    public class getAuthToken extends AsyncTask<String, String, String> {
        String result;
        @Override
        protected String doInBackground(String... params) {

            try {
                HttpPost httpPost = new HttpPost(URL+"/token");
                HttpClient httpclient = new DefaultHttpClient();

                try{
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);

                    nameValuePairs.add(new BasicNameValuePair("grant_type", "password"));
                    // These two entries send the literal strings "Username" and "password", not
                    // the Username and Password fields.
                    nameValuePairs.add(new BasicNameValuePair("UserName", "Username"));
                    nameValuePairs.add(new BasicNameValuePair("password", "password"));

                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    HttpResponse response = httpclient.execute(httpPost);
                    String responseString = EntityUtils.toString(response.getEntity());
                    JSONObject jsonBearerToken = new JSONObject(responseString);
                    token = jsonBearerToken.getString("access_token");
                    result =token;

                } catch (ClientProtocolException e) {
                } catch (IOException e) {
                }

            } catch (Exception e1) {
               e1.printStackTrace();
            }

            return result;
        }
        }


}
