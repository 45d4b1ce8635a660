package co.rendaria.food;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Todas las frases que la app le dice a la persona, juntas y en español claro.
 */
public final class Frases {

    private static final String[] DIAS_SEMANA = {
            "Domingo", "Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado"};
    private static final String[] MESES = {
            "ene", "feb", "mar", "abr", "may", "jun",
            "jul", "ago", "sep", "oct", "nov", "dic"};

    private Frases() {
    }

    // ---- Avisos de pedidos: la voz y la burbuja al mismo tiempo --------------

    /** Lo que dice la voz para un aviso. Sin abreviaturas; la mesa va antes
     *  del número y el número queda al final. */
    public static String anuncio(Tablero.Aviso aviso) {
        // The number goes last so the spoken sentence always ends on it, as in "Pedido nuevo de la
        // mesa 3, número 25."
        String ref = "número " + aviso.numero;
        if ("nuevo".equals(aviso.tipo)) {
            return (aviso.mesa.isEmpty() ? "Pedido nuevo, " : "Pedido nuevo de la mesa " + aviso.mesa + ", ") + ref + ".";
        }
        if ("modificado".equals(aviso.tipo)) {
            // With a table this is spoken as an addition to the order; without one it only says
            // the order changed.
            return aviso.mesa.isEmpty()
                    ? "El pedido " + aviso.numero + " cambió. Revísalo."
                    : "Se agregó al pedido de la mesa " + aviso.mesa + ", " + ref + ".";
        }
        if ("cancelado".equals(aviso.tipo)) {
            return "Atención: el pedido " + aviso.numero + " fue cancelado.";
        }
        if ("por_entregar".equals(aviso.tipo)) {
            return "Domicilio para entregar, " + ref + ".";
        }
        if ("listo".equals(aviso.tipo)) {
            return "El pedido " + aviso.numero + " está listo para despachar.";
        }
        if ("cliente".equals(aviso.tipo)) {
            return avisoCliente(aviso.detalle);
        }
        // Any unrecognized type still produces a generic spoken line instead of an empty one.
        return "Revisa los pedidos.";
    }

    /** Lo que se dice cuando el bot avisa que un cliente escribió. Sin el número
     *  del pedido: se dice solo la situación. */
    public static String avisoCliente(String motivo) {
        if ("queja".equals(motivo)) return "Un cliente necesita atención.";
        if ("persona".equals(motivo)) return "Un cliente quiere hablar contigo.";
        if ("pregunta".equals(motivo)) return "Un cliente pregunta por su pedido.";
        if ("cancelar".equals(motivo)) return "Un cliente quiere cancelar su pedido.";
        if ("cambiar".equals(motivo)) return "Un cliente quiere cambiar su pedido.";
        if ("especial".equals(motivo)) return "Un cliente tiene una solicitud especial.";
        if ("tecnico".equals(motivo)) return "Un cliente necesita atención.";
        if ("comprobante".equals(motivo)) return "Llegó un comprobante de pago.";
        return "Un cliente necesita atención.";
    }

    /** El título público del aviso de un cliente. Nunca repite números de
     *  pedido ni nombres de cliente. */
    public static String tituloPublicoCliente(String motivo) {
        // Una queja o un problema técnico no se anuncian con la palabra "queja".
        if ("queja".equals(motivo) || "tecnico".equals(motivo)) return "Un cliente necesita atención";
        return tituloCliente(motivo);
    }

    /** El título interno del aviso de un cliente. No es lo que se dice en voz. */
    public static String tituloCliente(String motivo) {
        if ("queja".equals(motivo)) return "Queja de un cliente";
        if ("persona".equals(motivo)) return "Un cliente quiere hablar contigo";
        if ("pregunta".equals(motivo)) return "Un cliente pregunta por su pedido";
        if ("cancelar".equals(motivo)) return "Un cliente quiere cancelar";
        if ("cambiar".equals(motivo)) return "Un cliente quiere cambiar su pedido";
        if ("especial".equals(motivo)) return "Solicitud especial de un cliente";
        if ("tecnico".equals(motivo)) return "Un cliente reporta un problema";
        if ("comprobante".equals(motivo)) return "Comprobante de pago";
        return "Un cliente necesita atención";
    }

