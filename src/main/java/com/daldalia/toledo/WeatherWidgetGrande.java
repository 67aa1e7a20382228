package com.daldalia.toledo;

/** Instancia GRANDE del widget. */
public class WeatherWidgetGrande extends WeatherWidgetProvider {}
