package co.rendaria.food;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * El recuerdo interno de la app: lo que ya vio de cada pedido. Con eso puede
 * notar los cambios entre una lectura y la siguiente:
 *
 *  - un pedido nuevo para preparar o por entregar;
 *  - un pedido modificado (lineas agregadas o quitadas);
 *  - un domicilio que quedo listo (solo para el dueno);
 *  - un pedido cancelado;
 *  - un aviso de un cliente.
 *
 * Se puede pasar a texto y recuperar de el.
 */
public final class Tablero
{
    static final int TOPE_RECUERDOS = 400;
    static final long OLVIDAR_MS = 26L*3600L*1000L;

    public static final String NUEVO = "nuevo";
    public static final String POR_ENTREGAR = "por_entregar";
    public static final String MODIFICADO = "modificado";
    public static final String LISTO_DUENO = "listo";
    public static final String CANCELADO = "cancelado";
    /** aviso de un cliente */
    public static final String CLIENTE = "cliente";

    public static final class Aviso
    {
        public final int id;
        public final int numero;
        public final String tipo;
        public final String mesa;
        /** si no se ve, se queda entre los avisos sin ver */
        public final boolean insistir;
        public final long momento;
        /** dato extra del aviso (la clase del aviso de cliente) */
        public final String detalle;

        Aviso(int id, int numero, String tipo, String mesa, boolean insistir, long momento)
        {
            this(id, numero, tipo, mesa, insistir, momento, "");
        }

        Aviso(int id, int numero, String tipo, String mesa, boolean insistir, long momento, String detalle)
        {
            this.id = id;
            this.numero = numero;
            this.tipo = tipo;
            // mesa and detalle are never null after construction. They become "" instead.
            this.mesa = mesa == null ? "" : mesa;
            this.insistir = insistir;
            this.momento = momento;
            this.detalle = detalle == null ? "" : detalle;
        }
    }

    private static final class Recuerdo
    {
        String huella;
        String etapa;
        long visto;
        /** llave de la linea -> cantidad */
        Map<String, Integer> lineas = new HashMap<String, Integer>();
        /** llave de la linea -> etiqueta, para decir "2 x Pizza" al quitarla */
        Map<String, String> etiquetas = new HashMap<String, String>();
    }

    private boolean base = false;
    private final Map<Integer, Recuerdo> conocidos = new HashMap<Integer, Recuerdo>();
    private final Map<Integer, Long> canceladosVistos = new HashMap<Integer, Long>();
    private final List<Aviso> sinVer = new ArrayList<Aviso>();
    /** las lineas que se le acaban de agregar al pedido, para resaltarlas en la tarjeta */
    private final Map<Integer, Set<String>> agregadas = new HashMap<Integer, Set<String>>();
    /** en que etapa se hizo el cambio; al pasar a listo, despachado o entregado la marca se apaga */
    private final Map<Integer, String> etapaDelCambio = new HashMap<Integer, String>();
    /** las lineas que se le acaban de quitar, escritas ("2 x Pizza classic") */
    private final Map<Integer, List<String>> quitadas = new HashMap<Integer, List<String>>();
    private boolean baseAvisos = false;
    /** id del aviso de cliente -> cuando lo vimos */
    private final Map<Integer, Long> avisosVistos = new HashMap<Integer, Long>();

