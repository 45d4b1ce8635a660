/*
 * The launcher and the order board. A phone that isn't activated sees the code field; once
 * activated, the board for its role: the bot and the customer notices (owner), the orders in
 * progress as cards with the button to their next stage, the recent and cancelled ones, the «Lo vi»
 * bar while there is unseen news and a note when the server could not be reached. pintar rebuilds
 * the whole screen from Central and Ajustes, so Central.Oyente only has to call it again.
 */
package co.rendaria.food;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Central calls cambio() on the registered listener. This activity registers itself in onResume
 * and removes itself in onPause, so only the screen in front repaints.
 */
public class MainActivity extends Activity implements Central.Oyente {

    /**
     * Same values as the private gray and text colours in Estilo, which this class cannot reach.
     * CLARO is the pale background of the secondary buttons and of the stage chip.
     */
    private static final int GRIS = 0xFF778388;
    private static final int TEXTO = 0xFF21282B;
    private static final int CLARO = 0xFFE6F3F4;

    /**
     * pintar replaces this with a new ScrollView each time, after reading the old one's position.
     * It is null before the first paint.
     */
    private ScrollView scroll;
    /** Cards of the orders in progress, in the order shown (oldest first). */
    private final Map<Integer, View> tarjetas = new LinkedHashMap<>();
    /** Orders with a stage change or cancellation on its way: their buttons wait. */
    private final Set<Integer> ocupados = new HashSet<>();

