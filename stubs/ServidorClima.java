/*
 * Stand-in local de los servicios web que usa la app: el pronóstico y la búsqueda de Open-Meteo,
 * la geocodificación inversa de Nominatim y los METAR del servicio de meteorología aeronáutica.
 * No es parte de la app: lo arrancan las pruebas y Arranque, y la propiedad toledo.servidor
 * apunta ClimaApi.descargar a él. Responde desde lugares.json y estaciones.json (en esta carpeta),
 * calculando cada respuesta a partir de lo pedido.
 */
package com.daldalia.toledo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServidorClima {

    private final HttpServer http;
    private final JSONArray lugares, estaciones;

    private ServidorClima() throws Exception {
        lugares = new JSONArray(leer("lugares.json"));
        estaciones = new JSONArray(leer("estaciones.json"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::atender);
        http.start();
    }

    /** Arranca en un puerto libre de esta máquina y apunta toledo.servidor a él. */
    public static ServidorClima iniciar() throws Exception {
        ServidorClima s = new ServidorClima();
        System.setProperty("toledo.servidor", "http://127.0.0.1:" + s.http.getAddress().getPort());
        return s;
    }

    public void detener() {
        http.stop(0);
        System.clearProperty("toledo.servidor");
    }

    private static String leer(String archivo) throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs", archivo)), StandardCharsets.UTF_8);
    }

    private void atender(HttpExchange ex) {
        try {
            Map<String, String> q = new HashMap<>();
            String crudo = ex.getRequestURI().getRawQuery();
            if (crudo != null) for (String par : crudo.split("&")) {
                int i = par.indexOf('=');
                if (i > 0) q.put(par.substring(0, i), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
            }
            String ruta = ex.getRequestURI().getPath();
            Object r = ruta.equals("/v1/forecast") ? pronostico(q)
                    : ruta.equals("/v1/search") ? buscar(q)
                    : ruta.equals("/reverse") ? inversa(q)
                    : ruta.equals("/api/data/metar") ? metar(q) : null;
            responder(ex, r == null ? 404 : 200, r == null ? "{\"error\":\"no encontrado\"}" : r.toString());
        } catch (Exception e) {
            // Missing or malformed parameters give a 400 whose body is only the exception message
            // as a JSON string, unlike Open-Meteo, which answers errors with an object holding
            // error and reason fields.
            responder(ex, 400, JSONObject.quote(String.valueOf(e.getMessage())));
        }
    }

    private static void responder(HttpExchange ex, int codigo, String cuerpo) {
        try (OutputStream out = ex.getResponseBody()) {
            byte[] b = cuerpo.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(codigo, b.length);
            out.write(b);
        } catch (Exception ignored) {}
    }

    /** Sin mayúsculas ni acentos, para comparar nombres. */
    private static String normal(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static double distKm(double lat1, double lon1, double lat2, double lon2) {
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return 6371 * Math.hypot(x, Math.toRadians(lat2 - lat1));
    }

    private JSONObject cercano(double lat, double lon) throws Exception {
        JSONObject mejor = null;
        double menor = Double.MAX_VALUE;
        for (int i = 0; i < lugares.length(); i++) {
            JSONObject l = lugares.getJSONObject(i);
            double d = distKm(lat, lon, l.getDouble("latitude"), l.getDouble("longitude"));
            if (d < menor) { menor = d; mejor = l; }
        }
        return mejor;
    }

    /** /v1/forecast: el lugar más cercano; "current" es [temp, humedad, sensación, código, viento]. */
    private JSONObject pronostico(Map<String, String> q) throws Exception {
        // Any coordinates get the data of the nearest place in lugares.json, and the response
        // echoes that place's latitude and longitude. Open-Meteo instead computes values for a
        // grid point close to the requested coordinates.
        JSONObject l = cercano(Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude")));
        String tz = q.getOrDefault("timezone", "auto");
        if (tz.equals("auto")) tz = l.getString("timezone");
        JSONArray c = l.getJSONArray("current");
        JSONObject actual = new JSONObject().put("temperature_2m", c.get(0)).put("relative_humidity_2m", c.get(1))
                .put("apparent_temperature", c.get(2)).put("weather_code", c.get(3)).put("wind_speed_10m", c.get(4));
        String[] campos = {"weather_code", "temperature_2m_max", "temperature_2m_min", "precipitation_probability_max"};
        JSONObject diario = new JSONObject().put("time", new JSONArray());
        for (String k : campos) diario.put(k, new JSONArray());
        LocalDate hoy = LocalDate.now(ZoneId.of(tz));
        JSONArray dias = l.getJSONArray("dias");
        int n = Math.min(dias.length(), Integer.parseInt(q.getOrDefault("forecast_days", "7")));
        for (int i = 0; i < n; i++) {
            diario.getJSONArray("time").put(hoy.plusDays(i).toString());
            for (int k = 0; k < campos.length; k++) diario.getJSONArray(campos[k]).put(dias.getJSONArray(i).get(k));
        }
        return new JSONObject().put("latitude", l.get("latitude")).put("longitude", l.get("longitude"))
                .put("timezone", tz).put("current", actual).put("daily", diario);
    }

    /** /v1/search: lugares cuyo nombre empieza con lo buscado; sin "results" si no hay ninguno. */
    private JSONObject buscar(Map<String, String> q) throws Exception {
        String nombre = normal(q.getOrDefault("name", "").trim());
        int max = Integer.parseInt(q.getOrDefault("count", "10"));
        JSONArray res = new JSONArray();
        for (int i = 0; i < lugares.length() && res.length() < max; i++) {
            JSONObject l = lugares.getJSONObject(i);
            if (nombre.isEmpty() || !normal(l.getString("name")).startsWith(nombre)) continue;
            JSONObject r = new JSONObject();
            for (String k : new String[]{"name", "admin1", "country", "latitude", "longitude", "timezone"}) r.put(k, l.get(k));
            res.put(r.put("id", i + 1));
        }
        JSONObject o = new JSONObject().put("generationtime_ms", 0.1);
        return res.length() == 0 ? o : o.put("results", res);
    }

    /** /reverse (jsonv2): la dirección del lugar conocido más cercano, a menos de 30 km. */
    private JSONObject inversa(Map<String, String> q) throws Exception {
        double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
        JSONObject l = cercano(lat, lon);
        if (distKm(lat, lon, l.getDouble("latitude"), l.getDouble("longitude")) > 30)
            return new JSONObject().put("error", "Unable to geocode");
        return new JSONObject().put("lat", String.valueOf(lat)).put("lon", String.valueOf(lon))
                .put("address", l.getJSONObject("address"));
    }

    /** /api/data/metar (bbox=latMin,lonMin,latMax,lonMax): un reporte de ahora por estación de la caja. */
    private JSONArray metar(Map<String, String> q) throws Exception {
        String[] b = q.get("bbox").split(",");
        ZonedDateTime ahora = ZonedDateTime.now(ZoneId.of("UTC"));
        // Every station matching the box reports at the current UTC time, with its fixed text from
        // estaciones.json. The real aviation weather service returns each station's actual latest
        // observation and its own time.
        String hora = ahora.format(DateTimeFormatter.ofPattern("ddHHmm")) + "Z";
        JSONArray res = new JSONArray();
        for (int i = 0; i < estaciones.length(); i++) {
            JSONObject e = estaciones.getJSONObject(i);
            double lat = e.getDouble("lat"), lon = e.getDouble("lon");
            if (lat < Double.parseDouble(b[0]) || lon < Double.parseDouble(b[1])
                    || lat > Double.parseDouble(b[2]) || lon > Double.parseDouble(b[3])) continue;
            res.put(new JSONObject().put("icaoId", e.get("icaoId")).put("name", e.get("name"))
                    .put("lat", lat).put("lon", lon).put("obsTime", ahora.toEpochSecond())
                    .put("rawOb", "METAR " + e.getString("icaoId") + " " + hora + " " + e.getString("cuerpo")));
        }
        return res;
    }
}