    /**
     * Compara lo que dice el servidor con lo que recordamos. El rol de quien
     * mira ("dueno", "cocina", "domiciliario") define que pedidos merecen aviso.
     *
     * @param rol        rol de quien mira
     * @param vigentes   pedidos vigentes; traen huella + etapa + lineas
     * @param cancelados pares (id, numero) de los cancelados
     * @param ahora      momento de la lectura
     * @return           avisos nuevos
     */
    public synchronized List<Aviso> actualizar(String rol, List<Pedido> vigentes, List<int[]> cancelados,
            long ahora)
    {
        List<Aviso> nuevos = new ArrayList<Aviso>();
        Set<Integer> visto = new HashSet<Integer>();
        for (Pedido pedido : vigentes) visto.add(pedido.id);

        // The first reading only builds the baseline. Existing orders and cancellations are stored
        // silently, so opening the app does not fire a burst of old notices.
        if (!base)
        {
            // primera vista: nos ponemos al dia y NO anunciamos nada que ya existia
            for (Pedido pedido : vigentes) recordar(pedido, ahora);
            for (int[] c : cancelados) canceladosVistos.put(c[0], ahora);
            base = true;
            return nuevos;
        }

        for (Pedido pedido : vigentes)
        {
            Recuerdo recuerdo = conocidos.get(pedido.id);
            if (recuerdo == null)
            {
                Aviso aviso = avisoDeNuevo(rol, pedido, ahora);
                if (aviso != null) nuevos.add(aviso);
                recordar(pedido, ahora);
                continue;
            }

            // A stage change drops any pending unseen notice for this order, so a stale "new" or
            // "modified" does not linger once the order has moved on.
            if (!pedido.etapa.equals(recuerdo.etapa)) quitarSinVer(pedido.id);
            // An empty fingerprint never counts as a modification.
            if (!pedido.huella.equals(recuerdo.huella) && !pedido.huella.isEmpty())
            {
                // se modifico algo. Marcamos SOLO las lineas que subieron, que es
                // lo que se agrego; el resto no se toca para no pintarlo todo
                Set<String> agregadas = lineasAgregadas(recuerdo.lineas, pedido);
                List<String> quitadas = lineasQuitadas(recuerdo.lineas, recuerdo.etiquetas, pedido);
                if (!agregadas.isEmpty()) this.agregadas.put(pedido.id, agregadas);
                if (!quitadas.isEmpty()) this.quitadas.put(pedido.id, quitadas);
                // Highlights and the stage of the change are stored only when lines actually went
                // up or down. The MODIFICADO notice below still fires on any fingerprint change,
                // even if the totals per key are the same.
                if (!agregadas.isEmpty() || !quitadas.isEmpty()) etapaDelCambio.put(pedido.id, pedido.etapa);
                nuevos.add(new Aviso(pedido.id, pedido.numero, MODIFICADO, pedido.mesa, true, ahora));
            }
            else if ("dueno".equals(rol)
                && "listo".equals(pedido.etapa) && pedido.esDomicilio()
                && ("nuevo".equals(recuerdo.etapa) || "preparando".equals(recuerdo.etapa)))
            {
                // domicilio que acaba de quedar listo: se le avisa al dueno, sin insistir
                nuevos.add(new Aviso(pedido.id, pedido.numero, LISTO_DUENO, pedido.mesa, false, ahora));
            }
            else if ("domiciliario".equals(rol)
                && "despachado".equals(pedido.etapa) && !"despachado".equals(recuerdo.etapa))
            {
                // domicilio conocido que acaba de salir: al domiciliario se le avisa para entregarlo
                nuevos.add(new Aviso(pedido.id, pedido.numero, POR_ENTREGAR, pedido.mesa, true, ahora));
            }
            // The highlight is cleared by comparing with etapaDelCambio, not with the previous
            // memory, so this may run before recordar overwrites it.
            limpiarResaltado(pedido);
            recordar(pedido, ahora);   // refresca para que no vuelva a sonar
        }

        // cancelados que aun no habiamos visto: se avisa si el pedido era conocido
        for (int[] c : cancelados)
        {
            // Every cancellation is marked as seen, even for unknown orders, so it is never
            // announced on a later reading.
            if (canceladosVistos.containsKey(c[0])) continue;
            canceladosVistos.put(c[0], ahora);
            quitarSinVer(c[0]);
            // Only orders this board had remembered produce a cancellation notice.
            if (conocidos.containsKey(c[0]))
                nuevos.add(new Aviso(c[0], c[1], CANCELADO, "", true, ahora));
        }

        // lo que ya estaba sin ver y sigue vigente se conserva; lo que ya no
        // esta entre los vigentes desaparece (salvo cancelados y clientes)
        Iterator<Aviso> it = sinVer.iterator();
        while (it.hasNext())
        {
            Aviso aviso = it.next();
            // Cancellations and client notices stay unseen even though their id is not among the
            // current orders. Order notices disappear once the order is no longer current.
            if ("cancelado".equals(aviso.tipo) || "cliente".equals(aviso.tipo)) continue;
            if (!visto.contains(aviso.id)) it.remove();
        }
        // Only insisting notices go to the unseen list, so LISTO_DUENO is announced once and never
        // queued. Removing by id first keeps at most one unseen notice per id.
        for (Aviso aviso : nuevos)
            if (aviso.insistir)
            {
                quitarSinVer(aviso.id);
                sinVer.add(aviso);
            }

        olvidar(ahora);
        return nuevos;
    }

