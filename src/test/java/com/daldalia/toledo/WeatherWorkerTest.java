/*
 * Tests the background weather refresh. Each test has WeatherWidgetProvider.actualizarTodos
 * enqueue the unique work "weather_now", then uses the WorkManager test driver to mark its
 * constraints as met so it runs. It then checks the final work state, the saved preferences, the
 * widget text and the posted notifications. With the local server up, the work succeeds and
 * publishes the reading. With the server stopped, the work is left waiting for a retry and nothing
 * is saved or posted.
 */
package com.daldalia.toledo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** La actualización en segundo plano, corrida por WorkManager cuando hay red. */
public class WeatherWorkerTest extends ConServidor {

    /**
     * get(0) assumes actualizarTodos has queued at least one work item under "weather_now". The
     * WorkInfo is read again after the constraints are met, so the state returned is the one after
     * the run, not the snapshot taken while it was still queued.
     */
    private WorkInfo correrUnaVez() throws Exception {
        WorkManager wm = WorkManager.getInstance(ctx);
        WeatherWidgetProvider.actualizarTodos(ctx);
        WorkInfo w = wm.getWorkInfosForUniqueWork("weather_now").get().get(0);
        WorkManagerTestInitHelper.getTestDriver(ctx).setAllConstraintsMet(w.getId());
        return wm.getWorkInfoById(w.getId()).get();
    }

    private NotificationManager notificaciones() {
        return (NotificationManager) ctx.getSystemService(ctx.NOTIFICATION_SERVICE);
    }

    @Test public void guardaRepintaYNotifica() throws Exception {
        ShadowAppWidgetManager w = shadowOf(AppWidgetManager.getInstance(ctx));
        int id = w.createWidget(WeatherWidgetProvider.class, R.layout.widget_clima);
        assertEquals(WorkInfo.State.SUCCEEDED, correrUnaVez().getState());
        assertEquals("19°", prefs().getString("temp", ""));
        assertEquals("19°", ((TextView) w.getViewFor(id).findViewById(R.id.w_temp)).getText().toString());
        Notification n = shadowOf(notificaciones()).getAllNotifications().get(0);
        assertEquals("19°  Parcialmente nublado · Toledo", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Humedad 68% · Viento 19 km/h", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                notificaciones().getNotificationChannel(n.getChannelId()).getImportance());
    }

    @Test public void sinServidorPideReintentarYNoNotifica() throws Exception {
        servidor.detener();
        WorkInfo w = correrUnaVez();
        // ENQUEUED with a run attempt count of 1 means the worker ran once and asked to retry, so
        // the work stays queued rather than ending as FAILED.
        assertEquals(WorkInfo.State.ENQUEUED, w.getState());
        assertEquals(1, w.getRunAttemptCount());
        assertFalse(prefs().contains("temp"));
        assertTrue(shadowOf(notificaciones()).getAllNotifications().isEmpty());
    }
}
