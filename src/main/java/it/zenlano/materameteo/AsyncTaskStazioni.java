/*
 * Fetches station weather from the server and turns the JSON reply into a list of string maps for
 * a listener. doInBackground sends a GET to the stazioni path with the shared key and session
 * token headers, and returns the raw body, "No connection" or an empty string. onPostExecute, on
 * the UI thread, picks one of two reply layouts by the stazione value. An empty value means a list
 * of all stations with a short summary each; any other value means one station's full readings
 * merged into a single map. The listener gets the list with stazione as the task name, or an error
 * text through onCancelled.
 */
package it.zenlano.materameteo;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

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

public class AsyncTaskStazioni extends AsyncTask<String, String, String>
{
    /**
     * Holds the body lines read in doInBackground; its text is also the value returned as the task
     * result.
     */
    private StringBuilder answer;
    private OnTaskCompleted listener = null;
    private String session_token = null;
    private Activity parentActivity;
    /**
     * Empty selects the all-stations reply; any other value is appended as the last path segment
     * and selects a single station.
     */
    private String stazione;

    public AsyncTaskStazioni(OnTaskCompleted listener, Activity activity, String token, String stazione)
    {
        this.listener = listener;
        this.parentActivity = activity;
        this.session_token = token;
        this.stazione = stazione;
    }

