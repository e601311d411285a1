/*
 * Robolectric tests of MainActivity's loading, recovery, reporting, cookie backup and
 * native-bridge behaviour. Each test starts the activity from a launcher or link intent. It then
 * stands in for the browser by calling the captured WebViewClient's callbacks and by loading URLs
 * directly. It moves the paused main looper's clock forward with idle so that timers fire.
 * Assertions read the effects: the last loaded URL, the overlay's text and visibility, reload
 * counts, evaluated JavaScript, the "ms" preferences, started activities, and the reports that
 * reached Host.Portal. Every call to start replaces app, activity and webView, so after a second
 * start the test works with the new activity.
 */
package ar.com.meldedex.mystudents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS serves and reaches the local portal
public class MainActivityTest {
    private static final String START = "https://portal.example/plataform/";
    private static final String SITE = "https://portal.example";
    /**
     * Must match the overlay text exactly, including the line break.
     */
    private static final String RETRY = "No se pudo cargar.\nVerifica tu conexion y toca para reintentar.";
    /**
     * The prefix of each Portal entry: the request line plus the space that Portal puts before the
     * body.
     */
    private static final String ENDPOINT = "POST /plataform/ajax/ajaxAppDiag.php HTTP/1.1 ";
    private static final String HEX16 = "0123456789abcdef";
    /**
     * 64 lowercase hex characters, the well-formed remember token.
     */
    private static final String TOKEN = HEX16 + HEX16 + HEX16 + HEX16;

    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private WebView webView;

    private void start(Intent intent) {
        app = Host.launch(intent);
        activity = app.get();
        webView = Host.webView(activity);
    }

