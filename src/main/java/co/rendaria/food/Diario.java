package co.rendaria.food;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Un diario corto (~40 líneas) donde la app deja rastro de lo que hace en segundo plano,
 * para diagnosticar "no me avisó" mirando qué dejó registrado.
 */
public final class Diario {

    private Diario() {}

    private static final String PREFS = "rendaria_pedidos_diario";
    private static final int TOPE_LINEAS = 40;

    private static SharedPreferences prefs(Context app) {
        return app.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Newest line first. Newlines become spaces so each entry stays one line. Any error is
     * swallowed so logging never breaks the caller.
     */
    public static synchronized void anotar(Context app, String texto) {
        try {
            String marca = new SimpleDateFormat("dd/MM HH:mm:ss", Locale.US).format(new Date());
            String anterior = prefs(app).getString("lineas", "");
            StringBuilder b = new StringBuilder(marca).append("  ").append(texto.replace('\n', ' '));
            String[] viejas = anterior.isEmpty() ? new String[0] : anterior.split("\n");
            // Keeps at most 39 old lines plus the new one. With 40 stored, the oldest is dropped
            // and the total stays 40.
            for (int i = 0; i < viejas.length && i < TOPE_LINEAS - 1; i++) b.append('\n').append(viejas[i]);
            prefs(app).edit().putString("lineas", b.toString()).apply();
        } catch (Exception ignored) {}
    }

    /** Anota una falla con el tipo y el mensaje de la excepción. */
    public static void falla(Context app, String donde, Throwable t) {
        anotar(app, "FALLA en " + donde + ": "
                + (t == null ? "?" : t.getClass().getSimpleName() + " " + t.getMessage()));
    }

    public static String lineas(Context app) { return prefs(app).getString("lineas", ""); }

    public static void push(Context app, long ms) { prefs(app).edit().putLong("push", ms).apply(); }
    public static long ultimoPush(Context app) { return prefs(app).getLong("push", 0L); }

    /** Resultado del último intento de actualizar la base desde el servidor. */
    public static void sync(Context app, boolean ok, long tardoMs) {
        SharedPreferences.Editor e = prefs(app).edit().putLong("sync_tardo", tardoMs).putBoolean("sync_ok", ok);
        // Updated only on success, so it keeps the time of the last good sync across failures.
        if (ok) e.putLong("sync_ok_ms", System.currentTimeMillis());
        e.apply();
    }
    public static long ultimoSyncOk(Context app) { return prefs(app).getLong("sync_ok_ms", 0L); }
    /**
     * -1 means no attempt has been recorded. syncOk reads true before any attempt.
     */
    public static long syncTardo(Context app) { return prefs(app).getLong("sync_tardo", -1L); }
    public static boolean syncOk(Context app) { return prefs(app).getBoolean("sync_ok", true); }

    /** Última vez que habló la voz. */
    public static void voz(Context app, long ms) { prefs(app).edit().putLong("voz", ms).apply(); }
    /**
     * -1 means the voice has not spoken yet.
     */
    public static long ultimaVoz(Context app) { return prefs(app).getLong("voz", -1L); }
}
