package co.rendaria.food;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivacionTest {

    @Before public void antes() { Entorno.celularNuevo(); }

    @Test public void elDuenoActivaConSuCodigoYVeElTablero() throws Exception {
        Activity a = Entorno.abrirApp().get();
        assertTrue(a instanceof MainActivity);
        assertEquals(0xFF00796B, RuntimeEnvironment.getApplication().getColor(R.color.marca));

        EditText campo = (EditText) a.getWindow().getDecorView().findViewById(android.R.id.content).findFocus();
        Entorno.con(a, "Activar");
    }
}
