/*
 * Tests the owner's new-order screen against the local test server: building a cart from the menu,
 * looking up a customer by phone, repeating a last order, reacting to price changes, dictated
 * orders and discarding. Every test starts from antes, which activates the owner, opens the screen
 * from the board and leaves the draft empty. The helpers find views by exact text, by hint or by
 * predicate, and drive AlertDialogs through Robolectric shadows. Each wait goes through
 * Entorno.esperar, so the server's replies are handled on the main looper before a check runs.
 */
package co.rendaria.food;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static co.rendaria.food.Entorno.con;
import static co.rendaria.food.Entorno.esperar;
import static co.rendaria.food.Entorno.primero;
import static co.rendaria.food.Entorno.textos;
import static co.rendaria.food.Frases.pesos;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.view.*;
import android.widget.*;

import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** Job 13: the owner's new order, from the board's «＋» against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NuevoPedidoTest {

    private static final String DIRECCION = "Dirección (calle, número, casa)";
    /**
     * Kept so the rotation test can push a configuration change and then fetch the recreated
     * activity.
     */
    private ActivityController<NuevoPedido> control;
    private NuevoPedido np;

    /** Opens «＋» on a fresh owner's board and discards what an earlier test left in the static draft. */
    @Before public void antes() throws Exception {
        Entorno.celularNuevo();
        Activity tablero = Entorno.abrirApp().get();
        Entorno.activar(tablero, Entorno.CODIGO_DUENO);
        toca(tablero, "＋");
        // Under Robolectric the board's tap only records the intent, so the screen is built from
        // that recorded intent.
        control = Robolectric.buildActivity(NuevoPedido.class, shadowOf(tablero).getNextStartedActivity()).setup();
        np = control.get();
        // The menu comes from the server; the tests below need it loaded.
        esperar(() -> !textos(np).contains("Cargando el menú…"));
        // An open product sheet hides both the cart's continue button and the data step, and back
        // closes it so the discard button can be reached.
        if (!hay("Continuar  →") && !hay("Datos del pedido")) np.onBackPressed();   // una hoja abierta
        // Discard is only reachable from the data step, and continuing with an empty cart is
        // refused with a toast, so an empty draft first gets one water.
        if (hay("Toca + para agregar")) agregarAgua();
        if (hay("Continuar  →")) toca(np, "Continuar  →");
        toca(np, "Descartar este pedido");
        // Confirming the discard leaves every test with an empty draft.
        boton(dialogo("¿Descartar este pedido?"), BUTTON_POSITIVE);
    }

    @Test public void delMenuAlPedidoConMitadYMitadBordeZonaYPago() throws Exception {
        // con throws if any of these category chips is missing.
        for (String chip : new String[]{"Top", "Pizzas", "Entradas", "Pastas", "Bebidas"}) con(np, chip);
        buscar("agua");
        assertEquals(2, java.util.Collections.frequency(textos(np), "Bebidas"));   // chip y sección
        // With "agua" typed, other drinks are filtered out.
        assertFalse(hay("Limonada Natural  ▾"));
        mas("Agua en Botella");
        // One water: 1 product at 3.500.
        assertTrue(hay("1 producto · " + pesos(3500)));
        // An empty search brings the whole menu back for the pizza steps.
        buscar("");

        toca(np, "Pizzas");
        // The "Grandes" filter hides the medium sizes.
        toca(np, "Grandes");
        assertFalse(hay("Hawaiana Mediana  ▾"));
        mas("Hawaiana Grande");
        toca(np, "Mitad y mitad");
        ((View) con(np, "○ Mexicana").getParent().getParent()).performClick();   // la fila del sabor
        toca(np, "de queso +" + pesos(7000));
        // Raises the quantity to 2 before adding.
        toca(np, "+");
        // Hawaiana 42.000 + recargo de mitad de la Mexicana 3.000 + borde 7.000, por 2.
        toca(np, "Agregar 2 al pedido · " + pesos(104000));
        // 3.500 + 104.000 = 107.500, and each pizza counts as a product, so 1 + 2 = 3.
        assertTrue(hay("3 productos · " + pesos(107500)));

        toca(np, "Continuar  →");
        campo("Celular").setText("3101000001");
        // Typing a phone starts a lookup on the server; a number it has never seen gives "Cliente
        // nuevo.".
        esperar(() -> hay("Cliente nuevo."));
        campo(DIRECCION).setText("Calle 8 # 3-21");
        toca(np, "Elegir zona de domicilio");
        AlertDialog zonas = dialogo("Zona de domicilio");
        // Item 1 is La Floresta with its 5.000 delivery fee.
        assertEquals("La Floresta · " + pesos(5000), shadowOf(zonas).getItems()[1].toString());
        shadowOf(zonas).clickOnItem(1);
        toca(np, "Llamada");
        toca(np, "Transferencia");
        toca(np, "Ver el total y confirmar");

        AlertDialog total = dialogo("Dile el total al cliente");
        String resumen = shadowOf(total).getMessage().toString();
        // The total adds the delivery fee to the products: 107.500 + 5.000 = 112.500.
        assertTrue(resumen, resumen.startsWith(
                "• 1 Agua en Botella  " + pesos(3500) + "\n"
                + "• 2 Hawaiana Grande (mitad Hawaiana y mitad Mexicana · Borde de queso)  " + pesos(104000) + "\n\n"
                + "Productos: " + pesos(107500) + "\n"
                + "Domicilio: " + pesos(5000) + "\n"
                + "TOTAL: " + pesos(112500) + "\n\n"
                + "Llamada · paga con Transferencia\nEntrega: Calle 8 # 3-21, La Floresta"));

        boton(total, BUTTON_POSITIVE);
        esperar(() -> titulo(ShadowAlertDialog.getLatestAlertDialog()).matches("Pedido #[0-9]+ creado"));
        String numero = titulo(ShadowAlertDialog.getLatestAlertDialog()).replaceAll("[^0-9]", "");
        // The created number from the dialog title is the server's order id, and the server holds
        // it in the "nuevo" stage.
        assertEquals("nuevo", Entorno.SERVIDOR.etapaDe(Integer.parseInt(numero)));
        // The draft is already empty while the created dialog is still open.
        assertTrue(hay("Toca + para agregar"));
        boton(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_POSITIVE);
        assertTrue(np.isFinishing());
    }

    @Test public void siLaPantallaGiraMientrasSeEnviaElPedidoIgualSeConfirmaYSeVaciaElBorrador() throws Exception {
        agregarAgua();
        toca(np, "Continuar  →");
        toca(np, "Recoger");
        toca(np, "En el local");
        toca(np, "Ver el total y confirmar");
        // Clicked without idling the looper, so the send is still in flight when the screen
        // rotates.
        dialogo("Dile el total al cliente").getButton(BUTTON_POSITIVE).performClick();
        Configuration girada = new Configuration(np.getResources().getConfiguration());
        girada.orientation = Configuration.ORIENTATION_LANDSCAPE;
        control.configurationChange(girada);
        // The old instance is destroyed by the change, so the recreated one is taken.
        np = control.get();
        esperar(() -> titulo(ShadowAlertDialog.getLatestAlertDialog()).matches("Pedido #[0-9]+ creado"));
        // The reply reaches the recreated screen, which shows the created dialog and an empty
        // draft.
        assertTrue(hay("Toca + para agregar"));
    }

    @Test public void unClienteConocidoLlenaSusDatosYRepiteSuUltimoPedido() throws Exception {
        // Gives the server a past order for 573102000002, so that customer is known.
        Entorno.SERVIDOR.pedidoDeWhatsApp(new JSONObject("{nombre_cliente: 'Marta Ríos', telefono: '573102000002',"
                + " tipo_entrega: domicilio, direccion: 'Carrera 4 # 8-10', barrio: Centro, forma_pago: Efectivo, productos: ["
                + "{nombre: Alitas, cantidad: 2, personalizacion: BBQ}, {nombre: 'Gaseosa Personal', cantidad: 1, personalizacion: Sprite}]}"));
        agregarAgua();
        toca(np, "Continuar  →");
        // Typed with spaces and without the 57 prefix, yet it matches the stored number.
        campo("Celular").setText("310 200 0002");
        esperar(() -> hay("✔ Cliente conocido: Marta Ríos. Revisa la dirección."));
        assertEquals("Marta Ríos", valor("Nombre (opcional)"));
        assertEquals("Carrera 4 # 8-10", valor(DIRECCION));

        toca(np, "↻  Repetir su último pedido");
        assertEquals("Agregué su último pedido. Revísalo.", ShadowToast.getTextOfLatestToast());
        // 1 water + 2 Alitas + 1 Gaseosa = 4 products.
        assertTrue(hay("4 productos  ▴"));
        con(np, "2 · Alitas\nBBQ");
        con(np, "1 · Gaseosa Personal\nSprite");
        // The repeat button goes away once used.
        assertFalse(hay("↻  Repetir su último pedido"));
    }

    @Test public void siSeCorrigeElCelularMientrasSeBuscaSeBuscaElNumeroNuevo() throws Exception {
        Entorno.SERVIDOR.pedidoDeWhatsApp(new JSONObject("{nombre_cliente: 'Nora Gil', telefono: '573103000003',"
                + " tipo_entrega: recoger, forma_pago: Efectivo, productos: [{nombre: 'Agua en Botella', cantidad: 1}]}"));
        agregarAgua();
        toca(np, "Continuar  →");
        campo("Celular").setText("3103000003");
        // The reply for the first number must not fill the fields now that the number has changed.
        campo("Celular").setText("3103000004");   // before the first reply
        esperar(() -> hay("Cliente nuevo."));
        // The known customer's name is absent, so only the second lookup was applied.
        assertEquals("", valor("Nombre (opcional)"));
        assertFalse(hay("↻  Repetir su último pedido"));
    }

    @Test public void siElMenuCambioDePrecioAvisaYElBorradorTomaElNuevo() throws Exception {
        agregarAgua();
        toca(np, "Continuar  →");
        toca(np, "Recoger");
        toca(np, "En el local");
        // Changed after the data step, so only the confirmation can notice it.
        Entorno.SERVIDOR.cambiarPrecio("Agua en Botella", 4100);
        try {
            toca(np, "Ver el total y confirmar");
            AlertDialog aviso = dialogo("El menú cambió");
            assertTrue(shadowOf(aviso).getMessage().toString().startsWith("El menú cambió y ya actualicé los precios."));
            assertTrue(hay(pesos(4100)));
            boton(aviso, BUTTON_POSITIVE);

            toca(np, "Ver el total y confirmar");
            String total = shadowOf(dialogo("Dile el total al cliente")).getMessage().toString();
            // A pickup order has no delivery line, so the total equals the products at the new
            // price.
            assertTrue(total, total.startsWith("• 1 Agua en Botella  " + pesos(4100) + "\n\nProductos: "
                    + pesos(4100) + "\nTOTAL: " + pesos(4100) + "\n\nEn el local · paga con Efectivo\nRecoge en el local"));
        } finally {
            // SERVIDOR is static and shared by all tests, so the original price is restored even
            // when an assertion fails.
            Entorno.SERVIDOR.cambiarPrecio("Agua en Botella", 3500);
        }
    }

    @Test public void elTextoDictadoArmaElPedidoYLaPreguntaDelBotSeResponde() throws Exception {
        dictar("dos Palitos de Ajo, una gaseosa personal coca-cola y otra gaseosa personal para domicilio,"
                + " dirección Calle 5 # 10-20, celular 3001234567");
        esperar(() -> hay("Datos del pedido"));
        // 2 Palitos de Ajo + 1 Coca-Cola + 1 other soda = 4.
        assertTrue(hay("4 productos  ▾"));
        assertTrue(hay("Revisa el pedido"));
        assertEquals("3001234567", valor("Celular"));
        assertEquals("Calle 5 # 10-20", valor(DIRECCION));
        ((View) con(np, "4 productos  ▾").getParent()).performClick();
        con(np, "1 · Gaseosa Personal\nCoca-Cola");
        // The second soda was dictated without a flavour, so its row has no second line.
        con(np, "1 · Gaseosa Personal");
        ((View) con(np, "4 productos  ▴").getParent()).performClick();

        np.onBackPressed();
        // The dictation dialog is kept so the wait can tell the bot's question apart from it.
        AlertDialog primera = dictar("una Lasaña de Carne");
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != primera);
        AlertDialog pregunta = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(busca(pregunta.getWindow().getDecorView(), v -> v instanceof TextView
                && "¿Es para domicilio o para recoger?".equals(((TextView) v).getText().toString())) != null);
        assertEquals("Responder", pregunta.getButton(BUTTON_POSITIVE).getText().toString());
        // While the question is open, the order has not moved on to the data step.
        assertFalse(hay("Datos del pedido"));
        rellenar("Pedido por voz o texto", "domicilio");
        esperar(() -> hay("Datos del pedido"));
        // The 4 earlier products + 1 Lasaña = 5, so the first dictation was kept.
        assertTrue(hay("5 productos  ▾"));
        // The soda without a flavour is refused by the server.
        toca(np, "Llamada");
        toca(np, "Ver el total y confirmar");
        // The wait compares against the text Llamada.motivo builds for a missing option on that
        // product.
        esperar(() -> Llamada.motivo("falta_opcion", "Gaseosa Personal").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void descartarPideConfirmacionYVaciaElBorrador() throws Exception {
        agregarAgua();
        toca(np, "Continuar  →");
        campo("Nombre (opcional)").setText("Luz");
        toca(np, "Descartar este pedido");
        // The negative button keeps the cart and the data already typed.
        boton(dialogo("¿Descartar este pedido?"), BUTTON_NEGATIVE);
        assertTrue(hay("1 producto  ▾"));

        toca(np, "Descartar este pedido");
        boton(dialogo("¿Descartar este pedido?"), BUTTON_POSITIVE);
        assertTrue(hay("Nuevo pedido"));
        assertTrue(hay("Toca + para agregar"));
        toca(np, "Continuar  →");
        // After the discard the cart is empty, so continuing is refused.
        assertEquals("Agrega al menos un producto.", ShadowToast.getTextOfLatestToast());
        agregarAgua();
        toca(np, "Continuar  →");
        // The discard also cleared the typed name, not just the products.
        assertEquals("", valor("Nombre (opcional)"));
    }

    /* ---------- ayudas ---------- */

    private boolean hay(String texto) { return textos(np).contains(texto); }

    /**
     * The search narrows the list so the water row is on screen, then is cleared.
     */
    private void agregarAgua() { buscar("agua"); mas("Agua en Botella"); buscar(""); }

    /**
     * The search box is the first EditText in the view tree.
     */
    private void buscar(String texto) { primero(np.getWindow().getDecorView(), EditText.class).setText(texto); }

    /** The «+» at the end of the product's row. */
    private void mas(String producto) {
        // The label's grandparent is the product row; its last child is the plus button.
        ViewGroup fila = (ViewGroup) con(np, producto + "  ▾").getParent().getParent();
        fila.getChildAt(fila.getChildCount() - 1).performClick();
    }

    private EditText campo(String pista) {
        // String.valueOf turns a missing hint into "null", so fields without a hint never match.
        return (EditText) busca(np.getWindow().getDecorView(),
                v -> v instanceof EditText && pista.equals(String.valueOf(((EditText) v).getHint())));
    }

    private String valor(String pista) { return campo(pista).getText().toString(); }

    private AlertDialog dictar(String texto) throws InterruptedException {
        toca(np, "🎤");
        return rellenar("Pedido por voz o texto", texto);
    }

    /**
     * Fails through esperar if no dialog with exactly that title appears in time.
     */
    static AlertDialog dialogo(String titulo) throws InterruptedException {
        esperar(() -> titulo.equals(titulo(ShadowAlertDialog.getLatestAlertDialog())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String titulo(AlertDialog d) {
        // Gives "" when there is no dialog or no title, so callers can call equals and matches
        // without null checks.
        return d == null || shadowOf(d).getTitle() == null ? "" : shadowOf(d).getTitle().toString();
    }

    static void boton(AlertDialog d, int cual) {
        d.getButton(cual).performClick();
        // Runs the work the click posted to the main thread before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    static void toca(Activity a, String texto) { con(a, texto).performClick(); }

    /** Types into the dialog with that title and taps its positive button. */
    static AlertDialog rellenar(String titulo, String texto) throws InterruptedException {
        AlertDialog d = dialogo(titulo);
        primero(d.getWindow().getDecorView(), EditText.class).setText(texto);
        boton(d, BUTTON_POSITIVE);
        return d;
    }

    /**
     * Depth-first, parent before children; returns the first match or null.
     */
    static View busca(View v, Predicate<View> cond) {
        if (cond.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = busca(((ViewGroup) v).getChildAt(i), cond);
            if (r != null) return r;
        }
        return null;
    }
}
