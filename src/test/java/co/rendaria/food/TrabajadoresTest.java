/*
 * Robolectric tests for worker phones, with the owner acting over HTTP. The owner activates once
 * with a fixed app id and keeps its key, then invites a cocina or domiciliario phone whose code
 * activates a freshly opened app. Orders are created directly on the shared server and moved by
 * the owner through /etapa; the worker then taps refresh, and the tests check the board, the
 * voice, service starts and stops, and alarms. The pure decision in Escucha.corresponde is checked
 * with a case table.
 */
package co.rendaria.food;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Kitchen and courier phones: their boards (job 7), the manual switch (job 11), a removed phone (job 2). */
@RunWith(RobolectricTestRunner.class)
public class TrabajadoresTest {

    /**
     * Fixed app id for the owner, sent with every owner request.
     */
    private static final String ID_DUENO = "prueba-trabajadores-dueno";
    /**
     * Static, so the owner is activated once per test-class run and later tests reuse the key.
     */
    private static String claveDueno;
    private Application app;

    @Before public void antes() throws Exception {
        Entorno.celularNuevo();
        app = RuntimeEnvironment.getApplication();
        java.lang.reflect.Field vivo = Centinela.class.getDeclaredField("vivo");
        vivo.setAccessible(true);
        vivo.set(null, false);
        // Activates the owner only the first time; the returned "clave" authenticates the later
        // /accion and /etapa posts.
        if (claveDueno == null) {
            claveDueno = Entorno.post("/activar", "codigo", Entorno.CODIGO_DUENO, "id_app", ID_DUENO).getString("clave");
        }
    }

    @Test public void laCocinaOyeElPedidoNuevoYLoPasaAListo() throws Exception {
        Activity a = celularDe("cocina", "Cocina Uno");
        // The kitchen's board keeps the screen on from its activation.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        int n = pedido("recoger", "Ana Cocina");
        Entorno.con(a, "↻").performClick();
        Entorno.esperar(() -> tarjeta(a, n) != null && dicho(n));

        ViewGroup tarjeta = tarjeta(a, n);
        // The kitchen card has no Cancelar, and the board shows no "＋" change mark.
        assertNull(Entorno.buscar(tarjeta, "Cancelar"));
        assertFalse(Entorno.textos(a).contains("＋"));
        Entorno.buscar(tarjeta, "Pasar a listo").performClick();
        // After listo the card leaves the kitchen board, and no "#n · " text remains on screen.
        Entorno.esperar(() -> "listo".equals(Entorno.SERVIDOR.etapaDe(n)) && tarjeta(a, n) == null
                && !Entorno.pantalla(a).contains("#" + n + " · "));
    }

    @Test public void elDomiciliarioEntregaLoDespachadoYVeSusCuentas() throws Exception {
        Activity a = celularDe("domiciliario", "Domi Uno");
        int n = pedido("domicilio", "Beto Domicilio"), otro = pedido("domicilio", "Otro Domicilio");
        porElDueno(otro, "entregado");
        porElDueno(n, "listo");
        // The time is taken before refreshing, so the wait only accepts a list received
        // afterwards; only then does a missing card prove that a listo order isn't shown to the
        // courier.
        long desde = System.currentTimeMillis();
        Entorno.con(a, "↻").performClick();
        Entorno.esperar(() -> Central.listaMs(app) >= desde);
        assertNull(tarjeta(a, n));   // ready is not yet the courier's
        porElDueno(n, "despachado");
        Entorno.con(a, "↻").performClick();
        Entorno.esperar(() -> tarjeta(a, n) != null && dicho(n));

        Entorno.buscar(tarjeta(a, n), "Pasar a entregado").performClick();
        // Waits until the order is in Central.recientes and its summary row shows the total
        // formatted by Frases.pesos.
        Entorno.esperar(() -> reciente(n) != null && Entorno.textos(a).contains(
                "#" + n + " · Domicilio · Beto Domicilio · " + Frases.pesos(reciente(n).total)));
        assertEquals("entregado", Entorno.SERVIDOR.etapaDe(n));
        assertNull(Entorno.buscar(a.getWindow().getDecorView(), "#" + n + " · Domicilio"));   // its card left
        Entorno.con(a, "Recientes");
        // Only what this phone delivered: not the order the owner delivered.
        Entorno.con(a, Frases.cuentasEntregas(Collections.singletonList(reciente(n))));
    }

