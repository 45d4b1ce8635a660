// Stand-in for the restaurant's server (the n8n webhook): a plain reader of dictated or pasted orders, in place of the AI.
package co.rendaria.servidor;

import static co.rendaria.servidor.Servidor.obj;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Busca en el texto los nombres del menú (los más largos primero), cada uno con la cantidad que
 * va justo antes y la opción que va justo después; además el celular, la dirección, el barrio, el
 * nombre, el tipo de entrega y el medio de pago. Lo que parece un producto pero no está en el menú
 * va a no_encontrado.
 */
final class Dictado {

    private static final List<String> NUMEROS = Arrays.asList(
            "cero", "uno", "dos", "tres", "cuatro", "cinco", "seis", "siete", "ocho", "nueve", "diez", "once", "doce");
    private static final List<String> CLAVES = Arrays.asList(
            "direccion", "barrio", "telefono", "celular", "cel", "tel", "nombre", "llamo", "llama");
    private static final List<String> PARADAS = Arrays.asList("y", "para", "por", "a", "al", "favor", "porfa");
    private static final Pattern CELULAR = Pattern.compile("(?<![0-9])\\+?[0-9]{2,}(?:[ .\\-][0-9]{2,})*(?![0-9])");

    /** Lo leído. */
    static final class Lectura {
        final JSONArray lineas = new JSONArray();
        final JSONArray noEncontrado = new JSONArray();
        String nombre = "", telefono = "", direccion = "", barrio = "", pago = "", tipo = "";
        int productos = 0;

        JSONObject cliente() {
            return obj("nombre", nombre, "telefono", telefono, "direccion", direccion, "barrio", barrio);
        }
    }

    private static final class Palabra {
        final String w; final int ini, fin; final boolean corteAntes;
        boolean usada;
        Palabra(String w, int ini, int fin, boolean corteAntes) { this.w = w; this.ini = ini; this.fin = fin; this.corteAntes = corteAntes; }
    }

    private static final class Hallazgo {
        final int pos, fin; final String nombre; int cantidad; String nota = "";
        Hallazgo(int pos, int fin, String nombre, int cantidad) { this.pos = pos; this.fin = fin; this.nombre = nombre; this.cantidad = cantidad; }
    }

    private final String original;
    private final int[] mapa;          // posición en el original de cada letra del texto normalizado
    private final String normal;
    private final List<Palabra> ps = new ArrayList<>();

    private Dictado(String texto) {
        original = texto;
        StringBuilder n = new StringBuilder();
        int[] m = new int[texto.length() * 4 + 1];
        for (int i = 0; i < texto.length(); i++) {
            String c = Normalizer.normalize(String.valueOf(texto.charAt(i)), Normalizer.Form.NFD)
                    .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
            for (int k = 0; k < c.length(); k++) { m[n.length()] = i; n.append(c.charAt(k)); }
        }
        normal = n.toString();
        mapa = m;
        Matcher w = Pattern.compile("[a-z0-9]+").matcher(normal);
        int antes = 0;
        while (w.find()) {
            String hueco = normal.substring(antes, w.start());
            boolean corte = hueco.matches("(?s).*([,;\\n]|\\.\\s).*");
            ps.add(new Palabra(w.group(), w.start(), w.end(), corte));
            antes = w.end();
        }
    }

    /** El texto original entre dos palabras (inclusive). */
    private String tramo(int desde, int hasta) {
        return original.substring(mapa[ps.get(desde).ini], mapa[ps.get(hasta).fin - 1] + 1).trim();
    }

    private static int numero(String w) {
        int i = NUMEROS.indexOf(w);
        if (i > 0) return i;
        if ("un".equals(w) || "una".equals(w)) return 1;
        if (w.matches("[0-9]{1,2}")) return Integer.parseInt(w);
        return 0;
    }

    private static boolean coincide(String dicha, String delMenu) {
        return dicha.equals(delMenu) || dicha.equals(delMenu + "s") || dicha.equals(delMenu + "es");
    }

