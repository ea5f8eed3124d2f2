/*
 * Parses bundled JSON assets into public static menu models when the process starts, and gives
 * fragments access to MainActivity's private preferences. onCreate calls buildMenu(true),
 * buildMenu(false) and buildTab in that order, so menuLijst, menuLijstRight and menuTab are filled
 * before any activity runs. Every read and parse failure is logged and swallowed. The affected
 * field then keeps the value it had, or becomes null when Gson was given empty text. instance
 * stays null until onCreate assigns it.
 */
package com.jalnolor.mafiaway;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalnolor.mafiaway.model.MenuJSON;
import com.jalnolor.mafiaway.model.MenuLijstJSON;
import com.jalnolor.mafiaway.view.activity.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Locale;

import org.apache.http.impl.client.DefaultHttpClient;

public class MainApplication extends Application{
    private static final String TAG = "MAFIAWAYAPP";
    private static DefaultHttpClient client = new DefaultHttpClient();
    private static MainApplication app = new MainApplication();
    /**
     * Filled from menu1.json by buildMenu(true). This empty default stays only if onCreate has not
     * run or the parse threw.
     */
    public static MenuLijstJSON menuLijst = new MenuLijstJSON();
    /**
     * Counterpart filled from menu2.json by buildMenu(false).
     */
    public static MenuLijstJSON menuLijstRight = new MenuLijstJSON();
    /**
     * This field and credits are replaced on every buildMenu call, so each is parsed twice during
     * onCreate and ends with the second call's result.
     */
    public static MenuJSON berichten = new MenuJSON();
    public static MenuJSON credits = new MenuJSON();
    /**
     * Filled from menu.json by buildTab.
     */
    public static MenuLijstJSON menuTab = new MenuLijstJSON();
    public static MainApplication instance = null;
    /**
     * Captured in onCreate, so it is null before then.
     */
    public static Locale DEFAULT_LOCALE;

    public MainApplication() {

    }
    @Override
    public void onTerminate() {
        super.onTerminate();
        client = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        client = new DefaultHttpClient();
        buildMenu(true);
        buildMenu(false);
        buildTab();
        DEFAULT_LOCALE = Locale.getDefault();
        instance = this;
    }

    public static final MainApplication getApp() {
        return app;
    }


    /**
     * left picks both the menu file and the field that receives it.
     */
    public void buildMenu(boolean left) {
        try
        {
            String json="";
            AssetManager assetManager = this.getAssets();

            Gson gson = new Gson();
            Type entityMenu = new TypeToken<MenuJSON>(){}.getType();

            try {
                InputStream is = assetManager.open("json/berichten.json");
                // The buffer is sized from available() and filled by one read. new String decodes
                // the bytes with the platform default charset, which is UTF-8 on Android.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                json = new String(buffer);

            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            // json starts empty, so if berichten.json cannot be opened Gson receives an empty
            // string and berichten becomes null.
            berichten = gson.fromJson(json, entityMenu);


            try {
                InputStream is = assetManager.open("json/credits.json");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                json = new String(buffer);

            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            credits = gson.fromJson(json, entityMenu);

            String naam = "json/menu1.json";
            if (!left ) {
                naam ="json/menu2.json";
            }

            try {
                InputStream is = assetManager.open(naam);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                json = new String(buffer);

            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }


            Type entityType = new TypeToken<MenuLijstJSON>(){}.getType();

            // Only the chosen field is written; the other menu list keeps its value from the
            // earlier call.
            if (left) menuLijst = gson.fromJson(json, entityType);
            else menuLijstRight = gson.fromJson(json, entityType);
        } catch (Exception ex) {
            // Runtime failures such as malformed JSON from Gson land here and skip the remaining
            // assignments of this call.
            Log.e(TAG, ex.getMessage());
        }
    }


    public void buildTab() {
        try
        {
            String json="";
            AssetManager assetManager = this.getAssets();

            try {
                InputStream is = assetManager.open("json/menu.json");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                json = new String(buffer);

            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            Gson gson = new Gson();
            Type entityType = new TypeToken<MenuLijstJSON>(){}.getType();
            // menu.json is parsed with the same list type as the side menus. A failed open leaves
            // json empty, so menuTab becomes null.
            menuTab = gson.fromJson(json, entityType);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }


    /**
     * Returns MainActivity's private preferences for the fragment's host. It returns null when the
     * fragment is detached (getActivity() is null) or is hosted by another activity.
     */
    public static SharedPreferences getPreferences(Fragment fragment) {
        SharedPreferences preferences = null;
        if (fragment.getActivity() instanceof MainActivity) {
            preferences = ((MainActivity) fragment.getActivity()).getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) return preferences;
        }
        return preferences;
    }
}
