// Stand-in for the restaurant's server (the n8n webhook): the restaurant's state in memory and the answer to each path.
package co.rendaria.servidor;

import static co.rendaria.servidor.Servidor.obj;
import static co.rendaria.servidor.Servidor.poner;
import static co.rendaria.servidor.Servidor.txt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

import co.rendaria.servidor.Servidor.Rechazo;

/**
 * Celulares vinculados, invitaciones, pedidos, mensajes de clientes y clientes conocidos. Un solo
 * candado: cada método público entra sincronizado sobre este objeto.
 */
final class Local {

    static final long DIA_MS = 24L * 3_600_000L;
    static final List<String> ETAPAS = Arrays.asList("nuevo", "preparando", "listo", "despachado", "entregado");
    static final List<String> EN_CURSO = Arrays.asList("nuevo", "preparando", "listo", "despachado");
    static final List<String> CANALES = Arrays.asList("whatsapp", "llamada", "local");
    static final int MAX_LINEAS = 60;
    static final String PREGUNTA_TIPO = "¿Es para domicilio o para recoger?";

    static final class Celular {
        final int id; final String clave, rol, nombre, idApp;
        String token = "", version = "";
        long vistoMs;
        Celular(int id, String clave, String rol, String nombre, String idApp, long ahora) {
            this.id = id; this.clave = clave; this.rol = rol; this.nombre = nombre; this.idApp = idApp; this.vistoMs = ahora;
        }
    }

    static final class Invitacion {
        final String codigo, rol, nombre; final long venceMs;
        Invitacion(String codigo, String rol, String nombre, long venceMs) {
            this.codigo = codigo; this.rol = rol; this.nombre = nombre; this.venceMs = venceMs;
        }
    }

    static final class Pedido {
        final int id, numero;
        final String canal, tipoEntrega, mesa, nombre, telefono, direccion, barrio, formaPago;
        final long creadoMs;
        final List<Carta.Linea> lineas = new ArrayList<>();
        long envio;
        String etapa = "nuevo";
        long entregadoMs, canceladoMs;
        int entregoCelular;   // el celular que lo pasó a entregado
        Pedido(int id, int numero, String canal, String tipoEntrega, String mesa, String nombre, String telefono,
               String direccion, String barrio, String formaPago, long creadoMs) {
            this.id = id; this.numero = numero; this.canal = canal; this.tipoEntrega = tipoEntrega; this.mesa = mesa;
            this.nombre = nombre; this.telefono = telefono; this.direccion = direccion; this.barrio = barrio;
            this.formaPago = formaPago; this.creadoMs = creadoMs;
        }
        boolean cancelado() { return canceladoMs > 0; }
        boolean esDomicilio() { return "domicilio".equals(tipoEntrega); }
    }

    static final class Aviso {
        final int id; final String tipo, texto, telefono; final long creadoMs;
        Aviso(int id, String tipo, String texto, String telefono, long creadoMs) {
            this.id = id; this.tipo = tipo; this.texto = texto; this.telefono = telefono; this.creadoMs = creadoMs;
        }
    }

    static final class Cliente {
        String nombre = "", telefono = "", direccion = "", barrio = "";
        List<Carta.Linea> ultimo = new ArrayList<>();
    }

    final String codigoDueno;
    private Carta carta;
    private final Jornada jornada = new Jornada();
    private final Map<String, Celular> celulares = new LinkedHashMap<>();        // por clave
    private final Map<String, Invitacion> invitaciones = new LinkedHashMap<>();  // por código
    private final Map<Integer, Pedido> pedidos = new LinkedHashMap<>();          // por id
    private final List<Aviso> avisos = new ArrayList<>();
    private final Map<String, Cliente> clientes = new HashMap<>();               // por llave del celular
    private final Map<Integer, String> dictados = new HashMap<>();               // texto a medias por celular
    private int sigCelular = 1, sigPedido = 101, sigNumero = 1, sigAviso = 1;
    private long desfaseMs = 0;

    Local(Carta carta, String codigoDueno) {
        this.carta = carta;
        this.codigoDueno = codigoDueno;
    }

    private long ahora() { return System.currentTimeMillis() + desfaseMs; }

