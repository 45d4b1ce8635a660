package co.rendaria.food;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

/**
 * Servicio en primer plano que mantiene la app recibiendo pedidos.
 *
 * Su aviso fijo es discreto mientras no haya novedades (muestra los pedidos
 * en curso o el estado del bot). Cuando hay novedades sin ver, muestra la
 * más reciente o, si hay varias, cuántas son, con la acción "Lo vi".
 */
public class Centinela extends Service {

    /**
     * The same id is used by startForeground, notify and cancel, so a repaint replaces the
     * foreground notice instead of adding another.
     */
    static final int AVISO_ID = 1;
    private static final String CANAL = "centinela_discreto";
    private static final String CANAL_CERRADO = "centinela_cerrado_discreto";
    private static final String CANAL_PEDIDOS = "pedidos";
    /** Canales de versiones anteriores, que se borran */
    private static final String[] CANALES_VIEJOS = {"centinela", "centinela_cerrado"};

    /** Vivo en este proceso */
    private static volatile boolean vivo = false;
    /** Firma del último aviso pintado, para no repintar sin novedad */
    private static volatile String ultimaFirma = "";

    /** Lo arranca si no está vivo y corresponde */
    public static void iniciarSiCorresponde(Context ctx) {
        if (vivo || !corresponde(ctx)) return;
        arrancar(ctx);
    }

    /** Al llegar un aviso: lo arranca si la app está activada y no apagada a mano */
    public static void iniciarPorAviso(Context ctx) {
        // Skips corresponde (role, bot state, order counts): here, activation and the manual
        // switch are enough to start.
        if (vivo || !Ajustes.activado(ctx) || Ajustes.apagada(ctx)) return;
        arrancar(ctx);
    }

    private static void arrancar(Context ctx) {
        try {
            // Once started this way, Android requires startForeground soon after; onCreate and
            // onStartCommand both call it. Start refusals are swallowed.
            ctx.startForegroundService(new Intent(ctx, Centinela.class));
        } catch (Exception e) {
            // Si Android no deja arrancarlo, se ignora
        }
    }

