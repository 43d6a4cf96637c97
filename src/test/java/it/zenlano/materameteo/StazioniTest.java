package it.zenlano.materameteo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StazioniTest extends Hosted {

    private static TextView view(View parent, int id) {
        return parent.findViewById(id);
    }

    @Test
    public void stationListShowsEachStationAndOpensItsReadings() throws Exception {
        MainActivity home = launch(MainActivity.class);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_weatherstation, 0);
        StazioniActivity stazioni = follow(home);
        RecyclerView list = stazioni.findViewById(R.id.listStazioni);
        assertEquals(3, list.getAdapter().getItemCount());

        View online = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Matera Centro", view(online, R.id.textStazioniTitle).getText().toString());
        assertEquals("11.8°", view(online, R.id.textStazioniTemp).getText().toString());
        assertEquals(Color.parseColor("#43A047"), view(online, R.id.textStazioniTemp).getCurrentTextColor());
        assertEquals("il 17/12/2026 alle 14:30", view(online, R.id.textStazioniUpdate).getText().toString());
        assertEquals(stazioni.getResources().getColor(R.color.colorOnline),
                ((ColorDrawable) view(online, R.id.textStazioniStato).getBackground()).getColor());
        View offline = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("Offline", view(offline, R.id.textStazioniStato).getText().toString());
        assertEquals(stazioni.getResources().getColor(R.color.colorOffline),
                ((ColorDrawable) view(offline, R.id.textStazioniStato).getBackground()).getColor());

        online.findViewById(R.id.cardStazioni).performClick();
        StazioniViewActivity station = follow(stazioni);
        assertEquals("matera-centro", station.getIntent().getStringExtra("id"));
        assertEquals("Matera Centro", view(station.getWindow().getDecorView(), R.id.textStazioneLabel).getText().toString());
    }

    @Test
    public void stationDetailShowsTheReadings() throws Exception {
        StazioniViewActivity station = launch(new Intent(RuntimeEnvironment.getApplication(), StazioniViewActivity.class)
                .putExtra("id", "policoro-lido"));
        View screen = station.getWindow().getDecorView();
        assertEquals("Policoro", view(screen, R.id.textStazioneTitle).getText().toString());
        assertEquals("Online", view(screen, R.id.textStazioneStato).getText().toString());
        assertEquals("16.4°", view(screen, R.id.textStazioneTemp).getText().toString());
        assertEquals(Color.parseColor("#43A047"), view(screen, R.id.textStazioneTemp).getCurrentTextColor());
        assertEquals("Max 17.9° | Min 8.7°", view(screen, R.id.textStazioneTempMaxMin).getText().toString());
        assertEquals("Max 88% | Min 55%", view(screen, R.id.textStazioneHumMaxMin).getText().toString());
        assertEquals("Vento NO 14km/h", view(screen, R.id.textStazioneWind).getText().toString());
        assertEquals("Pressione 1017 hPa", view(screen, R.id.textStazionePress).getText().toString());
        assertEquals("Pioggia ieri 0.8mm", view(screen, R.id.textStazioneRainYesterday).getText().toString());
        assertEquals("Pioggia dell'anno 448.1mm", view(screen, R.id.textStazioneRainYear).getText().toString());
        assertEquals("Punto di rugiada 8.9°", view(screen, R.id.textStazioneDewpoint).getText().toString());
        assertEquals(View.GONE, station.findViewById(R.id.progressBarHolder).getVisibility());
    }

    @Test
    public void errorsShowAToastAndGoHome() throws Exception {
        Activity unknown = launch(new Intent(RuntimeEnvironment.getApplication(), StazioniViewActivity.class).putExtra("id", "nessuna"));
        assertEquals("Si è verificato un errore! Stazione non trovata", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(unknown).getNextStartedActivity().getComponent().getClassName());

        server.stop();
        Activity list = launch(StazioniActivity.class);
        assertEquals("Si è verificato un errore!", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