    /**
     * Los avisos de clientes vigentes. La primera vuelta los registra todos sin
     * avisar, igual que la primera vista de los pedidos.
     */
    public synchronized List<Aviso> avisosCliente(List<AvisoCliente> vigentes, long ahora)
    {
        List<Aviso> nuevos = new ArrayList<Aviso>();
        Set<Integer> visto = new HashSet<Integer>();
        // Client notices are stored under the negated id, so they can share the unseen list with
        // orders without clashing ids (order 7 and client notice 7 become 7 and -7). avisosVistos
        // keeps the positive id.
        for (AvisoCliente v : vigentes) visto.add(-v.id);   // el id del aviso es negativo

        // los avisos de cliente que ya no vienen dejan de estar sin ver
        Iterator<Aviso> it = sinVer.iterator();
        while (it.hasNext())
        {
            Aviso aviso = it.next();
            if (CLIENTE.equals(aviso.tipo) && !visto.contains(aviso.id)) it.remove();
        }

        for (AvisoCliente v : vigentes)
        {
            if (avisosVistos.containsKey(v.id)) continue;
            avisosVistos.put(v.id, ahora);
            // The first call only records what is already there. baseAvisos becomes true after
            // that call even if the list was empty, so from then on every id not seen before is
            // announced.
            if (!baseAvisos) continue;   // lo que ya estaba no despierta a nadie
            nuevos.add(new Aviso(-v.id, 0, CLIENTE, "", true, ahora, v.clase()));
        }
        baseAvisos = true;

        for (Aviso a : nuevos)
        {
            quitarSinVer(a.id);   // evita tener el mismo aviso dos veces
            sinVer.add(a);
        }

        Iterator<Map.Entry<Integer, Long>> avisosIt = avisosVistos.entrySet().iterator();
        while (avisosIt.hasNext())
            if (ahora - avisosIt.next().getValue() > OLVIDAR_MS) avisosIt.remove();
        // This keeps at most 400 entries by removing the oldest seen time one at a time. Each
        // removal scans the whole map.
        while (avisosVistos.size() > TOPE_RECUERDOS)
        {
            Integer viejo = null;
            long menor = Long.MAX_VALUE;
            for (Map.Entry<Integer, Long> e : avisosVistos.entrySet())
                if (e.getValue() < menor) { menor = e.getValue(); viejo = e.getKey(); }
            avisosVistos.remove(viejo);
        }
        return nuevos;
    }

    private Aviso avisoDeNuevo(String rol, Pedido pedido, long ahora)
    {
        // A courier hears only about dispatched orders, the kitchen only about nuevo or
        // preparando, and any other role about everything except despachado.
        if ("domiciliario".equals(rol))
            return "despachado".equals(pedido.etapa)
                ? new Aviso(pedido.id, pedido.numero, POR_ENTREGAR, pedido.mesa, true, ahora) : null;
        if ("cocina".equals(rol))
            // la cocina solo quiere enterarse de lo que hay que preparar
            return "nuevo".equals(pedido.etapa) || "preparando".equals(pedido.etapa)
                ? new Aviso(pedido.id, pedido.numero, NUEVO, pedido.mesa, true, ahora) : null;
        // otros roles: todo lo que aun no se ha despachado
        if ("despachado".equals(pedido.etapa)) return null;
        return new Aviso(pedido.id, pedido.numero, NUEVO, pedido.mesa, true, ahora);
    }

    /**
     * Lines with the same key are added together. Two lines with key "A" and quantities 1 and 2
     * are stored as A=3, and the label of the last one wins.
     */
    private void recordar(Pedido pedido, long visto)
    {
        Recuerdo recuerdo = new Recuerdo();
        recuerdo.huella = pedido.huella;
        recuerdo.etapa = pedido.etapa;
        recuerdo.visto = visto;
        for (Pedido.Linea linea : pedido.lineas)
        {
            Integer previo = recuerdo.lineas.get(linea.llave());
            recuerdo.lineas.put(linea.llave(), (previo == null ? 0 : previo) + linea.cantidad);
            recuerdo.etiquetas.put(linea.llave(), linea.etiqueta());
        }
        conocidos.put(pedido.id, recuerdo);
    }

