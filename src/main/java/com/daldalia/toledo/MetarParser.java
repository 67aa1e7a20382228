/*
 * Turns one raw METAR string into a MetarParser that holds the station, the observation time,
 * temperature, dew point, wind and gust in km/h, and a single weather code. leer walks the
 * whitespace-separated tokens in order: an optional report type, the station, an optional COR, the
 * day/time group, then body groups up to a trend keyword, and in remarks only the precise T group.
 * Derived values are computed from the instance afterwards: humedad from temp and rocio, and
 * sensacion from humedad and wind. esDeDia stands apart and tells whether the sun is up at a
 * position and instant.
 */
package com.daldalia.toledo;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser liviano de METAR: extrae temperatura y punto de rocío
 * (cuerpo del reporte + grupo T de RMK), viento, condición de cielo/fenómenos y hora.
 */
public class MetarParser {

    public String icao, estacion;
    public double distKm = 0;
    public long obsMillis;
    /**
     * NaN marks a value absent from the report; leer rejects a report without temp, while rocio
     * and wind may stay NaN.
     */
    public double temp = Double.NaN, rocio = Double.NaN, vientoKmh = Double.NaN, rachaKmh = Double.NaN;
    public int codigo = 0; // código WMO compatible con el resto del widget

    /** @param ahoraMillis momento "ahora" para resolver la fecha del METAR. */
    public static MetarParser leer(String metar, long ahoraMillis) {
        if (metar == null) return null;
        // Splitting on runs of whitespace tolerates repeated spaces and line breaks inside the
        // report.
        String[] t = metar.trim().split("\\s+");
        MetarParser m = new MetarParser();
        int i = 0;
        if (i < t.length && (t[i].equals("METAR") || t[i].equals("SPECI"))) i++;
        // The station must be exactly four uppercase letters; anything else, or a report ending
        // here, yields null.
        if (i >= t.length || !t[i].matches("^[A-Z]{4}$")) return null;
        m.icao = t[i++];
        if (i < t.length && t[i].equals("COR")) i++;
        if (i >= t.length) return null;
        Matcher h = P_HORA.matcher(t[i]);
        if (!h.matches()) return null;
        int dia = Integer.parseInt(h.group(1));
        int hh = Integer.parseInt(h.group(2)), mm = Integer.parseInt(h.group(3));
        // The group carries only day of month and UTC time, so month and year are taken from
        // ahoraMillis.
        m.obsMillis = resolverFecha(dia, hh, mm, ahoraMillis);
        i++;

        // pesoCielo keeps the heaviest cloud layer seen (0 when none) and pesoFenomeno the highest
        // phenomenon code, with -1 meaning none; fog is tracked apart so it wins only when no
        // other phenomenon does.
        int pesoCielo = 0, pesoFenomeno = -1;
        boolean niebla = false, enRmk = false;

        for (; i < t.length; i++) {
            String tok = t[i];
            if (tok.equals("RMK")) { enRmk = true; continue; }
            if (enRmk) {
                Matcher mPrecisa = P_T_PRECISA.matcher(tok);
                if (mPrecisa.matches()) {
                    // Tenths with a sign digit where 1 means negative: T10121023 gives -1.2 and
                    // -2.3. These overwrite the whole-degree body values, which were read earlier.
                    double tt = Integer.parseInt(mPrecisa.group(2)) / 10.0;
                    double dd = Integer.parseInt(mPrecisa.group(4)) / 10.0;
                    if (mPrecisa.group(1).equals("1")) tt = -tt;
                    m.temp = tt;
                    m.rocio = mPrecisa.group(3).equals("1") ? -dd : dd;
                }
                continue;
            }
            // Parsing stops at a trend section, so any RMK that follows it is not read.
            if (tok.equals("BECMG") || tok.equals("TEMPO") || tok.equals("NOSIG")) break;

            Matcher mWind = P_VIENTO.matcher(tok);
            if (mWind.matches()) {
                boolean kt = mWind.group(4).equals("KT");
                // Knots convert with 1.852 and metres per second with 3.6: 27015G25KT gives 27.78
                // km/h with a 46.3 km/h gust.
                double fac = kt ? 1.852 : 3.6;
                m.vientoKmh = Integer.parseInt(mWind.group(2)) * fac;
                if (mWind.group(3) != null) m.rachaKmh = Integer.parseInt(mWind.group(3)) * fac;
                continue;
            }
            Matcher mT = P_TEMP.matcher(tok);
            if (mT.matches()) {
                // M prefixes a negative value; a group such as 12/ leaves the dew point NaN.
                if (Double.isNaN(m.temp)) m.temp = num(mT.group(1));
                if (mT.group(2) != null && Double.isNaN(m.rocio)) m.rocio = num(mT.group(2));
                continue;
            }
            // Clear-sky keywords add nothing, so pesoCielo stays 0 unless a cloud layer raises it.
            if (tok.equals("CAVOK") || tok.equals("SKC") || tok.equals("CLR")
                    || tok.equals("NSC") || tok.equals("NCD")) {
                continue;
            }
            Matcher mN = P_NUBE.matcher(tok);
            if (mN.matches()) {
                String cob = mN.group(1);
                // VV, OVC and BKN weigh 3, SCT 2 and FEW 1; the maximum over all layers is kept,
                // so FEW020 BKN050 gives 3.
                int p = cob.equals("VV") ? 3 : cob.equals("OVC") ? 3 : cob.equals("BKN") ? 3
                        : cob.equals("SCT") ? 2 : 1;
                if (p > pesoCielo) pesoCielo = p;
                continue;
            }
            if (P_FENOMENO.matcher(tok).matches()) {
                int cod = codigoFenomeno(tok);
                // Tokens that map to -1, such as BR or HZ, never raise pesoFenomeno.
                if (cod == 45) niebla = true;
                else if (cod > pesoFenomeno) pesoFenomeno = cod;
            }
        }

        if (Double.isNaN(m.temp)) return null;
        // Precedence is phenomenon, then fog, then cloud weight: -RA BR BKN010 ends as 61.
        if (pesoFenomeno >= 0) m.codigo = pesoFenomeno;
        else if (niebla) m.codigo = 45;
        else {
            m.codigo = pesoCielo; // 0,1,2,3 ya equivalen a clear/mainly/partly/overcast
        }
        return m;
    }

