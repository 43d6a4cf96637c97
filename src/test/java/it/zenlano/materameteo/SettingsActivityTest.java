/*
 * Checks the settings screen opened from the home toolbar. It must show the stored preferences,
 * and its station picker, switches and seek bar must update the screen at once. Saving must send
 * the values, start home once and close the screen. A second launch must read the saved values
 * back, and a save with no server must keep the user on the screen.
 */
package it.zenlano.materameteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends Hosted {

    private static boolean checked(SettingsActivity settings, int id) {
        return ((SwitchCompat) settings.findViewById(id)).isChecked();
    }

    @Test
    public void storedSettingsLoadAndTheChangedOnesAreSaved() throws Exception {
        MainActivity home = launch(MainActivity.class);
        shadowOf(home).clickMenuItem(R.id.action_notification);
        SettingsActivity settings = follow(home);
        assertEquals("Matera Centro", text(settings, R.id.settingsStazioniNameDescription));
        assertEquals("35", text(settings, R.id.settingsStazioniMaxSeektext));
        // The maximum-temperature seek bar is enabled only while its switch is on, as the enabled
        // check after turning the switch on confirms.
        assertFalse(checked(settings, R.id.settingsStazioniMaxSwitch));
        assertFalse(settings.findViewById(R.id.settingsStazioniMaxSeek).isEnabled());
        assertTrue(checked(settings, R.id.settingsBlogSwitch));
        assertFalse(checked(settings, R.id.settingsBuongiornoSwitch));

        settings.findViewById(R.id.settingsStazioniName).performClick();
        ListView stations = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Chooses the second station in the dialog; a null view is enough for performItemClick to
        // run the list's click listener.
        stations.performItemClick(null, 1, 1);
        assertEquals("Policoro Lido", text(settings, R.id.settingsStazioniNameDescription));
        ((SwitchCompat) settings.findViewById(R.id.settingsStazioniMaxSwitch)).setChecked(true);
        assertTrue(settings.findViewById(R.id.settingsStazioniMaxSeek).isEnabled());
        ((SeekBar) settings.findViewById(R.id.settingsStazioniMaxSeek)).setProgress(30);
        // The number beside the seek bar follows its progress at once, before any save.
        assertEquals("30", text(settings, R.id.settingsStazioniMaxSeektext));
        ((SwitchCompat) settings.findViewById(R.id.settingsBlogSwitch)).setChecked(false);

        shadowOf(settings).clickMenuItem(R.id.save_settings);
        settle();
        assertEquals("Salvataggio avvenuto correttamente", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class, follow(settings).getClass());
        // home is started once, and the settings close
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertTrue(settings.isFinishing());

        // A fresh instance loads its values again, so these checks prove the save was kept,
        // including the alert switch that was never touched.
        SettingsActivity again = launch(SettingsActivity.class);
        assertEquals("Policoro Lido", text(again, R.id.settingsStazioniNameDescription));
        assertTrue(checked(again, R.id.settingsStazioniMaxSwitch));
        assertEquals("30", text(again, R.id.settingsStazioniMaxSeektext));
        assertFalse(checked(again, R.id.settingsBlogSwitch));
        assertTrue(checked(again, R.id.settingsAlertSwitch));

        // a save that gets no answer says so and stays on the settings
        server.stop();
        shadowOf(again).clickMenuItem(R.id.save_settings);
        settle();
        assertEquals("Non è stato possibile salvare le impostazioni", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(again).getNextStartedActivity());
        assertFalse(again.isFinishing());
    }
}