    @Override
    protected String doInBackground(String... arg0)
    {
        // Example: stazione "" gives the server URL followed by /stazioni/, and stazione "abc"
        // gives the server URL followed by /stazioni/abc.
        String url_content = parentActivity.getString(R.string.server_url) + "/stazioni/" + stazione ;

        URL urlToRequest;
        String jsonOutput = "";

        try
        {
            urlToRequest = new URL(url_content);
            HttpURLConnection httpURLConnection = null;

            try
            {
                httpURLConnection = (HttpURLConnection) urlToRequest.openConnection();
                httpURLConnection.setReadTimeout(5000);
                httpURLConnection.setConnectTimeout(5000);
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setDoInput(true);
                httpURLConnection.setRequestProperty("MateraMeteo-Shared-Key",   parentActivity.getString(R.string.shared_key));
                httpURLConnection.setRequestProperty("MateraMeteo-User-Token", session_token);
                httpURLConnection.connect();
            }
            catch (Exception e)
            {
                Log.e("TASK STAZIONI", "URL EXEPTION");
                e.printStackTrace();
            }
            // If setup above threw, the connection can still be null; this call then fails into
            // the outer catch and the result stays empty.
            int responseCode = httpURLConnection.getResponseCode();
            this.answer = new StringBuilder();
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                InputStream is = httpURLConnection.getInputStream();
                if (is != null)
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    try
                    {
                        String line;
                        while ((line = reader.readLine()) != null)
                        {
                            answer.append(line);
                        }
                        // Set only after the whole body has been read; a read error leaves the
                        // result as the empty string.
                        jsonOutput = answer.toString();
                        is.close();
                    }
                    catch (Exception exception)
                    {
                        Log.d("readJSONFeed", exception.getLocalizedMessage());
                    }
                    httpURLConnection.disconnect();
                }
                else
                {
                    jsonOutput = "No connection";
                }
            }
            else
            {
                httpURLConnection.disconnect();
                jsonOutput = "No connection";
            }
        }
        catch (Exception e)
        {
            // A failure before or during the request leaves jsonOutput empty, which onPostExecute
            // handles the same way as "No connection".
            Log.d("TASK STAZIONI", "ERRORE CONNESSIONE");
            e.printStackTrace();
        }

        return jsonOutput;

    }

    @Override
    protected void onPostExecute(String result)
    {
        // Both failure texts from doInBackground go to onCancelled, so the parsing below runs only
        // on a body that was read to the end.
        if(!result.equalsIgnoreCase("No connection") && !result.equalsIgnoreCase(""))
        {
            String code;

            ArrayList<HashMap<String, String>> hashMapStazioni = null;
            try
            {
                // Created before parsing, so on malformed JSON the listener receives an empty or
                // partly filled list, never null.
                hashMapStazioni = new ArrayList<>();
                JSONObject jsonResponse = new JSONObject(result);

                code = jsonResponse.getString("code");
                String message = jsonResponse.getString("message");

                // The body carries its own status. For any code other than "200", the server's
                // message goes to onCancelled, and onCompleted below is still called afterwards
                // with an empty list.
                if (!code.equalsIgnoreCase("200"))
                {
                    listener.onCancelled("Si è verificato un errore! " + message);
                }
                else
                {
                    if(stazione.equalsIgnoreCase(""))
                    {
                        // Each element of the data array becomes one map; the station name is
                        // stored under the key id and color_temp under temp_color.
                        JSONArray jsonMainNode = jsonResponse.getJSONArray("data");

                        // A missing field in any element throws and ends the loop, so stations
                        // already read stay in the list and later ones are dropped.
                        for (int i = 0; i < jsonMainNode.length(); i++) {
                            JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);
                            String name = jsonChildNode.getString("name");
                            String title = jsonChildNode.getString("title");
                            String view_time = jsonChildNode.getString("time");
                            String view_date = jsonChildNode.getString("date");
                            String temp = jsonChildNode.getString("temp");
                            String color_temp = jsonChildNode.getString("color_temp");
                            String stato = jsonChildNode.getString("stato");
                            String stato_text = jsonChildNode.getString("stato_text");

                            HashMap<String, String> hashMapData = new HashMap<>();
                            hashMapData.put("id", name);
                            hashMapData.put("title", title);
                            hashMapData.put("time", view_time);
                            hashMapData.put("date", view_date);
                            hashMapData.put("temp", temp);
                            hashMapData.put("temp_color", color_temp);
                            hashMapData.put("stato", stato);
                            hashMapData.put("stato_text", stato_text);
                            hashMapStazioni.add(hashMapData);
                        }
                    }
                    else
                    {
                        // For one station, data holds an object with a nested data object for the
                        // values and an info object for the labels, and both are flattened into
                        // one map.
                        JSONObject jsonChildNode = jsonResponse.getJSONObject("data");
                        JSONObject data = jsonChildNode.getJSONObject("data");
                        JSONObject info = jsonChildNode.getJSONObject("info");

                        HashMap<String,String> hashMapData = new HashMap<>();

                        // The label field is stored under title, and titolo under label.
                        String info_title = info.getString("label");
                        String info_label = info.getString("titolo");
                        String info_name = info.getString("name");

                        String view_time = data.getString("view_time");
                        String view_date = data.getString("view_date");

                        String view_stato = data.getString("stato");

                        hashMapData.put("title", info_title);
                        hashMapData.put("label", info_label);
                        hashMapData.put("name", info_name);

                        hashMapData.put("time", view_time);
                        hashMapData.put("date", view_date);

                        hashMapData.put("stato", view_stato);

                        String temp = data.getString("temp");
                        // Read from the colr_temp field and stored under temp_color, the same key
                        // the list reply uses.
                        String color_temp = data.getString("colr_temp");
                        String temp_max = data.getString("temp_max");
                        String temp_min = data.getString("temp_min");

                        hashMapData.put("temp", temp);
                        hashMapData.put("temp_color", color_temp);
                        hashMapData.put("temp_max", temp_max);
                        hashMapData.put("temp_min", temp_min);

                        String hum = data.getString("hum");
                        String hum_max = data.getString("hum_max");
                        String hum_min = data.getString("hum_min");

                        hashMapData.put("hum", hum);
                        hashMapData.put("hum_max", hum_max);
                        hashMapData.put("hum_min", hum_min);

                        // Wind direction and gusts come from view_dir and view_gusts and are
                        // stored under wind_dir and wind_gusts.
                        String view_dir = data.getString("view_dir");
                        String view_gusts = data.getString("view_gusts");

                        hashMapData.put("wind_dir", view_dir);
                        hashMapData.put("wind_gusts", view_gusts);

                        String press = data.getString("press");

                        hashMapData.put("press", press);

                        String rain_day = data.getString("rain_day");
                        String rain_yesterday = data.getString("rain_yesterday");
                        String rain_month = data.getString("rain_month");
                        String rain_year = data.getString("rain_year");

                        hashMapData.put("rain_day", rain_day);
                        hashMapData.put("rain_yesterday", rain_yesterday);
                        hashMapData.put("rain_month", rain_month);
                        hashMapData.put("rain_year", rain_year);

                        String dewpoint = data.getString("dewpoint");
                        String humidex = data.getString("humidex");

                        hashMapData.put("dewpoint", dewpoint);
                        hashMapData.put("humidex", humidex);

                        // The map is added only after every field was read, so one missing field
                        // leaves the list empty.
                        hashMapStazioni.add(hashMapData);

                    }
                }
            }
            catch (JSONException e)
            {
                Log.e("TASK STAZIONI", e.toString());
                e.printStackTrace();
            }

            // Reached after a parse error too, and after the non-200 branch above; passing
            // stazione lets the caller tell a single station from the full list.
            listener.onCompleted(hashMapStazioni, stazione);

        }
        else
        {
            listener.onCancelled("Si è verificato un errore!");
        }
    }
}