    /**
     * Si hay que bajar la lista hasta lo mas reciente: nunca con la cola vacia,
     * siempre con el primer indicador, y con el segundo solo si algun pedido de
     * la cola no esta entre los visibles.
     */
    public static boolean debeBajarAlReciente(boolean revisado, boolean primerCiclo,
        Set<Integer> visibles, List<Integer> cola)
    {
        // An empty queue never scrolls. Otherwise revisado alone is enough, and primerCiclo needs
        // at least one queued id that is not visible.
        if (cola.isEmpty()) return false;
        if (revisado) return true;
        if (!primerCiclo) return false;
        for (Integer id : cola) if (!visibles.contains(id)) return true;
        return false;
    }

    static Set<String> lineasAgregadas(Map<String, Integer> antes, Pedido ahora)
    {
        Map<String, Integer> enAhora = new HashMap<String, Integer>();
        for (Pedido.Linea l : ahora.lineas)
        {
            Integer previo = enAhora.get(l.llave());
            enAhora.put(l.llave(), (previo == null ? 0 : previo) + l.cantidad);
        }
        Set<String> resultado = new HashSet<String>();
        for (Map.Entry<String, Integer> e : enAhora.entrySet())
        {
            Integer cuantos = antes.get(e.getKey());
            // A key counts as added when it is new or its total grew. Before {A=1}, now A x2 and B
            // x1, gives {A, B}. A drop in A would not count here.
            if (cuantos == null || e.getValue() > cuantos) resultado.add(e.getKey());
        }
        return resultado;
    }

    static List<String> lineasQuitadas(Map<String, Integer> antes, Map<String, String> etiquetas,
        Pedido ahora)
    {
        Map<String, Integer> enAhora = new HashMap<String, Integer>();
        for (Pedido.Linea l : ahora.lineas)
        {
            Integer previo = enAhora.get(l.llave());
            enAhora.put(l.llave(), (previo == null ? 0 : previo) + l.cantidad);
        }
        List<String> lista = new ArrayList<String>();
        for (Map.Entry<String, Integer> e : antes.entrySet())
        {
            Integer ahoraCuantos = enAhora.get(e.getKey());
            // A negative difference is what was removed. Before A=3, now A=1, gives faltan=-2 and
            // the text "2 × label". A key that is gone entirely gives minus its whole old total.
            int faltan = (ahoraCuantos == null ? 0 : ahoraCuantos) - e.getValue();
            if (faltan < 0)
            {
                String nombre = etiquetas.get(e.getKey());
                // Without a stored label, the part of the key before the first "|" is used.
                lista.add((-faltan) + " × " + (nombre == null ? e.getKey().split("\\|")[0] : nombre));
            }
        }
        // This is a plain string sort, so "10 × ..." comes before "2 × ...".
        Collections.sort(lista);
        return lista;
    }

    private void limpiarResaltado(Pedido pedido)
    {
        // el resaltado dura hasta que el pedido pasa a listo, despachado o entregado
        String cambio = etapaDelCambio.get(pedido.id);
        // The highlight survives while the order stays in the stage where it changed. If it
        // changed while already listo, it clears only on moving to despachado or entregado.
        if (cambio != null && !cambio.equals(pedido.etapa)
            && ("listo".equals(pedido.etapa) || "despachado".equals(pedido.etapa)
                || "entregado".equals(pedido.etapa)))
        {
            agregadas.remove(pedido.id);
            quitadas.remove(pedido.id);
            etapaDelCambio.remove(pedido.id);
        }
    }

    private void quitarSinVer(int idPedido)
    {
        Iterator<Aviso> it = sinVer.iterator();
        while (it.hasNext()) if (it.next().id == idPedido) it.remove();
    }

