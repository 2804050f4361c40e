/*
 * Opens or closes the two leaves of a double door together when a player toggles one of them.
 * onBlockStateChanged must be fed each state change. It filters for an open-value toggle, moves to
 * the lower half, snapshots the door and asks DoubleDoorPairingPolicy for a mutual partner. It
 * then requires PropertyManager.sameDoorAccess to agree for both halves. It writes the new open
 * value to both leaves and queues a repair. register() hooks repairPending to the end of each
 * world tick, which writes the state again for a few ticks. The writes re-enter
 * onBlockStateChanged on the same thread, and the SYNCHRONIZING thread-local stops that recursion.
 */
package fr.renrenix.rp.utils;

import fr.renrenix.rp.data.PropertyManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2750;
import net.minecraft.class_2756;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

/**
 * Synchronise l'ouverture des portes doubles sans toucher aux portes simples.
 * Les deux battants ne sont synchronisés que si leurs accès sont identiques,
 * et l'état est réappliqué pendant quelques ticks.
 */
public final class DoubleDoorSynchronizer {
    // Empêche de réagir aux changements d'état provoqués par la synchronisation elle-même.
    private static final ThreadLocal<Boolean> SYNCHRONIZING = new ThreadLocal<>();
    private static final int UPDATE_FLAGS = 10;
    /**
     * A repair is queued with 2. The first end-of-tick pass rewrites the state and stores 1; the
     * second pass rewrites it again and removes the entry. That makes two rewrites in total.
     */
    private static final int REPAIR_TICKS = 2;
    /**
     * Keyed weakly by world, so a world that is no longer referenced elsewhere can drop its
     * pending repairs. The inner map is keyed by the unordered pair, so toggling the same pair
     * again replaces the earlier repair instead of adding a second one.
     */
    private static final Map<class_3218, Map<PairKey, PendingRepair>> PENDING_REPAIRS = new WeakHashMap<>();
    private static boolean registered = false;

    private DoubleDoorSynchronizer() {
    }

    public static synchronized void register() {
        // Guarded and synchronized, so repeated calls register the tick listener only once. Until
        // register() runs, queued repairs are never processed.
        if (registered) return;
        registered = true;
        ServerTickEvents.END_WORLD_TICK.register(DoubleDoorSynchronizer::repairPending);
    }

    public static void onBlockStateChanged(
            class_3218 world,
            class_2338 pos,
            class_2680 oldState,
            class_2680 newState) {
        if (SYNCHRONIZING.get() != null || !isOpenTransition(oldState, newState)) return;

        // The live block is re-read. If it is no longer the same block, or no longer holds the
        // target open value, the toggle did not stick and nothing is mirrored.
        class_2680 liveState = world.method_8320(pos);
        boolean targetOpen = newState.method_11654(class_2741.field_12537);
        if (liveState.method_26204() != newState.method_26204()
            || !liveState.method_28498(class_2741.field_12537)
            || liveState.method_11654(class_2741.field_12537) != targetOpen) {
            return;
        }

        // Pairing always works from the lower half. A change on an upper half without a matching
        // lower half beneath it is ignored.
        class_2338 originBase = canonicalBase(world, pos, newState);
        if (originBase == null) return;

        DoubleDoorPairingPolicy.Door origin = snapshotAt(world, originBase);
        if (origin == null) return;

        DoubleDoorPairingPolicy.Door partner = DoubleDoorPairingPolicy.findMutualPair(
            origin,
            position -> snapshotAt(world, blockPos(position))
        );
        if (partner == null || !maySynchronize(world, origin, partner)) return;

        // The flag is set before the first write, because each write fires onBlockStateChanged
        // again. The finally block clears it even if a write throws.
        SYNCHRONIZING.set(Boolean.TRUE);
        try {
            setPhysicalDoorOpen(world, origin, targetOpen);
            setPhysicalDoorOpen(world, partner, targetOpen);
            queueRepair(world, origin, partner, targetOpen);
        } finally {
            SYNCHRONIZING.remove();
        }
    }

    private static void queueRepair(
            class_3218 world,
            DoubleDoorPairingPolicy.Door origin,
            DoubleDoorPairingPolicy.Door partner,
            boolean open) {
        // PairKey sorts the two positions, so a toggle from either leaf lands on the same entry.
        PairKey key = PairKey.of(origin.position(), partner.position());
        synchronized (PENDING_REPAIRS) {
            PENDING_REPAIRS
                .computeIfAbsent(world, ignored -> new LinkedHashMap<>())
                .put(key, new PendingRepair(origin, partner, open, REPAIR_TICKS));
        }
    }

