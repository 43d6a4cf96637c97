/*
 * Shows one blog article, chosen by the id extra of the starting Intent, and shows an interstitial
 * ad as soon as it loads. onCreate gets the stored Firebase token, requesting one when it is
 * empty, and logs a screen event with the id. It then fades in a progress overlay and runs an
 * AsyncTaskBlog for that id. onCompleted fills the title, data, HTML text, user and header image
 * from the first returned map, wires the share button and fades the overlay out. onCancelled does
 * nothing.
 */
package it.zenlano.materameteo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class BlogViewActivity extends AppCompatActivity implements OnTaskCompleted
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
        setContentView(R.layout.activity_blog_view);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        token = preferences.getString("token", "");
        // An empty token triggers a Firebase request whose result is only stored; the task started
        // below already holds the empty value.
        if(token!=null && token.equalsIgnoreCase(""))
        {
            FirebaseApp.initializeApp(this);
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>()
            {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult)
                {
                    token = instanceIdResult.getToken();
                    preferences.edit().putString("token", token).apply();
                }
            });
        }

        // Load and show Ad
        final com.google.android.gms.ads.InterstitialAd mInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        // The ad is shown from onAdLoaded, on top of the article; the other callbacks are left
        // empty.
        mInterstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded()
            {
                mInterstitialAd.show();
            }

            public void onAdFailedToLoad(int errorCode)
            {
            }

            public void onAdOpened()
            {
            }

            public void onAdLeftApplication()
            {
            }

            public void onAdClosed()
            {
            }
        });

        // leggo estra
        Intent data = getIntent();
        // A missing extra gives null, and the analytics text below then ends in "null".
        String id = data.getStringExtra("id");

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();
        // The content type joins the screen name and the article id; for example, id 42 gives
        // "BlogViewActivity | 42".
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "BlogViewActivity | " + id);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);


        // richiamo dell'asyncTask
        AsyncTaskBlog blog = new AsyncTaskBlog(this,this, token,   id);

        // The overlay fades in from transparent to 0.9 alpha before the request starts.
        progressBarHolder = findViewById(R.id.progressBarHolder);
        progressBarHolder.setAlpha(0.0f);
        progressBarHolder.setVisibility(View.VISIBLE);
        progressBarHolder.animate().alpha(0.9f).setListener(null);

        blog.execute();
    }

    @Override
    public void onCompleted(ArrayList<HashMap<String, String>> result, String task)
    {
        // Only the first map is read. Without one (no reply, or an article the server can't give)
        // there is nothing to show and the screen closes. These values are final because the
        // share click listener captures them.
        if (result == null || result.isEmpty()) {
            finish();
            return;
        }
        final String id = result.get(0).get("id");
        final String title = result.get(0).get("title");
        final String name = result.get(0).get("name");
        final String image = result.get(0).get("image");
        String category = result.get(0).get("category");

        // The category, not the article title, becomes the screen title.
        setTitle(category);

        String data = result.get(0).get("data");
        String text = result.get(0).get("text");
        String user = result.get(0).get("user");

        TextView articleTitle  = findViewById(R.id.articleTitle);
        TextView articleData   = findViewById(R.id.articleData);
        TextView articleText   = findViewById(R.id.articleText);
        TextView articleUser   = findViewById(R.id.articleUser);
        ImageView articleImage = findViewById(R.id.articleImage);

        // Calcolo la dimensione iniziale in px
        int width = getWindowManager().getDefaultDisplay().getWidth();

        // Title and text may contain HTML markup and are rendered through Html.fromHtml; data and
        // user are set as plain text.
        articleTitle.setText(Html.fromHtml(title));
        articleData.setText(data);
        articleText.setText(Html.fromHtml(text));
        articleUser.setText(user);

        // The address joins site_url, /GetImage/, the image value with -w=0-h=0-q=90, then
        // /id.jpg; for example, image "abc" and id "7" end in /GetImage/abc-w=0-h=0-q=90/7.jpg.
        // Resizing to the display width with height 0 keeps the aspect ratio.
        Picasso.with(this)
                .load(getResources().getString(R.string.site_url) + "/GetImage/" + image + "-w=0-h=0-q=90/" + id + ".jpg")
                .resize(width, 0)
                .placeholder(R.drawable.ic_placeholder)
                .into(articleImage);

        ImageButton button = findViewById(R.id.shareButton);
        // Shares plain text: the title is the subject, and the body is the title followed by a
        // blog address built from id and name.
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Any failure to start the chooser is swallowed, so the tap does nothing.
                try
                {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, title + " | https://www.blog-host.example/blog/view/" + id +"/" + name);
                    startActivity(Intent.createChooser(sendIntent, "Condividi l'articolo"));
                }
                catch(Exception e) {
                }

            }
        });

        // Fades from 0.9 to 0 and sets GONE only when the animation ends.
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
     * Errors are ignored: the overlay stays up and the screen stays open, unlike an empty result,
     * which closes it.
     */
    @Override
    public void onCancelled(String error)
    {

    }
}
