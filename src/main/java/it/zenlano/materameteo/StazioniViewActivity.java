/*
 * Loads one weather station's readings and fills the screen with them. onCreate starts an
 * AsyncTaskStazioni for the station id taken from the intent and fades a loading overlay in. The
 * task answers through onCompleted, which writes each value into its TextView and fades the
 * overlay out. If it fails, it answers through onCancelled, which shows the error and returns to
 * MainActivity. The overlay view is shared by both steps, and its animator listener is set anew
 * before each fade.
 */
package it.zenlano.materameteo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the readings of the weather station chosen by the "id" intent extra. A fading overlay
 * covers the screen while it loads.
 */
public class StazioniViewActivity extends AppCompatActivity implements OnTaskCompleted {

    SharedPreferences preferences;
    String token;
    private FirebaseAnalytics mFirebaseAnalytics;
    FrameLayout progressBarHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stazioni_view);
        setTitle("Stazione Meteo");
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Empty string when no token is saved; it is handed to the task as it is.
        token = preferences.getString("token", "");

        // Used both in the analytics event and in the request; a missing extra gives null.
        String id = getIntent().getStringExtra("id");

        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "StazioniViewActivity | " + id);
        this.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        AsyncTaskStazioni stazione = new AsyncTaskStazioni(this, this, token, id);
        progressBarHolder = findViewById(R.id.progressBarHolder);
        // Sets the starting state before the fade, transparent but visible, so the animation runs
        // from 0 to 0.9.
        progressBarHolder.setAlpha(0f);
        progressBarHolder.setVisibility(View.VISIBLE);
        // animate() returns the view's own ViewPropertyAnimator, whose listener persists between
        // animations. Clearing it keeps the fade-out listener set in onCompleted from firing at
        // the end of a later fade-in and hiding the overlay.
        progressBarHolder.animate().alpha(0.9f).setListener(null);
        // Executed last, so the overlay is already fading in when the result is posted back on the
        // main thread.
        stazione.execute();
    }

    @Override
    public void onCompleted(ArrayList<HashMap<String, String>> listdata, String task) {
        // An error reply has already gone to onCancelled and arrives here empty.
        if (listdata.isEmpty()) {
            return;
        }
        // Only the first map is read.
        HashMap<String, String> data = listdata.get(0);

        ((TextView) findViewById(R.id.textStazioneTitle)).setText(data.get("title"));
        ((TextView) findViewById(R.id.textStazioneLabel)).setText(data.get("label"));
        ((TextView) findViewById(R.id.textStazioneUpdate)).setText("il " + data.get("date") + " alle " + data.get("time"));

        // Status "2" means the station is online
        TextView txtStato = findViewById(R.id.textStazioneStato);
        // Any other non-null status value falls through to Offline.
        if (data.get("stato").equalsIgnoreCase("2")) {
            txtStato.setText("Online");
            txtStato.setBackgroundColor(getResources().getColor(R.color.colorOnline));
        } else {
            txtStato.setText("Offline");
            txtStato.setBackgroundColor(getResources().getColor(R.color.colorOffline));
        }

        TextView txtTemp = findViewById(R.id.textStazioneTemp);
        txtTemp.setText(data.get("temp") + "°");
        // temp_color must be "#RRGGBB" or "#AARRGGBB" text, otherwise Color.parseColor throws
        // IllegalArgumentException.
        txtTemp.setTextColor(Color.parseColor(data.get("temp_color")));
        ((TextView) findViewById(R.id.textStazioneTempMaxMin)).setText("Max " + data.get("temp_max") + "° | Min " + data.get("temp_min") + "°");
        ((TextView) findViewById(R.id.textStazioneHum)).setText("Umidità " + data.get("hum") + "%");
        ((TextView) findViewById(R.id.textStazioneHumMaxMin)).setText("Max " + data.get("hum_max") + "% | Min " + data.get("hum_min") + "%");
        ((TextView) findViewById(R.id.textStazioneWind)).setText("Vento " + data.get("wind_dir") + " " + data.get("wind_gusts") + "km/h");
        ((TextView) findViewById(R.id.textStazionePress)).setText("Pressione " + data.get("press") + " hPa");
        ((TextView) findViewById(R.id.textStazioneRainDay)).setText("Pioggia oggi " + data.get("rain_day") + "mm");
        ((TextView) findViewById(R.id.textStazioneRainYesterday)).setText("Pioggia ieri " + data.get("rain_yesterday") + "mm");
        ((TextView) findViewById(R.id.textStazioneRainMonth)).setText("Pioggia del mese " + data.get("rain_month") + "mm");
        ((TextView) findViewById(R.id.textStazioneRainYear)).setText("Pioggia dell'anno " + data.get("rain_year") + "mm");
        ((TextView) findViewById(R.id.textStazioneDewpoint)).setText("Punto di rugiada " + data.get("dewpoint") + "°");
        ((TextView) findViewById(R.id.textStazioneHumidex)).setText("Humidex " + data.get("humidex") + "°");

        progressBarHolder = findViewById(R.id.progressBarHolder);
        // Jumping to 0.9 first means the fade-out always starts from the full overlay, even if the
        // fade-in had not finished.
        progressBarHolder.setAlpha(0.9f);
        progressBarHolder.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Set to GONE after the fade, not only made transparent, so the overlay no longer
                // takes up layout or sits over the readings.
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
        // Finishing keeps Back from returning to this unfilled station screen.
        finish();
    }
}
