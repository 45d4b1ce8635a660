package co.rendaria.food;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * La voz que anuncia los pedidos: un solo motor de texto a voz para toda la app,
 * en español de Colombia o con la voz elegida en Ajustes.
 */
public final class Voz {

    private static final int SIN_INICIAR = 0, INICIANDO = 1, LISTA = 2, FALLO = 3;
    private static final String[] ESTADOS = {"sin iniciar", "iniciando", "lista", "falló"};
    private static final Locale ES_CO = new Locale("es", "CO");

    // All state is guarded by Voz.class, and no engine call is made while holding that lock: the
    // platform calls onInit holding its own lock, so taking both in opposite orders could deadlock.
    private static Context app;
    private static TextToSpeech tts;
    private static int estado = SIN_INICIAR;
    /** Bumped on every new engine, so callbacks from a replaced engine are ignored. */
    private static int generacion = 0;
    /** Sentences waiting for the engine, as {frase, clave}. */
    private static final List<String[]> pendientes = new ArrayList<>();
    /** Per utterance id, the reference time of the latest one queued with that id. */
    private static final Map<String, Long> refs = new HashMap<>();

    private Voz() {}

    /** Prepara el motor si todavía no está. Se puede llamar de sobra. */
    public static void iniciar(Context ctx) {
        if (ctx == null) return;
        Context nueva = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        TextToSpeech viejo = null;
        int gen = -1;
        synchronized (Voz.class) {
            // A different application object means the engine belongs to an earlier one (this
            // happens between tests), so it is replaced along with what it had queued.
            boolean otraApp = app != null && app != nueva;
            app = nueva;
            if (estado == SIN_INICIAR || estado == FALLO || otraApp) {
                viejo = tts; tts = null;
                estado = INICIANDO; gen = ++generacion;
                if (otraApp) { pendientes.clear(); refs.clear(); }
            }
        }
        if (gen >= 0) crear(nueva, viejo, gen);
        listo();
    }

    /** Lo mismo que {@link #iniciar}: deja el motor listo antes del primer pedido. */
    public static void calentar(Context ctx) { iniciar(ctx); }

    /** Dice la frase después de lo que ya esté en cola; si el motor no está listo, la guarda. */
    public static void anunciar(Context ctx, String frase, String clave, long refMs) {
        if (ctx == null || frase == null || frase.isEmpty()) return;
        try {
            iniciar(ctx);
            TextToSpeech t; Context c;
            synchronized (Voz.class) {
                refs.put(clave, refMs);
                t = estado == LISTA ? tts : null;
                c = app;
                if (t == null) pendientes.add(new String[] {frase, clave});
            }
            if (t != null) decir(t, c, frase, clave, TextToSpeech.QUEUE_ADD);
        } catch (Exception e) { Diario.falla(ctx, "voz (anunciar)", e); }
    }

    /** Corta lo que está diciendo y descarta lo que esperaba turno. */
    public static void callar() {
        TextToSpeech t;
        synchronized (Voz.class) { pendientes.clear(); refs.clear(); t = tts; }
        if (t != null) try { t.stop(); } catch (Exception e) { anotarFalla("voz (callar)", e); }
    }

    /** ¿Está hablando ahora? Sin motor, no. */
    public static boolean hablando() {
        TextToSpeech t = motor();
        try { return t != null && t.isSpeaking(); } catch (Exception e) { return false; }
    }

    /** Las voces en español instaladas, siempre en el mismo orden. Vacía si el motor no está listo. */
    public static List<Voice> vocesEnEspanol() {
        List<Voice> out = new ArrayList<>();
        TextToSpeech t = listo();
        if (t == null) return out;
        try {
            Set<Voice> todas = t.getVoices();
            if (todas != null) for (Voice v : todas) if (v != null && enEspanol(v.getLocale())) out.add(v);
            Collections.sort(out, ORDEN);
        } catch (Exception e) { anotarFalla("voz (voces)", e); out.clear(); }
        return out;
    }

    public static boolean hayEspanol() { return !vocesEnEspanol().isEmpty(); }