    private static void idle(double seconds) {
        // Advances the looper clock and runs every task that falls due in that window; for
        // example, 2.5 becomes 2500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    private String loaded() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /** The WebView loads url and the page finishes. */
    private void page(String url) {
        webView.loadUrl(url);
        client().onPageStarted(webView, url, null);
        client().onPageFinished(webView, url);
    }

    /**
     * mainFrame decides whether the failure belongs to the page itself or to one of its resources.
     */
    private void error(final boolean mainFrame) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(START); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // A host-lookup error, as when the name does not resolve.
        client().onReceivedError(webView, request, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
    }

    private Object msNative(String method, String... args) throws Exception {
        return Host.msNative(webView, method, args);
    }

    private void assertOverlay(String text) {
        TextView overlay = Host.overlay(activity);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(text, overlay.getText().toString());
    }

    private SharedPreferences backup() {
        // The preferences where the activity keeps its backup of the remember token, under the key
        // "rt".
        return activity.getSharedPreferences("ms", MainActivity.MODE_PRIVATE);
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void startLoadsStartUrlBehindTheOverlayUntilThePageFinishes() {
        start(Host.launcher());
        // Settings applied during launch, checked before any page event.
        assertEquals(Color.WHITE, shadowOf(webView).getBackgroundColor());
        assertEquals(100, webView.getSettings().getTextZoom());
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertOverlay("Cargando...");
        assertEquals(START, loaded());

        client().onPageStarted(webView, START, null);
        client().onPageFinished(webView, START);
        assertEquals(View.GONE, Host.overlay(activity).getVisibility());
        // Once the page has finished, 30 s without a new finish must not bring START back, so no
        // timer is left running.
        webView.loadUrl("about:blank");
        idle(30);
        assertEquals("about:blank", loaded());
    }

    @Test
    public void watchdogReloadsThreeTimesThenATapStartsAgain() {
        start(Host.launcher());
        // The page never finishes here; about:blank is loaded first so that a reload of START can
        // be seen, and each of the first three waits brings it back.
        for (int i = 0; i < 3; i++) {
            webView.loadUrl("about:blank");
            idle(7);
            assertEquals(START, loaded());
            assertOverlay("Cargando...");
        }
        // On the fourth stall the activity stops reloading and asks for a tap instead.
        webView.loadUrl("about:blank");
        idle(7);
        assertEquals("about:blank", loaded());
        assertOverlay(RETRY);

        // The tap loads START and resets the count, so the next stall reloads again.
        Host.overlay(activity).performClick();
        assertOverlay("Cargando...");
        assertEquals(START, loaded());
        webView.loadUrl("about:blank");
        idle(7);
        assertEquals(START, loaded());
    }

    @Test
    public void mainFrameErrorReloadsStartThreeTimesThenAsksForATap() {
        start(Host.launcher());
        // START finishes first, so the failures below come after a page that had loaded.
        page(START);
        for (int i = 0; i < 3; i++) {
            webView.loadUrl("about:blank");
            // Each main-frame error shows the loading text at once and loads START again within
            // 2.5 s.
            error(true);
            assertOverlay("Cargando...");
            idle(2.5);
            assertEquals(START, loaded());
        }
        // The fourth failure shows the retry text.
        error(true);
        assertOverlay(RETRY);
    }

    @Test
    public void subResourceErrorIsIgnoredAndAFailedPageKeepsTheOverlay() {
        start(Host.launcher());
        client().onPageStarted(webView, START, null);
        // A resource error does not stop the finished page from hiding the overlay.
        error(false);
        client().onPageFinished(webView, START);
        assertEquals(View.GONE, Host.overlay(activity).getVisibility());

        client().onPageStarted(webView, START, null);
        // A main-frame error between start and finish keeps the overlay up even after
        // onPageFinished.
        error(true);
        client().onPageFinished(webView, START);
        assertOverlay("Cargando...");
    }

    @Test
    public void stalledPageIsReportedAndReloadedAtMostTwicePerStart() throws Exception {
        try (Host.Portal portal = new Host.Portal()) {
            start(Host.launcher());
            page(START);
            // A page that has finished is not reloaded, however long it stays.
            idle(8);
            assertEquals(0, shadowOf(webView).getReloadInvocations());

            String url = START + "cursos";
            for (int i = 1; i <= 3; i++) {
                // The shadow's cache flag stays set from launch, so it is cleared before each
                // round to see whether this stall clears the cache.
                ReflectionHelpers.setField(shadowOf(webView), "clearCacheCalled", false);
                client().onPageStarted(webView, url, null);
                idle(8);
                // The rounds give 1, 2, 2: the third stall neither reloads nor reports.
                assertEquals(Math.min(i, 2), shadowOf(webView).getReloadInvocations());
                assertEquals(i <= 2, shadowOf(webView).wasClearCacheCalled());
                if (i <= 2) {
                    assertEquals(ENDPOINT + "{\"origen\":\"app\",\"estado\":\"STALL\",\"v\":\"1.0\",\"url\":\""
                            + url + "\",\"dom\":{}}", portal.next(10));
                }
            }
            // No third STALL report arrives.
            assertNull(portal.next(1));
        }
    }

    @Test
    public void probeReportsOkOncePerActivityAndBrokenEveryTime() throws Exception {
        try (Host.Portal portal = new Host.Portal()) {
            start(Host.launcher());
            page(SITE + "/ayuda");
            // A page outside /plataform/ gets no script evaluated.
            idle(2.5);
            assertNull(shadowOf(webView).getLastEvaluatedJavascript());

            String url = START + "inicio";
            // Escaped JSON; wrapped in quotes at the callback, it arrives as the JSON string a
            // script returns.
            String ok = "{\\\"cls\\\":\\\"ms-app\\\",\\\"css\\\":\\\"1\\\"}";
            String broken = "{\\\"cls\\\":\\\"\\\",\\\"css\\\":\\\"\\\"}";
            // The first good page reports OK and the second sends nothing, while each broken page
            // reports ROTO.
            String[] reports = {"OK", null, "ROTO", "ROTO"};
            for (int i = 0; i < reports.length; i++) {
                String dom = i < 2 ? ok : broken;
                page(url);
                idle(2.5);
                shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + dom + "\"");
                // The report carries the measure with its backslashes removed and its double
                // quotes turned into single ones; for example, ok becomes
                // {'cls':'ms-app','css':'1'}.
                String measured = dom.replace("\\", "").replace("\"", "'");
                assertEquals(reports[i] == null ? null : ENDPOINT + "{\"origen\":\"app\",\"estado\":\"" + reports[i]
                        + "\",\"v\":\"1.0\",\"url\":\"" + url + "\",\"dom\":\"'" + measured + "'\"}",
                        portal.next(reports[i] == null ? 1 : 10));
            }
        }
    }

    @Test
    public void rememberCookieIsBackedUpAndPutBackOnTheNextStart() throws Exception {
        start(Host.launcher());
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(SITE, "recordarme=" + TOKEN);
        // Pausing copies the value of the recordarme cookie into "rt".
        app.pause();
        assertEquals(TOKEN, backup().getString("rt", null));

        cookies.removeAllCookies(null);
        // With the cookies wiped, the next start restores the cookie from the backup.
        start(Host.launcher());
        assertTrue(cookies.getCookie(SITE).contains("recordarme=" + TOKEN));

        // clearUser removes the backup.
        msNative("clearUser");
        assertFalse(backup().contains("rt"));
    }

    @Test
    public void onlyAWellFormedRememberTokenIsBackedUp() throws Exception {
        start(Host.launcher());
        CookieManager cookies = CookieManager.getInstance();
        // Accepted forms: 64 hex characters, 16 hex characters, a colon and 16 more, or 16 hex
        // characters, an encoded colon and 32 more.
        String[] valid = {TOKEN, HEX16 + ":" + HEX16, HEX16 + "%3A" + HEX16 + HEX16};
        // Rejected: upper case, 63 characters, a dash as separator, and a cookie whose name only
        // begins with recordarme.
        String[] invalid = {"recordarme=" + TOKEN.toUpperCase(), "recordarme=" + TOKEN.substring(1),
                "recordarme=" + HEX16 + "-" + HEX16, "recordarmex=" + TOKEN};
        for (String value : valid) {
            cookies.removeAllCookies(null);
            cookies.setCookie(SITE, "recordarme=" + value);
            // setUser triggers the backup; each accepted value overwrites the one before it.
            msNative("setUser", "");
            assertEquals(value, backup().getString("rt", null));
        }
        for (String cookie : invalid) {
            // Clearing first means a null below reflects this cookie alone and not an earlier
            // backup.
            msNative("clearUser");
            cookies.removeAllCookies(null);
            cookies.setCookie(SITE, cookie);
            msNative("setUser", "");
            assertNull(cookie, backup().getString("rt", null));
        }
    }

    @Test
    public void pageReadsTheAppFacts() throws Exception {
        start(Host.launcher());
        assertEquals("1.0", msNative("getVersionName"));
        // The boxed result must be Integer 1, so the method returns an int.
        assertEquals(1, msNative("getVersionCode"));
        assertEquals(true, msNative("isStore"));
    }

    @Test
    public void openUrlOpensOnlyPortalLinksOverHttps() throws Exception {
        start(Host.launcher());
        String[] opened = {"https://portal.example/plataform/pdf/1", "https://campus.portal.example/aula"};
        // A look-alike host, plain http and a mailto address are all refused.
        String[] ignored = {"https://xportal.example/aula", "http://portal.example/aula", "mailto:a@portal.example"};
        for (String url : opened) {
            msNative("openUrl", url);
            // getNextStartedActivity removes what it returns, so each check sees only the activity
            // that this call started.
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        for (String url : ignored) {
            msNative("openUrl", url);
            assertNull(url, shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void deepLinksOnTheStartHostLoadInTheWebView() {
        start(link(START + "curso?id=3"));
        assertEquals(START + "curso?id=3", loaded());

        app.newIntent(link(START + "notas"));
        // The new intent is handled through posted work, so the looper runs it before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(START + "notas", loaded());
        // A subdomain, plain http and another host all leave the WebView where it was.
        String[] ignored = {"https://campus.portal.example/notas", "http://portal.example/notas", "https://otro.example/"};
        for (String url : ignored) {
            app.newIntent(link(url));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(START + "notas", loaded());
        }
    }
}
