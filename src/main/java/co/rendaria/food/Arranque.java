package co.rendaria.food;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Vuelve a poner en marcha la app al encender el celular o cuando se
 * instala una versión nueva. No hace nada más que programar el reintento
 * si la app no está activada o se apagó a mano.
 */
public class Arranque extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String accion = intent == null ? null : intent.getAction();
        // Any other broadcast, or a null intent, does nothing.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(accion)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(accion)) {
            return;
        }

        // Scheduled before the activation check, so the retry exists even while the app is not
        // activated or is switched off.
        Reintento.programar(context);

        if (!Ajustes.activado(context) || Ajustes.apagada(context)) {
            return;
        }

        Centinela.iniciarSiCorresponde(context);

        // El motor de voz se prepara antes del primer pedido
        Voz.calentar(context);

        PushPedido.pedirToken(context);
        Enlace.sincronizar(context, "celular encendido o app actualizada", null);
    }
}
