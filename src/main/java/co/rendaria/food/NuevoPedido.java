/*
 * Builds an order face to face in one activity with three steps: choosing products from the menu,
 * a sheet of options for products that have them, and the delivery details. The draft, the current
 * step and most screen choices live in static fields, so a recreated activity picks up where the
 * last one was. Every change of state ends in pintar, which rebuilds the whole view tree from
 * those fields, while refrescarMenu redraws only the product list and footer. Network replies
 * arrive through Enlace callbacks that first check vivo. The menu must be loaded before any step
 * is drawn. The total is requested before the order is created.
 */
package co.rendaria.food;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Crear un pedido cara a cara con el cliente: primero se arma la lista de
 * productos y luego se piden los datos de entrega. El total lo calcula el
 * servidor antes de confirmar.
 */
public class NuevoPedido extends Activity {

    /**
     * Request code for the speech recognizer, matched in onActivityResult to tell its reply apart
     * from any other result this activity receives.
     */
    private static final int PEDIR_VOZ = 7701;

    // ── Estado estático: sobrevive a que el Activity se vuelva a crear
    // (al cerrarlo y abrirlo, un cambio de tema, etc.; al girar la pantalla sigue el mismo).

    private static final Llamada.Borrador borrador = new Llamada.Borrador();
    /**
     * Null until the first successful load. While it is null, pintar only shows a loading or error
     * box, and every step drawing method assumes it is set.
     */
    private static Llamada.Menu menu = null;
    /**
     * Current step, one of MENU, DATOS or HOJA; onCreate and pintar fall back to MENU when the
     * stored step no longer fits the draft or the sheet.
     */
    private static int paso = 1;
    /**
     * Selected top-level chip; empty, or a name missing from the current menu, makes pintarMenu
     * pick the first chip again.
     */
    private static String chip = "";
    /**
     * Selected subcategory inside the chip, only meaningful when the chip has more than one;
     * pintarMenu replaces an unknown name with the first one.
     */
    private static String subcategoria = "";
    /**
     * Names of products whose description is expanded, shared by the menu rows and the flavor
     * list; keyed by name, so products with the same name expand together.
     */
    private static final Set<String> conIngredientes = new HashSet<>();
    /**
     * Whether the collapsible order summary on the data step shows its lines.
     */
    private static boolean resumenAbierto = false;
    /** Hoja de opciones abierta (null = ninguna). */
    private static Hoja hoja = null;
    /**
     * Last order of a known customer as returned by the lookup; non-empty shows the repeat button,
     * and repetirUltimo clears it so it is applied once.
     */
    private static JSONArray ultimoDelCliente = null;
    /**
     * Status line under the phone field, set by consultarCliente and shown on the next repaint.
     */
    private static String clienteEstado = "";
    /**
     * Text of the dictation dialog, kept while the dialog is closed so voice and clipboard input
     * can keep adding to it.
     */
    private static String dictado = "";
    /**
     * Follow-up question from the bot; non-empty switches the dialog to answer mode and sends the
     * next text as a non-first request.
     */
    private static String preguntaBot = "";
    /**
     * Result of the bot or of a repeated order that still has doubts; while its pendiente() holds,
     * calcular refuses to ask for the total.
     */
    private static Llamada.Armado revision = null;
    /**
     * Set when a line is opened from the data-step summary so that closing or saving the sheet
     * returns there instead of to the menu; reset after each use.
     */
    private static boolean pasoAnteriorDatos = false;

    /**
     * Step codes stored in paso.
     */
    private static final int MENU = 1;
    private static final int DATOS = 2;
    private static final int HOJA = 3;

    /**
     * Root container; pintar empties and refills it on every repaint.
     */
    private LinearLayout raiz;
    /**
     * Only set while the menu step is drawn; refrescarMenu returns early when it is null, so calls
     * from other steps do nothing.
     */
    private LinearLayout lista;
    private ScrollView scroll;
    private TextView pie;
    private Button continuar;
    /**
     * Search text; an instance field, so unlike the static state it starts empty when the activity
     * is recreated.
     */
    private String filtro = "";
    /**
     * Step drawn last; a scroll offset is carried over only when the same step is repainted, so
     * switching steps starts at the top.
     */
    private int pasoPintado = 0;

    /**
     * True between onCreate and onDestroy; every network callback returns early when it is false,
     * so a reply never builds views on a destroyed activity.
     */
    private boolean vivo = false;
    /**
     * Set while the total or the creation request is out; it blocks a second submit and changes
     * the button to "Enviando…".
     */
    private boolean enviando = false;
    /**
     * Set while the bot request runs, so a second tap on the dialog button does nothing.
     */
    private boolean interpretando = false;
    /**
     * Set while the customer lookup runs; consultarCliente skips new lookups until it clears, and
     * the reply then checks whether the number changed.
     */
    private boolean consultando = false;
    /**
     * Keeps cargarMenu from starting a second load while one is pending.
     */
    private boolean cargandoMenu = false;
    /**
     * Reason of the last failed menu load; shown with a retry button only while menu is still
     * null.
     */
    private String errorMenu = "";

    @Override
    protected void onCreate(Bundle guardado) {
        // The window setup runs before the role check, so a rejected user sees the prepared window
        // only until finish takes effect.
        super.onCreate(guardado);
        Estilo.prepararVentana(this);
        // La hoja de opciones tiene notas: que al abrir el teclado no tape lo que se escribe.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Only the owner role on an activated device may create orders; anyone else leaves before
        // any view is built or request sent.
        if (!"dueno".equals(Ajustes.rol(this)) || !Ajustes.activado(this)) {
            finish();
            return;
        }
        // A data step with no lines cannot be completed, for example after the draft was emptied
        // in another instance, so it falls back to the menu.
        if (borrador.lineas.isEmpty() && paso == DATOS) paso = MENU;
        // A sheet step with no sheet has nothing to show.
        if (paso == HOJA && hoja == null) paso = MENU;

        raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(-854538);
        setContentView(raiz);
        // Set before cargarMenu so that the load's callback, which checks vivo, is honoured.
        vivo = true;
        // The load runs on every creation, so the menu kept from a previous instance is shown at
        // once and then replaced with fresh data and adjusted prices.
        cargarMenu();
        pintar();
    }

    @Override
    protected void onDestroy() {
        // Pending callbacks see false and stop; the static draft is kept for the next instance.
        vivo = false;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back from the sheet discards its unsaved changes and returns to the step it was opened
        // from.
        if (paso == HOJA) {
            hoja = null;
            paso = pasoAnteriorDatos ? DATOS : MENU;
            pasoAnteriorDatos = false;
            pintar();
        } else if (paso == DATOS) {
            // Back from the data step keeps the draft and shows the menu again.
            paso = MENU;
            pintar();
        } else {
            // Only on the menu step does back leave the activity; the draft stays in the static
            // fields.
            super.onBackPressed();
        }
    }

    // ── El menú ──────────────────────────────────────────────────

    private void cargarMenu() {
        // onCreate and the retry button both call this; the guard keeps one request at a time.
        // Clearing errorMenu makes the next paint show the loading text.
        if (cargandoMenu) return;
        cargandoMenu = true;
        errorMenu = "";
        Enlace.menu(this, new Enlace.AlTerminarConDatos() {
            @Override
            public void listo(boolean ok, String codigo, JSONObject datos) {
                // Cleared before the vivo check so the flag never stays set after a reply.
                cargandoMenu = false;
                if (!vivo) return;
                // A menu is accepted only when the call succeeded and returned data; otherwise the
                // reason code becomes the error shown while no menu exists.
                if (ok && datos != null) {
                    menu = Llamada.Menu.leer(datos);
                    errorMenu = "";
                    // Por si trae desactualizado lo que quedó del borrador anterior.
                    borrador.ajustarAlMenu(menu);
                } else {
                    errorMenu = Etapas.motivo(codigo);
                }
                // Repaint either way so the loading box is replaced by the steps or by the error.
                pintar();
            }
        });
    }

    /** Recarga el menú tras un rechazo porque cambió, y avisa qué se ajustó. */
    private void menuCambio() {
        // Called after the server refused the order because the menu changed; it starts a load
        // even if one is already pending.
        cargandoMenu = true;
        Enlace.menu(this, new Enlace.AlTerminarConDatos() {
            @Override
            public void listo(boolean ok, String codigo, JSONObject datos) {
                cargandoMenu = false;
                if (!vivo) return;
                if (ok && datos != null) {
                    menu = Llamada.Menu.leer(datos);
                    // ajustarAlMenu updates the draft to the new menu and returns the names it
                    // dropped. For example, two dropped names give "Ya no está disponible, lo
                    // quité: " followed by both names joined with a comma and a closing period.
                    List<String> quitados = borrador.ajustarAlMenu(menu);
                    StringBuilder msg = new StringBuilder(
                            "El menú cambió y ya actualicé los precios.");
                    if (!quitados.isEmpty()) {
                        msg.append("\n\nYa no está disponible, lo quité: ");
                        for (int i = 0; i < quitados.size(); i++) {
                            msg.append(i == 0 ? "" : ", ").append(quitados.get(i));
                        }
                        msg.append(".");
                    }
                    msg.append("\n\nRevisa el pedido y vuelve a pedir el total.");
                    // Repainting before the dialog puts the adjusted prices and lines behind it.
                    pintar();
                    new AlertDialog.Builder(NuevoPedido.this)
                            .setTitle("El menú cambió")
                            .setMessage(msg.toString())
                            .setPositiveButton("Entendido", null)
                            .show();
                } else {
                    // On failure the reason is only toasted; the draft and the old menu stay as
                    // they were.
                    Toast.makeText(NuevoPedido.this, Etapas.motivo(codigo), Toast.LENGTH_LONG).show();
                    pintar();
                }
            }
        });
    }

