/*
 * Robolectric tests for the work done without a screen: spoken reminders repeated until «Lo vi»,
 * syncs started by boot and by the retry alarm, and push messages and tokens. A sync counts as
 * done when Central's listener raises cambios; sincronizado notes the count, runs an action and
 * waits for it to rise. Before each test the phone is reset, any reminder chain is stopped,
 * Centinela's static vivo field is set to false by reflection and the listener is registered;
 * after each test the listener is removed and the field reset, so one test's state does not reach
 * the next.
 */
package co.rendaria.food;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import com.google.firebase.messaging.RemoteMessage;

/** What runs without the screen: reminders and «Lo vi» (jobs 4, 5), boot, alarm and push (job 17). */
@RunWith(RobolectricTestRunner.class)
public class SegundoPlanoTest {

    private Application app;
    private ShadowAlarmManager alarmas;
    /** Central tells its listeners last, once a list has been taken in: the end of a sync. */
    private int cambios;
    private final Central.Oyente oyente = () -> cambios++;

    @Before public void antes() throws Exception {
        Entorno.celularNuevo();
        app = RuntimeEnvironment.getApplication();
        alarmas = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Insistencia.revisar(app);   // nothing unseen: stops a chain left by an earlier test
        // The service is never really running between tests, so the field is forced false to
        // match.
        centinelaVivo(false);
        Central.oyente(oyente, true);
    }

    @After public void despues() throws Exception {
        Central.oyente(oyente, false);
        centinelaVivo(false);
    }

    /**
     * A new order is said once; a reminder follows exactly one CADA_MS later and another after the
     * next; «Lo vi» silences them; an order stamped more than TOPE_MS ago is said once and never
     * repeated.
     */
    @Test public void recuerdaCadaMedioMinutoHastaElLoViDelAvisoYNoPasaDeUnaHora() throws Exception {
        activar();
        int n = pedido();
        sincronizado(() -> Enlace.sincronizar(app, "prueba", null));
        assertEquals(1, Central.sinVer(app).size());
        assertEquals(n, Central.sinVer(app).get(0).numero);
        ShadowTextToSpeech voz = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(Frases.anuncio(Central.sinVer(app).get(0)), voz.getLastSpokenText());

        int antes = voz.getSpokenTextList().size();
        // One second short of the period nothing new is said; the next second brings the reminder.
        ShadowLooper.idleMainLooper(Insistencia.CADA_MS - 1000, TimeUnit.MILLISECONDS);
        assertEquals(antes, voz.getSpokenTextList().size());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(antes + 1, voz.getSpokenTextList().size());
        assertEquals(Frases.recordatorio(Central.sinVer(app)), voz.getLastSpokenText());
        ShadowLooper.idleMainLooper(Insistencia.CADA_MS, TimeUnit.MILLISECONDS);
        assertEquals(antes + 2, voz.getSpokenTextList().size());

        // «Lo vi» from the foreground notice: its action reaches LoViReceiver.
        ServiceController<Centinela> centinela = Robolectric.buildService(Centinela.class).create();
        Notification aviso = shadowOf(centinela.get()).getLastForegroundNotification();
        assertEquals(Frases.titulo(Central.sinVer(app).get(0)), aviso.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lo vi", aviso.actions[0].title.toString());
        aviso.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertTrue(Central.sinVer(app).isEmpty());
        // After «Lo vi» the notice is replaced by one with no action buttons.
        assertNull("aviso tranquilo", shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Centinela.AVISO_ID).actions);
        antes = voz.getSpokenTextList().size();
        ShadowLooper.idleMainLooper(3 * Insistencia.CADA_MS, TimeUnit.MILLISECONDS);
        assertEquals(antes, voz.getSpokenTextList().size());

        // A notice that arrived an hour ago is said once and not repeated. Without waiting an
        // hour, the server's list is handed to Central as Enlace does, stamped an hour back.
        int viejo = pedido();
        JSONObject lista = Entorno.post("/sync", "id_app", Ajustes.idApp(app), "clave", Ajustes.clave(app));
        // The stamp is TOPE_MS plus one second in the past, just beyond the hour limit.
        Central.llegoLista(app, lista, System.currentTimeMillis() - Insistencia.TOPE_MS - 1000, "prueba");
        assertEquals(viejo, Central.sinVer(app).get(0).numero);
        assertEquals(antes + 1, voz.getSpokenTextList().size());
        ShadowLooper.idleMainLooper(Insistencia.CADA_MS, TimeUnit.MILLISECONDS);
        assertEquals(antes + 1, voz.getSpokenTextList().size());
        centinela.destroy();
    }