    /**
     * Repinta el aviso con lo que hay (o lo retira si ya no corresponde).
     * Si no hay novedad y forzar es false, no hace nada.
     */
    public static void actualizar(Context ctx, boolean forzar) {
        if (!corresponde(ctx)) {
            retirar(ctx);
            return;
        }
        // When not alive, starting it is enough, because onCreate paints the notice itself.
        if (!vivo) {
            iniciarSiCorresponde(ctx);
            return;
        }
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            Notification aviso = aviso(ctx.getApplicationContext(), forzar);
            // The signature covers only channel, title and text. A change in the shown time alone
            // does not repaint unless forced.
            String firma = aviso.getChannelId() + "|"
                    + aviso.extras.getCharSequence(Notification.EXTRA_TITLE) + "|"
                    + aviso.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (!forzar && firma.equals(ultimaFirma)) return;
            ultimaFirma = firma;
            nm.notify(AVISO_ID, aviso);
        } catch (Exception e) {
            // Un aviso que no se repinta no tumba nada; el siguiente lo intenta
        }
    }

    static boolean corresponde(Context ctx) {
        Context app = ctx.getApplicationContext();
        return Escucha.corresponde(Ajustes.activado(app), Ajustes.apagada(app),
                "dueno".equals(Ajustes.rol(app)), Central.bot(app),
                System.currentTimeMillis(), Central.pedidos(app).size(),
                Central.sinVer(app).size());
    }

    static void retirar(Context ctx) {
        // Cleared so the first repaint after a restart is never skipped as unchanged.
        ultimaFirma = "";
        try {
            ctx.stopService(new Intent(ctx, Centinela.class));
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(AVISO_ID);
        } catch (Exception e) {
            // Si el sistema ya lo bajó, también es retirado
        }
    }

    /**
     * Apagado a mano: calla la voz y retira el centinela
     * hasta que la persona lo vuelva a encender.
     */
    public static void apagarApp(Context ctx) {
        // The flag is written first, so any later corresponde check already sees the app switched
        // off.
        Ajustes.apagada(ctx, true);
        Voz.callar();
        Insistencia.revisar(ctx);
        Reintento.programar(ctx);
        retirar(ctx);
    }

    /** Vuelve a encender todo desde un botón de la pantalla */
    public static void encenderApp(Context ctx) {
        // Cleared before iniciarSiCorresponde, which would otherwise see the app switched off and
        // do nothing.
        Ajustes.apagada(ctx, false);
        Reintento.programar(ctx);
        iniciarSiCorresponde(ctx);
        Insistencia.revisar(ctx);
        Enlace.sincronizar(ctx, "app encendida a mano", null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        crearCanales(this);
        try {
            // Must run promptly after startForegroundService. A failure is logged and the rest of
            // onCreate still runs.
            startForeground(AVISO_ID, aviso(this, false));
        } catch (Exception e) {
            Diario.falla(this, "centinela", e);
        }
        vivo = true;
        // A new instance starts with no remembered notice, so the next actualizar always paints.
        ultimaFirma = "";
        Voz.calentar(this);
        PushPedido.pedirToken(this);
        Reintento.programar(this);
        Insistencia.revisar(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            startForeground(AVISO_ID, aviso(this, false));
        } catch (Exception e) {
            // Se ignora: el aviso ya se pintó en onCreate o se pintará después
        }
        // START_STICKY asks Android to recreate the service after killing it, possibly with a null
        // intent; this method does not read the intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        vivo = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // ==========================================================
    // El aviso: lo más reciente sin ver + la cuenta
    // ==========================================================

    private static Notification aviso(Context ctx, boolean forzar) {
        List<Tablero.Aviso> sinVer = Central.sinVer(ctx);
        // Request codes 0 and 1 keep this activity intent and the "Lo vi" broadcast as separate
        // PendingIntents. Recent Android requires an explicit mutability flag.
        PendingIntent alSistema = PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE);

        if (sinVer.isEmpty()) {
            int curso = Central.pedidos(ctx).size();
            long ahora = System.currentTimeMillis();
            BotEstado estado = Central.bot(ctx);
            // When cerrado is true, estado is non-null because silenciosa checks it. Title and
            // text then come from the bot state, on the quiet closed channel.
            boolean cerrado = BotEstado.silenciosa(estado, ahora, curso);
            return nuevoBuilder(ctx, cerrado ? CANAL_CERRADO : CANAL)
                    .setContentTitle(cerrado ? estado.titulo(ahora) : "Rendaria Pedidos activo")
                    .setContentText(cerrado ? estado.detalle(ahora)
                            : BotEstado.notificacion(estado, ahora, curso))
                    .setSmallIcon(R.drawable.ic_notificacion)
                    .setColor(ctx.getColor(R.color.marca))
                    .setContentIntent(alSistema)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .build();
        }

        // Lo más reciente sin ver manda la portada; lo demás se cuenta.
        Tablero.Aviso ultimo = sinVer.get(sinVer.size() - 1);
        String titulo;
        String texto;
        if (sinVer.size() == 1) {
            titulo = Frases.titulo(ultimo);
            texto = "cliente".equals(ultimo.tipo)
                    ? "Toca para verlo" : "Toca para ver el pedido";
        } else {
            // Las etiquetas de hasta seis novedades y la cuenta total
            StringBuilder et = new StringBuilder();
            // Example: 8 unseen items give the title "8 novedades sin ver" and only the first six
            // labels in the text.
            for (int i = 0; i < sinVer.size() && i < 6; i++) {
                et.append(i == 0 ? "" : " · ").append(Frases.etiqueta(sinVer.get(i)));
            }
            titulo = sinVer.size() + " novedades sin ver";
            texto = et + " · toca para verlas";
        }

        // "Lo vi": marca las novedades sin abrir la app
        PendingIntent loVi = PendingIntent.getBroadcast(ctx, 1,
                new Intent(ctx, LoViReceiver.class),
                PendingIntent.FLAG_IMMUTABLE);

        // Con la pantalla bloqueada solo se ve un texto genérico
        Notification publica = nuevoBuilder(ctx, CANAL_PEDIDOS)
                .setSmallIcon(R.drawable.ic_notificacion)
                .setContentTitle("Rendaria Pedidos")
                .setContentText("Tienes una novedad en los pedidos")
                .build();

        // A forced repaint may alert again (the channel vibrates); otherwise updates stay quiet.
        return nuevoBuilder(ctx, CANAL_PEDIDOS)
                .setSmallIcon(R.drawable.ic_notificacion)
                .setColor(ctx.getColor(R.color.marca))
                .setContentTitle(titulo)
                .setContentText(texto)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setShowWhen(true)
                .setWhen(ultimo.momento)
                .setContentIntent(alSistema)
                .setOngoing(true)
                .setOnlyAlertOnce(!forzar)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publica)
                .addAction(new Notification.Action.Builder(
                        null, "Lo vi", loVi).build())
                .build();
    }

    private static Notification.Builder nuevoBuilder(Context ctx, String canal) {
        return new Notification.Builder(ctx, canal);
    }

    private static void crearCanales(Context ctx) {
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        for (String viejo : CANALES_VIEJOS) {
            // An app can't change a channel's importance after creating it. Old ids are removed
            // rather than left in the system settings.
            if (nm.getNotificationChannel(viejo) != null) nm.deleteNotificationChannel(viejo);
        }
        crearCanalDiscreto(nm, CANAL,
                "Rendaria Pedidos activo",
                "Aviso fijo y discreto para que la app reciba los pedidos con la pantalla apagada: sin sonido, sin globo y oculto en la pantalla de bloqueo");
        crearCanalDiscreto(nm, CANAL_CERRADO,
                "Local cerrado o bot apagado",
                "El aviso fijo cuando el bot está apagado o el local cerrado: sin ruido, plegado y oculto en la pantalla de bloqueo");
        // Canal de pedidos: importancia alta, sin sonido (la voz ya lo dice),
        // con vibración y privado en la pantalla de bloqueo
        if (nm.getNotificationChannel(CANAL_PEDIDOS) == null) {
            // Created only when missing. Once it exists, the user's channel settings are kept and
            // changes made here do not reach it.
            NotificationChannel ch = new NotificationChannel(
                    CANAL_PEDIDOS,
                    "Pedidos nuevos",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Pedido nuevo, modificado o cancelado (sin sonido: la voz ya lo dice)");
            ch.setSound(null, null);
            ch.enableVibration(true);
            // Starts at once, vibrates 400 ms, pauses 200 ms, vibrates 400 ms.
            ch.setVibrationPattern(new long[]{0, 400, 200, 400});
            ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            nm.createNotificationChannel(ch);
        }
    }

    private static void crearCanalDiscreto(NotificationManager nm, String id, String nombre, String descripcion) {
        // An existing channel is left as it is, user changes included.
        if (nm.getNotificationChannel(id) != null) return;
        NotificationChannel ch = new NotificationChannel(
                id,
                nombre,
                NotificationManager.IMPORTANCE_MIN);
        ch.setDescription(descripcion);
        ch.setShowBadge(false);
        // VISIBILITY_SECRET hides the notice entirely on the lock screen.
        ch.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        nm.createNotificationChannel(ch);
    }
}
