/*
 * Abstract base for Robolectric tests that start MainActivity and speak to its Cordova plugins as
 * the page's bridge would. Before each test it registers the TV provider stub, brings the activity
 * up through setup, finds the SystemWebView in the layout and opens the bridge. Subclasses read
 * the page's side through lastUrl, since every answer or key event reaches the page as a loaded
 * URL. After each test the activity is destroyed.
 */
package eu.evnotra.androidtv;

import static org.robolectric.Shadows.shadowOf;

import android.media.tv.TvContract;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.widget.RelativeLayout;

import com.android.providers.tv.TvProvider;

import org.apache.cordova.engine.SystemWebView;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity as the app starts, and talks to its plugins as the page's bridge does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected SystemWebView webView;

    @Before
    public void startApp() {
        // Registered before the activity is built, so any access to the TV authority during setup
        // reaches the stub.
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        RelativeLayout rlMain = activity.findViewById(R.id.rlMain);
        // Relies on the web view being the last child of rlMain; MainActivityTest checks that it
        // sits at index 1, above the video fragment at 0.
        webView = (SystemWebView) rlMain.getChildAt(rlMain.getChildCount() - 1);
        // The page's cordova.js opens the bridge in the load-URL mode, so answers reach the page
        // as loaded javascript: URLs.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html",
                "", "gap_init:1", new JsPromptResult(result -> { }));
    }

    @After
    public void stopApp() {
        controller.destroy();
    }

    protected String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected String exec(String service, String action, String rawArgs) {
        // "cb" is the callback id; only an answer sent during this call is seen, so an
        // asynchronous plugin needs idle() before reading lastUrl.
        webView.getCordovaWebView().getPluginManager().exec(service, action, "cb", rawArgs);
        return lastUrl();
    }

    protected void idle() {
        // Runs the tasks queued on the main looper, such as posted callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Must match the activity's script character for character; keydown(13) gives
     * event.keyCode='13' and event.which='13'.
     */
    protected static String keydown(int keyCode) {
        return "javascript: var event=document.createEvent(\"Events\"); event.initEvent(\"keydown\",true,true);"
                + " event.keyCode='" + keyCode + "'; event.which='" + keyCode + "'; document.body.dispatchEvent(event);";
    }
}
