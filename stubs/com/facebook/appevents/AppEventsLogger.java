/* Stand-in for Facebook's app events (Facebook's servers can't be reached here): sends nothing. */
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    public static void activateApp(Application application) {
    }
}
