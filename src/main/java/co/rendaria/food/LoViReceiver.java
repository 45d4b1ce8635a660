package co.rendaria.food;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Marca los avisos como vistos al recibir el mensaje. */
public class LoViReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast this receiver gets goes to loVi, whatever the intent carries.
        Central.loVi(context);
    }
}
