package it.zenlano.materameteo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import apiserver.ApiServer;

/**
 * The host's part, for the start and the tests: the API stand-in started on the port that
 * server_url names, activities created as the system would start them, and the main looper run
 * while the app's tasks work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Hosted {

    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort());
    }

    @After
    public void stopServer() {
        server.stop();
        LoginManager.getInstance().setAccount(null, null, null, null);
    }

    /** Signs in through LoginActivity with the account handed to the Facebook stand-in. */
    static void signIn(String id, String firstName, String lastName, String email) throws Exception {
        LoginManager.getInstance().setAccount(id, firstName, lastName, email);
        LoginActivity login = launch(LoginActivity.class);
        login.findViewById(R.id.buttonLogin).performClick();
        settle();
    }

    /** Creates and resumes the activity that the intent names, then lets it load. */
    static <T extends Activity> T launch(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    static <T extends Activity> T launch(Class<T> type) throws Exception {
        return launch(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Selects the drawer item on a new home screen and launches the screen that it opens. */
    static <T extends Activity> T openFromDrawer(int item) throws Exception {
        MainActivity home = launch(MainActivity.class);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return follow(home);
    }

    /** Launches the next activity of the app that was started, as the system would. */
    static <T extends Activity> T follow(Activity from) throws Exception {
        for (Intent started; (started = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null) {
                return launch(started);
            }
        }
        throw new AssertionError("no activity of the app started from " + from.getClass().getSimpleName());
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the app's background tasks have been idle for a while. */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            quiet = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() ? 0 : quiet + 1;
            Thread.sleep(20);
        }
    }
}