    /** Solo el número del pedido; "cliente" cuando el aviso es de un cliente. */
    public static String etiqueta(Tablero.Aviso aviso) {
        if ("cliente".equals(aviso.tipo)) return "cliente";
        return "#" + aviso.numero;
    }

    /** Nombre de cada copia de ticket; si no se conoce, se devuelve tal cual. */
    public static String ticket(String cual) {
        if ("cocina".equals(cual)) return "Cocina";
        if ("entrega".equals(cual)) return "Entrega";
        if ("recoge".equals(cual)) return "Para recoger";
        if ("recibo".equals(cual)) return "Recibo";
        return cual;
    }

    /** Un solo recordatorio con todo lo que quedó sin ver. Se nombra cada
     *  número de pedido (hasta cuatro) y los avisos de clientes se resumen
     *  como cantidad. */
    public static String recordatorio(List<Tablero.Aviso> avisos) {
        // An empty list gives "", and callers test for that before speaking.
        if (avisos.isEmpty()) return "";
        // A single notice is read with its full announcement, including a client one.
        if (avisos.size() == 1) return anuncio(avisos.get(0));

        List<Tablero.Aviso> pedidos = new ArrayList<>();
        int clientes = 0;
        for (Tablero.Aviso a : avisos) {
            if ("cliente".equals(a.tipo)) clientes++;
            else pedidos.add(a);
        }
        if (clientes > 0) {
            // Client notices are never named one by one, only counted.
            String deClientes = clientes == 1 ? "un aviso de cliente" : clientes + " avisos de clientes";
            if (pedidos.isEmpty()) return "Tienes " + deClientes + " sin atender.";
            StringBuilder s = new StringBuilder();
            int max = Math.min(pedidos.size(), 4);
            for (int i = 0; i < max; i++) {
                // Up to four numbers, the last is joined with " y ". With more than four, all four
                // use commas and the rest is counted, e.g. 5 orders 1..5 give "1, 2, 3, 4 y 1
                // más".
                if (i > 0) s.append(i == max - 1 && pedidos.size() <= 4 ? " y " : ", ");
                s.append(pedidos.get(i).numero);
            }
            if (pedidos.size() > 4) s.append(" y ").append(pedidos.size() - 4).append(" más");
            return "Tienes sin ver " + (pedidos.size() == 1 ? "el pedido " : "los pedidos ")
                    + s + " y " + deClientes + ".";
        }
        // With no client notices every entry is an order, e.g. three orders 7, 8 and 9 give
        // "Tienes 3 pedidos sin ver: 7, 8 y 9."
        StringBuilder s = new StringBuilder("Tienes ").append(avisos.size()).append(" pedidos sin ver: ");
        int max = Math.min(avisos.size(), 4);
        for (int i = 0; i < max; i++) {
            if (i > 0) s.append(i == max - 1 && avisos.size() <= 4 ? " y " : ", ");
            s.append(avisos.get(i).numero);
        }
        if (avisos.size() > 4) s.append(" y ").append(avisos.size() - 4).append(" más");
        return s.append(".").toString();
    }

    // ---- Títulos de la burbuja -----------------------------------------------

    public static String titulo(Tablero.Aviso aviso) {
        if ("nuevo".equals(aviso.tipo)) {
            return aviso.mesa.isEmpty()
                    ? "Pedido nuevo #" + aviso.numero
                    : "Pedido nuevo · Mesa " + aviso.mesa + " · #" + aviso.numero;
        }
        if ("modificado".equals(aviso.tipo)) return "Pedido #" + aviso.numero + " modificado";
        if ("cancelado".equals(aviso.tipo)) return "Pedido #" + aviso.numero + " cancelado";
        if ("por_entregar".equals(aviso.tipo)) return "Domicilio para entregar #" + aviso.numero;
        if ("listo".equals(aviso.tipo)) return "Pedido #" + aviso.numero + " listo";
        if ("cliente".equals(aviso.tipo)) return tituloPublicoCliente(aviso.detalle);
        return "Rendaria Pedidos";
    }

    // ---- Probar la voz -------------------------------------------------------

    public static String ejemplo() {
        // Uses the same wording anuncio gives a new order with no table.
        return "Pedido nuevo, número 25.";
    }