    private static void repairPending(class_3218 world) {
        final Map<PairKey, PendingRepair> repairs;
        synchronized (PENDING_REPAIRS) {
            repairs = PENDING_REPAIRS.get(world);
        }
        if (repairs == null || repairs.isEmpty()) return;

        SYNCHRONIZING.set(Boolean.TRUE);
        try {
            var iterator = repairs.entrySet().iterator();
            while (iterator.hasNext()) {
                var entry = iterator.next();
                PendingRepair pending = entry.getValue();
                // Each pass checks the pair again. If either door was replaced, rotated, re-hinged
                // or its access changed, the repair is dropped instead of forcing the state.
                if (!maySynchronize(world, pending.origin(), pending.partner())) {
                    iterator.remove();
                    continue;
                }

                setPhysicalDoorOpen(world, pending.origin(), pending.open());
                setPhysicalDoorOpen(world, pending.partner(), pending.open());
                if (pending.remainingTicks() <= 1) iterator.remove();
                else entry.setValue(pending.nextTick());
            }
        } finally {
            SYNCHRONIZING.remove();
            // Once the last repair for a world is done, the world's entry is removed so the map
            // does not keep empty inner maps.
            if (repairs.isEmpty()) {
                synchronized (PENDING_REPAIRS) {
                    PENDING_REPAIRS.remove(world);
                }
            }
        }
    }

    private static boolean isOpenTransition(class_2680 oldState, class_2680 newState) {
        // The change counts only as a toggle: same block, both states carry the open value, the
        // value differs, and the new state is pairable. Placement, breaking and other property
        // changes all fail this test.
        return oldState.method_26204() == newState.method_26204()
            && oldState.method_28498(class_2741.field_12537)
            && newState.method_28498(class_2741.field_12537)
            && oldState.method_11654(class_2741.field_12537) != newState.method_11654(class_2741.field_12537)
            && isPairableDoorState(newState);
    }

    private static boolean maySynchronize(
            class_3218 world,
            DoubleDoorPairingPolicy.Door origin,
            DoubleDoorPairingPolicy.Door partner) {
        class_2338 firstBase = blockPos(origin.position());
        class_2338 secondBase = blockPos(partner.position());
        // Record equality compares position, blockId, facing and hinge with fresh snapshots. Any
        // change to either door since pairing refuses synchronization.
        if (!origin.equals(snapshotAt(world, firstBase)) || !partner.equals(snapshotAt(world, secondBase))) {
            return false;
        }

        if (!PropertyManager.sameDoorAccess(world, firstBase, secondBase)) return false;

        // Pour des portes sur deux blocs, les accès des moitiés hautes doivent aussi concorder.
        class_2680 firstState = world.method_8320(firstBase);
        class_2680 secondState = world.method_8320(secondBase);
        // When neither base has the half property, the doors are one block tall and the base
        // access check is enough.
        if (!firstState.method_28498(class_2741.field_12533) && !secondState.method_28498(class_2741.field_12533)) {
            return true;
        }
        // Two-block doors also need matching access one block up. A pair where only one leaf has
        // the half property is refused.
        return firstState.method_28498(class_2741.field_12533)
            && secondState.method_28498(class_2741.field_12533)
            && PropertyManager.sameDoorAccess(world, firstBase.method_10084(), secondBase.method_10084());
    }

    private static boolean isPairableDoorState(class_2680 state) {
        // The state must have the open, facing and hinge properties, and its facing must pass the
        // axis test.
        return state.method_28498(class_2741.field_12537)
            && state.method_28498(class_2741.field_12481)
            && state.method_28498(class_2741.field_12520)
            && state.method_11654(class_2741.field_12481).method_10166().method_10179();
    }

    private static class_2338 canonicalBase(class_3218 world, class_2338 pos, class_2680 state) {
        // States without the half property, and lower halves, are their own base.
        if (!state.method_28498(class_2741.field_12533)) return pos.method_10062();
        if (state.method_11654(class_2741.field_12533) == class_2756.field_12607) return pos.method_10062();
        class_2338 base = pos.method_10074();
        if (!world.method_22340(base)) return null;
        class_2680 baseState = world.method_8320(base);
        return isMatchingHalf(baseState, state, class_2756.field_12607) ? base.method_10062() : null;
    }

    private static DoubleDoorPairingPolicy.Door snapshotAt(class_3218 world, class_2338 base) {
        // The door is recorded only from a lower half with a matching upper half above it. A half
        // door or a lone upper half gives null.
        if (!world.method_22340(base)) return null;
        class_2680 state = world.method_8320(base);
        if (!isPairableDoorState(state)) return null;
        if (state.method_28498(class_2741.field_12533)) {
            if (state.method_11654(class_2741.field_12533) != class_2756.field_12607) return null;
            class_2338 upper = base.method_10084();
            if (!world.method_22340(upper)
                || !isMatchingHalf(world.method_8320(upper), state, class_2756.field_12609)) return null;
        }

        DoubleDoorPairingPolicy.Facing facing = facing(state.method_11654(class_2741.field_12481));
        if (facing == null) return null;
        // Every hinge value other than field_12586 is recorded as LEFT.
        DoubleDoorPairingPolicy.Hinge hinge = state.method_11654(class_2741.field_12520) == class_2750.field_12586
            ? DoubleDoorPairingPolicy.Hinge.RIGHT
            : DoubleDoorPairingPolicy.Hinge.LEFT;
        return new DoubleDoorPairingPolicy.Door(
            coordinate(base),
            class_7923.field_41175.method_10221(state.method_26204()).toString(),
            facing,
            hinge
        );
    }

