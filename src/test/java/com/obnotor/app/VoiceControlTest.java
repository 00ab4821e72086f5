/*
 * Runs voice input through the bridge: voiceStart stores the language and asks for the microphone,
 * Launch.answer completes that request, and onRequestPermissionsResult starts VoiceControl with
 * the stored language. Robolectric's speech recognizer shadow then plays recognizer events, each
 * checked as the onNative call the page receives. The recognizer is looked up after the permission
 * step, since it is created only when voice starts.
 */
package com.obnotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class VoiceControlTest {
    private ActivityController<MainActivity> app;
    private WebView web;
    private MainActivity.Bridge page;

    @Before
    public void setUp() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // the phone's speech recognizer
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.speech";
        recognizer.serviceInfo.name = "com.example.speech.Recognizer";
        shadowOf(app.get().getPackageManager())
                .addResolveInfoForIntent(new Intent("android.speech.RecognitionService"), recognizer);
        web = (WebView) shadowOf(app.get()).getContentView();
        page = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Android");
    }

    /**
     * Idles the main looper first, so a toPage call posted to it has run before the last script is
     * read.
     */
    private String lastToPage() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /**
     * The best match comes first, followed by an alternative "inne"; the asserts show only the
     * first reaches the page.
     */
    private static Bundle heard(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text, "inne")));
        return b;
    }

    @Test
    public void spokenTextReachesThePageUntilStop() {
        assertTrue(page.voiceAvailable());
        page.voiceStart("en-US");
        Launch.answer(app.get());
        shadowOf(Looper.getMainLooper()).idle();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        ShadowSpeechRecognizer shadow = shadowOf(recognizer);
        // The language given to voiceStart reaches the recognizer intent as EXTRA_LANGUAGE.
        assertEquals("en-US", shadow.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        shadow.triggerOnReadyForSpeech(new Bundle());
        assertEquals("onNative(\"voiceState\",\"listening\")", lastToPage());
        shadow.triggerOnPartialResults(heard("dalej"));
        // Partial results reach the page with the prefix "P:" and final results with "F:".
        assertEquals("onNative(\"voice\",\"P:dalej\")", lastToPage());
        shadow.triggerOnResults(heard("dalej proszę"));
        assertEquals("onNative(\"voice\",\"F:dalej proszę\")", lastToPage());

        page.voiceStop();
        // Stopping reports "off" to the page and destroys the recognizer.
        assertEquals("onNative(\"voiceState\",\"off\")", lastToPage());
        assertTrue(shadow.isDestroyed());
    }

    @Test
    public void permissionErrorEndsTheLoopWithDenied() {
        page.voiceStart("pl-PL");
        Launch.answer(app.get());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSpeechRecognizer shadow = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // An insufficient-permissions error reports "denied" and destroys the recognizer instead
        // of listening again.
        shadow.triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        assertEquals("onNative(\"voiceState\",\"denied\")", lastToPage());
        assertTrue(shadow.isDestroyed());
    }
}
