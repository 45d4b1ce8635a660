/*
 * Runs activation end to end from the launcher screen against the local test server. A wrong code
 * leaves the phone unactivated and shows the refusal reason. The owner's code then activates it
 * with the owner role and shows the restaurant's board.
 */
package co.rendaria.food;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivacionTest {

    @Before public void antes() { Entorno.celularNuevo(); }

    @Test public void unCodigoEquivocadoDiceSuMotivoYElDelDuenoAbreElTablero() throws Exception {
        Activity a = Entorno.abrirApp().get();
        assertTrue(a instanceof MainActivity);
        assertEquals(0xFF00796B, a.getColor(R.color.marca));

        // The server refuses this code, so activar returns once the phone is still unactivated and
        // "Activando…" is gone.
        Entorno.activar(a, "000000");
        assertFalse(Ajustes.activado(a));
        Entorno.con(a, Etapas.motivo("codigo_invalido"));

        Entorno.activar(a, Entorno.CODIGO_DUENO);
        Entorno.esperar(() -> Entorno.textos(a).contains(Entorno.SERVIDOR.restaurante()));
        assertEquals("dueno", Ajustes.rol(a));
        Entorno.con(a, "＋");
    }
}
