/*
 * Loads the list of comuni from the server in the background and delivers it to the listener as
 * string maps. doInBackground POSTs to the comuni endpoint with the shared-key and user-token
 * headers and no body, and buffers the reply in answer. onPostExecute parses the "data" array into
 * one map per entry, holding id, name, title and altitude, and passes "" as the listener's second
 * argument.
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

public class AsyncTaskComuni extends AsyncTask<String, String, String> {
	
	// Property declaration
	private OnTaskCompleted listener = null;
	private StringBuilder answer; 
	private String session_token = null;
	private Activity parentActivity = null;
	
	
	public AsyncTaskComuni(OnTaskCompleted listener, Activity parentActivity, String session_token) {
		this.listener = listener;
		this.parentActivity = parentActivity;
		this.session_token = session_token;
	}
	
	
	@Override
	protected String doInBackground(String... params) {  
		String temp = "";
		
        String httpUrl = this.parentActivity.getString(R.string.server_url)+"/comuni";

        
        URL url;
		try {
			url = new URL(httpUrl);
			HttpURLConnection conn = null;
	        try {
	        	conn = (HttpURLConnection) url.openConnection();
		        conn.setReadTimeout(5000);
		        conn.setConnectTimeout(5000);
		        // POST is sent with no request body; doOutput is never enabled, so nothing is
		        // written.
		        conn.setRequestMethod("POST");
		        conn.setDoInput(true);
		        conn.setRequestProperty("MateraMeteo-Shared-Key", this.parentActivity.getString(R.string.shared_key));
		        conn.setRequestProperty("MateraMeteo-User-Token", this.session_token);
		        conn.connect();
	        } catch (Exception e) {
	        	Log.e("TASK COMUNI", "URL EXEPTION");
	            e.printStackTrace();
	        }
	        // Any failure from this point is caught by the outer handler, leaving temp as "" and
	        // answer possibly null.
	        int response = conn.getResponseCode();
	        this.answer = new StringBuilder();

	        if (response == HttpURLConnection.HTTP_OK) {
	            InputStream is = conn.getInputStream();
	            if(is != null) {
	            	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	                String line = "";
	                try {
	                    while ((line = reader.readLine()) != null)
	                        this.answer.append(line);
	                    temp = this.answer.toString();
	                    is.close();
	                }  catch(Exception e){
	                    Log.d("readJSONFeed", e.getLocalizedMessage());
	                }
	                conn.disconnect();
	            } else {
	                temp = "No connection";
	            }
	        } else {
	            conn.disconnect();
	            // "No connection" fails JSON parsing later, so the listener gets an empty list for
	            // a non-200 status.
	            temp = "No connection";
	        }
		} catch (Exception e) {
        	Log.d("TASK COMUNI", "ERRORE CONNESSIONE");
         	e.printStackTrace();
		}
        return temp;
	}		
	
	@Override
	protected void onPostExecute(String result) {
		ArrayList<HashMap<String, String>> output = null;
		try {
			// A null answer means no status code was read, and the listener then receives null.
			if(this.answer!=null) {
				output = new ArrayList<HashMap<String, String>>();
				
				JSONObject jObject = new JSONObject(result);
				String code = jObject.getString("code");
				String message = jObject.getString("message");
				
				JSONArray jObjData = jObject.getJSONArray("data");
				for(int i=0; i<jObjData.length(); i++) {
		          	JSONObject jData = jObjData.getJSONObject(i);
		          	// The server's "key" field is stored under "id", so callers look up the
		          	// identifier as "id".
		          	String id = jData.getString("key");
		          	String name = jData.getString("name");
		          	String title = jData.getString("title");
		          	String altitude = jData.getString("altitude");
					
		          	HashMap<String, String> item = new HashMap<String, String>();
		          	item.put("id", id);
		          	item.put("name", name);
		          	item.put("title", title);
		          	item.put("altitude", altitude);
		          	output.add(item);
				}
			}
		} catch(JSONException e) {
		}
		
		// The second listener argument is always "" here, so a shared listener cannot tell this
		// result apart by that argument alone.
		if (this.listener != null)
			this.listener.onCompleted(output, "");
        else
        	this.listener.onCancelled("ERRORE DI RETE");
			// interfaccia per richiamare funzione onCompleted() nella Main Activity quando ha finito di ricevere i dati
			// ovvero quando questo metodo termina
		
		super.onPostExecute(result);
	}
}
