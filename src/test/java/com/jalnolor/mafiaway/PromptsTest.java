/*
 * Exercises the review prompt, push popups and file chooser results under Robolectric. Inputs are
 * AppPrefs timestamps, a RemoteMessage fed straight to the service, and results delivered through
 * the activity shadow. Review tests move firstInstallTime and lastReviewTime back by whole days
 * before each fresh start, then check whether a new dialog appears. Push and chooser tests cover
 * both the current MainActivity and the tabbed view.activity.MainActivity, whose chooser uses
 * request code 100 instead of 1001.
 */
package com.jalnolor.mafiaway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.jalnolor.mafiaway.view.fragment.TabFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Review prompt, push popups and file uploads. */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {
    /**
     * One day in milliseconds, used to move stored timestamps into the past.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private static SharedPreferences appPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
    }

    private static MainActivity start() {
        TestServer.route();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * A start that shows no new dialog leaves the latest AlertDialog unchanged, and null is
     * returned. Otherwise the new dialog must carry the review title.
     */
    private static AlertDialog reviewDialogOnStart() {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == before) {
            return null;
        }
        assertEquals("Beoordeel onze app", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idled so that work the button handlers post to the main looper finishes before prefs are
        // read.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void reviewIsAskedAfterThreeDaysAndNeverAfterReview() {
        // Three days after install is enough for the prompt. The positive button sets
        // reviewCompleted, and then no prompt appears.
        appPrefs().edit().putLong("firstInstallTime", System.currentTimeMillis() - 3 * DAY).apply();

        click(reviewDialogOnStart(), AlertDialog.BUTTON_POSITIVE);

        assertTrue(appPrefs().getBoolean("reviewCompleted", false));
        assertNull(reviewDialogOnStart());
    }

    @Test
    public void reviewPromptKeepsItsSchedule() {
        // A first start with no stored time records firstInstallTime and shows nothing.
        assertNull(reviewDialogOnStart());
        assertTrue(appPrefs().getLong("firstInstallTime", 0) > 0);

        // Two days after install is still too early.
        appPrefs().edit().putLong("firstInstallTime", System.currentTimeMillis() - 2 * DAY).apply();
        assertNull(reviewDialogOnStart());

        appPrefs().edit().putLong("firstInstallTime", System.currentTimeMillis() - 10 * DAY).apply();
        // The negative button stores lastReviewTime, which suppresses the prompt on the very next
        // start.
        click(reviewDialogOnStart(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(appPrefs().getLong("lastReviewTime", 0) > 0);
        assertNull(reviewDialogOnStart());

        // Seven days after lastReviewTime the prompt returns. The neutral button sets
        // neverAskReview, which still holds 30 days later.
        appPrefs().edit().putLong("lastReviewTime", System.currentTimeMillis() - 7 * DAY).apply();
        click(reviewDialogOnStart(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(appPrefs().getBoolean("neverAskReview", false));
        appPrefs().edit().putLong("lastReviewTime", System.currentTimeMillis() - 30 * DAY).apply();
        assertNull(reviewDialogOnStart());
    }

    /**
     * A null title or message is left out of the bundle, so the service puts null extras into both
     * broadcasts.
     */
    private static void push(String title, String message) {
        Bundle data = new Bundle();
        if (title != null) {
            data.putString("title", title);
        }
        if (message != null) {
            data.putString("message", message);
        }
        // onMessageReceived is called directly on a created service. Its broadcasts reach the
        // receivers once the main looper idles.
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pushShowsPopupAndOkClearsNotifications() {
        NotificationManager notifications = (NotificationManager) start().getSystemService(Context.NOTIFICATION_SERVICE);
        // A posted notification lets the test show that OK clears every notification.
        notifications.notify(7, new Notification());

        push("Aanval", "Je bent aangevallen");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Aanval", shadowOf(dialog).getTitle().toString());
        assertEquals("Je bent aangevallen", shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // With both fields missing, the popup falls back to its built-in title and text.
        push(null, null);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nieuw bericht", shadowOf(dialog).getTitle().toString());
        assertEquals("Je hebt een nieuw bericht ontvangen.", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void pushShowsTabbedDialogOnlyWhileResumed() {
        ActivityController<com.jalnolor.mafiaway.view.activity.MainActivity> controller =
                Robolectric.buildActivity(com.jalnolor.mafiaway.view.activity.MainActivity.class).setup();

        // The tabbed screen shows title and message in a dialog's alertTitle and message views.
        push("Bende", "Vergadering");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bende", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Vergadering", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        controller.pause();
        push("Bende", "Nog een");
        // Still the same dialog object after pause, so a push while paused shows nothing.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    /**
     * Records every value the page receives, so each test can check the callback was answered
     * exactly once and with what.
     */
    private static final class Callback implements ValueCallback<Uri[]> {
        final List<Uri[]> values = new ArrayList<>();

        @Override
        public void onReceiveValue(Uri[] value) {
            values.add(value);
        }
    }

    /**
     * One URI goes in data. Two or more go in ClipData, which is seeded with the first URI. At
     * least one URI is needed.
     */
    private static Intent picked(Uri... uris) {
        Intent data = new Intent();
        if (uris.length == 1) {
            data.setData(uris[0]);
        } else {
            ClipData clip = ClipData.newRawUri("files", uris[0]);
            for (int i = 1; i < uris.length; i++) {
                clip.addItem(new ClipData.Item(uris[i]));
            }
            data.setClipData(clip);
        }
        return data;
    }

    @Test
    public void currentScreenFileChooserHandsChosenFilesToPage() {
        MainActivity activity = start();
        WebView webView = activity.findViewById(R.id.webView);
        Uri a = Uri.parse("content://files/a.png");
        Uri b = Uri.parse("content://files/b.png");

        Callback one = new Callback();
        // Null params make the client use its generic picker intent. true means the client will
        // answer the callback.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, one, null));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // 1001 is FILE_CHOOSER_REQUEST_CODE, and the picker is wrapped in a system chooser.
        assertEquals(1001, request.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
        // The result goes back through the activity, and the test expects it to reach the client's
        // handler.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked(a));
        assertArrayEquals(new Uri[] {a}, one.values.get(0));

        Callback two = new Callback();
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, two, null);
        request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked(a, b));
        assertArrayEquals(new Uri[] {a, b}, two.values.get(0));

        Callback cancelled = new Callback();
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, cancelled, null);
        // A cancel with no data still answers the callback once, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.values.size());
        assertNull(cancelled.values.get(0));
    }

    @Test
    public void tabbedScreenFileChooserHandsChosenFilesOrNothingToPage() {
        com.jalnolor.mafiaway.view.activity.MainActivity activity =
                Robolectric.buildActivity(com.jalnolor.mafiaway.view.activity.MainActivity.class).setup().get();
        TabFragment home = (TabFragment) activity.getSupportFragmentManager().getFragments().get(0);
        WebView webView = home.getView().findViewById(R.id.webview);
        Uri a = Uri.parse("content://files/a.png");
        Uri b = Uri.parse("content://files/b.png");

        Callback callback = new Callback();
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The tabbed screen asks for files with request code 100.
        assertEquals(100, request.requestCode);
        // A cancel that carries a picked URI still yields null here, so on this screen the result
        // code decides, not the data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, picked(a));
        assertEquals(1, callback.values.size());
        assertNull(callback.values.get(0));

        Callback both = new Callback();
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, both, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked(a, b));
        assertArrayEquals(new Uri[] {a, b}, both.values.get(0));

        Callback single = new Callback();
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, single, null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked(b));
        assertArrayEquals(new Uri[] {b}, single.values.get(0));
    }
}