    static Lectura leer(Carta carta, String texto) {
        Dictado d = new Dictado(texto == null ? "" : texto);
        Lectura r = new Lectura();
        d.datosConClave(r);
        d.celular(r);
        List<Hallazgo> hs = d.productos(carta);
        d.notas(hs);
        d.tipoYPago(carta, r);
        d.sobrantes(r);
        hs.sort((a, b) -> Integer.compare(a.pos, b.pos));
        List<Hallazgo> juntos = new ArrayList<>();
        for (Hallazgo h : hs) {
            Hallazgo igual = null;
            for (Hallazgo j : juntos) if (j.nombre.equals(h.nombre) && j.nota.equals(h.nota)) igual = j;
            if (igual != null) igual.cantidad = Math.min(Carta.MAX_CANTIDAD, igual.cantidad + h.cantidad);
            else juntos.add(h);
        }
        for (Hallazgo h : juntos) r.lineas.put(obj("nombre", h.nombre, "cantidad", h.cantidad, "nota", h.nota));
        r.productos = juntos.size();
        return r;
    }

    /** "dirección ...", "barrio ...", "a nombre de ...", "me llamo ...": hasta la coma o la siguiente clave. */
    private void datosConClave(Lectura r) {
        for (int i = 0; i < ps.size(); i++) {
            Palabra p = ps.get(i);
            if (p.usada || !CLAVES.contains(p.w)) continue;
            p.usada = true;
            // El número que sigue a "celular" o "teléfono" lo toma celular().
            if (p.w.startsWith("tel") || p.w.startsWith("cel")) continue;
            int desde = i + 1;
            if (desde < ps.size() && "nombre".equals(p.w) && "de".equals(ps.get(desde).w)) ps.get(desde++).usada = true;
            int max = "direccion".equals(p.w) ? 12 : 4;
            int hasta = desde - 1;
            for (int j = desde; j < ps.size() && j - desde < max; j++) {
                Palabra q = ps.get(j);
                if (q.usada || CLAVES.contains(q.w) || (j > desde && q.corteAntes)) break;
                if (!"direccion".equals(p.w) && (PARADAS.contains(q.w) || numero(q.w) > 0)) break;
                hasta = j;
            }
            if (hasta < desde) continue;
            for (int j = desde; j <= hasta; j++) ps.get(j).usada = true;
            String valor = tramo(desde, hasta);
            if ("direccion".equals(p.w)) r.direccion = Carta.recortar(valor, 150);
            else if ("barrio".equals(p.w)) r.barrio = Carta.recortar(valor, 60);
            else if (p.w.startsWith("ll") || "nombre".equals(p.w)) r.nombre = Carta.recortar(valor, 60);
        }
    }

    /** El primer grupo de 7 a 15 cifras que no esté en la dirección. */
    private void celular(Lectura r) {
        Matcher m = CELULAR.matcher(normal);
        while (m.find() && r.telefono.isEmpty()) {
            String cifras = m.group().replaceAll("[^0-9]", "");
            if (cifras.length() < 7 || cifras.length() > 15) continue;
            boolean libre = true;
            for (Palabra p : ps) if (p.ini >= m.start() && p.fin <= m.end() && p.usada) libre = false;
            if (!libre) continue;
            r.telefono = cifras;
            for (Palabra p : ps) if (p.ini >= m.start() && p.fin <= m.end()) p.usada = true;
        }
    }

