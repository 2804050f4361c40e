/*
 * Tracks live training dummies in a static map keyed by UUID, each entry holding its own
 * TrainingDummyStatistics. create spawns a dummy in front of a player and records it. nearest,
 * removeNearest and stats search that map within INTERACTION_RANGE in the player's world.
 * recordFinalDamage is the consumer each dummy passes into its damage scope: it adds the hit to
 * the statistics and sends feedback text to the responsible player. register hooks the unload,
 * start and stop events that clear entries.
 */
package fr.renrenix.rp.entity;

import fr.renrenix.rp.jobs.archer.ArcherProjectileDamageContext;
import fr.renrenix.rp.magic.RenrenixMagicDamageContext;
import fr.renrenix.rp.utils.RpText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1676;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class TrainingDummyManager {
    public static final double INTERACTION_RANGE = 16.0;
    /**
     * Only create adds entries. A TrainingDummyEntity that enters the world any other way has no
     * statistics, so recordFinalDamage ignores its hits and nearest never returns it.
     */
    private static final Map<UUID, TrainingDummyStatistics> ACTIVE = new HashMap<>();
    /**
     * Prevents the event listeners from being added twice when register is called again.
     */
    private static boolean registered;

    private TrainingDummyManager() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Unloading drops the entry, and nothing re-adds it, so a dummy that loads again is no
        // longer tracked.
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            if (entity instanceof TrainingDummyEntity) {
                ACTIVE.remove(entity.method_5667());
            }
        });
        ServerLifecycleEvents.SERVER_STARTING.register(server -> ACTIVE.clear());
        ServerLifecycleEvents.SERVER_STOPPING.register(TrainingDummyManager::clearRuntime);
    }

    public static Optional<TrainingDummyEntity> create(class_3222 creator) {
        class_3218 world = creator.method_51469();
        class_243 look = creator.method_5828(1.0f);
        // The vertical component is dropped so that looking up or down does not move the spawn
        // point vertically. When looking straight up or down, the remainder is near zero and +Z is
        // used, which avoids normalizing a zero vector. Example: look (0.6, -0.8, 0) becomes (1,
        // 0, 0) after normalizing, so the dummy lands 2.0 along X.
        class_243 horizontal = new class_243(look.field_1352, 0.0, look.field_1350);
        if (horizontal.method_1027() < 1.0e-6) {
            horizontal = new class_243(0.0, 0.0, 1.0);
        }
        class_243 position = creator.method_19538().method_1019(horizontal.method_1029().method_1021(2.0));
        // Returns empty when method_22340 rejects the block at the spawn point, before any entity
        // is created.
        if (!world.method_22340(class_2338.method_49638(position))) {
            return Optional.empty();
        }
        TrainingDummyEntity dummy = ModEntities.TRAINING_DUMMY.method_5883(world);
        if (dummy == null) {
            return Optional.empty();
        }

        // Adding 180 to the creator's yaw turns the dummy back toward the creator. Positioning
        // must come before anchorAtCurrentPosition, which copies the current position and
        // rotation.
        dummy.method_5808(position.field_1352, position.field_1351, position.field_1350, creator.method_36454() + 180.0f, 0.0f);
        dummy.anchorAtCurrentPosition();
        dummy.setNpcData(0, "training_dummy", "training", "", "classic", "neutre");
        dummy.method_5665(class_2561.method_43470("Mannequin d'entraînement"));
        dummy.method_5880(true);
        dummy.method_6033(dummy.method_6063());

        // The dummy is tracked only when both world calls succeed. Otherwise method_31472 is
        // called on it and the result is empty.
        if (world.method_17892(dummy) && world.method_8649(dummy)) {
            ACTIVE.put(dummy.method_5667(), new TrainingDummyStatistics());
            return Optional.of(dummy);
        }
        dummy.method_31472();
        return Optional.empty();
    }

    public static Optional<TrainingDummyEntity> nearest(class_3222 player) {
        class_3218 world = player.method_51469();
        double maximumSquared = INTERACTION_RANGE * INTERACTION_RANGE;
        TrainingDummyEntity nearest = null;
        // Starting at the squared range (256) makes the range an inclusive cutoff. Because the
        // comparison is <=, a tie goes to the dummy seen later.
        double nearestSquared = maximumSquared;
        // The loop iterates over a copy of the keys and looks up each UUID only in the player's
        // world. Dummies elsewhere are skipped, and entries whose entity is missing stay in the
        // map.
        for (UUID uuid : new ArrayList<>(ACTIVE.keySet())) {
            class_1297 entity = world.method_14190(uuid);
            if (entity instanceof TrainingDummyEntity dummy && !dummy.method_31481()) {
                double squaredDistance = player.method_5858(dummy);
                if (squaredDistance <= nearestSquared) {
                    nearest = dummy;
                    nearestSquared = squaredDistance;
                }
            }
        }
        return Optional.ofNullable(nearest);
    }

    public static boolean removeNearest(class_3222 player) {
        Optional<TrainingDummyEntity> nearest = nearest(player);
        nearest.ifPresent(dummy -> {
            ACTIVE.remove(dummy.method_5667());
            dummy.method_31472();
        });
        return nearest.isPresent();
    }

    public static int removeAll(MinecraftServer server) {
        int removed = 0;
        // Iterating over a copy allows removal inside the loop. Every entry is dropped, but only
        // those that resolve to a dummy not marked removed count toward the result.
        for (UUID uuid : new ArrayList<>(ACTIVE.keySet())) {
            TrainingDummyEntity dummy = resolve(server, uuid);
            if (dummy != null) {
                dummy.method_31472();
                removed++;
            }
            ACTIVE.remove(uuid);
        }
        return removed;
    }

    public static Optional<TrainingDummyStatistics.Snapshot> stats(class_3222 player) {
        // The result is empty when no dummy is in range. A missing statistics entry also becomes
        // empty, because Optional.map turns null into empty.
        return nearest(player)
            .map(dummy -> ACTIVE.get(dummy.method_5667()))
            .map(TrainingDummyStatistics::snapshot);
    }

    public static void recordFinalDamage(TrainingDummyEntity dummy, class_1282 source, float damage) {
        TrainingDummyStatistics statistics = ACTIVE.get(dummy.method_5667());
        if (statistics == null) {
            return;
        }
        // The hit is counted before the attacker is resolved, so hits with no identifiable player
        // still enter the statistics.
        statistics.record(damage);
        class_1297 directSource = source.method_5526();
        class_1297 attacker = source.method_5529();
        // The player is picked in this order: the method_5529 result, then the method_5526 result,
        // then the owner of a class_1676 direct source, then RenrenixMagicDamageContext.caster().
        // Feedback is sent only when one of these yields a player.
        class_3222 player = attacker instanceof class_3222 attackingPlayer
            ? attackingPlayer
            : directSource instanceof class_3222 directPlayer
                ? directPlayer
                : null;
        if (player == null && directSource instanceof class_1676 projectileEntity
                && projectileEntity.method_24921() instanceof class_3222 owner) {
            player = owner;
        }
        if (player == null) player = RenrenixMagicDamageContext.caster();
        if (player != null) {
            String impact = impactLabel(
                ArcherProjectileDamageContext.isHeadshot(source),
                ArcherProjectileDamageContext.isCharged(source));
            class_2561 feedback = RpText.readable("Dégâts infligés : " + formatDamage(damage) + impact);
            // If deferActionBar accepts the text, it is not sent here. Otherwise it goes out
            // through method_7353 with true.
            if (!RenrenixMagicDamageContext.deferActionBar(player, feedback)) player.method_7353(feedback, true);
        }
    }

    static String formatDamage(float damage) {
        // The French locale formats the value with a comma decimal separator, so 12.34 becomes
        // "12,3". Negative and non-finite values print as "0,0".
        return String.format(Locale.FRANCE, "%.1f", Math.max(0.0f, Float.isFinite(damage) ? damage : 0.0f));
    }

    static String impactLabel(boolean headshot, boolean charged) {
        if (headshot && charged) return " — Tir à la tête — Tir chargé";
        if (headshot) return " — Tir à la tête";
        // With both flags set, both labels appear, headshot first. With neither set, the message
        // ends at the number.
        return charged ? " — Tir chargé" : "";
    }

    public static boolean isDummy(class_1297 entity) {
        return entity instanceof TrainingDummyEntity;
    }

    public static void clearRuntime(MinecraftServer server) {
        // Hooked to server stopping, this discards each tracked dummy that can still be found in
        // any world, then empties the map.
        removeAll(server);
        ACTIVE.clear();
    }

    private static TrainingDummyEntity resolve(MinecraftServer server, UUID uuid) {
        // Searches every world returned by method_3738, unlike nearest, so removeAll reaches
        // dummies outside the caller's world.
        for (class_3218 world : server.method_3738()) {
            class_1297 entity = world.method_14190(uuid);
            if (entity instanceof TrainingDummyEntity dummy && !dummy.method_31481()) {
                return dummy;
            }
        }
        return null;
    }
}
