// Stand-in for the restaurant's server (the n8n webhook): the week's opening hours and the WhatsApp bot's state.
package co.rendaria.servidor;

import static co.rendaria.servidor.Servidor.obj;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import co.rendaria.servidor.Servidor.Rechazo;

/**
 * El horario semanal (0 = domingo) en hora de Bogotá y el interruptor manual del bot. Un día cuyo
 * cierre es anterior a su apertura termina al día siguiente.
 */
final class Jornada {

    static final ZoneId BOGOTA = ZoneId.of("America/Bogota");
    private static final long HORA_MS = 3_600_000L;

    private final boolean[] cerrado = new boolean[7];
    private final int[] apertura = new int[7];
    private final int[] cierre = new int[7];
    /** "", "encendido" o "apagado", con el instante en que se acaba (0 = sin fin). */
    private String manual = "";
    private long hastaMs = 0;

    /** Lunes a jueves 11:00–22:00, viernes y sábado 11:00–23:00, domingo de descanso. */
    Jornada() {
        for (int d = 0; d < 7; d++) {
            cerrado[d] = d == 0;
            apertura[d] = 11 * 60;
            cierre[d] = (d == 5 || d == 6) ? 23 * 60 : 22 * 60;
        }
    }

    /** Un tramo abierto: [inicio, fin) y el día al que pertenece. */
    private static final class Tramo {
        final LocalDate fecha; final long inicio, fin;
        Tramo(LocalDate fecha, long inicio, long fin) { this.fecha = fecha; this.inicio = inicio; this.fin = fin; }
    }

    private static int dia(LocalDate f) { return f.getDayOfWeek().getValue() % 7; }

    private static LocalDate fecha(long ms) { return Instant.ofEpochMilli(ms).atZone(BOGOTA).toLocalDate(); }

    private static long instante(LocalDate f, int minutos) {
        return f.atStartOfDay(BOGOTA).plusMinutes(minutos).toInstant().toEpochMilli();
    }

    private Tramo tramo(LocalDate f) {
        int d = dia(f);
        if (cerrado[d]) return null;
        LocalDate fin = cierre[d] > apertura[d] ? f : f.plusDays(1);
        return new Tramo(f, instante(f, apertura[d]), instante(fin, cierre[d]));
    }

    /** El tramo abierto que contiene ahora (el de ayer si cruzó la medianoche), o null. */
    private Tramo actual(long ahora) {
        LocalDate hoy = fecha(ahora);
        for (LocalDate f : new LocalDate[]{hoy.minusDays(1), hoy}) {
            Tramo t = tramo(f);
            if (t != null && t.inicio <= ahora && ahora < t.fin) return t;
        }
        return null;
    }

    /** La próxima apertura después de ahora; 0 si la semana no abre nunca. */
    private long proximaApertura(long ahora) {
        LocalDate hoy = fecha(ahora);
        for (int i = 0; i <= 8; i++) {
            Tramo t = tramo(hoy.plusDays(i));
            if (t != null && t.inicio > ahora) return t.inicio;
        }
        return 0;
    }

    /** La próxima apertura que no sea continuación del tramo abierto de ahora. */
    private long abre(long ahora) {
        Tramo t = actual(ahora);
        return proximaApertura(t == null ? ahora : finSeguido(t));
    }

    /** Fin de un tramo, juntándolo con los que empiezan justo cuando él acaba. */
    private long finSeguido(Tramo t) {
        long fin = t.fin;
        LocalDate f = t.fecha;
        for (int i = 0; i < 8; i++) {
            f = f.plusDays(1);
            Tramo s = tramo(f);
            if (s == null || s.inicio > fin) break;
            fin = Math.max(fin, s.fin);
        }
        return fin;
    }

    private void vencerManual(long ahora) {
        if (!manual.isEmpty() && hastaMs > 0 && ahora >= hastaMs) { manual = ""; hastaMs = 0; }
    }

    /* ---------- acciones ---------- */

