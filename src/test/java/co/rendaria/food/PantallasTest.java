/*
 * Robolectric tests that drive the owner's settings, schedule and team screens by tapping their
 * visible texts, then check both the widgets and what the test server holds. Each test starts on a
 * fresh phone activated with the owner's code, and reaches each screen from the board through
 * abrir, which taps a text and builds the activity from the intent that tap started. delDueno
 * posts to the server with the board's stored id and key, so the screen can be compared with the
 * server's own data. comoCocina unlinks the board and activates a second app with a kitchen
 * invitation, so from then on a test acts as a kitchen phone.
 */
package co.rendaria.food;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static co.rendaria.food.Entorno.con;
import static co.rendaria.food.Entorno.esperar;
import static co.rendaria.food.Entorno.textos;
import static co.rendaria.food.NuevoPedidoTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.speech.tts.Voice;
import android.view.*;
import android.widget.*;

import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** Jobs 14, 15 and 16: Ajustes, Horario and Mi equipo, opened from the owner's board. */
@RunWith(RobolectricTestRunner.class)
public class PantallasTest {

    /**
     * Kept as a controller, not just the activity, so a test can pause and resume the board and
     * see settings reapplied.
     */
    private ActivityController<? extends Activity> abierta;
    private Activity tablero;

    /**
     * The phone is reset before the app opens, and the board is activated with the owner's code,
     * so every test starts with owner rights.
     */
    @Before public void antes() throws Exception {
        Entorno.celularNuevo();
        abierta = Entorno.abrirApp();
        tablero = abierta.get();
        Entorno.activar(tablero, Entorno.CODIGO_DUENO);
    }

    /**
     * Three voices are registered, but the dialog lists only the two Spanish ones, with Colombia
     * first although it was added last; the keep-screen-on switch reaches the board only after the
     * board resumes.
     */
    @Test public void ajustesDeVozPantallaCiudadYDiagnosticoYLaCocinaSinInterruptores() throws Exception {
        voz("en-us-x", Locale.US, Voice.QUALITY_HIGH, false);
        voz("es-es-x", new Locale("es", "ES"), Voice.QUALITY_NORMAL, true);
        voz("es-co-x", new Locale("es", "CO"), Voice.QUALITY_HIGH, false);
        PantallaAjustes a = abrir(tablero, "⚙", PantallaAjustes.class);
        // The owner's board starts with the screen flag cleared.
        assertFalse(pantallaEncendida(a));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        toca(a, "▶ Probar la voz");
        // The test button speaks the sample phrase through the last TextToSpeech instance the app
        // created.
        assertEquals(Frases.ejemplo(), tts.getLastSpokenText());
        // Once it starts speaking, the delay shows in «Último anuncio» (the voice switch repaints below).
        ShadowLooper.idleMainLooper();
        assertTrue(Diario.ultimaVoz(a) >= 0);

        tts.clearLastSpokenText();
        toca(a, "Elegir voz");
        AlertDialog voces = dialogo("Elige la voz (suena al tocarla)");
        ListAdapter lista = voces.getListView().getAdapter();
        assertEquals(2, lista.getCount());
        assertEquals("Voz 1 · Colombia (sin internet, alta calidad)", lista.getItem(0).toString());
        assertEquals("Voz 2 · España (necesita internet)", lista.getItem(1).toString());
        // Tapping the second entry stores its name, sets it on the engine and plays the sample
        // again, which is why the spoken text was cleared first.
        shadowOf(voces).clickOnItem(1);
        assertEquals("es-es-x", Ajustes.vozNombre(a));
        assertEquals("es-es-x", tts.getCurrentVoice().getName());
        assertEquals(Frases.ejemplo(), tts.getLastSpokenText());

        ((Switch) fila(a, "Voz de pedidos").getChildAt(1)).setChecked(false);
        ((Switch) fila(a, "Repetir hasta «Lo vi»").getChildAt(1)).setChecked(false);
        assertFalse(Ajustes.vozEncendida(a) || Ajustes.repetir(a));
        // The subtitle uses a decimal comma, for example "habló a los 1,4 s de llegar el aviso".
        assertTrue(Entorno.pantalla(a), ((TextView) ((ViewGroup) fila(a, "Último anuncio").getChildAt(0)).getChildAt(1))
                .getText().toString().matches("habló a los \\d+,\\d s de llegar el aviso"));
        ((Switch) fila(a, "Mantener la pantalla encendida").getChildAt(1)).setChecked(true);
        // A screen opened after the switch turns on already has the flag, while the board opened
        // earlier does not.
        assertTrue(pantallaEncendida(abrir(a, "Cambiar", PantallaHorario.class)));
        assertFalse(pantallaEncendida(tablero));
        abierta.pause().resume();   // back to the board
        assertTrue(pantallaEncendida(tablero));

        toca(a, "Definir");
        // The leading and trailing spaces typed here are trimmed before the city is stored and
        // shown.
        rellenar("Ciudad de las entregas", " La Virginia, Risaralda ");
        assertEquals("La Virginia, Risaralda", Ajustes.ciudadEntregas(a));
        con(a, "La Virginia, Risaralda");

        // The title's parent is the bar that takes the taps: four taps keep the engine diagnostic
        // hidden, and the fifth shows it.
        View barra = (View) con(a, "Ajustes").getParent();
        for (int i = 0; i < 4; i++) barra.performClick();
        assertFalse(Entorno.pantalla(a).contains("Motor de voz: "));
        barra.performClick();
        assertTrue(Entorno.pantalla(a).contains("Motor de voz: " + Voz.diagnostico() + "\n"));

        // On a kitchen phone the two voice switches are not shown, yet both settings read as on.
        PantallaAjustes cocina = abrir(comoCocina(), "⚙", PantallaAjustes.class);
        assertFalse(textos(cocina).contains("Voz de pedidos") || textos(cocina).contains("Repetir hasta «Lo vi»"));
        assertTrue(Ajustes.vozEncendida(cocina) && Ajustes.repetir(cocina));
    }

