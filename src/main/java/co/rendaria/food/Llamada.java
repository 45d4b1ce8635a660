/*
 * Models an order taken by an operator, from the menu JSON to the order JSON. Menu.leer turns the
 * menu JSON into lists of Producto, Categoria and Zona. Those lists feed browsing (chips, tabs,
 * filtered sections), option lookups and name lookups through con. Borrador holds the order being
 * built, in memory. Lines arrive by taps (sumar, agregarEleccion), by replaying a saved order
 * (repetir) or by applying a parsed dictation (aplicar); the last two return an Armado with what
 * did not resolve. precioUnidad prices each line, falta gates creation, aJson serialises the
 * order, and ajustarAlMenu rebinds the draft to a freshly loaded Menu.
 */
package co.rendaria.food;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logica pura de la llamada, sin Android:
 *
 *  - Menu: el menu leido del JSON (productos, complementos, ocultos,
 *    categorias, medios de pago y zonas), con busqueda por palabras,
 *    secciones por categoria y chips de grupo.
 *  - Borrador: el pedido en armado (lineas, cliente, pago, entrega) y su
 *    calculo local de totales. Todo vive en memoria.
 *  - Armado: lo que se sumo al borrador y lo que no se encontro en el menu.
 */
public final class Llamada {

    /**
     * Only a namespace for static helpers and nested types, so it is never instantiated.
     */
    private Llamada() {}

    // --- limites ----------------------------------------------------------------

    public static final int MAX_FRASES_DICTADO = 100;
    public static final int MAX_DICTADO = 1000;
    public static final int MAX_LINEAS = 60;          // lineas por pedido
    public static final int MAX_CANTIDAD = 99;        // unidades por linea
    /** Nombre de la linea que lleva la nota general del pedido. */
    public static final String NOTA_GENERAL = "\uD83D\uDCDD Nota general del pedido";

    /**
     * Plain substring test, so "pol" matches "pollo". Empty parts are skipped, which makes the
     * single empty part from splitting an empty filter match everything. Callers pass both sides
     * through simple first, so case and accents never matter here.
     */
    static boolean contieneTodas(String texto, String[] partes) {
        for (String parte : partes) {
            if (!parte.isEmpty() && !texto.contains(parte)) return false;
        }
        return true;
    }

    /** Minusculas, sin tildes ni signos. */
    public static String simple(String s) {
        // Null becomes "" so callers can compare results without null checks.
        if (s == null) return "";
        // NFD splits accented letters into a base letter plus combining marks, and the marks are
        // then removed. Lowercasing happens before the filter so capitals survive it. Every run of
        // characters outside a-z0-9 collapses into one space. Example: "Piña  Colada!" becomes
        // "pina colada". Locale.ROOT keeps lowercasing independent of the device language.
        return Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", " ")
                .trim();
    }

    // --- precioUnidad -------------------------------------------------------------

    /** Precio de UNA unidad con sus sabores (mas caro entero, el resto al recargo) + borde. */
    public static long precioUnidad(Producto producto, List<Producto> sabores, Producto borde) {
        // With fewer than two flavors, the unit price is just the product's own price.
        long base = producto.precio;
        if (sabores != null && sabores.size() >= 2) {
            // Sorts a copy, so the caller's flavor order is left alone; nombreSabores and llave
            // depend on that order.
            List<Producto> ord = new ArrayList<>(sabores);
            Collections.sort(ord, new Comparator<Producto>() {
                @Override public int compare(Producto a, Producto b) {
                    return Long.compare(a.precio, b.precio);
                }
            });
            // Walks the flavors from cheapest up. A flavor priced above the cheapest either adds
            // its recargoMitad, when it has one, or raises mayor to its own price. Flavors priced
            // the same as the cheapest add nothing.
            long menor = ord.get(0).precio;
            long recargo = 0;
            long mayor = menor;
            for (int i = 1; i < ord.size(); i++) {
                Producto s = ord.get(i);
                if (s.precio > menor) {
                    if (s.recargoMitad > 0) recargo += s.recargoMitad;
                    else mayor = s.precio;
                }
            }
            // Once split, the price ignores producto.precio and is mayor plus the surcharges, plus
            // tercerSabor when there are more flavors than are free. Example: flavors at 30000,
            // 34000 and 36000, where only the last has recargoMitad 2000, give mayor 34000 and
            // recargo 2000. With sabores 3 and tercerSabor 3000, two are free, so 3 > 2 adds 3000:
            // 34000 + 2000 + 3000 = 39000.
            base = mayor + (sabores.size() > producto.saboresSinRecargo()
                    ? recargo + producto.tercerSabor : recargo);
        }
        // The borde adds its price once per unit, on top of any flavor pricing.
        return base + (borde != null ? borde.precio : 0);
    }

    /** nombreSabores: quita las palabras comunes para nombrar la cara como "mitad a y mitad b". */
    public static String nombreSabores(List<Producto> sabores) {
        // Each flavor name loses its talla and is split into words before the common words are
        // compared.
        String[][] divididos = new String[sabores.size()][];
        for (int i = 0; i < sabores.size(); i++) {
            divididos[i] = sinTalla(sabores.get(i)).split("\\s+");
        }
        List<String> unicos = new ArrayList<>();
        for (String[] palabras : divididos) {
            StringBuilder u = new StringBuilder();
            for (String p : palabras) {
                // A word is common when every flavor, including its own, contains it after simple.
                // Common words are dropped so only the distinguishing part remains.
                boolean comun = true;
                for (String[] otros : divididos) {
                    boolean esta = false;
                    for (String o : otros) if (simple(o).equals(simple(p))) esta = true;
                    if (!esta) { comun = false; break; }
                }
                if (!comun) {
                    if (u.length() > 0) u.append(' ');
                    u.append(p);
                }
            }
            // If every word was common (for example, identical names), the full name without talla
            // is used instead. unicos.size() equals the index of the current flavor here.
            unicos.add(u.length() == 0 ? sinTalla(sabores.get(unicos.size())) : u.toString());
        }
        // Example: "Pizza Hawaiana Grande" and "Pizza Pepperoni Grande" with talla "Grande" reduce
        // to "mitad Hawaiana y mitad Pepperoni". Three flavors give "sabores a, b y c".
        if (unicos.size() == 2) return "mitad " + unicos.get(0) + " y mitad " + unicos.get(1);
        StringBuilder out = new StringBuilder("sabores ");
        for (int i = 0; i < unicos.size(); i++) {
            out.append(i == 0 ? "" : i == unicos.size() - 1 ? " y " : ", ").append(unicos.get(i));
        }
        return out.toString();
    }