    /** "Voz 3 · Colombia"; sin región, solo "Voz 3". */
    public static String nombreAmigable(Voice v, int n) {
        String region = "";
        try {
            Locale l = v.getLocale();
            if (l != null && !l.getCountry().isEmpty()) region = l.getDisplayCountry(ES_CO);
        } catch (Exception ignored) {}
        return region == null || region.isEmpty() ? "Voz " + n : "Voz " + n + " · " + region;
    }

    /** "necesita internet" o "sin internet", y "alta calidad" si lo es. */
    public static String detalle(Voice v) {
        try {
            String s = v.isNetworkConnectionRequired() ? "necesita internet" : "sin internet";
            return v.getQuality() >= Voice.QUALITY_HIGH ? s + ", alta calidad" : s;
        } catch (Exception e) { return ""; }
    }

    /** Nombre de la voz guardada ("" si ninguna o si todavía no se conoce la app). */
    public static String nombreElegida() {
        Context c = app();
        try { return c == null ? "" : Ajustes.vozNombre(c); } catch (Exception e) { return ""; }
    }

    /** Guarda la voz elegida y la pone en el motor. */
    public static void usar(Context ctx, Voice v) {
        if (ctx == null || v == null) return;
        try {
            // Saved first: an engine that is not ready yet picks the voice up once it is.
            Ajustes.vozNombre(ctx, v.getName());
            iniciar(ctx);
            TextToSpeech t = listo();
            if (t != null) t.setVoice(v);
        } catch (Exception e) { Diario.falla(ctx, "voz (usar)", e); }
    }

    /** Dice ya mismo la frase de ejemplo con esa voz, cortando lo que estuviera diciendo. */
    public static void probar(Context ctx, Voice v) {
        if (ctx == null) return;
        try {
            iniciar(ctx);
            TextToSpeech t = listo();
            long ahora = System.currentTimeMillis();
            // Not ready: it waits like any announcement, and the saved voice applies once ready.
            if (t == null) { anunciar(ctx, Frases.ejemplo(), "prueba", ahora); return; }
            if (v != null) t.setVoice(v);
            // QUEUE_FLUSH drops whatever was queued, so their reference times go too.
            synchronized (Voz.class) { refs.clear(); refs.put("prueba", ahora); }
            decir(t, ctx.getApplicationContext(), Frases.ejemplo(), "prueba", TextToSpeech.QUEUE_FLUSH);
        } catch (Exception e) { Diario.falla(ctx, "voz (probar)", e); }
    }

    /** Una línea: estado, motor del celular y voz en uso. Nunca falla. */
    public static String diagnostico() {
        try {
            TextToSpeech t; int e;
            synchronized (Voz.class) { t = tts; e = estado; }
            String motor = "?", voz = "?";
            if (t != null) {
                try { String m = t.getDefaultEngine(); if (m != null && !m.isEmpty()) motor = m; } catch (Exception ignored) {}
                try { Voice v = e == LISTA ? t.getVoice() : null; if (v != null) voz = v.getName(); } catch (Exception ignored) {}
            }
            return ESTADOS[e] + " · motor " + motor + " · voz " + voz;
        } catch (Throwable ignored) { return "sin datos"; }
    }

    // ---- Motor ---------------------------------------------------------------

    private static void crear(Context c, TextToSpeech viejo, int gen) {
        apagar(viejo);
        TextToSpeech t = null;
        try {
            // onInit may even run inside the constructor, before tts is set; listo() covers that.
            t = new TextToSpeech(c, status -> alInicio(gen, status));
            t.setOnUtteranceProgressListener(AVANCE);
        } catch (Exception e) { Diario.falla(c, "voz (crear motor)", e); }
        boolean sobra;
        synchronized (Voz.class) {
            sobra = gen != generacion;   // a newer start replaced this one meanwhile
            if (!sobra && t != null) tts = t;
            else if (!sobra) estado = FALLO;
        }
        if (sobra) apagar(t);
    }

