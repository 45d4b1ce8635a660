package co.rendaria.food;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Mientras haya avisos sin ver y la opción de repetir avisos esté activa, la
 * app vuelve a decirlos cada treinta segundos, hasta una hora después del
 * aviso más reciente.
 */
public final class Insistencia {

    private static final Handler H = new Handler(Looper.getMainLooper());
    static final long CADA_MS = 30_000;
    static final long TOPE_MS = 60 * 60 * 1000;
    /**
     * The 90-second hold outlasts the 30-second interval and is taken again on every turn.
     */
    private static final Despierto DESPIERTO = new Despierto("insistencia", 90_000L);
    private static Context app;
    private static boolean corriendo = false;

    private static final Runnable TURNO = new Runnable() {
        @Override
        public void run() {
            turno();
        }
    };

    private Insistencia() {
    }

    /**
     * Arranca o detiene los turnos según haya o no avisos sin ver por repetir.
     */
    public static synchronized void revisar(Context ctx) {
        // Only the application context is kept in the static field.
        app = ctx.getApplicationContext();
        if (!debeInsistir(app)) {
            parar();
            return;
        }
        DESPIERTO.tomar(app);
        // corriendo keeps repeated calls from starting a second chain of turns.
        if (!corriendo) {
            corriendo = true;
            H.postDelayed(TURNO, CADA_MS);
        }
    }

    private static boolean debeInsistir(Context ctx) {
        if (!Ajustes.repetir(ctx)) return false;
        if (!Ajustes.puedeHablarAhora(ctx)) return false;
        List<Tablero.Aviso> sinVer = Central.sinVer(ctx);
        if (sinVer.isEmpty()) return false;
        long viejo = 0;
        // Takes the largest momento, so the one-hour limit counts from the most recent notice.
        for (Tablero.Aviso a : sinVer) viejo = Math.max(viejo, a.momento);
        return System.currentTimeMillis() - viejo < TOPE_MS;
    }

    private static synchronized void turno() {
        Context ctx = app;
        if (ctx == null || !debeInsistir(ctx)) {
            parar();
            return;
        }
        DESPIERTO.tomar(ctx);
        // While the voice is busy the reminder is skipped, but the next turn is still scheduled.
        if (!Voz.hablando()) {
            String frase = Frases.recordatorio(Central.sinVer(ctx));
            if (!frase.isEmpty()) Voz.anunciar(ctx, frase, "recordatorio", System.currentTimeMillis());
        }
        H.postDelayed(TURNO, CADA_MS);
    }

    private static void parar() {
        H.removeCallbacks(TURNO);
        corriendo = false;
        DESPIERTO.soltar();
    }
}
