/*
 * Runs the Facebook sign-in. The button asks LoginManager for the public_profile and email
 * permissions, and the registered callback reads the profile through a Graph "me" request. An
 * AsyncTaskFacebookAuth task then sends that profile with the saved token and city. The task
 * reports back to onCompleted, which stores the returned user in the default SharedPreferences and
 * replaces this screen with MainActivity. A cancelled sign-in only shows a toast, and an empty
 * reply leaves the stored preferences untouched.
 */
package it.zenlano.materameteo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Signs the user in with Facebook, sends the profile to the server with AsyncTaskFacebookAuth and
 * stores the returned user, then opens MainActivity.
 */
public class LoginActivity extends AppCompatActivity implements OnTaskCompleted
{
    SharedPreferences preferences;

    /**
     * Read once in onCreate; it is an empty string when no token was ever stored.
     */
    String token;

    String user_city;

    CallbackManager callbackManager;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        setTitle("Accedi");

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        token = preferences.getString("token", "");
        // Defaults to "matera" when no town was chosen; the value sent at sign-in is then replaced
        // by the server's city in onCompleted.
        user_city = preferences.getString("user_city", "matera");

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, getClass().getSimpleName());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                // The profile is read from Facebook, then sent to the server with the current city
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback()
                {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response)
                    {
                        // optString gives "" for a field Facebook did not return, such as a
                        // withheld email, so the task receives empty text instead of null; its
                        // answer arrives in onCompleted.
                        new AsyncTaskFacebookAuth(LoginActivity.this, LoginActivity.this, token, object.optString("email"), user_city,
                                object.optString("id"), object.optString("first_name"), object.optString("last_name")).execute();
                    }
                });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,first_name,last_name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel()
            {
                Toast.makeText(LoginActivity.this, "Accesso annullato", Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile", "email"));
            }
        });
    }

    @Override
    public void onCompleted(ArrayList<HashMap<String, String>> result, String task)
    {
        // null or empty when the server gave no user: the user stays logged out
        if (result == null || result.isEmpty())
        {
            Toast.makeText(this, "Accesso non riuscito", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only the first map is read; the server names the e-mail "user" and splits the name into
        // "nome" and "cognome".
        HashMap<String, String> user = result.get(0);
        // For example "Giulia" and "Verdi" give user_name "Giulia Verdi"; apply() changes the
        // in-memory values at once, so MainActivity already sees them when it starts.
        preferences.edit()
                .putBoolean("isLogged", true)
                .putString("user_id", user.get("id"))
                .putString("user_name", user.get("nome") + " " + user.get("cognome"))
                .putString("user_mail", user.get("user"))
                .putString("user_city", user.get("city"))
                .apply();

        startActivity(new Intent(this, MainActivity.class));
        // Finishing drops the login screen from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    @Override
    public void onCancelled(String error)
    {

    }
}
