/*
 * Checks the rules behind the screens by calling static helpers directly, without opening any
 * activity. It covers how reason codes become phrases, including which helpers hand unknown codes
 * to Etapas; how roles set the voice and the screen; how the team's JSON becomes members and
 * invitations with readable ages; when a driver is told about an order; and which next stage each
 * role may move an order to.
 */
package co.rendaria.food;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: reasons, roles, the team's texts and who moves an order where. */
@RunWith(RobolectricTestRunner.class)
public class ReglasTest {

    /**
     * Null and an unknown code give the same general phrase, while each listed code must give a
     * different one.
     */
    @Test public void cadaMotivoTieneSuFraseYLoDesconocidoLaGeneral() {
        String general = Etapas.motivo(null);
        assertEquals(general, Etapas.motivo("algo_nuevo"));
        for (String c : new String[] {"sin_red", "servidor", "no_autorizado", "no_permitido", "codigo_invalido", "codigo_vencido"}) {
            assertNotEquals(c, general, Etapas.motivo(c));
        }
        // The team's own refusals, and everything else through Etapas.
        assertNotEquals(general, Equipo.motivo("rol_invalido"));
        assertEquals(Etapas.motivo("sin_red"), Equipo.motivo("sin_red"));
        // The schedule and the order screens hand their unknown codes on.
        assertEquals(general, Horario.motivo("otro", 1));
        assertEquals(general, Llamada.motivo("otro", "X"));
    }

    /**
     * An unknown role name comes back as it was; the screen stays on for kitchen even with the
     * setting off, stays off for the driver even with it on, and follows the setting only for the
     * owner.
     */
    @Test public void losRolesDecidenVozYPantalla() {
        assertEquals("dueño", Etapas.nombreRol("dueno"));
        assertEquals("otro", Etapas.nombreRol("otro"));
        assertTrue(Etapas.alarmaFija("cocina") && Etapas.alarmaFija("domiciliario"));
        assertFalse(Etapas.alarmaFija("dueno") || Etapas.esTrabajador("dueno"));
        assertTrue(Etapas.pantallaEncendida("cocina", false));
        assertFalse(Etapas.pantallaEncendida("domiciliario", true));
        assertTrue(Etapas.pantallaEncendida("dueno", true));
        assertFalse(Etapas.pantallaEncendida("dueno", false));
    }

    /**
     * An empty name falls back to "Cocina" plus the id; 130 s reads "2 min", 5 s "un momento", and
     * 3 h 59 s still "3 h".
     */
    @Test public void elEquipoSeLeeDelServidorYSeNombra() throws Exception {
        List<Equipo.Celular> c = Equipo.celulares(new JSONArray(
                "[{\"id\":7,\"rol\":\"cocina\",\"nombre\":\"\",\"hace_s\":130},{\"id\":8,\"rol\":\"domiciliario\",\"nombre\":\"Pedro\",\"hace_s\":5}]"));
        assertEquals("Cocina 7", Equipo.titulo(c.get(0)));
        assertEquals("Pedro", Equipo.titulo(c.get(1)));
        assertEquals("activo hace 2 min", Equipo.visto(c.get(0).haceS));
        assertEquals("activo hace un momento", Equipo.visto(c.get(1).haceS));
        assertEquals("activo hace 3 h", Equipo.visto(3 * 3600 + 59));
        // An invitation without a code can't be shared and is left out; a missing array is empty.
        List<Equipo.Invitacion> p = Equipo.pendientes(new JSONArray(
                "[{\"codigo\":\"\",\"rol\":\"cocina\"},{\"codigo\":\"123456\",\"rol\":\"cocina\",\"vence_s\":7300}]"));
        assertEquals(1, p.size());
        // 7300 s reads "2 h"; below, 20 s still reads "1 min", and 0 reads as expired.
        assertEquals("vence en 2 h", Equipo.venceEn(p.get(0).venceS));
        assertEquals("vence en 1 min", Equipo.venceEn(20));
        assertEquals("ya venció", Equipo.venceEn(0));
        // A null array yields an empty list rather than an error.
        assertTrue(Equipo.celulares(null).isEmpty() && Equipo.pendientes(null).isEmpty());
        String msg = Equipo.mensajeDeInvitacion("123456", "La Esquina", "domiciliario");
        assertTrue(msg, msg.contains("123456") && msg.contains("La Esquina") && msg.contains("domiciliario"));
    }

    /**
     * The driver is not told about a new delivery, gets one POR_ENTREGAR notice when it turns
     * dispatched, and nothing more while it stays dispatched.
     */
    @Test public void alDomiciliarioSeLeAvisaElPedidoQueYaConociaCuandoSeDespacha() throws Exception {
        Tablero t = new Tablero();
        // The empty first list at time 0 sets the baseline the later lists are compared with.
        t.actualizar("domiciliario", new ArrayList<>(), new ArrayList<>(), 0);
        assertTrue(t.actualizar("domiciliario", domicilio("nuevo"), new ArrayList<>(), 1000).isEmpty());
        List<Tablero.Aviso> avisos = t.actualizar("domiciliario", domicilio("despachado"), new ArrayList<>(), 2000);
        assertEquals(1, avisos.size());
        assertEquals(Tablero.POR_ENTREGAR, avisos.get(0).tipo);
        assertTrue(t.actualizar("domiciliario", domicilio("despachado"), new ArrayList<>(), 3000).isEmpty());
    }

    private static List<Pedido> domicilio(String etapa) throws Exception {
        // One delivery order with id 5 and a fixed huella, so each call describes the same order
        // at a different stage.
        return Pedido.lista(new JSONArray().put(new JSONObject().put("id", 5).put("etapa", etapa)
                .put("tipo_entrega", "domicilio").put("huella", "h1")), 0);
    }

    @Test public void cadaRolPasaElPedidoSoloASuSiguienteEtapa() throws Exception {
        // Each row gives a role, a stage, a delivery type and the expected next stage, where null
        // means that role gets no button.
        String[][] casos = {
            // rol, etapa, tipo_entrega, siguiente (null: no button)
            {"dueno", "nuevo", "domicilio", "preparando"}, {"dueno", "preparando", "recoger", "listo"},
            {"dueno", "listo", "domicilio", "despachado"}, {"dueno", "listo", "recoger", "entregado"},
            {"dueno", "despachado", "domicilio", "entregado"},
            {"cocina", "nuevo", "recoger", "listo"}, {"cocina", "preparando", "domicilio", "listo"},
            {"cocina", "listo", "domicilio", null},
            {"domiciliario", "listo", "domicilio", null}, {"domiciliario", "despachado", "domicilio", "entregado"},
        };
        for (String[] c : casos) {
            Pedido p = Pedido.lista(new JSONArray().put(new JSONObject().put("id", 1)
                    .put("etapa", c[1]).put("tipo_entrega", c[2])), 0).get(0);
            String s = MainActivity.siguienteEtapa(c[0], p);
            // The role and stage go in the message, so a failure names the row that broke.
            if (c[3] == null) assertNull(c[0] + " " + c[1], s);
            else assertEquals(c[0] + " " + c[1], c[3], s);
        }
    }
}
