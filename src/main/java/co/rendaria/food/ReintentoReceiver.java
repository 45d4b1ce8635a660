package co.rendaria.food;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReintentoReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        Reintento.programar(ctx);   // rearma siempre: la alarma no es periódica sola
        // The alarm is re-armed before this check, and programar itself cancels it when the app is
        // disabled or off.
        if (!Ajustes.activado(ctx) || Ajustes.apagada(ctx)) return;
        Voz.calentar(ctx);
        Centinela.iniciarSiCorresponde(ctx);
        Insistencia.revisar(ctx);
        // goAsync alarga la vida del broadcast mientras corre la sincronización.
        final BroadcastReceiver.PendingResult pend = goAsync();
        // Android requires finish() on pend. This method hands it over without finishing it.
        Enlace.sincronizar(ctx, "alarma de 5 min", pend);
    }
}
