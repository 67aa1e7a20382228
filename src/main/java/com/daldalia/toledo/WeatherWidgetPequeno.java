package com.daldalia.toledo;

/** Instancia PEQUEÑA del widget. */
public class WeatherWidgetPequeno extends WeatherWidgetProvider {}
