/*
 * Checks sign-in, its failure paths, sign-up and sign-out end to end. Each test sets the account
 * that LoginManager returns, taps the login button and lets the app's tasks finish. It then reads
 * the default preferences and the drawer header of the MainActivity that follows.
 */
package it.zenlano.materameteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;

import com.facebook.login.LoginManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends Hosted {

    /**
     * These are the same default preferences the activities write, so the tests read what the app
     * stored.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static String header(MainActivity home, int id) {
        // Views of the drawer header live in header view 0, not in the activity layout.
        return text(((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0), id);
    }

    @Test
    public void signInStoresTheUserAndTheDrawerShowsIt() throws Exception {
        LoginManager.getInstance().setAccount("4001", "Giulia", "Verdi", "giulia@example.com");
        LoginActivity login = openFromDrawer(R.id.nav_login);
        login.findViewById(R.id.buttonLogin).performClick();
        settle();
        assertTrue(preferences.getBoolean("isLogged", false));
        assertEquals("Giulia Verdi", preferences.getString("user_name", ""));
        // No town was chosen, so the default "matera" goes to the server and comes back.
        assertEquals("matera", preferences.getString("user_city", ""));

        MainActivity home = follow(login);
        assertEquals("Giulia Verdi", header(home, R.id.textUserNomeCognome));
        assertEquals("giulia@example.com", header(home, R.id.textUserMail));
        // Once the user is signed in, the login item becomes the logout item.
        assertEquals("Effettua il logout",
                ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_login).getTitle().toString());
    }

    @Test
    public void signInCancelledOrUnansweredLeavesTheUserSignedOut() throws Exception {
        // No account is set here, so the sign-in ends as cancelled and only the toast is shown.
        LoginActivity login = launch(LoginActivity.class);
        login.findViewById(R.id.buttonLogin).performClick();
        settle();
        assertEquals("Accesso annullato", ShadowToast.getTextOfLatestToast());

        LoginManager.getInstance().setAccount("4002", "Luca", "Neri", "luca@example.com");
        // With the server stopped the task gets no user, so onCompleted shows the failure toast
        // and isLogged stays unset.
        server.stop();
        login.findViewById(R.id.buttonLogin).performClick();
        settle();
        assertEquals("Accesso non riuscito", ShadowToast.getTextOfLatestToast());
        assertFalse(preferences.getBoolean("isLogged", false));
    }

    @Test
    public void signUpCreatesTheAccountUnderItsOwnTitle() throws Exception {
        // A two-word first name and an accented last name must come back unchanged from the
        // server.
        LoginManager.getInstance().setAccount("4003", "Sara Maria", "Gallò", "sara@example.com");
        RegisterActivity register = openFromDrawer(R.id.nav_register);
        assertEquals("Registrati", register.getTitle().toString());
        register.findViewById(R.id.buttonLogin).performClick();
        settle();
        assertEquals("sara@example.com", preferences.getString("user_mail", ""));
        assertEquals("Sara Maria Gallò", header(follow(register), R.id.textUserNomeCognome));
    }

    @Test
    public void signOutAsksClearsThePreferencesAndRestartsHome() throws Exception {
        signIn("4004", "Paolo", "Russo", "paolo@example.com");
        MainActivity home = launch(MainActivity.class);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_login, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("paolo@example.com"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The key is removed, not set to false.
        assertFalse(preferences.contains("isLogged"));
        // Sign-out finishes this home screen and starts a new one, which shows the anonymous user.
        assertTrue(home.isFinishing());
        assertEquals("Utente Anonimo", header(follow(home), R.id.textUserNomeCognome));
    }
}