    /**
     * Boot does nothing before activation, and a timezone change does nothing even after it; an
     * activated boot syncs, starts Centinela and arms a retry alarm that syncs again and rearms
     * itself.
     */
    @Test public void alEncenderElCelularSincronizaYArmaLaAlarmaQueAlSonarVuelveASincronizar() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertTrue("sin activar no hay alarma", alarmas.getScheduledAlarms().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
        // -1 records that no sync has run yet.
        assertEquals(-1, Diario.syncTardo(app));

        activar();
        int n = pedido();
        new Arranque().onReceive(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertTrue(alarmas.getScheduledAlarms().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());

        sincronizado(() -> app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        assertTrue(tiene(Central.pedidos(app), n));
        assertEquals(Centinela.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarma = alarmas.peekNextScheduledAlarm();
        assertNotNull(alarma);
        assertEquals(ReintentoReceiver.class.getName(),
                shadowOf(alarma.operation).getSavedIntent().getComponent().getClassName());
        // The one-second margin covers the time spent between arming the alarm and this check.
        assertTrue(alarma.triggerAtTime >= android.os.SystemClock.elapsedRealtime() + Reintento.CADA_MS - 1000);

        int otro = pedido();
        // The clock moves a full period first, so the next alarm must be armed at least a period
        // after the first.
        ShadowLooper.idleMainLooper(Reintento.CADA_MS, TimeUnit.MILLISECONDS);
        sincronizado(() -> alarmas.fireAlarm(alarma));
        assertTrue(tiene(Central.pedidos(app), otro));
        ShadowAlarmManager.ScheduledAlarm otra = alarmas.peekNextScheduledAlarm();
        assertNotNull("la alarma se vuelve a armar", otra);
        assertTrue(otra.triggerAtTime >= alarma.triggerAtTime + Reintento.CADA_MS);
    }

    /**
     * Only pushes of type "sync" count; a new token is sent with the next sync, while a repeated
     * token starts none, and the order is then fetched by the push's delayed second pass.
     */
    @Test public void unPushDeSyncSincronizaYUnTokenNuevoSeInformaUnaSolaVez() throws Exception {
        activar();
        PushPedido push = Robolectric.buildService(PushPedido.class).create().get();
        push.onMessageReceived(new RemoteMessage.Builder("x").addData("tipo", "otro").build());
        // An ignored push leaves the push time at 0 and starts no service.
        assertEquals(0, Diario.ultimoPush(app));
        assertNull(shadowOf(app).getNextStartedService());

        int n = pedido();
        sincronizado(() -> push.onMessageReceived(new RemoteMessage.Builder("x").addData("tipo", "sync").build()));
        assertTrue(Diario.ultimoPush(app) > 0);
        assertEquals(Centinela.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(tiene(Central.pedidos(app), n));

        sincronizado(() -> push.onNewToken("t1"));
        assertEquals("t1", Ajustes.tokenFcm(app));
        // An empty pending token means the sync delivered it to the server.
        assertEquals("", Ajustes.tokenPorEnviar(app));   // the sync carried it

        // The same token again syncs nothing: the next order comes with the push's second pass.
        int otro = pedido();
        sincronizado(() -> {
            push.onNewToken("t1");
            // Waiting PRONTO_MS lets the delayed pass after the push run inside the same wait.
            ShadowLooper.idleMainLooper(Reintento.PRONTO_MS, TimeUnit.MILLISECONDS);
        });
        assertTrue(tiene(Central.pedidos(app), otro));
        // The log shows the sync came from that pass and not from the token.
        assertTrue(Diario.lineas(app), Diario.lineas(app).contains("(repaso tras el aviso)"));
        assertFalse(Diario.lineas(app), Diario.lineas(app).contains("(token nuevo)"));

        PushPedido.pedirToken(app);   // no Firebase config ships: it ends in its own catch
        assertEquals("t1", Ajustes.tokenFcm(app));
    }


    /** The owner's code through Enlace.activar, and its first sync (the board's baseline). */
    private void activar() throws Exception {
        // A one-slot array lets the lambda record the result.
        boolean[] hecho = {false};
        sincronizado(() -> Enlace.activar(app, Entorno.CODIGO_DUENO, (ok, motivo) -> hecho[0] = ok));
        assertTrue(hecho[0]);
        shadowOf(app).clearStartedServices();   // that sync started Centinela
    }

    /** Does what leads to a sync and waits until Central has taken the list in. */
    private void sincronizado(Runnable hacer) throws Exception {
        // Read before the action runs, so a quick sync cannot finish unnoticed.
        int antes = cambios;
        hacer.run();
        Entorno.esperar(() -> cambios > antes);
    }

    private static int pedido() throws Exception {
        // Posts a pickup order to the test server as if it came from WhatsApp, and returns its
        // number for the checks.
        return Entorno.SERVIDOR.pedidoDeWhatsApp(new JSONObject().put("nombre_cliente", "Carla Fondo")
                .put("telefono", "3107654321").put("tipo_entrega", "recoger").put("forma_pago", "efectivo")
                .put("productos", new JSONArray().put(new JSONObject().put("nombre", "Hawaiana Mediana").put("cantidad", 1))));
    }

    private static boolean tiene(List<Pedido> pedidos, int numero) {
        for (Pedido p : pedidos) if (p.numero == numero) return true;
        return false;
    }

    private static void centinelaVivo(boolean v) throws Exception {
        // vivo is a static field, so reflection sets it on the class with a null target.
        java.lang.reflect.Field f = Centinela.class.getDeclaredField("vivo");
        f.setAccessible(true);
        f.set(null, v);
    }
}