    /**
     * Rebuilds the whole screen for the current step: top bar, then either the loading box or the
     * step, then the saved scroll offset if one applies.
     */
    private void pintar() {
        if (raiz == null) return;
        // The offset is taken from the old scroll view before it is removed, and only for the
        // sheet or data step repainted in place; the menu step handles its own scrolling in
        // refrescarMenu.
        final int y = (paso != MENU && pasoPintado == paso && scroll != null)
                ? scroll.getScrollY() : 0;
        raiz.removeAllViews();
        // Cleared so that refrescarMenu and the footer updates never write into views of a
        // previous step.
        lista = null; pie = null; continuar = null;

        TextView atras = Estilo.iconoBarra(this, "←", new View.OnClickListener() {
            public void onClick(View v) { onBackPressed(); }
        });
        // The microphone icon appears only on the menu step and only when the loaded menu enables
        // dictation.
        TextView micro = (paso == MENU && menu != null && menu.dictado)
                ? Estilo.iconoBarra(this, "🎤", new View.OnClickListener() {
            public void onClick(View v) { ventanaDictado(); }
        }) : null;
        // The sheet shows the product's name as its title.
        String titulo = (paso == HOJA && hoja != null) ? hoja.producto.nombre
                : (paso == DATOS ? "Datos del pedido" : "Nuevo pedido");
        raiz.addView(Estilo.barra(this, atras, titulo, micro), Estilo.ancho());

        // Without a menu no step can be drawn, so paso is kept and the step appears once the load
        // finishes.
        if (menu == null) {
            LinearLayout caja = new LinearLayout(this);
            caja.setOrientation(LinearLayout.VERTICAL);
            caja.setGravity(Gravity.CENTER);
            caja.setPadding(Estilo.dp(this, 24), Estilo.dp(this, 64), Estilo.dp(this, 24), 0);
            if (errorMenu.isEmpty()) {
                TextView t = Estilo.texto(this, "Cargando el menú…", 16, -8944760, false);
                t.setGravity(Gravity.CENTER);
                caja.addView(t, Estilo.ancho());
            } else {
                TextView t = Estilo.texto(this, errorMenu, 16, -3790808, false);
                t.setGravity(Gravity.CENTER);
                caja.addView(t, Estilo.ancho());
                Button otra = Estilo.boton(this, "Reintentar", Estilo.marca(this), 0xFFFFFFFF,
                        new View.OnClickListener() {
                            // cargarMenu clears errorMenu first, so the repaint right after shows
                            // "Cargando el menú…" instead of the old error.
                            public void onClick(View v) { cargarMenu(); pintar(); }
                        });
                LinearLayout.LayoutParams lp = Estilo.ancho();
                lp.topMargin = Estilo.dp(this, 16);
                caja.addView(otra, lp);
            }
            raiz.addView(caja, Estilo.ancho());
            // Forgetting the scroll view and the drawn step keeps the next paint from reusing an
            // offset from a view that no longer exists.
            scroll = null;
            pasoPintado = 0;
            return;
        }

        // Any other value, including a sheet step whose sheet is gone, ends up drawing the menu
        // and setting paso to MENU.
        if (paso == HOJA && hoja != null) pintarHoja();
        else if (paso == DATOS) pintarDatos();
        else { paso = MENU; pintarMenu(); }
        pasoPintado = paso;
        // The saved offset is handed to Estilo.scrollSinParpadeo after the new views exist.
        if (paso != MENU && y > 0) Estilo.scrollSinParpadeo(scroll, null, y);
    }

    /**
     * Full-width layout params with a top margin given in dp.
     */
    private LinearLayout.LayoutParams conMargen(int dp) {
        LinearLayout.LayoutParams lp = Estilo.ancho();
        lp.topMargin = Estilo.dp(this, dp);
        return lp;
    }

