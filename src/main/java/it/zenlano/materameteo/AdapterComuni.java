/*
 * Shows Comuni entries as rows, marks the one saved as the user's city, and lets a tap change that
 * choice. getView reads "user_city" from the default SharedPreferences, falling back to "matera".
 * A row tap writes the new name there. When the "isLogged" flag is set, the tap also starts an
 * AsyncTaskComuneSet to report the choice to the server, and then it relaunches MainActivity. The
 * background task sends a GET with shared-key and session-token headers, and onPostExecute turns
 * the JSON reply into a toast.
 */
package it.zenlano.materameteo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapterComuni extends ArrayAdapter<Comuni> {

    ArrayList<Comuni> comuni;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    ViewHolder holder = null;

    Context context;

    public AdapterComuni(Context context, ArrayList<Comuni> data) {
        super(context, R.layout.activity_comuni_list, data);
        this.context = context;
        this.comuni = data;
    }

    /**
     * The count comes from the list kept here, which is the same list handed to the ArrayAdapter
     * superclass.
     */
    public int getCount() {
        return comuni.size();
    }

    public View getView(final int position, View view, ViewGroup viewGroup) {

        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String user_city = preferences.getString("user_city", "matera");

        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row;

        // Every call inflates a fresh row and ignores the recycled view, so the highlight colours
        // never carry over to another town's row.
        row = mInflater.inflate(R.layout.activity_comuni_list, viewGroup, false);
        row.setTag(holder);

        final TextView town_name = row.findViewById(R.id.textComuniTitle);
        town_name.setText(comuni.get(position).getTitle());

        // Highlight the city currently selected by the user
        if (comuni.get(position).getName().equalsIgnoreCase(user_city)) {
            // The match is case-insensitive, so a name "Matera" matches the default "matera".
            town_name.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
            town_name.setTextColor(context.getResources().getColor(R.color.colorLight));
        }

        town_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The user id and token default to "0" and are read at tap time, so a login that
                // happens after the list was drawn is still picked up.
                String user_id = preferences.getString("user_id", "0");
                String session_token = preferences.getString("token", "0");
                boolean logged = preferences.getBoolean("isLogged", false);

                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so MainActivity, started below, already sees the new city.
                editor = preferences.edit();
                editor.putString("user_city", comuni.get(position).getName());
                editor.apply();

                // Only logged-in users sync the choice to the server; the local preference is
                // changed either way.
                if (logged)
                    new AsyncTaskComuneSet(session_token, comuni.get(position).getName(), user_id).execute();

                // MainActivity starts right away without waiting for the server task, whose result
                // shows later as a toast.
                Intent myIntent = new Intent(context, MainActivity.class);
                context.startActivity(myIntent);
            }
        });
        return row;
    }

    static class ViewHolder {

        TextView txtTitle;
    }

    /**
     * Runs the server update off the main thread. doInBackground returns the raw body, and
     * onPostExecute interprets it on the main thread.
     */
    private class AsyncTaskComuneSet extends AsyncTask<String, String, String> {

        private String session_token = null;
        private String user;
        private String citta;
        private StringBuilder answer;

        public AsyncTaskComuneSet(String session_token, String citta, String user) {
            this.session_token = session_token;
            this.user = user;
            this.citta = citta;
        }

        protected String doInBackground(String... urls) {

            // For city "matera" and user "42", the request path is server_url +
            // "/setcomune/matera/42". The varargs passed to execute() are not used.
            String comuneSetAPI = context.getString(R.string.server_url) + "/setcomune/" + citta + "/" + user;

            HttpURLConnection urlConnection = null;
            URL urlToRequest = null;
            int statusCode = 0;
            String responseFeed = "";

            try {
                urlToRequest = new URL(comuneSetAPI);

                try {
                    urlConnection = (HttpURLConnection) urlToRequest.openConnection();
                    // Connecting and reading each time out after 5000 ms.
                    urlConnection.setReadTimeout(5000);
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    urlConnection.setRequestProperty("MateraMeteo-Shared-Key", context.getString(R.string.shared_key));
                    urlConnection.setRequestProperty("MateraMeteo-User-Token", session_token);
                    urlConnection.connect();

                } catch (Exception e) {
                    Log.e("TASK REPORT SET", "URL EXEPTION");
                    e.printStackTrace();
                }

                // answer is created only after a status code is read, so onPostExecute can tell
                // whether the request got that far.
                statusCode = urlConnection.getResponseCode();
                answer = new StringBuilder();
                // The body is read only for HTTP 200, and its lines are joined without separators.
                // Any other status yields "No connection".
                if (statusCode == HttpURLConnection.HTTP_OK) {

                    InputStream responseStream = urlConnection.getInputStream();

                    if (null != responseStream) {
                        BufferedReader rd = new BufferedReader(new InputStreamReader(responseStream));
                        String line = "";
                        try {
                            while ((line = rd.readLine()) != null) {
                                answer.append(line);
                            }
                            responseFeed = answer.toString();
                            responseStream.close();

                        } catch (Exception e) {
                            Log.d("readJSONFeed", e.getLocalizedMessage());
                        }
                        urlConnection.disconnect();
                    } else {
                        responseFeed = "No connection";
                    }

                } else {
                    urlConnection.disconnect();
                    responseFeed = "No connection";
                }

            } catch (Exception e) {
                Log.d("TASK TASK REPORT SET", "ERRORE CONNESSIONE");
                e.printStackTrace();
            }

            // The result is an empty string when the request failed before a status code was read.
            return responseFeed;
        }

        protected void onPostExecute(String feed) {

            try {
                // A null answer means no response was received, so no toast is shown.
                if (answer != null) {

                    // The reply must be a JSON object with "code" and "message". A non-JSON feed
                    // such as "No connection", or a missing key, throws JSONException, which is
                    // caught with no toast.
                    JSONObject obj = new JSONObject(feed);
                    String code = obj.getString("code");
                    String message = obj.getString("message");

                    Log.e("COMUNE", feed);

                    // The code is compared as text, so only "200" counts as success; any other
                    // code puts the server's message in the error toast.
                    if (code.equalsIgnoreCase("200")) {


                        Toast.makeText(context, "Comune predefinito aggiornato", Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(context, "Errore nell'aggiornamento del comune predefinito. " + message, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (JSONException e) {
            }

        }
    }
}
