package co.rendaria.food;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Hablar con el n8n. Todo va en un hilo de fondo; el resultado vuelve al hilo de la UI.
 * Se distinguen tres casos: respondió y dijo que no (motivo del servidor), respondió con
 * error de HTTP (motivo "servidor") y no respondió (motivo "sin_red").
 */
public final class Enlace {

    /** The server's address; the system property enlace.base points it elsewhere (the stand-in in stubs/). */
    static final String BASE = System.getProperty("enlace.base", "https://n8n.comida.example/webhook/food-app");
    /**
     * 1048576 bytes (1 MiB): larger response bodies are rejected in leer.
     */
    private static final int TOPE_RESPUESTA = 1048576;

    private Enlace() {}

    /**
     * One thread: requests run one at a time in submission order. traerLista calls made inside a
     * task run on this same thread.
     */
    private static final ExecutorService HILO = Executors.newSingleThreadExecutor();
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * Keeps the CPU awake while tasks are pending. Each entra renews the 60 s cap.
     */
    private static final Despierto DESPIERTO = new Despierto("enlace", 60_000);
    private static int enFila = 0;
    /**
     * Every entra must be matched by exactly one sale. ejecutar guarantees that on every path.
     */
    private static synchronized void entra(Context app) { enFila++; DESPIERTO.tomar(app); }
    private static synchronized void sale() {
        // Clamped at 0 so an extra sale cannot push the count negative.
        if (--enFila <= 0) { enFila = 0; DESPIERTO.soltar(); }
    }

    public interface AlTerminar { void listo(boolean ok, String motivo); }
    public interface AlTerminarConDatos { void listo(boolean ok, String motivo, JSONObject datos); }

    /* ---------- puertas ---------- */

    public static void activar(final Context context, final String codigo, final AlTerminar fin) {
        final Context app = context.getApplicationContext();
        entra(app);
        ejecutar(app, new Runnable() { public void run() {
            boolean ok = false; String motivo = "error";
            try {
                JSONObject enviado = new JSONObject();
                enviado.put("codigo", codigo == null ? "" : codigo.trim());
                enviado.put("id_app", Ajustes.idApp(app));
                enviado.put("version", Ajustes.versionInstalada(app));
                enviado.put("token", Ajustes.tokenFcm(app));
                JSONObject r = post("/activar", enviado);
                // post returns null both when there is no answer and for a non-200 status.
                if (r == null) { motivo = "sin_red"; }
                else if (r.optBoolean("ok", false) && !r.optString("clave", "").isEmpty()) {
                    Ajustes.activar(app, r.optString("clave"), r.optString("rol", "dueno"), r.optString("restaurante", ""));
                    // The token already went with the activation, so it is marked as sent.
                    Ajustes.tokenEnviado(app, Ajustes.tokenFcm(app));   // ya salió junto con la activación
                    // State from a previous link no longer applies.
                    Central.olvidarTodo(app);
                    ok = true;
                    Diario.anotar(app, "Celular activado como " + Etapas.nombreRol(Ajustes.rol(app)));
                    motivo = "";
                } else {
                    motivo = r.optString("motivo", "error");
                }
            } catch (Exception ignored) {}
            avisar(fin, ok, motivo);   // 1) el usuario primero
            // Called from the worker thread, this queues a new task that runs after this one ends.
            if (ok) sincronizar(app, "activación", null);   // 2) después la base
        }});
    }

    /** Hay una sincronización en la cola que todavía no empezó. */
    private static volatile boolean syncEnFila = false;

