package ar.com.meldedex.mystudents;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start under Robolectric: opens MainActivity from the launcher, or from the link given as
 * -Dlink=..., and prints what the screen shows. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty() ? Host.launcher() : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Host.launch(intent).get();
        TextView overlay = Host.overlay(activity);
        System.out.println("overlay: \"" + overlay.getText() + "\" "
                + (overlay.getVisibility() == TextView.VISIBLE ? "shown" : "hidden"));
        System.out.println("WebView loaded: " + Host.webView(activity).getUrl());
    }
}
