/*
 * Runs SpeakActivity in both modes against the test server and the stored weather. hablar starts
 * it with a mode extra, reports the speech engine as ready by hand, then pumps the main looper
 * until something is spoken. It also checks that the same text appears as a toast. The offline
 * test shows both fallbacks: an apology when nothing is stored and the last saved data when
 * something is.
 */
package com.daldalia.toledo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** La voz de los botones del widget: hoy o la semana, en español, también sin conexión. */
public class SpeakActivityTest extends ConServidor {
    private SpeakActivity activity;

    private String hablar(String modo) throws Exception {
        Intent i = new Intent(ctx, SpeakActivity.class).putExtra(SpeakActivity.EXTRA_MODO, modo);
        // Only create() runs here; speaking is driven by the init callback fired below.
        activity = Robolectric.buildActivity(SpeakActivity.class, i).create().get();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // el motor de voz quedó listo
        // Up to 500 rounds of idling and 10 ms sleeps, about 5 s, give the background fetch time
        // to finish.
        for (int n = 0; n < 500 && tts.getLastSpokenText() == null; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(tts.getLastSpokenText(), ShadowToast.getTextOfLatestToast());
        return tts.getLastSpokenText();
    }

    @Test public void diceHoyYLaSemanaEnEspanol() throws Exception {
        // Marks Uruguayan Spanish as available so the activity can select it.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "UY"));
        String hoy = hablar(SpeakActivity.MODO_HOY);
        assertTrue(hoy, hoy.startsWith("Clima en Toledo. Ahora hay 19 grados. Condición: parcialmente nublado."));
        assertTrue(hoy, hoy.contains("Hoy, máxima de 24 y mínima de 15 grados. Probabilidad de lluvia de 10 por ciento."));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(new Locale("es", "UY"), shadowOf(tts).getCurrentLanguage());
        // After 45 s of main-thread time the activity has closed itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertTrue(activity.isFinishing());

        String semana = hablar(SpeakActivity.MODO_SEMANA);
        assertTrue(semana, semana.startsWith("Pronóstico de los próximos 7 días en Toledo. "
                + "Hoy: parcialmente nublado, máxima 24, mínima 15, lluvia 10 por ciento. Mañana: lluvia, máxima 22"));
    }

    @Test public void sinConexionDiceLoGuardadoOQueNoPudo() throws Exception {
        servidor.detener();
        assertEquals("No pude obtener el clima. Revisá tu conexión a internet.", hablar(SpeakActivity.MODO_HOY));
        // The new server goes into the field, so the @After step stops this one.
        servidor = ServidorClima.iniciar();
        // Fetching once saves the data that the later offline run falls back to.
        WeatherWidgetProvider.descargar(ctx);
        servidor.detener();
        assertTrue(hablar(SpeakActivity.MODO_HOY).startsWith("Sin conexión. Te digo el último dato guardado. Clima en Toledo."));
    }
}
