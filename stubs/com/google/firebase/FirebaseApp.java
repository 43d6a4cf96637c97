/*
 * Stand-in for Firebase's FirebaseApp (com.google.firebase), which no registry here serves.
 * There is no Firebase project to join: initialising does nothing.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static final FirebaseApp INSTANCE = new FirebaseApp();

    public static FirebaseApp initializeApp(Context context) {
        return INSTANCE;
    }
}
