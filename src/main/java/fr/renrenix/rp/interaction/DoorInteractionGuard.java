/*
 * Refuses a player's block or entity interaction when a door-like block crosses the line from the
 * player's eye to the aimed point. The door blocks in its current shape or, while it is inside its
 * motion window, in its closed shape. changed records door movements into one DoorMotionWindow per
 * world, and allowBlock and allowEntityPacket consult it through barrier and moving. A refusal
 * sends the blocking block and its paired half back to the player and returns false. Players for
 * whom bypass holds skip all checks.
 */
package fr.renrenix.rp.interaction;

import fr.renrenix.rp.permissions.RenrenixPermissions;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2626;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2756;
import net.minecraft.class_2824;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3726;
import net.minecraft.class_3965;

public final class DoorInteractionGuard {
    /**
     * Worlds are held as weak keys, so a world that is no longer referenced elsewhere can drop its
     * window.
     */
    private static final Map<class_3218, DoorMotionWindow<class_2338>> MOTION = new WeakHashMap<>();

    private DoorInteractionGuard() {
    }

    public static void changed(class_3218 world, class_2338 position, class_2680 before, class_2680 after) {
        // Returns early unless the server check passes and DoorInteractionState.changed sees the
        // motion property change on the same block.
        if (!world.method_8503().method_18854() || !DoorInteractionState.changed(before, after)) {
            return;
        }
        // A notification whose after state no longer sits at the position, compared by reference,
        // is not recorded.
        if (world.method_8320(position) != after) {
            return;
        }
        // Both halves of a two-block door share the key from DoorInteractionState.key, so a change
        // on either half marks the whole door as moving.
        MOTION.computeIfAbsent(world, ignored -> new DoorMotionWindow<>()).changed(
            DoorInteractionState.key(world, position, after),
            after.method_26204(),
            System.nanoTime()
        );
    }

    public static boolean allowBlock(class_3222 player, class_3218 world, class_3965 hit) {
        if (bypass(player) || player.method_51469() != world) {
            return true;
        }
        class_2338 requested = hit.method_17777();
        if (!world.method_22340(requested)) {
            return true;
        }
        class_2680 requestedState = world.method_8320(requested);
        long now = System.nanoTime();
        // Only door-like states get a key. Otherwise requestedDoor stays null and only the line
        // check runs.
        class_2338 requestedDoor = DoorInteractionState.motion(requestedState) == null
            ? null
            : DoorInteractionState.key(world, requested, requestedState);
        // A clicked door that is still inside its motion window is refused outright.
        if (requestedDoor != null && moving(world, requestedDoor, requestedState, now)) {
            return reject(player, world, requested);
        }
        // The hit point is pulled just inside the clicked block so the line ends within it, and
        // the clicked door itself is excluded from the search.
        class_243 target = inside(new class_238(requested), hit.method_17784());
        class_2338 blocker = barrier(player, world, target, requestedDoor, now);
        return blocker == null || reject(player, world, blocker);
    }

    public static boolean allowEntityPacket(class_3222 player, class_2824 packet) {
        if (bypass(player)) {
            return true;
        }
        class_3218 world = player.method_51469();
        class_1297 target = packet.method_12248(world);
        if (target == null) {
            return true;
        }
        // A one-element array lets the anonymous handler report a refusal, because captured locals
        // must be effectively final.
        boolean[] allowed = {true};
        packet.method_34209(new class_2824.class_5908() {
            @Override
            public void method_34219(class_1268 hand) {
                // This callback receives no hit position, so the player's eye, clamped into the
                // target's box, serves as the aim point.
                check(inside(target.method_5829(), player.method_33571()));
            }

            @Override
            public void method_34220(class_1268 hand, class_243 hitPos) {
                // hitPos is added to target.method_19538() before the point is clamped into the
                // target's box.
                check(inside(target.method_5829(), target.method_19538().method_1019(hitPos)));
            }

            @Override
            public void method_34218() {
                // Les attaques ne sont pas filtrées ici.
            }

            private void check(class_243 point) {
                class_2338 blocker = barrier(player, world, point, null, System.nanoTime());
                if (blocker != null) {
                    // Only a blocked check writes here, and reject always returns false, so
                    // nothing sets allowed back to true.
                    allowed[0] = reject(player, world, blocker);
                }
            }
        });
        return allowed[0];
    }

    private static boolean bypass(class_3222 player) {
        // && binds tighter than ||, so method_7325 alone bypasses, while method_7337 also needs
        // staff permission.
        return player.method_7325() || player.method_7337() && RenrenixPermissions.isStaff(player);
    }