    public static String sinTalla(Producto p) {
        String n = p.nombre.trim();
        // Strips the talla only when the simplified name ends with a space and the simplified
        // talla, so a name that is just the talla stays whole. Example: "Pizza Hawaiana Grande"
        // with talla "Grande" returns "Pizza Hawaiana". The cut removes talla.length() characters
        // from the trimmed name.
        if (!p.talla.isEmpty() && simple(n).endsWith(" " + simple(p.talla))) {
            return n.substring(0, n.length() - p.talla.length()).trim();
        }
        return n;
    }

    // --- preguntaDelBot -----------------------------------------------------------

    /**
     * Lo que el asistente pregunta cuando el dictado no alcanza para cerrar el
     * pedido, o null si el pedido quedo completo (entonces se muestra el
     * resumen). Con mensaje vacio no hay pregunta util que mostrar: se pide
     * repetir en vez de mostrar un globo en blanco.
     */
    public static String preguntaDelBot(JSONObject respuesta) {
        // A reply without the "completo" flag counts as complete, so it yields null and the
        // summary is shown.
        if (respuesta == null || respuesta.optBoolean("completo", true)) return null;
        String mensaje = respuesta.optString("mensaje", "").trim();
        if (mensaje.isEmpty()) mensaje = "No entendí bien. ¿Me lo repites?";
        else if (mensaje.length() > 1500) mensaje = mensaje.substring(0, 1500);
        return mensaje;
    }

    // --- motivo: codigos de error -------------------------------------------------

    /**
     * Mensaje legible de un codigo de error. producto es el nombre que se
     * muestra entre « » cuando el codigo lo necesita; los codigos desconocidos
     * pasan a Etapas.motivo.
     */
    public static String motivo(String codigo, String producto) {
        // The product name is wrapped in guillemets; a null or empty name falls back to "ese
        // producto".
        String nombre = producto != null && !producto.isEmpty() ? "«" + producto + "»" : "ese producto";
        if ("falta_nombre".equals(codigo)) return "Escribe el nombre del cliente.";
        if ("falta_telefono".equals(codigo)) return "Escribe el celular del cliente.";
        if ("falta_opcion".equals(codigo)) return "Falta escoger la opción de " + nombre + " (por ejemplo el sabor).";
        // Several codes share one message where the operator's next step is the same.
        if ("sabor_invalido".equals(codigo) || "no_se_combina".equals(codigo))
            return "Ese sabor no se puede combinar en " + nombre + ".";
        if ("sabores_de_mas".equals(codigo)) return nombre + " no admite tantos sabores.";
        if ("un_solo_sabor".equals(codigo)) return nombre + " es de un solo sabor.";
        if ("borde_no_aplica".equals(codigo) || "borde_invalido".equals(codigo))
            return nombre + " no lleva ese borde.";
        if ("canal_invalido".equals(codigo)) return "Escoge por dónde llegó el pedido.";
        if ("dictado_apagado".equals(codigo)) return "El pedido por voz no está activo para este restaurante. Arma el pedido con el menú.";
        if ("telefono_invalido".equals(codigo)) return "El celular no parece válido: debe tener entre 7 y 15 números.";
        if ("falta_direccion".equals(codigo)) return "Escribe la dirección de entrega.";
        if ("pedido_vacio".equals(codigo)) return "Agrega al menos un producto.";
        if ("cantidad_invalida".equals(codigo)) return "Revisa la cantidad de " + nombre + ".";
        if ("producto_invalido".equals(codigo)) return nombre + " no está en el menú.";
        if ("menu_cambio".equals(codigo)) return nombre + " cambió de precio o se agotó.";
        if ("pedido_demasiado_grande".equals(codigo)) return "El pedido tiene demasiadas líneas.";
        if ("limite_diario".equals(codigo)) return "Llegaste al límite de pedidos por voz de hoy. Arma el pedido con el menú.";
        if ("no_entendi".equals(codigo)) return "No pude entender el mensaje ahora. Inténtalo otra vez o arma el pedido con el menú.";
        if ("tipo_invalido".equals(codigo) || "forma_pago_invalida".equals(codigo)
                || "datos_invalidos".equals(codigo)) return "Revisa los datos del pedido.";
        // Any code not matched above goes to Etapas.motivo.
        return Etapas.motivo(codigo);
    }

