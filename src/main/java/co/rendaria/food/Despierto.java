package co.rendaria.food;

import android.content.Context;
import android.os.PowerManager;

/**
 * El candado de CPU, con nombre y corte por tiempo: sin conteo de referencias, cada
 * {@link #tomar} renueva el tope y un solo {@link #soltar} lo libera.
 */
public final class Despierto {

    private final String nombre;
    private final long topeMs;
    private PowerManager.WakeLock candado;

    /**
     * topeMs is passed to every acquire. The system tag is "comida:" followed by nombre.
     */
    public Despierto(String nombre, long topeMs) {
        this.nombre = nombre;
        this.topeMs = topeMs;
    }

    /** Aguanta el celular despierto hasta {@link #soltar}, o hasta el corte por las dudas. */
    public synchronized void tomar(Context app) {
        try {
            if (candado == null) {
                PowerManager pm = (PowerManager) app.getApplicationContext()
                        .getSystemService(Context.POWER_SERVICE);
                // Without a power service nothing is held, and soltar has nothing to release.
                if (pm == null) return;
                candado = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "comida:" + nombre);
                // Not reference counted: several tomar calls are undone by one release.
                candado.setReferenceCounted(false);
            }
            // Acquiring again restarts the timeout at topeMs.
            candado.acquire(topeMs);
        } catch (Exception ignored) {}
    }

    public synchronized void soltar() {
        try { if (candado != null && candado.isHeld()) candado.release(); }
        catch (Exception ignored) {}
    }
}
