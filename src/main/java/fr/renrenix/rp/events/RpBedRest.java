/*
 * Lets a player lie down in a bed under a per-player resting flag kept through RpRestingPlayer.
 * enter validates the bed and places the player at its head. The handlers in register clear that
 * flag whenever it no longer holds: on join, when changing world, and at the end of each server
 * tick if the player is dead, awake or their bed block is gone. On disconnect they only wake a
 * resting player. allowSleepTime reads the same flag, so resting players pass the sleep-time check
 * whatever the time of day.
 */
package fr.renrenix.rp.events;

import fr.renrenix.rp.data.DeathManager;

import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class RpBedRest {
    private RpBedRest() {
    }

    public static boolean resting(class_1657 player) {
        return player instanceof RpRestingPlayer access && access.renrenix$isResting();
    }

    public static class_1269 enter(class_3222 player, class_2338 clicked) {
        class_3218 world = player.method_51469();
        class_2680 state = world.method_8320(clicked);
        // Non-bed blocks get a different result from the refusals below, so other handling can
        // still act on them.
        if (!(state.method_26204() instanceof class_2244))
            return class_1269.field_5811;
        if (!player.method_5805() || player.method_7325()
            || player.method_5765() || DeathManager.isDowned(player)) {
            return class_1269.field_5814;
        }
        if (player.method_6113())
            return class_1269.field_5812;
        // If the clicked half is the head it is used as is; otherwise the head is one block from
        // the foot in the bed's facing direction.
        class_2338 head = state.method_11654(class_2244.field_9967) == class_2742.field_12560
            ? clicked
            : clicked.method_10093(state.method_11654(class_2244.field_11177));
        class_2680 headState = world.method_8320(head);
        // The squared distance to the head's center must be at most 16, that is within 4 blocks: a
        // player 5 blocks away gives 25 and is refused.
        if (!(headState.method_26204() instanceof class_2244) || headState.method_11654(
            class_2244.field_9967) != class_2742.field_12560 || player.method_5707(class_243.method_24953(head)) > 16) {
            return class_1269.field_5814;
        }
        // Occupied means a sleeping living entity within 2 blocks of the head whose sleeping
        // position is exactly this head block.
        List<class_1309> occupants = world.method_8390(class_1309.class, new class_238(head).method_1014(2),
            entity -> entity.method_6113()
                && entity.method_18398().filter(head::equals).isPresent());
        if (!occupants.isEmpty()) {
            player.method_7353(class_2561.method_43470("Ce lit est occupé."), true);
            return class_1269.field_5814;
        }
        // The foot is one block from the head, against the facing direction.
        class_2338 foot = head.method_10093(headState.method_11654(class_2244.field_11177).method_10153());
        // The blocks above both halves must be non-solid, or the player is refused.
        if (world.method_8320(head.method_10084()).method_26234(world, head.method_10084())
            || world.method_8320(foot.method_10084()).method_26234(world, foot.method_10084())) {
            player.method_7353(class_2561.method_43470("Il n'y a pas assez de place au-dessus de ce lit."), true);
            return class_1269.field_5814;
        }
        RpRestingPlayer access = (RpRestingPlayer) player;
        access.renrenix$setResting(true);
        player.method_6075();
        player.method_18403(head);
        player.method_51469().method_8448();
        return class_1269.field_5812;
    }

    public static void register() {
        EntitySleepEvents.ALLOW_SLEEP_TIME.register(RpBedRest::allowSleepTime);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // A player still in a sleeping state on join is woken and the flag cleared, so resting
            // never survives a reconnect.
            if (handler.field_14140.method_6113())
                handler.field_14140.method_7358(true, true);
            ((RpRestingPlayer) handler.field_14140).renrenix$setResting(false);
        });
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            if (resting(handler.field_14140))
                handler.field_14140.method_7358(true, true);
        });
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> {
            if (resting(player))
                player.method_7358(true, true);
            ((RpRestingPlayer) player).renrenix$setResting(false);
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (class_3222 player : server.method_3760().method_14571()) {
                if (!resting(player))
                    continue;
                Optional<class_2338> bed = player.method_18398();
                // Any one of these conditions ends the rest: dead, no longer sleeping, no bed
                // position, or the block there is not a bed.
                if (!player.method_5805() || !player.method_6113() || bed.isEmpty()
                    || !(player.method_37908().method_8320(bed.get()).method_26204() instanceof class_2244)) {
                    if (player.method_6113())
                        player.method_7358(true, true);
                    ((RpRestingPlayer) player).renrenix$setResting(false);
                }
            }
        });
    }

    private static class_1269 allowSleepTime(class_1657 player, class_2338 position, boolean vanillaAllowed) {
        // vanillaAllowed is ignored; only resting players get a success result, and all others
        // leave the decision to other handlers.
        return resting(player) ? class_1269.field_5812 : class_1269.field_5811;
    }
}
