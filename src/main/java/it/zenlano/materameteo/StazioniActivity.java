/*
 * Shows a list of weather stations loaded in the background, with a translucent progress overlay
 * while loading. onCreate reads the stored token, fetches and stores one from Firebase Instance ID
 * when it is empty, logs an analytics event, fades the overlay in and starts AsyncTaskStazioni
 * with this activity as its listener. onCompleted turns each received map into a WeatherStation,
 * binds them to the RecyclerView and fades the overlay out. onCancelled shows the error text and
 * moves to MainActivity.
 */
package it.zenlano.materameteo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.HashMap;

public class StazioniActivity extends AppCompatActivity implements OnTaskCompleted {

    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    String token;
    private FirebaseAnalytics mFirebaseAnalytics;
    FrameLayout progressBarHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stazioni);
        setTitle("Stazioni Meteo");
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        token = preferences.getString("token","");
        // Only an empty stored token starts the fetch. The request started below still gets the
        // current value, because the success listener fires later and only affects later launches.
        if (token!=null && token.equalsIgnoreCase("")) {
            FirebaseApp.initializeApp(this);
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            token = instanceIdResult.getToken();
                            preferences.edit().putString("token",token).apply();
                        }
                    });
        }

        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "StazioniActivity");
        this.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // The activity is passed both as context and as the listener that receives onCompleted or
        // onCancelled.
        AsyncTaskStazioni stazioni = new AsyncTaskStazioni(this, this, token, "");
        progressBarHolder = findViewById(R.id.progressBarHolder);
        // The overlay starts visible but transparent and fades to 0.9. setListener(null) clears
        // any end listener left on the shared animator by an earlier fade-out, which would
        // otherwise hide the overlay when this fade-in ends.
        progressBarHolder.setAlpha(0f);
        progressBarHolder.setVisibility(View.VISIBLE);
        progressBarHolder.animate().alpha(0.9f).setListener(null);
        stazioni.execute();
    }

    @Override
    public void onCompleted(ArrayList<HashMap<String, String>> listdata, String task) {

        // Each map becomes one WeatherStation in list order; a key missing from a map leaves that
        // field null.
        final ArrayList<WeatherStation> stazioni = new ArrayList<WeatherStation>();
        for (int i=0; i<listdata.size(); i++) {
            String id = listdata.get(i).get("id");
            String title = listdata.get(i).get("title");
            String date = listdata.get(i).get("date");
            String time = listdata.get(i).get("time");
            String temp = listdata.get(i).get("temp");
            String temp_color = listdata.get(i).get("temp_color");
            String stato = listdata.get(i).get("stato");
            String stato_text = listdata.get(i).get("stato_text");
            stazioni.add(new WeatherStation(id,title,date,time,temp,temp_color,stato,stato_text));
        }

        AdapterWeatherStation adapter = new AdapterWeatherStation(this, stazioni);
        final RecyclerView listStazioni = findViewById(R.id.listStazioni);
        listStazioni.setAdapter(adapter);

        progressBarHolder = findViewById(R.id.progressBarHolder);
        // Starting at 0.9 keeps the fade-out consistent even if the fade-in is still running.
        // Setting GONE at the end stops the overlay from drawing or taking up layout space.
        progressBarHolder.setAlpha(0.9f);
        progressBarHolder.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressBarHolder.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onCancelled(String error) {
        // On failure the error text is shown and the user is sent to MainActivity, leaving no
        // blocked screen behind.
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }


}
