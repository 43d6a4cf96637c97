/*
 * Fetches blog content from the server on a background thread, then turns the JSON reply into a
 * list of string maps on the UI thread. That list goes to the listener together with the article
 * argument. doInBackground builds the URL from article and sends a GET with the shared-key and
 * user-token headers. It stores the raw body in answer and also returns it; onPostExecute uses
 * answer only to learn whether a response code was read. The shape of the parsed list depends on
 * article: an empty value gives the post list, "news" gives news entries, and any other value
 * gives one full post.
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

public class AsyncTaskBlog extends AsyncTask<String, String, String> {
	
	// Property declaration
	private OnTaskCompleted listener = null;
	/**
	 * Assigned only in doInBackground, right after the response code is read, so a null here tells
	 * onPostExecute the request never got that far.
	 */
	private StringBuilder answer; 
	private String session_token = null;
	private Activity parentActivity = null;
	private String article;
	
	public AsyncTaskBlog(OnTaskCompleted listener, Activity parentActivity, String session_token, String article) {
		this.listener = listener;
		this.parentActivity = parentActivity;
		this.session_token = session_token;
		this.article = article;
	}
	
	
	@Override
	protected String doInBackground(String... params) {  
		String temp = "";
		
        // The article is appended without encoding; with an empty article the path ends in
        // "/blog/", which the parser treats as the post list.
        String httpUrl = this.parentActivity.getString(R.string.server_url)+"/blog/"+this.article;

        
        URL url;
		try {
			url = new URL(httpUrl);
			HttpURLConnection conn = null;
	        try {
	        	conn = (HttpURLConnection) url.openConnection();
		        conn.setReadTimeout(5000);
		        conn.setConnectTimeout(5000);
		        conn.setRequestMethod("GET");
		        conn.setDoInput(true);
		        conn.setRequestProperty("MateraMeteo-Shared-Key", this.parentActivity.getString(R.string.shared_key));
		        conn.setRequestProperty("MateraMeteo-User-Token", this.session_token);
		        conn.connect();
	        } catch (Exception e) {
	        	Log.e("TASK BLOG", "URL EXEPTION");
	            e.printStackTrace();
	        }
	        // Any exception from here to the end of the outer try is caught by the outer handler,
	        // and temp stays the empty string.
	        int response = conn.getResponseCode();
	        this.answer = new StringBuilder();

	        if (response == HttpURLConnection.HTTP_OK) {
	            InputStream is = conn.getInputStream();
	            if(is != null) {
	            	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	                String line = "";
	                try {
	                    // Lines are joined with no separator, so line breaks in the body are
	                    // dropped before JSON parsing.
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
	            // A non-200 status returns "No connection", which is not JSON, so onPostExecute
	            // ends up handing the listener an empty list rather than null.
	            temp = "No connection";
	        }
		} catch (Exception e) {
        	Log.d("TASK BLOG", "ERRORE CONNESSIONE");
         	e.printStackTrace();
		}
        return temp;
	}		
	
	@Override
	protected void onPostExecute(String result) {
		ArrayList<HashMap<String, String>> output = null;
		try {
			// answer is null only when the request failed before a status code was read, and in
			// that case the listener receives null as output.
			if(this.answer!=null) {
				output = new ArrayList<HashMap<String, String>>();
				
				JSONObject jObject = new JSONObject(result);
				// getString throws if "code" or "message" is missing, which ends parsing with an
				// empty list even when "data" is present.
				String code = jObject.getString("code");
				String message = jObject.getString("message");
				
				// Example: an empty article reads "data" as an array of summaries, "news" reads it
				// as an array of id, title and visible, and "42" reads "data" as one object,
				// giving a list of exactly one map.
				if(article.equalsIgnoreCase("")) {
					JSONArray jObjData = jObject.getJSONArray("data");
					for(int i=0; i<jObjData.length(); i++) {
			          	JSONObject jData = jObjData.getJSONObject(i);
			          	String id = jData.getString("id");
			          	String title = jData.getString("titolo");
			          	String img = jData.getString("image");
			          	String data = jData.getString("data");
			          	String categoria = jData.getString("categoria");
			          	
			          	HashMap<String, String> item = new HashMap<String, String>();
			          	item.put("id", id);
			          	item.put("title", title);
			          	item.put("image", img);
			          	item.put("data", data);
			          	// Keys are renamed for callers: "titolo" becomes "title" and "categoria"
			          	// becomes "category", while "data" keeps its name.
			          	item.put("category", categoria);
			          	output.add(item);
					}
					
				} else if(article.equalsIgnoreCase("news")) {
					JSONArray jObjData = jObject.getJSONArray("data");
					for(int i=0; i<jObjData.length(); i++) {
			          	JSONObject jData = jObjData.getJSONObject(i);
			          	String id = jData.getString("id");
			          	String title = jData.getString("titolo");
			          	String visible = jData.getString("visible");
			          	
			          	HashMap<String, String> item = new HashMap<String, String>();
			          	item.put("id", id);
			          	item.put("title", title);
			          	item.put("visible", visible);
			          	output.add(item);
					}
				} else {
					JSONObject jData = jObject.getJSONObject("data");
		          	String id = jData.getString("id");
		          	String title = jData.getString("titolo");
		          	String name = jData.getString("name");
		          	String img = jData.getString("image");
		          	String data = jData.getString("data");
		          	String categoria = jData.getString("categoria");
		          	String autore = jData.getString("autore");
		          	String testo = jData.getString("contenuto");
						
		          	HashMap<String, String> item = new HashMap<String, String>();
		          	item.put("id", id);
		          	item.put("title", title);
		          	item.put("name", name);
		          	item.put("image", img);
		          	item.put("data", data);
		          	item.put("category", categoria);
		          	item.put("user", autore);
		          	item.put("text", testo);
		          	output.add(item);
				}
			}
		} catch(JSONException e) {
		}
		
		// The list passed on holds whatever was added before any JSONException, so callers must
		// cope with null, empty or partly filled output.
		if (this.listener != null)
			this.listener.onCompleted(output, article);
        else
        	this.listener.onCancelled("ERRORE DI RETE");
			// interfaccia per richiamare funzione onCompleted() nella Main Activity quando ha finito di ricevere i dati
			// ovvero quando questo metodo termina
		
		super.onPostExecute(result);
	}
}
