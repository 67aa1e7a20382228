/*
 * Shows the app's weather page from its assets in a WebView and gives that page a JavaScript
 * bridge named "Android" for native work: cached data, temperature calibration, city search,
 * choosing a place and using the phone's location. Native results go back by running window
 * callbacks (recibir, recibirLugares, lugarCambiado, ubicEstado) through webView.post. Every
 * change of place, whether from search or from location, ends in aplicarLugar, which saves it with
 * Lugar, repaints the widgets, tells the page and refreshes the data. The preferences file
 * "weather_prefs" is state shared with the bridge, and request codes 100 and 101 link permission
 * requests to onRequestPermissionsResult.
 */
package com.daldalia.toledo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Created in onCreate and used by every callback below, so no bridge call or location result
     * can reach the page before onCreate has run.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android 13+ pide permiso para mostrar notificaciones
        if (Build.VERSION.SDK_INT >= 33) {
            // Asked only on API 33 and above; the answer comes back with code 100, which repaints
            // the widgets whether or not it was granted.
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 100);
            }
        }

        // Que Android NO mate la app en segundo plano (si el usuario acepta)
        pedirSinRestriccionDeBateria();

        // Mantener el widget actualizado
        WeatherWidgetProvider.agendarActualizacion(getApplicationContext());
        // Runs on every launch, so the widget is painted even before the page finishes loading.
        WeatherWidgetProvider.actualizarTodos(getApplicationContext());

        webView = new WebView(this);
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        // Registered before loadUrl so the page's scripts can reach window.Android from the first
        // load.
        webView.addJavascriptInterface(new Puente(getApplicationContext()), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // enlaces externos (http) se abren en el navegador, no dentro de la app
                if (req.getUrl().toString().startsWith("http")) {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, req.getUrl())); }
                    catch (Exception ignored) {}
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);
    }

    /** Pide una sola vez quitar la optimización de batería para la app */
    private void pedirSinRestriccionDeBateria() {
        try {
            SharedPreferences p = getSharedPreferences("weather_prefs", MODE_PRIVATE);
            // The flag is saved before the settings screen is opened, so the request appears at
            // most once even if the person declines or the intent fails; an app that is already
            // exempt returns without saving it and can be asked again later.
            if (p.getBoolean("bateria_pedida", false)) return;
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName())) return;
            p.edit().putBoolean("bateria_pedida", true).apply();
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Exception ignored) {}
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // Code 100 repaints the widgets whatever the answer; for code 101, coarse or fine being
        // granted is enough.
        if (code == 100) WeatherWidgetProvider.actualizarTodos(getApplicationContext());
        else if (code == 101) {
            boolean concedido = false;
            // For example res = {GRANTED, DENIED} when only approximate location is allowed still
            // gives true; an empty res from a cancelled dialog gives false and the page is told.
            for (int r : res) if (r == PackageManager.PERMISSION_GRANTED) concedido = true;
            if (concedido) obtenerUbicacion();
            else avisarUbicacion("Sin permiso de ubicación. Puedes buscar tu ciudad escribiendo su nombre.");
        }
    }

    /** Avisa el estado del botón "usar mi ubicación" a la página */
    private void avisarUbicacion(String msg) {
        // JSONObject.quote turns the message into a valid JS string literal, the
        // window.ubicEstado&& guard skips the call if the page has not defined it, and post lets
        // callers on background threads use this.
        webView.post(() -> webView.evaluateJavascript(
                "window.ubicEstado&&window.ubicEstado(" + JSONObject.quote(msg) + ")", null));
    }

    private boolean hayPermisoUbicacion() {
        // Either permission is enough, since only the place name and weather depend on the
        // position.
        return checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Saca la ubicación con los proveedores del teléfono */
    private void obtenerUbicacion() {
        avisarUbicacion("Buscando tu ubicación...");
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) { avisarUbicacion("No se pudo acceder a la ubicación del teléfono."); return; }

            // 1) si hay un dato reciente guardado (menos de 6 horas), se usa al toque
            Location mejor = null;
            // Keeps the newest last-known fix across the three providers; an exception from one
            // provider is ignored so the others are still checked.
            for (String prov : new String[]{LocationManager.NETWORK_PROVIDER,
                    LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                try {
                    Location l = lm.getLastKnownLocation(prov);
                    if (l != null && (mejor == null || l.getTime() > mejor.getTime())) mejor = l;
                } catch (SecurityException | IllegalArgumentException ignored) {}
            }
            // The limit is 21,600,000 ms: a fix two hours old is used at once, while one seven
            // hours old goes on to a live request.
            if (mejor != null && System.currentTimeMillis() - mejor.getTime() < 6L * 3600 * 1000) {
                ubicacionLista(mejor); return;
            }

            // 2) si no, pedirla de verdad (se prefiere el proveedor de red)
            String elegido = null;
            // The passive provider is only read from cache above; a live request needs network or
            // GPS to be enabled.
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                elegido = LocationManager.NETWORK_PROVIDER;
            else if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                elegido = LocationManager.GPS_PROVIDER;
            if (elegido == null) {
                avisarUbicacion("Activa la ubicación del teléfono o busca tu ciudad por nombre.");
                return;
            }
            // A one-element array shared by the listener and the timeout, both running on the main
            // looper, so whichever runs first sets it and the other does nothing.
            final boolean[] listo = {false};
            final Handler h = new Handler(Looper.getMainLooper());
            LocationListener oyente = new LocationListener() {
                public void onLocationChanged(Location loc) {
                    if (listo[0]) return; listo[0] = true;
                    ubicacionLista(loc);
                }
                public void onStatusChanged(String p, int s, Bundle b) {}
                public void onProviderEnabled(String p) {}
                public void onProviderDisabled(String p) {}
            };
            // At most one fix is delivered, on the main looper, so onLocationChanged and the
            // timeout never run at the same time.
            lm.requestSingleUpdate(elegido, oyente, Looper.getMainLooper());
            // avisar si tarda mucho
            h.postDelayed(() -> {
                if (listo[0]) return; listo[0] = true;
                try { lm.removeUpdates(oyente); } catch (SecurityException ignored) {}
                avisarUbicacion("No pude obtener tu ubicación. Busca tu ciudad por nombre.");
            }, 25000);
        } catch (SecurityException e) {
            avisarUbicacion("Sin permiso de ubicación. Puedes buscar tu ciudad por nombre.");
        } catch (Exception e) {
            avisarUbicacion("No pude obtener tu ubicación. Busca tu ciudad por nombre.");
        }
    }

    /**
     * Reverse geocoding goes over the network, so it runs on a new thread, and aplicarLugar is
     * called from that thread with time zone "auto".
     */
    private void ubicacionLista(Location l) {
        new Thread(() -> {
            String nombre = nombreDeCoordenadas(l.getLatitude(), l.getLongitude());
            aplicarLugar(nombre, l.getLatitude(), l.getLongitude(), "auto");
        }).start();
    }

    /** Busca el nombre del lugar a partir de las coordenadas (OpenStreetMap) */
    private String nombreDeCoordenadas(double lat, double lon) {
        try {
            // Locale.US keeps a dot as decimal separator, so -34.61 becomes "-34.61000" and not
            // "-34,61000" under a Spanish locale.
            String url = String.format(Locale.US,
                    "https://nominatim.openstreetmap.org/reverse?format=jsonv2&zoom=10&accept-language=es&lat=%.5f&lon=%.5f",
                    lat, lon);
            String txt = ClimaApi.descargar(url);
            if (txt != null) {
                JSONObject o = new JSONObject(txt);
                JSONObject a = o.optJSONObject("address");
                if (a != null) {
                    String sitio = "";
                    // Takes the first non-empty key in this order, so a city wins over a town, and
                    // a county is used only when nothing narrower is present.
                    for (String k : new String[]{"city", "town", "village", "municipality",
                            "suburb", "county"}) {
                        if (!a.optString(k, "").isEmpty()) { sitio = a.optString(k); break; }
                    }
                    String estado = a.optString("state", "");
                    String pais = a.optString("country", "");
                    StringBuilder sb = new StringBuilder(sitio);
                    // The state is skipped when it repeats the place name ignoring case: sitio
                    // "Lima", state "Lima", country "Perú" gives "Lima, Perú".
                    if (!estado.isEmpty() && !estado.equalsIgnoreCase(sitio)) {
                        if (sb.length() > 0) sb.append(", ");
                        sb.append(estado);
                    }
                    if (!pais.isEmpty()) {
                        if (sb.length() > 0) sb.append(", ");
                        sb.append(pais);
                    }
                    // When every part is empty, or when the download returned null or the parse
                    // failed, the coordinate label below is used.
                    if (sb.length() > 0) return sb.toString();
                }
            }
        } catch (Exception ignored) {}
        // Two decimals, as in "Mi ubicación (-34.60, -58.38)".
        return String.format(Locale.US, "Mi ubicación (%.2f, %.2f)", lat, lon);
    }

    /** Aplica el lugar elegido: guarda, actualiza widget y pantalla */
    private void aplicarLugar(String nombre, double lat, double lon, String tz) {
        // Called from worker threads or the bridge thread, so saving and the widget paint run
        // there, and only the WebView work is posted.
        Context app = getApplicationContext();
        // Saved first so that pintarTodos and the refresh below both read the new place.
        Lugar.guardar(app, nombre, lat, lon, tz);
        WeatherWidgetProvider.pintarTodos(app); // cambio inmediato del widget
        webView.post(() -> {
            webView.evaluateJavascript(
                    "window.lugarCambiado&&window.lugarCambiado(" + JSONObject.quote(nombre) + ")", null);
            // A new bridge object is used only to start a data fetch for the place just saved.
            new Puente(app).refrescar(); // trae los datos del nuevo lugar
        });
    }

    /** El botón Atrás del celular vuelve atrás en la página; al final cierra la app */
    @Override
    public void onBackPressed() {
        // Steps back through page history first; the activity only closes once there is none.
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    /** Puente entre la página web y la app nativa */
    private class Puente {
        private final Context ctx;
        /**
         * Results of the last search, in the same order as the labels sent to the page, so
         * elegir(i) can map an index back to coordinates; synchronized because buscar fills it on
         * a worker thread while elegir reads it on the bridge thread.
         */
        private final List<JSONObject> ultimos = new ArrayList<>();
        Puente(Context c) { ctx = c; }

        @JavascriptInterface
        public String cache() { // datos guardados, sin tocar la red
            // Returns "" when nothing has been cached yet.
            return ctx.getSharedPreferences("weather_prefs", MODE_PRIVATE).getString("json", "");
        }

        @JavascriptInterface
        public String calibrar(double real) {
            try { // guarda el ajuste (limitado a +/-8°) según la temperatura real indicada
                SharedPreferences p = ctx.getSharedPreferences("weather_prefs", MODE_PRIVATE);
                JSONObject j = new JSONObject(p.getString("json", "{}"));
                // Without a "tc" value in the cached JSON there is nothing to measure the real
                // temperature against, so nothing is saved.
                if (!j.has("tc")) return "Sin observación de una estación cercana en este momento";
                // Day or night is chosen by "dia" (missing counts as day), and the place suffix
                // keeps a separate offset for each place.
                String k = (j.optInt("dia", 1) == 1 ? "aj_dia" : "aj_noche")
                        + Lugar.actual(ctx).sufijoAjuste();
                // The offset is clamped: real 30 against tc 19 gives 11, stored as 8.
                float nuevo = (float) Math.max(-8, Math.min(8, real - j.getDouble("tc")));
                float viejo = p.getFloat(k, Float.NaN); // mezcla suave con los ajustes anteriores
                // A stored 0 counts as having no history; otherwise new 2.0 and old 1.0 give 0.6*2
                // + 0.4*1 = 1.6.
                float fin = (Float.isNaN(viejo) || viejo == 0) ? nuevo : 0.6f * nuevo + 0.4f * viejo;
                // Rounded to one decimal: 1.64 becomes 16.4, rounds to 16 and is saved as 1.6.
                p.edit().putFloat(k, Math.round(fin * 10) / 10f).apply();
                return "ok";
            } catch (Exception e) { return "No se pudo guardar"; }
        }

        @JavascriptInterface
        public void reiniciarAjuste() { // borra lo aprendido para empezar limpio en esta ciudad
            // Only the current place's day and night keys are removed; other places keep theirs.
            String suf = Lugar.actual(ctx).sufijoAjuste();
            ctx.getSharedPreferences("weather_prefs", MODE_PRIVATE).edit()
                    .remove("aj_dia" + suf).remove("aj_noche" + suf).apply();
        }

        @JavascriptInterface
        public String ajustes() { // "dia|noche" con el ajuste guardado
            SharedPreferences p = ctx.getSharedPreferences("weather_prefs", MODE_PRIVATE);
            String suf = Lugar.actual(ctx).sufijoAjuste();
            // Unset keys read as 0, so the page can get, for example, "1.5|0.0".
            return p.getFloat("aj_dia" + suf, 0f) + "|" + p.getFloat("aj_noche" + suf, 0f);
        }

        @JavascriptInterface
        public String lugar() { // nombre del lugar actual
            return Lugar.actual(ctx).nombre;
        }

        @JavascriptInterface
        public void buscar(String texto) { // búsqueda de ciudades (en segundo plano)
            new Thread(() -> {
                JSONArray lista = new JSONArray();
                String msg = "";
                try {
                    // Null counts as empty and surrounding spaces are dropped, so " a " is too
                    // short and makes no network call.
                    String q = texto == null ? "" : texto.trim();
                    if (q.length() < 2) { msg = "Escribe al menos 2 letras"; }
                    else {
                        String url = "https://geocoding-api.open-meteo.com/v1/search?count=8"
                                + "&language=es&format=json&name="
                                + URLEncoder.encode(q, "UTF-8");
                        String txt = ClimaApi.descargar(url);
                        if (txt == null) { msg = "Sin conexión. Revisa tu internet."; }
                        else {
                            JSONArray res = new JSONObject(txt).optJSONArray("results");
                            // The list is cleared only when a reply arrived; a failed download
                            // leaves the previous results usable by elegir.
                            synchronized (ultimos) {
                                ultimos.clear();
                                if (res != null) for (int i = 0; i < res.length(); i++) {
                                    JSONObject r = res.getJSONObject(i);
                                    String n = r.optString("name", "");
                                    String a = r.optString("admin1", "");
                                    String c = r.optString("country", "");
                                    // The region is skipped when it equals the name: "Lima",
                                    // "Lima", "Perú" gives "Lima, Perú".
                                    String et = n + (a.isEmpty() || a.equalsIgnoreCase(n) ? "" : ", " + a)
                                            + (c.isEmpty() ? "" : ", " + c);
                                    JSONObject o = new JSONObject();
                                    o.put("et", et);
                                    // A result without coordinates throws and ends the loop; the
                                    // labels already added are still sent, along with the error
                                    // message.
                                    o.put("lat", r.getDouble("latitude"));
                                    o.put("lon", r.getDouble("longitude"));
                                    o.put("tz", r.optString("timezone", "auto"));
                                    ultimos.add(o);
                                    lista.put(et);
                                }
                            }
                            if (lista.length() == 0) msg = "No encontré ese lugar. Prueba con otro nombre.";
                        }
                    }
                } catch (Exception e) { msg = "No pude buscar ahora. Intenta de nuevo."; }
                // The list is a JSON array literal and msg is a quoted string, empty when results
                // were found.
                String js = "window.recibirLugares(" + lista.toString() + "," + JSONObject.quote(msg) + ")";
                webView.post(() -> webView.evaluateJavascript(js, null));
            }).start();
        }

        @JavascriptInterface
        public void elegir(int i) { // la persona tocó un resultado de la búsqueda
            JSONObject o;
            // An index outside the current list is ignored, which happens if a newer search
            // returned fewer results.
            synchronized (ultimos) { if (i < 0 || i >= ultimos.size()) return; o = ultimos.get(i); }
            aplicarLugar(o.optString("et"), o.optDouble("lat"), o.optDouble("lon"),
                    o.optString("tz", "auto"));
        }

        @JavascriptInterface
        public void usarUbicacion() { // botón "usar mi ubicación"
            // Bridge calls arrive off the main thread, so the permission request and location
            // setup are moved to the UI thread.
            runOnUiThread(() -> {
                if (hayPermisoUbicacion()) {
                    obtenerUbicacion();
                } else {
                    // Both are asked together; the answer comes back with code 101.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION}, 101);
                }
            });
        }

        @JavascriptInterface
        public void refrescar() { // pide datos nuevos (en segundo plano)
            new Thread(() -> {
                // Widgets and the notification change only when a result came back and guardar
                // returns true, but the page is always answered, with null when the fetch failed.
                JSONObject j = ClimaApi.obtener(ctx);
                if (j != null && WeatherWidgetProvider.guardar(ctx, j)) {
                    WeatherWidgetProvider.pintarTodos(ctx);
                    ClimaNotificacion.mostrar(ctx);
                }
                String s = j == null ? "null" : j.toString();
                webView.post(() -> webView.evaluateJavascript("window.recibir(" + s + ")", null));
            }).start();
        }
        @JavascriptInterface
        public void abrirWeb(String url) { // enlaces externos -> navegador
            try {
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK is needed because ctx is the application context, not an activity; a
                // bad URL or a missing browser is silently ignored.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(it);
            } catch (Exception ignored) {}
        }
    }
}