    /**
     * Resumen de un pedido en JSON, solo para mostrarlo: lineas (sin la nota
     * general), productos, domicilio y total.
     */
    public static String resumen(JSONObject pedido) {
        StringBuilder out = new StringBuilder();
        // Reads the "productos" array, in the same shape aJson writes.
        JSONArray lineas = pedido.optJSONArray("productos");
        if (lineas != null) {
            for (int i = 0; i < lineas.length(); i++) {
                JSONObject l = lineas.optJSONObject(i);
                // Skips entries that are not objects and the NOTA_GENERAL line that aJson appends,
                // so the note never shows as a product.
                if (l == null || NOTA_GENERAL.equals(l.optString("nombre", ""))) continue;
                // The line amount is the sent unit price times quantity, rounded. Example: 12500 ×
                // 3 = 37500.
                long sub = Math.round(l.optDouble("precio", 0) * l.optDouble("cantidad", 0));
                String pers = l.optString("personalizacion", "").trim();
                // A personalization that comes back as the text "null" is treated as empty.
                if ("null".equals(pers)) pers = "";
                out.append("• ").append(l.optInt("cantidad", 0)).append(" ")
                        .append(l.optString("nombre", ""))
                        .append(pers.isEmpty() ? "" : " (" + pers + ")")
                        .append("  ").append(Frases.pesos(sub)).append("\n");
            }
        }
        // The blank separator appears only when at least one line was printed.
        if (out.length() > 0) out.append("\n");
        out.append("Productos: ").append(Frases.pesos(Math.round(pedido.optDouble("subtotal", 0)))).append("\n");
        // The Domicilio row shows for every delivery order, even with fee 0, and for any order
        // whose fee is positive.
        if ("domicilio".equals(pedido.optString("tipo_entrega", ""))
                || pedido.optDouble("domicilio", 0) > 0) {
            out.append("Domicilio: ").append(Frases.pesos(Math.round(pedido.optDouble("domicilio", 0))))
                    .append("\n");
        }
        // The total is the one in the JSON; it is not recomputed from the lines.
        out.append("TOTAL: ").append(Frases.pesos(Math.round(pedido.optDouble("total", 0))));
        return out.toString();
    }

    // --- Menu -----------------------------------------------------------------------

    public static final class Producto {
        /**
         * Identity and base price are fixed by the constructor. The option fields below stay
         * mutable because leerProductos fills them after construction.
         */
        public final String categoria, nombre;
        public final long precio;
        public final String descripcion;
        public final int orden;
        // Opciones estructuradas.
        public String talla = "", linea = "", texto = "";
        /**
         * Maximum flavors per unit, clamped to 0..4 by leerProductos. Two or more means the
         * product can be split.
         */
        public int sabores = 0;
        /**
         * tercerSabor is charged once the flavor count passes saboresSinRecargo. recargoMitad is a
         * surcharge that a flavor adds instead of imposing its own full price.
         */
        public long tercerSabor = 0, recargoMitad = 0;
        public boolean borde = false;
        public String elegirEtiqueta = "";
        /**
         * Capped by leerProductos at 12 options, 8 removable items and 20 categories respectively.
         */
        public final List<String> elegir = new ArrayList<>();
        public final List<String> quitar = new ArrayList<>();
        public final List<String> aplicaA = new ArrayList<>();

        Producto(String categoria, String nombre, long precio, String descripcion, int orden) {
            this.categoria = categoria; this.nombre = nombre; this.precio = precio;
            this.descripcion = descripcion; this.orden = orden;
        }

        /**
         * Only a split of two or more flavors counts as an option; a single-flavor product with no
         * other lists is not.
         */
        public boolean tieneOpciones() {
            return sabores >= 2 || borde || !elegir.isEmpty() || !quitar.isEmpty();
        }

        /** Sabores que el combo regala de serie (solo se cobra a partir del siguiente). */
        public int saboresSinRecargo() {
            // Example: sabores 3 with tercerSabor 3000 gives 2 free flavors; sabores 2 with
            // tercerSabor 0 gives 2.
            return tercerSabor > 0 ? sabores - 1 : sabores;
        }
    }

    public static final class Categoria {
        /**
         * grupo and corto may be empty; chip and pestana then fall back to nombre.
         */
        public final String nombre, grupo, corto;
        public final int orden;
        Categoria(String nombre, int orden, String grupo, String corto) {
            this.nombre = nombre; this.orden = orden; this.grupo = grupo; this.corto = corto;
        }
        /** Grupo para el chip: agrupa las pestanas sueltas. */
        public String chip() { return grupo.isEmpty() ? nombre : grupo; }
        /** Pestana de la categoria: corto o nombre. */
        public String pestana() { return corto.isEmpty() ? nombre : corto; }
    }

    /**
     * Zone name with its value, which leer rounds and floors at 0.
     */
    public static final class Zona {
        public final String nombre;
        public final long valor;
        Zona(String nombre, long valor) { this.nombre = nombre; this.valor = valor; }
    }

    /**
     * A category with its matching products, built by secciones in product order.
     */
    public static final class Seccion {
        public final String categoria;
        public final List<Producto> productos = new ArrayList<>();
        Seccion(String categoria) { this.categoria = categoria; }
    }

    public static final class Menu {
        /**
         * Label of the first chip, which is shown only when the top list resolves to at least one
         * product.
         */
        public static final String TOP = "Top";
        public final List<Producto> productos = new ArrayList<>();
        public final List<Producto> complementos = new ArrayList<>();
        public final List<Producto> ocultos = new ArrayList<>();
        public final List<Categoria> categorias = new ArrayList<>();
        public final List<String> top = new ArrayList<>();
        public final List<String> medios = new ArrayList<>();
        public final List<Zona> zonas = new ArrayList<>();
        /**
         * Comes straight from the JSON "dictado" flag and defaults to false.
         */
        public boolean dictado = false;
        public final long domicilioGeneral;

        private Menu(long domicilio) {
            this.domicilioGeneral = domicilio;
        }