    @Test public void elTrabajadorApagaLaAppConfirmandoYLaVuelveAEncender() throws Exception {
        // The order exists before the phone does, so the phone's first list already has something
        // in progress.
        pedido("mesa", "Mesa Apagada");
        Activity a = celularDe("cocina", "Cocina Dos");
        Entorno.esperar(() -> !Central.pedidos(app).isEmpty());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        Entorno.con(a, "⏻").performClick();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogo.isShowing());
        assertFalse(Ajustes.apagada(app));
        // Confirming turns the app off: Ajustes.apagada becomes true, the off message shows,
        // Centinela is stopped and no alarm stays scheduled.
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(Ajustes.apagada(app));
        Entorno.con(a, "La app está apagada");
        assertEquals(Centinela.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());

        // Drops the recorded service events, so the start checked below comes from Encender.
        olvidarServicios();
        Entorno.con(a, "Encender").performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(Ajustes.apagada(app));
        assertFalse(Entorno.textos(a).contains("La app está apagada"));
        // After Encender, the in-progress heading counts the orders held in Central.pedidos.
        Entorno.con(a, "En curso (" + Central.pedidos(app).size() + ")");
        Intent arrancado = shadowOf(app).getNextStartedService();
        assertEquals(Centinela.class.getName(), arrancado.getComponent().getClassName());
        assertFalse(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    @Test public void unCelularQuitadoVuelveALaActivacionAlSincronizar() throws Exception {
        pedido("recoger", "Pide Antes");   // with an order the kitchen's Centinela runs until the end
        // A distinct name lets the team lookup pick this phone and not others left by earlier
        // tests; id stays null if no member matches.
        String nombre = "Cocina Quitada " + System.nanoTime() % 100000;
        Activity a = celularDe("cocina", nombre);
        JSONArray equipo = delDueno("equipo", "", "").getJSONArray("equipo");
        String id = null;
        for (int i = 0; i < equipo.length(); i++)
            if (nombre.equals(equipo.getJSONObject(i).getString("nombre"))) id = equipo.getJSONObject(i).getString("id");
        assertTrue(delDueno("equipo_quitar", id, "").getBoolean("ok"));

        olvidarServicios();
        Entorno.con(a, "↻").performClick();
        // The next sync finds the phone unauthorised: the activation screen and the "ya no está
        // autorizado" message show, the orders are cleared and Centinela is stopped.
        Entorno.esperar(() -> Ajustes.sinAutorizacion(app) && Entorno.textos(a).contains("Activar"));
        assertFalse(Ajustes.activado(app));
        assertTrue(Entorno.pantalla(a).contains("ya no está autorizado"));
        assertTrue(Central.pedidos(app).isEmpty());
        Intent parado = shadowOf(app).getNextStoppedService();
        assertEquals(Centinela.class.getName(), parado.getComponent().getClassName());
    }

    @Test public void laCocinaSinNadaEnCursoYConElBotApagadoRetiraElAvisoFijo() throws Exception {
        celularDe("cocina", "Cocina Callada");
        olvidarServicios();
        long ahora = System.currentTimeMillis();
        // The list as Enlace hands it on: nothing for the kitchen, the bot paused.
        Central.llegoLista(app, new JSONObject().put("rol", "cocina").put("pedidos", new JSONArray())
                .put("bot", new JSONObject().put("estado", "pausado").put("calculado_ms", ahora)), ahora, "prueba");
        assertEquals(Centinela.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * An unactivated phone or one turned off by hand never listens, and the owner listens even
     * with nothing pending. A worker listens when there is an order or an unseen notice, or when
     * the bot state is null or stale. A worker with a fresh paused bot and nothing pending doesn't
     * listen.
     */
    @Test public void escuchaSoloSiEstaActivadaEncendidaYHayAlgoQueOir() throws Exception {
        long ahora = System.currentTimeMillis();
        BotEstado apagado = BotEstado.de(new JSONObject().put("estado", "pausado").put("calculado_ms", ahora));
        // calculado_ms is one minute older than VALE_MAX_MS allows, so this state counts as stale.
        BotEstado viejo = BotEstado.de(new JSONObject().put("estado", "pausado")
                .put("calculado_ms", ahora - BotEstado.VALE_MAX_MS - 60_000));
        assertFalse("sin activar", Escucha.corresponde(false, false, true, null, ahora, 3, 3));
        assertFalse("apagada a mano", Escucha.corresponde(true, true, false, null, ahora, 3, 3));
        assertTrue("el dueño siempre", Escucha.corresponde(true, false, true, apagado, ahora, 0, 0));
        assertTrue("con pedidos", Escucha.corresponde(true, false, false, apagado, ahora, 1, 0));
        assertTrue("con novedades sin ver", Escucha.corresponde(true, false, false, apagado, ahora, 0, 1));
        assertFalse("bot apagado y nada", Escucha.corresponde(true, false, false, apagado, ahora, 0, 0));
        assertTrue("sin saber del bot", Escucha.corresponde(true, false, false, null, ahora, 0, 0));
        assertTrue("bot de hace rato", Escucha.corresponde(true, false, false, viejo, ahora, 0, 0));
    }


    /** A worker phone: the owner invites it over HTTP, the app is opened and activated with that code. */
    private Activity celularDe(String rol, String nombre) throws Exception {
        // The owner's invite returns the activation code. The phone is activated with it, its role
        // is checked, and the helper waits until a first list has arrived (listaMs > 0).
        String codigo = delDueno("equipo_invitar", rol, nombre).getString("codigo");
        Activity a = Entorno.abrirApp().get();
        Entorno.activar(a, codigo);
        assertEquals(rol, Ajustes.rol(app));
        Entorno.esperar(() -> Central.listaMs(app) > 0);
        return a;
    }

    private static JSONObject delDueno(String accion, String a, String b) throws Exception {
        // Owner action over /accion with its id and key, plus the two free arguments a and b.
        return Entorno.post("/accion", "id_app", ID_DUENO, "clave", claveDueno, "accion", accion, "a", a, "b", b);
    }

    /** Forgets the starts and stops recorded so far. */
    private void olvidarServicios() {
        shadowOf(app).clearStartedServices();
        // Drains the stopped-service queue by reading it until it returns null.
        while (shadowOf(app).getNextStoppedService() != null) { }
    }

    private static void porElDueno(int n, String etapa) throws Exception {
        // Sets the stage as the owner, sending the server id mapped from order number n; fails
        // with the response text if ok is false.
        JSONObject r = Entorno.post("/etapa", "id_app", ID_DUENO, "clave", claveDueno,
                "pedido", String.valueOf(Entorno.SERVIDOR.idDe(n)), "etapa", etapa);
        assertTrue(r.toString(), r.getBoolean("ok"));
    }

    private static int pedido(String tipo, String cliente) throws Exception {
        // Only a mesa order gets table "4"; every order is a single Hawaiana Mediana.
        return Entorno.SERVIDOR.pedidoDeWhatsApp(new JSONObject().put("nombre_cliente", cliente)
                .put("telefono", "3001234567").put("tipo_entrega", tipo).put("numero_mesa", "mesa".equals(tipo) ? "4" : "")
                .put("direccion", "Calle 10 # 5-20").put("forma_pago", "efectivo")
                .put("productos", new JSONArray().put(new JSONObject().put("nombre", "Hawaiana Mediana").put("cantidad", 1))));
    }

    /** The in-progress card of order n, or null. */
    private ViewGroup tarjeta(Activity a, int n) {
        // Null if n isn't among Central.pedidos or its header isn't on screen; the header text
        // uses the order's own tipoTexto.
        for (Pedido p : Central.pedidos(app)) {
            if (p.numero != n) continue;
            TextView cabeza = Entorno.buscar(a.getWindow().getDecorView(), "#" + n + " · " + p.tipoTexto());
            return cabeza == null ? null : (ViewGroup) cabeza.getParent().getParent();
        }
        return null;
    }

    /** The voice said the announcement of order n. */
    private boolean dicho(int n) {
        // True only when an unseen notice for n exists and the whole spoken list, not just the
        // last phrase, contains its Frases.anuncio text.
        for (Tablero.Aviso x : Central.sinVer(app))
            if (x.numero == n && ShadowTextToSpeech.getLastTextToSpeechInstance() != null)
                return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().contains(Frases.anuncio(x));
        return false;
    }

    private Pedido reciente(int n) {
        // Looks in Central.recientes; null if the order isn't there.
        for (Pedido p : Central.recientes(app)) if (p.numero == n) return p;
        return null;
    }
}
