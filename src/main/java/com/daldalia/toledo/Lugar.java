package com.daldalia.toledo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/** Lugar elegido (búsqueda o ubicación), guardado en "weather_prefs". Sin elegir: Toledo. */
public class Lugar {

    private static final String PREFS = "weather_prefs";

    public final String nombre, tz;
    public final double lat, lon;

    private Lugar(String nombre, double lat, double lon, String tz) {
        this.nombre = nombre; this.lat = lat; this.lon = lon; this.tz = tz;
    }

    /** Guarda el lugar; la zona queda en "lugar_tz", que también lee el widget. */
    static void guardar(Context ctx, String nombre, double lat, double lon, String tz) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("lugar_nombre", nombre)
                .putString("lugar_lat", String.valueOf(lat))
                .putString("lugar_lon", String.valueOf(lon))
                .putString("lugar_tz", tz)
                .apply();
    }

    /** El lugar guardado, o Toledo (Canelones, Uruguay) si todavía no se eligió ninguno. */
    static Lugar actual(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!p.contains("lugar_nombre")) {
            return new Lugar("Toledo, Canelones, Uruguay", -34.7372, -56.0925, "America/Montevideo");
        }
        return new Lugar(p.getString("lugar_nombre", ""),
                Double.parseDouble(p.getString("lugar_lat", "0")),
                Double.parseDouble(p.getString("lugar_lon", "0")),
                p.getString("lugar_tz", "auto"));
    }

    /** Nombre hasta la primera coma: "Toledo, Canelones, Uruguay" da "Toledo". */
    String corto() {
        int i = nombre.indexOf(',');
        return (i < 0 ? nombre : nombre.substring(0, i)).trim();
    }

    /** Sufijo de las claves de calibración: cada lugar guarda su propio ajuste. */
    String sufijoAjuste() {
        return String.format(Locale.US, "_%.2f_%.2f", lat, lon);
    }
}