    /**
     * Only between onCreate and onDestroy; every server callback checks it before touching views.
     */
    private boolean vivo = false;
    /**
     * True while Enlace.activar is pending. It disables the Activar button and makes activar()
     * ignore further taps.
     */
    private boolean activando = false;
    /**
     * Error sentence shown under the code field. An empty string means there is no error, and each
     * new attempt clears it.
     */
    private String errorActivacion = "";
    /**
     * Non-null only while the activation screen is on display. pintar sets it to null, and only
     * pintarActivacion creates it again.
     */
    private EditText campoCodigo;
    /** First paint with orders after opening, and «Lo vi» just tapped: both may scroll to the newest. */
    private boolean primerCiclo = true;
    /**
     * Set by the «Lo vi» button. bajarSiCorresponde hands it to Tablero once and then resets it.
     */
    private boolean revisado = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Set before arrancar so any callback started from there already sees the activity as
        // alive.
        vivo = true;
        // The screen is painted in onResume, which always follows.
        if (Ajustes.activado(this)) arrancar();
    }

    @Override protected void onResume() {
        super.onResume();
        // The listener is registered before painting, so a change that lands during or after this
        // paint triggers another repaint.
        Central.oyente(this, true);
        // Repaints so times ("hace 4 min") and anything changed while away are current.
        pintar();
    }

    @Override protected void onPause() {
        // Removed before super.onPause, so Central cannot make a window that is leaving the screen
        // repaint.
        Central.oyente(this, false);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Enlace callbacks can still arrive after this. Each one checks vivo and returns without
        // touching the discarded views.
        vivo = false;
        super.onDestroy();
    }

    /**
     * On the activation screen campoCodigo is set and the phone is not activated. A repaint there
     * would rebuild the EditText and erase what the person has typed.
     */
    @Override public void cambio() {
        // While the code is being typed on the activation screen nothing there depends on Central,
        // so the field is left alone.
        if (campoCodigo != null && !Ajustes.activado(this)) return;
        pintar();
    }

    /** Lo que la app hace al abrir ya activada (y justo después de activarse). */
    private void arrancar() {
        // Called from onCreate when the phone is already activated, and from the activation
        // callback on success. It is not called from onResume, so coming back to the screen does
        // not repeat these start-up calls.
        Centinela.iniciarSiCorresponde(this);
        Reintento.programar(this);
        Voz.calentar(this);
        PushPedido.pedirToken(this);
        Enlace.sincronizar(this, "app abierta", null);
    }

    private void pintar() {
        // Each paint, so the role set by activation and a change in Ajustes reach this window.
        Estilo.prepararVentana(this);
        // Read before the new ScrollView replaces the old one, so the list keeps its position
        // across repaints. The first paint starts at 0.
        final int y = scroll == null ? 0 : scroll.getScrollY();
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(0xFFF2F5F6);
        // Both point into the view tree being discarded. pintarActivacion recreates the field, and
        // pintarTablero refills the card map.
        campoCodigo = null;
        tarjetas.clear();

        scroll = new ScrollView(this);
        LinearLayout contenido = new LinearLayout(this);
        contenido.setOrientation(LinearLayout.VERTICAL);
        contenido.setPadding(dp(16), dp(4), dp(16), dp(24));
        scroll.addView(contenido);

        // Not activated shows the code screen. A worker who switched the app off sees only the
        // «Encender» card. The owner, and a worker whose app is on, get the board. The owner never
        // gets the off card, because esTrabajador is false for «dueno».
        if (!Ajustes.activado(this)) {
            raiz.addView(Estilo.barra(this, null, "Rendaria Pedidos", null), Estilo.ancho());
            pintarActivacion(contenido);
        } else {
            raiz.addView(barra(), Estilo.ancho());
            if (Etapas.esTrabajador(Ajustes.rol(this)) && Ajustes.apagada(this)) {
                pintarApagada(contenido);
            } else {
                // Added to raiz, not to the scrolling content, so the «Lo vi» strip stays fixed
                // under the top bar while the list scrolls.
                View loVi = barraLoVi();
                if (loVi != null) raiz.addView(loVi, Estilo.ancho());
                pintarTablero(contenido);
            }
        }
        // A height of 0 with weight 1 makes the scroll take whatever height the bars above leave.
        raiz.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(raiz);
        // Restores the saved position before the first draw of the new tree, so the screen does
        // not jump from the top to y.
        Estilo.scrollSinParpadeo(scroll, null, y);
        // Posted so the check runs after layout, when card tops and heights are known. It only
        // runs when the board has at least one order card.
        if (!tarjetas.isEmpty()) scroll.post(new Runnable() { public void run() { bajarSiCorresponde(); } });
    }

    // --- activación ----------------------------------------------------------

    private void pintarActivacion(LinearLayout contenido) {
        contenido.addView(Estilo.seccion(this, "Activar este celular"));
        LinearLayout t = Estilo.tarjeta(this);
        // Shown when the phone lost its authorization. In that case the same field accepts a new
        // code.
        if (Ajustes.sinAutorizacion(this)) {
            t.addView(Estilo.aviso(this, "Este celular ya no está autorizado para recibir los pedidos. "
                    + "Pide un código nuevo al dueño y escríbelo aquí."), conMargen(6));
        }
        t.addView(Estilo.texto(this, "Escribe el código de activación que te dio el restaurante.",
                14, GRIS, false), conMargen(6));
        campoCodigo = new EditText(this);
        campoCodigo.setSingleLine(true);
        campoCodigo.setHint("Código");
        // The field accepts digits only, through the numeric keyboard.
        campoCodigo.setInputType(InputType.TYPE_CLASS_NUMBER);
        campoCodigo.setTextSize(22);
        campoCodigo.setGravity(Gravity.CENTER);
        t.addView(campoCodigo, conMargen(10));
        if (!errorActivacion.isEmpty()) {
            t.addView(Estilo.texto(this, errorActivacion, 14, 0xFFC62828, false), conMargen(4));
        }
        Button activar = Estilo.boton(this, activando ? "Activando…" : "Activar",
                Estilo.marca(this), 0xFFFFFFFF, new View.OnClickListener() {
            public void onClick(View v) { activar(); } });
        // Disabled while a request is pending, and the label switches to «Activando…».
        activar.setEnabled(!activando);
        t.addView(activar, conMargen(12));
        contenido.addView(t, Estilo.ancho());
    }

    private void activar() {
        // A second tap while activating, or a tap when the field is gone, does nothing.
        if (activando || campoCodigo == null) return;
        final String codigo = campoCodigo.getText().toString().trim();
        if (codigo.isEmpty()) {
            Toast.makeText(this, "Escribe el código.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The repaint shows the disabled «Activando…» button before the request starts. It also
        // builds a fresh, empty field, and codigo was already read before that.
        activando = true;
        errorActivacion = "";
        pintar();
        Enlace.activar(this, codigo, new Enlace.AlTerminar() {
            public void listo(boolean ok, String motivo) {
                activando = false;
                // activando is reset even when the activity is gone, but the views are left alone.
                if (!vivo) return;
                // Enlace.activar already queued the first sync; arrancar's own is dropped while that
                // one still waits, and is a harmless second one once it has started.
                if (ok) arrancar();
                else errorActivacion = Etapas.motivo(motivo);
                pintar();
                // The repaint drew an empty field: a refusal keeps what was typed.
                if (!ok && campoCodigo != null) campoCodigo.setText(codigo);
            }
        });
    }

    // --- barra ---------------------------------------------------------------

    private LinearLayout barra() {
        final String rol = Ajustes.rol(this);
        LinearLayout iconos = new LinearLayout(this);
        iconos.setOrientation(LinearLayout.HORIZONTAL);
        // Only the owner gets «＋», which opens the screen for a new order.
        if ("dueno".equals(rol)) {
            iconos.addView(Estilo.iconoBarra(this, "＋", new View.OnClickListener() {
                public void onClick(View v) { startActivity(new Intent(MainActivity.this, NuevoPedido.class)); } }));
        }
        // Only cocina and domiciliario get the power icon. The owner cannot switch the app off
        // from here.
        if (Etapas.esTrabajador(rol)) {
            iconos.addView(Estilo.iconoBarra(this, "⏻", new View.OnClickListener() {
                public void onClick(View v) { apagarOEncender(); } }));
        }
        // Starts a sync and shows the toast right away. This click does not repaint.
        iconos.addView(Estilo.iconoBarra(this, "↻", new View.OnClickListener() {
            public void onClick(View v) {
                Enlace.sincronizar(MainActivity.this, "a mano", null);
                Toast.makeText(MainActivity.this, "Actualizando…", Toast.LENGTH_SHORT).show();
            } }));
        iconos.addView(Estilo.iconoBarra(this, "⚙", new View.OnClickListener() {
            public void onClick(View v) { startActivity(new Intent(MainActivity.this, PantallaAjustes.class)); } }));
        String nombre = Ajustes.restaurante(this);
        // An empty restaurant name falls back to the app name.
        return Estilo.barra(this, null, nombre.isEmpty() ? "Rendaria Pedidos" : nombre, iconos);
    }

    private void apagarOEncender() {
        // Turning the app back on needs no confirmation. Turning it off asks first, because the
        // phone then stops receiving orders.
        if (Ajustes.apagada(this)) {
            Centinela.encenderApp(this);
            // pintar reads Ajustes.apagada again and switches between the off card and the board.
            pintar();
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle("¿Apagar la app?")
            .setMessage("Dejas de recibir pedidos y avisos en este celular hasta que la vuelvas a encender.")
            .setPositiveButton("Apagar", new DialogInterface.OnClickListener() {
                // Repaints right after switching off, which replaces the board with the off card.
                public void onClick(DialogInterface d, int w) { Centinela.apagarApp(MainActivity.this); pintar(); }})
            .setNegativeButton("Cancelar", null).show();
    }

    private void pintarApagada(LinearLayout contenido) {
        LinearLayout t = Estilo.tarjeta(this);
        t.addView(Estilo.texto(this, "La app está apagada", 18, TEXTO, true), conMargen(6));
        t.addView(Estilo.texto(this, "No recibes pedidos ni avisos en este celular.", 14, GRIS, false), conMargen(4));
        t.addView(Estilo.boton(this, "Encender", Estilo.marca(this), 0xFFFFFFFF, new View.OnClickListener() {
            public void onClick(View v) { Centinela.encenderApp(MainActivity.this); pintar(); } }), conMargen(12));
        contenido.addView(t, conMargen(12));
    }

    /** La franja de «Lo vi» mientras haya novedades sin ver; null si no hay. */
    private View barraLoVi() {
        // Central.sinVer decides which news counts as unseen. An empty list removes the strip.
        List<Tablero.Aviso> sin = Central.sinVer(this);
        if (sin.isEmpty()) return null;
        StringBuilder et = new StringBuilder();
        // Joins at most the first six labels with " · ". For example, with 8 unseen items the
        // strip reads "8 novedades sin ver:" followed by six labels. With exactly one item, that
        // item's own title is shown instead.
        for (int i = 0; i < sin.size() && i < 6; i++) et.append(i == 0 ? "" : " · ").append(Frases.etiqueta(sin.get(i)));
        LinearLayout f = new LinearLayout(this);
        f.setOrientation(LinearLayout.HORIZONTAL);
        f.setGravity(Gravity.CENTER_VERTICAL);
        f.setBackgroundColor(0xFFFFF7E0);
        f.setPadding(dp(16), dp(8), dp(12), dp(8));
        f.addView(Estilo.texto(this, (sin.size() == 1 ? Frases.titulo(sin.get(0)) : sin.size() + " novedades sin ver: " + et),
                15, 0xFF8A6100, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        f.addView(Estilo.boton(this, "Lo vi", Estilo.marca(this), 0xFFFFFFFF, new View.OnClickListener() {
            public void onClick(View v) {
                // Set before Central.loVi, so the next bajarSiCorresponde tells Tablero that the
                // news was just reviewed.
                revisado = true;
                Central.loVi(MainActivity.this);
            } }));
        return f;
    }

    // --- tablero -------------------------------------------------------------

    private void pintarTablero(LinearLayout contenido) {
        // Taken once, so every relative time and urgency colour in one paint refers to the same
        // instant.
        final long ahora = System.currentTimeMillis();
        String rol = Ajustes.rol(this);
        boolean dueno = "dueno".equals(rol);

        // Warns when Central reports no network or the last sync failed. listaMs > 0 means an
        // older list exists, and its age is shown. Otherwise the warning says there is no list
        // yet.
        if (Central.sinRed() || !Diario.syncOk(this)) {
            long ms = Central.listaMs(this);
            contenido.addView(Estilo.aviso(this, "No se pudo hablar con el servidor. "
                    + (ms > 0 ? "Lo que ves es de " + Frases.hace(ms, ahora) + "." : "Todavía no hay lista.")
                    + " Toca ↻ para intentar otra vez."), conMargen(12));
        }

        // Only the owner sees the bot card and the customer notices.
        if (dueno) {
            pintarBot(contenido, ahora);
            List<AvisoCliente> avisos = Central.avisos(this);
            if (!avisos.isEmpty()) {
                contenido.addView(Estilo.seccion(this, "Clientes que escribieron"));
                for (AvisoCliente a : avisos) contenido.addView(tarjetaAviso(a, ahora), conMargen(8));
            }
        }

        List<Pedido> pedidos = Central.pedidos(this);
        // The header shows the count, for example "En curso (0)", followed by a card saying there
        // is nothing in progress.
        contenido.addView(Estilo.seccion(this, "En curso (" + pedidos.size() + ")"));
        if (pedidos.isEmpty()) {
            LinearLayout t = Estilo.tarjeta(this);
            t.addView(Estilo.texto(this, "No hay pedidos en curso.", 14, GRIS, false), conMargen(6));
            contenido.addView(t, Estilo.ancho());
        }
        for (Pedido p : pedidos) {
            View tarjeta = tarjetaPedido(p, rol, ahora);
            // Keeps each card by order id, in the same order as the list, so bajarSiCorresponde
            // can measure them after layout.
            tarjetas.put(p.id, tarjeta);
            contenido.addView(tarjeta, conMargen(8));
        }

        List<Pedido> recientes = Central.recientes(this);
        if (!recientes.isEmpty()) {
            contenido.addView(Estilo.seccion(this, "Recientes"));
            // Grouped by day in the order they come; each day once.
            Map<String, List<Pedido>> dias = new LinkedHashMap<>();
            for (Pedido p : recientes) {
                String dia = Frases.dia(p.creadoMs, ahora);
                // A LinkedHashMap keeps the days in the order of their first order in recientes.
                if (!dias.containsKey(dia)) dias.put(dia, new ArrayList<Pedido>());
                dias.get(dia).add(p);
            }
            for (Map.Entry<String, List<Pedido>> e : dias.entrySet()) {
                LinearLayout t = Estilo.tarjeta(this);
                t.addView(Estilo.texto(this, e.getKey(), 15, TEXTO, true), conMargen(4));
                // Only the courier gets each day's delivery count under the date.
                if ("domiciliario".equals(rol)) {
                    t.addView(Estilo.texto(this, Frases.cuentasEntregas(e.getValue()), 13, Estilo.marca(this), true), conMargen(2));
                }
                // Recent orders are not struck through; cancelled ones below are.
                for (Pedido p : e.getValue()) t.addView(filaCorta(p, false), conMargen(4));
                contenido.addView(t, conMargen(8));
            }
        }

        List<Pedido> cancelados = Central.canceladosLista(this);
        if (!cancelados.isEmpty()) {
            contenido.addView(Estilo.seccion(this, "Cancelados"));
            LinearLayout t = Estilo.tarjeta(this);
            for (Pedido p : cancelados) t.addView(filaCorta(p, true), conMargen(4));
            contenido.addView(t, Estilo.ancho());
        }
    }

    private void pintarBot(LinearLayout contenido, final long ahora) {
        final BotEstado bot = Central.bot(this);
        // Nothing is drawn when there is no bot state or its status line for this moment is empty.
        if (bot == null || bot.linea(ahora).isEmpty()) return;
        contenido.addView(Estilo.seccion(this, "Bot de WhatsApp"));
        LinearLayout t = Estilo.tarjeta(this);
        // Read at paint time and captured by the listener. A switch that showed the bot as
        // answering therefore always opens the switch-off dialog.
        final boolean atiende = bot.atiende(ahora);
        Switch s = new Switch(this);
        s.setChecked(atiende);
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // The switch has already flipped on screen when the dialog opens. Every way out of the
            // dialog repaints, and the repaint sets the switch from the bot state again.
            public void onCheckedChanged(CompoundButton b, boolean on) { cambiarBot(bot, atiende, ahora); } });
        t.addView(Estilo.fila(this, bot.titulo(ahora), bot.detalle(ahora), s));
        contenido.addView(t, Estilo.ancho());
    }

    private void cambiarBot(BotEstado bot, final boolean apagando, long ahora) {
        new AlertDialog.Builder(this)
            .setTitle(apagando ? "¿Apagar el bot?" : "¿Encender el bot?")
            .setMessage(bot.explicacion(apagando, ahora))
            .setPositiveButton(apagando ? "Apagar" : "Encender", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // The two empty strings are the action's unused extra arguments. The reply
                    // data is not read.
                    Enlace.accion(MainActivity.this, apagando ? "bot_apagar" : "bot_encender", "", "",
                            new Enlace.AlTerminarConDatos() {
                        public void listo(boolean ok, String motivo, JSONObject dato) {
                            if (!vivo) return;
                            if (!ok) Toast.makeText(MainActivity.this, Etapas.motivo(motivo), Toast.LENGTH_LONG).show();
                            // Repaints on success and on failure, so the switch always matches the
                            // bot state Central now holds.
                            pintar();
                        }
                    });
                }})
            // Cancelling puts the switch back where the bot is.
            .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { pintar(); }})
            .setCancelable(false).show();
    }

    private View tarjetaAviso(final AvisoCliente a, long ahora) {
        LinearLayout t = Estilo.tarjeta(this);
        t.addView(Estilo.texto(this, Frases.tituloCliente(a.clase()), 16, TEXTO, true), conMargen(4));
        t.addView(Estilo.texto(this, a.texto, 14, TEXTO, false), conMargen(2));
        t.addView(Estilo.texto(this, Frases.hace(a.creadoMs, ahora), 12, GRIS, false), conMargen(2));
        LinearLayout botones = new LinearLayout(this);
        botones.setOrientation(LinearLayout.HORIZONTAL);
        // The WhatsApp button and the 8 dp gap after it exist only when the notice has a phone
        // number. Otherwise «Atendido» takes the whole row.
        if (!a.telefono.isEmpty()) {
            botones.addView(Estilo.boton(this, "WhatsApp", CLARO, Estilo.marca(this), new View.OnClickListener() {
                // Opens a wa.me link with the phone as given. abrir shows a toast if no app
                // handles it.
                public void onClick(View v) { abrir(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + a.telefono))); } }),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            botones.addView(new View(this), new LinearLayout.LayoutParams(dp(8), 1));
        }
        botones.addView(Estilo.boton(this, "Atendido", Estilo.marca(this), 0xFFFFFFFF, new View.OnClickListener() {
            public void onClick(View v) {
                // Marks the notice by its id. Only a failure is reported here, and this callback
                // does not repaint.
                Enlace.accion(MainActivity.this, "atender", String.valueOf(a.id), "", new Enlace.AlTerminarConDatos() {
                    public void listo(boolean ok, String motivo, JSONObject dato) {
                        if (vivo && !ok) Toast.makeText(MainActivity.this, Etapas.motivo(motivo), Toast.LENGTH_LONG).show();
                    }
                });
            } }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        t.addView(botones, conMargen(10));
        return t;
    }

    private View tarjetaPedido(final Pedido p, String rol, long ahora) {
        LinearLayout t = Estilo.tarjeta(this);
        LinearLayout cabeza = new LinearLayout(this);
        cabeza.setOrientation(LinearLayout.HORIZONTAL);
        cabeza.setGravity(Gravity.CENTER_VERTICAL);
        cabeza.addView(Estilo.texto(this, "#" + p.numero + " · " + p.tipoTexto(), 18, TEXTO, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // Urgency 2 is shown in red and 1 in amber, and both in bold. Any other value is shown in
        // plain gray.
        int urgencia = Frases.urgencia(p.creadoMs, ahora);
        cabeza.addView(Estilo.texto(this, Frases.hace(p.creadoMs, ahora), 13,
                urgencia == 2 ? 0xFFC62828 : urgencia == 1 ? 0xFFE08A00 : GRIS, urgencia > 0));
        t.addView(cabeza, conMargen(4));
        // Uses wrap-content params so the chip stays as wide as its text instead of spanning the
        // card.
        t.addView(Estilo.chip(this, nombreEtapa(p.etapa), CLARO, Estilo.marca(this)), conMargenSuelto(4));
        if (Central.tieneAgregados(this, p.id)) {
            t.addView(Estilo.texto(this, "＋ Le agregaron productos", 13, 0xFF8A6100, true), conMargen(4));
        }

        if (!p.cliente.isEmpty() || !p.telefono.isEmpty()) {
            // With both name and phone present they are joined by " · ". With only one, it is
            // shown alone without the separator. The «Llamar» button appears only when there is a
            // phone.
            String quien = p.cliente + (p.cliente.isEmpty() || p.telefono.isEmpty() ? "" : " · ") + p.telefono;
            t.addView(Estilo.fila(this, quien, "cliente", p.telefono.isEmpty() ? null
                    : Estilo.boton(this, "Llamar", CLARO, Estilo.marca(this), new View.OnClickListener() {
                        public void onClick(View v) { abrir(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + p.telefono))); } })));
        }
        final String entrega = p.entrega();
        if (!entrega.isEmpty()) {
            t.addView(Estilo.fila(this, entrega, "dirección de entrega",
                    Estilo.boton(this, "Mapa", CLARO, Estilo.marca(this), new View.OnClickListener() {
                        public void onClick(View v) {
                            // The delivery city from Ajustes goes to Pedido.paraMapa. The result
                            // is URL-encoded into a geo:0,0?q= search, so the map app looks up the
                            // text instead of fixed coordinates.
                            String donde = Pedido.paraMapa(entrega, Ajustes.ciudadEntregas(MainActivity.this));
                            abrir(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(donde))));
                        } })));
        }

        for (Pedido.Linea l : p.lineas) {
            // Lines that Central marks as added get a «＋» prefix, bold text and a yellow
            // background.
            boolean nueva = Central.agregada(this, p.id, l);
            TextView linea = Estilo.texto(this, (nueva ? "＋ " : "") + l.cantidad + " × " + l.etiqueta()
                    + (l.subtotal >= 0 ? "   " + Frases.pesos(l.subtotal) : ""), 15, TEXTO, nueva);
            if (nueva) linea.setBackgroundColor(0xFFFFF3C4);
            t.addView(linea, conMargen(3));
        }
        // Removed products are shown struck through in red after the current lines.
        for (String q : Central.quitadas(this, p.id)) {
            TextView quitada = Estilo.texto(this, "− " + q + " (se quitó)", 14, 0xFFC62828, false);
            quitada.setPaintFlags(quitada.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            t.addView(quitada, conMargen(3));
        }
        long domicilio = p.domicilio();
        if (domicilio >= 0) t.addView(Estilo.texto(this, "Domicilio " + Frases.pesos(domicilio), 14, GRIS, false), conMargen(3));
        if (p.total >= 0) {
            t.addView(Estilo.texto(this, "Total " + Frases.pesos(p.total) + " · " + Frases.cobro(p.cobro), 16, TEXTO, true), conMargen(6));
        }
        if (!p.tickets.isEmpty()) {
            StringBuilder tk = new StringBuilder("🖨 ");
            for (int i = 0; i < p.tickets.size(); i++) tk.append(i == 0 ? "" : " · ").append(Frases.ticket(p.tickets.get(i)));
            t.addView(Estilo.texto(this, tk.toString(), 13, GRIS, false), conMargen(4));
        }

        LinearLayout botones = new LinearLayout(this);
        botones.setOrientation(LinearLayout.HORIZONTAL);
        // Computed from the role and the current stage. null means this role has no step to take
        // on the order.
        final String siguiente = siguienteEtapa(rol, p);
        // While a change or cancellation for this order is pending, both buttons are disabled and
        // the step button reads «Un momento…».
        boolean ocupado = ocupados.contains(p.id);
        if (siguiente != null) {
            Button pasar = Estilo.boton(this, ocupado ? "Un momento…" : "Pasar a " + nombreEtapa(siguiente).toLowerCase(),
                    Estilo.marca(this), 0xFFFFFFFF, new View.OnClickListener() {
                public void onClick(View v) { cambiarEtapa(p, siguiente); } });
            pasar.setEnabled(!ocupado);
            botones.addView(pasar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        if ("dueno".equals(rol)) {
            // The spacer goes in only when a step button is already to its left.
            if (siguiente != null) botones.addView(new View(this), new LinearLayout.LayoutParams(dp(8), 1));
            Button cancelar = Estilo.boton(this, "Cancelar", 0xFFFDEAEA, 0xFFC62828, new View.OnClickListener() {
                public void onClick(View v) { confirmarCancelar(p); } });
            cancelar.setEnabled(!ocupado);
            botones.addView(cancelar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        // A worker with no step to take on the order gets no empty button row.
        if (botones.getChildCount() > 0) t.addView(botones, conMargen(10));
        return t;
    }

    /** Una línea de los recientes o cancelados: número, tipo, cliente y total. */
    private View filaCorta(Pedido p, boolean tachado) {
        // Missing parts are skipped. For example, an order with no customer and a negative total
        // shows only the number and the type.
        TextView f = Estilo.texto(this, "#" + p.numero + " · " + p.tipoTexto()
                + (p.cliente.isEmpty() ? "" : " · " + p.cliente)
                + (p.total >= 0 ? " · " + Frases.pesos(p.total) : ""), 14, tachado ? GRIS : TEXTO, false);
        if (tachado) f.setPaintFlags(f.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        return f;
    }

    /**
     * La etapa a la que este rol puede pasar el pedido, o null. El dueño da cualquier paso; la
     * cocina lleva lo nuevo o en preparación a listo; el domiciliario entrega lo despachado.
     */
    static String siguienteEtapa(String rol, Pedido p) {
        // Cocina moves «nuevo» or «preparando» orders to «listo», and has no step for anything
        // else.
        if ("cocina".equals(rol)) {
            return "nuevo".equals(p.etapa) || "preparando".equals(p.etapa) ? "listo" : null;
        }
        if ("domiciliario".equals(rol)) return "despachado".equals(p.etapa) ? "entregado" : null;
        // Any role other than cocina or domiciliario, including an unknown one, gets the owner's
        // steps below.
        if ("nuevo".equals(p.etapa)) return "preparando";
        if ("preparando".equals(p.etapa)) return "listo";
        // Only deliveries go out with a courier; the rest are handed over from listo.
        if ("listo".equals(p.etapa)) return p.esDomicilio() ? "despachado" : "entregado";
        if ("despachado".equals(p.etapa)) return "entregado";
        return null;
    }

    /**
     * An unknown stage code is shown exactly as it came.
     */
    private static String nombreEtapa(String etapa) {
        if ("nuevo".equals(etapa)) return "Nuevo";
        if ("preparando".equals(etapa)) return "Preparando";
        if ("listo".equals(etapa)) return "Listo";
        if ("despachado".equals(etapa)) return "Despachado";
        if ("entregado".equals(etapa)) return "Entregado";
        return etapa;
    }

    private void cambiarEtapa(final Pedido p, String etapa) {
        // add returns false when the order already has a pending request, so a double tap sends
        // only one.
        if (!ocupados.add(p.id)) return;
        // Repaints so the card shows its disabled «Un momento…» state while the request runs.
        pintar();
        Enlace.cambiarEtapa(this, p.id, etapa, new Enlace.AlTerminar() {
            public void listo(boolean ok, String motivo) {
                // The id is freed before the vivo check, so a later attempt on the same order is
                // never blocked.
                ocupados.remove(p.id);
                if (!vivo) return;
                if (!ok) Toast.makeText(MainActivity.this, Etapas.motivo(motivo), Toast.LENGTH_LONG).show();
                pintar();
            }
        });
    }

    private void confirmarCancelar(final Pedido p) {
        new AlertDialog.Builder(this)
            .setTitle("¿Cancelar el pedido #" + p.numero + "?")
            .setMessage("Sale de la lista y a la cocina se le avisa que ya no va.")
            .setPositiveButton("Sí, cancelar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // The same guard as in cambiarEtapa. The request goes by order number, while
                    // the busy set is keyed by id.
                    if (!ocupados.add(p.id)) return;
                    pintar();
                    Enlace.cancelarPedido(MainActivity.this, p.numero, new Enlace.AlTerminarConDatos() {
                        public void listo(boolean ok, String motivo, JSONObject dato) {
                            ocupados.remove(p.id);
                            if (!vivo) return;
                            Toast.makeText(MainActivity.this, ok ? "Pedido #" + p.numero + " cancelado."
                                    : Etapas.motivo(motivo), Toast.LENGTH_LONG).show();
                            pintar();
                        }
                    });
                }})
            .setNegativeButton("No", null).show();
    }

    /** Baja hasta la tarjeta más reciente cuando Tablero lo indica. */
    private void bajarSiCorresponde() {
        // Runs from the post in pintar. A repaint may have happened in between, so it measures the
        // current scroll and cards.
        if (!vivo || tarjetas.isEmpty()) return;
        Set<Integer> visibles = new HashSet<>();
        // The visible window in content coordinates. For example, scrollY 400 with height 800
        // gives the range 400 to 1200.
        int desde = scroll.getScrollY(), hasta = desde + scroll.getHeight();
        View ultima = null;
        for (Map.Entry<Integer, View> e : tarjetas.entrySet()) {
            int arriba = Estilo.arriba(scroll, e.getValue());
            // A card counts as visible if any part of it overlaps the window. A card at 1150 that
            // is 200 tall overlaps the range 400–1200.
            if (arriba < hasta && arriba + e.getValue().getHeight() > desde) visibles.add(e.getKey());
            // After the loop this holds the last card in the map, which is the newest order.
            ultima = e.getValue();
        }
        // Tablero gets the flags, the visible ids and all ids in board order, and decides whether
        // to scroll.
        if (Tablero.debeBajarAlReciente(revisado, primerCiclo, visibles, new ArrayList<>(tarjetas.keySet()))) {
            scroll.smoothScrollTo(0, Estilo.arriba(scroll, ultima));
        }
        // Both flags last for a single check, so later repaints scroll only when Tablero says so
        // without them.
        primerCiclo = false;
        revisado = false;
    }

    private void abrir(Intent i) {
        // startActivity throws when no installed app handles the intent. That is turned into a
        // short toast instead of a crash.
        try { startActivity(i); }
        catch (Exception e) { Toast.makeText(this, "No hay una app para abrir esto.", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Full width, wrap-content height, with the top margin converted from dp.
     */
    private LinearLayout.LayoutParams conMargen(int arriba) {
        LinearLayout.LayoutParams p = Estilo.ancho();
        p.topMargin = dp(arriba);
        return p;
    }

    /**
     * Wrap-content in both directions, for views that must not stretch across the card.
     */
    private LinearLayout.LayoutParams conMargenSuelto(int arriba) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(arriba);
        return p;
    }

    /**
     * Rounds v times the display density, as Estilo.dp does.
     */
    private int dp(int v) { return Estilo.dp(this, v); }
}
