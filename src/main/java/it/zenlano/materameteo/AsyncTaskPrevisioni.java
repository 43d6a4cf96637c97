/*
 * Fetches weather data for one city and one kind of forecast, and delivers it as a list of string
 * maps. doInBackground GETs the previsioni endpoint built from citta and prev, sending the
 * shared-key and user-token headers. onPostExecute picks a branch by prev, ignoring case:
 * "instagram" and "current" each give one map, "12hour" gives one map per array entry, and "5day"
 * gives one map per day. prev is passed back to the listener so that one listener can tell the
 * kinds apart. Any other prev value still needs a "data" object but yields an empty list.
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

public class AsyncTaskPrevisioni extends AsyncTask<String, String, String> {
	
	// Property declaration
	private OnTaskCompleted listener = null;
	private StringBuilder answer; 
	private String session_token = null;
	private Activity parentActivity = null;
	/**
	 * Chooses both the last URL segment and the parsing branch, and it is read with
	 * equalsIgnoreCase in onPostExecute, so it must not be null.
	 */
	private String prev;
	private String citta;
	
	public AsyncTaskPrevisioni(OnTaskCompleted listener, Activity parentActivity, String session_token, String citta, String prev) {
		this.listener = listener;
		this.parentActivity = parentActivity;
		this.session_token = session_token;
		this.prev = prev;
		this.citta = citta;
	}
	
	
	@Override
	protected String doInBackground(String... params) {  
		String temp = "";
		
        // citta and prev are appended without encoding, so they must already be valid path
        // segments.
        String httpUrl = this.parentActivity.getString(R.string.server_url)+"/previsioni/"+this.citta+"/"+this.prev;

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
	        	Log.e("TASK PREVISIONI", "URL EXEPTION");
	            e.printStackTrace();
	        }
	        // An exception from here on is caught by the outer handler; temp stays "" and answer
	        // may stay null.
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
	            // "No connection" cannot be parsed as JSON, so the listener receives an empty list
	            // tagged with prev.
	            temp = "No connection";
	        }
		} catch (Exception e) {
        	Log.d("TASK PREVISIONI", "ERRORE CONNESSIONE");
         	e.printStackTrace();
		}
        return temp;
	}		
	
	@Override
	protected void onPostExecute(String result) {
		ArrayList<HashMap<String, String>> output = null;
		try {
			// A null answer means no status code was read, and the listener then receives null
			// output.
			if(this.answer!=null) {
			    output = new ArrayList<HashMap<String, String>>();
			    
			    JSONObject jObject = new JSONObject(result);
			    String code = jObject.getString("code");
			    String message = jObject.getString("message");
			    
			    // Every branch reads "data" as an object; for "12hour" and "5day" the entries sit
			    // inside it under a key equal to prev.
			    JSONObject jObjData = jObject.getJSONObject("data");
			    if(this.prev.equalsIgnoreCase("instagram")) {
			    	String titolo = jObjData.getString("titolo");
			    	String testo = jObjData.getString("testo");
			    	String data = jObjData.getString("data");
			    	
			    	HashMap<String, String> item = new HashMap<String, String>();
			    	item.put("title", titolo);
			    	item.put("text", testo);
			    	// The "data" field is exposed as "update", while "titolo" and "testo" become
			    	// "title" and "text".
			    	item.put("update", data);
			    	output.add(item);
			    	
				} else if(this.prev.equalsIgnoreCase("current")) {
					JSONObject jData = jObjData.getJSONObject("current");
			      	
		          	String icon = jData.getString("prev_pngIcon");
		          	String temp = jData.getString("temp_c");
		          	// "view_hum" is stored as "hum", and "prev_pngIcon" is stored as "icon".
		          	String hum = jData.getString("view_hum");
		          	String title = jData.getString("header");
					
					HashMap<String, String> item = new HashMap<String, String>();
			      	item.put("icon", icon);
			      	item.put("temp", temp);
			      	item.put("hum", hum);
			      	item.put("header", title);
			      	output.add(item);
			    	
			    } else if(this.prev.equalsIgnoreCase("12hour")) {
		    		JSONArray jObjData2 = jObjData.getJSONArray("12hour");
		    		for(int i=0; i<jObjData2.length(); i++) {
			          	JSONObject jData = jObjData2.getJSONObject(i);
			          	String time = jData.getString("view_time");
			          	String icon = jData.getString("prev_pngIcon");
			          	// A degree sign is appended here but not in the "current" branch; for
			          	// example, temp_c "21" becomes "21°".
			          	String temp = jData.getString("temp_c")+"°";
			          	String color = jData.getString("colorTemp");
			          	String text = jData.getString("prev_text");
			          	String prec = jData.getString("prec_prob");
						
						HashMap<String, String> item = new HashMap<String, String>();
				      	item.put("time", time);
				      	item.put("icon", icon);
				      	item.put("temp", temp);
				      	item.put("color", color);
				      	item.put("text", text);
				      	item.put("prec", prec);
				      	output.add(item);
			    	}
			    } else if(this.prev.equalsIgnoreCase("5day")) {
		    		// Unlike "12hour", the days arrive as an object, not an array, so they are
		    		// looked up by key in the loop below.
		    		JSONObject jObjData2 = jObjData.getJSONObject("5day");
		    		
		    		// Days are keyed by their index as a string: "0", "1", ...
		    		for(int i=0; i<jObjData2.length(); i++) {
		    			// Lookup by index relies on the keys running from "0" to length-1; with
		    			// keys "0" and "2", getJSONObject("1") throws and only the first day is
		    			// kept.
		    			JSONObject jData = jObjData2.getJSONObject(String.valueOf(i));
		    			
		    			// The day name and the date are joined with a comma and a space into the
		    			// single "date" entry.
		    			String title = jData.getString("view_day")+", "+jData.getString("view_date");
		      			String max_temp = jData.getString("max_temp_c");
		      			String min_temp = jData.getString("min_temp_c");
		      			String max_realfeel = jData.getString("max_real_feel_c");
		      			String min_realfeel = jData.getString("min_real_feel_c");
		      			String sunhours = jData.getString("sun_hour");
		      			String sunrise = jData.getString("view_sun_rise");
		      			String sunset = jData.getString("view_sun_set");
		      			String moonrise = jData.getString("view_moon_rise");
		      			String moonset = jData.getString("view_moon_set");
		      			
		      			// Prevision for daytime
		      			JSONObject jDay = jData.getJSONObject("day");
		      			// Any missing field in "day" or "night" throws and ends parsing, keeping
		      			// only the days already added.
		      			String day_icon = jDay.getString("prev_pngIcon");
		      			String day_text = jDay.getString("prev_text");
		      			String day_cloud = jDay.getString("cloud_cover");
		      			String day_gusts = jDay.getString("wind_gust");
		      			String day_wind = jDay.getString("wind_dir");
		      			String day_rain = jDay.getString("prec_value");
		      			String day_probprec = jDay.getString("prec_prob");
		      			
		      			// Prevision for nightime
		      			JSONObject jNight = jData.getJSONObject("night");
		      			String night_icon = jNight.getString("prev_pngIcon");
		      			String night_text = jNight.getString("prev_text");
		      			String night_cloud = jNight.getString("cloud_cover");
		      			String night_gusts = jNight.getString("wind_gust");
		      			String night_wind = jNight.getString("wind_dir");
		      			String night_rain = jNight.getString("prec_value");
		      			String night_probprec = jNight.getString("prec_prob");
		      			
		      			
		    			// Each day becomes one flat map, with day and night values kept apart by a
		    			// suffix; for example, prev_text under "night" becomes "textNight".
		    			HashMap<String, String> item = new HashMap<String, String>();
				      	item.put("date", title);
				      	item.put("tempMax", max_temp);
				      	item.put("tempMin", min_temp);
				      	item.put("feelMax", max_realfeel);
				      	item.put("feelMin", min_realfeel);
				      	item.put("sunHour", sunhours);
				      	item.put("sunRise", sunrise);
				      	item.put("sunSet", sunset);
				      	item.put("moonRise", moonrise);
				      	item.put("moonSet", moonset);
				      	item.put("iconDay", day_icon);
				      	item.put("textDay", day_text);
				      	item.put("cloudDay", day_cloud);
				      	item.put("windGustsDay", day_gusts);
				      	item.put("windDirDay", day_wind);
				      	item.put("rainDay", day_rain);
				      	item.put("rainProbDay", day_probprec);
				      	item.put("iconNight", night_icon);
				      	item.put("textNight", night_text);
				      	item.put("cloudNight", night_cloud);
				      	item.put("windGustsNight", night_gusts);
				      	item.put("windDirNight", night_wind);
				      	item.put("rainNight", night_rain);
				      	item.put("rainProbNight", night_probprec);
				      	output.add(item);
		      		}
	    		}
			}
		} catch(JSONException e) {
		}
		
		// Callers must expect null, empty or partly filled output, and they use the prev tag to
		// know which of the four map shapes they received.
		if (this.listener != null)
			this.listener.onCompleted(output, this.prev);
        else
        	this.listener.onCancelled("ERRORE DI RETE");
			// interfaccia per richiamare funzione onCompleted() nella Main Activity quando ha finito di ricevere i dati
			// ovvero quando questo metodo termina
		
		super.onPostExecute(result);
	}
}
