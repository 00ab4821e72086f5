/*
 * Shows the training web page in a WebView and joins it to the native parts. Requests to the CDN
 * hosts of OfflineCache are answered from its disk cache. The page calls the bridge, added as
 * "Android", and gets results back through its onNative(kind, value) function. An EXTRA_OPEN
 * extra, sent by the widget and the reminder, opens that screen of the page as a "#" fragment.
 */
package com.obnotor.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/** Główny ekran: strona treningowa w WebView z mostem do części natywnych. */
public class MainActivity extends Activity {

    private static final String URL = "https://app.example/";
    private static final int REQ_NOTIFY = 1;
    private static final int REQ_HEALTH = 2;
    private static final int REQ_VOICE = 3;

    private WebView web;
    private VoiceControl voice;
    /** Język ostatniego voiceStart, użyty po nadaniu zgody na mikrofon. */
    private String voiceLang;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return OfflineCache.handles(request.getUrl())
                        ? OfflineCache.get(MainActivity.this, request) : null;
            }
        });
        web.addJavascriptInterface(new Bridge(), "Android");
        voice = new VoiceControl(this, text -> toPage("voice", text), state -> toPage("voiceState", state));
        setContentView(web);
        open(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        open(intent);
    }

    /** Ładuje stronę, z ekranem z EXTRA_OPEN jako "#ekran". */
    private void open(Intent intent) {
        String screen = intent == null ? null : intent.getStringExtra(TrainingReminders.EXTRA_OPEN);
        web.loadUrl(screen == null ? URL : URL + "#" + screen);
    }

    @Override
    protected void onDestroy() {
        voice.stop();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        if (code == REQ_HEALTH) {
            toPage("health", HealthBridge.status(this));
        } else if (code == REQ_VOICE && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED) {
            voice.start(voiceLang);
        }
    }

    /** Wywołuje onNative(kind, value) strony, zawsze w wątku UI. */
    private void toPage(String kind, String value) {
        runOnUiThread(() -> web.evaluateJavascript(
                "onNative(" + JSONObject.quote(kind) + "," + JSONObject.quote(value) + ")", null));
    }

    /** Metody wołane przez stronę jako window.Android.*. */
    final class Bridge {
        @JavascriptInterface
        public void saveReminders(String json) {
            TrainingReminders.save(MainActivity.this, json);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                runOnUiThread(() -> requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY));
            }
        }

        @JavascriptInterface
        public void saveImage(String id, String data) {
            TrainingReminders.saveImage(MainActivity.this, id, data);
        }

        @JavascriptInterface
        public void saveWidget(String json) {
            TrainingWidget.save(MainActivity.this, json);
        }

        @JavascriptInterface
        public String healthStatus() {
            return HealthBridge.status(MainActivity.this);
        }

        @JavascriptInterface
        public void healthRequest() {
            runOnUiThread(() -> requestPermissions(HealthBridge.PERMS, REQ_HEALTH));
        }

        @JavascriptInterface
        public void writeWorkout(String json) {
            HealthBridge.writeWorkout(MainActivity.this, json, result -> toPage("workout", result));
        }

        @JavascriptInterface
        public void writeHydration(double ml) {
            HealthBridge.writeHydration(MainActivity.this, ml, result -> toPage("hydration", result));
        }

        @JavascriptInterface
        public void readRecovery() {
            HealthBridge.readRecovery(MainActivity.this, result -> toPage("recovery", result));
        }

        @JavascriptInterface
        public boolean voiceAvailable() {
            return VoiceControl.available(MainActivity.this);
        }

        @JavascriptInterface
        public void voiceStart(String lang) {
            voiceLang = lang;
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                runOnUiThread(() -> requestPermissions(
                        new String[]{Manifest.permission.RECORD_AUDIO}, REQ_VOICE));
            } else {
                runOnUiThread(() -> voice.start(lang));
            }
        }

        @JavascriptInterface
        public void voiceStop() {
            runOnUiThread(voice::stop);
        }
    }
}
