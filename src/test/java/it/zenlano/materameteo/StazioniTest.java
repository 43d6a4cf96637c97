/*
 * Covers the station list and the station detail screen. The list shows one card per station with
 * its temperature, colour, update time and an online or offline badge, and tapping a card opens
 * that station's detail. The detail shows the readings of the station named by its "id" extra. An
 * unknown id, or a server that does not answer, shows an error toast and sends the user home.
 */
package it.zenlano.materameteo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StazioniTest extends Hosted {

    /**
     * Typed findViewById shortcut, used where the test reads a colour or background rather than
     * text.
     */
    private static TextView view(View parent, int id) {
        return parent.findViewById(id);
    }

    @Test
    public void stationListShowsEachStationAndOpensItsReadings() throws Exception {
        StazioniActivity stazioni = openFromDrawer(R.id.nav_weatherstation);
        RecyclerView list = stazioni.findViewById(R.id.listStazioni);
        // Three stations: position 0 is online and position 2 is offline.
        assertEquals(3, list.getAdapter().getItemCount());

        View online = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Matera Centro", text(online, R.id.textStazioniTitle));
        assertEquals("11.8°", text(online, R.id.textStazioniTemp));
        // 11.8° here and 16.4° in the detail test get the same colour, so both fall in one
        // temperature band.
        assertEquals(Color.parseColor("#43A047"), view(online, R.id.textStazioniTemp).getCurrentTextColor());
        assertEquals("il 17/12/2026 alle 14:30", text(online, R.id.textStazioniUpdate));
        // The badge background must be a plain ColorDrawable, or this cast fails; online and
        // offline differ only in its colour.
        assertEquals(stazioni.getResources().getColor(R.color.colorOnline),
                ((ColorDrawable) view(online, R.id.textStazioniStato).getBackground()).getColor());
        View offline = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Offline", text(offline, R.id.textStazioniStato));
        assertEquals(stazioni.getResources().getColor(R.color.colorOffline),
                ((ColorDrawable) view(offline, R.id.textStazioniStato).getBackground()).getColor());

        // The click goes to the card inside the row, not the row itself, and the detail then
        // receives the station's name as its "id" extra.
        online.findViewById(R.id.cardStazioni).performClick();
        StazioniViewActivity station = follow(stazioni);
        assertEquals("matera-centro", station.getIntent().getStringExtra("id"));
        assertEquals("Matera Centro", text(station, R.id.textStazioneLabel));
    }

    @Test
    public void stationDetailShowsTheReadings() throws Exception {
        StazioniViewActivity station = launch(new Intent(RuntimeEnvironment.getApplication(), StazioniViewActivity.class)
                .putExtra("id", "policoro-lido"));
        // Text is read through the decor view, which holds the whole window's view tree.
        View screen = station.getWindow().getDecorView();
        assertEquals("Policoro", text(screen, R.id.textStazioneTitle));
        assertEquals("Online", text(screen, R.id.textStazioneStato));
        assertEquals("16.4°", text(screen, R.id.textStazioneTemp));
        assertEquals(Color.parseColor("#43A047"), view(screen, R.id.textStazioneTemp).getCurrentTextColor());
        assertEquals("Max 17.9° | Min 8.7°", text(screen, R.id.textStazioneTempMaxMin));
        assertEquals("Max 88% | Min 55%", text(screen, R.id.textStazioneHumMaxMin));
        assertEquals("Vento NO 14km/h", text(screen, R.id.textStazioneWind));
        assertEquals("Pressione 1017 hPa", text(screen, R.id.textStazionePress));
        assertEquals("Pioggia ieri 0.8mm", text(screen, R.id.textStazioneRainYesterday));
        assertEquals("Pioggia dell'anno 448.1mm", text(screen, R.id.textStazioneRainYear));
        assertEquals("Punto di rugiada 8.9°", text(screen, R.id.textStazioneDewpoint));
        // The overlay is hidden once the readings are shown.
        assertEquals(View.GONE, station.findViewById(R.id.progressBarHolder).getVisibility());
    }

    @Test
    public void errorsShowAToastAndGoHome() throws Exception {
        // "nessuna" names no known station. The toast joins the generic error text with the
        // reason, and the screen then starts home.
        Activity unknown = launch(new Intent(RuntimeEnvironment.getApplication(), StazioniViewActivity.class).putExtra("id", "nessuna"));
        assertEquals("Si è verificato un errore! Stazione non trovata", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(unknown).getNextStartedActivity().getComponent().getClassName());

        // With the server stopped the list screen shows only the generic error, with no reason,
        // and also goes home.
        server.stop();
        Activity list = launch(StazioniActivity.class);
        assertEquals("Si è verificato un errore!", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
