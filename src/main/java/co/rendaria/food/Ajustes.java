package co.rendaria.food;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;

import java.util.UUID;

/**
 * Ajustes guardados en el teléfono: la clave, el identificador
 * del teléfono, el token FCM y las preferencias de voz.
 */
public final class Ajustes {

    private static final String PREFS = "rendaria_pedidos";
    private static final String K_CLAVE = "clave";
    private static final String K_ROL = "rol";
    private static final String K_RESTAURANTE = "restaurante";
    private static final String K_NO_AUTORIZADO = "no_autorizado";
    private static final String K_ID_APP = "id_app";
    private static final String K_TOKEN = "token_fcm";
    private static final String K_TOKEN_ENVIADO = "token_enviado";
    private static final String K_VOZ = "voz_encendida";
    private static final String K_VOZ_NOMBRE = "voz_nombre";
    private static final String K_REPETIR = "repetir";
    private static final String K_APAGADA = "apagada_a_mano";
    private static final String K_CIUDAD_ENTREGAS = "ciudad_entregas";
    private static final String K_PANTALLA = "pantalla_encendida";
    private static final String K_TABLERO = "tablero";
    private static final String K_LISTA = "ultima_lista";
    private static final String K_LISTA_MS = "ultima_lista_ms";

    private Ajustes() {
    }

