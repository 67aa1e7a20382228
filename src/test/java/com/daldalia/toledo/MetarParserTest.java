/*
 * Checks MetarParser.leer and its derived values against handwritten reports. The local leer
 * prefixes each body with a SUMU header stamped an hour before the fixed instant AHORA, so every
 * case parses as fresh and only the body varies. The cases cover temperature groups, wind units,
 * condition codes, month rollover, humidity, feels-like and day or night.
 */
package com.daldalia.toledo;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/** Las reglas de lectura de los reportes METAR. */
public class MetarParserTest {
    private static final long AHORA = utc(2026, Calendar.DECEMBER, 16, 15, 0);

    private static long utc(int anio, int mes, int dia, int hora, int min) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes seconds and milliseconds, so the instants compare exactly.
        c.clear();
        c.set(anio, mes, dia, hora, min);
        return c.getTimeInMillis();
    }

    private static MetarParser leer(String cuerpo) {
        return MetarParser.leer("METAR SUMU 161400Z " + cuerpo, AHORA);
    }

    @Test public void temperaturasDelCuerpoYDelGrupoT() {
        MetarParser m = leer("18010KT 9999 SCT025 19/13 Q1016 RMK T01890128");
        assertEquals("SUMU", m.icao);
        // The remark group T01890128 refines the body's 19/13: sign digit 0 with 189 gives 18.9,
        // and 0128 gives 12.8.
        assertEquals(18.9, m.temp, 1e-9);
        assertEquals(12.8, m.rocio, 1e-9);
        assertEquals(utc(2026, Calendar.DECEMBER, 16, 14, 0), m.obsMillis);
        m = leer("00000KT CAVOK M02/M05 Q1030");
        assertEquals(-2, m.temp, 0);
        assertEquals(-5, m.rocio, 0);
        // A leading 1 marks a negative value, so T1021... gives -2.1 instead of the body's -2.
        assertEquals(-2.1, leer("00000KT M02/M05 RMK T10211052").temp, 1e-9);
        assertNull(leer("18010KT 9999 SCT025 Q1016"));                 // sin temperatura
        // A lower-case station identifier and a missing time group each make the report
        // unreadable.
        assertNull(MetarParser.leer("METAR sumu 161400Z 19/13", AHORA));
        assertNull(MetarParser.leer("METAR SUMU 19/13", AHORA));
    }

    @Test public void vientoEnNudosOMetrosPorSegundoConRacha() {
        MetarParser m = leer("27015G25KT 20/10");
        // 15 kt × 1.852 gives 27.78 km/h and the 25 kt gust gives 46.3 km/h. Below, 5 m/s × 3.6
        // gives 18.0 km/h, and the missing gust is NaN.
        assertEquals(27.78, m.vientoKmh, 1e-9);
        assertEquals(46.3, m.rachaKmh, 1e-9);
        m = leer("05005MPS 20/10");
        assertEquals(18.0, m.vientoKmh, 1e-9);
        assertTrue(Double.isNaN(m.rachaKmh));
    }

    @Test public void codigoPorFenomenoNieblaYNubes() {
        // These codes share one scale with the forecast codes, since ClimaApi stores either one in
        // the same "code" field.
        assertEquals(95, leer("+TSRA BKN010 20/18").codigo);
        assertEquals(80, leer("SHRA 20/18").codigo);
        assertEquals(65, leer("+RA 20/18").codigo);
        assertEquals(61, leer("-RA FG OVC005 20/18").codigo);  // el fenómeno gana a la niebla
        assertEquals(45, leer("FG OVC002 20/20").codigo);      // la niebla gana a las nubes
        // Broken or overcast cover gives 3 even under a lower few layer, while few alone gives 1
        // in the trend case.
        assertEquals(3, leer("FEW010 BKN030 20/10").codigo);
        assertEquals(3, leer("SCT015 OVC030CB 20/10").codigo);   // capa con CB
        assertEquals(95, leer("TS SCT030 20/15").codigo);         // tormenta sin precipitación
        assertEquals(1, leer("FEW020 20/10 TEMPO 3000 TSRA BKN008").codigo); // la tendencia no cuenta
        assertEquals(0, leer("CAVOK 20/10").codigo);
    }

    @Test public void fechaQueCruzaElMes() {
        long ahora = utc(2026, Calendar.MARCH, 1, 0, 30);
        // A day-28 stamp read early on day 1 cannot belong to the current month, so it resolves to
        // day 28 of the previous month, forty minutes earlier.
        assertEquals(utc(2026, Calendar.FEBRUARY, 28, 23, 50),
                MetarParser.leer("SUMU 282350Z 20/10", ahora).obsMillis);
    }

    @Test public void humedadSensacionYDiaONoche() {
        MetarParser m = leer("18010KT 20/10");
        assertEquals(52.5, m.humedad(), 0.1);
        // The expected feels-like is recomputed from humidity 52.5, temperature 20 and the 10 kt
        // wind, which is 18.52 km/h divided by 3.6 into m/s.
        double vp = 52.5 / 100 * 6.105 * Math.exp(17.27 * 20 / 257.7);
        assertEquals(20 + 0.33 * vp - 0.7 * 18.52 / 3.6 - 4, m.sensacion(), 0.05);
        assertEquals(20, leer("20/10").sensacion(), 0);              // sin viento: la temperatura
        // An empty dew point leaves humidity as NaN.
        assertTrue(Double.isNaN(leer("18010KT 20/").humedad()));
        assertTrue(MetarParser.esDeDia(-34.74, -56.09, AHORA));       // 12:00 en Toledo
        // Five o'clock UTC is night at Toledo.
        assertFalse(MetarParser.esDeDia(-34.74, -56.09, utc(2026, Calendar.DECEMBER, 16, 5, 0)));
    }
}