    private List<Hallazgo> productos(Carta carta) {
        List<Hallazgo> out = new ArrayList<>();
        for (Carta.Producto prod : carta.todosPorLargo()) {
            String[] nombre = Carta.simple(prod.nombre).split(" ");
            for (int i = 0; i + nombre.length <= ps.size(); i++) {
                if (!dice(nombre, i)) continue;
                int cantidad = 1;
                if (i > 0 && !ps.get(i - 1).usada && numero(ps.get(i - 1).w) > 0) {
                    cantidad = Math.min(Carta.MAX_CANTIDAD, numero(ps.get(i - 1).w));
                    ps.get(i - 1).usada = true;
                }
                // La opción que sigue al nombre ("gaseosa personal (de) coca-cola") va en la nota.
                int fin = i + nombre.length, salto = fin < ps.size() && "de".equals(ps.get(fin).w) ? 1 : 0;
                String opcion = "";
                for (String op : prod.opciones) {
                    String[] palabras = Carta.simple(op).split(" ");
                    if (!dice(palabras, fin + salto)) continue;
                    if (salto == 1) ps.get(fin).usada = true;
                    fin += salto + palabras.length;
                    opcion = op;
                    break;
                }
                Hallazgo h = new Hallazgo(i, fin, prod.nombre, cantidad);
                h.nota = opcion;
                out.add(h);
                i += nombre.length - 1;
            }
        }
        return out;
    }

    /** Si las palabras libres desde i son estas, las marca usadas. */
    private boolean dice(String[] palabras, int i) {
        if (i + palabras.length > ps.size()) return false;
        for (int k = 0; k < palabras.length; k++)
            if (ps.get(i + k).usada || !coincide(ps.get(i + k).w, palabras[k])) return false;
        for (int k = 0; k < palabras.length; k++) ps.get(i + k).usada = true;
        return true;
    }

    /** "sin ..." o "con ..." justo después de un producto es su nota. */
    private void notas(List<Hallazgo> hs) {
        for (Hallazgo h : hs) {
            int i = h.fin;
            if (i >= ps.size() || ps.get(i).usada || ps.get(i).corteAntes) continue;
            if (!"sin".equals(ps.get(i).w) && !"con".equals(ps.get(i).w)) continue;
            int hasta = i;
            for (int j = i + 1; j < ps.size(); j++) {
                Palabra q = ps.get(j);
                if (q.usada || q.corteAntes || "y".equals(q.w) || numero(q.w) > 0) break;
                hasta = j;
            }
            if (hasta == i) continue;
            for (int j = i; j <= hasta; j++) ps.get(j).usada = true;
            String nota = Carta.recortar(tramo(i, hasta), 200);
            h.nota = h.nota.isEmpty() ? nota : h.nota + ", " + nota;
        }
    }

    private void tipoYPago(Carta carta, Lectura r) {
        for (Palabra p : ps) {
            if (p.usada) continue;
            if (p.w.startsWith("domicilio")) { r.tipo = "domicilio"; p.usada = true; continue; }
            if (p.w.startsWith("recog") || p.w.startsWith("recoj")) { r.tipo = "recoger"; p.usada = true; continue; }
            String clase = Carta.cobro(p.w);
            for (String medio : carta.medios) {
                if (Carta.simple(medio).equals(p.w) || (!clase.isEmpty() && clase.equals(Carta.cobro(medio)))) {
                    r.pago = medio;
                    p.usada = true;
                    break;
                }
            }
        }
    }

    /** Una cantidad suelta seguida de palabras que no se reconocieron: eso no está en el menú. */
    private void sobrantes(Lectura r) {
        for (int i = 0; i < ps.size() && r.noEncontrado.length() < 20; i++) {
            Palabra p = ps.get(i);
            if (p.usada || numero(p.w) == 0) continue;
            int hasta = i;
            for (int j = i + 1; j < ps.size() && j - i <= 5; j++) {
                Palabra q = ps.get(j);
                if (q.usada || q.corteAntes || PARADAS.contains(q.w) || numero(q.w) > 0) break;
                hasta = j;
            }
            if (hasta == i) continue;
            for (int j = i; j <= hasta; j++) ps.get(j).usada = true;
            r.noEncontrado.put(Carta.recortar(tramo(i, hasta), 160));
            i = hasta;
        }
    }
}
