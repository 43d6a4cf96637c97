/*
 * Lists the municipalities from the server and shows which one is currently selected. onCreate
 * reads the stored token and the user_city preference, with "matera" as default, and requests a
 * Firebase token when none is stored. It then logs a screen event and runs AsyncTaskComuni.
 * onCompleted builds Comuni objects for the list adapter. While doing so it finds the title of the
 * entry whose name matches user_city, ignoring case, and shows it in the header.
 */
package it.zenlano.materameteo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.HashMap;

public class ComuniActivity extends AppCompatActivity implements OnTaskCompleted
{
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    String token;

    String user_city;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comuni);

        setTitle("Seleziona il tuo comune");

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        token = preferences.getString("token", "");
        // Compared with each entry's name, not its title; the default "matera" matches an entry
        // named Matera in any letter case.
        user_city = preferences.getString("user_city", "matera");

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

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ComuniActivity");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // richiamo dell'asyncTask
        AsyncTaskComuni comuni = new AsyncTaskComuni(this,this, token);

        comuni.execute();
    }

    @Override
    public void onCompleted(ArrayList<HashMap<String, String>> result, String task)
    {
        // Kept for the header when no entry's name matches the stored city, for example when the
        // list is empty.
        String user_city_name = "Matera";
        ArrayList<Comuni> comuni = new ArrayList<>();
        // No reply (null) shows an empty list.
        for(int i = 0; result != null && i < result.size(); i++)
        {
            String id = result.get(i).get("id");
            String name = result.get(i).get("name");
            String title = result.get(i).get("title");
            String altitude = result.get(i).get("altitude");

            // When several entries match, the last one's title is shown.
            if(name.equalsIgnoreCase(user_city))
                user_city_name = title;

            comuni.add(new Comuni(id, title, name, altitude));
        }

        TextView header = findViewById(R.id.textComuniHeader);
        header.setText("Il comune attualmente selezionato è " + user_city_name);

        //Recupero l'elemento dal layout
        ListView comuniListView = findViewById(R.id.listComuni);
        //Setto l'adapter che permette di inserire i dati nella lista
        comuniListView.setAdapter(new AdapterComuni(this, comuni));

    }

    /**
     * Errors are ignored; the header and the list are left as they are.
     */
    @Override
    public void onCancelled(String error)
    {

    }
}
