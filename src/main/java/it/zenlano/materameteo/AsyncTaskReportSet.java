/*
 * Sends one report to the server as a GET request whose path carries the prev, citta, user and
 * image values, then hands the server's code and message to a listener. doInBackground builds the
 * URL and sends the shared key and session token as headers. It returns the body text, "No
 * connection" when the status is not 200, or an empty string on failure, and leaves the body in
 * the answer field. onPostExecute then runs on the UI thread, parses that text and reports under a
 * task name chosen by whether an image was given.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a completed report to the server through "<server_url>/setSegnalazione".
 */
class AsyncTaskReportSet extends AsyncTask<String, String, String>
{
    /**
     * Created by doInBackground only once a response code has been read, then filled with the body
     * lines; onPostExecute parses only when it is set.
     */
    private StringBuilder answer;
    private OnTaskCompleted listener = null;
    private String session_token = null;
    private Activity parentActivity;
    private String prev;
    private String citta;
    private String user;
    private String image;

    /**
     * All values are kept as given and later joined into the URL path as-is; image must not be
     * null, since onPostExecute compares it.
     */
    public AsyncTaskReportSet(OnTaskCompleted listener, Activity activity, String token, String citta, String user, String prev, String image)
    {
        this.listener = listener;
        this.parentActivity = activity;
        this.session_token = token;
        this.prev = prev;
        this.user = user;
        this.citta = citta;
        this.image = image;
    }

    @Override
    protected String doInBackground(String... arg0)
    {
        // Example: with prev "p", citta "matera", user "u" and image "", the path ends in
        // /setSegnalazione/p/matera/u/ with an empty last segment.
        String url_content = parentActivity.getString(R.string.server_url) + "/setSegnalazione/" + prev +  "/" + citta + "/" + user + "/" + image ;
        Log.e("LOCATION", url_content);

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
                Log.e("TASK REPORT SET", "URL EXEPTION");
                e.printStackTrace();
            }
            // Reading the code sends the request. If setup above threw, the connection can still
            // be null, and this call then lands in the outer catch, leaving the result empty.
            int responseCode = httpURLConnection.getResponseCode();
            // Created only after a response code is read, so a null answer in onPostExecute means
            // no reply arrived at all.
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
                        // Lines are joined without their line breaks.
                        while ((line = reader.readLine()) != null)
                        {
                            answer.append(line);
                        }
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
                // The same marker text is used when no stream is returned, so any status other
                // than 200 reads like a missing connection.
                jsonOutput = "No connection";
            }
        }
        catch (Exception e)
        {
            Log.d("TASK TASK REPORT SET", "ERRORE CONNESSIONE");
            e.printStackTrace();
        }

        return jsonOutput;

    }

    @Override
    protected void onPostExecute(String result)
    {
        String code;
        String message;

        ArrayList<HashMap<String, String>> hashMapReport = null;

        try
        {
            // A non-200 reply still sets answer, and parsing "No connection" or an empty body then
            // throws, so the listener gets an empty list rather than null.
            if (this.answer != null)
            {
                hashMapReport = new ArrayList<>();
                JSONObject jsonResponse = new JSONObject(result);

                // getString throws when either key is missing; the catch below then leaves the
                // list empty.
                code = jsonResponse.getString("code");
                message = jsonResponse.getString("message");

                HashMap<String,String> hashMapData = new HashMap<>();
                hashMapData.put("code", code);
                hashMapData.put("message", message);

                hashMapReport.add(hashMapData);
            }
        }
        catch (JSONException e)
        {

        }

        if(listener != null)
        {
            // The task name tells the listener which request finished: setReport for an empty
            // image, setReportImage otherwise.
            if(image.equalsIgnoreCase(""))
                listener.onCompleted(hashMapReport, "setReport");
            else
                listener.onCompleted(hashMapReport, "setReportImage");
        }
        else
        {
            listener.onCancelled("ERRORE DI RETE");
        }

        super.onPostExecute(result);

    }
}
