/*
 * Runs Android speech recognition as a continuous loop and turns what it hears into prefixed text.
 * start builds one SpeechRecognizer with a listener and calls listen. The listener's result and
 * error callbacks then call restart, which posts a cancel-and-listen to the main-thread handler.
 * The on flag is shared by every step and stops the loop. stop clears on, drops pending posts and
 * destroys the recognizer. Recognized text goes to onText and status strings go to onState.
 */
package com.obnotor.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

/**
 * Nasłuch komend głosowych przez Android SpeechRecognizer (z preferencją rozpoznawania
 * offline). Działa w pętli: po każdej rozpoznanej wypowiedzi i po większości błędów od razu
 * wznawia nasłuch. Daje wyłącznie tekst: wypowiedź końcowa wraca jako {@code F:<tekst>},
 * a podgląd rozpoznawania jako {@code P:<tekst>}.
 */
final class VoiceControl {
    private final android.content.Context ctx;
    private final java.util.function.Consumer<String> onText;   // "P:" partial / "F:" final
    private final java.util.function.Consumer<String> onState;  // "listening"/"denied"/"unavailable"/"off"
    private final Handler ui = new Handler(Looper.getMainLooper());
    private SpeechRecognizer sr;
    /**
     * Checked by restart, listen and the callbacks, so a cleared flag ends the loop at the next
     * step.
     */
    private boolean on = false;
    /**
     * Replaced only by a non-null, non-empty start argument and kept for every restart after that.
     */
    private String lang = "pl-PL";

    VoiceControl(android.content.Context ctx, java.util.function.Consumer<String> onText, java.util.function.Consumer<String> onState) {
        this.ctx = ctx; this.onText = onText; this.onState = onState;
    }

    static boolean available(android.content.Context c) {
        return SpeechRecognizer.isRecognitionAvailable(c);
    }

    /**
     * The recognizer is created once and reused. Calling start again while running only sends a
     * fresh listen request, with no second listener.
     */
    void start(String bcp47) {
        if (bcp47 != null && !bcp47.isEmpty()) lang = bcp47;
        if (!available(ctx)) { onState.accept("unavailable"); return; }
        on = true;
        if (sr == null) {
            sr = SpeechRecognizer.createSpeechRecognizer(ctx);
            sr.setRecognitionListener(new RecognitionListener() {
                public void onReadyForSpeech(Bundle p) {
                    onState.accept("listening");
                }
                // A final result is sent first, then a new session is scheduled 150 ms later while
                // still on.
                public void onResults(Bundle b)  { deliver(b, true); if (on) restart(150); }
                public void onPartialResults(Bundle b) { deliver(b, false); }
                // A permission error ends the loop. stop sends "off" first, so "denied" is the
                // last state reported. Busy and client errors wait 600 ms before retrying; all
                // others wait 250 ms.
                public void onError(int error) {
                    if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                        stop(); onState.accept("denied"); return;
                    }
                    // wznów po chwili (dłużej, gdy rozpoznawanie zajęte lub błąd klienta)
                    if (on) restart(error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY || error == SpeechRecognizer.ERROR_CLIENT ? 600 : 250);
                }
                public void onBeginningOfSpeech() {}
                public void onRmsChanged(float rms) {}
                public void onBufferReceived(byte[] b) {}
                public void onEndOfSpeech() {}
                public void onEvent(int e, Bundle p) {}
            });
        }
        listen();
    }

    private void deliver(Bundle b, boolean result) {
        // Up to three candidates are requested, but only the first (best) one is passed on. A
        // missing or empty list sends nothing.
        ArrayList<String> m = b == null ? null : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (m == null || m.isEmpty()) return;
        onText.accept((result ? "F:" : "P:") + m.get(0));
    }

    private void listen() {
        if (!on || sr == null) return;
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, ctx.getPackageName());
        // If startListening throws, the same cancel-and-listen is retried after 800 ms.
        try { sr.startListening(i); }
        catch (Exception e) { restart(800); }
    }

    private void restart(long delayMs) {
        if (!on) return;
        // Cancelling ends any half-open session before startListening runs again. on and sr are
        // checked again because stop may have run during the delay.
        ui.postDelayed(() -> { if (on && sr != null) { try { sr.cancel(); } catch (Exception ignore) {} listen(); } }, delayMs);
    }

    void stop() {
        on = false;
        // A null token removes every pending restart, so none can revive recognition after stop.
        ui.removeCallbacksAndMessages(null);
        // Setting sr to null makes the next start build and register a new recognizer.
        if (sr != null) { try { sr.cancel(); sr.destroy(); } catch (Exception ignore) {} sr = null; }
        onState.accept("off");
    }

    boolean isOn() { return on; }
}
