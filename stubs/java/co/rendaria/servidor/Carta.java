// Stand-in for the restaurant's server (the n8n webhook): the menu, its prices and the delivery charge.
package co.rendaria.servidor;

import static co.rendaria.servidor.Servidor.obj;
import static co.rendaria.servidor.Servidor.poner;
import static co.rendaria.servidor.Servidor.txt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import co.rendaria.servidor.Servidor.Rechazo;

/** El menú leído del archivo y lo que se calcula con él: precio de una línea y costo de envío. */
final class Carta {

    static final String NOTA_GENERAL = "\uD83D\uDCDD Nota general del pedido";
    static final String RESTAURANTE = "Pizzería La Esquina";
    static final int MAX_CANTIDAD = 99;

    static final class Producto {
        String categoria, nombre, talla, linea, texto;
        long precio, tercerSabor, recargoMitad;
        int sabores;
        boolean borde;
        final List<String> aplicaA = new ArrayList<>();
        final List<String> opciones = new ArrayList<>();   // las de "elegir": una va en la nota

        int saboresSinRecargo() { return tercerSabor > 0 ? sabores - 1 : sabores; }
    }

    /** Una línea ya resuelta y con precio del servidor. */
    static final class Linea {
        final String nombre;
        int cantidad;
        final String personalizacion;
        final long precio;   // por unidad
        Linea(String nombre, int cantidad, String personalizacion, long precio) {
            this.nombre = nombre; this.cantidad = cantidad; this.personalizacion = personalizacion; this.precio = precio;
        }
        long subtotal() { return precio * cantidad; }
    }

    private final JSONObject datos;
    final String restaurante;
    final List<Producto> productos = new ArrayList<>();
    final List<Producto> complementos = new ArrayList<>();
    final List<Producto> ocultos = new ArrayList<>();
    final List<String> medios = new ArrayList<>();
    final boolean dictado;
    final long domicilio;

    private Carta(JSONObject datos) {
        this.datos = datos;
        String r = txt(datos, "restaurante");
        restaurante = r.isEmpty() ? RESTAURANTE : r;
        leerProductos(datos.optJSONArray("productos"), productos);
        leerProductos(datos.optJSONArray("complementos"), complementos);
        leerProductos(datos.optJSONArray("ocultos"), ocultos);
        JSONArray m = datos.optJSONArray("medios_pago");
        for (int i = 0; m != null && i < m.length(); i++) {
            String t = m.optString(i, "").trim();
            if (!t.isEmpty() && !medios.contains(t)) medios.add(t);
        }
        if (medios.isEmpty()) { medios.add("Efectivo"); medios.add("Transferencia"); }
        dictado = datos.optBoolean("dictado", false);
        domicilio = Math.max(0, Math.round(datos.optDouble("domicilio", 0)));
    }

    static Carta leer(Path archivo) {
        try {
            return new Carta(new JSONObject(new String(Files.readAllBytes(archivo), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalArgumentException("No se pudo leer el menú " + archivo, e);
        } catch (Exception e) {
            throw new IllegalArgumentException("El menú " + archivo + " no es JSON válido", e);
        }
    }

    /** Lo que manda /menu: el contenido del archivo con los precios vigentes. */
    JSONObject comoJson() { return Servidor.copia(datos); }

    /** Una carta nueva con otro precio para el producto (en productos, complementos u ocultos). */
    Carta conPrecio(String nombre, long precio) {
        JSONObject nueva = Servidor.copia(datos);
        boolean hallado = false;
        for (String lista : new String[]{"productos", "complementos", "ocultos"}) {
            JSONArray a = nueva.optJSONArray(lista);
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject p = a.optJSONObject(i);
                if (p != null && simple(txt(p, "nombre")).equals(simple(nombre))) { poner(p, "precio", precio); hallado = true; }
            }
        }
        if (!hallado) throw new Rechazo("producto_invalido", nombre);
        return new Carta(nueva);
    }

    private static void leerProductos(JSONArray arr, List<Producto> out) {
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null || txt(o, "nombre").isEmpty() || !o.has("precio") || o.isNull("precio")) continue;
            double precio = o.optDouble("precio", -1);
            if (precio < 0) continue;
            Producto p = new Producto();
            p.categoria = txt(o, "categoria");
            p.nombre = txt(o, "nombre");
            p.precio = Math.round(precio);
            p.talla = txt(o, "talla");
            p.linea = txt(o, "linea");
            p.texto = txt(o, "texto");
            p.sabores = Math.max(0, Math.min(4, o.optInt("sabores", 0)));
            p.tercerSabor = Math.max(0, Math.round(o.optDouble("tercer_sabor", 0)));
            p.recargoMitad = Math.max(0, Math.round(o.optDouble("recargo_mitad", 0)));
            p.borde = o.optBoolean("borde", false);
            JSONArray ap = o.optJSONArray("aplica_a");
            for (int j = 0; ap != null && j < ap.length(); j++) p.aplicaA.add(ap.optString(j, "").trim());
            JSONObject elegir = o.optJSONObject("elegir");
            JSONArray op = elegir == null ? null : elegir.optJSONArray("opciones");
            for (int j = 0; op != null && j < op.length(); j++) p.opciones.add(op.optString(j, "").trim());
            out.add(p);
        }
    }

