/*
 * Builds the current-weather record for the saved place. descargar fetches the Open-Meteo
 * forecast, then metarCercano fetches recent METAR reports in a box one degree around the place
 * and keeps the closest readable one. When a report is found, obtener replaces the forecast
 * temperature, feels-like, humidity, wind and condition code with the measured values plus the
 * place's stored day or night adjustment. If the forecast fails, obtener returns null. If the
 * station lookup fails, the forecast values stay in place.
 */
package com.daldalia.toledo;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Clima del lugar actual: pronóstico de Open-Meteo más la observación METAR de la estación más
 * cercana (temperatura, humedad, viento y cielo medidos), con el ajuste de calibración del lugar.
 */
public class ClimaApi {

    /** Reportes más viejos que esto no cuentan como observación actual. */
    private static final long MAX_EDAD_METAR = 2L * 3600 * 1000;

    /**
     * Descarga una URL y devuelve el cuerpo (solo con 200), o null ante cualquier falla. La
     * propiedad del sistema toledo.servidor, si está puesta, reemplaza esquema y host de la URL
     * (pruebas contra el servidor local de stubs/); en el teléfono no está puesta.
     */
    static String descargar(String url) {
        HttpURLConnection c = null;
        try {
            String servidor = System.getProperty("toledo.servidor");
            if (servidor != null && !servidor.isEmpty()) {
                // With the property set, everything from the first slash after "://" onward is
                // appended to the property value. A forecast URL keeps its
                // /v1/forecast?latitude=... path and only its host is swapped. A URL with no path
                // after the host becomes the property value alone.
                int ruta = url.indexOf('/', url.indexOf("://") + 3);
                url = servidor + (ruta < 0 ? "" : url.substring(ruta));
            }
            c = (HttpURLConnection) new URL(url).openConnection();
            // The connection may take up to 10 s and each read up to 15 s. A timeout throws and
            // ends in null through the catch below.
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestProperty("User-Agent", "ClimaToledo/1.0 (Android)");
            // Any status other than 200 yields null without reading the body, so callers see HTTP
            // errors and network failures the same way.
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // Copies the stream in 8 KB chunks until read returns -1, so the whole body is
                // held in memory before it is decoded.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                // The bytes are decoded as UTF-8 whatever charset the server declares.
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every exit path, including the early return on a non-200 status, so the
            // connection is released in each case.
            if (c != null) c.disconnect();
        }
    }

