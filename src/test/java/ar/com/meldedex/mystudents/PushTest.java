/*
 * A single test of push tied to the signed-in user, driven through the page's MSNative calls.
 * setUser trims the id and hands it to OneSignal as the external id. While notifications are
 * disabled, setUser and enable both open OneSignal's permission activity. isOn follows
 * NotificationManager's enabled flag, and clearUser resets the external id to empty.
 */
package ar.com.meldedex.mystudents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.onesignal.OneSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push, in a JVM of its own (surefire's reuseForks is false): OneSignal keeps the first
 * Application it is started with, and its permission prompt goes to that one.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String PROMPT = "com.onesignal.core.activities.PermissionsActivity";

    /** The next activity the app started, waiting for OneSignal's own threads. */
    private static String nextStarted() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) return started.getComponent().getClassName();
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    @Test
    public void pushFollowsTheSignedInUser() throws Exception {
        MainActivity activity = Host.launch(Host.launcher()).get();
        WebView webView = Host.webView(activity);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Notifications are off before sign-in, so setUser leads to the prompt.
        shadowOf(notifications).setNotificationsEnabled(false);
        // The spaces around the id are trimmed before it reaches OneSignal.
        Host.msNative(webView, "setUser", " alumno-42 ");
        assertEquals("alumno-42", OneSignal.getUser().getExternalId());
        assertEquals(PROMPT, nextStarted());
        assertFalse((Boolean) Host.msNative(webView, "isOn"));
        // Still disabled, so enable opens the prompt again.
        Host.msNative(webView, "enable");
        assertEquals(PROMPT, nextStarted());

        // isOn reads the current system flag, so turning it on is seen at once.
        shadowOf(notifications).setNotificationsEnabled(true);
        assertTrue((Boolean) Host.msNative(webView, "isOn"));
        Host.msNative(webView, "clearUser");
        assertEquals("", OneSignal.getUser().getExternalId());
    }
}
