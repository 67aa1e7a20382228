/*
 * Drives MainActivity the way the launcher starts it and calls the page's "Android" bridge
 * directly. puente invokes a bridge method by reflection, and esperar pumps the main looper until
 * the WebView receives a new JavaScript call containing a given text. Each test then checks the
 * JavaScript sent back, the saved preferences, the started intents or the WorkManager jobs.
 * Network answers come from the ServidorClima started by ConServidor, and stopping it mid-test is
 * how the offline branches are reached.
 */
package com.daldalia.toledo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.work.WorkManager;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Los trabajos de la página: MainActivity como la arranca el lanzador y su puente "Android". */
public class MainActivityTest extends ConServidor {
    private MainActivity activity;
    private WebView web;
    private String visto;

    private void abrir() {
        Intent lanzador = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // setup() takes the activity through create, start, resume and visible. The page load,
        // bridge registration and work scheduling have therefore all happened before any
        // assertion.
        activity = Robolectric.buildActivity(MainActivity.class, lanzador).setup().get();
        // The WebView is expected to be the first child of the content view.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Llama un método del puente como lo hace la página. */
    private Object puente(String metodo, Object... args) throws Exception {
        Object p = shadowOf(web).getJavascriptInterface("Android");
        // Matches by name only and invokes the first declared method with that name, so the
        // arguments must fit that method. setAccessible allows non-public methods to be called.
        for (Method m : p.getClass().getDeclaredMethods()) {
            if (m.getName().equals(metodo)) { m.setAccessible(true); return m.invoke(p, args); }
        }
        throw new NoSuchMethodException(metodo);
    }

    /** Corre el hilo principal tarea por tarea hasta que la página recibe una llamada nueva con ese texto. */
    private String esperar(String parte) throws Exception {
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 2000; i++) {
            String js = shadowOf(web).getLastEvaluatedJavascript();
            // js != visto compares references, so the call already returned is not matched again,
            // while a new call with identical text is a new string and counts.
            if (js != null && js != visto && js.contains(parte)) { visto = js; return js; }
            // An idle looper means the work is still on background threads, so the loop sleeps 10
            // ms. The 2000 rounds bound the idle wait to about 20 s before failing.
            if (l.isIdle()) Thread.sleep(10); else l.runOneTask();
        }
        throw new AssertionError("la página no recibió " + parte);
    }

