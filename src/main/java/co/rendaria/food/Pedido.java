package co.rendaria.food;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Un pedido leído desde el JSON que manda el servidor. */
public final class Pedido {

    public final int id;
    public final int numero;          // si no viene, el id
    public final String canal;
    public final String tipoEntrega;
    public final String mesa;
    public final String etapa;
    public final String huella;
    /** Instante reconstruido desde hace_s al recibir. */
    public final long creadoMs;

    public final String cliente;
    public final String telefono;
    public final String direccion;
    public final String barrio;
    public final String formaPago;
    public final String cobro;
    public final long total;          // -1 si no vino total

    public final List<Linea> lineas;
    /** Tickets a imprimir para este pedido. */
    public final List<String> tickets;

    private Pedido(JSONObject o, long ahoraMs) {
        id = o.optInt("id", 0);
        numero = o.optInt("numero", id);
        canal = txt(o, "canal");
        // Lowercased here so that esDomicilio's contains("domicilio") matches regardless of the
        // case the server sends.
        tipoEntrega = txt(o, "tipo_entrega").toLowerCase();
        mesa = txt(o, "numero_mesa");
        etapa = txt(o, "etapa");
        huella = txt(o, "huella");
        // Negative hace_s is clamped to 0, so creadoMs is never later than ahoraMs. For example,
        // hace_s 90 with ahoraMs 1,000,000 gives 910,000.
        long haceS = Math.max(0L, o.optLong("hace_s", 0L));
        creadoMs = ahoraMs - haceS * 1000L;

        cliente = txt(o, "nombre_cliente");
        telefono = txt(o, "telefono");
        direccion = txt(o, "direccion");
        barrio = txt(o, "barrio");
        formaPago = txt(o, "forma_pago");
        cobro = txt(o, "cobro");
        // The total is rounded to a whole unit. A missing or null total stays -1, which
        // domicilio() reads as unknown.
        total = o.has("total") && !o.isNull("total") ? Math.round(o.optDouble("total", -1)) : -1L;

        List<Linea> ls = new ArrayList<>();
        JSONArray ps = o.optJSONArray("productos");
        if (ps != null) {
            // At most 200 products are read. Non-object entries and lines without a name are
            // skipped, and a cantidad below 1 becomes 1.
            for (int i = 0; i < ps.length() && i < 200; i++) {
                JSONObject p = ps.optJSONObject(i);
                if (p == null) continue;
                String n = txt(p, "nombre");
                if (n.isEmpty()) continue;
                long sub = p.has("subtotal") && !p.isNull("subtotal") ? Math.round(p.optDouble("subtotal", -1)) : -1L;
                ls.add(new Linea(n, Math.max(1, p.optInt("cantidad", 1)), txt(p, "personalizacion"), sub));
            }
        }
        lineas = Collections.unmodifiableList(ls);

        // Solo tipos de ticket conocidos, sin repetir.
        List<String> tk = new ArrayList<>();
        JSONArray tks = o.optJSONArray("tickets");
        if (tks != null) {
            for (int i = 0; i < tks.length() && i < 4; i++) {   // máximo 4: corte defensivo
                String t = tks.optString(i, "");
                if (("cocina".equals(t) || "entrega".equals(t) || "recoge".equals(t) || "recibo".equals(t))
                        && !tk.contains(t)) tk.add(t);
            }
        }
        tickets = Collections.unmodifiableList(tk);
    }

    public static List<Pedido> lista(JSONArray a, long ahoraMs) {
        List<Pedido> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // Entries without a positive id are dropped, so every Pedido returned has id > 0.
            if (o != null && o.optInt("id", 0) > 0) out.add(new Pedido(o, ahoraMs));
        }
        return out;
    }

    /**
     * Costo de envío: total − Σsubtotales.
     * Devuelve -1 si NO es domicilio, el total no vino, falta un subtotal o la diferencia no es positiva.
     */
    public long domicilio() {
        // With no lines there is nothing to subtract from the total, so this also gives -1.
        if (!esDomicilio() || total < 0 || lineas.isEmpty()) return -1;
        long prod = 0;
        for (Linea l : lineas) {
            if (l.subtotal < 0) return -1;   // subtotal faltante no alcanza para derivar el envío
            prod += l.subtotal;
        }
        // For example, total 32000 with subtotals 12000 and 15000 gives 5000. If the subtotals
        // reach or pass the total, the result is -1.
        long d = total - prod;
        return d > 0 ? d : -1;
    }

    public boolean esDomicilio() { return tipoEntrega.contains("domicilio"); }

    /** ¿Es de MESA? Por canal, por tipo de entrega o por traer número de mesa. */
    public boolean esMesa() {
        return "mesa".equals(canal) || "mesa".equals(tipoEntrega) || !mesa.isEmpty();
    }

    /** Tipo legible para la tarjeta del panel. */
    public String tipoTexto() {
        // Mesa is checked before domicilio, so an order with a table number shows as Mesa even if
        // tipo_entrega says domicilio.
        if (esMesa()) return mesa.isEmpty() ? "Mesa" : "Mesa " + mesa;
        if (esDomicilio()) return "Domicilio";
        return "Para recoger";
    }

    /**
     * Texto para buscar en mapas: dirección + pista; la pista solo se agrega si su primera parte
     * no está ya contenida en la dirección.
     */
    public static String paraMapa(String publicada, String hintHumana) {
        String a = publicada == null ? "" : publicada.trim();
        String h = hintHumana == null ? "" : hintHumana.trim();
        if (a.isEmpty() || h.isEmpty()) return a;
        // Only the hint's first comma part is compared, ignoring case, but the whole hint is
        // appended. For example, "A" with "B, C" gives "A, B, C" unless "a" contains "b".
        String pista = h.split(",")[0].trim().toLowerCase();
        if (pista.isEmpty() || a.toLowerCase().contains(pista)) return a;
        return a + ", " + h;
    }

    /** Dirección para la etiqueta de entrega (sin duplicar el barrio). */
    public String entrega() {
        String d = direccion.trim();
        String b = barrio.trim();
        if (b.isEmpty()) return d;
        // Padding with spaces matches the barrio only as whole words, so a barrio that is just the
        // start of a longer word is still appended.
        if ((" " + d.toLowerCase() + " ").contains(" " + b.toLowerCase() + " ")) return d;
        return d.isEmpty() ? "barrio " + b : d + ", barrio " + b;
    }

    private static String txt(JSONObject o, String k) {
        // An absent key and a JSON null both read as "", and values are trimmed, so the text
        // fields are never null.
        if (o == null || !o.has(k) || o.isNull(k)) return "";
        String s = o.optString(k, "");
        return s == null ? "" : s.trim();
    }

    /** Línea del pedido. */
    public static final class Linea {
        public final String nombre;
        public final int cantidad;
        public final String nota;     // sacada del campo personalizacion
        public final long subtotal;   // -1 si no vino

        Linea(String nombre, int cantidad, String nota, long subtotal) {
            this.nombre = nombre; this.cantidad = cantidad; this.nota = nota; this.subtotal = subtotal;
        }

        /** Clave nombre|nota. */
        public String llave() { return nombre + "|" + nota; }

        /** Nombre con la nota entre paréntesis, si la hay. */
        public String etiqueta() { return nota.isEmpty() ? nombre : nombre + " (" + nota + ")"; }
    }
}