    private static double num(String s) {
        return s.startsWith("M") ? -Integer.parseInt(s.substring(1)) : Integer.parseInt(s);
    }

    /**
     * The order of checks sets priority when a token holds several elements: TSRA returns 95 and
     * SHRA 80, while plain rain uses the leading + or - to pick 65 or 61, otherwise 63.
     */
    private static int codigoFenomeno(String tok) {
        boolean masFuerte = tok.startsWith("+");
        boolean masDebil = tok.startsWith("-");
        if (tok.contains("TS")) return 95;
        if (tok.contains("GR") || tok.contains("GS")) return 96;
        if (tok.contains("SH") && (tok.contains("RA") || tok.contains("UP"))) return 80;
        if (tok.contains("SN") || tok.contains("SG") || tok.contains("PL") || tok.contains("IC")) return 71;
        if (tok.contains("RA")) return masFuerte ? 65 : masDebil ? 61 : 63;
        if (tok.contains("DZ")) return masDebil ? 51 : 53;
        if (tok.contains("UP")) return 61;
        if (tok.contains("FG") && !tok.contains("MI") && !tok.contains("BC") && !tok.contains("PR")) return 45;
        if (tok.contains("FG")) return 45;
        return -1;
    }

    /** Resuelve dd/HHMMZ al instante más cercano a ahoraMillis (cruce de mes incluido). */
    private static long resolverFecha(int dia, int hora, int min, long ahoraMillis) {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Calendar ref = Calendar.getInstance(utc);
        ref.setTimeInMillis(ahoraMillis);
        Calendar mejor = null;
        long mejorDif = Long.MAX_VALUE;
        // Candidates are the same day and time in the previous, current and next month, skipping
        // months shorter than that day. With now on day 1 at 00:10 and a 312350Z group, the
        // previous month's 31st, 20 minutes away, wins when that month has 31 days.
        for (int off = -1; off <= 1; off++) {
            Calendar c = (Calendar) ref.clone();
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.add(Calendar.MONTH, off);
            if (dia > c.getActualMaximum(Calendar.DAY_OF_MONTH)) continue;
            c.set(Calendar.DAY_OF_MONTH, dia);
            c.set(Calendar.HOUR_OF_DAY, hora);
            c.set(Calendar.MINUTE, min);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long dif = Math.abs(c.getTimeInMillis() - ahoraMillis);
            if (dif < mejorDif) { mejorDif = dif; mejor = c; }
        }
        // Returns 0 when no candidate month has that day, for example day 32.
        return mejor != null ? mejor.getTimeInMillis() : 0;
    }

