// Stand-in for the Android host: starts the server stand-in on localhost, points Enlace.BASE at it
// and opens the app under Robolectric through the manifest's launcher intent, then prints what the
// screen shows and saves a PNG of it. Not a test; the README's start command runs it.
package co.rendaria.anfitrion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import co.rendaria.servidor.Servidor;

public final class Abrir {

    /** args: the menu file and where to save the picture of the screen. */
    public static void main(String[] args) throws Exception {
        Servidor servidor = new Servidor(0, Paths.get(args[0]), null);
        servidor.iniciar();
        System.setProperty("enlace.base", servidor.base());
        // System properties reach Robolectric's sandbox, which loads its own copy of these classes.
        System.setProperty("abrir.png", args.length > 1 ? args[1] : "pantalla.png");
        System.out.println("Servidor de prueba: " + servidor.base());
        System.out.println("Código del dueño: " + servidor.codigoDueno());
        Result r = new JUnitCore().run(Pantalla.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        servidor.parar();
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static final class Pantalla {
        @Test public void abrir() throws Exception {
            Intent lanzar = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> clase = (Class<? extends Activity>)
                    Class.forName(lanzar.getComponent().getClassName());
            Activity a = Robolectric.buildActivity(clase, lanzar).setup().get();
            // The app talks to the server on its own thread; give it a moment, then run the UI.
            for (int i = 0; i < 20; i++) { Thread.sleep(100); ShadowLooper.idleMainLooper(); }
            View raiz = a.getWindow().getDecorView();
            System.out.println("--- " + clase.getSimpleName() + " ---");
            imprimir(raiz);
            Bitmap b = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
            raiz.draw(new Canvas(b));
            String png = System.getProperty("abrir.png");
            try (FileOutputStream out = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("--- imagen: " + png);
        }

        private static void imprimir(View v) {
            if (v.getVisibility() != View.VISIBLE) return;
            if (v instanceof EditText) {
                EditText e = (EditText) v;
                System.out.println("[" + (e.getText().length() > 0 ? e.getText() : e.getHint()) + "]");
            } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                System.out.println(((TextView) v).getText());
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) imprimir(g.getChildAt(i));
            }
        }
    }
}
