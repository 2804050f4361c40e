/*
 * Each client tick works out which living entity the player's magic is aimed at, so other client
 * code can ask isTarget whether to mark it. tick clears the stored id when there is no player or
 * world, when method_1493 is true, when there is neither active paladin magic nor a held wand,
 * when the crosshair is on a door-like block, or when the selected spell id maps to no spell.
 * Otherwise it stores the id of the look target found with a reach of 50.0. register must run for
 * tick to be called at all.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.client.magic.PaladinMagicClient;
import fr.renrenix.rp.items.MagicWandItem;
import fr.renrenix.rp.magic.MagicCastContext;
import fr.renrenix.rp.magic.MagicSpell;
import fr.renrenix.rp.magic.MagicSpells;
import fr.renrenix.rp.utils.OpenableBlockSupport;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_3965;

public final class MagicTargetIndicator {
    /**
     * Holds the id written by the last tick, or -1 when nothing is marked.
     */
    private static int targetEntityId = -1;

    private MagicTargetIndicator() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(MagicTargetIndicator::tick);
    }

    public static boolean isTarget(class_1297 entity) {
        return entity != null && entity.method_5628() == targetEntityId;
    }

    public static void clear() {
        targetEntityId = -1;
    }

    private static void tick(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null || client.method_1493()) {
            clear();
            return;
        }

        class_1799 wand = heldWand(client);
        boolean paladinActive = PaladinMagicClient.active(client.field_1724);
        if (!paladinActive && wand.method_7960()) {
            clear();
            return;
        }
        if (client.field_1765 instanceof class_3965 blockHit
                && OpenableBlockSupport.isDoorLike(client.field_1687.method_8320(blockHit.method_17777()))) {
            clear();
            return;
        }

        // Active paladin magic takes precedence, so its selected spell is used even while a wand
        // is held.
        MagicSpell spell = MagicSpells.get(paladinActive
                ? PaladinMagicClient.selectedSpell()
                : MagicWandItem.peekSelectedSpell(wand));
        if (spell == null) {
            clear();
            return;
        }

        class_1309 target = MagicCastContext.findLookTarget(client.field_1724, client.field_1687, 50.0D);
        targetEntityId = target == null ? -1 : target.method_5628();
    }

    /**
     * The main hand is checked before the off hand; with a wand in neither, class_1799.field_8037
     * is returned and tick's method_7960 check decides.
     */
    private static class_1799 heldWand(class_310 client) {
        class_1799 mainHand = client.field_1724.method_6047();
        if (mainHand.method_7909() instanceof MagicWandItem) {
            return mainHand;
        }

        class_1799 offHand = client.field_1724.method_6079();
        return offHand.method_7909() instanceof MagicWandItem ? offHand : class_1799.field_8037;
    }
}