    /**
     * Pide la lista completa al servidor. Si ya hay una sincronización esperando en la cola,
     * esta no se agrega.
     *
     * @param fin si no es null, se termina al acabar la sincronización, o enseguida si no se hace.
     */
    public static void sincronizar(final Context context, final String porque, final BroadcastReceiver.PendingResult fin) {
        final Context app = context.getApplicationContext();
        // Without activation, the broadcast is finished at once and nothing is requested.
        if (!Ajustes.activado(app)) { if (fin != null) fin.finish(); return; }   // desvinculado: no pedir
        // At most one sync waits in the queue. A later request is dropped because the waiting one
        // will fetch the newest list anyway.
        if (syncEnFila) { if (fin != null) fin.finish(); return; }      // ya hay una en la cola: esa basta
        syncEnFila = true;
        entra(app);
        ejecutar(app, new Runnable() { public void run() {
            // Cleared when the fetch starts, not when it ends, so a request arriving during this
            // fetch queues a new one.
            syncEnFila = false;
            // finish runs in finally, so the broadcast ends even if traerLista throws.
            try { traerLista(app, porque); }
            finally { if (fin != null) fin.finish(); }   // el broadcast se da por terminado
        }});
    }

    private static void traerLista(Context app, String porque) {
        long t0 = System.currentTimeMillis();
        try {
            // El token pendiente viaja con el sync; solo se da por enviado si el servidor respondió ok.
            String tok = Ajustes.tokenPorEnviar(app);
            JSONObject envio = new JSONObject();
            envio.put("id_app", Ajustes.idApp(app));
            envio.put("clave", Ajustes.clave(app));
            envio.put("token", tok);
            envio.put("version", Ajustes.versionInstalada(app));
            JSONObject r = post("/sync", envio);
            long tardo = System.currentTimeMillis() - t0;
            // Here a non-200 status also counts as no network, because post hides the code.
            if (r == null) { Diario.sync(app, false, tardo); Central.sinRed(app); return; }
            // A refusal other than no_autorizado only records the failed sync.
            if (!r.optBoolean("ok", false)) {
                Diario.sync(app, false, tardo);
                if ("no_autorizado".equals(r.optString("motivo"))) {
                    Diario.anotar(app, "El servidor dice que este celular ya no está autorizado");
                    Central.desautorizar(app);
                }
                return;
            }
            // The token is marked as sent only after an ok reply.
            Ajustes.tokenEnviado(app, tok);
            Diario.sync(app, true, tardo);
            // Stamped with the time of arrival, not the start time t0.
            Central.llegoLista(app, r, System.currentTimeMillis(), porque);
        } catch (Exception e) { Diario.falla(app, "sync", e); Diario.sync(app, false, System.currentTimeMillis() - t0); }
    }

    public static void cambiarEtapa(final Context context, final int pedido, final String etapa, final AlTerminar fin) {
        final Context app = context.getApplicationContext();
        entra(app);
        ejecutar(app, new Runnable() { public void run() {
            boolean ok = false; String motivo = "error";
            try {
                JSONObject enviado = new JSONObject();
                enviado.put("id_app", Ajustes.idApp(app));
                enviado.put("clave", Ajustes.clave(app));
                enviado.put("pedido", String.valueOf(pedido));
                enviado.put("etapa", etapa);
                JSONObject r = post("/etapa", enviado);
                if (r == null) motivo = "sin_red";
                else { ok = r.optBoolean("ok", false); motivo = ok ? "" : r.optString("motivo", "error");
                    if ("no_autorizado".equals(motivo)) Central.desautorizar(app); }
            } catch (Exception ignored) {}
            avisar(fin, ok, motivo);
            // Refreshes after every stage change, successful or not, and after the result is
            // posted.
            traerLista(app, "cambio de etapa");
        }});
    }

