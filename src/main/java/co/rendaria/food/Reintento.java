package co.rendaria.food;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Repasos programados: una alarma cada pocos minutos y un repaso rápido tras un aviso push.
 */
public final class Reintento {

    /** Intervalo de la alarma de repaso: 5 minutos. */
    static final long CADA_MS = 5 * 60_000;

    // Demora del repaso rápido tras un aviso push.
    static final long PRONTO_MS = 4_000;

    private static final Handler H = new Handler(Looper.getMainLooper());

    private Reintento() {}

    public static void programar(Context ctx) {
        try {
            Context app = ctx.getApplicationContext();
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent i = new Intent(app, ReintentoReceiver.class);
            // The same request code and intent are used every time, so cancel and re-arm always
            // act on one alarm and never stack. FLAG_IMMUTABLE is required on Android 12 and
            // later.
            PendingIntent pi = PendingIntent.getBroadcast(app, 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (!Ajustes.activado(app) || Ajustes.apagada(app)) {
                // Desactivada o apagada: que no quede nada despertando al teléfono.
                am.cancel(pi);
                return;
            }
            // Alarma de una sola vez; el receptor la vuelve a armar en cada pasada.
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + CADA_MS, pi);
        } catch (Exception ignorado) {
        }
    }

    /**
     * Repaso a unos segundos del aviso push.
     */
    public static void pronto(Context ctx) {
        // The application context is held because the runnable outlives the service call by
        // PRONTO_MS.
        Context app = ctx.getApplicationContext();
        H.postDelayed(new Runnable() {
            @Override public void run() {
                Enlace.sincronizar(app, "repaso tras el aviso", null);
            }
        }, PRONTO_MS);
    }
}
