package co.rendaria.food;

/**
 * Los roles del celular y los motivos de rechazo, dichos en español claro.
 */
public final class Etapas {

    private Etapas() {
    }

    /** La frase para la persona según el código de motivo; nunca null. */
    public static String motivo(String codigo) {
        // Null and any code not listed here get the general sentence.
        if ("sin_red".equals(codigo)) return "No hay conexión con el servidor. Revisa el internet e inténtalo otra vez.";
        if ("servidor".equals(codigo)) return "El servidor no respondió bien. Inténtalo otra vez en un momento.";
        if ("no_autorizado".equals(codigo)) return "Este celular ya no está autorizado. Pide un código nuevo al dueño.";
        if ("no_permitido".equals(codigo)) return "Tu rol no tiene permiso para hacer esto.";
        if ("codigo_invalido".equals(codigo)) return "Ese código no existe. Revísalo y escríbelo otra vez.";
        if ("codigo_vencido".equals(codigo)) return "Ese código ya venció. Pide uno nuevo al dueño.";
        if ("pedido_no_existe".equals(codigo)) return "Ese pedido ya no está. Actualiza la lista.";
        if ("etapa_invalida".equals(codigo)) return "El pedido no puede pasar a esa etapa.";
        return "No se pudo hacer. Inténtalo otra vez.";
    }

    /** Cómo se nombra el rol; uno desconocido se devuelve tal cual. */
    public static String nombreRol(String rol) {
        if ("dueno".equals(rol)) return "dueño";
        if ("cocina".equals(rol)) return "cocina";
        if ("domiciliario".equals(rol)) return "domiciliario";
        return rol;
    }

    /** Cocina y domiciliario: los que trabajan para el dueño. */
    public static boolean esTrabajador(String rol) {
        return "cocina".equals(rol) || "domiciliario".equals(rol);
    }

    /** Al trabajador no se le puede apagar la voz ni la repetición. */
    public static boolean alarmaFija(String rol) {
        return esTrabajador(rol);
    }

    /**
     * ¿Se mantiene la pantalla encendida? La tablet de la cocina siempre; el celular del
     * domiciliario nunca; el dueño, lo que eligió.
     */
    public static boolean pantallaEncendida(String rol, boolean guardado) {
        if ("cocina".equals(rol)) return true;
        if ("domiciliario".equals(rol)) return false;
        return guardado;
    }
}
