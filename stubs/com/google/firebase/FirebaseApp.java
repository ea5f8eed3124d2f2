/*
 * Stand-in for Firebase's app object (Firebase's servers can't be reached here). It gives the
 * other Firebase stand-ins the application context and their tokens.
 */
package com.google.firebase;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseApp {

    public static Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }

    /** A token made once per install and kept in the app's preferences. */
    public static synchronized String installToken(String name) {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("firebase_stand_in", Context.MODE_PRIVATE);
        String token = preferences.getString(name, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(name, token).apply();
        }
        return token;
    }
}
