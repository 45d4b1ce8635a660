/*
 * Owner-only editor for the weekly hours the WhatsApp bot takes orders in. It keeps two arrays:
 * oficial, the last schedule from Central, and edicion, a working copy that the switches and time
 * pickers change in place; Horario.iguales compares them to detect unsaved changes for the back
 * prompt and for save. If Central has no schedule yet, it requests a sync and adopts the first
 * schedule that arrives through cambio, while it is a Central listener or on resuming. pintar
 * rebuilds the whole screen after every change. guardar validates, sends edicion as JSON and
 * closes the screen on success.
 */
package co.rendaria.food;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import org.json.JSONObject;

// Pantalla "Horario de atención": el dueño define qué días y a qué horas
// recibe pedidos el bot de WhatsApp. Solo el dueño entra (Ajustes.rol()).
public class PantallaHorario extends Activity implements Central.Oyente {

    /**
     * Edited in place through the Dia objects passed to the day cards. Null means no schedule has
     * been received yet.
     */
    private Horario.Dia[] edicion;      // lo que el dueño está tocando
    private Horario.Dia[] oficial;      // lo último que entregó la central
    private boolean guardando = false;
    /**
     * Tracks the onResume/onPause window. It gates cambio.
     */
    private boolean visible = false;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Estilo.prepararVentana(this);
        if (!"dueno".equals(Ajustes.rol(this))) {
            Toast.makeText(this, Etapas.motivo("no_permitido"), Toast.LENGTH_LONG).show();
            finish(); return;
        }
        oficial = Central.horario(this);
        edicion = Horario.copia(oficial);
        // A sync is requested only when Central has no cached schedule.
        if (oficial == null) Enlace.sincronizar(this, "horario", null);
        pintar();
    }

    @Override protected void onResume() {
        super.onResume();
        visible = true;
        // Registered only while in the foreground. onPause unregisters it before calling super.
        Central.oyente(this, true);
        // A schedule that reached Central while paused is taken now.
        cambio();
    }

    @Override protected void onPause() {
        visible = false;
        Central.oyente(this, false);
        super.onPause();
    }

    // El horario puede llegar a la central mientras esta pantalla está abierta;
    // solo se toma si todavía no había uno.
    public void cambio() {
        // Ignored while paused, while saving, or once oficial exists, so a later push never
        // replaces edits in progress.
        if (!visible || guardando || oficial != null) return;
        oficial = Central.horario(this);
        edicion = Horario.copia(oficial);
        pintar();
    }

    private boolean sinGuardar() {
        // A null edicion never counts as unsaved, so back exits directly while the schedule is
        // loading.
        return edicion != null && !Horario.iguales(oficial, edicion);
    }

    // Un "volver" con cambios sin guardar no puede descartarlos en silencio.
    @Override public void onBackPressed() {
        if (!sinGuardar()) { super.onBackPressed(); return; }
        new AlertDialog.Builder(this)
            .setTitle("¿Salir sin guardar?")
            .setMessage("Cambiaste el horario pero no lo guardaste: "
                    + "el bot sigue con el de antes.")
            .setPositiveButton("Salir sin guardar", new DialogInterface.OnClickListener() {
                // finish discards edicion, and nothing is sent.
                public void onClick(DialogInterface d, int w) { finish(); }})
            .setNegativeButton("Seguir editando", null).show();
    }

    /* --- interfaz ----------------------------------------------------------- */

    private void pintar() {
        // Creates a new view tree and sets it as the content view. Every edit calls this again.
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(0xFFF2F5F6);
        raiz.addView(Estilo.barra(this,
                Estilo.iconoBarra(this, "←", new View.OnClickListener() {
                    // The back arrow goes through onBackPressed, so the unsaved-changes prompt
                    // also applies to it.
                    public void onClick(View v) { onBackPressed(); } }),
                "Horario de atención", null), Estilo.ancho());

        ScrollView scroll = new ScrollView(this);
        LinearLayout lista = new LinearLayout(this);
        lista.setOrientation(LinearLayout.VERTICAL);
        lista.setPadding(dp(16), dp(8), dp(16), dp(24));
        scroll.addView(lista);
        raiz.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(raiz);

        // With no schedule there are no day cards and no save button, only the placeholder.
        if (edicion == null) {
            lista.addView(Estilo.texto(this, "Trayendo el horario del local…",
                    15, 0xFF778388, false));
            return;
        }

        lista.addView(Estilo.texto(this,
                "Este es el horario que usa el bot de WhatsApp para recibir "
                + "pedidos. El bot empieza a atender un poco antes de la hora de "
                + "apertura y deja de recibir pedidos en punto a la hora de cierre. "
                + "Si cierras pasada la medianoche, pon la hora de la madrugada "
                + "(ej.: abre 6:00 p. m., cierra 2:00 a. m.).",
                13, 0xFF778388, false), conMargen(0));

        // edicion is indexed by day value, and ORDEN maps each display position to that index.
        for (int i = 0; i < Horario.ORDEN.length; i++)
            lista.addView(tarjetaDelDia(edicion[Horario.ORDEN[i]]), conMargen(10));

        lista.addView(Estilo.boton(this, "Repetir el horario del lunes en todos los días",
                0xFFE6F3F4, Estilo.marca(this), new View.OnClickListener() {
            // Copies day 1 onto every day, as the button label says. The change stays local until
            // saved.
            public void onClick(View v) { Horario.repetir(edicion, 1); pintar(); } }),
            conMargen(14));

        // Aviso de cómo el horario guardado se combina con el encendido manual.
        TextView aviso = Estilo.texto(this,
                "Al guardar, este horario vuelve a mandar: si habías encendido el bot a "
                + "mano, se quita. Si lo habías apagado a mano, sigue apagado y solo "
                + "cambia la hora en que se enciende solo. Para parar el bot un rato usa "
                + "el botón de encendido de la pantalla principal.",
                12, 0xFF778388, false);
        aviso.setPadding(0, dp(10), 0, 0);
        lista.addView(aviso);

        Button guardar = Estilo.boton(this,
                guardando ? "Guardando…" : "Guardar horario",
                Estilo.marca(this), Color.WHITE, new View.OnClickListener() {
            public void onClick(View v) { guardar(); } });
        guardar.setTextSize(17);
        // Disabled while saving. guardar also returns early in that state.
        guardar.setEnabled(!guardando);
        lista.addView(guardar, conMargen(14));
    }

    // Una tarjeta por día: abierto/cerrado + las horas al lado.
    private LinearLayout tarjetaDelDia(final Horario.Dia d) {
        LinearLayout tarjeta = Estilo.tarjeta(this);
        Switch prender = new Switch(this);
        // Toggling writes cerrado into the shared Dia in edicion and repaints, which adds or hides
        // the time buttons.
        prender.setChecked(!d.cerrado);
        prender.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton b, boolean on) {
                d.cerrado = !on; pintar(); } });
        tarjeta.addView(Estilo.fila(this, Horario.nombre(d.dia),
                d.cerrado ? "Día de descanso: el bot no recibe pedidos" : "Abierto",
                prender));
        // Closed days get no time buttons and no midnight note.
        if (d.cerrado) return tarjeta;

        // Dos botones que abren el reloj: uno para la apertura y otro para el cierre.
        LinearLayout horas = new LinearLayout(this);
        horas.setOrientation(LinearLayout.HORIZONTAL);
        horas.addView(Estilo.boton(this, "Abre\n" + Horario.hora12(d.apertura),
                0xFFE6F3F4, Estilo.marca(this), new View.OnClickListener() {
            public void onClick(View v) { pedirHora(d, true); } }),
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        horas.addView(new View(this), new LinearLayout.LayoutParams(dp(8), 1));
        horas.addView(Estilo.boton(this, "Cierra\n" + Horario.hora12(d.cierre),
                0xFFE6F3F4, Estilo.marca(this), new View.OnClickListener() {
            public void onClick(View v) { pedirHora(d, false); } }),
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        tarjeta.addView(horas, Estilo.ancho());

        // Si cierra pasada la medianoche, se avisa que el cierre cae en el día siguiente.
        if (Horario.cruzaMedianoche(d)) {
            TextView nota = Estilo.texto(this,
                    "Cierra de madrugada, ya en el día siguiente",
                    12, 0xFF778388, false);
            nota.setPadding(0, dp(6), 0, 0);
            tarjeta.addView(nota);
        }
        return tarjeta;
    }

    private void pedirHora(final Horario.Dia d, final boolean apertura) {
        // Times are minutes since midnight. For example, 6:30 p.m. is 18*60+30 = 1110.
        int cur = apertura ? d.apertura : d.cierre;
        TimePickerDialog reloj = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker p, int hh, int mm) {
                // The picker gives hours 0 to 23, so new values are always below 1440. For
                // example, 2:15 a.m. becomes 135.
                if (apertura) d.apertura = hh * 60 + mm;
                else          d.cierre = hh * 60 + mm;
                pintar();
            }
        }, (cur / 60) % 24, cur % 60, false);   // reloj de 12 h con a. m./p. m.
        reloj.setTitle(Horario.nombre(d.dia) + (apertura ? ": ¿a qué hora abre?"
                                                         : ": ¿a qué hora cierra?"));
        reloj.show();
    }

    /* --- guardar ------------------------------------------------------------ */

    private void guardar() {
        if (guardando) return;
        // An empty string means valid. Otherwise the string is the message shown, and nothing is
        // sent.
        String mal = Horario.error(edicion);
        if (!mal.isEmpty()) {                    // no mandar nada si no está listo
            Toast.makeText(this, mal, Toast.LENGTH_LONG).show();
            return;
        }
        // Saving an unchanged schedule sends no request.
        if (!sinGuardar()) {
            Toast.makeText(this, "No hay cambios que guardar.", Toast.LENGTH_SHORT).show();
            return;
        }
        guardando = true;
        // Repaints so the button reads "Guardando…" and is disabled while the request runs.
        pintar();
        Enlace.accion(this, "horario_guardar", Horario.aJson(edicion), "",
                new Enlace.AlTerminarConDatos() {
            public void listo(boolean ok, String motivo, JSONObject dato) {
                guardando = false;
                if (ok) {
                    Toast.makeText(PantallaHorario.this,
                            "Horario guardado. El bot ya usa estas horas.", Toast.LENGTH_LONG).show();
                    // oficial is updated first so nothing counts as unsaved when the screen
                    // finishes.
                    oficial = Horario.copia(edicion);
                    finish();
                } else {
                    // The reply may name the offending day in "dia". -1 means no day, and
                    // Horario.motivo receives it either way.
                    int dia = dato != null ? dato.optInt("dia", -1) : -1;
                    Toast.makeText(PantallaHorario.this,
                            Horario.motivo(motivo, dia), Toast.LENGTH_LONG).show();
                    // A repaint re-enables the save button, also while paused, so it is ready on return.
                    pintar();
                }
            }
        });
    }

    private LinearLayout.LayoutParams conMargen(int topDp) {
        // Full-width params with only a top margin, given in dp.
        LinearLayout.LayoutParams p = Estilo.ancho();
        p.setMargins(0, dp(topDp), 0, 0);
        return p;
    }

    private int dp(int v) { return Estilo.dp(this, v); }
}
