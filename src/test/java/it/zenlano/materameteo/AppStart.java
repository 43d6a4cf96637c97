package it.zenlano.materameteo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start under Robolectric, its host here (see the README): the API stand-in started,
 * the launcher intent's activity created, each activity of the app that it starts followed, and
 * the last one shown: the text of its visible views printed and a screenshot saved as
 * target/screen.png. System properties, when given, act as the user and the outside world:
 * "activity" and "name" are handed on as a notification's extras, "account" (id,first name,last
 * name,e-mail) to the Facebook stand-in; "nav" selects that drawer item, then "click" taps the view
 * of that id, and "drawer" leaves the drawer open.
 */
@Config(qualifiers = "w360dp-h760dp")
public class AppStart extends Hosted {

    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (System.getProperty("activity") != null) {
            intent.putExtra("activity", System.getProperty("activity")).putExtra("name", System.getProperty("name", ""));
        }
        if (System.getProperty("account") != null) {
            String[] account = System.getProperty("account").split(",");
            LoginManager.getInstance().setAccount(account[0], account[1], account[2], account[3]);
        }
        Activity activity = followAll(launch(intent));
        if (System.getProperty("nav") != null) {
            ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id(activity, "nav"), 0);
            settle();
            activity = followAll(activity);
        }
        if (System.getProperty("click") != null) {
            activity.findViewById(id(activity, "click")).performClick();
            settle();
            activity = followAll(activity);
        }
        if (Boolean.getBoolean("drawer")) {
            ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName());
        print(screen);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("=== toast: " + ShadowToast.getTextOfLatestToast());
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: target/screen.png");
    }

    private static Activity followAll(Activity activity) throws Exception {
        for (Intent next; (next = shadowOf(activity).peekNextStartedActivity()) != null && next.getComponent() != null; ) {
            activity = follow(activity);
        }
        return activity;
    }

    private static int id(Activity activity, String property) {
        return activity.getResources().getIdentifier(System.getProperty(property), "id", activity.getPackageName());
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
