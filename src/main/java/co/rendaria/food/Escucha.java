package co.rendaria.food;

/**
 * Si el aviso fijo (Centinela) debe estar corriendo. Puro: todo llega como parámetro.
 */
public final class Escucha {

    private Escucha() {
    }

    /**
     * Nunca sin activar ni apagada a mano. El dueño siempre escucha (los avisos de clientes y el
     * aviso de local cerrado son suyos). El trabajador, mientras haya algo que escuchar: pedidos
     * en curso, novedades sin ver o un bot que no se sabe apagado.
     */
    public static boolean corresponde(boolean activado, boolean apagada, boolean esDueno,
                                      BotEstado bot, long ahora, int pedidos, int sinVer) {
        if (!activado || apagada) return false;
        if (esDueno) return true;
        // A null or stale bot state is not known to be off, so the worker keeps listening.
        return pedidos > 0 || sinVer > 0 || bot == null || !bot.apagado(ahora);
    }
}