        public static Menu leer(JSONObject data) {
            // The fee is rounded and floored at 0. Null data yields an empty menu that also lacks
            // the default payment methods; ajustarPago copes with that.
            Menu m = new Menu(data == null ? 0 : Math.max(0, Math.round(data.optDouble("domicilio", 0))));
            if (data == null) return m;
            leerProductos(data.optJSONArray("productos"), m.productos);
            leerProductos(data.optJSONArray("complementos"), m.complementos);
            leerProductos(data.optJSONArray("ocultos"), m.ocultos);
            JSONArray cats = data.optJSONArray("categorias");
            if (cats != null) {
                // Categories are capped at MAX_FRASES_DICTADO (100). Entries without a name are
                // skipped, duplicates are kept, and JSON order is preserved.
                for (int i = 0; i < cats.length() && m.categorias.size() < MAX_FRASES_DICTADO; i++) {
                    JSONObject c = cats.optJSONObject(i);
                    if (c == null || c.optString("categoria", "").trim().isEmpty()) continue;
                    m.categorias.add(new Categoria(c.optString("categoria", "").trim(),
                            c.optInt("orden", 0), c.optString("grupo", "").trim(),
                            c.optString("corto", "").trim()));
                }
            }
            // top and medios_pago are capped at 12 texts each.
            textos(data.optJSONArray("top"), m.top, 12);
            textos(data.optJSONArray("medios_pago"), m.medios, 12);
            // Without payment methods in the JSON, the two defaults keep ajustarPago and the pago
            // selector populated.
            if (m.medios.isEmpty()) { m.medios.add("Efectivo"); m.medios.add("Transferencia"); }
            m.dictado = data.optBoolean("dictado", false);
            JSONArray zonas = data.optJSONArray("zonas");
            if (zonas != null) {
                // Zones without a name are skipped; there is no cap on the count.
                for (int i = 0; i < zonas.length(); i++) {
                    JSONObject z = zonas.optJSONObject(i);
                    if (z == null) continue;
                    String nombre = z.optString("zona", "").trim();
                    if (!nombre.isEmpty()) m.zonas.add(new Zona(nombre,
                            Math.max(0, Math.round(z.optDouble("valor", 0)))));
                }
            }
            return m;
        }

        private static void leerProductos(JSONArray arr, List<Producto> out) {
            if (arr == null) return;
            // Each list is capped at 500 products; the cap applies per list, since each call fills
            // a separate list.
            for (int i = 0; i < arr.length() && out.size() < 500; i++) {
                JSONObject p = arr.optJSONObject(i);
                if (p == null) continue;
                String nombre = p.optString("nombre", "").trim();
                // A product needs a name and a non-null precio. A price that cannot be read as a
                // number defaults to -1 and is dropped, along with negative prices.
                if (nombre.isEmpty() || !p.has("precio") || p.isNull("precio")) continue;
                double precio = p.optDouble("precio", -1);
                if (precio < 0) continue;
                Producto o = new Producto(p.optString("categoria", "").trim(), nombre,
                        Math.round(precio), p.optString("descripcion", "").trim(), p.optInt("orden", 0));
                o.talla = p.optString("talla", "").trim();
                o.linea = p.optString("linea", "").trim();
                o.texto = p.optString("texto", "").trim();
                o.sabores = Math.max(0, Math.min(4, p.optInt("sabores", 0)));
                o.tercerSabor = Math.max(0, Math.round(p.optDouble("tercer_sabor", 0)));
                o.recargoMitad = Math.max(0, Math.round(p.optDouble("recargo_mitad", 0)));
                o.borde = p.optBoolean("borde", false);
                JSONObject elegir = p.optJSONObject("elegir");
                if (elegir != null) {
                    // The label defaults to "opción" when the "elegir" object has no etiqueta.
                    o.elegirEtiqueta = elegir.optString("etiqueta", "opción").trim();
                    textos(elegir.optJSONArray("opciones"), o.elegir, 12);
                }
                textos(p.optJSONArray("quitar"), o.quitar, 8);
                textos(p.optJSONArray("aplica_a"), o.aplicaA, 20);
                out.add(o);
            }
        }

        /**
         * Trims each text, skips empties and exact repeats, cuts to 60 characters, and stops once
         * the list holds max entries, counting entries already there.
         */
        private static void textos(JSONArray arr, List<String> out, int max) {
            if (arr == null) return;
            for (int i = 0; i < arr.length() && out.size() < max; i++) {
                String t = arr.optString(i, "").trim();
                if (t.isEmpty() || out.contains(t)) continue;
                if (t.length() > 60) t = t.substring(0, 60);
                out.add(t);
            }
        }

        // Consultas de categorias.
        public List<Categoria> categoriasEnOrden() {
            // When the JSON lists categories, the menu's own list is returned in JSON order.
            // Otherwise categories are derived from all products, since an empty filter matches
            // everything, and each takes the orden of its first product.
            if (!categorias.isEmpty()) return categorias;
            // Sin categorias en el menu: se derivan de las secciones.
            List<Categoria> out = new ArrayList<>();
            for (Seccion s : secciones("")) {
                out.add(new Categoria(s.categoria, s.productos.isEmpty() ? 0 : s.productos.get(0).orden, "", ""));
            }
            return out;
        }

        public List<String> chips() {
            List<String> out = new ArrayList<>();
            // Top goes first, and only when it resolves to products.
            if (!topProductos().isEmpty()) out.add(TOP);
            for (Categoria c : categoriasEnOrden()) {
                // Categories sharing a grupo collapse into one chip, at the position of the first
                // one.
                if (!out.contains(c.chip())) out.add(c.chip());
            }
            return out;
        }

        /**
         * Returns the categories whose chip matches, so TOP yields an empty list.
         */
        public List<Categoria> categoriasDe(String chip) {
            List<Categoria> out = new ArrayList<>();
            for (Categoria c : categoriasEnOrden()) if (c.chip().equals(chip)) out.add(c);
            return out;
        }

        /**
         * Exact, case-sensitive match on the category text.
         */
        public List<Producto> productosDe(String categoria) {
            List<Producto> out = new ArrayList<>();
            for (Producto p : productos) if (p.categoria.equals(categoria)) out.add(p);
            return out;
        }

        /**
         * Follows the order of the top names. Every product carrying a listed name is included, so
         * repeated names all appear.
         */
        public List<Producto> topProductos() {
            List<Producto> out = new ArrayList<>();
            for (String nombre : top) {
                for (Producto p : productos) {
                    if (p.nombre.equals(nombre) && !out.contains(p)) out.add(p);
                }
            }
            return out;
        }

