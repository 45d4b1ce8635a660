package co.rendaria.food;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * El horario semanal del local: leerlo del JSON, validarlo, copiarlo y
 * describirlo. Puro: el día de hoy llega como parámetro.
 */
public final class Horario {

    /** Orden de los días de lunes a domingo; los índices son los de NOMBRES,
     *  donde 0 = domingo y 1 = lunes. */
    public static final int[] ORDEN = {1, 2, 3, 4, 5, 6, 0};

    private static final String[] NOMBRES = {
            "Domingo", "Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado"};

    public static final class Dia {
        public final int dia;
        public boolean cerrado;
        /** minutos desde las 00:00 */
        public int apertura;
        public int cierre;

        public Dia(int dia, boolean cerrado, int apertura, int cierre) {
            this.dia = dia;
            this.cerrado = cerrado;
            this.apertura = apertura;
            this.cierre = cierre;
        }
    }

    private Horario() {
    }

    public static String nombre(int dia) {
        // Negative values wrap as well, e.g. -1 gives "Sábado".
        return NOMBRES[(dia % 7 + 7) % 7];
    }

    public static String hhmm(int minutos) {
        // Locale.US keeps ASCII digits whatever the device language.
        return String.format(Locale.US, "%02d:%02d", minutos / 60, minutos % 60);
    }

    /** Como lo escribe una persona: "1:30 p. m." y no "13:30". */
    public static String hora12(int minutos) {
        // Hours wrap past 24. For example, 810 gives "1:30 p. m." and 0 gives "12:00 a. m.".
        int h24 = (minutos / 60) % 24;
        int h = h24 % 12;
        if (h == 0) h = 12;
        return String.format(Locale.US, "%d:%02d %s", h, minutos % 60, h24 < 12 ? "a. m." : "p. m.");
    }

    /** -1 si el texto no es un HH:MM válido. */
    public static int minutos(String txt) {
        // Only 00:00 to 23:59 with a two-digit hour; "9:00" and "24:00" give -1.
        if (txt == null || !txt.matches("([01][0-9]|2[0-3]):[0-5][0-9]")) return -1;
        return Integer.parseInt(txt.substring(0, 2)) * 60 + Integer.parseInt(txt.substring(3, 5));
    }

    /** Lee la semana del JSON; null si no trae los siete días completos y válidos. */
    public static Dia[] de(JSONArray arr) {
        if (arr == null || arr.length() != 7) return null;
        Dia[] semana = new Dia[7];
        for (int i = 0; i < 7; i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) return null;
            int d = o.optInt("dia", -1);
            int ap = minutos(o.optString("apertura", ""));
            int ci = minutos(o.optString("cierre", ""));
            // Each day 0..6 may appear once, so seven accepted entries fill every slot. The result
            // is indexed by dia, not by JSON order.
            if (d < 0 || d > 6 || semana[d] != null || ap < 0 || ci < 0) return null;
            // Closed days still need valid hours to be accepted.
            semana[d] = new Dia(d, o.optBoolean("cerrado", false), ap, ci);
        }
        return semana;
    }

    public static Dia[] copia(Dia[] semana) {
        if (semana == null) return null;
        Dia[] c = new Dia[semana.length];
        for (int i = 0; i < semana.length; i++) {
            // Dia is mutable, so new objects keep edits to the copy away from the original.
            c[i] = new Dia(semana[i].dia, semana[i].cerrado, semana[i].apertura, semana[i].cierre);
        }
        return c;
    }

    /** Compara las dos semanas día por día (cerrado, apertura y cierre). */
    public static boolean iguales(Dia[] a, Dia[] b) {
        // Two nulls are equal, and one null against a week is not. Otherwise both arrays must have
        // seven entries.
        if (a == null || b == null) return a == b;
        for (int i = 0; i < 7; i++) {
            if (a[i].cerrado != b[i].cerrado
                    || a[i].apertura != b[i].apertura
                    || a[i].cierre != b[i].cierre) return false;
        }
        return true;
    }

    /** La semana como JSON: dia, cerrado, apertura y cierre. */
    public static String aJson(Dia[] semana) {
        JSONArray arr = new JSONArray();
        try {
            for (int i = 0; i < 7; i++) {
                arr.put(new JSONObject()
                        .put("dia", semana[i].dia)
                        .put("cerrado", semana[i].cerrado)
                        .put("apertura", hhmm(semana[i].apertura))
                        .put("cierre", hhmm(semana[i].cierre)));
            }
        } catch (Exception e) {
            // A failure gives an empty JSON array instead of a partial week.
            return "[]";
        }
        return arr.toString();
    }

    /** "" si se puede guardar; si no, el motivo a leerle a la persona. */
    public static String error(Dia[] semana) {
        if (semana == null) return "Todavía no se ha traído el horario.";
        int abiertos = 0;
        for (int i = 0; i < 7; i++) {
            if (semana[i].cerrado) continue;
            abiertos++;
            // Equal hours are rejected. A closing time earlier than the opening time is allowed
            // and means the day crosses midnight.
            if (semana[i].apertura == semana[i].cierre) {
                return motivo("horas_iguales", semana[i].dia);
            }
        }
        if (abiertos == 0) return motivo("todos_cerrados", -1);
        return "";
    }

    /** Copia la jornada del día de origen a los otros seis días. */
    public static void repetir(Dia[] semana, int origen) {
        // Only the fields are copied, so each slot keeps its own dia. origen must be 0..6.
        for (int i = 0; i < 7; i++) {
            if (i == origen) continue;
            semana[i].cerrado = semana[origen].cerrado;
            semana[i].apertura = semana[origen].apertura;
            semana[i].cierre = semana[origen].cierre;
        }
    }

    /** Una jornada abierta que cruza la medianoche (18:00 → 02:00). */
    public static boolean cruzaMedianoche(Dia d) {
        return !d.cerrado && d.cierre < d.apertura;
    }

    /** El horario del día indicado; "" si todavía no se ha traído. */
    public static String resumenHoy(Dia[] semana, int diaHoy) {
        if (semana == null) return "";
        // diaHoy uses the NOMBRES numbering (0 = Sunday) and is wrapped into range.
        Dia hoy = semana[(diaHoy % 7 + 7) % 7];
        return hoy.cerrado ? "Hoy: día de descanso"
                : "Hoy: " + hora12(hoy.apertura) + " a " + hora12(hoy.cierre);
    }

    /** El motivo por el que no se puede guardar el horario. Los genéricos
     *  salen de Etapas; de acá son los propios del horario. */
    public static String motivo(String clave, int dia) {
        // When dia is out of range the day name is empty and the message starts with ":".
        String nombreDia = (dia >= 0 && dia <= 6) ? nombre(dia) : "";
        if ("horas_iguales".equals(clave)) {
            return nombreDia + ": abre y cierra a la misma hora. Cámbiala o márcalo como descanso.";
        }
        if ("horas_invalidas".equals(clave)) {
            return nombreDia + ": hay una hora que no es válida.";
        }
        if ("todos_cerrados".equals(clave)) {
            return "Los siete días están en descanso. Deja al menos uno abierto (para parar el bot un rato usa el botón de apagar).";
        }
        return Etapas.motivo(clave);
    }
}