    // Première porte entre l'œil et le point visé qui coupe la ligne, ouverte ou encore en mouvement.
    private static class_2338 barrier(
        class_3222 player,
        class_3218 world,
        class_243 target,
        class_2338 requestedDoor,
        long now
    ) {
        class_243 eye = player.method_33571();
        double distance = eye.method_1025(target);
        // A non-finite or over-4096 result from method_1025 skips the trace, and the interaction
        // passes.
        if (!Double.isFinite(distance) || distance > 4096.0D) {
            return null;
        }
        // The first lambda runs for each position on the eye-to-target line, and its first
        // non-null return is the blocker. The second lambda supplies null when nothing blocks.
        return class_1922.method_17744(eye, target, player, (context, position) -> {
            if (!world.method_22340(position)) {
                return null;
            }
            class_2680 state = world.method_8320(position);
            if (DoorInteractionState.motion(state) == null) {
                return null;
            }
            class_2338 door = DoorInteractionState.key(world, position, state);
            // The requested door is skipped so its own panel never counts as a barrier.
            if (door.equals(requestedDoor)) {
                return null;
            }
            class_265 currentShape = state.method_26194(
                world,
                position,
                class_3726.method_16195(context)
            );
            if (blocks(currentShape, position, eye, target)) {
                return position.method_10062();
            }
            // A door inside its motion window also blocks if its closed shape would cross the
            // line. This catches a door whose state changed moments earlier.
            if (moving(world, door, state, now)) {
                class_265 closedShape = DoorInteractionState.closed(state).method_26194(
                    world,
                    position,
                    class_3726.method_16195(context)
                );
                if (blocks(closedShape, position, eye, target)) {
                    return position.method_10062();
                }
            }
            return null;
        }, context -> null);
    }

    static boolean blocks(class_265 shape, class_2338 position, class_243 eye, class_243 target) {
        // An empty shape never blocks. Otherwise a non-null result from method_1092 on the segment
        // counts as a crossing.
        return !shape.method_1110()
            && shape.method_1092(eye, target, position) != null;
    }

    // Ramène le point juste à l'intérieur de la boîte, ou au centre s'il n'est pas fini.
    static class_243 inside(class_238 box, class_243 point) {
        if (!Double.isFinite(point.field_1352) || !Double.isFinite(point.field_1351)
            || !Double.isFinite(point.field_1350)) {
            return box.method_1005();
        }
        // Each inset is at most 1e-6 and at most a quarter of the box size on that axis, so a tiny
        // box keeps its lower bound below its upper bound. For example, a width of 0.000002 gives
        // an inset of 0.0000005.
        double lateralInset = Math.min(1.0E-6D, (box.field_1320 - box.field_1323) * 0.25D);
        double verticalInset = Math.min(1.0E-6D, (box.field_1325 - box.field_1322) * 0.25D);
        double horizontalInset = Math.min(1.0E-6D, (box.field_1324 - box.field_1321) * 0.25D);
        return new class_243(
            class_3532.method_15350(point.field_1352, box.field_1323 + lateralInset, box.field_1320 - lateralInset),
            class_3532.method_15350(point.field_1351, box.field_1322 + verticalInset, box.field_1325 - verticalInset),
            class_3532.method_15350(point.field_1350, box.field_1321 + horizontalInset,
                box.field_1324 - horizontalInset)
        );
    }

    private static boolean moving(
        class_3218 world,
        class_2338 door,
        class_2680 state,
        long now
    ) {
        DoorMotionWindow<class_2338> motion = MOTION.get(world);
        return motion != null && motion.moving(door, state.method_26204(), now);
    }

    private static boolean reject(
        class_3222 player,
        class_3218 world,
        class_2338 blocker
    ) {
        // Sends the player a packet built for the blocker. It then does the same for the half
        // above or below when that half holds the same block.
        player.field_13987.method_14364(new class_2626(world, blocker));
        class_2680 state = world.method_8320(blocker);
        if (state.method_28498(class_2741.field_12533)) {
            class_2338 partner = state.method_11654(class_2741.field_12533) == class_2756.field_12609
                ? blocker.method_10074()
                : blocker.method_10084();
            if (world.method_22340(partner) && world.method_8320(partner).method_26204() == state.method_26204()) {
                player.field_13987.method_14364(new class_2626(world, partner));
            }
        }
        // Always false, so callers can return reject(...) directly as the refusal.
        return false;
    }
}
