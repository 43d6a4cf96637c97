package it.zenlano.materameteo;

import android.os.Bundle;

/**
 * Sign-up: the server creates the account on the first Facebook sign-in, so this is the login
 * flow under its own title.
 */
public class RegisterActivity extends LoginActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle("Registrati");
    }
}
