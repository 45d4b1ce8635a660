/*
 * Turns the server's JSON array of customer messages into a read-only list of at most 30 entries.
 * Entries with no positive id or no text are skipped. Each kept entry rebuilds its creation time
 * from a seconds-ago field against the caller's clock, and a classification method sorts it by its
 * type or by upper-cased keywords in its text.
 */
package co.rendaria.food;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Mensaje de un cliente leído del servidor. */
public final class AvisoCliente {
    public final int id;
    public final String tipo;
    public final String texto;
    public final String telefono;
    public final long creadoMs;

    private AvisoCliente(JSONObject o, long ahoraMs) {
        id = o.optInt("id", 0);
        tipo = txt(o, "tipo");
        texto = txt(o, "texto");
        // Only digits are kept, and a result shorter than 10 or longer than 15 digits becomes "".
        // For example, "+57 300 123 4567" becomes "573001234567", which has 12 digits and is kept.
        String td = txt(o, "telefono").replaceAll("[^0-9]", "");
        telefono = td.length() < 10 || td.length() > 15 ? "" : td;
        // A negative hace_s is clamped to 0, so creadoMs is never later than ahoraMs; hace_s 90
        // gives ahoraMs minus 90000.
        long h = Math.max(0, o.optLong("hace_s", 0));
        creadoMs = ahoraMs - h * 1000;
    }

    public static List<AvisoCliente> lista(JSONArray a, long ahoraMs) {
        List<AvisoCliente> r = new ArrayList<>();
        if (a == null) return r;
        // The cap counts accepted entries, not entries read, so skipped items do not use up the 30
        // slots.
        for (int i = 0; i < a.length() && r.size() < 30; i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null || o.optInt("id", 0) <= 0 || txt(o, "texto").isEmpty()) continue;
            r.add(new AvisoCliente(o, ahoraMs));
        }
        return Collections.unmodifiableList(r);
    }

    /**
     * The first match wins, so order matters: a text containing both QUEJA and CANCELAR is classed
     * as "queja".
     */
    public String clase() {
        if ("comprobante".equals(tipo)) return "comprobante";
        String y = texto.toUpperCase(Locale.ROOT);
        if ("pregunta_pedido".equals(tipo) || y.contains("PREGUNTANDO POR EL ESTADO")
                || y.contains("PREGUNTA POR UN PEDIDO")) return "pregunta";
        if (y.contains("QUEJA")) return "queja";
        if (y.contains("CANCELAR")) return "cancelar";
        if (y.contains("CAMBIAR")) return "cambiar";
        if (y.contains("SOLICITUD ESPECIAL")) return "especial";
        if (y.contains("HABLAR CON UNA PERSONA")) return "persona";
        if (y.contains("PROBLEMA T")) return "tecnico";
        return "atencion";
    }

    /**
     * A missing or JSON-null key gives "" instead of the text "null", and present values are
     * trimmed.
     */
    private static String txt(JSONObject o, String k) {
        if (o == null || !o.has(k) || o.isNull(k)) return "";
        String s = o.optString(k, "");
        return s == null ? "" : s.trim();
    }
}
