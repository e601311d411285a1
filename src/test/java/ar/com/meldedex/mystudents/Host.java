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

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The host's part under Robolectric: the WebView provider that a device has, and the launch. */
public final class Host {
    private Host() {}

    /** Robolectric has no ServiceWorkerController; Capacitor's Bridge asks for one (robolectric.properties). */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Starts MainActivity as the launcher or a link does, and lets the main looper run. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.webview";
        provider.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(provider);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    public static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** The native overlay: the TextView MainActivity stacks over the bridge content. */
    public static TextView overlay(MainActivity activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return (TextView) content.getChildAt(content.getChildCount() - 1);
    }
}
