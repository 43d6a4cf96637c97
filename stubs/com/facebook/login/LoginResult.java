/*
 * Stand-in for the Facebook SDK's LoginResult (com.facebook.login). Facebook's sign-in service
 * can't be reached here; see LoginManager.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
