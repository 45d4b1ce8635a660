package co.rendaria.food;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import co.rendaria.servidor.Servidor;

/** What the tests share: the server stand-in on localhost (Enlace.BASE points at it) and screen helpers. */
final class Entorno {

    static final String CODIGO_DUENO = "246810";
    static final Servidor SERVIDOR = new Servidor(0, Paths.get("stubs/menu.json"), CODIGO_DUENO);

    static {
        SERVIDOR.iniciar();
        System.setProperty("enlace.base", SERVIDOR.base());
    }

    private Entorno() {}

    /** A fresh phone: Robolectric clears the preferences per test, this clears the memory copy. */
    static void celularNuevo() {
        Central.olvidarTodo(RuntimeEnvironment.getApplication());
    }

    /** Runs the UI until cond holds, letting Enlace's thread talk to the server (at most 10 s). */
    static void esperar(java.util.function.BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (cond.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("no llegó a tiempo");
    }

    /** The launcher activity, started through the manifest's launcher intent. */
    static ActivityController<? extends Activity> abrirApp() throws Exception {
        Intent lanzar = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(lanzar.getComponent().getClassName());
        return Robolectric.buildActivity(clase, lanzar).setup();
    }

    /** Every text on the screen, in order. */
    static List<String> textos(Activity a) {
        List<String> out = new ArrayList<>();
        juntar(a.getWindow().getDecorView(), out);
        return out;
    }

    static String pantalla(Activity a) { return String.join("\n", textos(a)); }

    private static void juntar(View v, List<String> out) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) juntar(((ViewGroup) v).getChildAt(i), out);
    }

    /** A POST to the stand-in as the app makes it (pairs of field and value); its JSON reply. */
    static JSONObject post(String ruta, String... kv) throws Exception {
        JSONObject cuerpo = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) cuerpo.put(kv[i], kv[i + 1]);
        HttpURLConnection c = (HttpURLConnection) new URL(SERVIDOR.base() + ruta).openConnection();
        c.setDoOutput(true);   // POST
        try (OutputStream os = c.getOutputStream()) { os.write(cuerpo.toString().getBytes(StandardCharsets.UTF_8)); }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The first view of that class on the screen, or null. */
    static <T extends View> T primero(View v, Class<T> clase) {
        if (clase.isInstance(v)) return clase.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T r = primero(((ViewGroup) v).getChildAt(i), clase);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * Activates this phone with a code through the activation screen, as a person would, and waits
     * for the refusal or for the screen repainted with the first list.
     */
    static void activar(Activity a, String codigo) throws InterruptedException {
        // Registered after the screen's own listener, so it hears the change once the screen has
        // repainted with it.
        boolean[] pintada = {false};
        Central.Oyente lista = () -> pintada[0] |= Central.listaMs(a) > 0;
        Central.oyente(lista, true);
        try {
            primero(a.getWindow().getDecorView(), android.widget.EditText.class).setText(codigo);
            con(a, "Activar").performClick();
            esperar(() -> pintada[0] || !Ajustes.activado(a) && !textos(a).contains("Activando…"));
        } finally {
            Central.oyente(lista, false);
        }
    }

    /** The first view whose text is exactly t. */
    static TextView con(Activity a, String t) {
        TextView v = buscar(a.getWindow().getDecorView(), t);
        if (v == null) throw new AssertionError("no está «" + t + "» en:\n" + pantalla(a));
        return v;
    }

    static TextView buscar(View v, String t) {
        if (v instanceof TextView && t.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView r = buscar(((ViewGroup) v).getChildAt(i), t);
            if (r != null) return r;
        }
        return null;
    }
}