        /**
         * Flavors that can fill a split: products that can themselves be split, in the same linea
         * and the same simplified talla. The principal product is included.
         */
        public List<Producto> saboresPara(Producto principal) {
            List<Producto> out = new ArrayList<>();
            if (principal == null || principal.sabores < 2 || principal.linea.isEmpty()) return out;
            for (Producto p : productos) {
                if (p.sabores >= 2 && p.linea.equals(principal.linea)
                        && simple(p.talla).equals(simple(principal.talla))) out.add(p);
            }
            return out;
        }

        /**
         * Complements whose aplicaA lists the principal's category and whose talla matches after
         * simple. An empty talla matches only an empty talla.
         */
        public List<Producto> bordesPara(Producto principal) {
            List<Producto> out = new ArrayList<>();
            if (principal == null || !principal.borde) return out;
            for (Producto b : complementos) {
                boolean aplica = false;
                for (String tipo : b.aplicaA) {
                    if (simple(tipo).equals(simple(principal.categoria))) aplica = true;
                }
                if (aplica && simple(b.talla).equals(simple(principal.talla))) out.add(b);
            }
            return out;
        }

        /**
         * Productos que contienen todas las palabras del filtro, agrupados en
         * secciones por categoria y ordenados por el orden del primer producto
         * de cada una.
         */
        public List<Seccion> secciones(String filtro) {
            List<Seccion> out = new ArrayList<>();
            // The filter is simplified and split on spaces. Each product matches against its name,
            // category and description joined and simplified, so "pollo asado" needs both words
            // somewhere in that text.
            String[] partes = simple(filtro).split(" ");
            List<Producto> lista = new ArrayList<>();
            for (Producto p : productos) {
                if (contieneTodas(simple(p.nombre + " " + p.categoria + " " + p.descripcion), partes)) {
                    lista.add(p);
                }
            }
            List<String> cats = new ArrayList<>();
            // Categories are collected in first-appearance order. Collections.sort is stable, so
            // categories with equal orden keep that order.
            for (Producto p : lista) if (!cats.contains(p.categoria)) cats.add(p.categoria);
            Collections.sort(cats, new Comparator<String>() {
                @Override public int compare(String a, String b) {
                    return Integer.compare(ordenDe(lista, a), ordenDe(lista, b));
                }
            });
            for (String cat : cats) {
                Seccion s = new Seccion(cat);
                for (Producto p : lista) if (p.categoria.equals(cat)) s.productos.add(p);
                out.add(s);
            }
            return out;
        }

        /** Frases para el dictado: hasta 100 categorias y productos en el orden del menu. */
        public ArrayList<String> frasesParaDictado() {
            ArrayList<String> frases = new ArrayList<>();
            for (Producto p : productos) {
                // At most 100 phrases overall. A category is added before the first product that
                // brings it, and repeats of either are skipped.
                if (frases.size() >= MAX_FRASES_DICTADO) break;
                if (!p.categoria.isEmpty() && !frases.contains(p.categoria)) frases.add(p.categoria);
                if (frases.size() < MAX_FRASES_DICTADO && !frases.contains(p.nombre)) frases.add(p.nombre);
            }
            return frases;
        }

        /**
         * The orden of the first product of that category in lista. The 0 fallback is not reached
         * for categories collected from lista.
         */
        private static int ordenDe(List<Producto> lista, String categoria) {
            for (Producto p : lista) if (p.categoria.equals(categoria)) return p.orden;
            return 0;
        }

        /**
         * Matches on the simplified name across productos, then complementos, then ocultos, and
         * the first hit wins. A product therefore shadows a same-named complement or hidden item.
         * Returns null when nothing matches.
         */
        public Producto con(String nombre) {
            String n = simple(nombre);
            for (Producto p : productos) if (simple(p.nombre).equals(n)) return p;
            for (Producto p : complementos) if (simple(p.nombre).equals(n)) return p;
            for (Producto p : ocultos) if (simple(p.nombre).equals(n)) return p;
            return null;
        }
    }

    // --- Borrador -----------------------------------------------------------------

    /** Una linea del pedido: producto, opciones elegidas y su nota exacta. */
    public static final class Linea {
        /**
         * Mutable so ajustarAlMenu can rebind the line to the reloaded menu's product.
         */
        public Producto producto;
        public int cantidad;
        /**
         * Either empty or holding two or more flavors; agregarEleccion never stores a single one.
         */
        public final List<Producto> sabores = new ArrayList<>(); // elegidos
        public Producto borde = null;
        public String nota = "";

        Linea(Producto producto, int cantidad) { this.producto = producto; this.cantidad = cantidad; }

        /**
         * Example: unit price 39000 × cantidad 2 = 78000.
         */
        public long subtotal() { return precioUnidad(producto, sabores, borde) * cantidad; }

        /** Clave que distingue lineas por sus opciones. */
        String llave() {
            // Joins the name, the simplified note, the borde name and each flavor in order. "Sin
            // cebolla!" and "sin cebolla" therefore merge, but the same flavors in another order
            // do not.
            StringBuilder k = new StringBuilder(producto.nombre).append('|').append(simple(nota)).append('|')
                    .append(borde == null ? "" : borde.nombre);
            for (Producto s : sabores) k.append('|').append(s.nombre);
            return k.toString();
        }

        /** Detalle corto para la lista: sabores/borde + nota. */
        public String detalle() {
            List<String> partes = new ArrayList<>();
            // Parts are joined with " · ". The borde is shown by its texto when set, otherwise by
            // its name.
            if (sabores.size() >= 2) partes.add(nombreSabores(sabores));
            if (borde != null) partes.add("Borde " + (borde.texto.isEmpty() ? borde.nombre : borde.texto));
            if (!nota.trim().isEmpty()) partes.add(nota.trim());
            StringBuilder out = new StringBuilder();
            for (String p : partes) out.append(out.length() == 0 ? "" : " · ").append(p);
            return out.toString();
        }
    }

    /** Resultado de agregar lineas al borrador: cuantas unidades se sumaron y que no se resolvio. */
    public static final class Armado {
        /**
         * unidades counts units requested on lines that were accepted. noEncontrados mixes
         * unresolved names with texts reported in the input.
         */
        public int unidades = 0;
        public final List<String> noEncontrados = new ArrayList<>();
        /** true cuando el operador ya vio este aviso y no se repite. */
        public boolean visto = false;

