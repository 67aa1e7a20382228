/*
 * Reads today's weather or the week's forecast aloud and shows the same text as a Toast, with no
 * layout. Speech engine start-up and the download on a background thread run at the same time;
 * each sets its own ready flag and calls hablar, which speaks only once both are set. The activity
 * finishes when the utterance ends or fails, when the engine cannot start, or after 45 seconds,
 * and onDestroy cancels that timer and shuts the engine down.
 */
package com.daldalia.toledo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import java.util.Locale;

public class SpeakActivity extends Activity implements TextToSpeech.OnInitListener {
    static final String EXTRA_MODO = "modo";
    static final String MODO_HOY = "hoy", MODO_SEMANA = "semana";
    private TextToSpeech tts;
    private String texto;
    /**
     * hablando keeps hablar from speaking twice when both readiness paths reach it.
     */
    private boolean ttsListo = false, datosListos = false, hablando = false;
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Sin setContentView: solo voz y Toast
        tts = new TextToSpeech(this, this);
        Context app = getApplicationContext();
        boolean semana = MODO_SEMANA.equals(getIntent().getStringExtra(EXTRA_MODO));
        new Thread(() -> { // descarga y arma el texto a leer
            // descargar reports whether fresh data arrived; the text builders can still return
            // saved data, hence the offline prefix below.
            boolean fresco = WeatherWidgetProvider.descargar(app);
            String t = semana ? WeatherWidgetProvider.textoSemana(app)
                    : WeatherWidgetProvider.textoVoz(app);
            if (t == null) t = "No pude obtener el clima. Revisá tu conexión a internet.";
            else if (!fresco) t = "Sin conexión. Te digo el último dato guardado. " + t;
            final String finalT = t;
            // Text and flag are set on the UI thread, where hablar also shows the Toast.
            runOnUiThread(() -> { texto = finalT; datosListos = true; hablar(); });
            // Runs after the text is handed over, so the widget refresh does not delay speech.
            WeatherWidgetProvider.actualizarSync(app); // el widget se pone al día
        }).start();
        main.postDelayed(this::finish, 45000); // tope de 45 s: cerrar igual
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            Toast.makeText(this, "No se pudo iniciar la voz del teléfono", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        boolean ok = false;
        // Spanish variants are tried in order; setLanguage returns a negative value for missing or
        // unsupported languages, and with none found speech still goes ahead in the engine's
        // current language.
        for (Locale l : new Locale[]{new Locale("es", "UY"), new Locale("es", "AR"),
                new Locale("es", "ES"), new Locale("es")}) {
            if (tts.setLanguage(l) >= 0) { ok = true; break; }
        }
        if (!ok) Toast.makeText(this, "No hay voz en español instalada en el teléfono", Toast.LENGTH_LONG).show();
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String s) { }
            // Progress callbacks arrive off the UI thread, so finish is posted back to it.
            @Override public void onDone(String s) { runOnUiThread(SpeakActivity.this::finish); }
            @Override public void onError(String s) { runOnUiThread(SpeakActivity.this::finish); }
        });
        ttsListo = true;
        hablar();
    }

    private void hablar() {
        if (hablando || !ttsListo || !datosListos || tts == null) return;
        hablando = true;
        Toast.makeText(this, texto, Toast.LENGTH_LONG).show();
        // The utterance id is what lets the progress listener report completion.
        tts.speak(texto, TextToSpeech.QUEUE_FLUSH, null, "clima");
    }

    @Override
    protected void onDestroy() {
        main.removeCallbacksAndMessages(null);
        if (tts != null) { tts.stop(); tts.shutdown(); }
        super.onDestroy();
    }
}
