package co.rendaria.food;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * El equipo del dueño tal como lo manda el servidor: los celulares activos y las
 * invitaciones sin usar, con sus textos para la pantalla "Mi equipo".
 */
public final class Equipo {

    private Equipo() {
    }

    /** Un celular de cocina o de domiciliario. */
    public static final class Celular {
        public final int id;
        public final String rol;
        public final String nombre;
        /** segundos desde la última vez que se conectó */
        public final long haceS;

        Celular(int id, String rol, String nombre, long haceS) {
            this.id = id; this.rol = rol; this.nombre = nombre; this.haceS = haceS;
        }
    }

    /** Un código de un solo uso que todavía no se ha usado. */
    public static final class Invitacion {
        public final String codigo;
        public final String rol;
        public final String nombre;
        /** segundos que le quedan antes de vencer */
        public final long venceS;

        Invitacion(String codigo, String rol, String nombre, long venceS) {
            this.codigo = codigo; this.rol = rol; this.nombre = nombre; this.venceS = venceS;
        }
    }

    /** Los celulares del arreglo "equipo"; vacía si no vino. */
    public static List<Celular> celulares(JSONArray a) {
        List<Celular> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            out.add(new Celular(o.optInt("id", 0), o.optString("rol", ""),
                    o.optString("nombre", "").trim(), o.optLong("hace_s", -1)));
        }
        return out;
    }

    /** Las invitaciones del arreglo "pendientes"; vacía si no vino. */
    public static List<Invitacion> pendientes(JSONArray a) {
        List<Invitacion> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // An invitation without a code can't be shared, so it is left out.
            if (o == null || o.optString("codigo", "").isEmpty()) continue;
            out.add(new Invitacion(o.optString("codigo"), o.optString("rol", ""),
                    o.optString("nombre", "").trim(), o.optLong("vence_s", 0)));
        }
        return out;
    }

    /** Su nombre o, si no tiene, el rol y el número: "Cocina 7". */
    public static String titulo(Celular c) {
        if (!c.nombre.isEmpty()) return c.nombre;
        String rol = Etapas.nombreRol(c.rol);
        return (rol.isEmpty() ? "Celular" : Character.toUpperCase(rol.charAt(0)) + rol.substring(1)) + " " + c.id;
    }

    /** Cuándo se conectó por última vez: "activo hace 5 min". */
    public static String visto(long haceS) {
        if (haceS < 0) return "todavía no se ha conectado";
        if (haceS < 60) return "activo hace un momento";
        if (haceS < 3600) return "activo hace " + haceS / 60 + " min";
        if (haceS < 86400) return "activo hace " + haceS / 3600 + " h";
        long dias = haceS / 86400;
        return "activo hace " + dias + (dias == 1 ? " día" : " días");
    }

    /** Cuánto le queda a una invitación: "vence en 3 h", o que ya venció. */
    public static String venceEn(long venceS) {
        if (venceS <= 0) return "ya venció";
        if (venceS < 3600) return "vence en " + Math.max(1, venceS / 60) + " min";
        return "vence en " + venceS / 3600 + " h";
    }

    /** Los rechazos propios del equipo; los demás salen de Etapas. */
    public static String motivo(String codigo) {
        if ("rol_invalido".equals(codigo)) return "Solo se puede invitar a cocina o a un domiciliario.";
        if ("celular_no_existe".equals(codigo)) return "Ese celular ya no está en el equipo.";
        return Etapas.motivo(codigo);
    }

    /** El mensaje que se comparte por WhatsApp con el código. */
    public static String mensajeDeInvitacion(String codigo, String restaurante, String rol) {
        String donde = restaurante == null || restaurante.trim().isEmpty()
                ? "del restaurante" : "de " + restaurante.trim();
        return "Hola. Te invito a recibir los pedidos " + donde + " como "
                + Etapas.nombreRol(rol) + ".\n"
                + "1. Instala Rendaria Pedidos.\n"
                + "2. Ábrela y escribe este código: " + codigo + "\n"
                + "Sirve una sola vez y vence en 24 horas.";
    }
}
