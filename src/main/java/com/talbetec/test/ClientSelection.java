/*
 * Reads the server address, user ID and role ID saved in the "token" preferences, fetches that
 * user's clients on a background task, and either goes straight to MainActivity when exactly one
 * client comes back or fills a spinner so the user can choose. GetClient fills the shared list and
 * IsSingleClient fields, which onCreate reads after its blocking get() returns. onItemSelected
 * records the pick in SelectedClient, and sendRequest stores it as LocationCode in both the
 * preferences and the Device table before opening MainActivity. With several clients the list
 * starts with a "Select Client" placeholder, so spinner positions equal list indexes.
 */
package com.talbetec.test;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientSelection extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Filled only by GetClient; when more than one client comes back, index 0 holds the
     * placeholder and each later index holds a client code.
     */
    List<String> list = new ArrayList<String>();
    SharedPreferences prf;
    String token = null;
    JSONObject jsonData = null;
    String URL = null;
    String GUID = null;
    String ID = null;
    String RoleID = null;
    String SelectedClient = null;
    /**
     * GetClient sets this to 1 only when the server's array has exactly one element; every other
     * outcome leaves it at 0.
     */
    Integer IsSingleClient = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_selection);
        // The same "token" preferences file that Instance writes URL into, so this screen needs
        // that screen's saved address before it can fetch.
        prf = getSharedPreferences("token", MODE_PRIVATE);
        token = prf.getString("token",null);
		URL = prf.getString("URL", null);
        GUID = prf.getString("GUID", null);
        ID = prf.getString("ID", null);
        RoleID = prf.getString("RoleID", null);
        try {
            // get() blocks until GetClient returns, so list and IsSingleClient are filled before
            // they are read below. If the task returns null, contains throws and the catch shows
            // the administrator message.
            String str_success = new GetClient().execute().get();
            // str_success is the server's clientmessage; any other message text is shown to the
            // user as it stands.
            if(str_success.contains("Client Found")) {
                if(IsSingleClient == 1){
                    SharedPreferences.Editor editor = prf.edit();
                    // With one client, list.get(0) is its code; the Device row was already updated
                    // inside GetClient, so only the preference is written here.
                    editor.putString("LocationCode", list.get(0));
                    editor.commit();
                    Intent i = new Intent(ClientSelection.this, MainActivity.class);
                    startActivity(i);
                    finish();
                }
                else {
                    Spinner spin = findViewById(R.id.drpClient);
                    // The adapter shows list itself, so spinner position n is list.get(n).
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, list);

                    adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                    spin.setAdapter(adapter);
                    spin.setOnItemSelectedListener(this);
                }
            } else {
                Toast.makeText(getApplicationContext(), str_success, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Please Contact Administrator.", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1,int position, long id) {
         // With several clients, position 0 returns the "Select Client" placeholder, which
         // sendRequest tests for.
         SelectedClient = list.get(position);
        Toast.makeText(getApplicationContext(),"Selected Client: "+ SelectedClient, Toast.LENGTH_SHORT).show();
    }
    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    public void sendRequest(View view) throws JSONException, ExecutionException, InterruptedException {
        // A null SelectedClient means no spinner item has been picked yet.
        if(SelectedClient == null || SelectedClient.trim() == "Select Client" ){
            Toast.makeText(getApplicationContext(),"Please Select Client.", Toast.LENGTH_SHORT).show();
        }
        else
        {

            SharedPreferences.Editor editor = prf.edit();
            editor.putString("LocationCode", SelectedClient);
            editor.commit();
            MyHelper myHelper= new MyHelper(ClientSelection.this);
            SQLiteDatabase sqLiteDatabase = myHelper.getReadableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("LocationCode", SelectedClient);
            cv.put("IsValidate", "1");
            // The null where-clause and arguments make this update every row of the Device table.
            sqLiteDatabase.update("Device", cv, null,null);

            Intent i = new Intent(ClientSelection.this, MainActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Fetches the client list for ID and RoleID from the saved server address and returns
     * clientmessage, or null when the request or parsing fails before that field is read.
     */
    public class GetClient extends AsyncTask<String, String, String> {
        String result;
        @Override
        protected String doInBackground(String... params) {
            try {
                MyHelper myHelper= new MyHelper(ClientSelection.this);
                try {
                    // If ID was never saved, ID.trim() throws; the outer catch handles it and
                    // result stays null.
                    URL url = new URL(URL + "/webhandler/AndroidGetClient.ashx?id=" + ID.trim() + "&roleid="+RoleID);
                    URLConnection urlConnection = url.openConnection();
                    InputStream in = urlConnection.getInputStream();
                    InputStreamReader inputstreamreader = new InputStreamReader(in);
                    BufferedReader bufferedreader = new BufferedReader(inputstreamreader);
                    String string;
                    String responseBody = "";
                    // responseBody keeps only the last line read, so the JSON must arrive on the
                    // final line of the reply.
                    while ((string = bufferedreader.readLine()) != null) {
                        responseBody = string;
                    }
                    bufferedreader.close();
                    jsonData = new JSONObject(responseBody);
                    result = jsonData.getString("clientmessage");

                    if (result.contains("Client Found")) {
                        // objclient is itself a JSON string holding an array; each element is
                        // parsed again as an object whose "code" is taken.
                        JSONArray jsonArr = new JSONArray(jsonData.getString("objclient"));
                        // An empty array leaves list empty and IsSingleClient at 0.
                        if (jsonArr.length() > 0) {
                            if (jsonArr.length() > 1) {
                                // Adding the placeholder first keeps index 0 unselectable as a
                                // real client and shifts each code to index i + 1.
                                list.add("Select Client");
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONObject obj = new JSONObject(jsonArr.getString(i));
                                    list.add(obj.getString("code"));
                                }
                            } else {
                                SQLiteDatabase sqLiteDatabase = myHelper.getReadableDatabase();
                                ContentValues cv = new ContentValues();
                                JSONObject obj = new JSONObject(jsonArr.getString(0));
                                cv.put("LocationCode", obj.getString("code"));
                                cv.put("IsValidate", "1");
                                // Marks every Device row as validated with this single code, on
                                // the background thread, before onCreate resumes.
                                sqLiteDatabase.update("Device", cv, null, null);
                                list.add(obj.getString("code"));
                                IsSingleClient = 1;
                            }
                        }
                    }

                } catch (ClientProtocolException e) {
                } catch (IOException e) {
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // For example, a reply whose clientmessage is "No Client" returns that text with list
            // left empty.
            return result;
        }
    }

    class Clients {
        String Code;

    }
}