    /** Clima de Lugar.actual listo para guardar y mostrar, o null si no hay pronóstico. */
    static JSONObject obtener(Context ctx) {
        try {
            Lugar l = Lugar.actual(ctx);
            // An empty or missing zone is sent as "auto". The "tz" field below stores the zone the
            // response reports, falling back to this value.
            String zona = l.tz == null || l.tz.isEmpty() ? "auto" : l.tz;
            // Locale.US keeps a decimal point in the coordinates whatever the device language. The
            // zone is URL-encoded, so America/Montevideo travels as America%2FMontevideo.
            String txt = descargar(String.format(Locale.US,
                    "https://api.open-meteo.com/v1/forecast?latitude=%.4f&longitude=%.4f"
                    + "&current=temperature_2m,relative_humidity_2m,apparent_temperature,weather_code,wind_speed_10m"
                    + "&daily=weather_code,temperature_2m_max,temperature_2m_min,precipitation_probability_max"
                    + "&forecast_days=7&wind_speed_unit=kmh&timezone=%s",
                    l.lat, l.lon, URLEncoder.encode(zona, "UTF-8")));
            if (txt == null) return null;
            JSONObject f = new JSONObject(txt);
            // If any of these fields is missing, it throws here and the whole result becomes null,
            // even when a station report could have supplied the value.
            JSONObject cur = f.getJSONObject("current");
            double temp = cur.getDouble("temperature_2m");
            double sens = cur.getDouble("apparent_temperature");
            double hum = cur.getDouble("relative_humidity_2m");
            double viento = cur.getDouble("wind_speed_10m");
            int code = cur.getInt("weather_code");

            // One timestamp serves both the day/night check and the age filter of the station
            // reports, so both judge the same instant.
            long ahora = System.currentTimeMillis();
            boolean dia = MetarParser.esDeDia(l.lat, l.lon, ahora);
            JSONObject j = new JSONObject();
            String fuente = "Pronóstico de Open-Meteo";
            MetarParser m = metarCercano(l, ahora);
            // For the default place, the key read below is aj_dia_-34.74_-56.09 or
            // aj_noche_-34.74_-56.09. A missing key means an adjustment of 0.
            if (m != null) {
                // El ajuste se aprende contra "tc" (MainActivity.calibrar), por día o noche y lugar.
                float aj = ctx.getSharedPreferences("weather_prefs", Context.MODE_PRIVATE)
                        .getFloat((dia ? "aj_dia" : "aj_noche") + l.sufijoAjuste(), 0f);
                // tc is stored before the adjustment is added, so it stays the unadjusted measured
                // value. With a station reading of 19 and an adjustment of 4.4, tc is 19 and temp
                // becomes 23.4.
                j.put("tc", m.temp);
                temp = m.temp + aj;
                sens = m.sensacion() + aj;
                double hr = m.humedad();
                // A NaN humidity or wind from the station keeps the forecast value. The condition
                // code, by contrast, is always taken from the report.
                if (!Double.isNaN(hr)) hum = hr;
                if (!Double.isNaN(m.vientoKmh)) viento = m.vientoKmh;
                code = m.codigo;
                // The distance is rounded to whole kilometres for both the stored field and the
                // source text.
                long km = Math.round(m.distKm);
                j.put("icao", m.icao).put("estacion", m.estacion).put("distKm", km);
                fuente = "Estación " + m.estacion + " (" + m.icao + "), a " + km + " km";
            }
            // Math.round of a double gives a long, so temperatures, humidity and wind are stored
            // as whole numbers: 23.4 becomes 23 and 23.5 becomes 24.
            j.put("temp", Math.round(temp)).put("sens", Math.round(sens))
             .put("hum", Math.round(hum)).put("viento", Math.round(viento))
             .put("code", code).put("cond", WeatherWidgetProvider.textoClima(code))
             .put("dia", dia ? 1 : 0).put("fuente", fuente).put("lugar", l.nombre)
             .put("tz", f.optString("timezone", zona));

            JSONObject d = f.getJSONObject("daily");
            JSONArray fechas = d.getJSONArray("time"), codigos = d.getJSONArray("weather_code");
            JSONArray maximas = d.getJSONArray("temperature_2m_max"), minimas = d.getJSONArray("temperature_2m_min");
            JSONArray lluvia = d.getJSONArray("precipitation_probability_max");
            JSONArray dias = new JSONArray();
            // The dates array sets the number of days. A missing entry in another array falls back
            // to code 0, max and min 0, and rain probability -1.
            for (int i = 0; i < fechas.length(); i++) {
                int c = codigos.optInt(i, 0);
                dias.put(new JSONObject()
                        .put("fecha", fechas.getString(i))
                        .put("code", c)
                        .put("cond", WeatherWidgetProvider.textoClima(c))
                        .put("max", Math.round(maximas.optDouble(i, 0)))
                        .put("min", Math.round(minimas.optDouble(i, 0)))
                        .put("pop", lluvia.optInt(i, -1)));
            }
            j.put("dias", dias);
            return j;
        } catch (Exception e) {
            return null;
        }
    }

    /** Reporte METAR legible y reciente de la estación más cercana (un grado alrededor), o null. */
    private static MetarParser metarCercano(Lugar l, long ahora) {
        // The box spans one degree each way, as min latitude, min longitude, max latitude, max
        // longitude. At the default coordinates that is -35.74,-57.09,-33.74,-55.09.
        String txt = descargar(String.format(Locale.US,
                "https://aviationweather.gov/api/data/metar?format=json&bbox=%.2f,%.2f,%.2f,%.2f",
                l.lat - 1, l.lon - 1, l.lat + 1, l.lon + 1));
        if (txt == null) return null;
        MetarParser mejor = null;
        // A malformed entry, such as one without lat or lon, throws and ends the scan. The best
        // report found before it is still returned.
        try {
            JSONArray a = new JSONArray(txt);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                MetarParser m = MetarParser.leer(o.optString("rawOb", null), ahora);
                // Unparsable reports are skipped, as are those observed more than two hours
                // (7,200,000 ms) before ahora. A report stamped after ahora has a negative age and
                // passes.
                if (m == null || ahora - m.obsMillis > MAX_EDAD_METAR) continue;
                m.estacion = o.optString("name", m.icao);
                m.distKm = distanciaKm(l.lat, l.lon, o.getDouble("lat"), o.getDouble("lon"));
                // Strict less-than keeps the first of equally distant stations.
                if (mejor == null || m.distKm < mejor.distKm) mejor = m;
            }
        } catch (Exception ignored) {}
        return mejor;
    }

    /** Distancia sobre la esfera terrestre (haversine). */
    private static double distanciaKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Uses an Earth radius of 6371 km. One degree of latitude at equal longitude gives 6371 ×
        // π / 180 ≈ 111.2 km.
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
