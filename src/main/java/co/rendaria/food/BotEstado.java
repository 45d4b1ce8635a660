/*
 * Reads the bot's state from a JSON object, rejecting any unknown state or a missing calculation
 * time, and turns it into Spanish status text for the sticky notification. Every text method first
 * checks vigente, so a state older than 20 minutes or past its scheduled change gives "" or the
 * neutral wording. Times are shown in Bogotá time on a 12-hour clock with a today, tomorrow or
 * weekday prefix.
 */
package co.rendaria.food;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

/** Estado local del bot, acompañado siempre por su hora de cálculo. */
public final class BotEstado {
    public static final String ATIENDE = "atiende";
    public static final String CERRADO = "cerrado";
    public static final String PAUSADO = "pausado";
    /**
     * 20 minutes, which is 1,200,000 ms.
     */
    static final long VALE_MAX_MS = 20L * 60L * 1000L;
    private static final TimeZone COLOMBIA = TimeZone.getTimeZone("America/Bogota");
    private static final String[] DIAS = {
            "domingo", "lunes", "martes", "miércoles", "jueves", "viernes", "sábado"};

    public final String estado;
    public final String manual;
    public final boolean descanso;
    public final String apertura;
    public final String cierre;
    public final long abreMs;
    public final long hastaMs;
    public final long cambiaMs;
    public final long calculadoMs;

    private BotEstado(String estado,
                      String manual,
                      boolean descanso,
                      String apertura,
                      String cierre,
                      long abreMs,
                      long hastaMs,
                      long cambiaMs,
                      long calculadoMs) {
        this.estado = estado;
        this.manual = manual;
        this.descanso = descanso;
        this.apertura = apertura;
        this.cierre = cierre;
        this.abreMs = abreMs;
        this.hastaMs = hastaMs;
        this.cambiaMs = cambiaMs;
        this.calculadoMs = calculadoMs;
    }

    /**
     * Returns null for a null object, a state other than the three constants, or calculado_ms of 0
     * or less; every other field defaults to 0 or "".
     */
    public static BotEstado de(JSONObject o) {
        if (o == null) return null;
        String estado = o.optString("estado", "");
        if (!ATIENDE.equals(estado) && !CERRADO.equals(estado) && !PAUSADO.equals(estado)) {
            return null;
        }
        long calculado = o.optLong("calculado_ms", 0);
        if (calculado <= 0) return null;
        return new BotEstado(estado,
                o.optString("manual", ""),
                o.optBoolean("descanso", false),
                o.optString("apertura", ""),
                o.optString("cierre", ""),
                o.optLong("abre_ms", 0),
                o.optLong("hasta_ms", 0),
                o.optLong("cambia_ms", 0),
                calculado);
    }

    /**
     * A state becomes stale 20 minutes after it was calculated. A cambiaMs of 0 means no change is
     * scheduled; otherwise the state expires at that instant. With calculado 0 and cambia 600000,
     * the state is valid at 500000 and not at 600000.
     */
    public boolean vigente(long ahora) {
        if (ahora - calculadoMs > VALE_MAX_MS) return false;
        return cambiaMs == 0 || ahora < cambiaMs;
    }

    public boolean atiende(long ahora) {
        return vigente(ahora) && ATIENDE.equals(estado);
    }

    public boolean apagado(long ahora) {
        return vigente(ahora) && !ATIENDE.equals(estado);
    }

    /**
     * Checks are made in the order paused, closed (rest day or plain closed), manually turned on,
     * then attending.
     */
    public String titulo(long ahora) {
        if (!vigente(ahora)) return "";
        if (PAUSADO.equals(estado)) return "Bot apagado";
        if (CERRADO.equals(estado)) return descanso ? "Hoy es día de descanso" : "Local cerrado";
        if ("encendido".equals(manual)) return "Bot encendido a mano";
        return "Bot atendiendo";
    }

