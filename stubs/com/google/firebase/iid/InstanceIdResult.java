/*
 * Stand-in for Firebase's InstanceIdResult (com.google.firebase.iid), which no registry here serves.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