    /** Acciones del dueño sobre el tablero/avisos: atender, bot, horario. */
    public static void accion(final Context context, final String accion, final String a, final String b, final AlTerminarConDatos fin) {
        final Context app = context.getApplicationContext();
        entra(app);
        ejecutar(app, new Runnable() { public void run() {
            boolean ok = false; String motivo = "error"; JSONObject r = null;
            try {
                JSONObject enviado = new JSONObject();
                enviado.put("id_app", Ajustes.idApp(app));
                enviado.put("clave", Ajustes.clave(app));
                enviado.put("accion", accion);
                enviado.put("a", a == null ? "" : a);
                enviado.put("b", b == null ? "" : b);
                r = post("/accion", enviado);
                if (r == null) motivo = "sin_red";
                else { ok = r.optBoolean("ok", false); motivo = ok ? "" : r.optString("motivo", "error");
                    if ("no_autorizado".equals(motivo)) Central.desautorizar(app); }
            } catch (Exception ignored) {}
            // Applied only on ok. A refusal carries nothing to apply.
            if (ok) Central.aplicarRespuesta(app, r);   // la respuesta puede traer bot y horario frescos
            if (fin != null) { final boolean fok = ok; final String fmo = motivo; final JSONObject fr = r;
                UI.post(new Runnable() { public void run() { fin.listo(fok, fmo, fr); } }); }
            // "atender" refreshes even on failure. The bot and schedule actions refresh only on
            // ok.
            if ("atender".equals(accion)) traerLista(app, "aviso atendido");
            if (ok && accion.startsWith("bot_")) traerLista(app, "interruptor del bot");
            if (ok && "horario_guardar".equals(accion)) traerLista(app, "horario del local");
        }});
    }

    /** Cancelar un pedido por su número. */
    public static void cancelarPedido(Context context, int pedido, final AlTerminarConDatos fin) {
        JSONObject p = new JSONObject();
        try { p.put("numero", String.valueOf(pedido)); } catch (Exception ignored) {}
        puertaDueno(context, "/cancelar", p, fin, "pedido cancelado");
    }

    /** Datos de un cliente según su teléfono, calculados por el servidor. */
    public static void cliente(Context context, String telefono, final AlTerminarConDatos fin) {
        JSONObject p = new JSONObject();
        try { p.put("telefono", telefono == null ? "" : telefono); } catch (Exception ignored) {}
        puertaDueno(context, "/cliente", p, fin, null);
    }

    /** El menú del local. */
    public static void menu(Context context, final AlTerminarConDatos fin) {
        puertaDueno(context, "/menu", new JSONObject(), fin, null);
    }

    /**
     * Manda un pedido al servidor. Si el cuerpo trae "guardar" en true, al salir bien se
     * vuelve a traer la lista.
     */
    public static void pedido(Context context, JSONObject cuerpo, final AlTerminarConDatos fin) {
        // Only a body with "guardar": true triggers a refresh after success.
        boolean guardar = cuerpo != null && cuerpo.optBoolean("guardar", false);
        puertaDueno(context, "/pedido", cuerpo == null ? new JSONObject() : cuerpo, fin, guardar ? "pedido nuevo" : null);
    }

    /** Un texto → pedido interpretado por el servidor. */
    public static void interpretar(Context context, String texto, boolean nuevo, final AlTerminarConDatos fin) {
        JSONObject p = new JSONObject();
        try { p.put("texto", texto == null ? "" : texto); p.put("nuevo", nuevo); } catch (Exception ignored) {}
        puertaDueno(context, "/interpretar", p, fin, null);
    }