        /** Hay avisos sin confirmar del ultimo armado. */
        public boolean pendiente() {
            // The caller sets visto once the operator dismisses the notice; pendiente then stays
            // false until a new Armado is created.
            return !visto && !noEncontrados.isEmpty();
        }

        /** Detalle de lo que no estaba en el menu. */
        public String aviso() {
            StringBuilder out = new StringBuilder();
            if (!noEncontrados.isEmpty()) {
                out.append("No está en el menú:");
                for (String n : noEncontrados) out.append("\n• ").append(n);
            }
            return out.toString();
        }

        /** Mensaje cuando ningun producto entro. */
        public String sinProductos() {
            StringBuilder out = new StringBuilder("No encontré productos del menú en el mensaje.");
            String aviso = aviso();
            if (!aviso.isEmpty()) out.append("\n\n").append(aviso);
            out.append("\n\nCorrige el texto o arma el pedido con el menú.");
            return out.toString();
        }
    }

    public static final class Borrador {
        /**
         * The accepted canal codes; nombreCanal turns them into labels and returns any other value
         * unchanged.
         */
        public static final String[] CANALES = {"whatsapp", "llamada", "local"};

        /**
         * Defaults that limpiar restores.
         */
        public String tipo = "domicilio";
        public String pago = "efectivo";
        public String nombre = "", telefono = "", direccion = "", barrio = "", notaGeneral = "";
        public String canal = "";
        public final List<Linea> lineas = new ArrayList<>();
        /** Telefono ya consultado. */
        public String telefonoConsultado = "";

        public static String nombreCanal(String canal) {
            if ("whatsapp".equals(canal)) return "WhatsApp";
            if ("llamada".equals(canal)) return "Llamada";
            if ("local".equals(canal)) return "En el local";
            return canal;
        }

        /** Ajusta el medio de pago al menu: mismo nombre sin tildes o el primero. */
        public void ajustarPago(Menu menu) {
            // Keeps the menu's spelling of a method that matches after simple, so "transferencia"
            // becomes "Transferencia". With no match, pago becomes the first method. With no
            // methods at all, which only happens when leer got null, it becomes "efectivo".
            for (String p : menu.medios) {
                if (simple(p).equals(simple(pago))) { pago = p; return; }
            }
            pago = menu.medios.isEmpty() ? "efectivo" : menu.medios.get(0);
        }

        /**
         * Agrega un producto con sus opciones. Una linea con la misma clave
         * (producto, nota, borde y sabores) suma unidades. Devuelve false si se
         * alcanzo algun limite.
         */
        public boolean agregarEleccion(Producto p, int cantidad, List<Producto> sabores, Producto borde, String nota) {
            // Quantities below 1 become 1.
            Linea nueva = new Linea(p, Math.max(1, cantidad));
            // A single flavor is dropped, so a one-flavor line keys and prices like a plain one.
            if (sabores != null && sabores.size() >= 2) nueva.sabores.addAll(sabores);
            nueva.borde = borde;
            // The note is trimmed and capped at 200 characters before the key is built, so merging
            // compares stored notes.
            nueva.nota = limite(nota, 200);
            for (Linea l : lineas) {
                // Merges into the first line with the same key. If the merge would pass 99 (for
                // example, 95 + 5), it returns false and changes nothing.
                if (!l.llave().equals(nueva.llave())) continue;
                if (l.cantidad + nueva.cantidad > MAX_CANTIDAD) return false;
                l.cantidad += nueva.cantidad;
                return true;
            }
            // A new line is refused once there are 60 lines, or when its own quantity exceeds 99.
            if (lineas.size() >= MAX_LINEAS || nueva.cantidad > MAX_CANTIDAD) return false;
            lineas.add(nueva);
            return true;
        }

        public int unidades() { int n = 0; for (Linea l : lineas) n += l.cantidad; return n; }

        /**
         * Matches by product name only, regardless of options or note.
         */
        public List<Linea> lineasDe(Producto p) {
            List<Linea> out = new ArrayList<>();
            for (Linea l : lineas) if (l.producto.nombre.equals(p.nombre)) out.add(l);
            return out;
        }

        /**
         * Rellena los campos vacios con los datos del cliente: no pisa lo que
         * ya esta escrito.
         */
        public void aplicarCliente(JSONObject c) {
            // Fills only blank fields, trims and caps them; the phone is never touched here.
            if (c == null) return;
            if (nombre.trim().isEmpty()) nombre = limite(c.optString("nombre", ""), 60);
            if (direccion.trim().isEmpty()) direccion = limite(c.optString("direccion", ""), 150);
            if (barrio.trim().isEmpty()) barrio = limite(c.optString("barrio", ""), 60);
        }

        /**
         * Agrega las lineas de un pedido guardado resolviendo cada producto
         * contra el menu cargado (los precios son los actuales). Lo que no
         * existe o no cabe se devuelve en noEncontrados para avisar.
         */
        public Armado repetir(Menu menu, JSONArray productos) {
            // Rebuilds lines from saved order JSON using current menu prices. Only name, quantity
            // and personalizacion are read from each entry.
            Armado a = new Armado();
            if (productos == null) return a;
            for (int i = 0; i < productos.length(); i++) {
                JSONObject it = productos.optJSONObject(i);
                if (it == null) continue;
                String nombre = it.optString("nombre", "").trim();
                // Skips entries starting with the same leading characters as NOTA_GENERAL, which
                // aJson writes as an extra line.
                if (nombre.startsWith("\uD83D\uDCDD")) continue; // nota general: campo del borrador
                Producto found = menu.con(nombre);
                // Quantities are capped at 99. A missing, zero or negative quantity sends the name
                // to noEncontrados, like an unknown product or a full draft.
                int cant = Math.min(MAX_CANTIDAD, it.optInt("cantidad", 0));
                if (found == null || cant < 1 || !agregar(found, cant, it.optString("personalizacion", "").trim())) {
                    // Entries without a name are dropped silently.
                    if (!nombre.isEmpty()) a.noEncontrados.add(nombre);
                    continue;
                }
                a.unidades += cant;
            }
            return a;
        }