    /**
     * The server's schedule is read first so the finally block can save it back, which keeps later
     * tests unaffected by this one's changes.
     */
    @Test public void horarioSeMuestraSeRepiteElLunesSeGuardaYRechazaHorasIguales() throws Exception {
        JSONArray antes = delDueno("/sync", "", "").getJSONArray("horario");
        try {
            PantallaAjustes ajustes = abrir(tablero, "⚙", PantallaAjustes.class);
            PantallaHorario h = abrir(ajustes, "Cambiar", PantallaHorario.class);
            esperar(() -> textos(h).contains("Guardar horario"));
            // Index d matches the JSON entry at d, and each row's subtitle follows that day's
            // "cerrado" flag.
            for (int d = 0; d < 7; d++)
                assertEquals(antes.getJSONObject(d).getBoolean("cerrado") ? "Día de descanso: el bot no recibe pedidos"
                        : "Abierto", ((TextView) ((ViewGroup) fila(h, Horario.nombre(d)).getChildAt(0)).getChildAt(1)).getText().toString());
            // Entry 1 is Monday, the day that "Repetir" copies and whose "dia" is 1.
            JSONObject lunes = antes.getJSONObject(1);
            // Times become minutes of the day, so a closing time of 1290 goes to the picker below
            // as 21 h and 30 min.
            int abre = Horario.minutos(lunes.getString("apertura")), cierra = Horario.minutos(lunes.getString("cierre"));

            toca(h, "Repetir el horario del lunes en todos los días");
            // All seven cards now show Monday's opening time in 12-hour form.
            assertEquals(7, Collections.frequency(textos(h), "Abre\n" + Horario.hora12(abre)));
            toca(h, "Guardar horario");
            esperar(h::isFinishing);
            assertEquals("Horario guardado. El bot ya usa estas horas.", ShadowToast.getTextOfLatestToast());
            JSONArray semana = delDueno("/sync", "", "").getJSONArray("horario");
            for (int d = 0; d < 7; d++)
                assertEquals(lunes.toString().replace("\"dia\":1", "\"dia\":" + d), semana.getJSONObject(d).toString());

            PantallaHorario otra = abrir(ajustes, "Cambiar", PantallaHorario.class);
            toca(otra, "Abre\n" + Horario.hora12(abre));   // la primera tarjeta es la del lunes
            TimePickerDialog reloj = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
            // Setting Monday's opening to its own closing time makes the two equal, which saving
            // must refuse with reason horas_iguales for day 1, keeping the screen open and the
            // server unchanged.
            reloj.updateTime(cierra / 60, cierra % 60);
            boton(reloj, BUTTON_POSITIVE);
            toca(otra, "Guardar horario");
            assertEquals(Horario.motivo("horas_iguales", 1), ShadowToast.getTextOfLatestToast());
            assertFalse(otra.isFinishing());
            assertEquals(semana.toString(), delDueno("/sync", "", "").getJSONArray("horario").toString());
        } finally {
            delDueno("/accion", "horario_guardar", antes.toString());
        }

        // Once the schedule is restored, a kitchen phone that opens the schedule screen directly
        // gets the no_permitido toast and the screen finishes.
        comoCocina();
        PantallaHorario cocina = Robolectric.buildActivity(PantallaHorario.class).setup().get();
        assertEquals(Etapas.motivo("no_permitido"), ShadowToast.getTextOfLatestToast());
        assertTrue(cocina.isFinishing());
    }

