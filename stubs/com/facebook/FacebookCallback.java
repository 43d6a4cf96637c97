/*
 * Stand-in for the Facebook SDK's FacebookCallback (com.facebook). Facebook's sign-in service
 * can't be reached here; see LoginManager.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();
}
