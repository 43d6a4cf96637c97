package it.zenlano.materameteo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start under Robolectric, its host here (see the README): the API stand-in started,
 * the launcher intent's activity created, each activity of the app that it starts followed, and
 * the last one shown: the text of its visible views printed and a screenshot saved as
 * target/screen.png. The system properties "activity" and "name", when given, are handed on as a
 * notification's extras.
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
        Activity activity = launch(intent);
        for (Intent next; (next = shadowOf(activity).peekNextStartedActivity()) != null && next.getComponent() != null; ) {
            activity = follow(activity);
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName());
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: target/screen.png");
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
