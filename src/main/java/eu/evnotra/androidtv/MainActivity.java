/*
 * Hosts a Cordova web app inside a relative layout and loads its launch URL with the wide viewport
 * enabled. Every key event goes first to the plugin registered as "keycode-plugin", and normal
 * activity dispatch runs only when that plugin does not return Boolean true.
 */
package eu.evnotra.androidtv;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadUrl(launchUrl);
        // The cast assumes the engine's view is a WebView and would throw ClassCastException for
        // any other engine view.
        WebView wv = (WebView)appView.getEngine().getView();
        wv.getSettings().setUseWideViewPort(true);
    }

    @Override
    protected void createViews() {
        setContentView(R.layout.activity_main);

        appView.getView().setId(View.generateViewId());
        appView.getView().setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Transparent, so the layout's own background shows behind the web content.
        appView.getView().setBackgroundColor(Color.TRANSPARENT);
        final RelativeLayout rlMain = findViewById(R.id.rlMain);
        rlMain.addView(appView.getView());

        appView.getView().requestFocusFromTouch();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        Object keycodeResult = appView.getPluginManager().postMessage("keycode-plugin", event);
        boolean isHandled = false;
        
        // A null or non-Boolean reply counts as unhandled; for example, null leaves isHandled
        // false and the event falls through to super.
        if(keycodeResult instanceof Boolean) {
            isHandled = (Boolean)keycodeResult;
        }
        
        if(!isHandled) {
            isHandled = super.dispatchKeyEvent(event);
        }
        
        return isHandled;
    }

}
