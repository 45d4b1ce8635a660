/*
 * Robolectric tests drive the owner's board end to end: each test opens the app activated with the
 * owner code, creates orders or customer notices directly on the shared server S, taps refresh and
 * waits until the expected views appear. Cards are found by their header text "#n · tipo" and read
 * as a flat list of texts gathered depth-first, so assertions compare exact strings and their
 * order. Spoken text comes from the last TextToSpeech shadow, notifications from the
 * NotificationManager shadow, and started activities, dialogs and toasts from their Robolectric
 * shadows. The server outlives each test, so tests use fresh order numbers or unique texts, or
 * restore what they change.
 */
package co.rendaria.food;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import co.rendaria.servidor.Servidor;

/** El tablero del dueño (MainActivity): pedidos que llegan por WhatsApp, voz, aviso fijo, etapas, avisos de clientes, bot y mapas. */
@RunWith(RobolectricTestRunner.class)
public class TableroDuenoTest {

    /**
     * The same server instance the app talks to; tests create data on it and then tap refresh so
     * the app fetches it.
     */
    private static final Servidor S = Entorno.SERVIDOR;

    /**
     * Runs before every test: Entorno.celularNuevo() prepares a fresh device, then the static
     * Centinela field vivo is forced to false through reflection, because a static value would
     * otherwise carry over from the previous test.
     */
    @Before public void antes() throws Exception {
        Entorno.celularNuevo();
        java.lang.reflect.Field vivo = Centinela.class.getDeclaredField("vivo");
        vivo.setAccessible(true);
        vivo.setBoolean(null, false);
    }

