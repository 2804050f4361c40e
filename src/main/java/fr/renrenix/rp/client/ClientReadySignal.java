/*
 * Logs one CLIENT_READY marker line the first time emitAfterTitleRender runs; compareAndSet makes
 * every later or concurrent call do nothing.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.RenrenixRpMod;

import java.util.concurrent.atomic.AtomicBoolean;

/** Signal externe minimal destiné au launcher. */
public final class ClientReadySignal {
    private static final AtomicBoolean EMITTED = new AtomicBoolean();

    private ClientReadySignal() {
    }

    public static void emitAfterTitleRender() {
        if (EMITTED.compareAndSet(false, true)) {
            RenrenixRpMod.LOGGER.info("[RENRENIX_LAUNCHER] CLIENT_READY");
        }
    }
}
