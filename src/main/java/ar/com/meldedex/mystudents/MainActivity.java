package ar.com.meldedex.mystudents;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.onesignal.Continue;
import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends BridgeActivity {

    private boolean pushOn  = false;
    private boolean helloSent = false;   // ping OK: una sola vez por sesion
    private int     pageToken = 0;       // cada pagina tiene su token
    private int     finishedToken = 0;   // token del ultimo pageFinished OK
    private int     stallRetries = 0;
    private int     errorRetries = 0;
    private int     startRetries = 0;

    // --- Pantalla de carga nativa (TextView; no depende de JS) ---
    private android.widget.TextView loadingView;
    private boolean pageFailed = false;   // true si ESTA pagina fallo (error en el main-frame)

    private void showLoading(final String text, final boolean retry) {
        try {
            if (loadingView == null) {
                loadingView = new android.widget.TextView(this);
                loadingView.setGravity(android.view.Gravity.CENTER);
                loadingView.setTextColor(0xFF475569);
                loadingView.setTextSize(16);
                loadingView.setBackgroundColor(0xFFFFFFFF);
                // The overlay is created once and stacked over the bridge content, then reused for
                // every later message.
                addContentView(loadingView, new android.view.ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT));
            }
            loadingView.setText(text);
            loadingView.setVisibility(android.view.View.VISIBLE);
            loadingView.setOnClickListener(retry ? new android.view.View.OnClickListener() {
                public void onClick(android.view.View v) {
                    // The tap gives fresh budgets to all three retry counters and clears
                    // finishedToken so the start watchdog waits for a new finish; pageToken is kept.
                    finishedToken = 0;
                    errorRetries = 0;
                    startRetries = 0;
                    stallRetries = 0;
                    showLoading("Cargando...", false);
                    try { bridge.getWebView().loadUrl(getString(R.string.start_url)); } catch (Throwable e2) {}
                    armStartWatchdog();
                }
            } : null);
            loadingView.setClickable(retry);
        } catch (Throwable t) {}
    }

    private void hideLoading() {
        try {
            if (loadingView != null) {
                loadingView.setVisibility(android.view.View.GONE);
            }
        } catch (Throwable t) {}
    }

    // Vigilancia de arranque (NO bloqueante): si a los 7s sigue sin haber pageFinished,
    // recarga el inicio hasta 3 veces y, si no, muestra "Toca para reintentar".
    private void armStartWatchdog() {
        final WebView wv = bridge.getWebView();
        wv.postDelayed(new Runnable() {
            public void run() {
                // Only the retry tap clears finishedToken, so after a finish this watchdog stops
                // until the tap re-arms it.
                if (finishedToken > 0) return;            // por fin cargo: fin
                if (startRetries < 3) {
                    startRetries++;
                    try { wv.loadUrl(getString(R.string.start_url)); } catch (Throwable ex) {}
                    // The same runnable is re-posted. With 3 reloads at 7, 14 and 21 s, the retry
                    // message appears about 28 s after arming.
                    wv.postDelayed(this, 7000);
                } else {
                    showLoading("No se pudo cargar.\nVerifica tu conexion y toca para reintentar.", true);
                }
            }
        }, 7000);
    }

    // Reporte con literal crudo (sin comillas alrededor): lo usa el estado STALL con "dom":{}
    private void reportRaw(final String estado, final String pageUrl, final String raw) {
        // The network call runs off the UI thread.
        new Thread(new Runnable() { public void run() {
            HttpURLConnection con = null;
            try {
                Uri s = Uri.parse(getString(R.string.start_url));
                URL ep = new URL("https://" + s.getHost() + "/plataform/ajax/ajaxAppDiag.php");
                con = (HttpURLConnection) ep.openConnection();
                con.setRequestMethod("POST"); con.setDoOutput(true);
                con.setConnectTimeout(8000); con.setReadTimeout(8000);
                con.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android; PortalApp; wv)");
                con.setRequestProperty("Content-Type", "text/plain");
                // raw is inserted as a JSON value, not as a string, so callers must pass a valid
                // JSON literal; the only one used here is "{}". Double quotes are stripped from
                // the URL so it stays inside its string.
                String json = "{\"origen\":\"app\",\"estado\":\"" + estado
                            + "\",\"v\":\"" + getVersionNameSafe()
                            + "\",\"url\":\"" + (pageUrl == null ? "" : pageUrl.replace("\"", ""))
                            + "\",\"dom\":" + raw + "}";
                try (OutputStream os = con.getOutputStream()) { os.write(json.getBytes("UTF-8")); }
                // Reading the response code makes the request complete. The body is ignored and
                // any failure is swallowed, with no retry; the connection is closed either way.
                con.getResponseCode();
            } catch (Exception e) {} finally { if (con != null) con.disconnect(); }
        }}).start();
    }

    // --- Cliente del WebView: vigila cargas trabadas, reintenta errores del main-frame y, en las
    // paginas de /plataform del sitio propio, mide el DOM y lo reporta (OK una vez/sesion, ROTO siempre).
    private void installProbe() {
        try {
            bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
                @Override
                public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    pageFailed = false;               // arranca una pagina nueva: reseteamos el flag de fallo
                    // WATCHDOG: a los 8s de empezar a cargar, si pageFinished no disparo, forzar un
                    // reload. Solo para el sitio propio y maximo 2 veces por arranque.
                    try {
                        String sh = Uri.parse(getString(R.string.start_url)).getHost();
                        Uri pu = Uri.parse(url);
                        if (sh != null && sh.equals(pu.getHost())) {
                            // Only pages on the start host get a token. Each new own-site start
                            // invalidates every earlier pending stall check.
                            final int token = ++pageToken;
                            view.postDelayed(new Runnable() { public void run() {
                                if (token != pageToken) return;       // ya hubo otra carga: no hay stall
                                if (finishedToken == token) return;   // la pagina SI termino: no hay stall
                                if (stallRetries >= 2) return;        // tope 2 reloads/arranque
                                stallRetries++;
                                reportRaw("STALL", url, "{}");
                                // limpia la cache y recarga la pagina
                                try {
                                    // clearCache(true) also deletes the disk cache before the
                                    // reload.
                                    view.clearCache(true);
                                    view.reload();
                                } catch (Throwable ex) {}
                            }}, 8000);
                        }
                    } catch (Exception e) {}
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                    super.onReceivedError(view, req, err);
                    try {
                        // Only main-frame errors count; subresource errors are ignored. The retry
                        // reloads start_url, not the URL that failed. Up to 3 attempts are
                        // allowed, and only the retry tap resets them.
                        if (req != null && req.isForMainFrame()) {
                            pageFailed = true;
                            if (errorRetries < 3) {
                                errorRetries++;
                                showLoading("Cargando...", false);
                                view.postDelayed(new Runnable() { public void run() {
                                    try { view.loadUrl(getString(R.string.start_url)); } catch (Throwable ex) {}
                                }}, 2500);
                            } else {
                                showLoading("No se pudo cargar.\nVerifica tu conexion y toca para reintentar.", true);
                            }
                        }
                    } catch (Throwable t) {}
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // onReceivedError sets pageFailed before this callback and onPageStarted
                    // clears it, so a failed main frame never hides the overlay or counts as
                    // loaded.
                    if (pageFailed) return;           // pagina fallida: no marcar como OK
                    // finishedToken records the latest own-site page token seen at a successful
                    // finish. The stall check in onPageStarted compares its own token against it.
                    finishedToken = pageToken;
                    // If the first page to finish is not on the start host, pageToken is still 0.
                    // Forcing 1 keeps the start watchdog's "finishedToken > 0" test true once
                    // anything has loaded.
                    if (finishedToken == 0) finishedToken = 1;
                    hideLoading();
                    try {
                        String sh = Uri.parse(getString(R.string.start_url)).getHost();
                        Uri pu = Uri.parse(url);
                        if (sh == null || !sh.equals(pu.getHost())) return;            // solo sitio propio
                        final String path = pu.getPath();
                        if (path == null || !path.contains("/plataform")) return; // solo la plataforma
                        // Fields are sliced to bound the payload, and any exception is returned as
                        // a string instead of failing the evaluation.
                        String eval = "(function(){try{return JSON.stringify({" +
                            "cls:(document.body?document.body.className:'').slice(0,80)," +
                            "css:getComputedStyle(document.documentElement).getPropertyValue('--ms-css').trim()," +
                            "n:document.styleSheets.length," +
                            "sc:document.scripts.length," +
                            "msn:typeof window.MSNative," +
                            "cap:typeof window.Capacitor," +
                            "sw:(navigator.serviceWorker&&navigator.serviceWorker.controller)?1:0," +
                            "rs:document.readyState," +
                            "t:document.title.slice(0,30)});}catch(e){return 'err '+e;}})()";
                        // The 2.5 s delay lets page scripts and styles apply before measuring. The
                        // report uses view.getUrl() at that moment, which can differ from url
                        // after a navigation.
                        view.postDelayed(new Runnable() { public void run() {
                            view.evaluateJavascript(eval, new ValueCallback<String>() {
                                public void onReceiveValue(String s) { reportProbe(view.getUrl(), s); }
                            });
                        }}, 2500);
                    } catch (Exception e) {}
                }
            });
        } catch (Throwable t) {}
    }

    private void reportProbe(final String pageUrl, final String res) {
        if (res == null) return;
        // broken: falta la marca ms-app o el CSS propio. El valor llega escapado por evaluateJavascript,
        // por eso se busca css\":\"1 (la clave "css" con valor "1").
        boolean broken = !(res.contains("ms-app") && res.contains("css\\\":\\\"1"));
        if (!broken) {
            // helloSent belongs to this activity instance and is set before the send, so a failed
            // OK ping is not retried. ROTO reports are sent on every probe.
            if (helloSent) return;      // ping OK: una sola vez por sesion
            helloSent = true;
        }
        new Thread(new Runnable() { public void run() {
            HttpURLConnection con = null;
            try {
                Uri s = Uri.parse(getString(R.string.start_url));
                URL url = new URL("https://" + s.getHost() + "/plataform/ajax/ajaxAppDiag.php");
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST"); con.setDoOutput(true);
                con.setConnectTimeout(8000); con.setReadTimeout(8000);
                con.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android; PortalApp; wv)");
                con.setRequestProperty("Content-Type", "text/plain");
                // Envia estado, version, url y el DOM medido (sin barras y con comillas simples).
                String json = "{\"origen\":\"app\",\"estado\":\"" + (broken ? "ROTO" : "OK") + "\",\"v\":\"" + getVersionNameSafe()
                    + "\",\"url\":\"" + (pageUrl == null ? "" : pageUrl.replace("\"", ""))
                    + "\",\"dom\":\"" + res.replace("\\", "").replace("\"", "'") + "\"}";
                try (OutputStream os = con.getOutputStream()) { os.write(json.getBytes("UTF-8")); }
                con.getResponseCode();
            } catch (Exception e) {} finally { if (con != null) con.disconnect(); }
        }}).start();
    }

    private String getVersionNameSafe() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return ""; }
    }

    // =========================================================================================
    //  RECORDAR SESION
    //
    //  Guarda una copia nativa (SharedPreferences) de la cookie "recordarme" y la reinyecta en el
    //  WebView si alguna vez se pierde.
    // =========================================================================================

    private String site() {
        try {
            Uri u = Uri.parse(getString(R.string.start_url));
            // This fallback origin is used when start_url has no scheme or host.
            if (u.getScheme() == null || u.getHost() == null) return "https://portal.example";
            return u.getScheme() + "://" + u.getHost();
        } catch (Exception e) { return "https://portal.example"; }
    }

    private String rememberName() {
        String n = getString(R.string.remember_cookie_name);
        // An empty name turns off backup and restore.
        return n == null ? "" : n.trim();
    }

    // Lee el valor de la cookie `name` que tenga el WebView en este momento (o null).
    private String readCookie(String name) {
        String all = CookieManager.getInstance().getCookie(site());
        if (all == null) return null;
        for (String part : all.split(";")) {
            String p = part.trim();
            // The "=" in the prefix keeps a cookie such as "rmx=..." from matching the name "rm".
            // The first match wins.
            if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
        }
        return null;
    }

    // Formatos aceptados: 64 hex, o selector:verificador en hex (el ':' puede venir codificado).
    private boolean validToken(String v) {
        if (v == null) return false;
        // Matching covers the whole string and only lowercase hex. For example, 64 hex chars pass,
        // as does 16 hex + "%3A" + 16 hex; uppercase hex fails.
        return v.matches("[a-f0-9]{64}") || v.matches("[a-f0-9]{16,32}(:|%3A|%3a)[a-f0-9]{16,64}");
    }

    // Copia de seguridad: si el WebView tiene una recordarme valida, la guarda en las preferencias.
    private void backupRemember() {
        String name = rememberName();
        if (name.length() == 0) return;
        String v = readCookie(name);
        if (validToken(v)) {
            // The "ms"/"rt" keys are shared with restoreRemember and clearRemember. apply() writes
            // asynchronously.
            getSharedPreferences("ms", MODE_PRIVATE).edit().putString("rt", v).apply();
        }
    }

    // Red de seguridad: si no hay recordarme valida y hay copia nativa valida, la reinyecta.
    private boolean restoreRemember() {
        String name = rememberName();
        if (name.length() == 0) return false;
        // A valid cookie already in the WebView is never overwritten by the backup.
        if (validToken(readCookie(name))) return false;              // ya hay una válida: nada que hacer
        String backup = getSharedPreferences("ms", MODE_PRIVATE).getString("rt", null);
        if (!validToken(backup)) return false;                       // nada guardado para restaurar
        CookieManager.getInstance().setCookie(site(),
            name + "=" + backup + "; Max-Age=7776000; Path=/; Secure; HttpOnly");
        // Flush writes the injected cookie to disk before the first page load.
        CookieManager.getInstance().flush();
        return true;
    }

    // Al salir a mano: borra la copia nativa para que no vuelva a entrar solo.
    private void clearRemember() {
        getSharedPreferences("ms", MODE_PRIVATE).edit().remove("rt").apply();
    }

    // =========================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String appId = getString(R.string.onesignal_app_id);
        // With an empty app id, pushOn stays false and every push method on the bridge becomes a
        // no-op.
        if (appId != null && appId.trim().length() > 0) {
            // Silencia el log de OneSignal.
            OneSignal.getDebug().setLogLevel(LogLevel.NONE);
            OneSignal.initWithContext(this, appId.trim());
            pushOn = true;
        }

        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are accepted only for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(bridge.getWebView(), true);

        // --- Fondo blanco al abrir ---
        bridge.getWebView().setBackgroundColor(Color.WHITE);

        // --- Cache limpia en cada arranque (evita servir versiones viejas) ---
        try {
            bridge.getWebView().clearCache(true);
        } catch (Throwable t) {}

        // --- Zoom de texto fijo al 100% (ignora el tamaño de fuente del sistema) ---
        bridge.getWebView().getSettings().setTextZoom(100);

        // Puente JS -> Java: la web avisa el id de usuario para que OneSignal lo reconozca
        bridge.getWebView().addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void setUser(String id) {
                // Primero guarda la recordarme desde la cookie, despues avisa a OneSignal.
                backupRemember();
                CookieManager.getInstance().flush();
                // The backup runs even when push is off or the id is empty.
                if (!pushOn || id == null || id.trim().length() == 0) return;
                final String uid = id.trim();
                runOnUiThread(new Runnable() { public void run() {
                    OneSignal.login(uid);
                    OneSignal.getNotifications().requestPermission(true, Continue.none());
                }});
            }

            @JavascriptInterface
            public boolean isOn() {
                // This returns false whenever push was never initialised, whatever the system
                // setting.
                return pushOn && NotificationManagerCompat.from(MainActivity.this).areNotificationsEnabled();
            }

            @JavascriptInterface
            public void enable() {
                if (!pushOn) return;
                runOnUiThread(new Runnable() { public void run() {
                    OneSignal.getNotifications().requestPermission(true, Continue.none());
                }});
            }

            // Nombre de version de la app instalada.
            @JavascriptInterface
            public String getVersionName() {
                try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
                catch (Exception e) { return ""; }
            }

            @JavascriptInterface
            public int getVersionCode() {
                try {
                    android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // The long version code is cast to int, which keeps only its low 32 bits.
                    if (android.os.Build.VERSION.SDK_INT >= 28) return (int) pi.getLongVersionCode();
                    return pi.versionCode;
                } catch (Exception e) { return 0; }
            }

            // true si se compilo como build de tienda (store_build=1).
            @JavascriptInterface
            public boolean isStore() {
                // Only an exact "1" after trimming counts.
                return "1".equals(getString(R.string.store_build).trim());
            }

            // Abre fuera del WebView (ACTION_VIEW) un link https del sitio propio; otros hosts se ignoran.
            @JavascriptInterface
            public void openUrl(final String url) {
                if (url == null) return;
                final Uri u = Uri.parse(url);
                // The host must be the exact domain or a subdomain. For example, xportal.example
                // fails the endsWith check because of the leading dot.
                if (!"https".equals(u.getScheme()) || u.getHost() == null
                        || (!u.getHost().equals("portal.example") && !u.getHost().endsWith(".portal.example"))) return;
                runOnUiThread(new Runnable() { public void run() {
                    try {
                        // If no app handles the link, the exception is ignored.
                        startActivity(new Intent(Intent.ACTION_VIEW, u));
                    } catch (Exception ignored) {}
                }});
            }

            @JavascriptInterface
            public void clearUser() {
                // El usuario cerro sesion -> borra la recordarme guardada y sale de OneSignal
                clearRemember();
                if (!pushOn) return;
                runOnUiThread(new Runnable() { public void run() { OneSignal.logout(); }});
            }
        }, "MSNative");

        // Red de seguridad del recordar: si no hay cookie recordarme, la reinyecta desde la copia nativa
        // (antes de cargar la web).
        restoreRemember();

        // Carga fresca del inicio
        String startUrl = getString(R.string.start_url);
        // Only an exact "1" triggers this explicit load; any other value leaves this method
        // without a load call.
        if ("1".equals(getString(R.string.reload_on_start).trim())
                && startUrl != null && startUrl.length() > 0) {
            bridge.getWebView().loadUrl(startUrl);
        }

        // Sonda diagnostica
        installProbe();

        // Spinner de arranque (cubre la carga fria) + vigilancia: si por algun motivo la web no
        // carga en 7s, que no quede la pantalla muda sin salida.
        showLoading("Cargando...", false);
        // The watchdog is armed after the probe client is set, so its finish updates can reach
        // finishedToken.
        armStartWatchdog();

        // deep link con el que se abrio la app
        openDeepLink(getIntent());
    }

    // --- Vida de la app: guarda la recordarme al pasar a segundo plano o cerrarse ---
    @Override
    public void onPause() {
        super.onPause();
        backupRemember();
        // Both pause and stop back up and flush, so the cookie is on disk before the process can
        // be killed.
        CookieManager.getInstance().flush();
    }

    @Override
    public void onStop() {
        super.onStop();
        backupRemember();
        CookieManager.getInstance().flush();
    }

    // deep link llegando con la app ya abierta
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openDeepLink(intent);
    }

    // Abre en el WebView los links https del dominio tocados desde fuera de la app.
    // Se valida el host contra el del inicio; si viene un link ajeno, se ignora.
    private void openDeepLink(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (data == null) return;
        Uri start = Uri.parse(getString(R.string.start_url));
        if (start.getHost() == null) return;
        if (!"https".equals(data.getScheme())) return;
        // Unlike openUrl, only the exact start host is accepted here, not subdomains.
        if (!start.getHost().equals(data.getHost())) return;
        final String url = data.toString();
        // The load is posted to run on the WebView's thread after the current work.
        bridge.getWebView().post(new Runnable() {
            @Override
            public void run() {
                bridge.getWebView().loadUrl(url);
            }
        });
    }
}
