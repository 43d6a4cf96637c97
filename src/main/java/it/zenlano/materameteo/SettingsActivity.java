/*
 * Lets the user view and change notification preferences for a weather station, then save them to
 * a server. On creation it reads the stored token, asking Firebase Instance ID for one if none is
 * stored, binds the views and starts AsyncTaskGetSettings. That task's parsed reply reaches
 * onCompleted as a list: the first map holds the saved preferences and each later map holds one
 * station's id and title. onCompleted fills the views and wires their listeners. The save menu
 * item then gathers the view state, and AsyncTaskSetSettings sends it as URL path segments, with
 * every on/off flag sent as "2" for on and "1" for off.
 */
package it.zenlano.materameteo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity implements OnTaskCompleted {

    /**
     * Default shared preferences of the app; the device token is kept there under the key "token"
     * so later launches can reuse it.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Sent as the MateraMeteo-User-Token header by both tasks; it is an empty string until a token
     * is stored or fetched.
     */
    private String token;
    private FirebaseAnalytics mFirebaseAnalytics;

    RelativeLayout rlStazione;
    TextView txtStazioneName;
    SeekBar seekTempMax;
    TextView txtTempMax;
    SeekBar seekTempMin;
    TextView txtTempMin;
    SwitchCompat switchTempMax;
    SwitchCompat switchTempMin;
    SwitchCompat switchTempMinMax;
    SwitchCompat switchAlert;
    SwitchCompat switchBlog;
    SwitchCompat switchBuongiorno;

    /**
     * titles and ids are parallel arrays filled in onCompleted, where index i describes the same
     * station in both; they stay null until the station list has loaded.
     */
    String[] titles;
    String[] ids;
    /**
     * Index into titles and ids for the chosen station; it starts at 0, so the first station is
     * shown when the saved name matches none.
     */
    int stazionePos = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle("Gestione Notifiche");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (getSupportActionBar () != null) {
                getSupportActionBar ().setElevation (0);
            }
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        token = preferences.getString("token","");
        // A missing or empty token starts an asynchronous fetch whose listener stores the new
        // token. The listener is scoped to this activity, so it is dropped if the activity stops
        // first. AsyncTaskGetSettings below gets the token value held at this moment, so a token
        // fetched here only reaches later requests.
        if (token == null || token.equalsIgnoreCase("")) {
            FirebaseApp.initializeApp(this);
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            token = instanceIdResult.getToken();
                            editor.putString("token",token).apply();
                        }
                    });
        }



        // Records an analytics select-content event whose content type names this screen.
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "SettingsActivity");
        this.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        rlStazione = findViewById(R.id.settingsStazioniName);
        txtStazioneName = findViewById(R.id.settingsStazioniNameDescription);
        seekTempMax = findViewById(R.id.settingsStazioniMaxSeek);
        txtTempMax = findViewById(R.id.settingsStazioniMaxSeektext);
        seekTempMin = findViewById(R.id.settingsStazioniMinSeek);
        txtTempMin = findViewById(R.id.settingsStazioniMinSeektext);
        switchTempMax = findViewById(R.id.settingsStazioniMaxSwitch);
        switchTempMin = findViewById(R.id.settingsStazioniMinSwitch);
        switchTempMinMax = findViewById(R.id.settingsStazioniMinMaxswitch);
        switchBlog = findViewById(R.id.settingsBlogSwitch);
        switchAlert = findViewById(R.id.settingsAlertSwitch);
        switchBuongiorno = findViewById(R.id.settingsBuongiornoSwitch);


        // Loads the saved preferences and the station list off the main thread; the parsed result
        // comes back through onCompleted.
        AsyncTaskGetSettings getSettings = new AsyncTaskGetSettings(this, token);
        getSettings.execute();
    }

    /**
     * Inflates the action_settings menu, which supplies the save_settings item handled below.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.action_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.save_settings:
                // Collect the chosen preferences and send them to the server
                HashMap<String, String> params = new HashMap<>();
                params.put("stazioneId", String.valueOf(txtStazioneName.getText()));
                // Each switch becomes "2" when checked and "1" otherwise, which matches
                // onCompleted, where any value of 2 or more counts as on.
                params.put("stazioneTempMaxMin",(switchTempMinMax.isChecked()?"2":"1"));
                params.put("stazioneTempMaxCheck",(switchTempMax.isChecked()?"2":"1"));
                // Seek bar progress is sent as a plain integer string; for example, progress 30
                // sends "30".
                params.put("stazioneTempMax",String.valueOf(seekTempMax.getProgress()));
                params.put("stazioneTempMinCheck",(switchTempMin.isChecked()?"2":"1"));
                params.put("stazioneTempMin", String.valueOf(seekTempMin.getProgress()));
                params.put("blogNews", (switchBlog.isChecked()?"2":"1"));
                params.put("alertNews", (switchAlert.isChecked()?"2":"1"));
                params.put("buongiornoNews", (switchBuongiorno.isChecked()?"2":"1"));
                // ids is still null if the user saves before the station list has loaded, and then
                // the fallback "matera" is sent. Otherwise the id at stazionePos is sent, which is
                // the station last picked in the dialog or the one matched from the saved
                // preferences.
                if (ids != null) {
                    params.put("stazioneName", ids[stazionePos]);
                } else {
                    params.put("stazioneName", "matera");
                }


                // The request runs in the background. Its answer leads back to MainActivity, or
                // keeps this screen open with a message.
                AsyncTaskSetSettings set = new AsyncTaskSetSettings(this, token, params);
                set.execute();

                // The task is asynchronous, so this returns at once; leaving the screen happens
                // later in AsyncTaskSetSettings.onPostExecute.
                return super.onOptionsItemSelected(item);

            default:
                // User's action isn't recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Receives the list built by AsyncTaskGetSettings. A null or empty list leaves the views as
     * laid out, with no listeners attached. Otherwise index 0 is the saved-preferences map and
     * each later index is a station, copied into titles and ids one slot lower. For example, a
     * list of three entries puts two stations into titles[0] and titles[1].
     */
    @Override
    public void onCompleted(ArrayList<HashMap<String, String>> result, String content) {
        Log.e("RESPONSE", String.valueOf(result));
        if (result != null && result.size() > 0) {

            final HashMap<String, String> map = result.get(0);
            // Arrays are one shorter than the list because entry 0 holds preferences, not a
            // station.
            titles = new String[result.size()-1];
            ids = new String[result.size()-1];
            for (int i=0; i<result.size()-1; i++) {
                final HashMap<String, String> mapStazione = result.get(i+1);
                titles[i] = mapStazione.get("title");
                ids[i] = mapStazione.get("id");
                Log.e("NAME", map.get("stazioneName"));
                // The saved station is matched by id, ignoring case. If several ids match, the
                // last one wins; if none match, stazionePos keeps its earlier value.
                if (mapStazione.get("id").equalsIgnoreCase(map.get("stazioneName"))) {
                    stazionePos = i;
                }
            }
            // The picker is attached only after titles is filled, so the dialog always lists the
            // loaded stations. A pick updates both the shown title and stazionePos, which the save
            // handler later uses to index ids.
            rlStazione.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle("Scegli tra le stazioni disponibili");
                    builder.setIcon(R.drawable.ic_menu_marker);

                    // List of the available stations
                    builder.setItems(titles, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // User picked a station
                            txtStazioneName.setText(titles[which]);
                            stazionePos = which;
                        }
                    });


                    // Create and show the AlertDialog
                    builder.show();
                }
            });
            // The saved preference holds a station id, but the label shows that station's title.
            txtStazioneName.setText(titles[stazionePos]);
            // A value that is not a number makes parseInt throw NumberFormatException, which this
            // method does not catch. The label is set explicitly because the change listener is
            // only attached afterwards.
            seekTempMax.setProgress(Integer.parseInt(map.get("stazioneTempMax")));
            txtTempMax.setText(map.get("stazioneTempMax"));
            // Keeps the label equal to the progress on every change; fromUser is ignored, so
            // changes made in code update it too.
            seekTempMax.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // When Progress value changed.
                public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                    txtTempMax.setText(String.valueOf(progressValue));
                }

                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            seekTempMin.setProgress(Integer.parseInt(map.get("stazioneTempMin")));
            txtTempMin.setText(map.get("stazioneTempMin"));
            seekTempMin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // When Progress value changed.
                public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                    txtTempMin.setText(String.valueOf(progressValue));
                }

                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            boolean isCheckedTempMax=false;
            // For example, "2" or "3" turns the switch on and "1" leaves it off.
            if (Integer.parseInt(map.get("stazioneTempMaxCheck")) >= 2) {
                isCheckedTempMax=true;
            }
            switchTempMax.setChecked(isCheckedTempMax);
            // The max seek bar is editable only while its switch is on, both at load time and
            // through the listener below; the min pair further down follows the same rule.
            seekTempMax.setEnabled(isCheckedTempMax);
            switchTempMax.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    seekTempMax.setEnabled(isChecked);
                }
            });

            boolean isCheckedTempMin=false;
            if (Integer.parseInt(map.get("stazioneTempMinCheck")) >= 2) {
                isCheckedTempMin=true;
            }
            switchTempMin.setChecked(isCheckedTempMin);
            seekTempMin.setEnabled(isCheckedTempMin);
            switchTempMin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    seekTempMin.setEnabled(isChecked);
                }
            });

            // The combined min/max switch gets no listener; it is only seeded here and read when
            // saving.
            boolean isCheckedAllTemp = false;
            if (Integer.parseInt(map.get("stazioneTempMaxMin")) >= 2) {
                isCheckedAllTemp = true;
            }
            switchTempMinMax.setChecked(isCheckedAllTemp);


            // The blog, alert and good-morning news switches are seeded with the same rule of 2 or
            // more meaning on.
            boolean isCheckedBlog = false;
            if (Integer.parseInt(map.get("blogNews")) >= 2) {
                isCheckedBlog = true;
            }
            switchBlog.setChecked(isCheckedBlog);
            boolean isCheckedAlert = false;
            if (Integer.parseInt(map.get("alertNews")) >= 2) {
                isCheckedAlert = true;
            }
            switchAlert.setChecked(isCheckedAlert);
            boolean isCheckedBuongiorno = false;
            if (Integer.parseInt(map.get("buongiornoNews")) >= 2) {
                isCheckedBuongiorno = true;
            }
            switchBuongiorno.setChecked(isCheckedBuongiorno);
        }
    }

    /**
     * Neither task in this activity calls this; a failed load reaches onCompleted as a null or
     * empty list instead.
     */
    @Override
    public void onCancelled(String error) {

    }

    /**
     * Sends a GET to server_url + "/getpreference" with the shared key and user token as headers,
     * then turns the JSON reply into the list shape onCompleted expects.
     */
    private class AsyncTaskGetSettings extends AsyncTask<String,String,String> {
        private SettingsActivity settingsActivity;
        private StringBuilder answer;
        private String token;

        public AsyncTaskGetSettings(SettingsActivity settingsActivity, String token) {
            this.settingsActivity = settingsActivity;
            this.token = token;
        }

        @Override
        protected String doInBackground(String... urls) {

            String server_url = getApplicationContext().getString(R.string.server_url);

            String method = "/getpreference";
            String feedUrl = server_url + method;
            String JSONFeed = "";
            try {
                URL url = new URL(feedUrl);
                HttpURLConnection conexion=null;

                try {
                    conexion = (HttpURLConnection) url.openConnection();
                    // Connecting and reading are each limited to 5000 ms.
                    conexion.setReadTimeout(5000);
                    conexion.setConnectTimeout(5000);

                    conexion.setRequestMethod("GET");
                    conexion.setDoInput(true);
                    conexion.setRequestProperty("MateraMeteo-Shared-Key",getApplicationContext().getString(R.string.shared_key));
                    conexion.setRequestProperty("MateraMeteo-User-Token",token);
                    conexion.connect();
                } catch ( Exception e )
                {
                    Log.e("TASK GET SETTINGS","URL EXEPTION");
                    e.printStackTrace();
                }

                // If the connection step failed, an exception thrown here goes to the outer catch
                // before answer is created. That leaves answer null, which onPostExecute uses to
                // tell "no reply" apart from "unreadable reply".
                int responseCode=conexion.getResponseCode();
                answer=new StringBuilder();
                // A status other than 200, or a null stream, gives "No connection", which is not
                // JSON and fails to parse in onPostExecute.
                if(responseCode==HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = null;
                    InputStream stream = conexion.getInputStream();

                    if (stream != null) {
                        reader = new BufferedReader(new InputStreamReader(stream));

                        try {
                            String line="";
                            // Lines are joined without separators, which does not change the
                            // meaning of a JSON body.
                            while((line=reader.readLine())!=null) {
                                answer.append(line);
                            }
                            JSONFeed=answer.toString();
                            stream.close();
                        } catch (Exception e) {
                            Log.d("readJSONFeed", e.getLocalizedMessage());
                        }
                        conexion.disconnect();
                    } else {
                        // StreamWasNull
                        JSONFeed = "No connection";
                    }
                }
                else {
                    conexion.disconnect();
                    // status code != HttpURLConnection.HTTP_OK
                    JSONFeed = "No connection";
                }
            } catch (Exception e) {
                Log.d("TASK GET SETTINGS","ERRORE CONNESSIONE");
                e.printStackTrace();
            }

            // Stays an empty string when an exception cut the request short before a body was
            // read.
            return JSONFeed;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("RESULT", result);
            ArrayList<HashMap<String, String>> stazioni = null;
            try {
                if (this.answer!=null) {
                    // The list is created before parsing, so a parse failure still passes on an
                    // empty or partly filled list. For example, the body "No connection" throws in
                    // the JSONObject constructor and an empty list is sent on; a body lacking
                    // "stazioni" sends on a list holding only the preferences map.
                    stazioni = new ArrayList<HashMap<String, String>>();
                    JSONObject jsonResponse = new JSONObject(result);
                    // code and message are required: getString throws JSONException when a key is
                    // absent, which sends on an empty list.
                    String code = jsonResponse.getString("code");
                    String message = jsonResponse.getString("message");
                    JSONObject data = jsonResponse.getJSONObject("data");
                    String stazioneName = data.getString("stazioneName");
                    String stazioneTempMaxMin = data.getString("stazioneTempMaxMin");
                    String stazioneTempMax = data.getString("stazioneTempMax");
                    String stazioneTempMaxCheck = data.getString("stazioneTempMaxCheck");
                    String stazioneTempMin = data.getString("stazioneTempMin");
                    String stazioneTempMinCheck = data.getString("stazioneTempMinCheck");
                    String blogNews = data.getString("blogNews");
                    String alertNews = data.getString("alertNews");
                    String buongiornoNews = data.getString("buongiornoNews");

                    HashMap<String, String> datimap = new HashMap<>();
                    datimap.put("stazioneName", stazioneName);
                    datimap.put("stazioneTempMaxMin", stazioneTempMaxMin);
                    datimap.put("stazioneTempMax", stazioneTempMax);
                    datimap.put("stazioneTempMaxCheck", stazioneTempMaxCheck);
                    datimap.put("stazioneTempMin", stazioneTempMin);
                    datimap.put("stazioneTempMinCheck", stazioneTempMinCheck);
                    datimap.put("blogNews", blogNews);
                    datimap.put("alertNews", alertNews);
                    datimap.put("buongiornoNews", buongiornoNews);

                    // The preferences map goes in first so that onCompleted can read index 0 as
                    // preferences and the rest as stations.
                    stazioni.add(datimap);
                    JSONArray array = data.getJSONArray("stazioni");
                    for (int i=0; i<array.length(); i++) {
                        JSONObject newstazione = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("id", newstazione.getString("id"));
                        map.put("title", newstazione.getString("title"));
                        stazioni.add(map);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // onPostExecute runs on the main thread, so onCompleted can touch the views directly.
            settingsActivity.onCompleted(stazioni,"");
            super.onPostExecute(result);
        }
    }

    /**
     * Sends the chosen preferences as path segments of a GET to "/setpreference", then either
     * returns to MainActivity or keeps this screen open with a message, depending on the reply.
     */
    private class AsyncTaskSetSettings extends AsyncTask<String,String,String> {
        private StringBuilder answer;
        private String token;
        private HashMap<String, String> pref;

        public AsyncTaskSetSettings(SettingsActivity settingsActivity, String token, HashMap<String, String> pref) {
            this.token = token;
            this.pref = pref;
        }

        @Override
        protected String doInBackground(String... urls) {

            String server_url = getApplicationContext().getString(R.string.server_url);

            // Segments are positional: tempMaxMin, tempMax, tempMaxCheck, tempMin, tempMinCheck,
            // blog, alert, good-morning, station. For example, every flag off, max 30, min 5 and
            // the station "matera" give "/setpreference/1/30/1/5/1/1/1/1/matera".
            String method = "/setpreference/"+pref.get("stazioneTempMaxMin")+"/"+pref.get("stazioneTempMax")+"/"+pref.get("stazioneTempMaxCheck")+"/"+pref.get("stazioneTempMin")+"/"+pref.get("stazioneTempMinCheck")+"/"+pref.get("blogNews")+"/"+pref.get("alertNews")+"/"+pref.get("buongiornoNews")+"/"+pref.get("stazioneName");
            String feedUrl = server_url + method;
            String JSONFeed = "";
            try {
                URL url = new URL(feedUrl);
                HttpURLConnection conexion=null;

                try {
                    conexion = (HttpURLConnection) url.openConnection();
                    conexion.setReadTimeout(5000);
                    conexion.setConnectTimeout(5000);

                    conexion.setRequestMethod("GET");
                    conexion.setDoInput(true);
                    conexion.setRequestProperty("MateraMeteo-Shared-Key",getApplicationContext().getString(R.string.shared_key));
                    conexion.setRequestProperty("MateraMeteo-User-Token",token);
                    conexion.connect();
                } catch ( Exception e )
                {
                    Log.e("TASK SET SETTINGS","URL EXEPTION");
                    e.printStackTrace();
                }

                int responseCode=conexion.getResponseCode();
                // As in AsyncTaskGetSettings, a non-null answer marks that a reply was read. A
                // non-JSON body such as "No connection" then throws and shows the failure toast.
                answer=new StringBuilder();
                if(responseCode==HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = null;
                    InputStream stream = conexion.getInputStream();

                    if (stream != null) {
                        reader = new BufferedReader(new InputStreamReader(stream));

                        try {
                            String line="";
                            while((line=reader.readLine())!=null) {
                                answer.append(line);
                            }
                            JSONFeed=answer.toString();
                            stream.close();
                        } catch (Exception e) {
                            Log.d("readJSONFeed", e.getLocalizedMessage());
                        }
                        conexion.disconnect();
                    } else {
                        // StreamWasNull
                        JSONFeed = "No connection";
                    }
                }
                else {
                    conexion.disconnect();
                    // status code != HttpURLConnection.HTTP_OK
                    JSONFeed = "No connection";
                }
            } catch (Exception e) {
                Log.d("TASK SET SETTINGS","ERRORE CONNESSIONE");
                e.printStackTrace();
            }

            return JSONFeed;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                if (this.answer!=null) {
                    JSONObject jsonResponse = new JSONObject(result);
                    String code = jsonResponse.getString("code");
                    String message = jsonResponse.getString("message");
                    // The code is compared as the string "200". On success the screen opens
                    // MainActivity and finishes itself, so Back does not return here. Any other
                    // code shows the server's message and keeps the screen open.
                    if (code.equalsIgnoreCase("200")) {
                        Toast.makeText(SettingsActivity.this, "Salvataggio avvenuto correttamente", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(SettingsActivity.this, "Non \u00e8 stato possibile salvare le impostazioni: "+message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // answer is null only when no response code was ever read, so the connection
                    // itself failed.
                    Toast.makeText(SettingsActivity.this, "Non \u00e8 stato possibile salvare le impostazioni", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Covers bodies that are not JSON or lack code or message, including the "No
                // connection" marker.
                Toast.makeText(SettingsActivity.this, "Non \u00e8 stato possibile salvare le impostazioni", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