    private static SharedPreferences prefs(Context ctx) {
        // Always the application context, so activities, services and receivers all read and write
        // the same private file.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Identificador estable de este teléfono (se guarda la primera vez) */
    public static synchronized String idApp(Context ctx) {
        // Synchronized so that two first calls at once can't each create a different id. apply()
        // updates the in-memory value right away, so the next read already sees the new id.
        String id = prefs(ctx).getString(K_ID_APP, "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs(ctx).edit().putString(K_ID_APP, id).apply();
        }
        return id;
    }

    public static String clave(Context ctx) {
        return prefs(ctx).getString(K_CLAVE, "");
    }

    /** Rol con el que entró: "dueno" por defecto */
    public static String rol(Context ctx) {
        return prefs(ctx).getString(K_ROL, "dueno");
    }

    /** Negocio al que pertenece la sesión */
    public static String restaurante(Context ctx) {
        return prefs(ctx).getString(K_RESTAURANTE, "");
    }

    /**
     * An empty key is never activated, whatever the unauthorized flag says.
     */
    public static boolean activado(Context ctx) {
        return !clave(ctx).isEmpty() && !prefs(ctx).getBoolean(K_NO_AUTORIZADO, false);
    }

    /** Hay clave guardada, pero quedó marcada como no autorizada */
    public static boolean sinAutorizacion(Context ctx) {
        return !clave(ctx).isEmpty() && prefs(ctx).getBoolean(K_NO_AUTORIZADO, false);
    }

    /**
     * Guarda una autorización comprobada y borra los datos de la sesión
     * anterior (tablero, última lista y token ya enviado).
     */
    public static void activar(Context ctx, String clave, String rol, String restaurante) {
        // Clearing the sent token makes tokenPorEnviar return the current token again, so it gets
        // reported under the new key. The switched-off flag is also reset, so a fresh session
        // starts switched on.
        prefs(ctx).edit().putString(K_CLAVE, clave)
                .putString(K_ROL, rol)
                .putString(K_RESTAURANTE, restaurante == null ? "" : restaurante)
                .putBoolean(K_NO_AUTORIZADO, false)
                .putBoolean(K_APAGADA, false)
                .remove(K_TABLERO)
                .remove(K_LISTA)
                .remove(K_LISTA_MS)
                .remove(K_TOKEN_ENVIADO)
                .apply();
    }

    /** La clave ya no sirve: se limpian los datos frescos de la sesión anterior */
    public static void noAutorizado(Context ctx) {
        // The key itself is kept. That lets sinAutorizacion tell this state apart from never
        // having entered a key.
        prefs(ctx).edit().putBoolean(K_NO_AUTORIZADO, true)
                .remove(K_TABLERO)
                .remove(K_LISTA)
                .remove(K_LISTA_MS)
                .remove(K_APAGADA)
                .apply();
    }

    /**
     * Actualiza el rol y el restaurante; un valor vacío o nulo
     * deja el guardado como estaba.
     */
    public static void confirmar(Context ctx, String rol, String restaurante) {
        SharedPreferences.Editor ed = prefs(ctx).edit();
        if (rol != null && !rol.isEmpty()) ed.putString(K_ROL, rol);
        if (restaurante != null && !restaurante.isEmpty()) ed.putString(K_RESTAURANTE, restaurante);
        ed.apply();
    }

    /** Token FCM de este teléfono */
    public static String tokenFcm(Context ctx) {
        return prefs(ctx).getString(K_TOKEN, "");
    }

    /** @return true si el token cambió */
    public static boolean tokenFcm(Context ctx, String token) {
        // A null, empty or unchanged token writes nothing and returns false, so callers only react
        // to a real change.
        if (token == null || token.isEmpty() || token.equals(tokenFcm(ctx))) {
            return false;
        }
        prefs(ctx).edit().putString(K_TOKEN, token).apply();
        return true;
    }

    /** Token que aún no se informó al servidor (vacío si ya está al día) */
    public static String tokenPorEnviar(Context ctx) {
        String token = tokenFcm(ctx);
        String enviado = prefs(ctx).getString(K_TOKEN_ENVIADO, "");
        // Example: token "b" with "a" marked as sent returns "b"; once "b" is marked as sent it
        // returns "". An empty token always gives "".
        return token.equals(enviado) ? "" : token;
    }

    public static void tokenEnviado(Context ctx, String token) {
        // An empty token is never recorded as sent. The token must not be null.
        if (!token.isEmpty()) {
            prefs(ctx).edit().putString(K_TOKEN_ENVIADO, token).apply();
        }
    }

    /** ¿La voz está prendida? (solo este celular; por defecto sí) */
    public static boolean vozEncendida(Context ctx) {
        // Si el rol tiene la alarma fija, la voz no se puede apagar.
        return Etapas.alarmaFija(rol(ctx))
                || prefs(ctx).getBoolean(K_VOZ, true);
    }

    public static void vozEncendida(Context ctx, boolean encendida) {
        prefs(ctx).edit().putBoolean(K_VOZ, encendida).apply();
    }

    /** ¿Se repite la voz si el pedido sigue sin ver? (por defecto sí) */
    public static boolean repetir(Context ctx) {
        // For roles with a fixed alarm the stored choice is ignored and repetition stays on.
        return Etapas.alarmaFija(rol(ctx))
                || prefs(ctx).getBoolean(K_REPETIR, true);
    }

    public static void repetir(Context ctx, boolean repetir) {
        prefs(ctx).edit().putBoolean(K_REPETIR, repetir).apply();
    }

    /** Identificador de la voz elegida ("" si ninguna) */
    public static String vozNombre(Context ctx) {
        return prefs(ctx).getString(K_VOZ_NOMBRE, "");
    }

    public static void vozNombre(Context ctx, String nombreVoz) {
        prefs(ctx).edit().putString(K_VOZ_NOMBRE, nombreVoz).apply();
    }

    /** ¿Se puede hablar? (activada + la app encendida + el interruptor) */
    public static boolean puedeHablarAhora(Context ctx) {
        // All three must hold. For roles other than worker, apagada is always false, so only
        // activation and the voice switch decide.
        return activado(ctx) && !apagada(ctx) && vozEncendida(ctx);
    }

    /**
     * ¿La app se apagó a mano? Solo cuenta para el rol de trabajador.
     */
    public static boolean apagada(Context ctx) {
        // For any other role the stored flag is ignored and this returns false.
        return Etapas.esTrabajador(rol(ctx))
                && prefs(ctx).getBoolean(K_APAGADA, false);
    }

    public static void apagada(Context ctx, boolean apagada) {
        prefs(ctx).edit().putBoolean(K_APAGADA, apagada).apply();
    }

    /**
     * Ciudad de las entregas. Vive solo en este celular.
     */
    public static String ciudadEntregas(Context ctx) {
        return prefs(ctx).getString(K_CIUDAD_ENTREGAS, "");
    }

    public static void ciudadEntregas(Context ctx, String ciudad) {
        // Stored trimmed; null is stored as "".
        prefs(ctx).edit()
                .putString(K_CIUDAD_ENTREGAS, ciudad == null ? "" : ciudad.trim())
                .apply();
    }

    /**
     * ¿Se enciende la pantalla cuando llega un pedido? La decisión final
     * depende también del rol.
     */
    public static boolean pantallaEncendida(Context ctx) {
        // The stored value defaults to false and only feeds Etapas.pantallaEncendida, which makes
        // the final call together with the role.
        return Etapas.pantallaEncendida(rol(ctx),
                prefs(ctx).getBoolean(K_PANTALLA, false));
    }

    public static void pantallaEncendida(Context ctx, boolean encendida) {
        prefs(ctx).edit().putBoolean(K_PANTALLA, encendida).apply();
    }

    /**
     * El último tablero guardado, tal como llegó.
     */
    public static String tablero(Context ctx) {
        return prefs(ctx).getString(K_TABLERO, "");
    }

    public static void tablero(Context ctx, String json) {
        prefs(ctx).edit().putString(K_TABLERO, json).apply();
    }

    /** La última lista de pedidos guardada y su momento */
    public static String ultimaLista(Context ctx) {
        return prefs(ctx).getString(K_LISTA, "");
    }

    public static long ultimaListaMs(Context ctx) {
        return prefs(ctx).getLong(K_LISTA_MS, 0);
    }

    /**
     * A list over 600,000 characters is stored as "", but the timestamp is still saved. So
     * ultimaListaMs can be non-zero while ultimaLista is empty. json must not be null.
     */
    public static void ultimaLista(Context ctx, String json, long ms) {
        // Una lista demasiado grande no se guarda: queda vacía
        prefs(ctx).edit()
                .putString(K_LISTA, json.length() > 600000 ? "" : json)
                .putLong(K_LISTA_MS, ms)
                .apply();
    }

    /** Versión del APK tal como la ve Android */
    public static String versionInstalada(Context ctx) {
        try {
            // Any lookup failure gives "?" instead of an exception.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    /** ¿Ya le dieron a la app el permiso de funcionar sin topes de batería? */
    public static boolean sinAhorroDeBateria(Context ctx) {
        try {
            PowerManager pm = (PowerManager)
                    ctx.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager counts as granted, just like a failed query.
            return pm == null || pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        } catch (Exception e) {
            // Si no se puede consultar, se da por concedido
            return true;
        }
    }

    /**
     * La pantalla del propio Android que pide el permiso de funcionar
     * sin ahorro de batería.
     */
    public static Intent pedirSinAhorroDeBateria(Context ctx) {
        // The "package:" URI names this app, so the system screen asks only about this package.
        return new Intent(
                android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + ctx.getPackageName()));
    }

}