    private long haceS(long ms) { return Math.max(0, (ahora() - ms) / 1000); }

    synchronized Carta carta() { return carta; }
    synchronized void adelantar(long ms) { desfaseMs += ms; }
    synchronized void cambiarPrecio(String nombre, long precio) { carta = carta.conPrecio(nombre, precio); }

    synchronized int idDe(int numero) {
        Pedido p = porNumero(numero);
        return p == null ? 0 : p.id;
    }

    synchronized String etapaDe(int numero) {
        Pedido p = porNumero(numero);
        return p == null ? "" : p.cancelado() ? "cancelado" : p.etapa;
    }

    private Pedido porNumero(int numero) {
        for (Pedido p : pedidos.values()) if (p.numero == numero) return p;
        return null;
    }

    /* ---------- rutas ---------- */

    /** La respuesta a una ruta, o null si la ruta no existe. Los rechazos salen como Rechazo. */
    synchronized JSONObject responder(String ruta, JSONObject c) {
        switch (ruta) {
            case "/activar": return activar(c);
            case "/whatsapp/pedido": return obj("ok", true, "numero", pedidoDeWhatsApp(c));
            case "/whatsapp/agregar": {
                agregarAlPedido(c.optInt("numero", 0), c.optJSONArray("productos"));
                return obj("ok", true, "numero", c.optInt("numero", 0));
            }
            case "/whatsapp/quitar": {
                quitarDelPedido(c.optInt("numero", 0), txt(c, "nombre"));
                return obj("ok", true, "numero", c.optInt("numero", 0));
            }
            case "/whatsapp/aviso":
                return obj("ok", true, "id", avisoDeCliente(txt(c, "tipo"), txt(c, "texto"), txt(c, "telefono")));
            case "/sync": case "/etapa": case "/cancelar": case "/cliente": case "/menu":
            case "/pedido": case "/interpretar": case "/accion":
                break;
            default: return null;
        }
        Celular yo = celulares.get(txt(c, "clave"));
        if (yo == null) throw new Rechazo("no_autorizado");
        yo.vistoMs = ahora();
        switch (ruta) {
            case "/sync": return sync(yo, c);
            case "/etapa": return etapa(yo, c);
            case "/accion": return accion(yo, c);
            default: break;
        }
        if (!"dueno".equals(yo.rol)) throw new Rechazo("no_permitido");
        switch (ruta) {
            case "/cancelar": return cancelar(c);
            case "/cliente": return cliente(c);
            case "/menu": return poner(carta.comoJson(), "ok", true);
            case "/pedido": return pedido(c);
            default: return interpretar(yo, c);
        }
    }

    private JSONObject activar(JSONObject c) {
        String codigo = txt(c, "codigo");
        String rol, nombre = "";
        if (!codigo.isEmpty() && codigo.equals(codigoDueno)) rol = "dueno";
        else {
            Invitacion inv = invitaciones.get(codigo);
            if (inv == null) throw new Rechazo("codigo_invalido");
            if (ahora() >= inv.venceMs) throw new Rechazo("codigo_vencido");
            invitaciones.remove(codigo);
            rol = inv.rol;
            nombre = inv.nombre;
        }
        Celular cel = new Celular(sigCelular++, Servidor.claveNueva(), rol, nombre, txt(c, "id_app"), ahora());
        cel.token = txt(c, "token");
        cel.version = txt(c, "version");
        celulares.put(cel.clave, cel);
        return obj("ok", true, "clave", cel.clave, "rol", rol, "restaurante", carta.restaurante);
    }

