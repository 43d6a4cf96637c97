/*
 * Shows the latest blog articles as a list. onCreate loads the stored Firebase instance token,
 * requesting a new one when none is stored, and logs a screen event. It then fades in a progress
 * overlay and starts an AsyncTaskBlog with an empty id. onCompleted turns the returned maps into
 * Article objects for the RecyclerView adapter and fades the overlay out. Errors reported through
 * onCancelled do nothing.
 */
package it.zenlano.materameteo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.HashMap;

public class BlogActivity extends AppCompatActivity implements OnTaskCompleted
{

    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    String token;

    FrameLayout progressBarHolder;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog);

        setTitle("Le ultime News");

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // An empty stored token starts an asynchronous request. The task below is created before
        // that request returns, so on a first run it is given the empty token.
        token = preferences.getString("token", "");
        if(token!=null && token.equalsIgnoreCase(""))
        {
            FirebaseApp.initializeApp(this);
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>()
            {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult)
                {
                    // Saves the new token in preferences, where the other screens read it; the
                    // task already started keeps the old value.
                    token = instanceIdResult.getToken();
                    preferences.edit().putString("token", token).apply();
                }
            });
        }

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "BlogActivity");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);


        // richiamo dell'asyncTask
        AsyncTaskBlog blog = new AsyncTaskBlog(this,this, token,   "");

        // The overlay starts transparent and fades to 0.9 alpha while the request runs.
        progressBarHolder = findViewById(R.id.progressBarHolder);
        progressBarHolder.setAlpha(0.0f);
        progressBarHolder.setVisibility(View.VISIBLE);
        progressBarHolder.animate().alpha(0.9f).setListener(null);

        // Started only after the overlay is visible, so the reply delivered through onCompleted
        // can hide it.
        blog.execute();
    }

    @Override
    public void onCompleted(ArrayList<HashMap<String, String>> result, String task)
    {
        ArrayList<Article> articles = new ArrayList<>();

        // At most 30 articles are shown, and a shorter result shows all of them. Missing keys come
        // through as null. No reply (null) shows an empty list.
        for(int i = 0; result != null && i < Math.min(30, result.size()); i++)
        {
            String id = result.get(i).get("id");
            String title = result.get(i).get("title");
            String image = result.get(i).get("image");
            String category = result.get(i).get("category");
            String data = result.get(i).get("data");

            articles.add(new Article(id, title, image, category, data));
        }

        //Recupero l'elemento dal layout
        RecyclerView articlesRecyclerView = findViewById(R.id.listBlog);
        //Setto l'adapter che permette di inserire i dati nella lista
        articlesRecyclerView.setAdapter(new AdapterBlog(this, articles));

        // Fades from 0.9 back to 0, and only when the animation ends is the overlay set to GONE
        // and taken out of the layout.
        progressBarHolder = findViewById(R.id.progressBarHolder);
        progressBarHolder.setAlpha(0.9f);
        progressBarHolder.animate().alpha(0.0f).setListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                progressBarHolder.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Errors are ignored, so the overlay shown in onCreate stays on screen.
     */
    @Override
    public void onCancelled(String error)
    {

    }
}
