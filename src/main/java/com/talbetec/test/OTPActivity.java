/*
 * Handles the OTP step after login: it reads URL and the user's ID from the "token" preferences,
 * asks the server to create an OTP as soon as the screen opens, and validates the code the user
 * types. sendOTP and validateOTP both call androidotp.ashx, with type CREATE or VALIDATE, and
 * return the server's Loginmessage. Every caller waits on get(). validateOTP also sets
 * LoginStatus, which sendRequest reads afterwards to decide whether to show the resend button
 * again. A successful validation opens ClientSelection.
 */
package com.talbetec.test;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class OTPActivity extends AppCompatActivity {

    SharedPreferences prf;
    JSONObject jsonData = null;
    String URL = null;
    String ID = null;
    /**
     * Starts at "0" and is overwritten by validateOTP with the response's LoginStatus.
     */
    String LoginStatus="0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        // Get Shared Preferences
        prf = getSharedPreferences("token", MODE_PRIVATE);

        URL = prf.getString("URL", null);
        // Written by LoginActivity's validateLogin on a successful login; it is inserted into the
        // OTP URL unencoded.
        ID = prf.getString("ID", null);

        //OTP Watermark
        final EditText textViewOTP = findViewById(R.id.txtOTP);
        textViewOTP.setHint("Enter OTP");
        textViewOTP.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    textViewOTP.setHint("");
                } else {
                    textViewOTP.setHint("Enter OTP");
                }
            }
        });

        //Send OTP on load
        AutosendOTP();

        // If send OTP button is clicked again
        Button sendOTPButton = findViewById(R.id.cirSendOTPButton);
        // The resend button hides itself only when the message equals "SUCCESS" exactly, while
        // AutosendOTP accepts any message containing it.
        sendOTPButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String returnString = new sendOTP().execute().get();
                    if(!returnString.equals("SUCCESS")){
                        Toast.makeText(getApplicationContext(),returnString,Toast.LENGTH_LONG).show();

                    }else{
                        Button sendOTPButton = findViewById(R.id.cirSendOTPButton);
                        sendOTPButton.setVisibility(View.GONE);
                    }
                } catch (ExecutionException e) {
                    Toast.makeText(getApplicationContext(),"Please Contact Administrator.",Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    Toast.makeText(getApplicationContext(),"Please Contact Administrator.",Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });
    }

    // Automatically send OTP on Load
    public void AutosendOTP() {

        // Waits for the CREATE call and shows a toast with the message unless it contains
        // "SUCCESS".
        try {
            String returnString = new sendOTP().execute().get();
            if(!returnString.contains("SUCCESS")){
                Toast.makeText(getApplicationContext(),returnString,Toast.LENGTH_LONG).show();
            }
        } catch (ExecutionException e) {
            Toast.makeText(getApplicationContext(),"Please Contact Administrator.",Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } catch (InterruptedException e) {
            Toast.makeText(getApplicationContext(),"Please Contact Administrator.",Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    // Validate the entered OTP
    public void sendRequest(View view) throws JSONException, ExecutionException, InterruptedException {
        // Runs only with a connection and a non-empty trimmed code; otherwise a toast explains why
        // nothing was sent.
        if (!MyHelper.CheckNetwork.isInternetAvailable(this)) //returns true if internet available
        {
            Toast.makeText(OTPActivity.this,"No Internet Connection",Toast.LENGTH_LONG).show();
            return;
        } else {

            final EditText textViewOTP = findViewById(R.id.txtOTP);
            if(textViewOTP.getText().toString().trim().length()==0){
                Toast.makeText(getApplicationContext(),"Please Enter OTP.",Toast.LENGTH_LONG).show();
                return;
            }

            try {
                // validateOTP captures the code in its field initializers when it is constructed
                // here, so the text present at click time is what gets sent.
                String returnString = new validateOTP().execute().get();
                if(!returnString.contains("SUCCESS")){
                    // Statuses "-3" or "-4" bring back the resend button; contains also matches
                    // longer strings such as "-30".
                    if(LoginStatus.contains("-3") || LoginStatus.contains("-4") ){
                        Button sendOTPButton = findViewById(R.id.cirSendOTPButton);
                        sendOTPButton.setVisibility(View.VISIBLE);
                    }
                    Toast.makeText(getApplicationContext(),returnString,Toast.LENGTH_LONG).show();

                }else{
                    Intent intent = new Intent(this,ClientSelection.class);
                    startActivity(intent);
                    finish();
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
     * Requests a new OTP by sending type CREATE with otp=0 and returns the response's
     * Loginmessage, or an exception message.
     */
    public class sendOTP extends AsyncTask<String, String, String> {
        String result ;
        String APIType = "CREATE";
        int OTP =0;
        @Override
        protected String doInBackground(String... params) {

            try {
                try {
                    // A null ID throws NullPointerException at trim(), which the outer catch turns
                    // into the result.
                    java.net.URL url = new java.net.URL(URL + "/webhandler/androidotp.ashx?loginid=" + ID.trim() + "&type=" +APIType + "&otp=" + OTP);
                    URLConnection urlConnection = url.openConnection();

                    InputStream in = urlConnection.getInputStream();
                    InputStreamReader reader = new InputStreamReader(in);
                    BufferedReader bufferedReader = new BufferedReader(reader);
                    String line;
                    String ResponseString = "";
                    // Only the last line of the response is kept, so the JSON must sit entirely on
                    // that line.
                    while ((line = bufferedReader.readLine()) != null) {
                        ResponseString = line;
                    }
                    bufferedReader.close();
                    jsonData = new JSONObject(ResponseString);
                    result=jsonData.getString("Loginmessage");

                    if(result.contains("SUCCESS")){}

                }
                catch (ClientProtocolException e) {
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
     * Sends the entered code with type VALIDATE; the two fields below are read from the view on
     * the UI thread when the task is constructed, before doInBackground runs.
     */
    public class validateOTP extends AsyncTask<String, String, String> {
        String result ;
        String APIType = "VALIDATE";
        EditText textViewOTP = findViewById(R.id.txtOTP);
        String OTP = textViewOTP.getText().toString().trim();
        @Override
        protected String doInBackground(String... params) {

            try {
                try {
                    // Unlike sendOTP, the code is URL-encoded here, while the ID still goes in
                    // raw.
                    java.net.URL url = new java.net.URL(URL + "/webhandler/androidotp.ashx?loginid=" + ID.trim() + "&type=" +APIType + "&otp=" + URLEncoder.encode(OTP, "UTF-8"));
                    URLConnection urlConnection = url.openConnection();

                    InputStream in = urlConnection.getInputStream();
                    InputStreamReader reader = new InputStreamReader(in);
                    BufferedReader bufferedReader = new BufferedReader(reader);
                    String line;
                    String ResponseString = "";
                    while ((line = bufferedReader.readLine()) != null) {
                        ResponseString = line;
                    }
                    bufferedReader.close();
                    jsonData = new JSONObject(ResponseString);
                    result=jsonData.getString("Loginmessage");
                    // Set on the background thread and read by sendRequest only after get() has
                    // returned, so the new value is visible there.
                    LoginStatus = jsonData.getString("LoginStatus");

                    if (result.contains("SUCCESS")) {

                    }
                }
                catch (ClientProtocolException e) {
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
}