    private JSONObject sync(Celular yo, JSONObject c) {
        if (!txt(c, "token").isEmpty()) yo.token = txt(c, "token");
        if (!txt(c, "version").isEmpty()) yo.version = txt(c, "version");
        long ahora = ahora();
        JSONArray enCurso = new JSONArray(), recientes = new JSONArray(), cancelados = new JSONArray(),
                canceladosLista = new JSONArray(), avisosJson = new JSONArray();
        // Recientes y cancelados, los más nuevos primero; los en curso, del más viejo al más nuevo.
        List<Pedido> todos = new ArrayList<>(pedidos.values());
        Collections.reverse(todos);
        for (Pedido p : todos) {
            if (p.cancelado()) {
                if (ahora - p.canceladoMs < DIA_MS) {
                    cancelados.put(obj("id", p.id, "numero", p.numero));
                    if ("dueno".equals(yo.rol)) canceladosLista.put(pedidoJson(p));
                }
            } else if ("entregado".equals(p.etapa)) {
                if (ahora - p.entregadoMs < DIA_MS && (!"domiciliario".equals(yo.rol) || p.entregoCelular == yo.id))
                    recientes.put(pedidoJson(p));
            }
        }
        for (Pedido p : pedidos.values()) if (!p.cancelado() && ve(yo.rol, p)) enCurso.put(pedidoJson(p));
        if ("dueno".equals(yo.rol))
            for (Aviso a : avisos)
                avisosJson.put(obj("id", a.id, "tipo", a.tipo, "texto", a.texto, "telefono", a.telefono, "hace_s", haceS(a.creadoMs)));
        return obj("ok", true, "rol", yo.rol, "restaurante", carta.restaurante, "pedidos", enCurso,
                "recientes", recientes, "cancelados", cancelados, "cancelados_lista", canceladosLista,
                "avisos", avisosJson, "bot", jornada.bot(ahora), "horario", jornada.horarioJson());
    }

    /** Qué pedidos en curso ve cada rol. */
    private static boolean ve(String rol, Pedido p) {
        if ("cocina".equals(rol)) return "nuevo".equals(p.etapa) || "preparando".equals(p.etapa);
        if ("domiciliario".equals(rol))
            return p.esDomicilio() && "despachado".equals(p.etapa);
        return EN_CURSO.contains(p.etapa);
    }

    private JSONObject etapa(Celular yo, JSONObject c) {
        String etapa = txt(c, "etapa");
        if (!ETAPAS.contains(etapa)) throw new Rechazo("etapa_invalida");
        Pedido p;
        try {
            p = pedidos.get(Integer.parseInt(txt(c, "pedido")));
        } catch (NumberFormatException e) {
            p = null;
        }
        if (p == null || p.cancelado()) throw new Rechazo("pedido_no_existe");
        if ("despachado".equals(etapa) && !p.esDomicilio()) throw new Rechazo("etapa_invalida");
        boolean puede;
        if ("dueno".equals(yo.rol)) puede = true;
        else if ("cocina".equals(yo.rol))
            puede = ("preparando".equals(etapa) || "listo".equals(etapa))
                    && ("nuevo".equals(p.etapa) || "preparando".equals(p.etapa));
        else puede = "domiciliario".equals(yo.rol) && "entregado".equals(etapa) && "despachado".equals(p.etapa);
        if (!puede) throw new Rechazo("no_permitido");
        if (!etapa.equals(p.etapa)) {
            p.etapa = etapa;
            p.entregadoMs = "entregado".equals(etapa) ? ahora() : 0;
            p.entregoCelular = "entregado".equals(etapa) ? yo.id : 0;
        }
        return obj("ok", true, "pedido", p.id, "etapa", p.etapa);
    }

    private JSONObject cancelar(JSONObject c) {
        Pedido p;
        try {
            p = porNumero(Integer.parseInt(txt(c, "numero")));
        } catch (NumberFormatException e) {
            p = null;
        }
        if (p == null || p.cancelado() || !EN_CURSO.contains(p.etapa)) throw new Rechazo("pedido_no_existe");
        p.canceladoMs = ahora();
        dejarDeSerUltimo(p);
        return obj("ok", true, "numero", p.numero);
    }

    /* ---------- clientes ---------- */

