/*
 * Posts a single low-importance notification from the formatted strings saved in weather_prefs and
 * the short name of the current place. Tapping it opens MainActivity. It never fetches anything,
 * so it shows whatever was last saved.
 */
package com.daldalia.toledo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/** Notificación fija con el clima actual del lugar elegido. */
public class ClimaNotificacion {

    private static final String CANAL = "clima_actual";
    /**
     * A fixed ID means each call replaces the same notification instead of adding another.
     */
    private static final int ID = 1;

    /** Muestra lo último guardado; no hace nada si todavía no hay clima guardado. */
    static void mostrar(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("weather_prefs", Context.MODE_PRIVATE);
        // The presence of n_temp marks that a result has been saved. The displayed texts come from
        // separate formatted keys such as temp and hum.
        if (!p.contains("n_temp")) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Channels exist from API 26 on. On older versions the builder still names CANAL, and the
        // channel id is ignored there.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CANAL, "Clima actual",
                    NotificationManager.IMPORTANCE_LOW));
        }
        Intent i = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 10 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, and
        // FLAG_IMMUTABLE fixes its contents.
        PendingIntent abrir = PendingIntent.getActivity(ctx, 10, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // For the default place the title reads like "19°  <condition> · Toledo". Absent keys fall
        // back to dashes.
        String titulo = p.getString("temp", "--°") + "  " + p.getString("cond", "")
                + " · " + Lugar.actual(ctx).corto();
        String texto = "Humedad " + p.getString("hum", "--%") + " · Viento " + p.getString("viento", "-- km/h");
        nm.notify(ID, new NotificationCompat.Builder(ctx, CANAL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setContentIntent(abrir)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build());
    }
}
