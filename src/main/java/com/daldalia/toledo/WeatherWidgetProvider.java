/*
 * Stores a fetched weather JSON as flat keys in shared preferences, then draws three sizes of
 * home-screen widget and builds spoken summaries from those keys. Fetching runs through
 * WorkManager: a unique periodic job ("weather_update") and a unique one-off job ("weather_now")
 * both run WeatherWorker, which calls actualizarSync. That method downloads and saves through
 * descargar and guardar, then redraws through pintarTodos and construir. The keys written by
 * guardar are what construir, textoVoz, textoSemana and horaDato read, so drawing never touches
 * the network and shows the last saved data or placeholders. The update, enable and boot callbacks
 * each reschedule the periodic job and ask for an immediate fetch.
 */
package com.daldalia.toledo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Widget del clima en tres tamaños: pequeño, mediano y grande (con los próximos días). */
public class WeatherWidgetProvider extends AppWidgetProvider {

    /**
     * One preference file holds the whole snapshot; every reader and writer in this class opens it
     * by this name.
     */
    private static final String PREFS = "weather_prefs";

    /**
     * Indexed by Calendar.DAY_OF_WEEK minus 1, because Calendar numbers Sunday as 1 through
     * Saturday as 7, so the array must start on Sunday.
     */
    private static final String[] DIAS = {
        "domingo", "lunes", "martes", "miércoles", "jueves", "viernes", "sábado"};

    /**
     * FONDOS, FLIPPERS and ICONOS_ESTATICOS are parallel arrays indexed by the scene number from
     * tipoClima (0 to 5), so all three need six entries in the same order.
     */
    private static final int[] FONDOS = {
        R.drawable.bg_sol, R.drawable.bg_noche, R.drawable.bg_nube,
        R.drawable.bg_lluvia, R.drawable.bg_tormenta, R.drawable.bg_niebla};

    private static final int[] FLIPPERS = {
        R.id.flip_sol, R.id.flip_noche, R.id.flip_nube,
        R.id.flip_lluvia, R.id.flip_tormenta, R.id.flip_niebla};

    private static final int[] ICONOS_ESTATICOS = {
        R.drawable.ic_sol_1, R.drawable.ic_noche_1, R.drawable.ic_nube_1,
        R.drawable.ic_lluvia_1, R.drawable.ic_tormenta_1, R.drawable.ic_niebla_1};

    /**
     * The five forecast rows of the large layout; row i shows stored day i + 1, because day 0 is
     * today.
     */
    private static final int[] FILA_DIA  = {R.id.d1_dia,  R.id.d2_dia,  R.id.d3_dia,  R.id.d4_dia,  R.id.d5_dia};
    private static final int[] FILA_ICO  = {R.id.d1_ico,  R.id.d2_ico,  R.id.d3_ico,  R.id.d4_ico,  R.id.d5_ico};
    private static final int[] FILA_TEMP = {R.id.d1_temp, R.id.d2_temp, R.id.d3_temp, R.id.d4_temp, R.id.d5_temp};

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        // The unique name keeps repeated onUpdate calls from stacking duplicate periodic jobs.
        agendarActualizacion(context);   // garantiza la automatización periódica
        // Redraws from the cache first, so the widgets show the last saved data while the new
        // fetch is still waiting for a network.
        pintarTodos(context);
        actualizarTodos(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        agendarActualizacion(context);
        actualizarTodos(context);
    }