    /** Apagado hasta la próxima apertura. */
    void apagar(long ahora) {
        manual = "apagado";
        hastaMs = abre(ahora);
    }

    /** Encendido hasta el cierre de hoy, o una hora si el cierre ya pasó. */
    void encender(long ahora) {
        Tramo t = actual(ahora);
        long hasta = 0;
        if (t != null) hasta = finSeguido(t);
        else {
            Tramo hoy = tramo(fecha(ahora));
            if (hoy != null && hoy.fin > ahora) hasta = hoy.fin;
        }
        manual = "encendido";
        hastaMs = hasta > ahora ? hasta : ahora + HORA_MS;
    }

    /** Guarda la semana que manda Horario.aJson; quita un "encendido" a mano y deja un "apagado". */
    void guardar(String texto, long ahora) {
        JSONArray arr;
        try {
            arr = new JSONArray(texto == null ? "" : texto);
        } catch (Exception e) {
            throw new Rechazo("horas_invalidas");
        }
        if (arr.length() != 7) throw new Rechazo("horas_invalidas");
        boolean[] c = new boolean[7];
        int[] ap = new int[7], ci = new int[7];
        boolean[] visto = new boolean[7];
        for (int i = 0; i < 7; i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) throw new Rechazo("horas_invalidas");
            int d = o.optInt("dia", -1);
            int a = minutos(o.optString("apertura", "")), z = minutos(o.optString("cierre", ""));
            if (d < 0 || d > 6 || visto[d] || a < 0 || z < 0) throw new Rechazo("horas_invalidas", "", d >= 0 && d <= 6 ? d : -1);
            visto[d] = true;
            c[d] = o.optBoolean("cerrado", false);
            ap[d] = a;
            ci[d] = z;
        }
        int abiertos = 0;
        for (int d = 0; d < 7; d++) {
            if (c[d]) continue;
            abiertos++;
            if (ap[d] == ci[d]) throw new Rechazo("horas_iguales", "", d);
        }
        if (abiertos == 0) throw new Rechazo("todos_cerrados");
        System.arraycopy(c, 0, cerrado, 0, 7);
        System.arraycopy(ap, 0, apertura, 0, 7);
        System.arraycopy(ci, 0, cierre, 0, 7);
        if ("encendido".equals(manual)) { manual = ""; hastaMs = 0; }
        else if ("apagado".equals(manual)) hastaMs = abre(ahora);
    }

    /* ---------- lo que se manda ---------- */

    JSONArray horarioJson() {
        JSONArray a = new JSONArray();
        for (int d = 0; d < 7; d++)
            a.put(obj("dia", d, "cerrado", cerrado[d], "apertura", hhmm(apertura[d]), "cierre", hhmm(cierre[d])));
        return a;
    }

    JSONObject bot(long ahora) {
        vencerManual(ahora);
        Tramo t = actual(ahora);
        int d = dia(t != null ? t.fecha : fecha(ahora));
        long abre = abre(ahora);
        String estado;
        if ("apagado".equals(manual)) estado = "pausado";
        else if ("encendido".equals(manual) || t != null) estado = "atiende";
        else estado = "cerrado";
        long cambia = !manual.isEmpty() ? hastaMs : t != null ? finSeguido(t) : abre;
        return obj("estado", estado, "manual", manual, "descanso", cerrado[d],
                "apertura", hhmm(apertura[d]), "cierre", hhmm(cierre[d]),
                "abre_ms", abre, "hasta_ms", manual.isEmpty() ? 0L : hastaMs,
                "cambia_ms", cambia, "calculado_ms", ahora);
    }

    static String hhmm(int min) { return String.format(Locale.US, "%02d:%02d", min / 60, min % 60); }

    static int minutos(String t) {
        if (t == null || !t.matches("([01][0-9]|2[0-3]):[0-5][0-9]")) return -1;
        return Integer.parseInt(t.substring(0, 2)) * 60 + Integer.parseInt(t.substring(3, 5));
    }
}
