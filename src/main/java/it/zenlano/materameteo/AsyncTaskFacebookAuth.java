/*
 * Sends a Facebook-based login to the server and returns the matching user record. The Facebook
 * id, the city and the encoded first and last name go in the URL path, while the mail address goes
 * in a form-encoded POST body. The response is read into answer and returned. onPostExecute parses
 * the "data" object into a single map with id, user, nome, cognome and city, and passes it to the
 * listener with "" as the second argument.
 */
package it.zenlano.materameteo;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncTaskFacebookAuth extends AsyncTask<String, String, String> {
	
	// Property declaration
	private OnTaskCompleted listener = null;
	private StringBuilder answer; 
	private String session_token = null;
	private String mail = null;
	private String city = null;
	private String fb_id = null;
	private String nome = null;
	private String cognome = null;
	private Activity parentActivity = null;
	
	
	public AsyncTaskFacebookAuth(OnTaskCompleted listener, Activity parentActivity, String session_token, String mail, String city, String fb_id, String nome, String cognome) {
		this.listener = listener;
		this.parentActivity = parentActivity;
		this.session_token = session_token;
		this.mail = mail;
		this.city = city;
		this.fb_id = fb_id;
		this.nome = nome;
		this.cognome = cognome;
	}
	
	
	@Override
	protected String doInBackground(String... params) {  
		String temp = "";
		
        // The four values are joined into the path, the names encoded as path segments, so a null
        // value becomes the text "null".
        String httpUrl = this.parentActivity.getString(R.string.server_url)+"/facebookLogin/"+this.fb_id+"/"+this.city+"/"+Uri.encode(this.nome)+"/"+Uri.encode(this.cognome);

        URL url;
		try {
			url = new URL(httpUrl);
			HttpURLConnection conn = null;
	        try {
	        	conn = (HttpURLConnection) url.openConnection();
		        conn.setReadTimeout(5000);
		        conn.setConnectTimeout(5000);
		        conn.setRequestMethod("POST");
		        conn.setDoInput(true);
		        // Required so that getOutputStream below can be used to send the request body.
		        conn.setDoOutput(true);
		        conn.setRequestProperty("MateraMeteo-Shared-Key", this.parentActivity.getString(R.string.shared_key));
		        conn.setRequestProperty("MateraMeteo-User-Token", this.session_token);
		        conn.connect();
		        
		        // The body is written only after connect(), so the headers set above are already
		        // fixed.
		        OutputStream outputStream = conn.getOutputStream();
		        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
		        String data = "&user="+(this.mail != null ? URLEncoder.encode(this.mail, "UTF-8") : this.mail);
		        writer.write(data);
		        writer.flush();
		        // Closing the writer closes the connection's output stream, which finishes the
		        // request body before the response code is asked for.
		        writer.close();
		        
	        } catch (Exception e) {
	        	Log.e("TASK FACEBOOK LOGIN", "URL EXEPTION");
	            e.printStackTrace();
	        }
	        // Any failure from here is caught by the outer handler; answer stays null, so the
	        // listener gets null output.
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
	            // This string is not JSON, so a rejected login reaches the listener as an empty
	            // list.
	            temp = "No connection";
	        }
		} catch (Exception e) {
        	Log.d("TASK  FACEBOOK LOGIN", "ERRORE CONNESSIONE");
         	e.printStackTrace();
		}
        // Logged at error level for every outcome, including "" and "No connection".
        Log.e("RESULT", "ciao "+temp);
        return temp;
	}		
	
	@Override
	protected void onPostExecute(String result) {
		ArrayList<HashMap<String, String>> output = null;
		try {
			// Only a response whose "data" is an object yields a map, so a reply with "data" as an
			// array or null produces an empty list.
			if(this.answer!=null) {
				output = new ArrayList<HashMap<String, String>>();
				
				JSONObject jObject = new JSONObject(result);
				String code = jObject.getString("code");
				String message = jObject.getString("message");
				
				JSONObject jObjData = jObject.getJSONObject("data");
				String id = jObjData.getString("id");
				String user = jObjData.getString("user");
				String nome = jObjData.getString("nome");
				String cognome = jObjData.getString("cognome");
				// The server's "comune_id" is handed to callers under the key "city".
				String city_id = jObjData.getString("comune_id");
					
	          	HashMap<String, String> item = new HashMap<String, String>();
	          	item.put("id", id);
	          	item.put("user", user);
	          	item.put("nome", nome);
	          	item.put("cognome", cognome);
	          	item.put("city", city_id);
	          	output.add(item);
			}
		} catch(JSONException e) {
		}
		
		// A successful login gives a list with exactly one map, and a failed parse gives an empty
		// list.
		if (this.listener != null)
			this.listener.onCompleted(output, "");
        else
        	this.listener.onCancelled("ERRORE DI RETE");
			// interfaccia per richiamare funzione onCompleted() nella Main Activity quando ha finito di ricevere i dati
			// ovvero quando questo metodo termina
		
		super.onPostExecute(result);
	}
}