    /**
     * An attending bot with no manual timer shows "las 24 horas" when cierre is empty; otherwise a
     * cierre of "22:00" gives "hasta las 10:00 p. m.".
     */
    public String detalle(long ahora) {
        if (!vigente(ahora)) return "";
        if (PAUSADO.equals(estado)) {
            return hastaMs > 0 ? "se enciende solo " + cuando(hastaMs, ahora) : "";
        }
        if (CERRADO.equals(estado)) {
            return abreMs > 0 ? "abre " + cuando(abreMs, ahora) : "";
        }
        if ("encendido".equals(manual) && hastaMs > 0) {
            return "se apaga solo " + cuando(hastaMs, ahora);
        }
        return cierre.isEmpty() ? "las 24 horas" : "hasta las " + hora12(cierre);
    }

    /**
     * Adds the " · " separator only when the detail is not empty.
     */
    public String linea(long ahora) {
        String t = titulo(ahora);
        String d = detalle(ahora);
        return d.isEmpty() ? t : t + " · " + d;
    }

    /**
     * An order count above zero takes priority: 1 gives "1 pedido en curso" and 3 gives "3 pedidos
     * en curso". With zero orders, the state line is shown only when the state is valid and not
     * attending.
     */
    public static String notificacion(BotEstado e, long ahora, int pedidos) {
        if (pedidos > 0) {
            return pedidos + (pedidos == 1 ? " pedido en curso" : " pedidos en curso");
        }
        if (e != null && e.apagado(ahora)) return e.linea(ahora);
        return "Esperando pedidos";
    }

    /**
     * The result is true only with zero orders and a valid, non-attending state; Centinela uses it
     * to choose the closed channel.
     */
    public static boolean silenciosa(BotEstado e, long ahora, int pedidos) {
        return pedidos == 0 && e != null && e.apagado(ahora);
    }

    /**
     * When turning the bot off, the automatic restart is mentioned only if abreMs is still in the
     * future.
     */
    public String explicacion(boolean apagando, long ahora) {
        if (apagando) {
            return "El bot dejará de recibir pedidos nuevos por WhatsApp"
                    + (abreMs > ahora ? " y se enciende solo antes de abrir (" + cuando(abreMs, ahora) + ")" : "")
                    + ". A quien ya iba a mitad de un pedido sí lo deja terminar."
                    + " Mientras esté apagado no gasta IA ni mensajes. Puedes encenderlo cuando quieras.";
        }
        return "El bot atenderá pedidos por WhatsApp aunque el reloj diga que está cerrado. "
                + "Se apaga solo al cierre de hoy, o en 1 hora si el cierre ya pasó. Puedes apagarlo cuando quieras.";
    }

    /**
     * Compares calendar days in Bogotá time: a difference of 0 gives "hoy", 1 gives "mañana", and
     * any other difference gives the weekday name.
     */
    static String cuando(long cuandoMs, long ahora) {
        Calendar c = Calendar.getInstance(COLOMBIA);
        c.setTimeInMillis(cuandoMs);
        Calendar h = Calendar.getInstance(COLOMBIA);
        h.setTimeInMillis(ahora);
        int dias = diaNumero(c) - diaNumero(h);
        String hora = hora12(c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
        if (dias == 0) return "hoy a las " + hora;
        if (dias == 1) return "mañana a las " + hora;
        return "el " + DIAS[c.get(Calendar.DAY_OF_WEEK) - 1] + " a las " + hora;
    }

    /**
     * The same calendar day always gives the same number, and consecutive days within one year
     * differ by 1.
     */
    private static int diaNumero(Calendar c) {
        return c.get(Calendar.YEAR) * 400 + c.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Expects "HH:mm". If parsing fails, the input is returned unchanged, so "" stays "".
     */
    static String hora12(String hhmm) {
        try {
            String[] p = hhmm.split(":");
            return hora12(Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]));
        } catch (Exception e) {
            return hhmm;
        }
    }

    /**
     * Takes minutes since midnight, and the hour wraps modulo 24. 1330 gives hour 22 and minute
     * 10, shown as "10:10 p. m."; 0 gives "12:00 a. m.".
     */
    static String hora12(int min) {
        int h = (min / 60) % 24;
        int m = min % 60;
        int h12 = h % 12;
        if (h12 == 0) h12 = 12;
        return h12 + ":" + (m < 10 ? "0" : "") + m + (h < 12 ? " a. m." : " p. m.");
    }
}
