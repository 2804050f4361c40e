/*
 * At the end of each client tick, while ClientStaminaState reports exhaustion, cancels combat
 * input. If method_6047 is a combat item, it turns off field_1886. If method_6030 is a non-empty
 * combat item, it turns off field_1904 and stops that use.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.combat.weapon.CombatItemPolicy;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1799;
import net.minecraft.class_310;

public final class ClientCombatExhaustionGuard {
    private ClientCombatExhaustionGuard() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(ClientCombatExhaustionGuard::tick);
    }

    private static void tick(class_310 client) {
        if (client.field_1724 == null || !ClientStaminaState.exhausted()) {
            return;
        }

        /* Épuisé : relâche l'attaque et interrompt l'usage d'un objet de combat. */
        if (CombatItemPolicy.isCombatItem(client.field_1724.method_6047())) {
            client.field_1690.field_1886.method_23481(false);
        }
        class_1799 active = client.field_1724.method_6030();
        if (!active.method_7960() && CombatItemPolicy.isCombatItem(active)) {
            client.field_1690.field_1904.method_23481(false);
            if (client.field_1761 != null) {
                // Uses field_1761 when it exists; otherwise calls method_6075 on the player
                // directly.
                client.field_1761.method_2897(client.field_1724);
            } else {
                client.field_1724.method_6075();
            }
        }
    }
}