    /** Humedad relativa (Magnus) a partir de temp y rocío. */
    public double humedad() {
        if (Double.isNaN(rocio)) return Double.NaN;
        double a = 17.625, b = 243.04;
        // Ratio of Magnus vapour pressures e(dew)/e(temp); the shared leading coefficient cancels,
        // and the result is clamped to 1..100 percent.
        double sat = Math.exp(a * rocio / (b + rocio)) / Math.exp(a * temp / (b + temp));
        return Math.max(1, Math.min(100, sat * 100));
    }

    /** Sensación térmica (temperatura aparente de Steadman). */
    public double sensacion() {
        double hr = humedad();
        // Without dew point or wind the plain temperature is returned.
        if (Double.isNaN(hr) || Double.isNaN(vientoKmh)) return temp;
        // Vapour pressure in hPa and wind in m/s: 20 °C, 50 % and 18 km/h give about 11.66 hPa, 5
        // m/s and 20 + 3.85 - 3.5 - 4 ≈ 16.35.
        double vpHpa = hr / 100.0 * 6.105 * Math.exp(17.27 * temp / (237.7 + temp));
        double vel = vientoKmh / 3.6;
        return temp + 0.33 * vpHpa - 0.7 * vel - 4.0;
    }

    /** ¿Es de día en esa posición/momento? (ángulo cenital simplificado). */
    public static boolean esDeDia(double lat, double lng, long millis) {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Calendar c = Calendar.getInstance(utc);
        c.setTimeInMillis(millis);
        // n is the fractional day of year, centred on noon UTC; g is the year angle in radians for
        // the equation of time (minutes) and declination (radians) series.
        double n = c.get(Calendar.DAY_OF_YEAR) + (c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60.0 - 12) / 24.0;
        double g = 2 * Math.PI / 365 * (n - 1);
        double eot = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
                - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
        double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g)
                - 0.006758 * Math.cos(2 * g) + 0.000907 * Math.sin(2 * g)
                - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
        // True solar time in minutes is UTC clock time plus the equation of time plus 4 minutes
        // per degree of east longitude; dividing by 4 and subtracting 180 gives the hour angle in
        // degrees.
        double tiempoSolar = 60.0 * (c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60.0) + eot + 4 * lng;
        double ang = Math.toRadians(tiempoSolar / 4 - 180);
        double la = Math.toRadians(lat);
        double cosZ = Math.sin(la) * Math.sin(decl) + Math.cos(la) * Math.cos(decl) * Math.cos(ang);
        // cosZ is clamped so rounding cannot push acos out of its domain; -0.83 degrees is the
        // solar altitude commonly taken for sunrise and sunset.
        double alt = 90 - Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosZ))));
        return alt > -0.83;
    }

    private static final Pattern P_HORA = Pattern.compile("^(\\d{2})(\\d{2})(\\d{2})Z$");
    private static final Pattern P_VIENTO = Pattern.compile("^(\\d{3}|VRB)(\\d{2,3})(?:G(\\d{2,3}))?(KT|MPS)$");
    private static final Pattern P_TEMP = Pattern.compile("^(M?\\d{2})/(M?\\d{2})?$");
    /**
     * No end anchor, so text after the cloud type still matches.
     */
    private static final Pattern P_NUBE = Pattern.compile("^(FEW|SCT|BKN|OVC|VV)(\\d{3}|///)(CB|TCU)?");
    /**
     * Every part is optional, so tokens such as VC alone also match and then pass through
     * codigoFenomeno.
     */
    private static final Pattern P_FENOMENO = Pattern.compile("^([-+]|VC)?(MI|PR|BC|DR|BL|SH|TS|FZ)?(DZ|RA|SN|SG|IC|PL|GR|GS|UP|BR|FG|FU|VA|DU|SA|HZ|SQ|FC|SS|DS)*$");
    private static final Pattern P_T_PRECISA = Pattern.compile("^T([01])(\\d{3})([01])(\\d{3})$");
}