    /**
     * A schedule that arrives while the screen is paused, and a save that fails while paused, must
     * both show once the screen resumes.
     */
    @Test public void elHorarioQueLlegaYElGuardadoQueFallaEnPausaSeVenAlVolver() throws Exception {
        PantallaAjustes ajustes = abrir(tablero, "⚙", PantallaAjustes.class);
        // With the local schedule gone, the screen has nothing to show until a sync brings one.
        Central.olvidarTodo(tablero);   // this phone has no schedule yet
        ActivityController<PantallaHorario> c;
        // Every stop is paired with a start in finally, so a failed step cannot leave the server
        // down for the other tests.
        Entorno.SERVIDOR.parar();
        try {
            toca(ajustes, "Cambiar");
            // The activity is built from the started intent rather than through abrir, so the
            // controller stays at hand for pause and resume.
            c = Robolectric.buildActivity(PantallaHorario.class, shadowOf(ajustes).getNextStartedActivity()).setup();
            esperar(Central::sinRed);   // its own sync found no server
            c.pause();
        } finally {
            Entorno.SERVIDOR.iniciar();
        }
        // The board's sync brings the schedule while the screen is paused.
        Enlace.sincronizar(tablero, "prueba", null);
        esperar(() -> Central.horario(tablero) != null);
        c.resume();
        PantallaHorario h = c.get();
        toca(h, "Repetir el horario del lunes en todos los días");

        Entorno.SERVIDOR.parar();
        try {
            toca(h, "Guardar horario");
            c.pause();
            // The failed save reports sin_red with day -1, meaning the failure belongs to no
            // particular day.
            esperar(() -> Horario.motivo("sin_red", -1).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            Entorno.SERVIDOR.iniciar();
        }
        c.resume();
        // After resuming, the save button is enabled again, so the owner can retry.
        assertTrue(con(h, "Guardar horario").isEnabled());
    }

    /**
     * One "Quitar" per member the server lists; an invitation shows first as "code · cocina" and
     * then, once used, as the name; removal cuts the device's key, and a second removal from a
     * stale screen gets the team's own refusal.
     */
    @Test public void equipoListaInvitaCompartePorWhatsAppYQuitaUnCelular() throws Exception {
        PantallaAjustes ajustes = abrir(tablero, "⚙", PantallaAjustes.class);
        PantallaEquipo e = abrir(ajustes, "Abrir", PantallaEquipo.class);
        esperar(() -> !textos(e).contains("Cargando…"));
        JSONArray hay = delDueno("/accion", "equipo", "").getJSONArray("equipo");
        assertEquals(hay.length(), Collections.frequency(textos(e), "Quitar"));
        for (Equipo.Celular c : Equipo.celulares(hay)) con(e, Equipo.titulo(c) + " · " + Etapas.nombreRol(c.rol));

        toca(e, "＋ Cocina");
        rellenar("Invitar a alguien de cocina", "Pedro Cocina");
        AlertDialog listo = dialogo("Código listo");
        // The code is the only text in the dialog made of exactly six digits.
        String codigo = ((TextView) busca(listo.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().matches("[0-9]{6}"))).getText().toString();
        con(e, codigo + " · cocina");
        boton(listo, BUTTON_POSITIVE);
        // The dialog's positive button opens a share chooser whose inner intent carries the
        // invitation text.
        Intent elegir = shadowOf(e).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, elegir.getAction());
        assertEquals(Equipo.mensajeDeInvitacion(codigo, Entorno.SERVIDOR.restaurante(), "cocina"),
                ((Intent) elegir.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Activating the code from another device id makes that device a member and returns the
        // key it would sync with.
        String clave = Entorno.post("/activar", "codigo", codigo, "id_app", "tablet-de-pedro").getString("clave");
        PantallaEquipo otra = abrir(ajustes, "Abrir", PantallaEquipo.class);
        esperar(() -> textos(otra).contains("Pedro Cocina · cocina"));
        // Opened before the removal, this screen keeps listing him, so it can try the same removal
        // later.
        PantallaEquipo vieja = abrir(ajustes, "Abrir", PantallaEquipo.class);
        esperar(() -> textos(vieja).contains("Pedro Cocina · cocina"));
        assertFalse(textos(otra).contains(codigo + " · cocina"));
        // Child 1 of the row is the view on its right, here the "Quitar" button.
        fila(otra, "Pedro Cocina · cocina").getChildAt(1).performClick();
        boton(dialogo("¿Quitar a Pedro Cocina?"), BUTTON_POSITIVE);
        esperar(() -> "Pedro Cocina ya no tiene acceso.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(textos(otra).contains("Pedro Cocina · cocina"));
        // The removed device's key no longer syncs.
        assertEquals("no_autorizado", Entorno.post("/sync", "id_app", "tablet-de-pedro", "clave", clave).getString("motivo"));
        // A screen still listing him gets the team's own refusal.
        fila(vieja, "Pedro Cocina · cocina").getChildAt(1).performClick();
        boton(dialogo("¿Quitar a Pedro Cocina?"), BUTTON_POSITIVE);
        esperar(() -> Equipo.motivo("celular_no_existe").equals(ShadowToast.getTextOfLatestToast()));
    }

    /* ---------- ayudas ---------- */

    private static <T extends Activity> T abrir(Activity desde, String boton, Class<T> clase) {
        // The tap must start an activity; getNextStartedActivity takes that intent off the queue,
        // and setup runs the lifecycle up to resumed.
        toca(desde, boton);
        return Robolectric.buildActivity(clase, shadowOf(desde).getNextStartedActivity()).setup().get();
    }

    /** The Estilo.fila with that title: [column of title and subtitle, view on the right]. */
    private static ViewGroup fila(Activity a, String titulo) { return (ViewGroup) con(a, titulo).getParent().getParent(); }

    private static boolean pantallaEncendida(Activity a) {
        // The bit is set only while the window keeps the screen on.
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static void voz(String nombre, Locale idioma, int calidad, boolean red) {
        // Here red is the Voice constructor's requires-network flag, which the dialog shows as
        // "necesita internet".
        ShadowTextToSpeech.addVoice(new Voice(nombre, idioma, calidad, Voice.LATENCY_NORMAL, red, Collections.emptySet()));
    }

    /** The owner invites a kitchen phone (over HTTP); this phone is unlinked and activated with that code. */
    private Activity comoCocina() throws Exception {
        // The invitation is made over HTTP while the board is still linked, since desautorizar
        // comes after it.
        String codigo = delDueno("/accion", "equipo_invitar", "cocina").getString("codigo");
        Central.desautorizar(tablero);
        Activity otra = Entorno.abrirApp().get();
        Entorno.activar(otra, codigo);
        assertEquals("cocina", Ajustes.rol(otra));
        return otra;
    }

    private JSONObject delDueno(String ruta, String accion, String a) throws Exception {
        // The board's stored id and key authorize the call; accion and a carry each request, and b
        // is always "Tablet".
        return Entorno.post(ruta, "id_app", Ajustes.idApp(tablero), "clave", Ajustes.clave(tablero),
                "accion", accion, "a", a, "b", "Tablet");
    }
}
