/*
 * Asks the user for an instance name, checks it against a common service, and saves the returned
 * server address before opening LoginActivity. onCreate fetches a bearer token with getAuthToken
 * and waits for it. sendRequest then runs validateInstance, which sends that token and the API
 * key, reads the reply's URL field, and records instance, URL and device ID in the Device table
 * with IsValidate set to 0. A non-empty URL is also written to the "token" preferences that later
 * screens read. Both tasks are waited on through get(), so the caller's thread pauses until they
 * finish, and each returns null on failure.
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
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Instance extends AppCompatActivity {
    SharedPreferences pref;
    String token= null;
    String strInstance=null;
    JSONObject jsonData = null;
    /**
     * Builds a form body as name=value pairs joined by "&", URL-encoding each name and value in
     * UTF-8; for example pairs (a, "x y") and (b, "1") give "a=x+y&b=1", and an empty list gives
     * "".
     */
    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (NameValuePair pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    public void sendRequest(View view) throws JSONException, ExecutionException, InterruptedException {
        // Checked first so no task starts and no get() waits while the device is offline.
        if (!MyHelper.CheckNetwork.isInternetAvailable(Instance.this)) {
            Toast.makeText(Instance.this, "No Internet Connection", Toast.LENGTH_LONG).show();
            return;
        }
        EditText txtInstance = findViewById(R.id.txtInstance);
        // Trimming means a name of only spaces counts as empty.
        if(txtInstance.getText().toString().trim().length()==0)
        {
            Toast.makeText(Instance.this, "Please Enter Instance Name.", Toast.LENGTH_LONG).show();
            return;
        }
        else
        {
            strInstance=txtInstance.getText().toString().trim();
            // get() waits for validateInstance; a null or empty result is treated below as an
            // invalid instance name.
            String url = new validateInstance().execute().get();
            if(url != null && url.length()>0) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("URL",url );
                editor.putString("Instance",strInstance);
                // The device ID is read from the strDeviceId field of a new MyHelper, the same
                // value validateInstance writes into the Device table.
                editor.putString("DeviceId",new MyHelper(Instance.this).strDeviceId);
                editor.commit();
                Intent i = new Intent(Instance.this, LoginActivity.class);
                // LoginActivity is started with an empty ticketId extra.
                i.putExtra("ticketId","");
                startActivity(i);
                finish();
            }
            else
            {
                Toast.makeText(Instance.this, "Invalid Instance Name.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instance);
        pref = getSharedPreferences("token", MODE_PRIVATE);
        final EditText txtInstance = findViewById(R.id.txtInstance);
        txtInstance.setHint("Enter Instance");
        // The hint is cleared while the field has focus and restored when focus leaves, whatever
        // the field contains.
        txtInstance.setOnFocusChangeListener(new View.OnFocusChangeListener() {           @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                txtInstance.setHint("");
            } else {
                txtInstance.setHint("Enter Instance");
            }
        }
        });

        try{
            // get() waits for the token request; on failure the task returns null, so
            // validateInstance later sends "Bearer null" as its Authorization header.
            token = new getAuthToken().execute().get();

        }catch (ExecutionException e){
            Toast.makeText(getApplicationContext(), "Please Contact Administrator.", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }catch (InterruptedException e){
            Toast.makeText(getApplicationContext(), "Please Contact Administrator.", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Asks the common service whether strInstance exists and returns its URL field; it depends on
     * token being set by getAuthToken before it runs.
     */
    public class validateInstance extends AsyncTask<String, String, String> {
        String result;
        @Override
        protected String doInBackground(String... params) {
            try {
                MyHelper myHelper= new MyHelper(Instance.this);
                try {
                    // The instance name is URL-encoded so spaces or "&" in user input cannot break
                    // the query string.
                    URL url = new URL(MyHelper.commonURL + "IsInstanceValid?Client="+URLEncoder.encode(strInstance, "UTF-8"));
                    HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Token",MyHelper.api_key);
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                    conn.setRequestProperty("Accept","text/json");
                    // getInputStream sends the request and throws IOException on a failed
                    // connection or an HTTP error status, which the empty catch swallows, leaving
                    // result null.
                    InputStream in = conn.getInputStream();
                    InputStreamReader inputstreamreader = new InputStreamReader(in);
                    BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
                    String string;
                    String responseBody = "";
                    // Only the last line read is kept, so the JSON reply must end on its final
                    // line.
                    while ((string = bufferedreader.readLine()) != null) {
                        responseBody = string;
                    }
                    bufferedreader.close();
                    conn.connect();
                    jsonData = new JSONObject(responseBody);
                    // A reply without a URL key throws JSONException here, which the outer catch
                    // logs; result stays null and the Device table is left unchanged.
                    result = jsonData.getString("URL");
                    SQLiteDatabase sqLiteDatabase = myHelper.getReadableDatabase();
                    ContentValues cv = new ContentValues();
                    cv.put("Instance", strInstance);
                    cv.put("URL", jsonData.getString("URL"));
                    cv.put("DeviceId", myHelper.strDeviceId);
                    // IsValidate is reset to 0 here; ClientSelection sets it to 1 once a client is
                    // chosen.
                    cv.put("IsValidate", "0");
                    // Null where-clause and arguments: every row of the Device table is
                    // overwritten.
                    sqLiteDatabase.update("Device", cv, null,null);
                } catch (ClientProtocolException e) {
                } catch (IOException e) {
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Writes a form body built by getQuery to the token endpoint and reads access_token from the
     * JSON reply, storing it in the activity's token field as well as returning it.
     */
    public class getAuthToken extends AsyncTask<String, String, String> {
        String result;
        @Override
        protected String doInBackground(String... args) {
            try{
                URL url = new URL(MyHelper.commonURL + "token");
                HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // setDoOutput(true) is what allows getOutputStream to be called below for the form
                // body.
                conn.setDoOutput(true);
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("grant_type", "password"));
                params.add(new BasicNameValuePair("UserName", "Username"));
                params.add(new BasicNameValuePair("password", "password"));
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // The writer is flushed and closed before reading so the whole body is sent ahead
                // of the response.
                writer.write(getQuery(params));
                writer.flush();
                writer.close();
                os.close();
                InputStream in = conn.getInputStream();
                InputStreamReader inputstreamreader = new InputStreamReader(in);
                BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
                String string;
                String responseBody = "";
                while ((string = bufferedreader.readLine()) != null) {
                    responseBody = string;
                }
                bufferedreader.close();
                conn.connect();
                JSONObject json = new JSONObject(responseBody);
                // A reply without access_token throws JSONException, caught below, so token and
                // result both stay null.
                token = json.getString("access_token");
                result=token;
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }catch(Exception e){
                e.printStackTrace();
            }
            return result;
        }}
}
