package co.rendaria.food;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single in-memory copy of the server list and the board, shared by every thread. All fields are
 * read and written under the Central.class lock, and listeners are always called on the UI thread.
 */
public final class Central {

    private Central() {}

    public interface Oyente { void cambio(); }

    /** Los oyentes se avisan en el hilo de la UI. */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * Listener registration is guarded by the Central.class lock, not by the list itself.
     */
    private static final List<Oyente> OYENTES = new ArrayList<>();

    private static Tablero tablero;
    private static List<Pedido> pedidos = new ArrayList<>();
    private static List<Pedido> recientes = new ArrayList<>();
    private static List<Pedido> canceladosLista = new ArrayList<>();
    private static List<AvisoCliente> avisos = new ArrayList<>();
    private static BotEstado bot = null;
    private static Horario.Dia[] horario = null;
    private static long listaMs = 0L;              // cuándo se recibió la última lista
    private static boolean cargado = false;
    private static boolean sinRed = false;         // el último intento de sync no pudo contactar el servidor

    /**
     * Loads once from Ajustes. The flag is set before parsing, so a saved list that fails to parse
     * is not retried on every call and leaves the lists empty.
     */
    private static synchronized void cargar(Context app) {
        if (cargado) return;
        cargado = true;
        tablero = Tablero.deTexto(Ajustes.tablero(app));
        String texto = Ajustes.ultimaLista(app);
        if (!texto.isEmpty()) {
            try { leer(new JSONObject(texto), Ajustes.ultimaListaMs(app)); } catch (Exception ignored) {}
        }
    }

    /**
     * Lists and bot are always replaced with what this reply carries. The schedule keeps its
     * previous value when the reply has no "horario".
     */
    private static void leer(JSONObject j, long recibidaMs) {
        pedidos = Pedido.lista(j.optJSONArray("pedidos"), recibidaMs);
        recientes = Pedido.lista(j.optJSONArray("recientes"), recibidaMs);
        canceladosLista = Pedido.lista(j.optJSONArray("cancelados_lista"), recibidaMs);
        avisos = AvisoCliente.lista(j.optJSONArray("avisos"), recibidaMs);
        bot = BotEstado.de(j.optJSONObject("bot"));
        Horario.Dia[] h = Horario.de(j.optJSONArray("horario"));
        if (h != null) horario = h;
        listaMs = recibidaMs;
    }

    /** Llega la lista del servidor: se compara con el tablero y, si cambió algo, se anuncia. */
    static void llegoLista(Context app, JSONObject j, long recibidaMs, String porque) {
        // Computed under the lock but announced after it, so speech, the log and listeners never
        // run while the lock is held.
        final List<Tablero.Aviso> novedades;
        synchronized (Central.class) {
            cargar(app);
            Ajustes.confirmar(app, j.optString("rol", ""), j.optString("restaurante", ""));
            leer(j, recibidaMs);
            sinRed = false;

            // Cancelados como {id, numero}; si el servidor no manda el número, se usa el id.
            List<int[]> cancelados = new ArrayList<>();
            JSONArray ca = j.optJSONArray("cancelados");
            if (ca != null) for (int i = 0; i < ca.length(); i++) {
                JSONObject c = ca.optJSONObject(i);
                if (c == null) continue;
                int id = c.optInt("id", 0);
                // Entries without a positive id are dropped. For example, {"id":17} with no
                // "numero" becomes {17, 17}.
                if (id > 0) cancelados.add(new int[]{id, c.optInt("numero", id)});
            }

            // A fresh list, so the owner's customer notices can be appended without touching what
            // actualizar returned.
            novedades = new ArrayList<>(tablero.actualizar(Ajustes.rol(app), pedidos, cancelados, recibidaMs));
            // Only the "dueno" role gets customer notices on top of the board changes.
            if ("dueno".equals(Ajustes.rol(app)))
                novedades.addAll(tablero.avisosCliente(avisos, recibidaMs));
            Ajustes.tablero(app, tablero.aTexto());
            // La lista cruda queda guardada para poder mostrarla al instante al volver a abrir.
            Ajustes.ultimaLista(app, j.toString(), recibidaMs);
        }
        if (!novedades.isEmpty()) Diario.anotar(app, novedades.size() + " novedad(es) (" + porque + ")");
        // Si hubo un push hace menos de 2 minutos, los anuncios se fechan con ese push.
        long refMs = recibidaMs;
        long pushMs = Diario.ultimoPush(app);
        // Example: a push at 10:00:00 and a list at 10:01:30 differ by 90000 ms, which is under
        // 120000, so the push time is used. With no push recorded, ultimoPush is 0 and the list
        // time is kept.
        if (recibidaMs - pushMs < 120000) refMs = pushMs;
        for (Tablero.Aviso a : novedades)
            if (Ajustes.puedeHablarAhora(app)) Voz.anunciar(app, Frases.anuncio(a), "aviso|" + a.id, refMs);
        // Siempre corre, aunque no haya novedades.
        Insistencia.revisar(app);
        Centinela.actualizar(app, !novedades.isEmpty());
        cambio(app);
    }

