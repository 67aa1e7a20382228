/*
 * Shared setup for the Robolectric tests. Before each test it gets the application context, a test
 * WorkManager whose SynchronousExecutor runs work on the calling thread, and a freshly started
 * ServidorClima. All of these are torn down after the test.
 */
package com.daldalia.toledo;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Base de las pruebas: WorkManager de prueba y el servidor local de stubs/ en marcha. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConServidor {
    protected ServidorClima servidor;
    protected Context ctx;

    @Before public void arrancar() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        servidor = ServidorClima.iniciar();
    }

    @After public void parar() {
        servidor.detener();
        // Closing the work database lets the next test initialize a fresh test WorkManager.
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    /**
     * Uses the same preferences file the app code reads and writes, so tests can inspect and seed
     * its keys.
     */
    protected SharedPreferences prefs() {
        return ctx.getSharedPreferences("weather_prefs", Context.MODE_PRIVATE);
    }
}
