/*
 * Owner-only screen that lists the team's active phones and unused invitations, and lets the owner
 * create invitation codes or revoke a phone. Every server call goes through pedir, which sets the
 * ocupado flag and, on a successful reply, replaces both lists from the returned JSON and redraws.
 * A reply carrying a "codigo" field opens a dialog for sharing that code. pintar rebuilds the
 * whole content column from the celulares and pendientes fields, so those two fields are the only
 * screen state. onCreate must assign contenido before the first pintar and then loads the lists
 * with the "equipo" action.
 */
package co.rendaria.food;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONObject;

// Pantalla "Mi equipo": invita domiciliarios y cocina con un código de un
// solo uso, y ve/quita celulares. Solo el dueño entra (Ajustes.rol()).
public class PantallaEquipo extends Activity {

    private LinearLayout contenido;

    /**
     * Null means not loaded yet and shows "Cargando…". An empty list means loaded with no phones.
     */
    private List<Equipo.Celular> celulares = null;
    private List<Equipo.Invitacion> pendientes = null;
    /**
     * True while a request is in flight. pedir drops any new request while it is set, so a second
     * tap during a slow reply is ignored rather than queued.
     */
    private boolean ocupado = false;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Estilo.prepararVentana(this);
        // The role check runs before any layout is built. finish followed by return stops
        // onCreate, so other roles get no layout and no request.
        if (!"dueno".equals(Ajustes.rol(this))) {
            Toast.makeText(this, Etapas.motivo("no_permitido"), Toast.LENGTH_LONG).show();
            finish(); return;
        }

        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(0xFFF2F5F6);
        raiz.addView(Estilo.barra(this,
                Estilo.iconoBarra(this, "←", new View.OnClickListener() {
                    public void onClick(View v) { finish(); } }),
                "Mi equipo", null), Estilo.ancho());

        ScrollView sv = new ScrollView(this);
        contenido = new LinearLayout(this);
        contenido.setOrientation(LinearLayout.VERTICAL);
        contenido.setPadding(Estilo.dp(this, 16), Estilo.dp(this, 4),
                Estilo.dp(this, 16), Estilo.dp(this, 24));
        sv.addView(contenido);
        // Full width, height 0 and weight 1 let the scroll view fill the space left under the bar.
        raiz.addView(sv, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(raiz);
        // The first paint shows the "Cargando…" placeholder because celulares is still null.
        pintar();
        // With empty extra and name this only fetches the lists. msgOk is null, so a plain refresh
        // shows no toast.
        pedir("equipo", "", "", null);
    }

    // --- datos -------------------------------------------------------------

