/*
 * Drives the home screen. On creation it stores a push token if none is saved, routes notification
 * extras to a detail or index screen, and shows an interstitial ad. It then reads the user's city
 * and login state from default preferences and starts the forecast request chain. Results return
 * through onCompleted, which fills one section per task name and launches the next request, so the
 * sections load in a fixed order and the progress overlay fades out only at the 5day step or when
 * a step fails. The drawer opens other screens, external pages and a share sheet, and turns login
 * into a logout prompt that wipes all preferences and restarts this screen.
 */
package it.zenlano.materameteo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Main Activity Class (Prev, News, Navigation)
 */

public class MainActivity extends AppCompatActivity
        implements OnTaskCompleted, NavigationView.OnNavigationItemSelectedListener{
    // Ads
    private AdView mAdView;
    /**
     * Used once per creation to log a single content-selection event that carries the screen name
     * as its content type.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    // Stored Things
    SharedPreferences preferences;
    /**
     * Shared editor. The token callback writes through it after onCreate has returned, and the
     * logout handlers replace it with a fresh one before clearing.
     */
    SharedPreferences.Editor editor;
    // Login
    private boolean isLogged;
    // Widgets
    RelativeLayout rlNews;
    TextView txtNewsAlert;
    /**
     * Overlay faded in by the refresh button and faded out by onCompleted. It is looked up again
     * before each use rather than cached in onCreate.
     */
    FrameLayout progressBarHolder;
    // User Preferences
    private String token;
    /**
     * City slug sent with every forecast request. It starts as matera and is overwritten from
     * preferences in onCreate, and later button presses and chained steps reuse the field.
     */
    private String user_city = "matera";

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Check settings from preferences and save them
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Kept in a field because the asynchronous token listener below needs it after this method
        // has finished.
        editor = preferences.edit();
        // Get token from preferences
        token = preferences.getString("token", "");
        // An empty stored token means none was saved yet. The fetch is asynchronous, so on that
        // first launch the forecast task started further down still receives the empty string.
        // Only requests made after the listener fires read the new token from the field.
        if (token == null || token.equalsIgnoreCase("")) {
            // Initialize Firebase and Token
            FirebaseApp.initializeApp(this);
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(MainActivity.this, new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            // Updates both the field and the preference, so the refresh button
                            // uses the new token and the next launch skips this fetch.
                            token = instanceIdResult.getToken();
                            editor.putString("token", token).apply();
                        }
                    });
        }
        // View Inflating
        setContentView(R.layout.activity_main);

        // Variables and Setup
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Activity from notification
        Bundle extras = getIntent().getExtras();
        // Notification extras pick a screen to open on top of this one. Setup below still runs, so
        // this activity sits underneath when the user goes back.
        if (extras != null) {
            if (extras.containsKey("activity")) {
                String activity = extras.getString("activity");
                if (extras.containsKey("name")) {
                    // A non-null name extra is required for every target, even the index screens
                    // that never read it. An activity value that matches none of the branches
                    // opens nothing.
                    if (extras.getString("name") != null) {
                        String id = extras.getString("name");
                        // Matching ignores case, so STAZIONE and stazione both open the station
                        // detail, with the name extra passed on as its id.
                        if (activity.equalsIgnoreCase("stazione")) {
                            Intent intent = new Intent(MainActivity.this, StazioniViewActivity.class);
                            intent.putExtra("id", id);
                            startActivity(intent);
                        } else if (activity.equalsIgnoreCase("blog")) {
                            Intent intent = new Intent(MainActivity.this, BlogViewActivity.class);
                            intent.putExtra("id", id);
                            startActivity(intent);
                        } else if (activity.equalsIgnoreCase("stazioniindex")) {
                            startActivity(new Intent(MainActivity.this, StazioniActivity.class));
                        } else if (activity.equalsIgnoreCase("blogindex")) {
                            startActivity(new Intent(MainActivity.this, BlogActivity.class));
                        } else if (activity.equalsIgnoreCase("report")) {
                            startActivity(new Intent(MainActivity.this, ReportActivity.class));
                        } else if (activity.equalsIgnoreCase("settings")) {
                            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                        }
                    }
                }
            }
        }

        // Advertisements
        final InterstitialAd mInterstitialAd = new InterstitialAd(MainActivity.this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        // The listener shows the interstitial as soon as it loads, so every creation of this
        // screen can put a full-screen ad over the forecast. The other callbacks are empty, so a
        // failed load is silent.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mInterstitialAd.show();
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
        });

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "MainActivity");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // Anonymous defaults. The requests only read user_city, while the name and mail reach the
        // drawer header only when the user is logged in.
        String user_name = "Utente Anonimo";
        String user_id = "0";
        String user_mail = null;

        // Check if user is logged
        isLogged = preferences.getBoolean("isLogged", false);

        // A saved city overrides the matera default whether or not the user is logged in. The
        // logged-in branch reads it again with the same default, so the result is the same.
        if (preferences.contains("user_city")) {
            user_city = preferences.getString("user_city", "matera");
        }

        Log.e("USER CITY", user_city);

        if (isLogged) {
            // Get data from preferences
            user_name = preferences.getString("user_name", "");
            user_id = preferences.getString("user_id", "0");
            user_city = preferences.getString("user_city", "matera");
            user_mail = preferences.getString("user_mail", "");
        } else {
            // Hint text for anonymous users
            user_mail = "Effettua il login";
        }

        // Starts the chain at the instagram step. Every later step is launched from onCompleted,
        // so nothing else has to be called here.
        new AsyncTaskPrevisioni(MainActivity.this,this, token, user_city, "instagram").execute();

        /**
         * Attach NavigationDrawer
         */

        // Navigation Menu
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's menu icon to the drawer, and syncState makes the icon
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Navigation Items
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // For logged-in users the login item becomes a logout entry and the header shows the
        // stored name and mail. Anonymous users keep whatever the layout defines.
        if (isLogged) {
            navigationView.getMenu().findItem(R.id.nav_login).setTitle("Effettua il logout").setIcon(getResources().getDrawable(R.drawable.ic_menu_logout));
            ((TextView)navigationView.getHeaderView(0).findViewById(R.id.textUserNomeCognome)).setText(user_name);
            ((TextView)navigationView.getHeaderView(0).findViewById(R.id.textUserMail)).setText(user_mail);
        }

        // Refresh restarts the whole chain from the instagram step using the current token and
        // city, and fades the overlay in to 0.9 alpha. The overlay stays up until the 5day step or
        // a failed step fades it out.
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AsyncTask call
                new AsyncTaskPrevisioni(MainActivity.this,MainActivity.this, token, user_city, "instagram").execute();
                progressBarHolder = findViewById(R.id.progressBarHolder);
                progressBarHolder.setAlpha(0f);
                progressBarHolder.setVisibility(View.VISIBLE);
                progressBarHolder.animate()
                        .alpha(0.9f)
                        .setListener(null);
            }
        });
    }

    /**
     * Inflates the settings menu into the toolbar; returning true is what makes it display.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the notification action is handled here, and it opens settings. Every item, handled
        // or not, is then passed to the superclass handler.
        int id = item.getItemId();
        if (id == R.id.action_notification) {
            // Start settings activity
            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            this.onStop();
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs a chain of requests. "instagram" starts "current", which starts "12hour", then "5day",
     * then the blog "news" task. So one call from onCreate or the button fills every section in
     * that order. Connectivity is checked when each result arrives, not when it was requested.
     * When offline, or when a request got no reply (a null result), no next task is started, so
     * the chain stops at that step and only the overlay is hidden.
     */
    @Override
    public void onCompleted(ArrayList<HashMap<String, String>> result, String task) {
        // A step that finds no network or receives a null result goes to the else branch. A
        // non-null empty list still enters this branch, and the news, instagram and current steps
        // read entry 0 without a size check, so they expect at least one entry.
        if (isNetworkAvailable() && result != null) {
            if (task.equalsIgnoreCase("news")) {
                rlNews = findViewById(R.id.cardNews);
                txtNewsAlert = findViewById(R.id.textNewsAlert);
                // Only the first entry is used. The card is shown and made clickable only when
                // visible equals 2; otherwise it keeps the visibility set by the layout.
                String id = result.get(0).get("id");
                String title = result.get(0).get("title");
                String visible = result.get(0).get("visible");
                if (visible.equalsIgnoreCase("2")) {
                    rlNews.setVisibility(View.VISIBLE);
                    txtNewsAlert.setText(Html.fromHtml(title));
                    // The title is rendered from HTML. Selecting the TextView is what starts
                    // scrolling when the layout uses marquee ellipsizing.
                    txtNewsAlert.setSelected(true);
                    rlNews = findViewById(R.id.cardNews);
                    rlNews.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The post id captured from entry 0 opens that article in the blog
                            // viewer.
                            Intent intent = new Intent(MainActivity.this, BlogViewActivity.class);
                            intent.putExtra("id", id);
                            startActivity(intent);
                        }
                    });
                }
            } else if (task.equalsIgnoreCase("instagram")) {
                // Change today title with current location
                ((TextView) findViewById(R.id.textPrevisioniTodayTitle)).setText("Oggi a " + preferences.getString("user_city", "Matera").replace("-", " "));
                // Initialize strings
                String title = null;
                // The heading above reads user_city from preferences with a capitalised default
                // and replaces hyphens with spaces, so a stored san-mauro shows as Oggi a san
                // mauro.
                String text = null;
                String update = null;
                // Get data from 'onCompleted()' parameter list
                title = result.get(0).get("title");
                text = result.get(0).get("text");
                update = result.get(0).get("update");
                // Split strings from "Ultimo Aggiornamento del dd/mm/yyyy + HH:mm"
                if (update != null) {
                    // Removes the lowercase prefix, splits the date from the time on the word
                    // alle, then splits the date on slashes so datePart[0] is the day. For a
                    // remainder shaped like 05/mm/yyyy alle HH:mm, datePart[0] is 05. The replace
                    // is case-sensitive.
                    String[] splittedUpdate = update.replace("Ultimo aggiornamento del ", "").split(" alle ");
                    String[] datePart = splittedUpdate[0].split("/");
                    // Simplify date
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd");
                    Date date = new Date();
                    // Check if day is the same of today
                    if (simpleDateFormat.format(date).equalsIgnoreCase(datePart[0])) {
                        // Initialize views
                        TextView textInstagramTitle = findViewById(R.id.textInstagramTitle);
                        TextView textInstagramDescription = findViewById(R.id.textInstagramDescription);
                        TextView textInstagramUpdate = findViewById(R.id.textInstagramUpdate);
                        // Set view data
                        textInstagramTitle.setText(Html.fromHtml(title));
                        textInstagramDescription.setText(Html.fromHtml(text));
                        textInstagramUpdate.setText(Html.fromHtml(update));
                    } else {
                        // No update data for today
                        ((CardView) findViewById(R.id.cardInstagram)).setVisibility(View.GONE);
                    }
                }

                // Runs whether the card was filled or hidden, so while online the current step
                // always follows instagram.
                new AsyncTaskPrevisioni(this, MainActivity.this, token, user_city, "current").execute();
            } else if (task.equalsIgnoreCase("current")) {
                // Initializing
                String conditionsIcon = null;
                String currentTemp = null;
                String currentHum = null;
                String currentBackground = null;
                // Get current data
                conditionsIcon = result.get(0).get("icon");
                // A degree sign is appended, so a missing temp shows as null°. Humidity and the
                // header image URL are used exactly as received.
                currentTemp = result.get(0).get("temp") + "°";
                currentHum = result.get(0).get("hum");
                currentBackground = result.get(0).get("header");
                // Load background
                ImageView currentBackgroundImage = findViewById(R.id.imageViewBackground);
                // Picasso loads the header URL asynchronously and scales it to fill the view,
                // cropping from the centre.
                Picasso.with(this).load(currentBackground).fit().centerCrop().into(currentBackgroundImage);
                // Parsing data (no icon resource when the icon is missing)
                int iconId = 0;
                if (conditionsIcon != null) {
                    // Builds a drawable name from the icon code, so partly-cloudy becomes
                    // ic_partly_cloudy. getIdentifier returns 0 when no such drawable exists, the
                    // same value used when the icon is missing.
                    String currentIcon = "ic_" + conditionsIcon.replace("-", "_");
                    iconId = getResources().getIdentifier(currentIcon, "drawable", this.getPackageName());
                }
                // Get textviews
                ImageView textPrevisioniTodayIcon = findViewById(R.id.imagePrevisioniTodayIcon);
                TextView textPrevisioniTodayTemp = findViewById(R.id.textPrevisioniTodayTemp);
                TextView textPrevisioniTodayHum = findViewById(R.id.textPrevisioniTodayHum);

                // Set data on Textview
                textPrevisioniTodayIcon.setImageResource(iconId);
                textPrevisioniTodayTemp.setText(currentTemp);
                textPrevisioniTodayHum.setText(currentHum);
                // Next AsyncTask
                new AsyncTaskPrevisioni(this, MainActivity.this, token, user_city, "12hour").execute();
            } else if (task.equalsIgnoreCase("12hour")) {
                // Declare Previsioni12H objects list
                ArrayList<Previsioni12H> previsioni12HArrayList = new ArrayList<>();
                // Loop for print all data
                for (int i = 0; i < result.size(); i++) {
                    // Each entry becomes one hourly card. The constructor takes time, icon, temp,
                    // color, text, prec, which differs from the order the keys are read here.
                    String time = result.get(i).get("time");
                    String text = result.get(i).get("text");
                    String img = result.get(i).get("icon");
                    String color = result.get(i).get("color");
                    String temp = result.get(i).get("temp");
                    String prec = result.get(i).get("prec");
                    previsioni12HArrayList.add(new Previsioni12H(time, img, temp, color, text, prec));
                }
                // Set RecyclerView data
                RecyclerView listPrev12H = findViewById(R.id.listPrev12H);
                // Horizontal list anchored at the first item. A new adapter replaces the old one
                // on every refresh instead of updating it.
                LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
                llm.setStackFromEnd(false);
                listPrev12H.setLayoutManager(llm);
                listPrev12H.setAdapter(new AdapterMainPrevisioni12H(MainActivity.this, previsioni12HArrayList));
                // Next AsyncTask
                new AsyncTaskPrevisioni(this, MainActivity.this, token, user_city, "5day").execute();
            } else if (task.equalsIgnoreCase("5day")) {
                // An empty list skips both the today details and the daily list. The overlay is
                // still hidden and the news step still starts.
                if (!result.isEmpty()) {
                    String maxMin = null;
                    String feelMaxMin = null;
                    String sunrise = null, sunset = null;
                    String hourSun = null;
                    String moonrise = null, moonset = null;
                    String cloudCover = null;
                    String windGusts = null;
                    String windDirection = null;
                    String rain = null;
                    // First array is the today forecasts
                    maxMin = result.get(0).get("tempMax") + "° | " + result.get(0).get("tempMin") + "°";
                    feelMaxMin = result.get(0).get("feelMax") + "° | " + result.get(0).get("feelMin") + "°";
                    sunrise = result.get(0).get("sunRise");
                    sunset = result.get(0).get("sunSet");
                    hourSun = result.get(0).get("sunHour") + " ore";
                    moonrise = result.get(0).get("moonRise");
                    moonset = result.get(0).get("moonSet");
                    String mDirDay = result.get(0).get("windDirDay");
                    String mDirNight = result.get(0).get("windDirNight");
                    // Shows a single direction when night and day match. Otherwise night comes
                    // first, so a night value of N and a day value of S give da N a S.
                    String direction = "da " + mDirNight + " a " + mDirDay;
                    windDirection = (result.get(0).get("windDirNight").equalsIgnoreCase(result.get(0).get("windDirDay"))) ? result.get(0).get("windDirNight") : direction;
                    // Integer average of day and night cover, truncated: 35 and 50 give 85 / 2 =
                    // 42%. A value that is not an integer makes parseInt throw
                    // NumberFormatException.
                    cloudCover = ((Integer.parseInt(result.get(0).get("cloudDay")) + Integer.parseInt(result.get(0).get("cloudNight"))) / 2) + "%";
                    // Rain is the day plus night sum printed as a double, so 1.5 and 0 give 1.5mm,
                    // and 2 and 0 give 2.0mm.
                    rain = (Double.parseDouble(result.get(0).get("rainDay")) + Double.parseDouble(result.get(0).get("rainNight"))) + "mm";

                    Double windGustsDay = Double.parseDouble(result.get(0).get("windGustsDay"));
                    Double windGustsNight = Double.parseDouble(result.get(0).get("windGustsNight"));
                    // Keeps the larger gust, so 40.0 and 55.5 give 55.5km/h. On a tie the night
                    // value is used, which prints the same number.
                    windGusts = (windGustsDay > windGustsNight) ? windGustsDay + "km/h" : windGustsNight + "km/h";

                    TextView textPrevisioniTodayTempMaxMin = findViewById(R.id.textPrevisioniTodayTempMaxMin);
                    TextView textPrevisioniTodayFeelMaxMin = findViewById(R.id.textPrevisioniTodayFeelMaxMin);
                    TextView textPrevisioniTodaySunHour = findViewById(R.id.textPrevisioniTodaySunHour);
                    TextView textPrevisioniTodaySunRise = findViewById(R.id.textPrevisioniTodaySunRise);
                    TextView textPrevisioniTodaySunSet = findViewById(R.id.textPrevisioniTodaySunSet);
                    TextView textPrevisioniTodayMoonRise = findViewById(R.id.textPrevisioniTodayMoonRise);
                    TextView textPrevisioniTodayMoonSet = findViewById(R.id.textPrevisioniTodayMoonSet);
                    TextView textPrevisioniTodayCloudCover = findViewById(R.id.textPrevisioniTodayCloudCover);
                    TextView textPrevisioniTodayRain = findViewById(R.id.textPrevisioniTodayRain);
                    TextView textPrevisioniTodayWindDir = findViewById(R.id.textPrevisioniTodayWindDir);
                    TextView textPrevisioniTodayWindGusts = findViewById(R.id.textPrevisioniTodayWindGusts);

                    textPrevisioniTodayTempMaxMin.setText(maxMin);
                    textPrevisioniTodayFeelMaxMin.setText(feelMaxMin);
                    textPrevisioniTodaySunHour.setText(hourSun);
                    textPrevisioniTodaySunRise.setText(sunrise);
                    textPrevisioniTodaySunSet.setText(sunset);
                    textPrevisioniTodayMoonRise.setText(moonrise);
                    textPrevisioniTodayMoonSet.setText(moonset);
                    textPrevisioniTodayCloudCover.setText(cloudCover);
                    textPrevisioniTodayRain.setText(rain);
                    textPrevisioniTodayWindDir.setText(windDirection);
                    textPrevisioniTodayWindGusts.setText(windGusts);

                    // Declare Previsioni5D objects list
                    ArrayList<Previsioni5D> previsioni5DArrayList = new ArrayList<>();
                    // Loop for print all data
                    for (int i = 1; i < result.size(); i++) {
                        String date = result.get(i).get("date");
                        String iconDay = result.get(i).get("iconDay");
                        String iconNight = result.get(i).get("iconNight");
                        String textDay = result.get(i).get("textDay");
                        String textNight = result.get(i).get("textNight");
                        String maxTemp = result.get(i).get("tempMax");
                        String minTemp = result.get(i).get("tempMin");
                        String rainDay = result.get(i).get("rainDay");
                        String rainNight = result.get(i).get("rainNight");
                        String rainProbDay = result.get(i).get("rainProbDay");
                        String rainProbNight = result.get(i).get("rainProbNight");
                        String gustsDay = result.get(i).get("windGustsDay");
                        String gustsNight = result.get(i).get("windGustsNight");
                        String dirDay = result.get(i).get("windDirDay");
                        String dirNight = result.get(i).get("windDirNight");
                        previsioni5DArrayList.add(new Previsioni5D(date, iconDay, iconNight, textDay, textNight, maxTemp, minTemp, rainDay, rainNight, rainProbDay, rainProbNight, gustsDay, gustsNight, dirDay, dirNight));
                    }
                    // Initialize View
                    RecyclerView listPrev5D = findViewById(R.id.listPrev5D);
                    // Set RecyclerView data
                    listPrev5D.setAdapter(new AdapterMainPrevisioni5D(MainActivity.this, previsioni5DArrayList));
                }
                // Hide the progress overlay (only after 5day call)
                progressBarHolder = findViewById(R.id.progressBarHolder);
                // Alpha is forced to 0.9 before fading, so the fade looks the same whether or not
                // the button showed the overlay. GONE is set only when the animation ends, and the
                // news request starts right away without waiting for the fade.
                progressBarHolder.setAlpha(0.9f);
                progressBarHolder.animate()
                        .alpha(0f)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                progressBarHolder.setVisibility(View.GONE);
                            }
                        });
                // Next AsyncTask
                new AsyncTaskBlog(this, MainActivity.this, token, "news").execute();
            }
        } else {
            // On failure, the 12hour and 5day steps add an OFFLINE suffix to their section titles
            // and every failing step hides the overlay. No next step starts, so later sections
            // keep whatever they showed before.
            if (task.equalsIgnoreCase("12hour")) {
                TextView textPrevisioni12HTitle = findViewById(R.id.textPrevisioni12HTitle);
                if (textPrevisioni12HTitle != null) {
                    textPrevisioni12HTitle.setText(textPrevisioni12HTitle.getText() + " - OFFLINE");
                }
            }
            if (task.equalsIgnoreCase("5day")) {
                TextView textPrevisioni5DTitle = findViewById(R.id.textPrevisioni5DTitle);
                if (textPrevisioni5DTitle != null) {
                    textPrevisioni5DTitle.setText(textPrevisioni5DTitle.getText() + " - OFFLINE");
                }
            }
            progressBarHolder = findViewById(R.id.progressBarHolder);
            progressBarHolder.setAlpha(0.9f);
            progressBarHolder.animate()
                    .alpha(0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progressBarHolder.setVisibility(View.GONE);
                        }
                    });
        }
    }

    @Override
    public void onCancelled(String error) {

    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only when the drawer is already closed does the
        // activity handle back as usual.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each item opens its screen or page and then falls through to closing the drawer.
        // Returning true shows the item as selected.
        if (id == R.id.nav_news) {
            startActivity(new Intent(this, BlogActivity.class));
        } else if (id == R.id.nav_report) {
            startActivity(new Intent(this, ReportActivity.class));
        } else if (id == R.id.nav_marker) {
            startActivity(new Intent(this, ComuniActivity.class));
        } else if (id == R.id.nav_weatherstation) {
            startActivity(new Intent(this, StazioniActivity.class));
        } else if (id == R.id.nav_login) {
            // Follows isLogged as read at creation. Anonymous users go to the login screen, and
            // logged-in users get a logout confirmation naming their stored mail.
            if (!isLogged) {
                Intent i = new Intent(this, LoginActivity.class);
                startActivity(i);
            } else {
                preferences = PreferenceManager.getDefaultSharedPreferences(this);
                String email = preferences.getString("user_mail", "");
                new AlertDialog.Builder(this)
                        .setTitle("Logout")
                        .setMessage("Stai effettuando il logout da " + email + ". Sei sicuro di voler proseguire?")
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Logout clears every default preference, including the push token
                                // and saved city, then restarts this activity. The new onCreate
                                // therefore fetches a fresh token and falls back to matera.
                                editor = preferences.edit();
                                editor.clear();
                                editor.apply();
                                Intent intent = new Intent(MainActivity.this, MainActivity.class);
                                finish();
                                startActivity(intent);
                            }
                        }).setNegativeButton("No", null).show();
            }
        } else if (id == R.id.nav_register) {
            // Registering while logged in needs a logout first. Confirming clears preferences and
            // restarts this screen exactly as the logout entry does.
            if (!isLogged) {
                Intent i = new Intent(this, RegisterActivity.class);
                startActivity(i);
            } else {
                preferences = PreferenceManager.getDefaultSharedPreferences(this);
                String email = preferences.getString("user_mail", "");
                new AlertDialog.Builder(this)
                        .setTitle("Logout")
                        .setMessage("Sei attualmente loggato \n Per registrati devi effettuare il logout da " + email + ". Sei sicuro di voler proseguire?")
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                editor = preferences.edit();
                                editor.clear();
                                editor.apply();
                                Intent intent = new Intent(MainActivity.this, MainActivity.class);
                                finish();
                                startActivity(intent);
                            }
                        }).setNegativeButton("No", null).show();
            }
        } else if (id == R.id.nav_facebook) {
            // Each external page is handed to whatever app resolves ACTION_VIEW for its URL.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampleweather"));
            startActivity(browserIntent);
        } else if (id == R.id.nav_instagram) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/exampleweather"));
            startActivity(browserIntent);
        } else if (id == R.id.nav_youtube) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID"));
            startActivity(browserIntent);
        } else if (id == R.id.nav_website) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.weather-site.example"));
            startActivity(browserIntent);
        } else if (id == R.id.nav_share) {
            try {
                // Shares a plain-text message with a store link built from the package name
                // through a chooser. Any exception while starting it is ignored, so the drawer
                // still closes.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                String app = "Scarica questa applicazione: previsioni per Matera e provincia";
                String link = "https://play.google.com/store/apps/details?id=" + "it.zenlano.materameteo";
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Matera Meteo");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "\n" + app + "\n\n" + link + "\n\n");
                startActivity(Intent.createChooser(sendIntent, "Condividi..."));
            } catch (Exception ign) {
            }
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    // Check if network is available
    private boolean isNetworkAvailable() {
        // Online means an active network exists and reports itself connected. A null active
        // network counts as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
