/*
 * Checks the widget providers through Robolectric's widget manager. One test saves a fixed weather
 * record through guardar, creates the small, medium and large widgets, and paints them all. It
 * then checks texts, icons, visibility and the intent behind each tap. The other test checks that
 * adding a widget or a boot broadcast enqueues the unique update jobs.
 */
package com.daldalia.toledo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Los tres tamaños del widget: lo guardado pintado, sus toques y la actualización agendada. */
public class WeatherWidgetProviderTest extends ConServidor {

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test public void cadaTamanoPintaLoGuardado() throws Exception {
        JSONArray dias = new JSONArray();
        for (int i = 0; i < 7; i++) {
            // Seven days with code 61 except index 3, which is 95, and max 20+i, min 10+i, so each
            // row's numbers reveal which array index it reads.
            dias.put(new JSONObject().put("fecha", "2026-12-" + (14 + i)).put("code", i == 3 ? 95 : 61)
                    .put("max", 20 + i).put("min", 10 + i).put("pop", 30));
        }
        // guardar returns true when the record is accepted and saved.
        assertTrue(WeatherWidgetProvider.guardar(ctx, new JSONObject().put("temp", 18).put("sens", 17)
                .put("hum", 70).put("viento", 12).put("code", 63).put("dia", 1).put("tz", "America/Montevideo")
                .put("dias", dias)));
        ShadowAppWidgetManager w = shadowOf(AppWidgetManager.getInstance(ctx));
        int chico = w.createWidget(WeatherWidgetPequeno.class, R.layout.widget_clima_small);
        int medio = w.createWidget(WeatherWidgetProvider.class, R.layout.widget_clima);
        int grande = w.createWidget(WeatherWidgetGrande.class, R.layout.widget_clima_large);
        // One call repaints every created widget of the three classes.
        WeatherWidgetProvider.pintarTodos(ctx);

        for (int id : new int[]{chico, medio, grande}) {
            View v = w.getViewFor(id);
            assertEquals("18°", texto(v, R.id.w_temp));
            assertEquals("Lluvia", texto(v, R.id.w_cond));
            // Code 63 counts as rain, so in every size the rain view is shown and the sun view
            // hidden.
            assertEquals(View.VISIBLE, v.findViewById(R.id.flip_lluvia).getVisibility());
            assertEquals(View.GONE, v.findViewById(R.id.flip_sol).getVisibility());
        }
        View v = w.getViewFor(grande);
        // The place label is the short name of the default place.
        assertEquals("Toledo", texto(v, R.id.w_lugar));
        // The humidity line ends with an HH:MM time, so only its shape is checked.
        assertTrue(texto(v, R.id.w_hum).matches("Humedad: 70%  ·  \\d\\d:\\d\\d"));
        assertEquals("Viento: 12 km/h", texto(v, R.id.w_viento));
        // Row d1 reads dias[1] (21/11) and is labelled Mañana, and d5 reads dias[5] (25/15). The
        // d3 icon comes from dias[3], the storm code 95.
        assertEquals("Mañana", texto(v, R.id.d1_dia));
        assertEquals("21° / 11°", texto(v, R.id.d1_temp));
        assertEquals("Miércoles", texto(v, R.id.d2_dia));    // 2026-12-16
        assertEquals("25° / 15°", texto(v, R.id.d5_temp));
        assertEquals(R.drawable.ic_tormenta_1,
                shadowOf(((ImageView) v.findViewById(R.id.d3_ico)).getDrawable()).getCreatedFromResId());
        // The small layout has no forecast rows.
        assertNull(w.getViewFor(chico).findViewById(R.id.d1_dia));

        // Each tap fires a PendingIntent, and the next started activity shows its target:
        // SpeakActivity in week mode, then in today mode, then MainActivity.
        v.findViewById(R.id.w_semana).performClick();
        Intent i = shadowOf((android.app.Application) ctx).getNextStartedActivity();
        assertEquals(SpeakActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("semana", i.getStringExtra("modo"));
        v.findViewById(R.id.w_voz).performClick();
        assertEquals("hoy", shadowOf((android.app.Application) ctx).getNextStartedActivity().getStringExtra("modo"));
        v.findViewById(R.id.widget_root).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf((android.app.Application) ctx).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void agregarOArrancarElTelefonoAgendaLaActualizacion() throws Exception {
        WorkManager wm = WorkManager.getInstance(ctx);
        // Creating a widget is enough to schedule the periodic update.
        shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(WeatherWidgetGrande.class, R.layout.widget_clima_large);
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork("weather_update").get().get(0).getState());
        // Cancelling everything first shows that the boot broadcast enqueues both jobs again.
        wm.cancelAllWork();
        new WeatherWidgetProvider().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork("weather_update").get().get(0).getState());
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork("weather_now").get().get(0).getState());
    }
}