    @Test public void arrancaConLaPaginaElPuenteYLasActualizaciones() throws Exception {
        abrir();
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("Android"));
        WorkManager wm = WorkManager.getInstance(ctx);
        // Unique work names keep one entry each, however many times the activity starts.
        assertEquals(1, wm.getWorkInfosForUniqueWork("weather_update").get().size());
        assertEquals(1, wm.getWorkInfosForUniqueWork("weather_now").get().size());
        // Request code 100 is the permission request made at launch.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        abrir(); // la exención de batería se pide una sola vez
        int pedidos = 0;
        // Drains every activity started on the application across both launches and counts the
        // battery-optimization requests among them.
        for (Intent i; (i = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(i.getAction())) pedidos++;
        }
        assertEquals(1, pedidos);
    }

    @Test public void refrescarMandaALaPaginaLoDeLaEstacionYLoGuarda() throws Exception {
        abrir();
        // An empty cache string is what the bridge returns before any result has been saved.
        assertEquals("", puente("cache"));
        assertEquals("Toledo, Canelones, Uruguay", puente("lugar"));
        puente("refrescar");
        // The regex strips the window.recibir( ... ) wrapper, leaving only the JSON argument.
        JSONObject j = new JSONObject(esperar("window.recibir(").replaceAll("^window\\.recibir\\((.*)\\)$", "$1"));
        assertEquals("SUMU", j.getString("icao"));
        // temp equals tc because no adjustment is stored yet, so the default of 0 is added.
        assertEquals(19, j.getInt("temp"));
        assertEquals(19.0, j.getDouble("tc"), 0);
        assertEquals(68, j.getInt("hum"));
        assertEquals(2, j.getInt("code"));
        assertEquals(7, j.getJSONArray("dias").length());
        // The cache returns exactly the JSON text that was sent to the page.
        assertEquals(j.toString(), puente("cache"));
        // The formatted string used by the widget and notification is saved alongside the JSON.
        assertEquals("19°", prefs().getString("temp", ""));

        servidor.detener();
        puente("refrescar");
        // With the server down the forecast download fails, obtener returns null, and the page
        // receives null.
        assertEquals("window.recibir(null)", esperar("window.recibir("));
    }

    @Test public void buscarListaLugaresODaSuMensaje() throws Exception {
        abrir();
        puente("buscar", "toledo");
        assertEquals("window.recibirLugares([\"Toledo, Canelones, Uruguay\",\"Toledo, Castilla-La Mancha, España\"],\"\")",
                esperar("window.recibirLugares("));
        // Input is trimmed before the length check, so " a " counts as one letter.
        puente("buscar", " a ");
        assertTrue(esperar("window.recibirLugares(").endsWith("[],\"Escribe al menos 2 letras\")"));
        // A name with no match still gets an answer: an empty list plus a message.
        puente("buscar", "Xyzzy");
        assertTrue(esperar("window.recibirLugares(").contains("No encontré ese lugar"));
        // Offline, the search reports no connection instead of no results.
        servidor.detener();
        puente("buscar", "Madrid");
        assertTrue(esperar("window.recibirLugares(").contains("Sin conexión"));
    }

    @Test public void elegirGuardaElLugarYTraeSuClima() throws Exception {
        abrir();
        // The upper-case query still yields a list that elegir can pick from.
        puente("buscar", "TOLEDO");
        esperar("window.recibirLugares(");
        // An index outside the results changes nothing, and the saved place stays the default.
        puente("elegir", 5);
        assertEquals("Toledo, Canelones, Uruguay", Lugar.actual(ctx).nombre);
        // Index 1 selects the second result. Choosing it saves the place with its zone, notifies
        // the page through lugarCambiado and fetches fresh weather.
        puente("elegir", 1);
        assertEquals("window.lugarCambiado&&window.lugarCambiado(\"Toledo, Castilla-La Mancha, España\")",
                esperar("window.lugarCambiado"));
        assertEquals("Toledo, Castilla-La Mancha, España", Lugar.actual(ctx).nombre);
        assertEquals("Europe/Madrid", prefs().getString("lugar_tz", ""));
        JSONObject j = new JSONObject(esperar("window.recibir(").replaceAll("^window\\.recibir\\((.*)\\)$", "$1"));
        // The closest station is now the one the server reports near Madrid, with a raw
        // temperature of 6.
        assertEquals("LEMD", j.getString("icao"));
        assertEquals(6.0, j.getDouble("tc"), 0);
        assertEquals("Europe/Madrid", j.getString("tz"));
    }

    @Test public void usarUbicacionPonePermisoUbicacionYNombre() throws Exception {
        abrir();
        LocationManager lm = (LocationManager) ctx.getSystemService(ctx.LOCATION_SERVICE);
        puente("usarUbicacion");
        // 101 is the location permission request, and the test answers it as denied.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        esperar("window.ubicEstado(\"Sin permiso de ubicación");

        // Coarse permission alone gets past the permission check; the next answer concerns the
        // disabled providers instead.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        puente("usarUbicacion");
        esperar("window.ubicEstado(\"Activa la ubicación");

        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        puente("usarUbicacion");
        // Advancing 25 s of main-thread time with no fix delivered produces the timeout message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        esperar("window.ubicEstado(\"No pude obtener tu ubicación");
        puente("usarUbicacion");
        // A fix delivered while waiting ends the wait and is named "Córdoba, Argentina".
        shadowOf(lm).simulateLocation(fix(-31.41, -64.18));
        esperar("window.lugarCambiado(\"Córdoba, Argentina\")");

        // With a last known location available, the answer arrives without any new fix being
        // simulated.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(-34.90, -56.19));
        puente("usarUbicacion");
        esperar("window.lugarCambiado(\"Montevideo, Uruguay\")");
        assertEquals("Montevideo, Uruguay", Lugar.actual(ctx).nombre);

        // Once a GPS last known fix is also set, the result follows it, and the label shows its
        // coordinates to two decimals.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-10.5, -20.25));
        puente("usarUbicacion");
        esperar("window.lugarCambiado(\"Mi ubicación (-10.50, -20.25)\")");
    }

    private static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test public void calibrarGuardaElAjustePorLugarYLoAplica() throws Exception {
        abrir();
        // Before any refresh there is no station reading to compare against, so calibration is
        // refused.
        assertTrue(((String) puente("calibrar", 20.0)).startsWith("Sin observación"));
        puente("refrescar");
        esperar("window.recibir(");
        // n_dia tells which slot, day or night, this run falls in, so the expected "day|night"
        // pair can be written either way.
        int dia = prefs().getInt("n_dia", 1);
        assertEquals("ok", puente("calibrar", 30.0));            // 30 - 19 = 11, limitado a 8
        assertEquals("ok", puente("calibrar", 21.0));            // 0.6 * 2 + 0.4 * 8 = 4.4
        // ajustes reports the day and night adjustments of this place, and only the current slot
        // has moved.
        assertEquals(dia == 1 ? "4.4|0.0" : "0.0|4.4", puente("ajustes"));
        // The next refresh applies the stored adjustment to the station reading: 23.4 is saved
        // rounded to 23.
        puente("refrescar");
        esperar("window.recibir(");
        assertEquals(23, prefs().getInt("n_temp", 0));             // 19 de la estación + 4.4

        prefs().edit().putFloat("aj_dia_otro", 3f).apply();
        // Resetting clears only the keys of the current place. aj_dia_otro, whose suffix is not
        // this place's, keeps its 3.
        puente("reiniciarAjuste");
        assertEquals("0.0|0.0", puente("ajustes"));
        assertEquals(3f, prefs().getFloat("aj_dia_otro", 0), 0);
    }

    @Test public void enlacesAlNavegadorYAtrasPorLaPagina() throws Exception {
        abrir();
        // Consumes one activity started during launch, so the next read sees the browser intent.
        shadowOf(activity).getNextStartedActivity();
        puente("abrirWeb", "https://open-meteo.com/");
        assertEquals(Uri.parse("https://open-meteo.com/"), shadowOf(activity.getApplication()).getNextStartedActivity().getData());
        WebResourceRequest r = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://aviationweather.gov/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        // A main-frame navigation to an outside site returns true and is sent out as an
        // ACTION_VIEW intent instead of loading in the WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, r));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(web).setCanGoBack(true);
        // Back first steps through the WebView history. Only when it cannot go back does the
        // activity finish.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