    /**
     * A half matches only when it is the same block with the same facing and hinge as the
     * reference and has the expected half value.
     */
    private static boolean isMatchingHalf(class_2680 candidate, class_2680 reference, class_2756 expectedHalf) {
        return candidate.method_26204() == reference.method_26204()
            && isPairableDoorState(candidate)
            && candidate.method_28498(class_2741.field_12533)
            && candidate.method_11654(class_2741.field_12533) == expectedHalf
            && candidate.method_11654(class_2741.field_12481) == reference.method_11654(class_2741.field_12481)
            && candidate.method_11654(class_2741.field_12520) == reference.method_11654(class_2741.field_12520);
    }

    private static void setPhysicalDoorOpen(
            class_3218 world,
            DoubleDoorPairingPolicy.Door partner,
            boolean open) {
        class_2338 base = blockPos(partner.position());
        if (!world.method_22340(base)) return;
        class_2680 baseState = world.method_8320(base);
        // The snapshot is checked against the live block right before writing, so a door changed
        // since pairing is left alone.
        if (!matchesSnapshot(baseState, partner)) return;
        boolean hasUpperHalf = baseState.method_28498(class_2741.field_12533)
            && baseState.method_11654(class_2741.field_12533) == class_2756.field_12607;
        setOpenAt(world, base, partner.blockId(), open);
        if (hasUpperHalf) {
            class_2338 upper = base.method_10084();
            // The upper half is written only if it still matches the lower half's block, facing
            // and hinge.
            if (world.method_22340(upper) && isMatchingHalf(
                world.method_8320(upper), baseState, class_2756.field_12609)) {
                setOpenAt(world, upper, partner.blockId(), open);
            }
        }
    }

    private static boolean matchesSnapshot(class_2680 state, DoubleDoorPairingPolicy.Door snapshot) {
        // Position and open value are not compared here; the caller supplies the position, and the
        // open value is what is about to change.
        if (!isPairableDoorState(state)
            || !class_7923.field_41175.method_10221(state.method_26204()).toString().equals(snapshot.blockId())
            || facing(state.method_11654(class_2741.field_12481)) != snapshot.facing()) return false;
        boolean rightHinge = state.method_11654(class_2741.field_12520) == class_2750.field_12586;
        return rightHinge == (snapshot.hinge() == DoubleDoorPairingPolicy.Hinge.RIGHT);
    }

    private static void setOpenAt(class_3218 world, class_2338 pos, String expectedBlockId, boolean open) {
        class_2680 state = world.method_8320(pos);
        // No write happens when the block id differs or the value is already the target. This
        // keeps repair passes from issuing updates for doors that are already in the target state.
        if (!isPairableDoorState(state)
            || !class_7923.field_41175.method_10221(state.method_26204()).toString().equals(expectedBlockId)
            || state.method_11654(class_2741.field_12537) == open) return;
        world.method_8652(pos, state.method_11657(class_2741.field_12537, open), UPDATE_FLAGS);
    }

    private static DoubleDoorPairingPolicy.Facing facing(class_2350 direction) {
        return switch (direction) {
            case field_11043 -> DoubleDoorPairingPolicy.Facing.NORTH;
            case field_11035 -> DoubleDoorPairingPolicy.Facing.SOUTH;
            case field_11034 -> DoubleDoorPairingPolicy.Facing.EAST;
            case field_11039 -> DoubleDoorPairingPolicy.Facing.WEST;
            // Vertical directions map to null, which makes snapshotAt reject the door.
            default -> null;
        };
    }

    private static DoubleDoorPairingPolicy.Coordinate coordinate(class_2338 pos) {
        return new DoubleDoorPairingPolicy.Coordinate(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    private static class_2338 blockPos(DoubleDoorPairingPolicy.Coordinate coordinate) {
        return new class_2338(coordinate.x(), coordinate.y(), coordinate.z());
    }

    /**
     * The two packed positions are stored smaller first, so the key does not depend on which leaf
     * was toggled.
     */
    private record PairKey(long first, long second) {
        private static PairKey of(DoubleDoorPairingPolicy.Coordinate first, DoubleDoorPairingPolicy.Coordinate second) {
            long firstLong = blockPos(first).method_10063();
            long secondLong = blockPos(second).method_10063();
            return firstLong <= secondLong
                ? new PairKey(firstLong, secondLong)
                : new PairKey(secondLong, firstLong);
        }
    }

    private record PendingRepair(
            DoubleDoorPairingPolicy.Door origin,
            DoubleDoorPairingPolicy.Door partner,
            boolean open,
            int remainingTicks) {
        private PendingRepair nextTick() {
            return new PendingRepair(origin, partner, open, remainingTicks - 1);
        }
    }
}
