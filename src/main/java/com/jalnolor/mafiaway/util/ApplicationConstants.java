package com.jalnolor.mafiaway.util;

import com.jalnolor.mafiaway.BuildConfig;

public class ApplicationConstants {
    /**
     * System property that points the game's base URL elsewhere, e.g. at a test server.
     */
    public static final String BASE_URL_PROPERTY = "mafiaway.baseUrl";

    /**
     * The game's base URL, ending in a slash, to which page paths are appended.
     */
    public static String getDefaultUrl() {
        return System.getProperty(BASE_URL_PROPERTY, "https://ios.game.example/");
    }

    public static boolean loggingEnabled() {
        return BuildConfig.DEBUG;
    }
}