    private static void alInicio(int gen, int status) {
        if (status == TextToSpeech.SUCCESS) { alistar(gen); return; }
        Context c;
        synchronized (Voz.class) {
            if (gen != generacion) return;
            estado = FALLO; c = app;
        }
        if (c != null) Diario.anotar(c, "La voz no arrancó (código " + status + ")");
    }

    /**
     * The engine if it is ready, else null. One whose onInit has not come counts as ready once it
     * answers getVoices: a real engine answers null until it is connected.
     */
    private static TextToSpeech listo() {
        TextToSpeech t; int gen;
        synchronized (Voz.class) {
            if (estado != INICIANDO || tts == null) return estado == LISTA ? tts : null;
            t = tts; gen = generacion;
        }
        boolean responde = false;
        try { responde = t.getVoices() != null; } catch (Exception ignored) {}
        if (responde) alistar(gen);
        synchronized (Voz.class) { return estado == LISTA ? tts : null; }
    }

    /** Marks the engine ready once, sets language and voice, then says what was waiting. */
    private static void alistar(int gen) {
        TextToSpeech t; Context c; List<String[]> cola;
        synchronized (Voz.class) {
            if (gen != generacion || tts == null || estado == LISTA) return;
            estado = LISTA; t = tts; c = app;
            cola = new ArrayList<>(pendientes);
            pendientes.clear();
        }
        try {
            t.setLanguage(ES_CO);
            String nombre = c == null ? "" : Ajustes.vozNombre(c);
            Set<Voice> todas = nombre.isEmpty() ? null : t.getVoices();
            // The saved voice is used only if this engine still has it; otherwise es-CO stays.
            if (todas != null) for (Voice v : todas) if (v != null && nombre.equals(v.getName())) { t.setVoice(v); break; }
        } catch (Exception e) { if (c != null) Diario.falla(c, "voz (configurar)", e); }
        for (String[] p : cola) decir(t, c, p[0], p[1], TextToSpeech.QUEUE_ADD);
    }

    private static void decir(TextToSpeech t, Context c, String frase, String clave, int modo) {
        int r;
        try { r = t.speak(frase, modo, null, clave); } catch (Exception e) {
            r = TextToSpeech.ERROR;
            if (c != null) Diario.falla(c, "voz (hablar)", e);
        }
        if (r == TextToSpeech.SUCCESS) return;
        // It will never start, so its reference time is dropped.
        synchronized (Voz.class) { refs.remove(clave); }
        if (c != null) Diario.anotar(c, "La voz no pudo decir: " + frase);
    }

    private static void apagar(TextToSpeech t) {
        try { if (t != null) t.shutdown(); } catch (Exception ignored) {}
    }

    /** Callbacks come on engine threads. The delay is recorded when the utterance starts. */
    private static final UtteranceProgressListener AVANCE = new UtteranceProgressListener() {
        @Override public void onStart(String clave) {
            try {
                Long ref; Context c;
                synchronized (Voz.class) { ref = refs.remove(clave); c = app; }
                if (ref != null && c != null) Diario.voz(c, Math.max(0L, System.currentTimeMillis() - ref));
            } catch (Exception ignored) {}
        }
        @Override public void onDone(String clave) {}
        @Override public void onError(String clave) { anotarFalla("voz (" + clave + ")", null); }
    };

    // ---- Apoyo ---------------------------------------------------------------

    private static boolean enEspanol(Locale l) {
        if (l == null) return false;
        String iso3 = "";
        try { iso3 = l.getISO3Language(); } catch (Exception ignored) {}
        return Idioma.esEspanol(l.toLanguageTag()) || Idioma.esEspanol(l.toString()) || Idioma.esEspanol(iso3);
    }

    /** By locale, then by name, so the numbers in "Voz 3" stay put between openings. */
    private static final Comparator<Voice> ORDEN = Comparator
            .comparing((Voice v) -> String.valueOf(v.getLocale())).thenComparing(v -> String.valueOf(v.getName()));

    private static synchronized TextToSpeech motor() { return tts; }
    private static synchronized Context app() { return app; }

    private static void anotarFalla(String donde, Throwable t) {
        Context c = app();
        if (c != null) Diario.falla(c, donde, t);
    }
}
