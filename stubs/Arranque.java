/*
 * Hace de teléfono para arrancar la app aquí, con Robolectric como anfitrión: crea el proveedor
 * de arranque del manifiesto (WorkManager) con la red conectada, abre MainActivity con el intent del lanzador, pone un
 * widget de cada tamaño en la pantalla de inicio y deja correr la actualización, todo contra el
 * servidor local de ServidorClima. Imprime lo que la app muestra. No es una prueba ni parte de la
 * app: README.md da el comando que lo corre.
 */
package com.daldalia.toledo;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test public void telefono() throws Exception {
        ServidorClima servidor = ServidorClima.iniciar();
        Context app = RuntimeEnvironment.getApplication();
        // Red conectada y validada, como la ve WorkManager en un teléfono con internet.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities red = ShadowNetworkCapabilities.newInstance();
        shadowOf(red).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(red).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), red);
        Robolectric.setupContentProvider(InitializationProvider.class);
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, lanzador).setup().get();
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ShadowAppWidgetManager inicio = shadowOf(AppWidgetManager.getInstance(app));
        int[] widgets = {inicio.createWidget(WeatherWidgetPequeno.class, R.layout.widget_clima_small),
                inicio.createWidget(WeatherWidgetProvider.class, R.layout.widget_clima),
                inicio.createWidget(WeatherWidgetGrande.class, R.layout.widget_clima_large)};
        System.out.println("Página cargada: " + shadowOf(web).getLastLoadedUrl());

        // El WebView de Robolectric no corre JavaScript: al cargar, la página llama Android.refrescar().
        Object puente = shadowOf(web).getJavascriptInterface("Android");
        Method refrescar = puente.getClass().getDeclaredMethod("refrescar");
        refrescar.setAccessible(true);
        refrescar.invoke(puente);
        WorkManager wm = WorkManager.getInstance(app);
        String js = "";
        WorkInfo unaVez = null;
        for (int i = 0; i < 3000 && !(js.startsWith("window.recibir(") && unaVez.getState().isFinished()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            js = String.valueOf(shadowOf(web).getLastEvaluatedJavascript());
            unaVez = wm.getWorkInfosForUniqueWork("weather_now").get().get(0);
        }
        System.out.println("La página recibió: " + js);
        System.out.println("Actualización en segundo plano: " + unaVez.getState());
        String[] nombres = {"pequeño", "mediano", "grande"};
        for (int k = 0; k < widgets.length; k++) {
            StringBuilder sb = new StringBuilder("Widget " + nombres[k] + ":");
            textos(inicio.getViewFor(widgets[k]), sb);
            System.out.println(sb);
        }
        servidor.detener();
    }

    private static void textos(View v, StringBuilder sb) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(" [").append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i), sb);
    }
}
