// Stand-in for the restaurant's server (the n8n webhook): the HTTP front door, the public API for tests and main.
package co.rendaria.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servidor local que responde como el webhook del restaurante. Todo vive en memoria y se
 * calcula del estado y de cada petición. Cada petición es POST con JSON; cada respuesta es 200
 * con {"ok": true|false, "motivo": ...}.
 */
public final class Servidor {

    /** Un rechazo con su código ("motivo") y, si aplica, el producto ("detalle") o el día. */
    public static final class Rechazo extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;
        public final String motivo;
        public final String detalle;
        public final int dia;
        public Rechazo(String motivo) { this(motivo, "", -1); }
        public Rechazo(String motivo, String detalle) { this(motivo, detalle, -1); }
        public Rechazo(String motivo, String detalle, int dia) {
            super(motivo + (detalle == null || detalle.isEmpty() ? "" : ": " + detalle));
            this.motivo = motivo; this.detalle = detalle == null ? "" : detalle; this.dia = dia;
        }
    }

    private static final int TOPE_CUERPO = 1 << 20;
    private static final SecureRandom AZAR = new SecureRandom();

    private int puertoPedido;
    private final Local local;
    private HttpServer http;
    private ExecutorService hilos;

    public Servidor(int puerto, Path menu, String codigoDueno) {
        this.puertoPedido = puerto;
        String codigo = codigoDueno == null || codigoDueno.trim().isEmpty() ? seisDigitos() : codigoDueno.trim();
        this.local = new Local(Carta.leer(menu), codigo);
    }

    /* ---------- arranque ---------- */

    public synchronized void iniciar() {
        if (http != null) return;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", puertoPedido), 0);
            puertoPedido = http.getAddress().getPort();   // started again after parar, it keeps its address
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo abrir el puerto " + puertoPedido, e);
        }
        hilos = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "servidor-rendaria");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(hilos);
        http.createContext("/", this::atender);
        http.start();
    }

    public synchronized void parar() {
        if (http == null) return;
        http.stop(0);
        hilos.shutdownNow();
        http = null;
        hilos = null;
    }

    public synchronized int puerto() {
        return http == null ? puertoPedido : http.getAddress().getPort();
    }

    public String base() { return "http://127.0.0.1:" + puerto(); }

    public String codigoDueno() { return local.codigoDueno; }

    public String restaurante() { return local.carta().restaurante; }

    /* ---------- el lado de WhatsApp (y ayudas para pruebas) ---------- */

    /** Un pedido de un cliente por WhatsApp; devuelve su número. Lanza Rechazo si no sirve. */
    public int pedidoDeWhatsApp(JSONObject p) { return local.pedidoDeWhatsApp(p); }

    /** El cliente agrega productos a un pedido en curso (cambia su huella). */
    public void agregarAlPedido(int numero, JSONArray productos) { local.agregarAlPedido(numero, productos); }

    /** El cliente quita un producto de un pedido en curso (cambia su huella). */
    public void quitarDelPedido(int numero, String nombre) { local.quitarDelPedido(numero, nombre); }

    /** Un mensaje del cliente para el dueño; devuelve su id. */
    public int avisoDeCliente(String tipo, String texto, String telefono) {
        return local.avisoDeCliente(tipo, texto, telefono);
    }

    /** Cambia el precio de un producto del menú (como si el dueño editara la carta). */
    public void cambiarPrecio(String nombre, long precio) { local.cambiarPrecio(nombre, precio); }

    /** Adelanta el reloj del servidor (vencimientos, "hace_s", 24 h, horario del bot). */
    public void adelantar(long ms) { local.adelantar(ms); }

    /** El id interno del pedido con ese número, o 0 si no existe. */
    public int idDe(int numero) { return local.idDe(numero); }

    /** La etapa del pedido con ese número ("cancelado" si se canceló), o "" si no existe. */
    public String etapaDe(int numero) { return local.etapaDe(numero); }

    /* ---------- HTTP ---------- */

    private void atender(HttpExchange x) throws IOException {
        JSONObject respuesta;
        int codigo = 200;
        try {
            String ruta = x.getRequestURI().getPath();
            if (ruta.length() > 1 && ruta.endsWith("/")) ruta = ruta.substring(0, ruta.length() - 1);
            if (!"POST".equalsIgnoreCase(x.getRequestMethod())) {
                codigo = 405;
                respuesta = rechazo(new Rechazo("metodo_invalido"));
            } else {
                JSONObject cuerpo;
                try {
                    String texto = leer(x.getRequestBody());
                    cuerpo = texto.trim().isEmpty() ? new JSONObject() : new JSONObject(texto);
                } catch (Exception e) {
                    cuerpo = null;
                }
                if (cuerpo == null) respuesta = rechazo(new Rechazo("datos_invalidos"));
                else {
                    try {
                        respuesta = local.responder(ruta, cuerpo);
                        if (respuesta == null) { codigo = 404; respuesta = rechazo(new Rechazo("ruta_desconocida")); }
                    } catch (Rechazo r) {
                        respuesta = rechazo(r);
                    }
                }
            }
        } catch (RuntimeException e) {
            codigo = 500;
            respuesta = obj("ok", false, "motivo", "error", "detalle", String.valueOf(e));
        }
        byte[] bytes = respuesta.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(codigo, bytes.length);
        try (OutputStream os = x.getResponseBody()) { os.write(bytes); }
    }

    private static JSONObject rechazo(Rechazo r) {
        JSONObject o = obj("ok", false, "motivo", r.motivo);
        if (!r.detalle.isEmpty()) poner(o, "detalle", r.detalle);
        if (r.dia >= 0) poner(o, "dia", r.dia);
        return o;
    }

    private static String leer(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bo.write(buf, 0, n);
            if (bo.size() > TOPE_CUERPO) throw new IOException("cuerpo demasiado grande");
        }
        return bo.toString(StandardCharsets.UTF_8);
    }

    /* ---------- utilidades JSON (el org.json de Android lanza JSONException) ---------- */

    /** Objeto con pares clave, valor. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) poner(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject poner(JSONObject o, String k, Object v) {
        try {
            o.put(k, v == null ? JSONObject.NULL : v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONObject copia(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Texto recortado; ausente o null da "". */
    static String txt(JSONObject o, String k) {
        if (o == null || !o.has(k) || o.isNull(k)) return "";
        return o.optString(k, "").trim();
    }

    static String seisDigitos() {
        return String.valueOf(100000 + AZAR.nextInt(900000));
    }

    static String claveNueva() {
        byte[] b = new byte[16];
        AZAR.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    /* ---------- main ---------- */

    /** args: puerto [menu.json] [codigoDueno] */
    public static void main(String[] args) throws Exception {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path menu;
        if (args.length > 1) menu = Paths.get(args[1]);
        else {
            menu = Paths.get("stubs", "menu.json");
            if (!Files.exists(menu)) menu = Paths.get("menu.json");
        }
        String codigo = args.length > 2 ? args[2] : null;
        Servidor s = new Servidor(puerto, menu, codigo);
        s.iniciar();
        System.out.println("Servidor de " + s.restaurante() + " en " + s.base());
        System.out.println("Código del dueño: " + s.codigoDueno());
        Runtime.getRuntime().addShutdownHook(new Thread(s::parar));
        Thread.currentThread().join();
    }
}