    /* ---------- consultas ---------- */

    /** Productos, luego complementos, luego ocultos; el nombre se compara sin tildes ni mayúsculas. */
    Producto con(String nombre) {
        String n = simple(nombre);
        if (n.isEmpty()) return null;
        for (List<Producto> l : List.of(productos, complementos, ocultos))
            for (Producto p : l) if (simple(p.nombre).equals(n)) return p;
        return null;
    }

    /** Todo lo que se puede pedir por su nombre, los nombres más largos primero. */
    List<Producto> todosPorLargo() {
        List<Producto> out = new ArrayList<>(productos);
        out.addAll(ocultos);
        out.addAll(complementos);
        out.sort(Comparator.comparingInt((Producto p) -> simple(p.nombre).length()).reversed());
        return out;
    }

    List<Producto> saboresPara(Producto principal) {
        List<Producto> out = new ArrayList<>();
        if (principal.sabores < 2 || principal.linea.isEmpty()) return out;
        for (Producto p : productos)
            if (p.sabores >= 2 && p.linea.equals(principal.linea) && simple(p.talla).equals(simple(principal.talla))) out.add(p);
        return out;
    }

    List<Producto> bordesPara(Producto principal) {
        List<Producto> out = new ArrayList<>();
        if (!principal.borde) return out;
        for (Producto b : complementos) {
            boolean aplica = false;
            for (String t : b.aplicaA) if (simple(t).equals(simple(principal.categoria))) aplica = true;
            if (aplica && simple(b.talla).equals(simple(principal.talla))) out.add(b);
        }
        return out;
    }

    /** El costo de envío: la zona que se llama como el barrio o, si no hay, el general. */
    long domicilioPara(String barrio) {
        JSONArray zonas = datos.optJSONArray("zonas");
        String b = simple(barrio);
        for (int i = 0; zonas != null && !b.isEmpty() && i < zonas.length(); i++) {
            JSONObject z = zonas.optJSONObject(i);
            if (z != null && simple(txt(z, "zona")).equals(b)) return Math.max(0, Math.round(z.optDouble("valor", 0)));
        }
        return domicilio;
    }

    /* ---------- precio de una línea ---------- */

    /**
     * Resuelve una línea {nombre, cantidad, personalizacion, precio?, sabores?, borde?}. Con
     * revisarPrecio, el "precio" enviado debe ser el precio actual del producto y la nota de un
     * producto con opciones debe nombrar una de ellas.
     */
    Linea resolver(JSONObject o, boolean revisarPrecio) {
        String nombre = txt(o, "nombre");
        String nota = recortar(txt(o, "personalizacion"), 300);
        if ("null".equals(nota)) nota = "";
        if (NOTA_GENERAL.equals(nombre)) return new Linea(NOTA_GENERAL, 1, nota, 0);
        Producto p = con(nombre);
        if (p == null) throw new Rechazo("producto_invalido", nombre);
        int cantidad = o.has("cantidad") && !o.isNull("cantidad") ? (int) Math.round(o.optDouble("cantidad", 0)) : 0;
        if (cantidad < 1 || cantidad > MAX_CANTIDAD) throw new Rechazo("cantidad_invalida", p.nombre);
        if (revisarPrecio && (!o.has("precio") || Math.round(o.optDouble("precio", -1)) != p.precio))
            throw new Rechazo("menu_cambio", p.nombre);
        String palabras = " " + simple(nota) + " ";
        if (revisarPrecio && !p.opciones.isEmpty() && p.opciones.stream().noneMatch(x -> palabras.contains(" " + simple(x) + " ")))
            throw new Rechazo("falta_opcion", p.nombre);
        List<Producto> sabores = new ArrayList<>();
        JSONArray s = o.optJSONArray("sabores");
        if (s != null && s.length() > 0) {
            List<Producto> validos = saboresPara(p);
            if (s.length() > p.sabores) throw new Rechazo("producto_invalido", p.nombre);
            for (int i = 0; i < s.length(); i++) {
                Producto x = con(s.optString(i, ""));
                if (x == null || !validos.contains(x)) throw new Rechazo("producto_invalido", p.nombre);
                sabores.add(x);
            }
        }
        Producto borde = null;
        String b = txt(o, "borde");
        if (!b.isEmpty()) {
            for (Producto x : bordesPara(p)) if (simple(x.nombre).equals(simple(b))) borde = x;
            if (borde == null) throw new Rechazo("producto_invalido", p.nombre);
        }
        List<String> partes = new ArrayList<>();
        if (sabores.size() >= 2) partes.add(nombreSabores(sabores));
        if (borde != null) partes.add("Borde " + (borde.texto.isEmpty() ? borde.nombre : borde.texto));
        if (!nota.isEmpty()) partes.add(nota);
        return new Linea(p.nombre, cantidad, String.join(" · ", partes), precioUnidad(p, sabores, borde));
    }

