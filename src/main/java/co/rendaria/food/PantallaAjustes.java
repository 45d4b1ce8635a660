/*
 * Builds the settings screen as one view tree made in code, rebuilt from scratch by pintar on each
 * resume and after some changes. The stored role decides which sections appear: the owner gets
 * schedule and team, non-workers get voice and screen, every role except kitchen gets the delivery
 * city, and all get alert setup and phone diagnostics. While the screen is in front it is
 * registered with Central, and cambio refreshes only the schedule summary held in filaHorario.
 * Values are read and saved through Ajustes, and buttons open other screens or Android settings.
 */
package co.rendaria.food;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Ajustes: horario y equipo del dueño, voz y pantalla, ciudad de las
 * entregas y diagnóstico de este celular.
 */
public class PantallaAjustes extends Activity implements Central.Oyente {

  private LinearLayout contenido, filaHorario;
  /**
   * Counts taps on the title bar. It starts at zero for each new instance, so the diagnostic block
   * stays open across resumes but not after the activity is recreated.
   */
  private int toquesDiagnostico = 0;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    Voz.iniciar(this);
    Estilo.prepararVentana(this);
  }

  @Override protected void onResume() {
    super.onResume();
    // The listener is added before pintar so a change that arrives while the screen is shown is
    // not missed. onPause removes it.
    Central.oyente(this, true);
    pintar();
  }
  @Override protected void onPause() { Central.oyente(this, false); super.onPause(); }

  /**
   * Updates only the schedule summary text instead of rebuilding the screen. filaHorario is null
   * when the schedule row was not drawn, which happens for any role other than owner.
   */
  @Override public void cambio() { if (filaHorario != null) textoDelHorario(filaHorario); }

  private String resumenDelHorario() {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/Bogota"));
    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives 0 to 6. A
    // Wednesday, for example, gives 4 - 1 = 3.
    String hoy = Horario.resumenHoy(Central.horario(this), c.get(Calendar.DAY_OF_WEEK) - 1);
    // An empty summary means the schedule is not loaded yet, so a waiting text is shown in its
    // place.
    return (hoy.isEmpty() ? "consultando…" : hoy) + " · es el mismo que usa el bot";
  }

  private void textoDelHorario(LinearLayout fila) {
    // Expects the row's first child to be a column whose second child is the subtitle TextView. If
    // the layout differs, the method does nothing.
    View columna = fila.getChildAt(0);
    if (!(columna instanceof LinearLayout)) return;
    LinearLayout col = (LinearLayout) columna;
    if (col.getChildCount() > 1) {
      ((TextView) col.getChildAt(1)).setText(resumenDelHorario());
    }
  }

  private void pedirCiudad() {
    final EditText campo = new EditText(this);
    campo.setSingleLine(true);
    campo.setHint("Ej.: La Virginia, Risaralda");
    // The field starts filled with the saved city so it can be edited. Saving stores the text as
    // typed, even when empty, and the repaint updates the row text and the Definir/Cambiar label.
    campo.setText(Ajustes.ciudadEntregas(this));
    new AlertDialog.Builder(this)
        .setTitle("Ciudad de las entregas")
        .setView(campo)
        .setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int w) {
            Ajustes.ciudadEntregas(PantallaAjustes.this, campo.getText().toString());
            pintar();
          }
        })
        .setNegativeButton("Cancelar", null).show();
  }

  private void pintar() {
    // Cleared first so cambio never writes into a row from the previous view tree when this build
    // does not add the schedule.
    filaHorario = null;
    LinearLayout raiz = new LinearLayout(this);
    raiz.setOrientation(LinearLayout.VERTICAL);
    raiz.setBackgroundColor(-854538);

    LinearLayout barra = Estilo.barra(this,
        Estilo.iconoBarra(this, "←", new View.OnClickListener() {
          public void onClick(View v) { finish(); } }),
        "Ajustes", null);
    // Only the fifth tap repaints. From then on pintarResto shows the extra diagnostic text, and
    // later taps just keep counting without repainting.
    barra.setOnClickListener(new View.OnClickListener() {   // 5 toques = diagnóstico
      public void onClick(View v) {
        if (++toquesDiagnostico == 5) pintar();
      } });
    raiz.addView(barra, Estilo.ancho());

    ScrollView scroll = new ScrollView(this);
    contenido = new LinearLayout(this);
    contenido.setOrientation(LinearLayout.VERTICAL);
    contenido.setPadding(dp(16), dp(4), dp(16), dp(24));
    scroll.addView(contenido);
    // A height of zero with weight 1 makes the scroll area fill all the space below the bar.
    raiz.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
    setContentView(raiz);

    // --- Horario: lo administra el dueño ---
    if ("dueno".equals(Ajustes.rol(this))) {
      contenido.addView(Estilo.seccion(this, "Horario de atención"));
      LinearLayout h = Estilo.tarjeta(this);
      filaHorario = Estilo.fila(this, "Horario del local", resumenDelHorario(),
          Estilo.boton(this, "Cambiar", -1641484, Estilo.marca(this),
              new View.OnClickListener() {
                public void onClick(View v) {
                  startActivity(new Intent(PantallaAjustes.this, PantallaHorario.class));
                } }));
      h.addView(filaHorario);
      contenido.addView(h, Estilo.ancho());

      // El equipo: invitar, ver quién está activo y quitar a quien ya no trabaja.
      contenido.addView(Estilo.seccion(this, "Equipo"));
      LinearLayout eq = Estilo.tarjeta(this);
      eq.addView(Estilo.fila(this, "Mi equipo",
          "invita a un domiciliario o a cocina, ve quién está activo "
              + "y quita a quien ya no trabaja contigo",
          Estilo.boton(this, "Abrir", -1641484, Estilo.marca(this),
              new View.OnClickListener() {
                public void onClick(View v) {
                  startActivity(new Intent(PantallaAjustes.this, PantallaEquipo.class));
                } })));
      contenido.addView(eq, Estilo.ancho());
    }

    // --- Voz y pantalla: no se muestran a los trabajadores ---
    if (!Etapas.esTrabajador(Ajustes.rol(this))) pintarVozYPantalla();

    pintarEntregas();
    pintarResto();
  }

  private void pintarVozYPantalla() {
    // --- Voz ---
    contenido.addView(Estilo.seccion(this, "Voz"));
    LinearLayout voz = Estilo.tarjeta(this);
    voz.addView(Estilo.fila(this, "Voz de pedidos",
        "dice «Pedido nuevo, número…» en voz alta",
        interruptor(Ajustes.vozEncendida(this), new CompoundButton.OnCheckedChangeListener() {
          public void onCheckedChanged(CompoundButton b, boolean on) {
            // The new value is saved before Insistencia.revisar runs, so the check sees it. The
            // screen is then rebuilt.
            Ajustes.vozEncendida(PantallaAjustes.this, on);
            Insistencia.revisar(PantallaAjustes.this);
            pintar();
          } })));
    voz.addView(Estilo.fila(this, "Repetir hasta «Lo vi»",
        "si nadie lo ve, lo recuerda cada 30 segundos (máximo 1 hora)",
        interruptor(Ajustes.repetir(this), new CompoundButton.OnCheckedChangeListener() {
          public void onCheckedChanged(CompoundButton b, boolean on) {
            // Same order as the voice switch: save first, then let Insistencia re-check. This
            // switch does not repaint.
            Ajustes.repetir(PantallaAjustes.this, on);
            Insistencia.revisar(PantallaAjustes.this);
          } })));

    LinearLayout botones = new LinearLayout(this);
    botones.setOrientation(LinearLayout.HORIZONTAL);
    // The two buttons have weight 1 and width 0, so they share the row equally, with an 8 dp
    // spacer between them.
    botones.addView(Estilo.boton(this, "▶ Probar la voz", Estilo.marca(this), 0xFFFFFFFF,
        new View.OnClickListener() {
          public void onClick(View v) {
            Voz.anunciar(PantallaAjustes.this, Frases.ejemplo(), "prueba",
                System.currentTimeMillis());
          } }),
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    botones.addView(new View(this), new LinearLayout.LayoutParams(dp(8), 1));
    botones.addView(Estilo.boton(this, "Elegir voz", -1641484, Estilo.marca(this),
        new View.OnClickListener() {
          public void onClick(View v) { elegirVoz(); } }),
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
    voz.addView(botones, conMargen(12));
    voz.addView(new View(this), new LinearLayout.LayoutParams(1, dp(10)));
    if (!Voz.hayEspanol()) {
      voz.addView(Estilo.aviso(this,
          "Este celular no tiene voces en español instaladas. "
          + "Instálalas en Ajustes de Android → Texto a voz."));
    }
    contenido.addView(voz, Estilo.ancho());

    // --- Pantalla ---
    contenido.addView(Estilo.seccion(this, "Pantalla"));
    LinearLayout pant = Estilo.tarjeta(this);
    pant.addView(Estilo.fila(this, "Mantener la pantalla encendida",
        "útil en la tablet de la cocina o del mostrador",
        interruptor(Ajustes.pantallaEncendida(this), new CompoundButton.OnCheckedChangeListener() {
          public void onCheckedChanged(CompoundButton b, boolean on) {
            Ajustes.pantallaEncendida(PantallaAjustes.this, on);
          } })));
    contenido.addView(pant, Estilo.ancho());
  }

  private void pintarEntregas() {
    // The kitchen role gets no delivery section. Every other role does.
    if ("cocina".equals(Ajustes.rol(this))) return;   // la cocina no ve las entregas
    contenido.addView(Estilo.seccion(this, "Entregas"));
    LinearLayout t = Estilo.tarjeta(this);
    String ciudad = Ajustes.ciudadEntregas(this);
    t.addView(Estilo.fila(this, "Ciudad de las entregas",
        ciudad.isEmpty() ? "sin definir · Waze puede equivocarse de ciudad" : ciudad,
        Estilo.boton(this, ciudad.isEmpty() ? "Definir" : "Cambiar", -1641484, Estilo.marca(this),
            new View.OnClickListener() {
              public void onClick(View v) { pedirCiudad(); } })));
    contenido.addView(t, Estilo.ancho());
  }

  private void pintarResto() {
    // --- Para que avise a tiempo (batería y notificaciones) ---
    contenido.addView(Estilo.seccion(this, "Para que avise a tiempo"));
    LinearLayout av = Estilo.tarjeta(this);
    // Button colours and labels switch between a done state and a fix-it state based on this
    // single check.
    boolean bateriaOk = Ajustes.sinAhorroDeBateria(this);
    av.addView(Estilo.fila(this, "Batería sin restricciones",
        bateriaOk ? "listo"
            : "Android puede atrasar los pedidos: tócalo y elige «Permitir»",
        Estilo.boton(this, bateriaOk ? "✔" : "Arreglar",
            bateriaOk ? 0xFFE3F4EA : 0xFFFFF7E0,
            bateriaOk ? 0xFF1A7F4B : 0xFF8A6100,
            new View.OnClickListener() {
              public void onClick(View v) {
                // First tries the request that Ajustes builds for this app. Any exception, for
                // example no activity to handle it, falls back to Android's general battery
                // optimisation list.
                try { startActivity(Ajustes.pedirSinAhorroDeBateria(PantallaAjustes.this)); }
                catch (Exception e) { startActivity(new Intent(
                    "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")); }
              } })));
    av.addView(Estilo.fila(this, "Notificaciones",
        "deben estar permitidas para ver los pedidos con el celular bloqueado",
        Estilo.boton(this, "Abrir", -1641484, Estilo.marca(this),
            new View.OnClickListener() {
              public void onClick(View v) {
                // The package extra makes Android open this app's own notification settings page.
                startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    .putExtra("android.provider.extra.APP_PACKAGE", getPackageName()));
              } })));
    contenido.addView(av, Estilo.ancho());

    // --- Este celular ---
    contenido.addView(Estilo.seccion(this, "Este celular"));
    LinearLayout dx = Estilo.tarjeta(this);
    // Falls back to a generic title when no restaurant name is stored.
    dx.addView(Estilo.fila(this,
        Ajustes.restaurante(this).isEmpty() ? "Restaurante" : Ajustes.restaurante(this),
        "rol: " + Etapas.nombreRol(Ajustes.rol(this))
            + " · versión " + Ajustes.versionInstalada(this), null));
    dx.addView(Estilo.fila(this, "Último aviso del servidor",
        hora(Diario.ultimoPush(this)), null));
    dx.addView(Estilo.fila(this, "Última lista al día",
        hora(Diario.ultimoSyncOk(this))
            + (Diario.syncTardo(this) >= 0 ? " · tardó " + segundos(Diario.syncTardo(this)) : ""), null));
    long ultimaVoz = Diario.ultimaVoz(this);
    dx.addView(Estilo.fila(this, "Último anuncio",
        ultimaVoz < 0 ? "todavía no ha sonado"
            : "habló a los " + segundos(ultimaVoz) + " de llegar el aviso", null));
    dx.addView(Estilo.boton(this, "Traer la lista ahora", -1641484, Estilo.marca(this),
        new View.OnClickListener() {
          // Starts a sync marked as manual. The rows above do not change until the next repaint.
          public void onClick(View v) { Enlace.sincronizar(PantallaAjustes.this, "a mano", null); } }),
        conMargen(4));
    dx.addView(new View(this), new LinearLayout.LayoutParams(1, dp(10)));
    if (toquesDiagnostico >= 5) {
      TextView info = Estilo.texto(this,
          "Celular: " + Ajustes.idApp(this).substring(0, 8) + "\n"
              + "Motor de voz: " + Voz.diagnostico() + "\n"
              + "Android " + Build.VERSION.RELEASE + " · "
              + Build.MANUFACTURER + " " + Build.MODEL + "\n\n"
              + Diario.lineas(this), 12, -8944760, false);
      // Selectable so the diagnostic text and log lines can be copied.
      info.setTextIsSelectable(true);
      dx.addView(info, conMargen(6));
    }
    contenido.addView(dx, Estilo.ancho());

    TextView pie = Estilo.texto(this,
        "Comanda Pedidos " + Ajustes.versionInstalada(this) + " · comanda.example",
        12, -8944760, false);
    pie.setPadding(0, dp(16), 0, 0);
    contenido.addView(pie);
  }

  private Switch interruptor(boolean marcado, CompoundButton.OnCheckedChangeListener alCambiar) {
    // setChecked runs before the listener is attached, so setting the starting state does not fire
    // the callback and save the value again.
    Switch s = new Switch(this);
    s.setChecked(marcado);
    s.setOnCheckedChangeListener(alCambiar);
    return s;
  }

  /** Lista las voces en español y prueba cada una al tocarla. */
  private void elegirVoz() {
    final List<Voice> voces = Voz.vocesEnEspanol();
    // With no Spanish voices, offers to open the phone's text-to-speech settings. If that intent
    // fails it opens general settings, and the method returns without the picker.
    if (voces.isEmpty()) {
      new AlertDialog.Builder(this)
          .setTitle("Voces")
          .setMessage("Todavía no hay voces en español listas. " + Voz.diagnostico())
          .setPositiveButton("Abrir voces del celular",
              new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int w) {
              try { startActivity(new Intent("com.android.settings.TTS_SETTINGS")); }
              catch (Exception e) {
                startActivity(new Intent("android.settings.SETTINGS"));
              }
            } })
          .setNegativeButton("Cerrar", null).show();
      return;
    }
    String[] nombres = new String[voces.size()];
    // Stays -1 when the saved voice is not in the list, so the dialog opens with nothing selected.
    int marcada = -1;
    for (int i = 0; i < voces.size(); i++) {
      // Labels are numbered from 1 in list order, with the voice detail in parentheses.
      nombres[i] = Voz.nombreAmigable(voces.get(i), i + 1) + " (" + Voz.detalle(voces.get(i)) + ")";
      if (voces.get(i).getName().equals(Voz.nombreElegida())) marcada = i;
    }
    new AlertDialog.Builder(this)
        .setTitle("Elige la voz (suena al tocarla)")
        .setSingleChoiceItems(nombres, marcada, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int which) {
            // Each tap both saves the voice and plays a sample. "Listo" only closes the dialog,
            // because the choice is already stored.
            Voz.usar(PantallaAjustes.this, voces.get(which));
            Voz.probar(PantallaAjustes.this, voces.get(which));
          } })
        .setPositiveButton("Listo", null).show();
  }

  private static String hora(long millis) {
    // Zero or negative times mean the event has not happened yet.
    if (millis <= 0) return "todavía no";
    // Day/month with a 12-hour clock and seconds, using the Colombian Spanish locale.
    return new SimpleDateFormat("dd/MM h:mm:ss a", new Locale("es", "CO")).format(new Date(millis));
  }

  private static String segundos(long millis) {
    // Milliseconds become seconds with one decimal, for example 1234 gives 1.2, written with the
    // locale's decimal separator.
    return String.format(new Locale("es", "CO"), "%.1f s", millis / 1000.0);
  }

  private LinearLayout.LayoutParams conMargen(int arriba) {
    // Full-width parameters from Estilo with only a top margin, given in dp and converted to
    // pixels.
    LinearLayout.LayoutParams p = Estilo.ancho();
    p.setMargins(0, dp(arriba), 0, 0);
    return p;
  }

  private int dp(int v) { return Estilo.dp(this, v); }
}
