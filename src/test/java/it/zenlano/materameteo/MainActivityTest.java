/*
 * Drives the home screen under Robolectric and checks what it shows and starts. Launching it runs
 * the forecast requests and fills the cards and lists. The tests then read rows bound by the
 * adapters, press the refresh button, change the stored town, and send notification extras that
 * forward to another screen. They also drive the drawer, toolbar and back key, check that a
 * fetched token is stored, and check behaviour with no network or no server. Each test launches
 * fresh instances, and a preference change or stopped server affects every later launch in that
 * test.
 */
package it.zenlano.materameteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivityTest extends Hosted {

    /**
     * Builds the launch intent the package manager reports for the app's own package, so the
     * screen opens through the launcher path a user would take. Each call creates a new instance,
     * which is how the tests pick up a changed town preference or connectivity state.
     */
    private static MainActivity home() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @Test
    public void forecastChainFillsHomeForTheChosenTown() throws Exception {
        // The assertions below read the views straight after launch, so every forecast section
        // must already be shown when home() returns; the hidden overlay at the end confirms that
        // loading finished.
        MainActivity activity = home();

        assertEquals("Sole e nubi sparse", text(activity, R.id.textInstagramTitle));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardInstagram).getVisibility());
        assertEquals("Oggi a Matera", text(activity, R.id.textPrevisioniTodayTitle));
        assertEquals("12°", text(activity, R.id.textPrevisioniTodayTemp));
        assertEquals("68%", text(activity, R.id.textPrevisioniTodayHum));
        assertEquals(6, ((RecyclerView) activity.findViewById(R.id.listPrev12H)).getAdapter().getItemCount());
        assertEquals("14° | 5°", text(activity, R.id.textPrevisioniTodayTempMaxMin));
        // day 30% and night 70%
        assertEquals("50%", text(activity, R.id.textPrevisioniTodayCloudCover));
        assertEquals("0.4mm", text(activity, R.id.textPrevisioniTodayRain));
        assertEquals("da O a NO", text(activity, R.id.textPrevisioniTodayWindDir));
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.listPrev5D)).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarHolder).getVisibility());

        // a day row reused for a day with little rain loses the rainy day's highlight
        RecyclerView days = activity.findViewById(R.id.listPrev5D);
        // createViewHolder and bindViewHolder are called by hand so that one holder is bound
        // twice, as RecyclerView does when it recycles a row. Without this, a colour left over
        // from an earlier bind would never be tested.
        RecyclerView.ViewHolder row = days.getAdapter().createViewHolder(days, 0);
        days.getAdapter().bindViewHolder(row, 0);
        TextView rain = row.itemView.findViewById(R.id.textList5DRainDay);
        // Position 0 is the rainy day, so its rain text carries the highlight colour.
        assertEquals(Color.rgb(0, 107, 204), rain.getCurrentTextColor());
        days.getAdapter().bindViewHolder(row, 1);
        assertEquals("0.8mm (40%)", rain.getText().toString());
        // After the rebind to position 1, the rain text must match the wind text, the row's plain
        // colour. The adapter therefore has to reset the colour on dry days, not only set it on
        // rainy ones.
        assertEquals(((TextView) row.itemView.findViewById(R.id.textList5DWindDay)).getCurrentTextColor(), rain.getCurrentTextColor());

        // the 12-hour row shows the forecast text and the temperature on its colour
        RecyclerView hours = activity.findViewById(R.id.listPrev12H);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so this
        // relies on the list having been measured and drawn during launch.
        View first = hours.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Soleggiato", text(first, R.id.textList12HPrev));
        assertEquals("12°", text(first, R.id.textList12HTemp));

        // the refresh button runs the chain again under the overlay
        activity.findViewById(R.id.fab).performClick();
        // The overlay is shown at once by the click; only after settle() has let the queued work
        // run must it be hidden again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBarHolder).getVisibility());
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarHolder).getVisibility());

        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the next launch already reads policoro as the chosen town.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("user_city", "policoro").apply();
        activity = home();
        assertEquals("Mite e soleggiato", text(activity, R.id.textInstagramTitle));
        assertEquals("17°", text(activity, R.id.textPrevisioniTodayTemp));
    }

    @Test
    public void bulletinOfAnotherDayIsHiddenAndOfflineResultsEndTheChain() throws Exception {
        MainActivity activity = home();
        // A hand-built bulletin whose update line names day 00, which never equals today's date,
        // so the card must be hidden. onCompleted is called directly with the "instagram" tag,
        // bypassing the network.
        HashMap<String, String> bulletin = new HashMap<>();
        bulletin.put("title", "Ieri");
        bulletin.put("text", "Vecchio bollettino");
        bulletin.put("update", "Ultimo aggiornamento del 00/01/2020 alle 08:00");
        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        result.add(bulletin);
        activity.onCompleted(result, "instagram");
        assertEquals(View.GONE, activity.findViewById(R.id.cardInstagram).getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the next launch treats itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity offline = home();
        // the first result arrives offline: nothing is filled and no further step runs
        assertEquals("", text(offline, R.id.textInstagramTitle));
        assertEquals("", text(offline, R.id.textPrevisioniTodayTemp));
        assertEquals(View.GONE, offline.findViewById(R.id.progressBarHolder).getVisibility());
        // Even empty 12-hour and 5-day results, delivered by hand while offline, must mark their
        // section titles as offline.
        offline.onCompleted(new ArrayList<>(), "12hour");
        offline.onCompleted(new ArrayList<>(), "5day");
        assertEquals("Prossime 12 ore - OFFLINE", text(offline, R.id.textPrevisioni12HTitle));
        assertEquals("Prossimi giorni - OFFLINE", text(offline, R.id.textPrevisioni5DTitle));
    }

    @Test
    public void newsBannerOpensItsArticle() throws Exception {
        MainActivity activity = home();
        View banner = activity.findViewById(R.id.cardNews);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Allerta gialla per piogge sul Metapontino", text(activity, R.id.textNewsAlert));

        banner.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BlogViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("11", started.getStringExtra("id"));
    }

    @Test
    public void notificationExtrasOpenTheirScreen() throws Exception {
        // without a name nothing opens
        Activity home = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("activity", "report"));
        // A missing "name" extra blocks forwarding, yet the cases below forward with an empty
        // name, so a present but empty name still counts.
        assertNull(shadowOf(home).getNextStartedActivity());

        // Each row holds the "activity" extra, the "name" extra and the class expected to open.
        // Index screens, report and settings take an empty name.
        Object[][] cases = {{"stazione", "matera-centro", StazioniViewActivity.class}, {"blog", "12", BlogViewActivity.class},
                {"stazioniindex", "", StazioniActivity.class}, {"blogindex", "", BlogActivity.class},
                {"report", "", ReportActivity.class}, {"settings", "", SettingsActivity.class}};
        for (Object[] notification : cases) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                    .putExtra("activity", (String) notification[0]).putExtra("name", (String) notification[1]);
            // follow(...) is given the home screen that was launched and yields the screen it went
            // on to start. That screen's class is then compared.
            Activity opened = follow(launch(intent));
            assertEquals(notification[2], opened.getClass());
        }
        // The forwarded station screen must also load and show the label of the station named in
        // the extra.
        assertEquals("Matera Centro", text(follow(launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("activity", "stazione").putExtra("name", "matera-centro"))), R.id.textStazioneLabel));
    }

    @Test
    public void drawerAndToolbarNavigate() throws Exception {
        MainActivity activity = home();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Pairs a drawer item with the screen it must start; performIdentifierAction runs the item
        // handler as a tap would.
        Object[][] screens = {{R.id.nav_news, BlogActivity.class}, {R.id.nav_report, ReportActivity.class},
                {R.id.nav_marker, ComuniActivity.class}, {R.id.nav_weatherstation, StazioniActivity.class},
                {R.id.nav_login, LoginActivity.class}, {R.id.nav_register, RegisterActivity.class}};
        for (Object[] screen : screens) {
            navigation.getMenu().performIdentifierAction((Integer) screen[0], 0);
            // getNextStartedActivity removes the intent it returns, so each iteration sees only
            // the one started by its own item.
            assertEquals(((Class<?>) screen[1]).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // The website and share items start outside intents: a plain view of the site address, and
        // a chooser that wraps a send intent.
        navigation.getMenu().performIdentifierAction(R.id.nav_website, 0);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.weather-site.example", browser.getDataString());
        navigation.getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // the toolbar's notification item opens the settings, which load
        shadowOf(activity).clickMenuItem(R.id.action_notification);
        SettingsActivity settings = follow(activity);
        assertEquals("Matera Centro", text(settings, R.id.settingsStazioniNameDescription));

        // back closes an open drawer first
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so it is open at once. The close
        // triggered by back is animated, which is why computeScroll and a second settle follow.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        settle();
        // the closing slide runs as the drawer is drawn
        drawer.computeScroll();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back only closes the drawer; the second one finishes the activity.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screensWithoutATokenStoreTheFetchedOneWhereRequestsReadIt() throws Exception {
        // The token the Firebase instance returns in tests; each screen that finds no token in
        // preferences must store this one under "token".
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        for (Class<? extends Activity> screen : new Class[]{MainActivity.class, ComuniActivity.class, BlogActivity.class, BlogViewActivity.class}) {
            // Preferences are cleared before every launch so each screen starts without a token
            // and has to store one itself. The "id" extra is what BlogViewActivity needs to open.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().apply();
            launch(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("id", "12"));
            // The screen's simple name is the failure message, so a failed check names the screen
            // that did not store the token.
            assertEquals(screen.getSimpleName(), token,
                    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("token", ""));
        }
    }

    @Test
    public void screensWithoutAReplyShowNoDataAndDoNotCrash() throws Exception {
        // With the server stopped every request fails. The home overlay must still be hidden, the
        // blog and town lists must stay empty, and the article screen must finish itself.
        server.stop();
        assertEquals(View.GONE, home().findViewById(R.id.progressBarHolder).getVisibility());
        assertEquals(0, ((RecyclerView) launch(BlogActivity.class).findViewById(R.id.listBlog)).getAdapter().getItemCount());
        assertEquals(0, ((ListView) launch(ComuniActivity.class).findViewById(R.id.listComuni)).getCount());
        assertTrue(launch(new Intent(RuntimeEnvironment.getApplication(), BlogViewActivity.class).putExtra("id", "12")).isFinishing());
    }
}