    /**
     * Con dos o más sabores manda el más barato; uno más caro suma su recargo de mitad o, si no
     * tiene, pone su precio entero; pasar de los sabores incluidos suma el tercer sabor. El borde
     * se suma aparte.
     */
    static long precioUnidad(Producto p, List<Producto> sabores, Producto borde) {
        long base = p.precio;
        if (sabores.size() >= 2) {
            List<Producto> ord = new ArrayList<>(sabores);
            ord.sort(Comparator.comparingLong(x -> x.precio));
            long menor = ord.get(0).precio, mayor = menor, recargo = 0;
            for (Producto x : ord.subList(1, ord.size())) {
                if (x.precio <= menor) continue;
                if (x.recargoMitad > 0) recargo += x.recargoMitad;
                else mayor = x.precio;
            }
            base = mayor + recargo + (sabores.size() > p.saboresSinRecargo() ? p.tercerSabor : 0);
        }
        return base + (borde == null ? 0 : borde.precio);
    }

    /** "mitad Hawaiana y mitad Pepperoni" o "sabores A, B y C": sin la talla ni las palabras comunes. */
    static String nombreSabores(List<Producto> sabores) {
        List<String[]> palabras = new ArrayList<>();
        for (Producto s : sabores) palabras.add(sinTalla(s).split("\\s+"));
        List<String> unicos = new ArrayList<>();
        for (int i = 0; i < sabores.size(); i++) {
            List<String> propias = new ArrayList<>();
            for (String w : palabras.get(i)) {
                boolean enTodos = true;
                for (String[] otras : palabras) {
                    boolean esta = false;
                    for (String o : otras) if (simple(o).equals(simple(w))) esta = true;
                    if (!esta) { enTodos = false; break; }
                }
                if (!enTodos) propias.add(w);
            }
            unicos.add(propias.isEmpty() ? sinTalla(sabores.get(i)) : String.join(" ", propias));
        }
        if (unicos.size() == 2) return "mitad " + unicos.get(0) + " y mitad " + unicos.get(1);
        return "sabores " + String.join(", ", unicos.subList(0, unicos.size() - 1)) + " y " + unicos.get(unicos.size() - 1);
    }

    private static String sinTalla(Producto p) {
        String n = p.nombre.trim();
        if (!p.talla.isEmpty() && simple(n).endsWith(" " + simple(p.talla)))
            return n.substring(0, n.length() - p.talla.length()).trim();
        return n;
    }

    /* ---------- texto ---------- */

    /** Minúsculas, sin tildes, y todo lo que no es letra o número como un espacio. */
    static String simple(String s) {
        if (s == null) return "";
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim();
    }

    static String recortar(String s, int max) {
        String t = s == null ? "" : s.trim();
        return t.length() > max ? t.substring(0, max) : t;
    }

    /** La clase de cobro de una forma de pago: efectivo, transferencia, tarjeta o "". */
    static String cobro(String formaPago) {
        String f = " " + simple(formaPago) + " ";
        if (f.contains(" efectivo ") || f.contains(" contado ")) return "efectivo";
        if (f.contains(" transferencia ") || f.contains(" nequi ") || f.contains(" daviplata ")) return "transferencia";
        if (f.contains(" tarjeta ") || f.contains(" datafono ")) return "tarjeta";
        return "";
    }

    static JSONObject lineaJson(Linea l, boolean conPrecio) {
        JSONObject o = obj("nombre", l.nombre, "cantidad", l.cantidad, "personalizacion", l.personalizacion);
        return poner(o, conPrecio ? "precio" : "subtotal", conPrecio ? l.precio : l.subtotal());
    }
}