    private void olvidar(long ahora)
    {
        Iterator<Map.Entry<Integer, Recuerdo>> it = conocidos.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<Integer, Recuerdo> e = it.next();
            // 26 hours is 26*3600*1000 = 93,600,000 ms since the order was last seen. Its
            // highlight marks go with it.
            if (ahora - e.getValue().visto > OLVIDAR_MS)
            {
                it.remove();
                // las marcas van con su pedido
                agregadas.remove(e.getKey());
                quitadas.remove(e.getKey());
                etapaDelCambio.remove(e.getKey());
            }
        }
        Iterator<Map.Entry<Integer, Long>> itC = canceladosVistos.entrySet().iterator();
        while (itC.hasNext())
            if (ahora - itC.next().getValue() > OLVIDAR_MS) itC.remove();
        // tope duro de recuerdos y de avisos sin ver
        while (conocidos.size() > TOPE_RECUERDOS) conocidos.remove(masViejo());
        while (sinVer.size() > 50) sinVer.remove(0);
    }

    private Integer masViejo()
    {
        Integer id = null;
        long menor = Long.MAX_VALUE;
        for (Map.Entry<Integer, Recuerdo> e : conocidos.entrySet())
            if (e.getValue().visto < menor)
            {
                menor = e.getValue().visto;
                id = e.getKey();
            }
        return id;
    }

    /** lo vio: desaparecen los avisos sin ver */
    public synchronized void loVi()
    {
        sinVer.clear();
    }

    public synchronized List<Aviso> sinVer()
    {
        // This returns a copy, so callers can iterate without holding the lock.
        return new ArrayList<Aviso>(sinVer);
    }

    public synchronized boolean haySinVer()
    {
        return !sinVer.isEmpty();
    }

    /** si ya existio la primera vista */
    public synchronized boolean listo()
    {
        return base;
    }

    /** si la linea subio contra lo recordado, o sea, acaba de agregarse */
    public synchronized boolean agregada(int idPedido, Pedido.Linea linea)
    {
        Set<String> lineas = agregadas.get(idPedido);
        return lineas != null && lineas.contains(linea.llave());
    }

    public synchronized boolean tieneAgregados(int idPedido)
    {
        return agregadas.containsKey(idPedido);
    }

    /**
     * Lo que se le acaba de quitar al pedido, escrito y listo para mostrar.
     */
    public synchronized List<String> quitadas(int idPedido)
    {
        List<String> lista = quitadas.get(idPedido);
        // Both branches return a new list, so the caller never gets the internal one.
        return lista == null ? new ArrayList<String>() : new ArrayList<String>(lista);
    }

    /**
     * Pasa el tablero a texto JSON; si algo falla devuelve "".
     */
    public synchronized String aTexto()
    {
        try
        {
            JSONObject raiz = new JSONObject();
            // deTexto does not read "v". Note also that insistir is not written, because every
            // entry in sinVer comes from an insisting notice.
            raiz.put("v", 1);
            raiz.put("base", base);

            JSONObject c = new JSONObject();
            for (Map.Entry<Integer, Recuerdo> e : conocidos.entrySet())
            {
                Recuerdo r = e.getValue();
                JSONObject o = new JSONObject();
                o.put("h", r.huella);
                o.put("e", r.etapa);
                o.put("t", r.visto);
                JSONObject l = new JSONObject();
                for (Map.Entry<String, Integer> le : r.lineas.entrySet()) l.put(le.getKey(), le.getValue());
                o.put("l", l);
                JSONObject n = new JSONObject();
                for (Map.Entry<String, String> ne : r.etiquetas.entrySet()) n.put(ne.getKey(), ne.getValue());
                o.put("n", n);
                Set<String> ag = agregadas.get(e.getKey());
                if (ag != null) o.put("ag", new JSONArray(ag));
                List<String> qu = quitadas.get(e.getKey());
                if (qu != null) o.put("qu", new JSONArray(qu));
                if (etapaDelCambio.containsKey(e.getKey()))
                    o.put("ae", etapaDelCambio.get(e.getKey()));
                c.put(String.valueOf(e.getKey()), o);
            }
            raiz.put("c", c);

            JSONObject x = new JSONObject();
            for (Map.Entry<Integer, Long> e : canceladosVistos.entrySet())
                x.put(String.valueOf(e.getKey()), e.getValue());
            raiz.put("x", x);

            raiz.put("ab", baseAvisos);
            JSONObject a = new JSONObject();
            for (Map.Entry<Integer, Long> e : avisosVistos.entrySet())
                a.put(String.valueOf(e.getKey()), e.getValue());
            raiz.put("a", a);

            JSONArray s = new JSONArray();
            for (Aviso aviso : sinVer)
                s.put(new JSONObject()
                    .put("i", aviso.id).put("n", aviso.numero).put("t", aviso.tipo)
                    .put("m", aviso.mesa).put("w", aviso.momento).put("d", aviso.detalle));
            raiz.put("s", s);

            return raiz.toString();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    public static Tablero deTexto(String json)
    {
        Tablero t = new Tablero();
        // No text or empty text gives a board with base=false, so the next reading is again a
        // silent baseline.
        if (json == null || json.isEmpty()) return t;
        try
        {
            JSONObject raiz = new JSONObject(json);
            t.base = raiz.optBoolean("base", false);

            JSONObject c = raiz.optJSONObject("c");
            if (c != null)
            {
                Iterator<String> ks = c.keys();
                while (ks.hasNext())
                {
                    String k = ks.next();
                    JSONObject o = c.getJSONObject(k);
                    Recuerdo r = new Recuerdo();
                    r.huella = o.optString("h", "");
                    r.etapa = o.optString("e", "");
                    // A missing "t" becomes 0, so that order is forgotten by the next olvidar once
                    // ahora is past 26 hours.
                    r.visto = o.optLong("t", 0);
                    JSONObject l = o.optJSONObject("l");
                    if (l != null)
                    {
                        Iterator<String> ls = l.keys();
                        while (ls.hasNext())
                        {
                            String llave = ls.next();
                            r.lineas.put(llave, l.optInt(llave, 0));
                        }
                    }
                    JSONObject n = o.optJSONObject("n");
                    if (n != null)
                    {
                        Iterator<String> ns = n.keys();
                        while (ns.hasNext())
                        {
                            String llave = ns.next();
                            r.etiquetas.put(llave, n.optString(llave, llave));
                        }
                    }
                    // A key that is not numeric throws, and the catch below then discards
                    // everything read so far.
                    int idPedido = Integer.parseInt(k);
                    t.conocidos.put(idPedido, r);

                    JSONArray ag = o.optJSONArray("ag");
                    if (ag != null)
                    {
                        Set<String> set = new HashSet<String>();
                        for (int i = 0; i < ag.length(); i++) set.add(ag.optString(i));
                        t.agregadas.put(idPedido, set);
                    }
                    JSONArray qu = o.optJSONArray("qu");
                    if (qu != null)
                    {
                        List<String> lista = new ArrayList<String>();
                        for (int i = 0; i < qu.length(); i++) lista.add(qu.optString(i));
                        t.quitadas.put(idPedido, lista);
                    }
                    // Highlight marks with no "ae" get "", which never equals a real stage, so
                    // they clear as soon as the order reaches listo, despachado or entregado.
                    if (ag != null || qu != null)
                        t.etapaDelCambio.put(idPedido, o.optString("ae", ""));
                }
            }

            JSONObject x = raiz.optJSONObject("x");
            if (x != null)
            {
                Iterator<String> ks = x.keys();
                while (ks.hasNext())
                {
                    String k = ks.next();
                    t.canceladosVistos.put(Integer.parseInt(k), x.optLong(k));
                }
            }

            t.baseAvisos = raiz.optBoolean("ab", false);
            JSONObject a = raiz.optJSONObject("a");
            if (a != null)
            {
                Iterator<String> ks = a.keys();
                while (ks.hasNext())
                {
                    String k = ks.next();
                    t.avisosVistos.put(Integer.parseInt(k), a.optLong(k));
                }
            }

            JSONArray s = raiz.optJSONArray("s");
            if (s != null)
            {
                for (int i = 0; i < s.length(); i++)
                {
                    JSONObject o = s.getJSONObject(i);
                    // Saved unseen notices come back with insistir=true, matching how they entered
                    // the list.
                    t.sinVer.add(new Aviso(o.optInt("i", 0), o.optInt("n", 0),
                        o.optString("t", ""), o.optString("m", ""), true, o.optLong("w", 0),
                        o.optString("d", "")));
                }
            }
        }
        catch (Exception e)
        {
            // un texto estropeado no debe tumbar la app: se arranca de cero
            return new Tablero();
        }
        return t;
    }
}