    private void pedir(String accion, String extra, final String nombre, final String msgOk) {
        // Only one request runs at a time. A call made while busy is dropped, not deferred.
        if (ocupado) return;
        ocupado = true; pintar();
        Enlace.accion(this, accion, extra, nombre, new Enlace.AlTerminarConDatos() {
            public void listo(boolean ok, String motivo, JSONObject dato) {
                // The flag is cleared before the finishing check, so it is reset even if the
                // screen is closing.
                ocupado = false;
                // The reply can arrive after the screen was closed. Nothing is drawn or toasted
                // then.
                if (isFinishing()) return;
                if (ok && dato != null) {
                    // Both lists are replaced after every successful action, including invite and
                    // remove, so the server reply is what the screen shows.
                    celulares = Equipo.celulares(dato.optJSONArray("equipo"));
                    pendientes = Equipo.pendientes(dato.optJSONArray("pendientes"));
                    pintar();
                    // A non-empty "codigo" wins over msgOk, so after an invite the code dialog
                    // appears instead of a toast. pintar runs first, so pendientes already holds
                    // the new invitation when ultimoRol looks it up.
                    if (dato.optString("codigo", "").length() > 0) {
                        mostrarCodigo(dato.optString("codigo"));
                    } else if (msgOk != null) {
                        Toast.makeText(PantallaEquipo.this, msgOk, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // On failure both lists keep their previous values, and the screen is redrawn
                    // from them.
                    pintar();
                    Toast.makeText(PantallaEquipo.this,
                            Equipo.motivo(motivo), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    // --- interfaz ----------------------------------------------------------

    private void pintar() {
        // Built from scratch on each call, in order: the invite card, the active phones, then the
        // pending invitations if there are any.
        contenido.removeAllViews();

        // Invitar: dos botones, uno por rol.
        contenido.addView(Estilo.seccion(this, "Invitar a alguien"));
        LinearLayout tarjetaInvitar = Estilo.tarjeta(this);
        tarjetaInvitar.addView(Estilo.texto(this,
                "Le das un código de un solo uso (vence en 24 horas) y lo escribe al abrir la app. "
                + "Los pedidos de su puesto le llegan desde ese momento.",
                13, 0xFF778388, false));
        LinearLayout btns = new LinearLayout(this);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        // Width 0 with weight 1 on both buttons splits the row evenly around the 8dp spacer.
        btns.addView(Estilo.boton(this, "＋ Domiciliario",
                Estilo.marca(this), Color.WHITE, invitar("domiciliario")),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        btns.addView(new View(this), new LinearLayout.LayoutParams(Estilo.dp(this, 8), 1));
        btns.addView(Estilo.boton(this, "＋ Cocina",
                0xFFE6F3F4, Estilo.marca(this), invitar("cocina")),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams pb = Estilo.ancho();
        pb.topMargin = Estilo.dp(this, 10);
        tarjetaInvitar.addView(btns, pb);
        contenido.addView(tarjetaInvitar, Estilo.ancho());

        // Celulares activos.
        contenido.addView(Estilo.seccion(this, "Celulares activos"));
        LinearLayout tarjetaCelulares = Estilo.tarjeta(this);
        if (celulares == null) {
            tarjetaCelulares.addView(Estilo.texto(this, "Cargando…", 14, 0xFF778388, false));
        } else if (celulares.isEmpty()) {
            tarjetaCelulares.addView(Estilo.texto(this,
                    "Todavía no hay celulares de cocina o domiciliarios activados.",
                    14, 0xFF778388, false));
        } else {
            // c is final so that each "Quitar" button confirms the removal of its own phone.
            for (final Equipo.Celular c : celulares) {
                tarjetaCelulares.addView(Estilo.fila(this,
                        Equipo.titulo(c) + " · " + Etapas.nombreRol(c.rol),
                        Equipo.visto(c.haceS),
                        Estilo.boton(this, "Quitar", 0xFFFDEAEA, 0xFFC62828,
                                new View.OnClickListener() {
                            public void onClick(View v) { confirmarQuitar(c); } })));
            }
        }
        contenido.addView(tarjetaCelulares, Estilo.ancho());

        // Invitaciones sin usar.
        if (pendientes != null && !pendientes.isEmpty()) {
            contenido.addView(Estilo.seccion(this, "Invitaciones sin usar"));
            LinearLayout tarjetaPendientes = Estilo.tarjeta(this);
            for (final Equipo.Invitacion inv : pendientes) {
                tarjetaPendientes.addView(Estilo.fila(this,
                        inv.codigo + " · " + Etapas.nombreRol(inv.rol),
                        (inv.nombre.isEmpty() ? "" : inv.nombre + " · ")
                                + Equipo.venceEn(inv.venceS),
                        Estilo.boton(this, "Compartir", 0xFFE6F3F4, Estilo.marca(this),
                                new View.OnClickListener() {
                            public void onClick(View v) { compartir(inv.codigo, inv.rol); } })));
            }
            contenido.addView(tarjetaPendientes, Estilo.ancho());
        }
    }

    // --- acciones ----------------------------------------------------------

    private View.OnClickListener invitar(final String rol) {
        // One listener per role. The rol string is sent as the extra of "equipo_invitar".
        return new View.OnClickListener() {
            public void onClick(View v) {
                // Busy is checked before opening the dialog, and pedir checks again when the owner
                // confirms.
                if (ocupado) return;
                final EditText nombre = new EditText(PantallaEquipo.this);
                nombre.setSingleLine(true);
                nombre.setHint("Nombre (ej.: Pedro)");
                new AlertDialog.Builder(PantallaEquipo.this)
                    .setTitle("Invitar a " + ("domiciliario".equals(rol)
                            ? "un domiciliario" : "alguien de cocina"))
                    .setView(nombre)
                    .setPositiveButton("Crear código", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface d, int w) {
                            // The name is trimmed and may be empty. msgOk is null because a
                            // successful invite is expected to show the code dialog.
                            pedir("equipo_invitar", rol,
                                    nombre.getText().toString().trim(), null);
                        }})
                    .setNegativeButton("Cancelar", null).show();
            }
        };
    }

    private void confirmarQuitar(final Equipo.Celular c) {
        new AlertDialog.Builder(this)
            .setTitle("¿Quitar a " + Equipo.titulo(c) + "?")
            .setMessage("Su celular deja de recibir pedidos al instante. "
                    + "Si vuelve, le creas un código nuevo.")
            .setPositiveButton("Quitar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // The extra is the phone id as a decimal string. The toast appears only if the
                    // reply has no "codigo".
                    pedir("equipo_quitar", String.valueOf(c.id), "",
                            Equipo.titulo(c) + " ya no tiene acceso.");
                }})
            .setNegativeButton("Cancelar", null).show();
    }

    private void mostrarCodigo(final String codigo) {
        TextView big = Estilo.texto(this, codigo, 32, Estilo.marca(this), true);
        big.setGravity(Gravity.CENTER);
        big.setPadding(0, Estilo.dp(this, 16), 0, Estilo.dp(this, 8));
        // Selectable so the owner can copy the code by hand.
        big.setTextIsSelectable(true);
        new AlertDialog.Builder(this)
            .setTitle("Código listo").setView(big)
            .setMessage("Sirve una sola vez y vence en 24 horas.")
            .setPositiveButton("Compartir por WhatsApp",
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) {
                    // The role comes from the refreshed pendientes list, so the share message
                    // matches the invitation that was just created.
                    compartir(codigo, ultimoRol(codigo));
                }})
            .setNegativeButton("Cerrar", null).show();
    }

    // El rol del código recién creado (para el mensaje de "Compartir").
    private String ultimoRol(String codigo) {
        // Linear search by code. Falls back to "domiciliario" when pendientes is null or the code
        // is not in it.
        if (pendientes != null)
            for (Equipo.Invitacion inv : pendientes)
                if (inv.codigo.equals(codigo)) return inv.rol;
        return "domiciliario";
    }

    private void compartir(String codigo, String rol) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT,
                Equipo.mensajeDeInvitacion(codigo, Ajustes.restaurante(this), rol));
        // If launching the chooser throws, the toast still shows the code so the owner can pass it
        // on another way.
        try {
            startActivity(Intent.createChooser(i, "Enviar invitación"));
        } catch (Exception x) {
            Toast.makeText(this, "No hay con qué compartir. El código es " + codigo,
                    Toast.LENGTH_LONG).show();
        }
    }
}