    /**
     * Follows one pickup order: it is announced on arrival, an added line gets a "＋" mark, a
     * removed line is struck through, and the marks stay through preparando and clear only at
     * listo. The original line is 1 × Hawaiana Mediana at $32.000 and the added one is $4.000.
     */
    @Test public void unPedidoNuevoSeAnunciaYLoQueLeAgreganOQuitanSeMarcaHastaQueEsteListo() throws Exception {
        Activity a = abrir();
        int n = pedido("recoger", "Carlos Ríos", "3001112233", "", "", lineas("Hawaiana Mediana", 1, ""));
        actualizar(a, () -> tarjeta(a, n, "Para recoger") != null);
        // dicho() returns only the last spoken phrase, so the arrival announcement must be checked
        // before the next change is announced.
        assertEquals("Pedido nuevo, número " + n + ".", dicho());
        Entorno.con(a, "Pedido nuevo #" + n);

        S.agregarAlPedido(n, lineas("Gaseosa Personal", 1, ""));
        // The added product shows with a "＋" prefix and its price, while the original line stays
        // unmarked.
        actualizar(a, () -> textos(tarjeta(a, n, "Para recoger")).contains("＋ 1 × Gaseosa Personal   $4.000"));
        assertEquals("El pedido " + n + " cambió. Revísalo.", dicho());
        List<String> t = textos(tarjeta(a, n, "Para recoger"));
        assertTrue(t.toString(), t.contains("＋ Le agregaron productos") && t.contains("1 × Hawaiana Mediana   $32.000"));
        Entorno.con(a, "Pedido #" + n + " modificado");

        S.quitarDelPedido(n, "Hawaiana Mediana");
        actualizar(a, () -> textos(tarjeta(a, n, "Para recoger")).contains("− 1 × Hawaiana Mediana (se quitó)"));
        // The removed line stays on the card, ends in "(se quitó)" and has the strike-through
        // paint flag set.
        assertTrue((en(tarjeta(a, n, "Para recoger"), "− 1 × Hawaiana Mediana (se quitó)").getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertTrue(textos(tarjeta(a, n, "Para recoger")).contains("＋ 1 × Gaseosa Personal   $4.000"));

        // Tapping "Lo vi" marks the news as seen: the button disappears and Central.sinVer has
        // nothing left.
        Entorno.con(a, "Lo vi").performClick();
        Entorno.esperar(() -> !Entorno.textos(a).contains("Lo vi"));
        assertTrue(Central.sinVer(a).isEmpty());
        // Seen: the announcement under way is cut.
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());

        // Moving to preparando keeps the change marks; only at listo does the line become plain "1
        // × Gaseosa Personal   $4.000" with no "Le agregaron" note.
        pasar(a, n, "Para recoger", "preparando");
        assertTrue(textos(tarjeta(a, n, "Para recoger")).contains("＋ 1 × Gaseosa Personal   $4.000"));
        pasar(a, n, "Para recoger", "listo");
        t = textos(tarjeta(a, n, "Para recoger"));
        assertTrue(t.toString(), t.contains("1 × Gaseosa Personal   $4.000") && !t.contains("＋ Le agregaron productos"));
    }

    /**
     * The Centinela notification is titled with the new order and carries a "Lo vi" action.
     * Sending that action's PendingIntent clears the board's unseen news and turns the
     * notification back into the plain active one with no actions.
     */
    @Test public void elAvisoFijoMuestraLaNovedadYSuLoViLaDaPorVista() throws Exception {
        Activity a = abrir();
        Context app = RuntimeEnvironment.getApplication();
        // Empties the queue of started services so that the next one read below is the start
        // caused by the new order.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) { }   // los de la activación
        int n = pedido("recoger", "Lina Mora", "3009990000", "", "", lineas("Alitas", 1, ""));
        actualizar(a, () -> tarjeta(a, n, "Para recoger") != null);

        Intent inicio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Centinela.class.getName(), inicio.getComponent().getClassName());
        // Robolectric only records startService, so the service is built from the recorded intent
        // and created by hand; destroying it in finally keeps it out of later tests.
        ServiceController<Centinela> centinela = Robolectric.buildService(Centinela.class, inicio).create();
        try {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification aviso = shadowOf(nm).getNotification(Centinela.AVISO_ID);
            assertEquals("Pedido nuevo #" + n, aviso.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("Lo vi", aviso.actions[0].title.toString());
            Entorno.con(a, "Lo vi");

            aviso.actions[0].actionIntent.send();
            Entorno.esperar(() -> !Entorno.textos(a).contains("Lo vi"));
            assertTrue(Central.sinVer(a).isEmpty());
            aviso = shadowOf(nm).getNotification(Centinela.AVISO_ID);
            assertEquals("Rendaria Pedidos activo", aviso.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertNull(aviso.actions);
        } finally {
            centinela.destroy();
        }
    }

    /**
     * Expected card from top to bottom: header, age, stage chip, customer with call button,
     * address with barrio and map button, one line per product with its note in parentheses,
     * delivery fee, total with payment, tickets, next-stage and cancel buttons. Total: 2 × $32.000
     * = $64.000, plus $6.000 lemonade, plus $5.000 delivery, gives $75.000.
     */
    @Test public void laTarjetaDeUnDomicilioMuestraClienteEntregaLineasCobroYTickets() throws Exception {
        Activity a = abrir();
        int n = pedido("domicilio", "Marta Gómez", "3001234567", "Calle 10 # 20-30", "La Floresta",
                lineas("Hawaiana Mediana", 2, "sin piña", "Limonada Natural", 1, ""));
        actualizar(a, () -> tarjeta(a, n, "Domicilio") != null);
        assertEquals(Arrays.asList("#" + n + " · Domicilio", "hace un momento", "Nuevo",
                "Marta Gómez · 3001234567", "cliente", "Llamar",
                "Calle 10 # 20-30, barrio La Floresta", "dirección de entrega", "Mapa",
                "2 × Hawaiana Mediana (sin piña)   $64.000", "1 × Limonada Natural   $6.000",
                "Domicilio $5.000", "Total $75.000 · Efectivo", "🖨 Cocina · Entrega",
                "Pasar a preparando", "Cancelar"), textos(tarjeta(a, n, "Domicilio")));
    }

    /**
     * The pickup order goes preparando, listo, entregado and ends under "Recientes" with the "Hoy"
     * heading. The delivery order goes through despachado, and Cancelar asks first: declining
     * leaves the stage, accepting sets cancelado, shows a toast and leaves a struck-through row
     * under "Cancelados".
     */
    @Test public void elDuenoLlevaCadaPedidoASuSiguienteEtapaYCancelaSoloSiLoConfirma() throws Exception {
        Activity a = abrir();
        int r = pedido("recoger", "Luis Pérez", "3104445566", "", "", lineas("Alitas", 1, ""));
        int d = pedido("domicilio", "Ana Ruiz", "3157778899", "Carrera 8 # 3-21", "Centro", lineas("Spaghetti", 1, ""));
        actualizar(a, () -> tarjeta(a, r, "Para recoger") != null && tarjeta(a, d, "Domicilio") != null);

        // Mientras el cambio va al servidor, los botones de esa tarjeta esperan.
        en(tarjeta(a, r, "Para recoger"), "Pasar a preparando").performClick();
        // Right after the tap the pressed button reads "Un momento…", and both it and Cancelar are
        // disabled until the server answers.
        assertFalse(en(tarjeta(a, r, "Para recoger"), "Un momento…").isEnabled());
        assertFalse(en(tarjeta(a, r, "Para recoger"), "Cancelar").isEnabled());
        Entorno.esperar(() -> "preparando".equals(S.etapaDe(r)) && textos(tarjeta(a, r, "Para recoger")).contains("Preparando"));
        pasar(a, r, "Para recoger", "listo");
        // Lo que no es domicilio se entrega directo desde listo.
        pasar(a, r, "Para recoger", "entregado");
        // The finished order becomes one summary row "#n · tipo · cliente · total"; the first
        // child of its parent is the day heading.
        TextView fila = hallar(a.getWindow().getDecorView(), ("#" + r + " · Para recoger · Luis Pérez · $18.000")::equals);
        assertEquals("Hoy", ((TextView) ((ViewGroup) fila.getParent()).getChildAt(0)).getText().toString());

        pasar(a, d, "Domicilio", "preparando");
        pasar(a, d, "Domicilio", "listo");
        pasar(a, d, "Domicilio", "despachado");

        en(tarjeta(a, d, "Domicilio"), "Cancelar").performClick();
        AlertDialog pregunta = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("¿Cancelar el pedido #" + d + "?", shadowOf(pregunta).getTitle().toString());
        // The negative button keeps the order; idling the main looper runs any pending work before
        // the stage is read back from the server.
        pregunta.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("despachado", S.etapaDe(d));

        en(tarjeta(a, d, "Domicilio"), "Cancelar").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String cancelado = "#" + d + " · Domicilio · Ana Ruiz · $27.000";
        Entorno.esperar(() -> hallar(a.getWindow().getDecorView(), cancelado::equals) != null);
        assertEquals("cancelado", S.etapaDe(d));
        assertNull(tarjeta(a, d, "Domicilio"));
        assertEquals("Pedido #" + d + " cancelado.", ShadowToast.getTextOfLatestToast());
        TextView tachada = hallar(a.getWindow().getDecorView(), cancelado::equals);
        assertTrue((tachada.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        List<String> todo = Entorno.textos(a);
        // Recent orders must sit below the "Recientes" heading and cancelled ones below
        // "Cancelados", judged by their positions in the flat text list.
        assertTrue(todo.indexOf("Recientes") < todo.indexOf("#" + r + " · Para recoger · Luis Pérez · $18.000")
                && todo.indexOf("Cancelados") < todo.indexOf(cancelado));
    }

    /**
     * Two notices reach the board: one with no type asking for a person and one typed
     * "comprobante". The payment proof is announced, WhatsApp opens a wa.me link built from the
     * phone digits, and each row's "Atendido" removes only that row.
     */
    @Test public void losAvisosDeClientesSeAnuncianAbrenWhatsAppYSeAtienden() throws Exception {
        Activity a = abrir();
        // The nanoTime suffix makes both texts unique, so rows left on the shared server by
        // earlier runs can't match.
        String marca = " (" + System.nanoTime() + ")";
        String habla = "El cliente quiere hablar con una persona" + marca, pago = "Envió el soporte del pago" + marca;
        S.avisoDeCliente("", habla, "+57 300 123 4567");
        S.avisoDeCliente("comprobante", pago, "12345");
        View decor = a.getWindow().getDecorView();
        actualizar(a, () -> hallar(decor, habla::equals) != null && hallar(decor, pago::equals) != null);
        assertEquals("Llegó un comprobante de pago.", dicho());
        Entorno.con(a, "Clientes que escribieron");

        ViewGroup persona = (ViewGroup) hallar(a.getWindow().getDecorView(), habla::equals).getParent();
        assertEquals(Arrays.asList("Un cliente quiere hablar contigo", habla, "hace un momento", "WhatsApp", "Atendido"),
                textos(persona));
        // Un teléfono de menos de 10 cifras no sirve para escribirle: no hay botón de WhatsApp.
        ViewGroup comprobante = (ViewGroup) hallar(a.getWindow().getDecorView(), pago::equals).getParent();
        assertEquals(Arrays.asList("Comprobante de pago", pago, "hace un momento", "Atendido"), textos(comprobante));

        en(persona, "WhatsApp").performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // The phone "+57 300 123 4567" is reduced to its digits, 573001234567, in the wa.me link.
        assertEquals("https://wa.me/573001234567", chat.getDataString());

        en(persona, "Atendido").performClick();
        Entorno.esperar(() -> hallar(a.getWindow().getDecorView(), habla::equals) == null);
        assertNotNull(hallar(a.getWindow().getDecorView(), pago::equals));
        en((ViewGroup) hallar(a.getWindow().getDecorView(), pago::equals).getParent(), "Atendido").performClick();
        Entorno.esperar(() -> hallar(a.getWindow().getDecorView(), pago::equals) == null);
    }

    /**
     * If the bot isn't serving at this hour, it is first switched on through the dialog. After
     * that, the switch asks "¿Apagar el bot?": declining keeps the switch checked and the bot
     * serving, and confirming shows "Bot apagado…" and unchecks it.
     */
    @Test public void elInterruptorDelBotPideConfirmacionYApagaSoloSiSeConfirma() throws Exception {
        Activity a = abrir();
        try {
            long ahora = System.currentTimeMillis();
            BotEstado bot = Central.bot(a);
            // The switch row shows the bot's title, and the second child of the same parent shows
            // its detail for the current time.
            assertEquals(bot.detalle(ahora), ((TextView) ((ViewGroup) Entorno.con(a, bot.titulo(ahora)).getParent()).getChildAt(1)).getText().toString());
            if (!bot.atiende(ahora)) {
                // Local cerrado a esta hora: primero se enciende, para poder probar el apagado.
                AlertDialog d = tocarInterruptor(a);
                assertEquals(bot.explicacion(false, ahora), shadowOf(d).getMessage().toString());
                d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                Entorno.esperar(() -> Central.bot(a).atiende(System.currentTimeMillis())
                        && Entorno.pantalla(a).contains("Bot encendido a mano"));
            }
            AlertDialog d = tocarInterruptor(a);
            assertEquals("¿Apagar el bot?", shadowOf(d).getTitle().toString());
            assertEquals(Central.bot(a).explicacion(true, System.currentTimeMillis()), shadowOf(d).getMessage().toString());
            d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(Entorno.primero(a.getWindow().getDecorView(), Switch.class).isChecked());
            assertTrue(Central.bot(a).atiende(System.currentTimeMillis()));

            tocarInterruptor(a).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Entorno.esperar(() -> Entorno.textos(a).stream().anyMatch(s -> s.startsWith("Bot apagado")));
            assertFalse(Entorno.primero(a.getWindow().getDecorView(), Switch.class).isChecked());
        } finally {
            // El servidor es de todos: se vuelve a encender y se guarda el mismo horario, que quita lo manual.
            Enlace.accion(a, "bot_encender", "", "", null);
            // The time is taken before the schedule is saved, so the wait below only accepts a
            // list received after the save whose bot state has no manual override.
            long desde = System.currentTimeMillis();
            Enlace.accion(a, "horario_guardar", Horario.aJson(Central.horario(a)), "", null);
            Entorno.esperar(() -> Central.listaMs(a) > desde && Central.bot(a).manual.isEmpty());
        }
    }

    /**
     * Map and call buttons start view and dial intents; once activities are checked and none
     * resolves, the app shows a toast instead.
     */
    @Test public void mapaYLlamarAbrenSusAppsYSinAppLoDice() throws Exception {
        Activity a = abrir();
        Ajustes.ciudadEntregas(a, "Pereira, Risaralda");
        int n = pedido("domicilio", "Rosa Díaz", "3205551234", "Calle 10 # 20-30", "Centro", lineas("Alitas", 1, ""));
        int m = pedido("domicilio", "Rosa Díaz", "3205551234", "Cra 7 # 12-40 Pereira", "", lineas("Alitas", 1, ""));
        actualizar(a, () -> tarjeta(a, n, "Domicilio") != null && tarjeta(a, m, "Domicilio") != null);

        en(tarjeta(a, n, "Domicilio"), "Mapa").performClick();
        Intent mapa = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mapa.getAction());
        // The geo query is the address, then ", barrio " and the barrio, then the delivery city
        // saved in Ajustes, all URI-encoded.
        assertEquals("geo:0,0?q=" + Uri.encode("Calle 10 # 20-30, barrio Centro, Pereira, Risaralda"), mapa.getDataString());
        // Si la dirección ya nombra la ciudad, no se repite.
        en(tarjeta(a, m, "Domicilio"), "Mapa").performClick();
        // With an empty barrio, no barrio part is added either.
        assertEquals("geo:0,0?q=" + Uri.encode("Cra 7 # 12-40 Pereira"), shadowOf(a).getNextStartedActivity().getDataString());

        en(tarjeta(a, n, "Domicilio"), "Llamar").performClick();
        Intent llamar = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, llamar.getAction());
        assertEquals("tel:3205551234", llamar.getDataString());

        // From here Robolectric throws ActivityNotFoundException for intents that no activity
        // resolves, so the same tap now gives the app's toast instead of a dial intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        en(tarjeta(a, n, "Domicilio"), "Llamar").performClick();
        assertEquals("No hay una app para abrir esto.", ShadowToast.getTextOfLatestToast());
    }

    // --- ayudas ---------------------------------------------------------------

    /** La app abierta y activada como dueño, con su primera lista ya recibida y pintada. */
    private static Activity abrir() throws Exception {
        Activity a = Entorno.abrirApp().get();
        Entorno.activar(a, Entorno.CODIGO_DUENO);
        return a;
    }

    /**
     * Taps the refresh button "↻" and hands the condition to Entorno.esperar as a supplier, so it
     * can be evaluated again as the list arrives.
     */
    private static void actualizar(Activity a, BooleanSupplier hasta) throws Exception {
        Entorno.con(a, "↻").performClick();
        Entorno.esperar(hasta);
    }

    /**
     * Builds product lines from flat triples of name, quantity and note: lineas("Alitas", 1, "")
     * gives one object with nombre, cantidad and personalizacion. An argument count that isn't a
     * multiple of three throws ArrayIndexOutOfBoundsException.
     */
    private static JSONArray lineas(Object... nombreCantidadNota) throws Exception {
        JSONArray ps = new JSONArray();
        for (int i = 0; i < nombreCantidadNota.length; i += 3)
            ps.put(new JSONObject().put("nombre", nombreCantidadNota[i]).put("cantidad", nombreCantidadNota[i + 1])
                    .put("personalizacion", nombreCantidadNota[i + 2]));
        return ps;
    }

    /**
     * Creates a WhatsApp-style order on the server, always paid "Efectivo", and returns the order
     * number that card headers show as "#n".
     */
    private static int pedido(String tipo, String cliente, String telefono, String direccion, String barrio,
                              JSONArray productos) throws Exception {
        return S.pedidoDeWhatsApp(new JSONObject().put("tipo_entrega", tipo).put("nombre_cliente", cliente)
                .put("telefono", telefono).put("direccion", direccion).put("barrio", barrio)
                .put("forma_pago", "Efectivo").put("productos", productos));
    }

    /** Toca el botón de etapa de la tarjeta y espera a que el servidor y el tablero la muestren. */
    private static void pasar(Activity a, int n, String tipo, String etapa) throws Exception {
        en(tarjeta(a, n, tipo), "Pasar a " + etapa).performClick();
        // The chip text is the stage with its first letter capitalised, e.g. "listo" becomes
        // "Listo".
        String chip = Character.toUpperCase(etapa.charAt(0)) + etapa.substring(1);
        // At entregado the card leaves the in-progress list, so that stage waits for the card to
        // vanish; other stages wait for their chip.
        Entorno.esperar(() -> etapa.equals(S.etapaDe(n)) && ("entregado".equals(etapa)
                ? tarjeta(a, n, tipo) == null : textos(tarjeta(a, n, tipo)).contains(chip)));
    }

    /**
     * Taps the first Switch in the window and returns the latest dialog, failing if it isn't
     * showing.
     */
    private static AlertDialog tocarInterruptor(Activity a) {
        Entorno.primero(a.getWindow().getDecorView(), Switch.class).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        return d;
    }

    /**
     * Only the last phrase spoken by the last TextToSpeech instance; earlier phrases can't be seen
     * here.
     */
    private static String dicho() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    /** La tarjeta en curso del pedido n (su cabecera es "#n · tipo"), o null. */
    private static ViewGroup tarjeta(Activity a, int n, String tipo) {
        TextView cabeza = hallar(a.getWindow().getDecorView(), ("#" + n + " · " + tipo)::equals);
        // The card is the grandparent of the header TextView.
        return cabeza == null ? null : (ViewGroup) cabeza.getParent().getParent();
    }

    /**
     * Like hallar, but on a miss it fails with the container's texts in the message.
     */
    private static TextView en(ViewGroup g, String texto) {
        TextView v = hallar(g, texto::equals);
        if (v == null) throw new AssertionError("no está «" + texto + "» en " + textos(g));
        return v;
    }

    /**
     * Depth-first pre-order search that returns the first TextView whose whole text satisfies p,
     * or null.
     */
    private static TextView hallar(View v, Predicate<String> p) {
        if (v instanceof TextView && p.test(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView r = hallar(((ViewGroup) v).getChildAt(i), p);
            if (r != null) return r;
        }
        return null;
    }

    private static List<String> textos(View v) {
        List<String> out = new ArrayList<>();
        // Collects every non-empty text in pre-order by running hallar with a predicate that
        // records the text and always returns false. A null view, such as a missing card, gives an
        // empty list, so conditions like textos(tarjeta(...)).contains(...) stay false instead of
        // throwing.
        hallar(v == null ? new View(RuntimeEnvironment.getApplication()) : v, s -> { if (!s.isEmpty()) out.add(s); return false; });
        return out;
    }
}
