/*
 * Handles using this item on an entity. On the server, a sneaking player aiming at a corpse starts
 * DeathManager's revival, and a player who is not sneaking only gets a hint.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.entity.RenrenixNpcEntity;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

/** Item used on a corpse while sneaking to start its revival. */
public class ReviveItem extends class_1792 {
    public ReviveItem(class_1792.class_1793 settings) { super(settings); }

    @Override
    public class_1269 method_7847(class_1799 stack, class_1657 user, class_1309 entity, class_1268 hand) {
        // The client returns field_5812 without any checks, leaving every decision to the server.
        if (user.method_37908().field_9236) return class_1269.field_5812;
        // Any other user, or a target DeathManager does not mark as a corpse, yields field_5811
        // and nothing happens.
        if (!(user instanceof class_3222 player) || !(entity instanceof RenrenixNpcEntity corpse)
                || !DeathManager.isCorpse(corpse)) return class_1269.field_5811;
        // The hint path returns the same result as a started revival.
        if (!user.method_5715()) {
            user.method_7353(RpText.readable(
                    "Accroupissez-vous et clic droit avec le grimoire pour réanimer.",
                    class_124.field_1065), true);
            return class_1269.field_5812;
        }
        DeathManager.startRevival(player, corpse, hand);
        return class_1269.field_5812;
    }
}
