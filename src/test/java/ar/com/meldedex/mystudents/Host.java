/*
 * Helpers that start MainActivity under Robolectric and let tests reach into it. launch sets the
 * WebView package Robolectric reports, builds and sets up the activity, then drains the main
 * looper. webView, overlay and msNative then read that activity's bridge WebView, the last child
 * of its content view, and the JavaScript interface registered as "MSNative". Portal is a TLS
 * server on loopback port 443 whose accept thread queues each request's line and body, and tests
 * take those entries with next.
 */
package ar.com.meldedex.mystudents;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part under Robolectric: the WebView provider that a device has, the launch, and the
 * portal's diagnostic endpoint.
 */
public final class Host {
    private Host() {}

    /** Robolectric has no ServiceWorkerController; Capacitor's Bridge asks for one (robolectric.properties). */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call returns a new stub that has no worker settings and drops any client it is
            // given.
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Starts MainActivity as the launcher or a link does, and lets the main looper run. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        // The package is set before the activity is built, so the activity's setup already sees
        // it.
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.webview";
        provider.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(provider);
        // setup() takes the activity through create, start and resume in one call.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs the tasks that setup posted to the main looper and that are due now; delayed tasks
        // stay queued for the test to advance.
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    public static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** What the portal page calls on window.MSNative. */
    public static Object msNative(WebView webView, String method, String... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("MSNative");
        // The first public method with the given name is taken whatever its parameter count, so
        // args must match that method's parameters exactly, and each of them is a String; no args
        // calls a method with no parameters.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                // Lets the call go through when the interface object's class is not itself public.
                m.setAccessible(true);
                return m.invoke(bridge, (Object[]) args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** The native overlay: the TextView MainActivity stacks over the bridge content. */
    public static TextView overlay(MainActivity activity) {
        // Relies on the overlay being the last view added to the content frame; any other last
        // child fails the cast.
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return (TextView) content.getChildAt(content.getChildCount() - 1);
    }

    /**
     * The portal's diagnostic endpoint on this machine: portal.example resolves to 127.0.0.1
     * (src/test/resources/hosts) and serves the build's test certificate on port 443.
     */
    public static final class Portal implements AutoCloseable {
        private final SSLServerSocket server;
        /**
         * Filled by the accept thread and drained by next; it has no bound.
         */
        private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();

        public Portal() throws Exception {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            // The trust store file is loaded as this server's key store, so the certificate it
            // holds is the one the server presents.
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
            factory.init(keys, password);
            // The JDK's own provider is named explicitly, which matches the tests turning
            // Conscrypt off.
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            // Null trust managers and random source take the defaults; no client certificate is
            // asked for.
            tls.init(factory.getKeyManagers(), null, null);
            server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket();
            // Lets a new Portal bind again right after an earlier one in the same JVM was closed.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", 443));
            // The bind is already done before the thread starts, so a client connecting early
            // waits in the backlog until accept runs.
            Thread thread = new Thread(this::serve);
            // A daemon thread does not keep the JVM alive when a test ends.
            thread.setDaemon(true);
            thread.start();
        }

        /** Each post as "request line + body". */
        @SuppressWarnings("deprecation")
        private void serve() {
            // close() makes accept throw, the catch swallows it, and this check then ends the
            // loop.
            while (!server.isClosed()) {
                // Handles one request per connection and closes the socket once it has replied.
                try (Socket socket = server.accept()) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    String request = in.readLine();
                    int length = 0;
                    // Reads header lines until the blank line that ends them.
                    for (String header = in.readLine(); !header.isEmpty(); header = in.readLine()) {
                        // The match ignores case; 15 is the length of "content-length:", so the
                        // rest of the line is the number.
                        if (header.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(header.substring(15).trim());
                    }
                    byte[] body = new byte[length];
                    // Blocks until exactly length bytes have arrived; a request without
                    // Content-Length gives an empty body.
                    in.readFully(body);
                    // Each entry reads as "POST /path HTTP/1.1 {json}"; an empty body still leaves
                    // the trailing space.
                    posts.add(request + " " + new String(body, StandardCharsets.UTF_8));
                    // An empty 200 with Connection: close tells the client not to reuse this
                    // socket.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                } catch (IOException ignored) {
                }
            }
        }

        /** The next post, or null when none arrives within the given seconds. */
        public String next(int seconds) throws InterruptedException {
            return posts.poll(seconds, TimeUnit.SECONDS);
        }

        @Override
        public void close() throws IOException {
            // Entries not yet taken from the queue are dropped along with the Portal.
            server.close();
        }
    }
}
