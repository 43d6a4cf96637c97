/*
 * Stand-in for the Facebook SDK's CallbackManager (com.facebook). Facebook's sign-in service can't
 * be reached here; see LoginManager.
 */
package com.facebook;

public interface CallbackManager {

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
