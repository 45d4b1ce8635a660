package co.rendaria.food;

/**
 * Reconoce las etiquetas de idioma del español.
 */
public final class Idioma {

    private Idioma() {
    }

    /** ¿Es español? Acepta "es", "spa", "esp" y las variantes con región
     *  ("es-CO", "es_CO", "spa-...", "spa_..."), sin importar mayúsculas. */
    public static boolean esEspanol(String lang) {
        if (lang == null) return false;
        // Trimmed and lower-cased, so " ES-co " matches. "es" needs a separator before any region,
        // so "est" does not match.
        String s = lang.trim().toLowerCase();
        return s.equals("es")
                || s.equals("spa") || s.equals("esp")
                || s.startsWith("es-") || s.startsWith("es_")
                || s.startsWith("spa-") || s.startsWith("spa_");
    }
}