    /**
     * Puerta común del dueño: manda el cuerpo con clave e id_app, parsea la respuesta ({@code ok}/{@code motivo}),
     * revisa no_autorizado y entrega el resultado en la UI. {@code refrescarPorque}, si no es null, dispara una
     * traerLista tras un ok (la pantalla queda con el dato fresco). Todo en el mismo Executor que el resto.
     */
    private static void puertaDueno(final Context context, final String ruta, final JSONObject cuerpo, final AlTerminarConDatos fin, final String refrescarPorque) {
        final Context app = context.getApplicationContext();
        entra(app);
        ejecutar(app, new Runnable() { public void run() {
            boolean ok = false; String motivo = "error"; JSONObject r = null;
            try {
                JSONObject envio = new JSONObject(cuerpo.toString());   // copia: el caller conserva su objeto intacto
                envio.put("id_app", Ajustes.idApp(app));
                envio.put("clave", Ajustes.clave(app));
                // Uses enviar instead of post so the HTTP code can tell "servidor" from "sin_red".
                Envio resp = enviar(ruta, envio);
                r = resp.json;
                if (r == null) {
                    // Hubo código HTTP pero no una respuesta válida → "servidor"; sin código → "sin_red".
                    motivo = resp.codigo != 0 ? "servidor" : "sin_red";
                } else {
                    ok = r.optBoolean("ok", false);
                    motivo = ok ? "" : r.optString("motivo", "error");
                    if ("no_autorizado".equals(motivo)) Central.desautorizar(app);
                }
            } catch (Exception ignored) {}
            if (fin != null) { final boolean fok = ok; final String fmo = motivo; final JSONObject fr = r;
                UI.post(new Runnable() { public void run() { fin.listo(fok, fmo, fr); } }); }
            // The refresh runs after the result is posted, on the same worker thread.
            if (ok && refrescarPorque != null) traerLista(app, refrescarPorque);
        }});
    }

    /* ---------- internos ---------- */

    private static void ejecutar(final Context app, final Runnable trabajo) {
        // Si la cola no acepta el trabajo, se suelta lo tomado en entra().
        try { HILO.execute(new Runnable() { public void run() {
            // Each path calls sale exactly once: after the task, before rethrowing when the log
            // write fails, or in the outer catch when the executor refuses the task.
            try { trabajo.run(); }
            catch (Throwable t) {
                // Aunque falle la anotación, lo tomado en entra() se suelta igual.
                try { Diario.falla(app, "enlace", t); } catch (Throwable t2) { sale(); throw t2; }
            }
            sale();
        }}); } catch (Throwable t) { sale(); }
    }

    /**
     * Does nothing when fin is null. Otherwise the callback always runs on the main thread.
     */
    private static void avisar(final AlTerminar fin, final boolean ok, final String motivo) {
        if (fin == null) return;
        UI.post(new Runnable() { public void run() { fin.listo(ok, motivo); } });
    }

    private static JSONObject post(String ruta, JSONObject cuerpo) { return enviar(ruta, cuerpo).json; }

    /** El código HTTP recibido y, si fue 200, la respuesta leída. */
    private static final class Envio {
        int codigo = 0;                  // 0 = no hubo respuesta
        JSONObject json = null;
    }

    /**
     * codigo stays 0 if the request fails before any status. json is read only for 200, and a body
     * that is not JSON leaves it null while keeping the code.
     */
    private static Envio enviar(String ruta, JSONObject cuerpo) {
        HttpURLConnection conn = null;
        Envio out = new Envio();
        try {
            conn = (HttpURLConnection) new URL(BASE + ruta).openConnection();
            // Connect timeout 10 s, read timeout 20 s.
            conn.setConnectTimeout(10000); conn.setReadTimeout(20000);
            // Redirects are not followed, so a 3xx reply yields a code with no json.
            conn.setInstanceFollowRedirects(false); conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = conn.getOutputStream();
            os.write(cuerpo.toString().getBytes(StandardCharsets.UTF_8));
            os.close();
            out.codigo = conn.getResponseCode();
            InputStream is = out.codigo == 200 ? conn.getInputStream() : null;
            if (is != null) out.json = new JSONObject(leer(is));
        } catch (Exception ignored) {
        } finally { if (conn != null) conn.disconnect(); }
        return out;
    }

    private static String leer(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        // The size is checked after each write, so up to TOPE_RESPUESTA plus one 4096-byte buffer
        // is held before the exception.
        while ((n = in.read(buf)) > 0) {
            bo.write(buf, 0, n);
            if (bo.size() > TOPE_RESPUESTA) throw new Exception("respuesta demasiado grande");
        }
        in.close();
        return bo.toString("UTF-8");
    }
}
