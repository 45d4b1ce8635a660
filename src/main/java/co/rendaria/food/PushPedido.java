package co.rendaria.food;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Aviso del servidor: un mensaje de tipo "sync" despierta el teléfono y dispara una sincronización.
 */
public class PushPedido extends FirebaseMessagingService {

    private static final Despierto DESPIERTO = new Despierto("push", 30_000L);

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            // Data messages of any other tipo are ignored entirely.
            if (!"sync".equals(message.getData().get("tipo"))) return;
            // Desactivada o apagada: no se hace nada.
            if (!Ajustes.activado(this) || Ajustes.apagada(this)) return;
            DESPIERTO.tomar(this);
            Diario.push(this, System.currentTimeMillis());
            Centinela.iniciarPorAviso(this);
            Voz.calentar(this);
            Enlace.sincronizar(this, "aviso del servidor", null);
            // Un segundo repaso a los pocos segundos del aviso.
            Reintento.pronto(this);
        } catch (Exception e) {
            // Un push mal leído jamás tumba el servicio de mensajería.
            Diario.falla(this, "push", e);
        }
    }

    /** Token nuevo: si se guardó como cambio, se sincroniza. */
    @Override
    public void onNewToken(String token) {
        // Sync only when the stored token actually changed, so a repeated delivery of the same
        // token does no work.
        if (Ajustes.tokenFcm(this, token)) Enlace.sincronizar(this, "token nuevo", null);
    }

    /**
     * Pide el token actual a Firebase; si cambió, se sincroniza.
     */
    public static void pedirToken(Context ctx) {
        try {
            // getToken is asynchronous. A failed or null result leaves the stored token unchanged.
            // The catch covers only getInstance and getToken, not the listener.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener((Task<String> task) -> {
                        if (task.isSuccessful() && task.getResult() != null
                                && Ajustes.tokenFcm(ctx, task.getResult())) {
                            Enlace.sincronizar(ctx, "token nuevo", null);
                        }
                    });
        } catch (Exception ignorado) {
            // Sin Firebase disponible la app sigue sin push.
        }
    }
}