        public boolean esDomicilio() { return "domicilio".equals(tipo); }

        /**
         * Adds one unit to the first line of that product whatever its options or note, or starts
         * a plain line. Returns false at 99 units or 60 lines.
         */
        public boolean sumar(Producto p) {
            Linea l = lineaDe(p);
            if (l != null) {
                if (l.cantidad >= MAX_CANTIDAD) return false;
                l.cantidad += 1; return true;
            }
            if (lineas.size() >= MAX_LINEAS) return false;
            lineas.add(new Linea(p, 1));
            return true;
        }

        /**
         * The first line with that product name, regardless of options.
         */
        public Linea lineaDe(Producto p) {
            for (Linea l : lineas) if (l.producto.nombre.equals(p.nombre)) return l;
            return null;
        }

        public int cantidadDe(Producto p) {
            int n = 0;
            for (Linea l : lineas) if (l.producto.nombre.equals(p.nombre)) n += l.cantidad;
            return n;
        }

        /** Quita UNA unidad: la ultima linea de ese producto. */
        public boolean quitarUno(Producto p) {
            int idx = -1;
            // Keeps the last matching index, so the newest line loses the unit; cambiar removes it
            // when it drops to 0.
            for (int i = 0; i < lineas.size(); i++) if (lineas.get(i).producto.nombre.equals(p.nombre)) idx = i;
            if (idx < 0) return false;
            cambiar(idx, -1);
            return true;
        }

        /**
         * Agrega las lineas de un pedido armado resolviendo cada producto
         * contra el menu cargado; lo que no existe o no cabe se devuelve en el
         * Armado. Los datos del cliente solo rellenan campos vacios; el pago y
         * el tipo de entrega se toman si son validos.
         */
        public Armado aplicar(Menu menu, JSONObject arm) {
            // Applies the parsed order. Lines resolve through menu.con, and the note comes from
            // each line's "nota" field.
            Armado out = new Armado();
            if (arm == null) return out;
            JSONArray lineas = arm.optJSONArray("lineas");
            if (lineas != null) {
                for (int i = 0; i < lineas.length(); i++) {
                    JSONObject l = lineas.optJSONObject(i);
                    if (l == null) continue;
                    String nombre = l.optString("nombre", "").trim();
                    Producto found = menu.con(nombre);
                    int cant = Math.min(MAX_CANTIDAD, l.optInt("cantidad", 0));
                    // Unknown names and quantities below 1 go to noEncontrados unless the name is
                    // empty.
                    if (found == null || cant < 1) {
                        if (!nombre.isEmpty()) out.noEncontrados.add(nombre);
                        continue;
                    }
                    // A line refused by agregar (because it is full or the draft has 60 lines) is
                    // also reported by name.
                    if (!agregar(found, cant, l.optString("nota", "").trim())) {
                        out.noEncontrados.add(nombre);
                        continue;
                    }
                    out.unidades += cant;
                }
            }
            // Appends the texts listed in the input as not found. They are added only while the
            // list holds fewer than 20 entries, including the names added above.
            textos(arm.optJSONArray("no_encontrado"), out.noEncontrados);
            JSONObject entrega = arm.optJSONObject("cliente");
            if (entrega != null) {
                if (nombre.trim().isEmpty()) nombre = limite(entrega.optString("nombre", ""), 60);
                // The phone keeps digits only, capped at 20, and like the other fields fills only
                // when blank.
                if (telefono.trim().isEmpty()) telefono = limite(entrega.optString("telefono", "").replaceAll("[^0-9]", ""), 20);
                if (direccion.trim().isEmpty()) direccion = limite(entrega.optString("direccion", ""), 150);
                if (barrio.trim().isEmpty()) barrio = limite(entrega.optString("barrio", ""), 60);
            }
            String medio = arm.optString("pago", "");
            // pago changes only when it matches a menu method after simple; otherwise the current
            // value stays.
            for (String p : menu.medios) if (simple(p).equals(simple(medio))) pago = p;
            String tipo = arm.optString("tipo", "");
            // Only the two known delivery types are accepted; anything else leaves tipo unchanged.
            if ("domicilio".equals(tipo) || "recoger".equals(tipo)) this.tipo = tipo;
            return out;
        }

        /**
         * Suma una linea sin opciones: una linea con el mismo producto Y la
         * misma nota suma unidades.
         */
        private boolean agregar(Producto p, int cantidad, String nota) {
            for (Linea l : lineas) {
                // Matches on name and exact note (not simplified, unlike llave); flavors and borde
                // of existing lines are not compared.
                if (!l.producto.nombre.equals(p.nombre) || !l.nota.equals(nota)) continue;
                // A line already at 99 refuses the merge. Otherwise the sum is clamped, so 90 + 20
                // gives 99 and returns true.
                if (l.cantidad >= MAX_CANTIDAD) return false;
                l.cantidad = Math.min(MAX_CANTIDAD, l.cantidad + cantidad);
                return true;
            }
            if (lineas.size() >= MAX_LINEAS) return false;
            Linea nueva = new Linea(p, cantidad);
            nueva.nota = limite(nota, 200);
            lineas.add(nueva);
            return true;
        }

        /**
         * Trims and cuts to 160 characters without removing repeats, and stops when the list holds
         * 20 entries.
         */
        private static void textos(JSONArray arr, List<String> out) {
            if (arr == null) return;
            for (int i = 0; i < arr.length() && out.size() < 20; i++) {
                String txt = arr.optString(i, "").trim();
                if (!txt.isEmpty()) out.add(limite(txt, 160));
            }
        }

