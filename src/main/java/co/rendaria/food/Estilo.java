package co.rendaria.food;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Las piezas con que se arman las pantallas en código: barra, tarjetas, filas,
 * botones y textos, todas con los mismos colores y medidas.
 */
public final class Estilo {

    private static final int BLANCO = 0xFFFFFFFF;
    private static final int TEXTO = 0xFF21282B;
    private static final int GRIS = 0xFF778388;

    private Estilo() {
    }

    /** Antes de setContentView: colores de las barras del sistema y la pantalla encendida. */
    public static void prepararVentana(Activity a) {
        Window w = a.getWindow();
        w.setStatusBarColor(marca(a));
        w.setNavigationBarColor(0xFFF2F5F6);
        // Re-evaluated on every screen, so a change in Ajustes applies to the next screen opened.
        if (Ajustes.pantallaEncendida(a)) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** La barra de arriba: ícono opcional a cada lado y el título en medio. */
    public static LinearLayout barra(Context ctx, View izquierda, String titulo, View derecha) {
        LinearLayout b = new LinearLayout(ctx);
        b.setOrientation(LinearLayout.HORIZONTAL);
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.setBackgroundColor(marca(ctx));
        b.setMinimumHeight(dp(ctx, 56));
        b.setPadding(dp(ctx, izquierda == null ? 16 : 4), 0, dp(ctx, 4), 0);
        if (izquierda != null) b.addView(izquierda);
        TextView t = texto(ctx, titulo, 19, BLANCO, true);
        t.setSingleLine(true);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        b.addView(t, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        if (derecha != null) b.addView(derecha);
        return b;
    }

    /** Un ícono de texto que se toca ("←", "🎤"). */
    public static TextView iconoBarra(Context ctx, String texto, View.OnClickListener alTocar) {
        TextView t = texto(ctx, texto, 22, BLANCO, true);
        t.setGravity(Gravity.CENTER);
        t.setMinWidth(dp(ctx, 48));
        t.setMinHeight(dp(ctx, 48));
        t.setPadding(dp(ctx, 10), 0, dp(ctx, 10), 0);
        t.setOnClickListener(alTocar);
        return t;
    }

    /** Todo el ancho, alto según el contenido. */
    public static LinearLayout.LayoutParams ancho() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    public static int dp(Context ctx, float v) {
        return Math.round(v * ctx.getResources().getDisplayMetrics().density);
    }

    public static TextView texto(Context ctx, String texto, float sp, int color, boolean negrita) {
        TextView t = new TextView(ctx);
        t.setText(texto);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (negrita) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    public static Button boton(Context ctx, String texto, int fondo, int letra, View.OnClickListener alTocar) {
        Button b = new Button(ctx);
        b.setText(texto);
        b.setAllCaps(false);
        b.setTextSize(15);
        b.setTextColor(letra);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setBackground(forma(ctx, fondo, 10, 0, 0));
        b.setPadding(dp(ctx, 14), dp(ctx, 8), dp(ctx, 14), dp(ctx, 8));
        b.setOnClickListener(alTocar);
        return b;
    }

    /** Una etiqueta pequeña y redonda (la cuenta de un producto, por ejemplo). */
    public static TextView chip(Context ctx, String texto, int fondo, int letra) {
        TextView t = texto(ctx, texto, 12, letra, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(forma(ctx, fondo, 12, 0, 0));
        t.setPadding(dp(ctx, 8), dp(ctx, 2), dp(ctx, 8), dp(ctx, 2));
        return t;
    }

    /** Un fondo redondeado; sin borde cuando bordeDp es 0. */
    public static Drawable forma(Context ctx, int color, float radioDp, int colorBorde, float bordeDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(ctx, radioDp));
        if (bordeDp > 0) g.setStroke(dp(ctx, bordeDp), colorBorde);
        return g;
    }

    public static int marca(Context ctx) {
        return ctx.getColor(R.color.marca);
    }

    /** Una tarjeta blanca en columna. */
    public static LinearLayout tarjeta(Context ctx) {
        LinearLayout t = new LinearLayout(ctx);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setBackground(forma(ctx, BLANCO, 14, 0xFFE6EBED, 1));
        t.setPadding(dp(ctx, 14), dp(ctx, 8), dp(ctx, 14), dp(ctx, 8));
        return t;
    }

    /** El título de una sección, encima de su tarjeta. */
    public static TextView seccion(Context ctx, String titulo) {
        TextView t = texto(ctx, titulo, 14, GRIS, true);
        t.setPadding(dp(ctx, 4), dp(ctx, 18), 0, dp(ctx, 6));
        return t;
    }

    /** Un recuadro de advertencia. */
    public static TextView aviso(Context ctx, String texto) {
        TextView t = texto(ctx, texto, 14, 0xFF8A6100, false);
        t.setBackground(forma(ctx, 0xFFFFF7E0, 10, 0xFFF2D98A, 1));
        t.setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10));
        return t;
    }

    /**
     * Una fila: a la izquierda una columna con el título y el subtítulo (en ese orden, sus dos
     * primeros hijos) y a la derecha la vista dada, si hay.
     */
    public static LinearLayout fila(Context ctx, String titulo, String subtitulo, View derecha) {
        LinearLayout f = new LinearLayout(ctx);
        f.setOrientation(LinearLayout.HORIZONTAL);
        f.setGravity(Gravity.CENTER_VERTICAL);
        f.setPadding(0, dp(ctx, 8), 0, dp(ctx, 8));
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(texto(ctx, titulo, 16, TEXTO, true));
        col.addView(texto(ctx, subtitulo, 13, GRIS, false));
        f.addView(col, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        if (derecha != null) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.leftMargin = dp(ctx, 10);
            f.addView(derecha, p);
        }
        return f;
    }

    /**
     * Deja el scroll en y (o en la vista, si se da una) justo antes de dibujarse, para que no se
     * vea el salto desde arriba.
     */
    public static void scrollSinParpadeo(final ScrollView scroll, final View vista, final int y) {
        scroll.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                scroll.getViewTreeObserver().removeOnPreDrawListener(this);
                scroll.scrollTo(0, vista != null ? arriba(scroll, vista) : y);
                return true;
            }
        });
    }

    /** Dónde empieza la vista dentro del contenido del scroll, aunque esté anidada. */
    static int arriba(ScrollView scroll, View vista) {
        int y = 0;
        for (View v = vista; v != null && v != scroll; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            y += v.getTop();
        }
        return y;
    }
}