    private View separador() {
        View linea = new View(this);
        linea.setBackgroundColor(-1249296);
        linea.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Estilo.dp(this, 1)));
        return linea;
    }

    /**
     * Zero width and weight 1 make two views in a row share its width equally; the left one gets a
     * right margin of 8 to keep them apart.
     */
    private static LinearLayout.LayoutParams pesoIgual(boolean derecha) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        if (derecha) lp.rightMargin = 8;
        return lp;
    }

    /**
     * Rounded pill used for chips, modes, options and tabs; active pills are filled with the brand
     * color and bold, inactive ones are white with a border.
     */
    private TextView pastilla(String texto, boolean activa, View.OnClickListener alTocar) {
        TextView p = Estilo.texto(this, texto, 15, activa ? 0xFFFFFFFF : -14536653, activa);
        p.setBackground(Estilo.forma(this, activa ? Estilo.marca(this) : 0xFFFFFFFF, 20,
                activa ? Estilo.marca(this) : -1249296, 1));
        p.setPadding(Estilo.dp(this, 14), Estilo.dp(this, 8), Estilo.dp(this, 14), Estilo.dp(this, 8));
        p.setOnClickListener(alTocar);
        return p;
    }

    /**
     * Puts the pills in one horizontal row inside a scroll view without a scrollbar, so any number
     * of them fits the width.
     */
    private HorizontalScrollView filaPastillas(List<View> botones) {
        HorizontalScrollView deslizar = new HorizontalScrollView(this);
        deslizar.setHorizontalScrollBarEnabled(false);
        LinearLayout fila = new LinearLayout(this);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        for (View b : botones) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = Estilo.dp(this, 8);
            fila.addView(b, lp);
        }
        deslizar.addView(fila);
        return deslizar;
    }

    // ── Paso 1: escoger productos ────────────────────────────────

    private void pintarMenu() {
        // Draws step 1: search box, chips, optional subcategory tabs, the product list and a
        // footer with the running total and the continue button.
        EditText busqueda = new EditText(this);
        busqueda.setHint("🔍  Buscar en el menú…");
        busqueda.setSingleLine(true);
        busqueda.setTextSize(17);
        // Restores the search text so a full repaint keeps what was typed.
        busqueda.setText(filtro);
        busqueda.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Each edit only refreshes the list; a full repaint would recreate this field and take the
        // focus and keyboard away while typing.
        busqueda.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                filtro = s.toString();
                refrescarMenu(true);
            }
        });
        LinearLayout cajaBusqueda = new LinearLayout(this);
        cajaBusqueda.setPadding(Estilo.dp(this, 14), Estilo.dp(this, 6), Estilo.dp(this, 14), 0);
        cajaBusqueda.addView(busqueda, Estilo.ancho());
        raiz.addView(cajaBusqueda, Estilo.ancho());

        // Chips principales.
        List<String> principales = menu.chips();
        // An empty selection, or one missing after a menu reload, becomes the first chip; with no
        // chips at all the selection is left as it is.
        if (!principales.isEmpty() && (chip.isEmpty() || !principales.contains(chip))) chip = principales.get(0);
        List<View> pastillas = new ArrayList<>();
        for (final String c : principales) {
            pastillas.add(pastilla(c, c.equals(chip), new View.OnClickListener() {
                // A new chip clears the subcategory so the next paint picks the chip's first one.
                public void onClick(View v) { chip = c; subcategoria = ""; pintar(); }
            }));
        }
        HorizontalScrollView chips = filaPastillas(pastillas);
        chips.setPadding(Estilo.dp(this, 14), Estilo.dp(this, 8), 0, Estilo.dp(this, 4));
        raiz.addView(chips, Estilo.ancho());

        // Subcategorías si el chip las tiene.
        List<Llamada.Categoria> subcats = Llamada.Menu.TOP.equals(chip)
                ? new ArrayList<Llamada.Categoria>() : menu.categoriasDe(chip);
        // Tabs are drawn only for two or more subcategories; with one, refrescarMenu uses it
        // directly, and the TOP chip always gets an empty list.
        if (subcats.size() > 1) {
            boolean existe = false;
            // A stored subcategory that is not in this chip falls back to the first.
            for (Llamada.Categoria c : subcats) if (c.nombre.equals(subcategoria)) existe = true;
            if (!existe) subcategoria = subcats.get(0).nombre;

            LinearLayout subFila = new LinearLayout(this);
            subFila.setOrientation(LinearLayout.HORIZONTAL);
            HorizontalScrollView subscroll = new HorizontalScrollView(this);
            subscroll.setHorizontalScrollBarEnabled(false);
            for (final Llamada.Categoria s : subcats) {
                boolean sel = s.nombre.equals(subcategoria);
                TextView t = Estilo.texto(this, s.pestana(), 15,
                        sel ? Estilo.marca(this) : -8944760, sel);
                t.setPadding(Estilo.dp(this, 12), Estilo.dp(this, 8),
                        Estilo.dp(this, 12), Estilo.dp(this, 6));
                if (sel) t.setBackground(Estilo.forma(this, -1641484, 8, 0, 0));
                t.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) { subcategoria = s.nombre; pintar(); }
                });
                subFila.addView(t);
            }
            subscroll.addView(subFila);
            subscroll.setPadding(Estilo.dp(this, 10), 0, 0, Estilo.dp(this, 2));
            raiz.addView(subscroll, Estilo.ancho());
        }

        // La lista.
        scroll = new ScrollView(this);
        // lista is refilled by refrescarMenu; height 0 with weight 1 on its scroll view lets it
        // take the space between the chips and the footer.
        lista = new LinearLayout(this);
        lista.setOrientation(LinearLayout.VERTICAL);
        lista.setPadding(Estilo.dp(this, 14), Estilo.dp(this, 4),
                Estilo.dp(this, 14), Estilo.dp(this, 16));
        scroll.addView(lista);
        raiz.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // Pie: lo que va y el botón de seguir.
        LinearLayout pieFila = new LinearLayout(this);
        // Footer with the running count and total, and the button to move to the data step.
        pieFila.setOrientation(LinearLayout.HORIZONTAL);
        pieFila.setGravity(Gravity.CENTER_VERTICAL);
        pieFila.setBackgroundColor(0xFFFFFFFF);
        pieFila.setElevation(Estilo.dp(this, 6));
        pieFila.setPadding(Estilo.dp(this, 16), Estilo.dp(this, 10),
                Estilo.dp(this, 16), Estilo.dp(this, 10));
        pie = Estilo.texto(this, "", 17, -14536653, true);
        pieFila.addView(pie, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        continuar = Estilo.boton(this, "Continuar  →", Estilo.marca(this),
                0xFFFFFFFF, new View.OnClickListener() {
                    public void onClick(View v) {
                        // The button stays clickable when dimmed; an empty draft is refused here
                        // with a message.
                        if (borrador.lineas.isEmpty()) {
                            Toast.makeText(NuevoPedido.this,
                                    "Agrega al menos un producto.", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        paso = DATOS;
                        pintar();
                    }
                });
        continuar.setTextSize(17);
        continuar.setPadding(Estilo.dp(this, 18), Estilo.dp(this, 12),
                Estilo.dp(this, 18), Estilo.dp(this, 12));
        pieFila.addView(continuar);
        raiz.addView(pieFila, Estilo.ancho());

        // Fills the list and footer for the first time.
        refrescarMenu(false);
    }

    /** Repinta solo la lista y el pie: lo que cambia al tocar + o al buscar. */
    private void refrescarMenu(boolean alInicio) {
        // Redraws the list and the footer only; alInicio jumps to the top, as after a new search,
        // while taps on + or − keep the current offset.
        if (lista == null) return;
        final int y = alInicio || scroll == null ? 0 : scroll.getScrollY();
        lista.removeAllViews();
        // Llamada.simple normalizes the filter; only a non-empty result switches to search mode,
        // so a filter of spaces shows the chip view.
        boolean buscando = !Llamada.simple(filtro).isEmpty();

        LinearLayout tarjeta = Estilo.tarjeta(this);
        int filas = 0;
        if (buscando) {
            // In search mode results come grouped in sections with a header each; an empty
            // category name is shown as "Otros".
            for (Llamada.Seccion s : menu.secciones(filtro)) {
                tarjeta.addView(Estilo.seccion(this, s.categoria.isEmpty() ? "Otros" : s.categoria));
                for (Llamada.Producto p : s.productos) {
                    // filas counts rows across all sections, so separators go between every pair
                    // of products, not only inside a section.
                    if (filas > 0) tarjeta.addView(separador());
                    tarjeta.addView(filaProducto(p), Estilo.ancho());
                    filas++;
                }
            }
        } else {
            List<Llamada.Producto> grupo;
            // The TOP chip lists the menu's top products instead of a category.
            if (Llamada.Menu.TOP.equals(chip)) {
                grupo = menu.topProductos();
            } else {
                List<Llamada.Categoria> subs = menu.categoriasDe(chip);
                // The category to list: the selected tab when there are several subcategories, the
                // chip's name when it has none, or its only subcategory when it has one.
                String nombre = subs.size() > 1 ? subcategoria
                        : (subs.isEmpty() ? chip : subs.get(0).nombre);
                grupo = menu.productosDe(nombre);
            }
            for (Llamada.Producto p : grupo) {
                if (filas > 0) tarjeta.addView(separador());
                tarjeta.addView(filaProducto(p), Estilo.ancho());
                filas++;
            }
        }

        // Nothing matched or the category is empty: a centered message replaces the card, quoting
        // the trimmed search text when searching.
        if (filas == 0) {
            TextView vacio = Estilo.texto(this, buscando
                            ? "No encontré «" + filtro.trim() + "» en el menú."
                            : "No hay productos disponibles aquí.",
                    16, -8944760, false);
            vacio.setPadding(0, Estilo.dp(this, 24), 0, 0);
            vacio.setGravity(Gravity.CENTER);
            lista.addView(vacio, Estilo.ancho());
        } else {
            lista.addView(tarjeta, conMargen(6));
        }

        // n counts units across all lines; for example three units show "3 productos · " followed
        // by the formatted subtotal.
        int n = borrador.unidades();
        pie.setText(n == 0 ? "Toca + para agregar"
                : (n + (n == 1 ? " producto · " : " productos · ") + Frases.pesos(borrador.subtotal())));
        pie.setTextColor(n == 0 ? -8944760 : -14536653);
        // The button is dimmed rather than disabled, so a tap still explains that a product is
        // needed.
        continuar.setAlpha(n == 0 ? 0.5f : 1f);

        // Restores the offset taken before the list was cleared, or 0 when alInicio was set.
        Estilo.scrollSinParpadeo(scroll, null, y);
    }

    /**
     * One product row: name, optional description, price, quantity controls and +, then, for
     * products with options, one row per draft line of that product.
     */
    private View filaProducto(final Llamada.Producto p) {
        LinearLayout caja = new LinearLayout(this);
        caja.setOrientation(LinearLayout.VERTICAL);
        caja.setPadding(0, Estilo.dp(this, 10), 0, Estilo.dp(this, 10));

        LinearLayout arriba = new LinearLayout(this);
        arriba.setOrientation(LinearLayout.HORIZONTAL);
        arriba.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout texto = new LinearLayout(this);
        texto.setOrientation(LinearLayout.VERTICAL);
        // Expanded state comes from the shared set, so it survives repaints.
        final boolean abierto = conIngredientes.contains(p.nombre);
        boolean tieneDescripcion = !p.descripcion.isEmpty();
        texto.addView(Estilo.texto(this, p.nombre + (tieneDescripcion ? (abierto ? "  ▴" : "  ▾") : ""), 17,
                -14536653, true));
        if (abierto && tieneDescripcion) texto.addView(Estilo.texto(this, p.descripcion, 14, -8944760, false));
        // Units of this product across every draft line; a non-zero count colors the price with
        // the brand color.
        int cuantos = borrador.cantidadDe(p);
        TextView precio = Estilo.texto(this, Frases.pesos(p.precio), 16,
                cuantos > 0 ? Estilo.marca(this) : -14536653, true);
        precio.setPadding(0, Estilo.dp(this, 3), 0, 0);
        texto.addView(precio);
        // Only products with a description toggle; remove returns false when the name was absent,
        // and then it is added.
        if (tieneDescripcion) texto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!conIngredientes.remove(p.nombre)) conIngredientes.add(p.nombre);
                refrescarMenu(false);
            }
        });
        arriba.addView(texto, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // Sin opciones se puede bajar de a uno aquí; con opciones solo se
        // muestra cuántos van.
        if (!p.tieneOpciones() && cuantos > 0) {
            // Products without options can be lowered here one unit at a time; the list refreshes
            // only when quitarUno reports a change.
            Button menos = Estilo.boton(this, "−", -1641484, Estilo.marca(this),
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            if (borrador.quitarUno(p)) refrescarMenu(false);
                        }
                    });
            menos.setTextSize(20);
            TextView numero = Estilo.texto(this, String.valueOf(cuantos), 18, -14536653, true);
            numero.setGravity(Gravity.CENTER);
            numero.setMinWidth(Estilo.dp(this, 34));
            arriba.addView(menos, new LinearLayout.LayoutParams(
                    Estilo.dp(this, 44), Estilo.dp(this, 44)));
            arriba.addView(numero);
        } else if (cuantos > 0) {
            TextView etiqueta = Estilo.chip(this, String.valueOf(cuantos),
                    Estilo.marca(this), 0xFFFFFFFF);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = Estilo.dp(this, 8);
            arriba.addView(etiqueta, lp);
        }

        // The + always shows, with or without units already in the draft.
        Button mas = Estilo.boton(this, "+", Estilo.marca(this), 0xFFFFFFFF,
                new View.OnClickListener() {
                    public void onClick(View v) { agregar(p); }
                });
        mas.setTextSize(22);
        arriba.addView(mas, new LinearLayout.LayoutParams(
                Estilo.dp(this, 46), Estilo.dp(this, 46)));
        caja.addView(arriba, Estilo.ancho());

        // Lo que ya va de este producto, con opciones, se ve y se toca aquí
        // mismo. Sin opciones la cuenta ya lo dice.
        if (p.tieneOpciones()) for (Llamada.Linea l : borrador.lineasDe(p))
            caja.addView(renglonLinea(l, false), conMargen(6));
        // The returned row is added full width by the caller.
        return caja;
    }

    /** Toca +: sin opciones entra una unidad al tiro; con ellas se abre la hoja. */
    private void agregar(Llamada.Producto p) {
        // Without options the unit goes straight into the draft; sumar returns false when the
        // draft's limits refuse it, and the list refreshes in either case.
        if (!p.tieneOpciones()) {
            if (!borrador.sumar(p)) Toast.makeText(this,
                    "Ya no caben más de ese producto o líneas.", Toast.LENGTH_SHORT).show();
            refrescarMenu(false);
            return;
        }
        // With options a new sheet opens with no line to edit.
        abrirHoja(p, null);
    }

    /** Una línea tal como va en el pedido: tocarla la edita, el − la baja. */
    private View renglonLinea(final Llamada.Linea l, final boolean aparte) {
        // A draft line as a tappable row; aparte is true in the data-step summary, where the
        // product name is added, and false under the product in the menu list.
        LinearLayout fila = new LinearLayout(this);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        fila.setBackground(Estilo.forma(this, -854538, 10, 0, 0));
        fila.setPadding(Estilo.dp(this, 10), Estilo.dp(this, 6), Estilo.dp(this, 6), Estilo.dp(this, 6));

        // With no detail the menu list shows "Normal", and the summary shows only the name.
        String detalle = l.detalle();
        TextView texto = Estilo.texto(this, l.cantidad + " · "
                        + (aparte ? l.producto.nombre + (detalle.isEmpty() ? "" : "\n" + detalle)
                        : (detalle.isEmpty() ? "Normal" : detalle)),
                14, -14536653, false);
        fila.addView(texto, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        fila.addView(Estilo.texto(this, Frases.pesos(l.subtotal()), 14, -8944760, true));

        Button menos = Estilo.boton(this, "−", 0xFFFFFFFF, Estilo.marca(this),
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Lowers the line by one through the draft, which receives the line's
                        // current index.
                        borrador.cambiar(borrador.lineas.indexOf(l), -1);
                        // In the summary, removing the last unit returns to the menu, since the
                        // data step needs lines.
                        if (aparte && borrador.lineas.isEmpty()) paso = MENU;
                        // The summary and any other non-menu step need a full repaint; under the
                        // menu list a list refresh is enough.
                        if (aparte || paso != MENU) pintar(); else refrescarMenu(false);
                    }
                });
        menos.setTextSize(18);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                Estilo.dp(this, 38), Estilo.dp(this, 38));
        lp.leftMargin = Estilo.dp(this, 8);
        fila.addView(menos, lp);

        fila.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Lines of products with options reopen the sheet in edit mode, remembering
                // whether it was opened from the summary; other lines only get a note dialog.
                if (l.producto.tieneOpciones()) {
                    pasoAnteriorDatos = aparte;
                    abrirHoja(l.producto, l);
                } else editarNota(l);
            }
        });
        return fila;
    }

    // ── La hoja de opciones ──────────────────────────────────────

    private void abrirHoja(Llamada.Producto p, Llamada.Linea linea) {
        // Opens the sheet for a product, prefilled from an existing line when editing.
        Hoja h = new Hoja(p, linea);
        if (linea != null) {
            // An edited line always opens as one choice shared by all its units, with "cada una
            // diferente" off.
            h.cantidad = linea.cantidad;
            Eleccion e = h.elecciones.get(0);
            // Two or more stored flavors mean a mixed mode with that many parts; for example two
            // flavors give mode 2 and both slots filled, and puesto keeps its default of 1.
            if (linea.sabores.size() >= 2) {
                e.modo = linea.sabores.size();
                e.sabores.addAll(linea.sabores);
            }
            e.borde = linea.borde;
            // La opción va pegada a la nota: se separa para que la hoja la
            // marque y el resto siga siendo editable.
            String nota = linea.nota;
            // The chosen option is stored at the start of the note, so it is looked for there to
            // mark its pill and leave the rest as free text.
            for (String op : p.elegir) {
                if (Llamada.simple(nota).equals(Llamada.simple(op))
                        || Llamada.simple(nota).startsWith(Llamada.simple(op) + " ")) {
                    e.opcion = op;
                    // Cuts the option's length off the raw note and drops a leading comma with
                    // spaces; for example a note "frita, sin sal" matched to option "frita" leaves
                    // "sin sal". An exact match leaves an empty note.
                    nota = nota.length() > op.length()
                            ? nota.substring(op.length()).replaceFirst("^\\s*,\\s*", "") : "";
                    break;
                }
            }
            // Without a matching option the whole note stays editable.
            e.nota = nota;
        }
        // The sheet becomes the current step and is drawn.
        hoja = h;
        paso = HOJA;
        pintar();
    }

    private void pintarHoja() {
        // Listeners below change the sheet object and call pintar, which redraws it from the
        // static field; the same step keeps its scroll offset on repaint.
        final Hoja h = hoja;
        scroll = new ScrollView(this);
        LinearLayout caja = new LinearLayout(this);
        caja.setOrientation(LinearLayout.VERTICAL);
        caja.setPadding(Estilo.dp(this, 14), Estilo.dp(this, 8),
                Estilo.dp(this, 14), Estilo.dp(this, 24));
        scroll.addView(caja);
        raiz.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // Precio base y cantidad.
        LinearLayout bloque = Estilo.tarjeta(this);
        // Card with the unit price, the description and the quantity controls.
        bloque.setPadding(Estilo.dp(this, 14), Estilo.dp(this, 10),
                Estilo.dp(this, 14), Estilo.dp(this, 10));
        bloque.addView(Estilo.texto(this, Frases.pesos(h.producto.precio) + " c/u", 17,
                Estilo.marca(this), true));
        if (!h.producto.descripcion.isEmpty())
            bloque.addView(Estilo.texto(this, h.producto.descripcion, 14, -8944760, false));

        LinearLayout cantidad = new LinearLayout(this);
        cantidad.setOrientation(LinearLayout.HORIZONTAL);
        cantidad.setGravity(Gravity.CENTER_VERTICAL);
        cantidad.setPadding(0, Estilo.dp(this, 10), 0, 0);
        cantidad.addView(Estilo.texto(this, "Cantidad", 16, -14536653, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button menos = Estilo.boton(this, "−", -1641484, Estilo.marca(this),
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Quantity never goes below 1; ajustar then resizes the per-unit choices
                        // when they differ.
                        if (h.cantidad > 1) { h.cantidad--; h.ajustar(); pintar(); }
                    }
                });
        menos.setTextSize(20);
        TextView numero = Estilo.texto(this, String.valueOf(h.cantidad), 18, -14536653, true);
        numero.setGravity(Gravity.CENTER);
        numero.setMinWidth(Estilo.dp(this, 40));
        Button mas = Estilo.boton(this, "+", -1641484, Estilo.marca(this),
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Upper bound shared with the draft's own limit.
                        if (h.cantidad < Llamada.MAX_CANTIDAD) { h.cantidad++; h.ajustar(); pintar(); }
                    }
                });
        mas.setTextSize(20);
        cantidad.addView(menos, new LinearLayout.LayoutParams(
                Estilo.dp(this, 44), Estilo.dp(this, 44)));
        cantidad.addView(numero);
        cantidad.addView(mas, new LinearLayout.LayoutParams(
                Estilo.dp(this, 44), Estilo.dp(this, 44)));
        bloque.addView(cantidad, Estilo.ancho());

        // Cada una diferente: varias unidades, cada una con sus opciones.
        if (h.cantidad > 1) {
            // The switch appears only for two or more units.
            Switch cadaUna = new Switch(this);
            cadaUna.setText("Cada una diferente");
            cadaUna.setTextSize(15);
            cadaUna.setTextColor(-14536653);
            cadaUna.setChecked(h.cadaUna);
            cadaUna.setPadding(0, Estilo.dp(this, 8), 0, 0);
            cadaUna.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton b, boolean v) {
                    // Turning it on copies the first unit's choice into the new units; turning it
                    // off keeps only the first. Either way the view returns to unit 1.
                    h.cadaUna = v; h.unidad = 0; h.ajustar(); pintar();
                }
            });
            bloque.addView(cadaUna, Estilo.ancho());
        }
        caja.addView(bloque, conMargen(6));

        // Las pestañas de unidad solo con varias unidades diferentes.
        if (h.cadaUna && h.elecciones.size() > 1) {
            // One tab per unit, labelled with its number and either a check or "· falta", for
            // example "2 · falta" when unit 2 still lacks a flavor.
            List<View> tabs = new ArrayList<>();
            for (int i = 0; i < h.elecciones.size(); i++) {
                final int n = i;
                String rotulo = (i + 1) + (h.elecciones.get(i).falta().isEmpty() ? " ✓" : " · falta");
                tabs.add(pastilla(rotulo, i == h.unidad, new View.OnClickListener() {
                    public void onClick(View v) { h.unidad = n; pintar(); }
                }));
            }
            caja.addView(filaPastillas(tabs), conMargen(12));
        }

        // Everything below edits only the unit shown, or the single shared choice.
        final Eleccion e = h.actual();

        // Modo del sabor: solo cuando el producto sabe mezclar.
        if (h.producto.sabores >= 2) {
            // Mode pills: whole, half and half, and three flavors when the product allows three,
            // with its surcharge in the label when there is one.
            caja.addView(Estilo.seccion(this, "Sabores"));
            List<View> modos = new ArrayList<>();
            modos.add(pastilla("Entera", e.modo == 1, modo(e, 1)));
            modos.add(pastilla("Mitad y mitad", e.modo == 2, modo(e, 2)));
            if (h.producto.sabores >= 3)
                modos.add(pastilla(h.producto.tercerSabor > 0
                        ? "3 sabores +" + Frases.pesos(h.producto.tercerSabor) : "3 sabores",
                        e.modo == 3, modo(e, 3)));
            caja.addView(filaPastillas(modos), Estilo.ancho());

            // In a mixed mode each part gets a pill; tapping one empties that slot and makes it
            // the one the next flavor fills.
            if (e.modo >= 2) {
                List<View> partes = new ArrayList<>();
                for (int i = 0; i < e.sabores.size(); i++) {
                    final int n = i;
                    Llamada.Producto sabor = e.sabores.get(i);
                    String nombre = (e.modo == 2 ? "Mitad " : "Sabor ") + (i + 1) + ": "
                            + (sabor == null ? "escoger" : corto(sabor));
                    partes.add(pastilla(nombre, i == e.puesto, new View.OnClickListener() {
                        public void onClick(View v) { e.puesto = n; e.sabores.set(n, null); pintar(); }
                    }));
                }
                caja.addView(filaPastillas(partes), conMargen(8));
                // The hint names the part the next tap fills, numbered from 1.
                if (!e.falta().isEmpty() && e.falta().contains("sabor"))
                    caja.addView(Estilo.aviso(this, "Toca un sabor de la lista para la "
                            + (e.modo == 2 ? "mitad " : "parte ") + (e.puesto + 1) + "."),
                            conMargen(8));

                // La lista de sabores que sirve para este producto.
                LinearLayout sabs = Estilo.tarjeta(this);
                // n counts flavor rows so separators go only between them.
                int n = 0;
                // Only flavors the menu offers for this product are listed; a filled dot marks
                // those already in a slot.
                for (final Llamada.Producto s : menu.saboresPara(h.producto)) {
                    if (n++ > 0) sabs.addView(separador());
                    final boolean escogido = e.sabores.contains(s);
                    LinearLayout fila = new LinearLayout(this);
                    fila.setOrientation(LinearLayout.HORIZONTAL);
                    fila.setGravity(Gravity.CENTER_VERTICAL);
                    fila.setPadding(0, Estilo.dp(this, 10), 0, Estilo.dp(this, 10));
                    LinearLayout columna = new LinearLayout(this);
                    columna.setOrientation(LinearLayout.VERTICAL);
                    columna.addView(Estilo.texto(this, (escogido ? "● " : "○ ") + corto(s),
                            16, escogido ? Estilo.marca(this) : -14536653, escogido));
                    if (!s.descripcion.isEmpty() && conIngredientes.contains(s.nombre))
                        columna.addView(Estilo.texto(this, s.descripcion, 13, -8944760, false));
                    fila.addView(columna, new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    // The price shown is the flavor's half surcharge when it has one, otherwise
                    // its own price only when higher than the product's, otherwise nothing.
                    final String precio = s.recargoMitad > 0 ? "+" + Frases.pesos(s.recargoMitad)
                            : (s.precio > h.producto.precio ? Frases.pesos(s.precio) : "");
                    if (!precio.isEmpty())
                        fila.addView(Estilo.texto(this, precio, 14, -7708416, true));
                    // The arrow toggles the same shared set as the menu rows, so a flavor expanded
                    // here is also expanded in the menu list.
                    if (!s.descripcion.isEmpty()) {
                        TextView lupa = Estilo.texto(this, conIngredientes.contains(s.nombre)
                                ? "  ▴" : "  ▾", 16, -8944760, true);
                        lupa.setPadding(Estilo.dp(this, 10), 0, Estilo.dp(this, 4), 0);
                        lupa.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (!conIngredientes.remove(s.nombre)) conIngredientes.add(s.nombre);
                                pintar();
                            }
                        });
                        fila.addView(lupa);
                    }
                    fila.setOnClickListener(new View.OnClickListener() {
                        // Tapping the row puts the flavor into the current slot or, if already
                        // chosen, removes it.
                        public void onClick(View v) { escogerSabor(e, s); pintar(); }
                    });
                    sabs.addView(fila, Estilo.ancho());
                }
                caja.addView(sabs, conMargen(8));
            }
        }

        // Los bordes que sirven para el producto: si no hay, no se pinta.
        List<Llamada.Producto> bordes = menu.bordesPara(h.producto);
        // The border section appears only when the menu offers borders for this product; "Sin
        // borde" stores null.
        if (!bordes.isEmpty()) {
            caja.addView(Estilo.seccion(this, "Borde"));
            List<View> btns = new ArrayList<>();
            btns.add(pastilla("Sin borde", e.borde == null, new View.OnClickListener() {
                public void onClick(View v) { e.borde = null; pintar(); }
            }));
            for (final Llamada.Producto b : bordes) {
                // A border's label uses its own text when set, else its name, plus its price; the
                // selected pill is found by identity with the stored border.
                btns.add(pastilla((b.texto.isEmpty() ? b.nombre : b.texto)
                                + " +" + Frases.pesos(b.precio),
                        b == e.borde, new View.OnClickListener() {
                            public void onClick(View v) { e.borde = b; pintar(); }
                        }));
            }
            caja.addView(filaPastillas(btns), Estilo.ancho());
        }

        // With options to choose from, one must be picked before saving, as Eleccion.falta
        // requires.
        if (!h.producto.elegir.isEmpty()) {
            caja.addView(Estilo.seccion(this, "Escoge el " + h.producto.elegirEtiqueta));
            List<View> btns = new ArrayList<>();
            for (final String opcion : h.producto.elegir) {
                btns.add(pastilla(mayuscula(opcion), opcion.equals(e.opcion),
                        new View.OnClickListener() {
                            public void onClick(View v) { e.opcion = opcion; pintar(); }
                        }));
            }
            caja.addView(filaPastillas(btns), Estilo.ancho());
        }

        caja.addView(Estilo.seccion(this, "Notas"));
        // Pastillas para quitar ingredientes: alternan «sin …» en la nota.
        final EditText nota = new EditText(this);
        // Each removable ingredient gets a pill that adds or removes "sin <ingredient>" in the
        // note; the pill is active when the note already contains that phrase.
        if (!h.producto.quitar.isEmpty()) {
            List<View> btns = new ArrayList<>();
            for (final String ing : h.producto.quitar) {
                final String sin = "sin " + ing;
                btns.add(pastilla("Sin " + ing, contieneNota(e.nota, sin),
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                // The repaint puts the changed note into the text field below.
                                e.nota = alternarNota(e.nota, sin);
                                pintar();
                            }
                        }));
            }
            caja.addView(filaPastillas(btns), Estilo.ancho());
        }
        nota.setHint("Ej.: bien cocida, sin cebolla");
        nota.setText(e.nota);
        nota.setTextSize(16);
        nota.setSingleLine(true);
        nota.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The free note is capped at 180 characters.
        nota.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(180)});
        nota.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Typing writes straight into the choice without repainting, so the field keeps its
            // focus.
            public void afterTextChanged(Editable s) { e.nota = s.toString(); }
        });
        caja.addView(nota, conMargen(6));

        // El botón con el total, pegado abajo.
        LinearLayout pie = new LinearLayout(this);
        // Footer pinned under the scroll view with the save button.
        pie.setOrientation(LinearLayout.VERTICAL);
        pie.setBackgroundColor(0xFFFFFFFF);
        pie.setElevation(Estilo.dp(this, 6));
        pie.setPadding(Estilo.dp(this, 16), Estilo.dp(this, 10),
                Estilo.dp(this, 16), Estilo.dp(this, 10));
        // While something is missing the button is greyed and shows the reason; it stays clickable
        // and guardarHoja repeats the reason as a toast.
        final String falta = h.falta();
        // The label shows the total for all units, for example "Agregar 2 al pedido · " followed
        // by the price for a new line, or "Guardar cambios · " when editing.
        Button guardar = Estilo.boton(this, falta.isEmpty()
                        ? ((h.editando == null ? "Agregar " + h.cantidad + " al pedido · " : "Guardar cambios · ")
                        + Frases.pesos(h.total())) : falta,
                falta.isEmpty() ? Estilo.marca(this) : -1249296,
                falta.isEmpty() ? 0xFFFFFFFF : -8944760,
                new View.OnClickListener() {
                    public void onClick(View v) { guardarHoja(); }
                });
        guardar.setTextSize(17);
        guardar.setPadding(0, Estilo.dp(this, 14), 0, Estilo.dp(this, 14));
        pie.addView(guardar, Estilo.ancho());
        raiz.addView(pie, Estilo.ancho());
    }

    /**
     * Listener for a mode pill; only a different mode resets the slots, so tapping the current
     * mode keeps the chosen flavors.
     */
    private View.OnClickListener modo(final Eleccion e, final int n) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                if (e.modo != n) e.cambiarModo(n);
                pintar();
            }
        };
    }

    /** Toca sabores para ponerlos en orden; toca uno que ya está para sacarlo. */
    private static void escogerSabor(Eleccion e, Llamada.Producto sabor) {
        // A flavor already in a slot is taken out and its slot becomes the next to fill.
        int esta = e.sabores.indexOf(sabor);
        if (esta >= 0) {
            e.sabores.set(esta, null);
            e.puesto = esta;
            return;
        }
        // Otherwise it goes into the current slot, clamped to the last one, and the target moves
        // to the first empty slot. For example [A, null] with target 1 and a tap on B gives [A,
        // B]; no slot is empty, so the target stays 1.
        e.sabores.set(Math.min(e.puesto, e.sabores.size() - 1), sabor);
        for (int i = 0; i < e.sabores.size(); i++) if (e.sabores.get(i) == null) {
            e.puesto = i;
            return;
        }
    }

    /** El nombre cortito de un sabor, para la pastilla de la mitad. */
    private String corto(Llamada.Producto p) {
        // Short name for a flavor pill; a flavor with fewer than two partners uses the name
        // without size.
        List<Llamada.Producto> sabores = menu.saboresPara(p);
        if (sabores.size() < 2) return Llamada.sinTalla(p);
        // Tomamos un compañero para armar el nombre compuesto y le sacamos la
        // parte del segundo sabor, que aquí sobra.
        List<Llamada.Producto> par = new ArrayList<>();
        // Pairs the flavor with the first other flavor to build the combined name.
        par.add(p);
        for (Llamada.Producto s : sabores) if (s != p) { par.add(s); break; }
        String nombre = Llamada.nombreSabores(par);
        // Keeps the text from a fixed offset up to " y mitad ", the part naming this flavor.
        return nombre.substring(6, nombre.indexOf(" y mitad "));
    }

    /**
     * Upper-cases the first character and leaves an empty string as it is.
     */
    private static String mayuscula(String s) {
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Pads both normalized strings with spaces so a match must begin and end at word boundaries of
     * the normalized note.
     */
    private static boolean contieneNota(String nota, String buscada) {
        return (" " + Llamada.simple(nota) + " ").contains(" " + Llamada.simple(buscada) + " ");
    }

    /**
     * Toggles one comma-separated part of a note. For example, toggling "sin cebolla" in "bien
     * cocida, sin cebolla" gives "bien cocida", while toggling "sin sal" gives "bien cocida, sin
     * cebolla, sin sal".
     */
    private static String alternarNota(String nota, String buscada) {
        List<String> partes = new ArrayList<>();
        boolean yaEsta = false;
        // Empty parts are dropped and the rest trimmed, so the result is always rejoined with ",
        // ".
        for (String parte : nota.split(",")) {
            String limpia = parte.trim();
            if (limpia.isEmpty()) continue;
            // Parts are compared after normalization, and every copy of the toggled part is
            // removed.
            if (Llamada.simple(limpia).equals(Llamada.simple(buscada))) yaEsta = true;
            else partes.add(limpia);
        }
        if (!yaEsta) partes.add(buscada);
        StringBuilder salida = new StringBuilder();
        for (String parte : partes) salida.append(salida.length() == 0 ? "" : ", ").append(parte);
        return salida.toString();
    }

    /**
     * Saves the sheet into the draft and closes it; nothing is saved while a unit is incomplete.
     */
    private void guardarHoja() {
        final Hoja h = hoja;
        if (h == null) return;
        String falta = h.falta();
        if (!falta.isEmpty()) {
            Toast.makeText(this, falta + ".", Toast.LENGTH_SHORT).show();
            return;
        }
        // Editing replaces the line. The old one is removed first and the new ones are added after
        // it; a refused single line puts the old one back. An index of -1 means the line is no
        // longer in the draft, so the result is added as new.
        int donde = h.editando == null ? -1 : borrador.lineas.indexOf(h.editando);
        // The old line's position is kept in donde so a refused edit can restore it there.
        if (donde >= 0) borrador.lineas.remove(donde);

        boolean ok;
        // With different units each one becomes its own line of quantity 1; &= keeps trying the
        // rest after a refusal, so accepted units stay even when one fails.
        if (h.cadaUna) {
            ok = true;
            for (Eleccion x : h.elecciones)
                ok &= borrador.agregarEleccion(h.producto, 1,
                        x.modo >= 2 ? x.escogidos() : null, x.borde, x.notaFinal());
        } else {
            // Otherwise one line carries the full quantity with the shared choice.
            Eleccion x = h.elecciones.get(0);
            ok = borrador.agregarEleccion(h.producto, h.cantidad,
                    x.modo >= 2 ? x.escogidos() : null, x.borde, x.notaFinal());
        }
        // Only a refused single line is put back; with different units the old line is not
        // restored.
        if (!ok && donde >= 0 && !h.cadaUna) borrador.lineas.add(donde, h.editando);
        if (!ok) Toast.makeText(this,
                "Ya no caben más productos o líneas en este pedido.", Toast.LENGTH_LONG).show();
        // The sheet closes even when the draft refused it; editing from the summary returns to the
        // data step.
        hoja = null;
        paso = (h.editando != null && pasoAnteriorDatos) ? DATOS : MENU;
        pasoAnteriorDatos = false;
        pintar();
    }

    /**
     * El pedido puede llegar ya escrito: se pega o se dicta un mensaje del
     * cliente y el bot lo convierte en renglones.
     */
    private void ventanaDictado() {
        // Answer mode when the bot asked something: the question is shown above the box and the
        // buttons change.
        final boolean respondiendo = !preguntaBot.isEmpty();

        final EditText caja = new EditText(this);
        LinearLayout cuerpo = new LinearLayout(this);
        cuerpo.setOrientation(LinearLayout.VERTICAL);
        cuerpo.setPadding(Estilo.dp(this, 20), Estilo.dp(this, 8), Estilo.dp(this, 20), 0);
        if (respondiendo) {
            TextView pregunta = Estilo.texto(this, preguntaBot, 15, -14536653, false);
            pregunta.setPadding(Estilo.dp(this, 12), Estilo.dp(this, 10),
                    Estilo.dp(this, 12), Estilo.dp(this, 10));
            pregunta.setBackgroundColor(-1641484);
            ScrollView verPregunta = new ScrollView(this);
            verPregunta.addView(pregunta);
            // Una pregunta larga va en alto fijo y se recorre.
            int alto = preguntaBot.split("\n").length > 8 ? Estilo.dp(this, 240)
                    : LinearLayout.LayoutParams.WRAP_CONTENT;
            // A question of more than eight lines gets a fixed scrolling height of 240 dp; shorter
            // ones wrap.
            cuerpo.addView(verPregunta, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, alto));
            TextView ayuda = Estilo.texto(this, "Contesta lo que pregunta (dictando o escribiendo). El pedido pasa a «Verificar pedido» cuando esté completo.", 13, -8944760, false);
            ayuda.setPadding(0, Estilo.dp(this, 6), 0, 0);
            cuerpo.addView(ayuda, Estilo.ancho());
        } else {
            TextView ayuda = Estilo.texto(this,
                    "Dicta el pedido o pega el mensaje del cliente. Para un pedido largo usa el micrófono del teclado.",
                    14, -8944760, false);
            cuerpo.addView(ayuda, Estilo.ancho());
        }
        // The hint and the minimum height change with the mode; at most seven lines show before
        // the box scrolls.
        caja.setHint(respondiendo ? "Tu respuesta. Ej.: familiar"
                : "Ej.: dos estofadas colombianas familiares, una sin chorizo, y una gaseosa. A nombre de Luz, calle 5 #4-3, paga en efectivo");
        if (!respondiendo) caja.setMinLines(4);
        if (respondiendo) caja.setMinLines(2);
        caja.setMaxLines(7);
        caja.setVerticalScrollBarEnabled(true);
        caja.setGravity(Gravity.TOP);
        caja.setTextSize(16);
        caja.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The box uses the same maximum length as agregarADictado, which truncates to it as well.
        caja.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Llamada.MAX_DICTADO)});
        // Restores text kept from an earlier opening of the dialog.
        caja.setText(dictado);
        caja.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { dictado = s.toString(); }
        });
        cuerpo.addView(caja, conMargen(8));
        // Remembered so voice or clipboard results can be written into the open box.
        cajaDictado = caja;

        LinearLayout botones = new LinearLayout(this);
        botones.setOrientation(LinearLayout.HORIZONTAL);
        Button hablar = Estilo.boton(this, "🎤  Hablar", -1641484, Estilo.marca(this),
                new View.OnClickListener() {
                    public void onClick(View v) { hablar(); }
                });
        Button pegar = Estilo.boton(this, "📋  Pegar", -1641484, Estilo.marca(this),
                new View.OnClickListener() {
                    public void onClick(View v) { pegar(caja); }
                });
        botones.addView(hablar, pesoIgual(true));
        botones.addView(pegar, pesoIgual(false));
        cuerpo.addView(botones, conMargen(8));

        estadoDictado = Estilo.texto(this, "", 14, -3790808, false);
        estadoDictado.setVisibility(View.GONE);
        cuerpo.addView(estadoDictado, conMargen(8));

        // The positive button gets no listener here; its click handler is set after show so that a
        // tap does not close the dialog.
        AlertDialog.Builder formulario = new AlertDialog.Builder(this)
                .setTitle("Pedido por voz o texto")
                .setView(cuerpo)
                .setPositiveButton(respondiendo ? "Responder" : "Armar pedido", null)
                .setNegativeButton("Cerrar", null);
        // "Empezar de nuevo" exists only while answering: it drops the question and the text and
        // reopens a blank dialog.
        if (respondiendo) formulario.setNeutralButton("Empezar de nuevo", null);
        final AlertDialog d = formulario.show();

        // Buttons can only be looked up after show, so the handler is attached here and dismisses
        // the dialog itself.
        if (respondiendo) d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        preguntaBot = "";
                        dictado = "";
                        d.dismiss();
                        ventanaDictado();
                    }
                });
        // Clears the reference only if no newer dialog replaced it, since a reopened dialog sets
        // its own box before this one finishes dismissing.
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface x) {
                if (cajaDictado == caja) cajaDictado = null;
            }
        });

        // El botón positivo no cierra la ventana solo: armarConIA la cierra
        // cuando el pedido queda armado.
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            // armarConIA closes the dialog only when the order is built or a question arrives.
            public void onClick(View v) { armarConIA(d); }
        });
    }

    /**
     * Error line inside the dictation dialog, hidden until the bot call fails or builds nothing.
     */
    private TextView estadoDictado;
    /**
     * Box of the open dictation dialog, or null when none is open.
     */
    private EditText cajaDictado;

    /** Micrófono del propio teléfono, hablando en español colombiano. */
    private void hablar() {
        // Launches the speech recognizer for a free-form utterance with a prompt; the reply comes
        // back in onActivityResult.
        Intent micro = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        micro.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Recognition is requested in Colombian Spanish.
        micro.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-CO");
        micro.putExtra(RecognizerIntent.EXTRA_PROMPT, "Di el pedido");
        // Only the best result is asked for, and only the first is used.
        micro.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // On API level 33 and up, phrases from the menu are passed as biasing strings.
        if (Build.VERSION.SDK_INT >= 33 && menu != null) {
            micro.putStringArrayListExtra(RecognizerIntent.EXTRA_BIASING_STRINGS,
                    menu.frasesParaDictado());
        }
        try {
            startActivityForResult(micro, PEDIR_VOZ);
        } catch (ActivityNotFoundException sinGoogle) {
            Toast.makeText(this,
                    "Este celular no tiene dictado de Google. Usa el micrófono del teclado.",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int codigo, int resultado, Intent datos) {
        super.onActivityResult(codigo, resultado, datos);
        // Only this request, a successful result and non-null data are accepted; a cancelled
        // recognition changes nothing.
        if (codigo == PEDIR_VOZ && resultado == RESULT_OK && datos != null) {
            ArrayList<String> oido = datos.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
            // The first recognized phrase is appended to the dictation text.
            if (oido != null && !oido.isEmpty()) agregarADictado(oido.get(0));
        }
    }

    private void pegar(EditText caja) {
        ClipboardManager cb =
                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        CharSequence texto = null;
        // The first clip item is coerced to text, so non-text clips can still give a string.
        ClipData clip = cb == null ? null : cb.getPrimaryClip();
        if (clip != null && clip.getItemCount() > 0)
            texto = clip.getItemAt(0).coerceToText(this);
        // Null or blank clipboard content is refused with a message.
        if (texto == null || texto.toString().trim().isEmpty()) {
            Toast.makeText(this, "No hay nada copiado.", Toast.LENGTH_SHORT).show();
            return;
        }
        agregarADictado(texto.toString());
    }

    private void agregarADictado(String oido) {
        // Joins the new text to the trimmed old text with one space; for example "dos pizzas" plus
        // "y una gaseosa" gives "dos pizzas y una gaseosa".
        String junto = (dictado.trim().isEmpty() ? "" : dictado.trim() + " ") + oido.trim();
        // The joined text is cut at the dictation maximum, the same limit as the box's filter.
        dictado = junto.length() > Llamada.MAX_DICTADO ? junto.substring(0, Llamada.MAX_DICTADO) : junto;
        EditText caja = cajaDictado;
        // With the dialog open the text is replaced and the cursor moved to the end; with none
        // open, as after a recreated activity, the dialog is reopened showing it.
        if (caja != null) {
            caja.setText(dictado);
            caja.setSelection(dictado.length());
        } else ventanaDictado();
    }

    private void armarConIA(final AlertDialog d) {
        // Ignores taps while a request is out.
        if (interpretando) return;
        String texto = dictado.trim();
        boolean primera = preguntaBot.isEmpty();
        // A first request needs at least three characters after trimming, an answer at least one.
        if (texto.length() < (primera ? 3 : 1)) {
            Toast.makeText(this, primera ? "Dicta o pega primero el pedido."
                    : "Escribe o dicta tu respuesta.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The reply is applied against the menu, so it must be loaded first.
        if (menu == null) {
            Toast.makeText(this, "Espera a que cargue el menú.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The flag and the disabled button both block a second request; the label is saved to be
        // restored when the reply comes.
        interpretando = true;
        final Button ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
        final String textoBoton = ok.getText().toString();
        final TextView estado = estadoDictado;
        ok.setText("Armando…");
        ok.setEnabled(false);
        if (estado != null) estado.setVisibility(View.GONE);

        // primera tells the request whether this text starts a new order or answers the bot's
        // question.
        Enlace.interpretar(this, texto, primera, new Enlace.AlTerminarConDatos() {
            public void listo(boolean enviado, String codigo, JSONObject respuesta) {
                // Cleared before the vivo check so a new instance is not locked out.
                interpretando = false;
                if (!vivo) return;
                ok.setText(textoBoton);
                ok.setEnabled(true);
                // Failures keep the dialog open and show the reason inside it so the text can be
                // sent again.
                if (!enviado) {
                    if (estado != null) {
                        estado.setText(Llamada.motivo(codigo, ""));
                        estado.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                // A question from the bot reopens the dialog in answer mode with an empty box.
                String pregunta = Llamada.preguntaDelBot(respuesta);
                if (pregunta != null) {
                    // Faltan datos: se vuelve a abrir la ventana con la pregunta del bot.
                    preguntaBot = pregunta;
                    dictado = "";
                    d.dismiss();
                    ventanaDictado();
                    return;
                }
                // The bot's reply is merged into the draft and preguntaBot is cleared, because the
                // conversation is over.
                Llamada.Armado armado = borrador.aplicar(menu, respuesta);
                preguntaBot = "";
                // Nothing usable: the dialog stays open with the reason from the result.
                if (armado.unidades == 0) {
                    if (estado != null) {
                        estado.setText(armado.sinProductos());
                        estado.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                // Las dudas quedan a la vista arriba de Datos hasta que se
                // marquen como revisadas.
                revision = armado;
                // The text is used up; the dialog closes and the data step shows the review card
                // first.
                dictado = "";
                d.dismiss();
                paso = DATOS;
                pintar();
            }
        });
    }

    // ── Paso 2: datos de entrega ─────────────────────────────────

    /** Lo que el bot no pudo resolver, con el botón para marcarlo revisado. */
    private View tarjetaRevision() {
        // Card shown above the data step with the review text; its close mark drops the review
        // entirely, which also lifts the block in calcular.
        LinearLayout aviso = Estilo.tarjeta(this);
        aviso.setPadding(Estilo.dp(this, 14), Estilo.dp(this, 10), Estilo.dp(this, 14), Estilo.dp(this, 12));
        LinearLayout fila = new LinearLayout(this);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        fila.setGravity(Gravity.CENTER_VERTICAL);
        fila.addView(Estilo.texto(this, "Revisa el pedido", 16, Estilo.marca(this), true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView cerrar = Estilo.texto(this, "✕", 18, -8944760, true);
        cerrar.setPadding(Estilo.dp(this, 12), Estilo.dp(this, 4), Estilo.dp(this, 4), Estilo.dp(this, 4));
        // Closing sets revision to null, not just visto.
        cerrar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { revision = null; pintar(); }
        });
        fila.addView(cerrar);
        aviso.addView(fila, Estilo.ancho());

        TextView explicacion = Estilo.texto(this, "Revisa que los productos, las notas y los datos estén bien. Si algo no salió bien, corrígelo en la lista de productos.", 14, -14536653, false);
        explicacion.setPadding(0, Estilo.dp(this, 4), 0, 0);
        aviso.addView(explicacion, Estilo.ancho());

        // Doubts listed by the result; the check button or the "Revisado" mark appears only when
        // there are some.
        String dudas = revision.aviso();
        if (!dudas.isEmpty()) {
            TextView que = Estilo.texto(this, dudas, 14, -7708416, true);
            que.setPadding(0, Estilo.dp(this, 8), 0, 0);
            aviso.addView(que, Estilo.ancho());
            // While pending, the button marks the review as seen and repaints.
            if (revision.pendiente()) {
                aviso.addView(Estilo.boton(this, "Ya lo revisé", Estilo.marca(this), 0xFFFFFFFF,
                                new View.OnClickListener() {
                                    public void onClick(View v) { revision.visto = true; pintar(); }
                                }),
                        conMargen(8));
            } else {
                TextView hecho = Estilo.texto(this, "✔ Revisado", 13, -8944760, true);
                hecho.setPadding(0, Estilo.dp(this, 6), 0, 0);
                aviso.addView(hecho, Estilo.ancho());
            }
        }
        return aviso;
    }

    /**
     * Draws step 2: review card, collapsible summary, customer, delivery, channel, payment,
     * general note and the buttons for the total and for discarding.
     */
    private void pintarDatos() {
        Llamada.Borrador b = borrador;
        // Lets the draft adjust its payment choice to the loaded menu before the payment pills are
        // drawn.
        b.ajustarPago(menu);

        scroll = new ScrollView(this);
        LinearLayout caja = new LinearLayout(this);
        caja.setOrientation(LinearLayout.VERTICAL);
        caja.setPadding(Estilo.dp(this, 14), Estilo.dp(this, 4),
                Estilo.dp(this, 14), Estilo.dp(this, 28));
        scroll.addView(caja);
        raiz.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // The review card goes first, above the summary.
        if (revision != null) caja.addView(tarjetaRevision(), conMargen(10));

        // Resumen del pedido, plegable, con las líneas para quitar de a uno.
        LinearLayout resumen = Estilo.tarjeta(this);
        resumen.setPadding(Estilo.dp(this, 14), Estilo.dp(this, 6), Estilo.dp(this, 14), Estilo.dp(this, 8));
        LinearLayout cabeza = new LinearLayout(this);
        cabeza.setOrientation(LinearLayout.HORIZONTAL);
        cabeza.setGravity(Gravity.CENTER_VERTICAL);
        cabeza.setPadding(0, Estilo.dp(this, 8), 0, Estilo.dp(this, 8));
        // Units in the draft for the summary header; tapping the header toggles the line list.
        int n = b.unidades();
        cabeza.addView(Estilo.texto(this, n + (n == 1 ? " producto  " : " productos  ")
                        + (resumenAbierto ? "▴" : "▾"), 16, -14536653, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        cabeza.addView(Estilo.texto(this, Frases.pesos(b.subtotal()), 16, Estilo.marca(this), true));
        cabeza.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { resumenAbierto = !resumenAbierto; pintar(); }
        });
        resumen.addView(cabeza, Estilo.ancho());
        if (resumenAbierto) {
            // Una copia: quitar una línea cambia la lista y no debe tocarse al iterarla.
            for (final Llamada.Linea l : new ArrayList<>(b.lineas))
                resumen.addView(renglonLinea(l, true), conMargen(6));
            // Returns to the menu keeping the draft.
            resumen.addView(Estilo.boton(this, "+  Agregar productos", -1641484, Estilo.marca(this),
                    new View.OnClickListener() {
                        public void onClick(View v) { paso = MENU; pintar(); }
                    }), conMargen(10));
        }
        caja.addView(resumen, conMargen(10));

        caja.addView(Estilo.seccion(this, "Cliente"));
        LinearLayout cliente = Estilo.tarjeta(this);
        cliente.setPadding(Estilo.dp(this, 14), Estilo.dp(this, 10),
                Estilo.dp(this, 14), Estilo.dp(this, 10));
        // The phone is optional only for pickup; typing a complete number starts the customer
        // lookup.
        cliente.addView(campo("Celular" + (b.esDomicilio() ? "" : " (opcional)"),
                b.telefono, InputType.TYPE_CLASS_PHONE, 20, 1), Estilo.ancho());
        if (!clienteEstado.isEmpty()) {
            // The status text is grey while the lookup is running and colored once the reply
            // arrives.
            TextView nota = Estilo.texto(this, clienteEstado, 13,
                    consultando ? -8944760 : -15040693, true);
            nota.setPadding(0, Estilo.dp(this, 2), 0, Estilo.dp(this, 4));
            cliente.addView(nota, Estilo.ancho());
        }
        // Shown only when the lookup returned a non-empty last order.
        if (ultimoDelCliente != null && ultimoDelCliente.length() > 0)
            cliente.addView(Estilo.boton(this, "↻  Repetir su último pedido", -1641484,
                    Estilo.marca(this), new View.OnClickListener() {
                        public void onClick(View v) { repetirUltimo(); }
                    }), conMargen(4));
        cliente.addView(campo("Nombre (opcional)", b.nombre,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 60, 0),
                Estilo.ancho());
        caja.addView(cliente, Estilo.ancho());

        caja.addView(Estilo.seccion(this, "Entrega"));
        LinearLayout entrega = Estilo.tarjeta(this);
        entrega.setPadding(Estilo.dp(this, 14), Estilo.dp(this, 10),
                Estilo.dp(this, 14), Estilo.dp(this, 10));
        LinearLayout fila = new LinearLayout(this);
        fila.setOrientation(LinearLayout.HORIZONTAL);
        // Delivery type pills split the row in half; the address fields appear only for delivery.
        fila.addView(opcion("Domicilio", b.esDomicilio(), "tipo", "domicilio"),
                pesoIgual(true));
        fila.addView(opcion("Recoger", !b.esDomicilio(), "tipo", "recoger"),
                pesoIgual(false));
        entrega.addView(fila, Estilo.ancho());

        if (b.esDomicilio()) {
            entrega.addView(campo("Dirección (calle, número, casa)", b.direccion,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 150, 2),
                    Estilo.ancho());
            entrega.addView(campo("Barrio", b.barrio,
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 60, 3),
                    Estilo.ancho());
            // Con zonas configuradas, el barrio se puede escoger de la lista.
            if (!menu.zonas.isEmpty())
                entrega.addView(Estilo.boton(this, "Elegir zona de domicilio", -1641484,
                        Estilo.marca(this), new View.OnClickListener() {
                            public void onClick(View v) { elegirZona(); }
                        }), conMargen(6));
            // The delivery fee is left to the server; the zone list only fills the neighborhood.
            TextView zonas = Estilo.texto(this,
                    "El valor del domicilio lo calcula el sistema según el barrio.",
                    12, -8944760, false);
            zonas.setPadding(0, Estilo.dp(this, 6), 0, 0);
            entrega.addView(zonas);
        }
        caja.addView(entrega, Estilo.ancho());

        caja.addView(Estilo.seccion(this, "¿Por dónde llegó?"));
        List<View> canales = new ArrayList<>();
        // Channels come from the draft's fixed list, payment methods from the menu; each pill
        // writes the draft and repaints.
        for (final String c : Llamada.Borrador.CANALES) {
            canales.add(pastilla(Llamada.Borrador.nombreCanal(c),
                    c.equals(b.canal), new View.OnClickListener() {
                        public void onClick(View v) { b.canal = c; pintar(); }
                    }));
        }
        caja.addView(filaPastillas(canales), Estilo.ancho());

        caja.addView(Estilo.seccion(this, "Forma de pago"));
        List<View> pagos = new ArrayList<>();
        for (final String m : menu.medios) {
            pagos.add(pastilla(m, m.equals(b.pago), new View.OnClickListener() {
                public void onClick(View v) { b.pago = m; pintar(); }
            }));
        }
        caja.addView(filaPastillas(pagos), Estilo.ancho());

        caja.addView(Estilo.seccion(this, "Nota del pedido (opcional)"));
        // The general note keeps up to 300 characters.
        caja.addView(campo("Ej.: timbre dañado, llamar al llegar", b.notaGeneral,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 300, 4),
                Estilo.ancho());

        // Con dudas sin revisar, el botón lo avisa y calcular() no sigue.
        final boolean frenado = revision != null && revision.pendiente();
        // With a pending review the button shows the reason in inverted colors but still calls
        // calcular, which refuses with a toast.
        Button calcular = Estilo.boton(this, enviando ? "Enviando…"
                        : (frenado ? "Revisa el aviso de arriba para continuar"
                        : "Ver el total y confirmar"),
                frenado ? -1641484 : Estilo.marca(this),
                frenado ? Estilo.marca(this) : 0xFFFFFFFF,
                new View.OnClickListener() {
                    public void onClick(View v) { calcular(); }
                });
        calcular.setTextSize(18);
        calcular.setPadding(0, Estilo.dp(this, 15), 0, Estilo.dp(this, 15));
        // Disabled only while a request is out.
        calcular.setEnabled(!enviando);
        caja.addView(calcular, conMargen(18));

        // The discard button appears only when the draft has something.
        if (!b.vacio()) caja.addView(Estilo.boton(this, "Descartar este pedido", -1249296,
                        -3790808, new View.OnClickListener() {
                            public void onClick(View v) { confirmarDescartar(); }
                        }),
                conMargen(10));
    }

    /**
     * Pill-style button for the delivery type; cual selects which draft field changes, and only
     * "tipo" is handled.
     */
    private Button opcion(String texto, boolean activa, final String cual, final String valor) {
        Button b = Estilo.boton(this, texto,
                activa ? Estilo.marca(this) : -1641484,
                activa ? 0xFFFFFFFF : Estilo.marca(this),
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if ("tipo".equals(cual)) borrador.tipo = valor;
                        pintar();
                    }
                });
        b.setTextSize(16);
        b.setPadding(0, Estilo.dp(this, 12), 0, Estilo.dp(this, 12));
        return b;
    }

    /**
     * Codes that tell campo which draft field an edit writes to; any other code writes the general
     * note.
     */
    private static final int NOMBRE = 0;
    private static final int TELEFONO = 1;
    private static final int DIRECCION = 2;
    private static final int BARRIO = 3;
    private static final int NOTA = 4;

    /**
     * Campo de texto que guarda en el borrador cada edición, así lo escrito
     * sobrevive a los repintados. El teléfono además dispara la consulta del cliente.
     */
    private EditText campo(String pista, String valor, int tipo, int maximo, final int cual) {
        // Each edit goes straight into the draft without a repaint, so focus stays and a later
        // repaint rebuilds the field with the same text.
        EditText c = new EditText(this);
        c.setHint(pista);
        c.setText(valor);
        c.setTextSize(17);
        c.setInputType(tipo);
        c.setSingleLine(true);
        c.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maximo)});
        // The length filter caps the stored value as well as the visible text.
        c.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int n) {}
            public void onTextChanged(CharSequence s, int a, int b, int n) {}
            public void afterTextChanged(Editable s) {
                String t = s.toString();
                // The phone field starts a lookup on every edit; consultarCliente itself waits for
                // ten digits and skips a number already looked up.
                if (cual == NOMBRE) borrador.nombre = t;
                else if (cual == TELEFONO) { borrador.telefono = t; consultarCliente(); }
                else if (cual == DIRECCION) borrador.direccion = t;
                else if (cual == BARRIO) borrador.barrio = t;
                else borrador.notaGeneral = t;
            }
        });
        return c;
    }

    /**
     * Dialog for the note of a line without options; the trimmed text replaces the note only on
     * "Guardar", capped at 200 characters.
     */
    private void editarNota(final Llamada.Linea l) {
        final EditText nota = new EditText(this);
        nota.setText(l.nota);
        nota.setHint("Ej.: sin cebolla");
        nota.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(200)});
        new AlertDialog.Builder(this)
                .setTitle(l.producto.nombre)
                .setView(nota)
                .setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // The repaint shows the new note in the line's detail.
                        l.nota = nota.getText().toString().trim();
                        pintar();
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /** Las zonas con su valor: escoger una pone su nombre como barrio. */
    private void elegirZona() {
        // Each entry shows a zone's name and its fee; choosing one writes only the name into the
        // neighborhood field.
        final List<Llamada.Zona> zonas = menu.zonas;
        String[] rotulos = new String[zonas.size()];
        for (int i = 0; i < zonas.size(); i++) {
            rotulos[i] = zonas.get(i).nombre + " · " + Frases.pesos(zonas.get(i).valor);
        }
        new AlertDialog.Builder(this)
                .setTitle("Zona de domicilio")
                .setItems(rotulos, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int cual) {
                        borrador.barrio = zonas.get(cual).nombre;
                        pintar();
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /** Agrega al borrador el último pedido del cliente. */
    private void repetirUltimo() {
        // The last order is merged into the draft; clearing ultimoDelCliente removes the button so
        // it is not applied twice.
        Llamada.Armado armado = borrador.repetir(menu, ultimoDelCliente);
        ultimoDelCliente = null;
        // Lo que ya no está en el menú queda a la vista arriba.
        if (!armado.noEncontrados.isEmpty()) revision = armado;
        // The summary is opened so the added lines are in view; a review card appears only when
        // some products were not found.
        resumenAbierto = true;
        // Zero units means nothing from that order exists in the current menu.
        Toast.makeText(this, armado.unidades == 0
                        ? "Su último pedido ya no está en el menú."
                        : "Agregué su último pedido. Revísalo.",
                Toast.LENGTH_LONG).show();
        pintar();
    }

    /**
     * Con un celular completo se busca al cliente: si es conocido se llenan
     * sus datos y se ofrece repetir su último pedido.
     */
    private void consultarCliente() {
        // Looks the customer up once the phone has ten digits and fills the draft from the reply.
        Llamada.Borrador b = borrador;
        // Only digits count. For example, "300 123-4567" becomes "3001234567", which has 10 digits
        // and starts a lookup. A number with fewer than 10 digits or the number already looked up
        // is skipped; an edit made while a lookup is running is looked up when its reply arrives.
        String fono = b.telefono.replaceAll("[^0-9]", "");
        // Checks run in this order: a lookup already running, too few digits, the same number as
        // last time.
        if (consultando || fono.length() < 10 || fono.equals(b.telefonoConsultado)) return;

        // The number is recorded before the reply so repeated edits with the same digits do not
        // start more lookups.
        consultando = true;
        b.telefonoConsultado = fono;
        // No repaint here; the text appears with the next paint, at the latest when the reply
        // repaints.
        clienteEstado = "Buscando el cliente…";
        Enlace.cliente(this, fono, new Enlace.AlTerminarConDatos() {
            public void listo(boolean ok, String codigo, JSONObject datos) {
                consultando = false;
                if (!vivo) return;
                // The number changed while this one was looked up: its reply no longer applies.
                if (!fono.equals(b.telefono.replaceAll("[^0-9]", ""))) {
                    b.telefonoConsultado = "";
                    clienteEstado = "";
                    consultarCliente();
                    return;
                }
                // Any earlier last order is dropped before the reply is applied.
                ultimoDelCliente = null;
                // A failed lookup clears the recorded number so the same number can be looked up
                // again on the next edit.
                if (!ok || datos == null) {
                    clienteEstado = "";
                    b.telefonoConsultado = "";
                    pintar();
                    return;
                }
                // For a known customer the draft is filled from the reply and the repaint rebuilds
                // the fields with the new values; the name is added to the status when present.
                if (datos.optBoolean("conocido", false)) {
                    JSONObject cliente = datos.optJSONObject("cliente");
                    b.aplicarCliente(cliente);
                    ultimoDelCliente = datos.optJSONArray("ultimo");
                    String nombre = cliente == null ? ""
                            : cliente.optString("nombre", "").trim();
                    clienteEstado = "✔ Cliente conocido"
                            + (nombre.isEmpty() ? "" : ": " + nombre)
                            + ". Revisa la dirección.";
                } else {
                    // Unknown numbers only change the status line.
                    clienteEstado = "Cliente nuevo.";
                }
                pintar();
            }
        });
    }

    /**
     * Checks, in order, a pending review, missing data in the draft and a request already out,
     * then asks the server for the total.
     */
    private void calcular() {
        // Una duda del bot sin revisar frena el pedido antes de pedir el total.
        if (revision != null && revision.pendiente()) {
            Toast.makeText(this, "Revisa arriba lo que no está en el menú y toca «Ya lo revisé».",
                    Toast.LENGTH_LONG).show();
            return;
        }
        Llamada.Borrador b = borrador;
        // The draft reports the first missing field as a message; empty means complete.
        String falta = b.falta();
        if (!falta.isEmpty()) {
            Toast.makeText(this, falta, Toast.LENGTH_LONG).show();
            return;
        }
        if (enviando) return;
        enviando = true;
        // Repainting with enviando set shows "Enviando…" and disables the button.
        pintar();

        // aJson(false) builds the request for the total; crear sends aJson(true) to create the
        // order.
        Enlace.pedido(this, b.aJson(false), new Enlace.AlTerminarConDatos() {
            public void listo(boolean ok, String codigo, JSONObject datos) {
                enviando = false;
                if (!vivo) return;
                if (!ok) {
                    rechazado(codigo, datos);
                    return;
                }
                // The repaint re-enables the button before the confirmation dialog appears.
                pintar();
                confirmar(datos);
            }
        });
    }

    /**
     * Handles a refused request: a changed menu triggers a reload that adjusts the draft, and any
     * other code is shown as a message with the server's detail.
     */
    private void rechazado(String codigo, JSONObject datos) {
        pintar();
        if ("menu_cambio".equals(codigo)) {
            menuCambio();
            return;
        }
        // The detail text is taken from the reply when there is one.
        Toast.makeText(this, Llamada.motivo(codigo,
                datos == null ? "" : datos.optString("detalle", "")), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the server's total with the delivery details so they can be read to the customer
     * before creating.
     */
    private void confirmar(JSONObject total) {
        Llamada.Borrador b = borrador;
        // One line with the name if given, the channel and the payment, and a second with the
        // address and neighborhood for delivery or the pickup note.
        String datos = (b.nombre.trim().isEmpty() ? "" : b.nombre.trim() + " · ")
                + Llamada.Borrador.nombreCanal(b.canal) + " · paga con " + b.pago
                + (b.esDomicilio() ? "\nEntrega: " + b.direccion.trim()
                + (b.barrio.trim().isEmpty() ? "" : ", " + b.barrio.trim()) : "\nRecoge en el local");
        new AlertDialog.Builder(this)
                .setTitle("Dile el total al cliente")
                .setMessage(Llamada.resumen(total) + "\n\n" + datos)
                .setPositiveButton("Confirmar pedido", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        crear();
                    }
                })
                .setNegativeButton("Volver", null)
                .show();
    }

    /**
     * Creates the order; the enviando guard keeps a double tap from sending it twice.
     */
    private void crear() {
        if (enviando) return;
        enviando = true;
        pintar();
        Enlace.pedido(this, borrador.aJson(true), new Enlace.AlTerminarConDatos() {
            public void listo(boolean ok, String codigo, JSONObject datos) {
                enviando = false;
                if (!vivo) return;
                if (ok) {
                    // The order number comes from the reply, or 0 when it is absent.
                    int numero = datos == null ? 0 : datos.optInt("numero", 0);
                    // The draft is cleared before the dialog, so the order cannot be sent again
                    // from it.
                    empezarDeNuevo();
                    // The dialog cannot be cancelled; its only button closes the activity.
                    new AlertDialog.Builder(NuevoPedido.this)
                            .setCancelable(false)
                            .setTitle("Pedido #" + numero + " creado")
                            .setMessage("Ya está en Pendientes y se le avisó a la cocina. "
                                    + "Los tiquetes para imprimir (🖨) aparecen en la tarjeta del "
                                    + "pedido en unos segundos.")
                            .setPositiveButton("Listo", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int w) { finish(); }
                            })
                            .show();
                } else if ("sin_red".equals(codigo) || "error".equals(codigo)
                        || "servidor".equals(codigo)) {
                    // No sabemos si alcanzó a crearse: se advierte antes de insistir.
                    pintar();
                    // Network, generic and server errors leave the outcome unknown, so the draft
                    // is kept and the user is told to check the pending orders before trying
                    // again.
                    new AlertDialog.Builder(NuevoPedido.this)
                            .setTitle("No se pudo confirmar")
                            .setMessage("No sé si el pedido alcanzó a quedar creado. Mira primero "
                                    + "en Pendientes (actualiza con ↻) antes de volver a "
                                    + "crearlo, para no repetirlo.")
                            .setPositiveButton("Entendido", null)
                            .show();
                } else {
                    // Any other code was a clear refusal and is handled like the total's.
                    rechazado(codigo, datos);
                }
            }
        });
    }

    /**
     * Clears the draft and the state tied to it, and returns to the menu; the dictation text, the
     * chip, the subcategory and the expanded descriptions are left as they were.
     */
    private void empezarDeNuevo() {
        borrador.limpiar();
        revision = null; preguntaBot = ""; hoja = null;
        ultimoDelCliente = null; clienteEstado = ""; resumenAbierto = false;
        paso = MENU;
        pintar();
    }

    /**
     * Asks before discarding, since the draft is lost.
     */
    private void confirmarDescartar() {
        new AlertDialog.Builder(this)
                .setTitle("¿Descartar este pedido?")
                .setMessage("Se borra lo que llevas armado.")
                .setPositiveButton("Sí, descartar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { empezarDeNuevo(); }
                })
                .setNegativeButton("No", null)
                .show();
    }

    // ── Estado de la hoja ────────────────────────────────────────

    /** Lo que está escogiendo UNA unidad. */
    private static final class Eleccion {
        /**
         * Choices of one unit, or of all units when they are the same; the product is fixed at
         * creation.
         */
        final Llamada.Producto producto;
        int modo = 1;                // 1 entera, 2 mitad y mitad, 3 a tres
        /**
         * One slot per flavor part in a mixed mode, null while not chosen; cambiarModo sizes it to
         * the mode and leaves it empty for a whole item.
         */
        final List<Llamada.Producto> sabores = new ArrayList<>();
        int puesto = 1;              // mitad o sabor que se está escogiendo
        Llamada.Producto borde = null;
        String opcion = "";
        String nota = "";

        /**
         * New choices start whole, without border, option or note.
         */
        Eleccion(Llamada.Producto p) {
            producto = p;
        }

        /**
         * Copy with its own slot list, so changing one unit's flavors leaves the others alone; the
         * product objects in the slots are shared.
         */
        Eleccion copia() {
            Eleccion e = new Eleccion(producto);
            e.modo = modo;
            e.sabores.addAll(sabores);
            e.puesto = puesto;
            e.borde = borde;
            e.opcion = opcion;
            e.nota = nota;
            return e;
        }

        /**
         * Switching mode starts over: for example mode 3 gives [product, null, null] with target
         * slot 1, and mode 1 leaves the list empty.
         */
        void cambiarModo(int m) {
            modo = m;
            sabores.clear();
            if (modo >= 2) {
                sabores.add(producto);
                for (int i = 1; i < modo; i++) sabores.add(null);
                puesto = 1;
            }
        }

        /**
         * Distinct non-null flavors in slot order, used for the price, for the saved line and to
         * catch a flavor chosen twice.
         */
        List<Llamada.Producto> escogidos() {
            List<Llamada.Producto> todos = new ArrayList<>();
            for (Llamada.Producto s : sabores) if (s != null && !todos.contains(s)) todos.add(s);
            return todos;
        }

        /**
         * Price of one unit from the product, the flavors only in a mixed mode, and the border.
         */
        long precio() {
            return Llamada.precioUnidad(producto,
                    modo >= 2 ? escogidos() : null, borde);
        }

        /** Lo que impide guardar esta unidad. Vacío si ya quedó lista. */
        String falta() {
            // In a mixed mode every slot must be filled and all flavors different; for example [A,
            // A] in mode 2 gives one distinct flavor, so it asks for different flavors.
            if (modo >= 2) {
                for (Llamada.Producto s : sabores) if (s == null) return "Falta escoger un sabor";
                if (escogidos().size() < modo) return "Escoge sabores distintos";
            }
            // A product with options to choose from needs one picked.
            if (!producto.elegir.isEmpty() && opcion.isEmpty())
                return "Falta escoger el " + producto.elegirEtiqueta;
            return "";
        }

        /** La nota que se manda al servidor para esta unidad. */
        String notaFinal() {
            // The option goes first and the free note after it, joined by ", "; for example
            // "frita" and "sin sal" give "frita, sin sal", the form abrirHoja splits back apart.
            String n = nota.trim();
            if (!opcion.isEmpty()) n = n.isEmpty() ? opcion : opcion + ", " + n;
            return n;
        }
    }

    /** Estado de la hoja de un producto que tiene opciones. */
    private static final class Hoja {
        /**
         * State of the sheet for one product: quantity, whether units differ, the unit shown and
         * the line being edited.
         */
        final Llamada.Producto producto;
        int cantidad = 1;
        /**
         * Whether each unit has its own choices; off, one choice covers every unit.
         */
        boolean cadaUna = false;
        /**
         * Index of the unit shown; ajustar and actual keep it inside the list.
         */
        int unidad = 0;
        /**
         * Holds one choice when units are the same, and exactly cantidad choices when they differ,
         * kept so by ajustar.
         */
        final List<Eleccion> elecciones = new ArrayList<>();
        /**
         * Line being edited, or null for a new one; guardarHoja replaces it.
         */
        final Llamada.Linea editando;

        /**
         * A new sheet starts with one blank choice; abrirHoja fills it when editing.
         */
        Hoja(Llamada.Producto p, Llamada.Linea linea) {
            producto = p;
            editando = linea;
            elecciones.add(new Eleccion(p));
        }

        Eleccion actual() {
            // Clamped so a stale index after shrinking still gives a valid unit.
            return elecciones.get(cadaUna ? Math.min(unidad, elecciones.size() - 1) : 0);
        }

        /** Iguala las unidades con la cantidad que se pide. */
        void ajustar() {
            // For example cantidad 3 with different units copies the first choice until there are
            // three; turning the switch off trims back to one.
            int n = cadaUna ? cantidad : 1;
            while (elecciones.size() < n) elecciones.add(elecciones.get(0).copia());
            while (elecciones.size() > n) elecciones.remove(elecciones.size() - 1);
            // The tab shown moves to the last unit when the units shrink past it.
            if (unidad >= n) unidad = n - 1;
        }

        long total() {
            // Different units add each unit's price; for example 30,000 and 33,000 give 63,000.
            if (cadaUna) {
                long t = 0;
                for (Eleccion e : elecciones) t += e.precio();
                return t;
            }
            // Same units multiply one price by the quantity, for example 2 × 30,000 = 60,000.
            return elecciones.get(0).precio() * cantidad;
        }

        /**
         * Reports the first incomplete unit, empty when all are ready.
         */
        String falta() {
            for (int i = 0; i < elecciones.size(); i++) {
                String f = elecciones.get(i).falta();
                if (!f.isEmpty()) {
                    // With several different units the unit number is added, for example "Falta
                    // escoger un sabor (unidad 2)".
                    return cadaUna && elecciones.size() > 1 ? f + " (unidad " + (i + 1) + ")" : f;
                }
            }
            return "";
        }
    }
}