        private static String limite(String v, int max) {
            // Null becomes "", and the value is trimmed before it is cut to max characters.
            String s = v == null ? "" : v.trim();
            return s.length() > max ? s.substring(0, max) : s;
        }

        public void cambiar(int idx, int delta) {
            // Out-of-range indexes are ignored.
            if (idx < 0 || idx >= lineas.size()) return;
            Linea l = lineas.get(idx);
            int next = l.cantidad + delta;
            // Reaching 0 or below removes the line, so quantity 1 with delta -1 deletes it.
            // Increases are clamped at 99.
            if (next <= 0) lineas.remove(idx);
            else l.cantidad = Math.min(next, MAX_CANTIDAD);
        }

        /**
         * Sum of line subtotals; the delivery fee is not part of it.
         */
        public long subtotal() { long t = 0; for (Linea l : lineas) t += l.subtotal(); return t; }

        public boolean vacio() {
            // Only lines and customer fields count; tipo, pago, canal and notaGeneral are ignored.
            return lineas.isEmpty() && nombre.trim().isEmpty() && telefono.trim().isEmpty()
                    && direccion.trim().isEmpty() && barrio.trim().isEmpty();
        }

        /** Deja el borrador como recien abierto para una llamada nueva. */
        public void limpiar() {
            tipo = "domicilio"; pago = "efectivo";
            nombre = ""; telefono = ""; direccion = ""; barrio = ""; notaGeneral = "";
            telefonoConsultado = "";
            lineas.clear();
        }

        /**
         * La primera razon por la que el pedido no se puede crear, o "" si esta
         * listo. El celular es obligatorio en domicilio y opcional en recoger.
         */
        public String falta() {
            // Checks run in order and the first failure wins.
            if (lineas.isEmpty()) return "Agrega al menos un producto.";
            // Celular: obligatorio en domicilio; si se escribe, debe tener
            // entre 7 y 15 numeros.
            String digits = telefono.replaceAll("[^0-9]", "");
            if (esDomicilio() && digits.isEmpty()) return "Escribe el celular del cliente.";
            if (!digits.isEmpty() && (digits.length() < 7 || digits.length() > 15))
                return "El celular no parece válido: debe tener entre 7 y 15 números.";
            // Delivery needs at least 4 characters of address after trimming.
            if (esDomicilio() && direccion.trim().length() < 4) return "Escribe la dirección de entrega.";
            if (canal.isEmpty()) return "Escoge por dónde llegó el pedido.";
            return "";
        }

        /**
         * JSON del pedido. La nota general va como una linea mas, con el
         * nombre NOTA_GENERAL. Ante un error devuelve un objeto vacio.
         */
        public JSONObject aJson(boolean guardar) {
            try {
                JSONObject root = new JSONObject();
                root.put("tipo", tipo);
                root.put("nombre", nombre.trim());
                // The phone is sent as digits only. Address and barrio are blanked for pickup even
                // when they are filled in.
                root.put("telefono", telefono.replaceAll("[^0-9]", ""));
                root.put("direccion", esDomicilio() ? direccion.trim() : "");
                root.put("barrio", esDomicilio() ? barrio.trim() : "");
                root.put("pago", pago);
                root.put("canal", canal);
                root.put("guardar", guardar);
                JSONArray arr = new JSONArray();
                for (Linea l : lineas) {
                    JSONObject o = new JSONObject()
                            .put("nombre", l.producto.nombre)
                            .put("precio", l.producto.precio)
                            .put("cantidad", l.cantidad)
                            .put("personalizacion", l.nota.trim());
                    // Flavors are sent only when the line is split, matching how agregarEleccion
                    // stores them.
                    if (l.sabores.size() >= 2) {
                        JSONArray s = new JSONArray();
                        for (Producto x : l.sabores) s.put(x.nombre);
                        o.put("sabores", s);
                    }
                    if (l.borde != null) o.put("borde", l.borde.nombre);
                    arr.put(o);
                }
                // The general note becomes an extra line with price 0, quantity 1, the
                // NOTA_GENERAL name and a 300-character cap; resumen and repetir skip it by that
                // name.
                if (!notaGeneral.trim().isEmpty()) {
                    arr.put(new JSONObject().put("nombre", NOTA_GENERAL).put("precio", 0)
                            .put("cantidad", 1).put("personalizacion", limite(notaGeneral, 300)));
                }
                root.put("productos", arr);
                return root;
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        /**
         * Resuelve cada linea contra el menu actual. Las lineas cuyo producto,
         * sabores y borde existen con el mismo nombre se conservan con el
         * precio nuevo; si falta algo, se descartan. Devuelve los nombres
         * descartados para el aviso.
         */
        public List<String> ajustarAlMenu(Menu menu) {
            List<String> fuera = new ArrayList<>();
            // Walks backwards so remove(i) does not shift lines that have not been visited yet.
            for (int i = lineas.size() - 1; i >= 0; i--) {
                Linea l = lineas.get(i);
                Producto next = menu.con(l.producto.nombre);
                Producto nextBorde = l.borde == null ? null : menu.con(l.borde.nombre);
                List<Producto> nextSabores = new ArrayList<>();
                for (Producto s : l.sabores) {
                    Producto x = menu.con(s.nombre);
                    if (x != null) nextSabores.add(x);
                }
                // A line is dropped if its product, its borde or any of its flavors no longer
                // resolves by name.
                boolean caida = next == null
                        || (l.borde != null && nextBorde == null)
                        || nextSabores.size() != l.sabores.size();
                if (caida) {
                    // Inserting at the front restores draft order despite the reverse walk.
                    fuera.add(0, l.producto.nombre);
                    lineas.remove(i);
                    continue;
                }
                // Rebinding to the new instances makes precioUnidad use the reloaded prices.
                l.producto = next;
                l.borde = nextBorde;
                l.sabores.clear();
                l.sabores.addAll(nextSabores);
            }
            // The payment method is also rematched, in case the menu's list changed.
            ajustarPago(menu);
            return fuera;
        }
    }
}
