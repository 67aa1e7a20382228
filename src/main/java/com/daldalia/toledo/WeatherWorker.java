package com.daldalia.toledo;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Se ejecuta en segundo plano y descarga el clima nuevo.
 *  Si falla, lo reintenta solo. */
public class WeatherWorker extends Worker {

    public WeatherWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        try {
            boolean ok = WeatherWidgetProvider.actualizarSync(getApplicationContext());
            // A false result or an exception asks WorkManager to run this again later with
            // backoff, instead of failing for good.
            return ok ? Result.success() : Result.retry();
        } catch (Exception e) {
            return Result.retry();
        }
    }
}
