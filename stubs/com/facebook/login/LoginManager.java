/*
 * Stand-in for the Facebook SDK's LoginManager (com.facebook.login). Facebook's sign-in service
 * can't be reached here, and this stand-in signs nobody in by itself: a sign-in ends cancelled
 * unless a test's or a run's own call to setAccount has handed it an account.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private JSONObject account;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Stand-in only: the account that the next sign-in signs in, or null for none. */
    public void setAccount(String id, String firstName, String lastName, String email) {
        try {
            account = id == null ? null : new JSONObject().put("id", id).put("first_name", firstName)
                    .put("last_name", lastName).put("email", email);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        if (account == null) {
            callback.onCancel();
        } else {
            callback.onSuccess(new LoginResult(new AccessToken(account)));
        }
    }
}