    /** Un intento de sincronizar no pudo contactar el servidor. */
    static void sinRed(Context app) {
        // Only llegoLista clears this flag.
        synchronized (Central.class) { sinRed = true; }
        cambio(app);
    }

    /** El usuario vio la app: se dio por enterado de todo. */
    public static void loVi(Context app) {
        synchronized (Central.class) {
            cargar(app);
            tablero.loVi();
            Ajustes.tablero(app, tablero.aTexto());
        }
        Voz.callar();   // lo vio: cortar el anuncio en curso
        Insistencia.revisar(app);
        Centinela.actualizar(app, false);
        cambio(app);
    }

    /** Cualquier respuesta del servidor que traiga bot/horario (el dueño cambia y el panel refleja). */
    static void aplicarRespuesta(Context app, JSONObject j) {
        if (j == null) return;
        synchronized (Central.class) {
            cargar(app);
            BotEstado b = BotEstado.de(j.optJSONObject("bot"));
            if (b != null) bot = b;
            Horario.Dia[] h = Horario.de(j.optJSONArray("horario"));
            if (h != null) horario = h;
        }
        cambio(app);
    }

    /**
     * El servidor respondió que este celular ya no está autorizado. Se borra el vínculo y todo
     * el estado en memoria, se calla la voz y se reprograma el Reintento.
     */
    static void desautorizar(Context app) {
        // Application context from here on, so nothing below holds onto an activity.
        app = app.getApplicationContext();
        Ajustes.noAutorizado(app);
        olvidarTodo(app);
        Voz.callar();         // un recado colgado ya no tiene por qué sonar
        Insistencia.revisar(app);
        Centinela.retirar(app);
        Reintento.programar(app);
        cambio(app);
    }

    /** Vínculo cambiado o borrado: lo de antes ya no aplica. */
    static synchronized void olvidarTodo(Context app) {
        // cargado stays true so the next read does not reload the old board and list saved in
        // Ajustes. sinRed is left as it was.
        tablero = new Tablero();
        pedidos = new ArrayList<>();
        recientes = new ArrayList<>();
        canceladosLista = new ArrayList<>();
        avisos = new ArrayList<>();
        bot = null;
        horario = null;
        listaMs = 0L;
        cargado = true;
    }

    /**
     * Getters return copies, so callers can iterate without holding the lock. bot is returned as
     * the same object.
     */
    public static synchronized List<Pedido> pedidos(Context app) { cargar(app); return new ArrayList<>(pedidos); }
    public static synchronized List<Pedido> recientes(Context app) { cargar(app); return new ArrayList<>(recientes); }
    public static synchronized List<Pedido> canceladosLista(Context app) { cargar(app); return new ArrayList<>(canceladosLista); }
    public static synchronized List<AvisoCliente> avisos(Context app) { cargar(app); return new ArrayList<>(avisos); }
    public static synchronized BotEstado bot(Context app) { cargar(app); return bot; }
    public static synchronized Horario.Dia[] horario(Context app) { cargar(app); return Horario.copia(horario); }
    public static synchronized List<String> quitadas(Context app, int id) { cargar(app); return tablero.quitadas(id); }
    public static synchronized List<Tablero.Aviso> sinVer(Context app) { cargar(app); return tablero.sinVer(); }
    public static synchronized boolean agregada(Context app, int id, Pedido.Linea l) { cargar(app); return tablero.agregada(id, l); }
    public static synchronized boolean tieneAgregados(Context app, int id) { cargar(app); return tablero.tieneAgregados(id); }
    public static synchronized long listaMs(Context app) { cargar(app); return listaMs; }
    /**
     * Does not call cargar, so it needs no Context.
     */
    public static synchronized boolean sinRed() { return sinRed; }

    public static synchronized void oyente(Oyente o, boolean alta) {
        // A listener already present is not added twice. Removing one that is absent does nothing.
        if (alta) { if (!OYENTES.contains(o)) OYENTES.add(o); } else OYENTES.remove(o);
    }

    /**
     * Always posted, even from the UI thread, so listeners run later and never inline. An
     * exception from one listener does not stop the rest.
     */
    static void cambio(Context app) {
        // Copia dentro del lock: un oyente puede darse de alta o de baja mientras se recorre.
        UI.post(new Runnable() { public void run() {
            final List<Oyente> snapshot;
            synchronized (Central.class) { snapshot = new ArrayList<>(OYENTES); }
            for (Oyente o : snapshot) try { o.cambio(); } catch (Exception ignored) {}
        }});
    }
}
