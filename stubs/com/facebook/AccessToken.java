/*
 * Stand-in for the Facebook SDK's AccessToken (com.facebook). Facebook's sign-in service can't be
 * reached here: a token stands for the account that LoginManager signed in.
 */
package com.facebook;

import org.json.JSONObject;

public class AccessToken {

    final JSONObject account;

    public AccessToken(JSONObject account) {
        this.account = account;
    }
}
