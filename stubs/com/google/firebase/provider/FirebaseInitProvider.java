/*
 * Stand-in for Firebase's start-up provider (Firebase's servers can't be reached here). Declared
 * in the manifest, it keeps the application context for the other Firebase stand-ins.
 */
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.util.UUID;

public class FirebaseInitProvider extends ContentProvider {
    private static Context context;

    @Override
    public boolean onCreate() {
        context = getContext().getApplicationContext();
        return false;
    }

    public static Context getApplicationContext() {
        return context;
    }

    /** A token made once per install and kept in the app's preferences. */
    public static synchronized String installToken(String name) {
        SharedPreferences preferences = context.getSharedPreferences("firebase_stand_in", Context.MODE_PRIVATE);
        String token = preferences.getString(name, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(name, token).apply();
        }
        return token;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