    /** Las últimas 10 cifras: "573001234567" y "300 123 4567" son el mismo cliente. */
    private static String llave(String telefono) {
        String d = telefono == null ? "" : telefono.replaceAll("[^0-9]", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    private void recordarCliente(Pedido p) {
        String k = llave(p.telefono);
        if (k.length() < 7) return;
        Cliente cl = clientes.computeIfAbsent(k, x -> new Cliente());
        cl.telefono = p.telefono.replaceAll("[^0-9]", "");
        if (!p.nombre.isEmpty()) cl.nombre = p.nombre;
        if (!p.direccion.isEmpty()) cl.direccion = p.direccion;
        if (!p.barrio.isEmpty()) cl.barrio = p.barrio;
        cl.ultimo = new ArrayList<>(p.lineas);
    }

    /** Un pedido cancelado deja de ser "el último" del cliente: vuelve el anterior que siga en pie. */
    private void dejarDeSerUltimo(Pedido cancelado) {
        Cliente cl = clientes.get(llave(cancelado.telefono));
        if (cl == null) return;
        Pedido antes = null;
        for (Pedido p : pedidos.values())
            if (!p.cancelado() && llave(p.telefono).equals(llave(cancelado.telefono))) antes = p;
        cl.ultimo = antes == null ? new ArrayList<>() : new ArrayList<>(antes.lineas);
    }

    private JSONObject cliente(JSONObject c) {
        String k = llave(txt(c, "telefono"));
        Cliente cl = k.length() < 7 ? null : clientes.get(k);
        JSONArray ultimo = new JSONArray();
        if (cl == null)
            return obj("ok", true, "conocido", false, "cliente",
                    obj("nombre", "", "telefono", txt(c, "telefono").replaceAll("[^0-9]", ""), "direccion", "", "barrio", ""),
                    "ultimo", ultimo);
        for (Carta.Linea l : cl.ultimo)
            if (!Carta.NOTA_GENERAL.equals(l.nombre))
                ultimo.put(obj("nombre", l.nombre, "cantidad", l.cantidad, "personalizacion", l.personalizacion));
        return obj("ok", true, "conocido", true, "cliente",
                obj("nombre", cl.nombre, "telefono", cl.telefono, "direccion", cl.direccion, "barrio", cl.barrio),
                "ultimo", ultimo);
    }

    /* ---------- pedidos ---------- */

    private List<Carta.Linea> lineas(JSONArray productos, boolean revisarPrecio) {
        List<Carta.Linea> out = new ArrayList<>();
        int deProducto = 0;
        for (int i = 0; productos != null && i < productos.length(); i++) {
            JSONObject o = productos.optJSONObject(i);
            if (o == null) throw new Rechazo("datos_invalidos");
            Carta.Linea l = carta.resolver(o, revisarPrecio);
            if (!Carta.NOTA_GENERAL.equals(l.nombre)) deProducto++;
            out.add(l);
        }
        if (deProducto == 0) throw new Rechazo("pedido_vacio");
        if (deProducto > MAX_LINEAS) throw new Rechazo("pedido_demasiado_grande");
        return out;
    }

    private Pedido crear(String canal, String tipo, String mesa, String nombre, String telefono, String direccion,
                         String barrio, String pago, List<Carta.Linea> lineas, long envio) {
        Pedido p = new Pedido(sigPedido++, sigNumero++, canal, tipo, mesa, Carta.recortar(nombre, 60), telefono,
                Carta.recortar(direccion, 150), Carta.recortar(barrio, 60), Carta.recortar(pago, 40), ahora());
        p.lineas.addAll(lineas);
        p.envio = envio;
        pedidos.put(p.id, p);
        recordarCliente(p);
        return p;
    }

    private JSONObject pedido(JSONObject c) {
        String tipo = txt(c, "tipo");
        if (!"domicilio".equals(tipo) && !"recoger".equals(tipo)) throw new Rechazo("tipo_invalido");
        List<Carta.Linea> ls = lineas(c.optJSONArray("productos"), true);
        String canal = txt(c, "canal");
        if (!CANALES.contains(canal)) throw new Rechazo("canal_invalido");
        String telefono = txt(c, "telefono").replaceAll("[^0-9]", "");
        boolean domicilio = "domicilio".equals(tipo);
        if (domicilio && telefono.isEmpty()) throw new Rechazo("falta_telefono");
        if (!telefono.isEmpty() && (telefono.length() < 7 || telefono.length() > 15)) throw new Rechazo("telefono_invalido");
        String direccion = domicilio ? txt(c, "direccion") : "", barrio = domicilio ? txt(c, "barrio") : "";
        if (domicilio && direccion.length() < 4) throw new Rechazo("falta_direccion");
        long envio = domicilio ? carta.domicilioPara(barrio) : 0;
        if (!c.optBoolean("guardar", false)) {
            JSONArray ps = new JSONArray();
            long subtotal = 0;
            for (Carta.Linea l : ls) { ps.put(Carta.lineaJson(l, true)); subtotal += l.subtotal(); }
            return obj("ok", true, "productos", ps, "subtotal", subtotal, "domicilio", envio,
                    "total", subtotal + envio, "tipo_entrega", tipo);
        }
        Pedido p = crear(canal, tipo, "", txt(c, "nombre"), telefono, direccion, barrio, txt(c, "pago"), ls, envio);
        return obj("ok", true, "numero", p.numero, "id", p.id);
    }

    synchronized int pedidoDeWhatsApp(JSONObject c) {
        String tipo = txt(c, "tipo_entrega").toLowerCase();
        if (!"domicilio".equals(tipo) && !"recoger".equals(tipo) && !"mesa".equals(tipo)) throw new Rechazo("tipo_invalido");
        List<Carta.Linea> ls = lineas(c.optJSONArray("productos"), false);
        String barrio = txt(c, "barrio");
        long envio = "domicilio".equals(tipo) ? carta.domicilioPara(barrio) : 0;
        Pedido p = crear("whatsapp", tipo, txt(c, "numero_mesa"), txt(c, "nombre_cliente"), txt(c, "telefono"),
                txt(c, "direccion"), barrio, txt(c, "forma_pago"), ls, envio);
        return p.numero;
    }

    private Pedido enCurso(int numero) {
        Pedido p = porNumero(numero);
        if (p == null || p.cancelado() || !EN_CURSO.contains(p.etapa)) throw new Rechazo("pedido_no_existe");
        return p;
    }

    synchronized void agregarAlPedido(int numero, JSONArray productos) {
        Pedido p = enCurso(numero);
        for (Carta.Linea l : lineas(productos, false)) {
            Carta.Linea igual = null;
            for (Carta.Linea x : p.lineas)
                if (x.nombre.equals(l.nombre) && x.personalizacion.equals(l.personalizacion) && x.precio == l.precio) igual = x;
            if (igual == null) p.lineas.add(l);
            else if (!Carta.NOTA_GENERAL.equals(l.nombre)) igual.cantidad = Math.min(Carta.MAX_CANTIDAD, igual.cantidad + l.cantidad);
        }
        recordarCliente(p);
    }

    synchronized void quitarDelPedido(int numero, String nombre) {
        Pedido p = enCurso(numero);
        if (!p.lineas.removeIf(l -> Carta.simple(l.nombre).equals(Carta.simple(nombre)))) throw new Rechazo("producto_invalido", nombre);
        recordarCliente(p);
    }

    synchronized int avisoDeCliente(String tipo, String texto, String telefono) {
        String t = tipo == null ? "" : tipo.trim();
        if (!t.isEmpty() && !"comprobante".equals(t) && !"pregunta_pedido".equals(t)) throw new Rechazo("tipo_invalido");
        if (texto == null || texto.trim().isEmpty()) throw new Rechazo("datos_invalidos");
        Aviso a = new Aviso(sigAviso++, t, Carta.recortar(texto, 1000), telefono == null ? "" : telefono.trim(), ahora());
        avisos.add(a);
        return a.id;
    }

    /** Huella: un resumen corto de las líneas; cambia cuando cambian. */
    private static String huella(Pedido p) {
        CRC32 crc = new CRC32();
        for (Carta.Linea l : p.lineas)
            crc.update((l.nombre + "|" + l.cantidad + "|" + l.personalizacion + "|" + l.precio + "\n")
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return String.format("%08x", crc.getValue());
    }

    private JSONObject pedidoJson(Pedido p) {
        JSONArray ps = new JSONArray();
        long total = p.envio;
        for (Carta.Linea l : p.lineas) { ps.put(Carta.lineaJson(l, false)); total += l.subtotal(); }
        JSONArray tickets = new JSONArray().put("cocina");
        if (p.esDomicilio()) tickets.put("entrega");
        else if ("recoger".equals(p.tipoEntrega)) tickets.put("recoge");
        return obj("id", p.id, "numero", p.numero, "canal", p.canal, "tipo_entrega", p.tipoEntrega,
                "numero_mesa", p.mesa, "etapa", p.cancelado() ? "cancelado" : p.etapa, "huella", huella(p),
                "hace_s", haceS(p.creadoMs), "nombre_cliente", p.nombre, "telefono", p.telefono,
                "direccion", p.direccion, "barrio", p.barrio, "forma_pago", p.formaPago,
                "cobro", Carta.cobro(p.formaPago), "total", total, "productos", ps, "tickets", tickets);
    }

    /* ---------- interpretar ---------- */

    private JSONObject interpretar(Celular yo, JSONObject c) {
        if (!carta.dictado) throw new Rechazo("dictado_apagado");
        String texto = txt(c, "texto");
        if (texto.isEmpty() || texto.length() > 1000) throw new Rechazo("no_entendi");
        boolean nuevo = c.optBoolean("nuevo", true);
        String antes = nuevo ? null : dictados.get(yo.id);
        String junto = antes == null ? texto : antes + ", " + texto;
        dictados.remove(yo.id);
        Dictado.Lectura r = Dictado.leer(carta, junto);
        boolean completo = r.productos == 0 || !r.tipo.isEmpty();
        if (!completo) dictados.put(yo.id, junto);
        return obj("ok", true, "completo", completo, "mensaje", completo ? "" : PREGUNTA_TIPO,
                "lineas", r.lineas, "no_encontrado", r.noEncontrado, "cliente", r.cliente(),
                "pago", r.pago, "tipo", r.tipo);
    }

    /* ---------- acciones del dueño ---------- */

    private JSONObject accion(Celular yo, JSONObject c) {
        if (!"dueno".equals(yo.rol)) throw new Rechazo("no_permitido");
        String accion = txt(c, "accion"), a = txt(c, "a"), b = txt(c, "b");
        long ahora = ahora();
        JSONObject r = obj("ok", true, "accion", accion);
        switch (accion) {
            case "atender": {
                Aviso hallado = null;
                for (Aviso x : avisos) if (String.valueOf(x.id).equals(a)) hallado = x;
                if (hallado == null) throw new Rechazo("aviso_no_existe");
                avisos.remove(hallado);
                break;
            }
            case "bot_apagar": jornada.apagar(ahora); break;
            case "bot_encender": jornada.encender(ahora); break;
            case "horario_guardar": jornada.guardar(a, ahora); break;
            case "equipo": equipo(r); break;
            case "equipo_invitar": {
                if (!"cocina".equals(a) && !"domiciliario".equals(a)) throw new Rechazo("rol_invalido");
                String codigo;
                do codigo = Servidor.seisDigitos();
                while (codigo.equals(codigoDueno) || invitaciones.containsKey(codigo));
                invitaciones.put(codigo, new Invitacion(codigo, a, Carta.recortar(b, 40), ahora + DIA_MS));
                poner(r, "codigo", codigo);
                equipo(r);
                break;
            }
            case "equipo_quitar": {
                Celular quitar = null;
                for (Celular x : celulares.values())
                    if (!"dueno".equals(x.rol) && String.valueOf(x.id).equals(a)) quitar = x;
                if (quitar == null) throw new Rechazo("celular_no_existe");
                celulares.remove(quitar.clave);
                dictados.remove(quitar.id);
                equipo(r);
                break;
            }
            default: throw new Rechazo("accion_invalida");
        }
        poner(r, "bot", jornada.bot(ahora));
        return poner(r, "horario", jornada.horarioJson());
    }

    private void equipo(JSONObject r) {
        long ahora = ahora();
        JSONArray equipo = new JSONArray(), pendientes = new JSONArray();
        for (Celular x : celulares.values())
            if (!"dueno".equals(x.rol))
                equipo.put(obj("id", x.id, "rol", x.rol, "nombre", x.nombre, "hace_s", haceS(x.vistoMs)));
        for (Invitacion inv : invitaciones.values()) {
            if (ahora >= inv.venceMs) continue;
            pendientes.put(obj("codigo", inv.codigo, "rol", inv.rol, "nombre", inv.nombre,
                    "vence_s", Math.max(0, (inv.venceMs - ahora) / 1000)));
        }
        poner(r, "equipo", equipo);
        poner(r, "pendientes", pendientes);
    }
}