    /** Reactiva la actualización automática tras reiniciar el teléfono. */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Other actions reach only the superclass, which turns widget broadcasts into the onUpdate
        // and onEnabled calls above.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            agendarActualizacion(context);
            actualizarTodos(context);
        }
    }

    /** Trabajo solo cuando hay red. */
    private static Constraints conRed() {
        return new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    /** Descarga el clima cada 30 min en segundo plano. */
    public static void agendarActualizacion(Context context) {
        // 30 minutes is above WorkManager's 15-minute minimum for periodic work; a shorter value
        // would be raised to that minimum.
        PeriodicWorkRequest periodico = new PeriodicWorkRequest.Builder(
                WeatherWorker.class, 30, TimeUnit.MINUTES)
                .setConstraints(conRed())
                .build();
        // With UPDATE, an existing "weather_update" job gets this new spec instead of a second job
        // being added.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "weather_update", ExistingPeriodicWorkPolicy.UPDATE, periodico);
    }

    /** Pide un clima nuevo ahora mismo. */
    public static void actualizarTodos(Context context) {
        OneTimeWorkRequest unaVez = new OneTimeWorkRequest.Builder(WeatherWorker.class)
                .setConstraints(conRed()).build();
        // REPLACE cancels any pending "weather_now" request, so several quick triggers lead to a
        // single fetch.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(
                "weather_now", ExistingWorkPolicy.REPLACE, unaVez);
    }

    // ===== Descarga e integración (usadas por el WeatherWorker) =====

    /** Descarga el clima y repinta todo. Devuelve true si salió bien.
     *  Llamado desde un hilo en segundo plano (WorkManager). */
    static boolean actualizarSync(Context context) {
        // Uses the application context, so nothing keeps a receiver or activity context alive
        // after the work ends.
        Context app = context.getApplicationContext();
        boolean ok = descargar(app);
        // The redraw and the notification run even when the download failed, so they use the older
        // cache; the false result then makes the worker retry.
        pintarTodos(app);
        ClimaNotificacion.mostrar(app);
        return ok;
    }

    /** Descarga el clima y lo guarda (sin pintar). */
    static boolean descargar(Context ctx) {
        // A null result means the fetch failed, and then guardar is never called.
        JSONObject j = ClimaApi.obtener(ctx);
        return j != null && guardar(ctx, j);
    }

    /**
     * Saves the snapshot. temp, code, hum, viento, sens and the array dias are required: if one is
     * missing, getInt or getJSONArray throws, apply is never reached, and the previous snapshot
     * stays whole. fuente, lugar and tz default to empty, and dia defaults to 1 (daytime).
     */
    static boolean guardar(Context ctx, JSONObject j) {
        try {
            int temp = j.getInt("temp");
            // Each value is stored twice: as formatted text for the widgets (for example 21
            // becomes "21°") and as a raw int for the speech texts.
            SharedPreferences.Editor ed = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString("json",    j.toString())
                    .putString("temp",    temp + "°")
                    .putString("cond",    textoClima(j.getInt("code")))
                    .putString("hum",     j.getInt("hum") + "%")
                    .putString("viento",  j.getInt("viento") + " km/h")
                    .putString("fuente",  j.optString("fuente", ""))
                    .putString("lugar",    j.optString("lugar", ""))
                    .putString("tz",       j.optString("tz", ""))
                    .putInt("n_temp",      temp)
                    .putInt("n_sens",      j.getInt("sens"))
                    .putInt("n_hum",       j.getInt("hum"))
                    .putInt("n_viento",    j.getInt("viento"))
                    .putInt("n_code",      j.getInt("code"))
                    .putInt("n_dia",       j.optInt("dia", 1))
                    .putLong("ts",         System.currentTimeMillis());

            // Day i is stored under "d_i_*" keys and d_n records the count. Readers stop at d_n,
            // so extra keys from an earlier, longer array are ignored. A missing fecha throws and
            // cancels the whole save; pop defaults to -1, meaning unknown.
            JSONArray d = j.getJSONArray("dias");
            int n = d.length();
            ed.putInt("d_n", n);
            for (int i = 0; i < n; i++) {
                JSONObject o = d.getJSONObject(i);
                ed.putString("d_" + i + "_fecha", o.getString("fecha"));
                ed.putInt("d_" + i + "_code", o.optInt("code", 0));
                ed.putInt("d_" + i + "_max",  o.optInt("max", 0));
                ed.putInt("d_" + i + "_min",  o.optInt("min", 0));
                ed.putInt("d_" + i + "_pop",  o.optInt("pop", -1));
            }
            // Day 0 counts as today: its max and min fill the today keys, falling back to the
            // current temperature. With an empty array these keys are not written.
            if (n > 0) {
                ed.putInt("n_max", d.getJSONObject(0).optInt("max", temp));
                ed.putInt("n_min", d.getJSONObject(0).optInt("min", temp));
                ed.putInt("n_pop", d.getJSONObject(0).optInt("pop", -1));
            }
            // apply writes to disk in the background, but the in-memory values change at once, so
            // the pintarTodos call right after reads the new data.
            ed.apply();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Arma el texto para que lo lea la voz del teléfono. */
    static String textoVoz(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // n_temp exists only after a successful guardar; null tells the caller there is nothing to
        // read.
        if (!p.contains("n_temp")) return null;
        StringBuilder t = new StringBuilder();
        t.append("Clima en ").append(Lugar.actual(ctx).corto()).append(". ");
        t.append("Ahora hay ").append(p.getInt("n_temp", 0)).append(" grados. ");
        t.append("Condición: ").append(textoClima(p.getInt("n_code", 0)).toLowerCase()).append(". ");
        t.append("Sensación térmica de ").append(p.getInt("n_sens", 0)).append(" grados. ");
        t.append("Humedad ").append(p.getInt("n_hum", 0)).append(" por ciento. ");
        t.append("Viento de ").append(p.getInt("n_viento", 0)).append(" kilómetros por hora. ");
        if (p.contains("n_max")) {
            t.append("Hoy, máxima de ").append(p.getInt("n_max", 0))
             .append(" y mínima de ").append(p.getInt("n_min", 0)).append(" grados. ");
        }
        int pop = p.getInt("n_pop", -1);
        // The -1 saved by guardar means the chance of rain is unknown, so that sentence is left
        // out.
        if (pop >= 0) t.append("Probabilidad de lluvia de ").append(pop).append(" por ciento.");
        return t.toString();
    }

    /** Arma el texto de toda la semana para la voz del teléfono. */
    static String textoSemana(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int n = p.getInt("d_n", 0);
        // A null result means no forecast has been stored.
        if (n == 0) return null;
        StringBuilder t = new StringBuilder();
        t.append("Pronóstico de los próximos ").append(n).append(" días en ")
         .append(Lugar.actual(ctx).corto()).append(". ");
        SimpleDateFormat src = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        for (int i = 0; i < n; i++) {
            String nombre;
            if (i == 0) nombre = "Hoy";
            else if (i == 1) nombre = "Mañana";
            else {
                try {
                    java.util.Calendar c = java.util.Calendar.getInstance();
                    // The date is parsed as local midnight in the device zone, so the weekday
                    // matches the date text. A missing or unparseable date falls to the catch and
                    // gives "Día" plus a 1-based number: i = 3 gives "Día 4".
                    c.setTime(src.parse(p.getString("d_" + i + "_fecha", "")));
                    // A Wednesday gives DAY_OF_WEEK 4, so index 3, "miércoles", which becomes
                    // "Miércoles" after capitalising.
                    String nd = DIAS[c.get(java.util.Calendar.DAY_OF_WEEK) - 1];
                    nombre = Character.toUpperCase(nd.charAt(0)) + nd.substring(1);
                } catch (Exception e) { nombre = "Día " + (i + 1); }
            }
            t.append(nombre).append(": ")
             .append(textoClima(p.getInt("d_" + i + "_code", 0)).toLowerCase()).append(", ")
             .append("máxima ").append(p.getInt("d_" + i + "_max", 0))
             .append(", mínima ").append(p.getInt("d_" + i + "_min", 0));
            int pop = p.getInt("d_" + i + "_pop", -1);
            if (pop >= 0) t.append(", lluvia ").append(pop).append(" por ciento");
            t.append(". ");
        }
        return t.toString();
    }

    /** Escena del widget principal: 0 sol,1 noche,2 nube,3 lluvia,4 tormenta,5 niebla. */
    static int tipoClima(int code, int dia) {
        // Codes are checked in rising order. Code 0 or 1 gives sun in daytime (dia 1) and night
        // otherwise; 2 gives cloud (2); 45 gives fog (5); 61 gives rain (3); 71 gives cloud (2);
        // 95 and above give storm (4).
        if (code <= 1) return dia == 1 ? 0 : 1;
        if (code <= 3) return 2;
        if (code <= 48) return 5;
        if (code <= 67) return 3;
        if (code <= 77) return 2;
        if (code <= 82) return 3;
        if (code <= 86) return 2;
        return 4;
    }

    /** Repinta todos los widgets con lo último guardado. */
    static void pintarTodos(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        // The array order makes k equal construir's kind: 0 small, 1 medium (this class), 2 large.
        Class<?>[] tamanos = {WeatherWidgetPequeno.class, WeatherWidgetProvider.class, WeatherWidgetGrande.class};
        for (int k = 0; k < tamanos.length; k++) {
            int[] wids = mgr.getAppWidgetIds(new ComponentName(ctx, tamanos[k]));
            // getAppWidgetIds gives an empty array for a size that has no placed widget, so that
            // size is skipped.
            for (int id : wids) mgr.updateAppWidget(id, construir(ctx, k));
        }
    }

    /** Toque sobre el widget: 0 = app normal, 1 = leer hoy, 2 = leer semana. */
    private static PendingIntent abrir(Context ctx, int reqCode, String modo) {
        // Lectura por voz: pasa por SpeakActivity.
        // Tocar el widget fuera de los botones: abre la app normal.
        Intent i = new Intent(ctx,
                (modo != null || reqCode != 0) ? SpeakActivity.class : MainActivity.class);
        // Only the voice buttons pass a mode; a null mode with request code 0 opens MainActivity
        // instead.
        if (modo != null) i.putExtra(SpeakActivity.EXTRA_MODO, modo);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The voice intents differ only in extras, which PendingIntent matching ignores, so
        // distinct request codes (0, 1, 2) stop FLAG_UPDATE_CURRENT from merging them into one.
        return PendingIntent.getActivity(ctx, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Uses the same naming rules as textoSemana, for one stored day index.
     */
    private static String nombreDia(SharedPreferences p, int i) {
        if (i == 0) return "Hoy";
        if (i == 1) return "Mañana";
        try {
            SimpleDateFormat src = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.setTime(src.parse(p.getString("d_" + i + "_fecha", "")));
            String nd = DIAS[c.get(java.util.Calendar.DAY_OF_WEEK) - 1];
            return Character.toUpperCase(nd.charAt(0)) + nd.substring(1);
        } catch (Exception e) { return "Día " + (i + 1); }
    }

    /** Hora del dato según la zona del lugar. */
    static String horaDato(SharedPreferences p) {
        long ts = p.getLong("ts", 0);
        // A ts of 0 means nothing was ever saved, so no time is appended.
        if (ts == 0) return "";
        SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.US);
        String tz = p.getString("tz", "");
        // Falls back to the "lugar_tz" key, then to a fixed zone when both are empty or the value
        // is "auto".
        if (tz.isEmpty()) tz = p.getString("lugar_tz", "");
        if (tz.isEmpty() || tz.equals("auto")) tz = "America/Montevideo";
        f.setTimeZone(java.util.TimeZone.getTimeZone(tz));
        // The leading separator lets the result be appended straight onto the humidity text.
        return "  ·  " + f.format(new java.util.Date(ts));
    }

    /** Arma la vista según su tamaño (0=pequeño, 1=mediano, 2=grande). */
    static RemoteViews construir(Context ctx, int kind) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int layout = kind == 0 ? R.layout.widget_clima_small
                     : kind == 2 ? R.layout.widget_clima_large
                     : R.layout.widget_clima;
        RemoteViews views = new RemoteViews(ctx.getPackageName(), layout);

        // Fondo y escena visible según la condición.
        int tipo = tipoClima(prefs.getInt("n_code", 0), prefs.getInt("n_dia", 1));
        // Before any data, the defaults (code 0, dia 1) give the sun scene.
        views.setInt(R.id.widget_root, "setBackgroundResource", FONDOS[tipo]);
        // Only the flipper for the current scene is shown; the other five are set to GONE.
        for (int i = 0; i < FLIPPERS.length; i++) {
            views.setViewVisibility(FLIPPERS[i], i == tipo ? View.VISIBLE : View.GONE);
        }

        views.setTextViewText(R.id.w_temp, prefs.getString("temp", "--°"));
        if (kind >= 1) {
            views.setTextViewText(R.id.w_lugar, Lugar.actual(ctx).corto());
        }
        views.setTextViewText(R.id.w_cond, prefs.getString("cond", "Cargando..."));
        // Tapping the widget body opens the app; the medium and large sizes add voice buttons with
        // their own intents.
        views.setOnClickPendingIntent(R.id.widget_root, abrir(ctx, 0, null));

        if (kind >= 1) {
            views.setTextViewText(R.id.w_hum, "Humedad: " + prefs.getString("hum", "--%") + horaDato(prefs));
            views.setTextViewText(R.id.w_viento, "Viento: " + prefs.getString("viento", "-- km/h"));
            // Botones 🔊: leen el clima por voz (hoy / toda la semana)
            views.setOnClickPendingIntent(R.id.w_voz, abrir(ctx, 1, SpeakActivity.MODO_HOY));
            views.setOnClickPendingIntent(R.id.w_semana, abrir(ctx, 2, SpeakActivity.MODO_SEMANA));
        }

        if (kind == 2) {
            int n = prefs.getInt("d_n", 0);
            for (int i = 0; i < FILA_DIA.length; i++) {
                // With d_n = 4, rows 0 to 2 show days 1 to 3, and rows 3 and 4 get empty day and
                // temperature texts.
                int d = i + 1;   // los 5 días siguientes
                if (d < n) {
                    int code = prefs.getInt("d_" + d + "_code", 0);
                    views.setTextViewText(FILA_DIA[i], nombreDia(prefs, d));
                    // Forecast icons always use the daytime scene (dia 1), so codes 0 and 1 show
                    // the sun icon.
                    views.setImageViewResource(FILA_ICO[i], ICONOS_ESTATICOS[tipoClima(code, 1)]);
                    views.setTextViewText(FILA_TEMP[i],
                            prefs.getInt("d_" + d + "_max", 0) + "° / "
                                    + prefs.getInt("d_" + d + "_min", 0) + "°");
                } else {
                    views.setTextViewText(FILA_DIA[i], "");
                    views.setTextViewText(FILA_TEMP[i], "");
                }
            }
        }
        return views;
    }

    /** Texto en español para cada código de clima. */
    static String textoClima(int code) {
        // Drizzle codes 51 to 57 get their own text here, while tipoClima gives them the rain
        // scene: code 56 reads "Llovizna" but shows scene 3.
        if (code == 0) return "Despejado";
        if (code == 1) return "Mayormente despejado";
        if (code == 2) return "Parcialmente nublado";
        if (code == 3) return "Nublado";
        if (code <= 48) return "Niebla";
        if (code <= 57) return "Llovizna";
        if (code <= 67) return "Lluvia";
        if (code <= 77) return "Nieve";
        if (code <= 82) return "Chubascos";
        if (code <= 86) return "Nieve";
        return "Tormenta";
    }
}
