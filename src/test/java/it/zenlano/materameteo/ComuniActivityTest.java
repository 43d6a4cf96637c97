/*
 * Checks the town picker. Choosing a town saves it locally and reports it to the server, the town
 * is highlighted on the next visit, and it changes what the home screen loads. A later sign-in
 * then restores the town that the server keeps.
 */
package it.zenlano.materameteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ComuniActivityTest extends Hosted {

    private static ComuniActivity openComuni() throws Exception {
        ComuniActivity comuni = openFromDrawer(R.id.nav_marker);
        // populateItems builds the ListView rows without a layout pass, so getChildAt can reach
        // them.
        shadowOf((ListView) comuni.findViewById(R.id.listComuni)).populateItems();
        return comuni;
    }

    private static TextView row(ComuniActivity comuni, int position) {
        // Reads the child at that index, which matches the adapter position here because the list
        // is not scrolled.
        return (TextView) ((ListView) comuni.findViewById(R.id.listComuni)).getChildAt(position);
    }

    @Test
    public void chosenTownIsStoredSentToTheServerAndLoadedAtHome() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A signed-in user is needed so that the server keeps the chosen town.
        signIn("2001", "Anna", "Rossi", "anna@example.com");
        ComuniActivity comuni = openComuni();
        assertEquals("Il comune attualmente selezionato è Matera",
                text(comuni, R.id.textComuniHeader));
        int primary = comuni.getResources().getColor(R.color.colorPrimary);
        // The current town's row carries colorPrimary as its background.
        assertEquals(primary, ((ColorDrawable) row(comuni, 0).getBackground()).getColor());

        assertEquals("Nova Siri", row(comuni, 1).getText().toString());
        row(comuni, 1).performClick();
        settle();
        // The town is stored as lower-case text with hyphens: "Nova Siri" becomes "nova-siri".
        assertEquals("nova-siri", preferences.getString("user_city", ""));
        assertEquals("Comune predefinito aggiornato", ShadowToast.getTextOfLatestToast());
        MainActivity home = follow(comuni);
        assertEquals("Nubi in aumento sul Metapontino", text(home, R.id.textInstagramTitle));

        // the current town of two words is the one highlighted
        comuni = openComuni();
        assertEquals("Il comune attualmente selezionato è Nova Siri",
                text(comuni, R.id.textComuniHeader));
        // The row of the old town loses its background altogether.
        assertNull(row(comuni, 0).getBackground());
        assertEquals(primary, ((ColorDrawable) row(comuni, 1).getBackground()).getColor());

        // the server keeps the town: the next sign-in brings it back
        preferences.edit().putString("user_city", "matera").apply();
        signIn("2001", "Anna", "Rossi", "anna@example.com");
        assertEquals("nova-siri", preferences.getString("user_city", ""));
    }
}