    // ---- Rótulos de pantalla -------------------------------------------------

    /** Resumen de las entregas: cantidad, efectivo, transferencia y, si hubo,
     *  tarjeta y lo que no tiene forma de pago. Los totales negativos cuentan
     *  como cero. */
    public static String cuentasEntregas(List<Pedido> entregas) {
        long efectivo = 0, transferencia = 0, tarjeta = 0, sinForma = 0;
        for (Pedido p : entregas) {
            long d = Math.max(0, p.total);
            if ("efectivo".equals(p.cobro)) efectivo += d;
            else if ("transferencia".equals(p.cobro)) transferencia += d;
            else if ("tarjeta".equals(p.cobro)) tarjeta += d;
            else sinForma += d;
        }
        int n = entregas.size();
        // Cash and transfer always appear, even at $0; card and no payment method appear only when
        // above zero.
        StringBuilder s = new StringBuilder(n + (n == 1 ? " entrega" : " entregas"));
        s.append(" · Efectivo ").append(pesos(efectivo))
                .append(" · Transferencia ").append(pesos(transferencia));
        if (tarjeta > 0) s.append(" · Tarjeta ").append(pesos(tarjeta));
        if (sinForma > 0) s.append(" · Sin forma de pago ").append(pesos(sinForma));
        return s.toString();
    }

    /** Cómo se nombra una forma de pago. */
    public static String cobro(String forma) {
        if ("efectivo".equals(forma)) return "Efectivo";
        if ("transferencia".equals(forma)) return "Transferencia";
        if ("tarjeta".equals(forma)) return "Tarjeta";
        return "Sin forma de pago";
    }

    /** Urgencia de un pedido: 0 normal · 1 a los 15 minutos · 2 a los 30. */
    public static int urgencia(long momento, long ahora) {
        // Whole minutes, truncated: 14 min 59 s is still 0, and a moment in the future also gives
        // 0.
        long min = (ahora - momento) / 60_000L;
        return min >= 30 ? 2 : min >= 15 ? 1 : 0;
    }

    /** Pesos con punto de miles: $64.900. */
    public static String pesos(long valor) {
        String digitos = String.valueOf(Math.abs(valor));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < digitos.length(); i++) {
            // A dot goes before each digit that still has a multiple of three digits after it,
            // e.g. 1234567 gives "1.234.567".
            if (i > 0 && (digitos.length() - i) % 3 == 0) out.append('.');
            out.append(digitos.charAt(i));
        }
        return (valor < 0 ? "-$" : "$") + out;
    }

    /** Hace cuánto: "hace 4 min", "hace 2 h 10 min". */
    public static String hace(long momento, long ahora) {
        // A moment ahead of the clock is clamped to 0, so it reads "hace un momento".
        long min = Math.max(0, (ahora - momento) / 60_000L);
        if (min < 1) return "hace un momento";
        if (min < 60) return "hace " + min + " min";
        // For example, 130 min gives h = 2 and m = 10, so "hace 2 h 10 min".
        long h = min / 60, m = min % 60;
        return m == 0 ? "hace " + h + " h" : "hace " + h + " h " + m + " min";
    }

    /** "Hoy", "Ayer", y más atrás "Viernes 4 jul" (fecha de Bogotá). */
    public static String dia(long momento, long ahora) {
        TimeZone bogota = TimeZone.getTimeZone("America/Bogota");
        // Días desde el origen, contados en la hora local de Bogotá.
        long atras = Math.floorDiv(ahora + bogota.getOffset(ahora), 86_400_000L)
                - Math.floorDiv(momento + bogota.getOffset(momento), 86_400_000L);
        // A moment later than ahora also counts as today.
        if (atras <= 0) return "Hoy";
        if (atras == 1) return "Ayer";
        Calendar c = Calendar.getInstance(bogota);
        c.setTimeInMillis(momento);
        // DAY_OF_WEEK starts at 1 for Sunday, hence the -1. MONTH starts at 0, matching MESES.
        return DIAS_SEMANA[c.get(Calendar.DAY_OF_WEEK) - 1]
                + " " + c.get(Calendar.DAY_OF_MONTH) + " " + MESES[c.get(Calendar.MONTH)];
    }
}
