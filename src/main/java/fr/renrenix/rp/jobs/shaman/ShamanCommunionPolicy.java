package fr.renrenix.rp.jobs.shaman;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.class_243;

/**
 * Pure rules of the Communion held with the Cœur des Esprits: which presences exist, where each one
 * floats around the player, which one the player looks at, and what a release means. Server
 * selection and client drawing both use presencePosition, so they always agree.
 */
public final class ShamanCommunionPolicy {
    /** Index order is shared with the masks and with ShamanSpiritSnapshot.ALL_TYPES. */
    public static final List<ShamanSpiritType> PRESENCES = List.of(
            ShamanSpiritType.FIRE, ShamanSpiritType.LIGHTNING, ShamanSpiritType.EARTH,
            ShamanSpiritType.WATER, ShamanSpiritType.HEALING, ShamanSpiritType.ETHER);

    /** Horizontal distance from the origin, in blocks. */
    static final double RADIUS = 2.4D;
    /** Angle between two neighbouring places, in degrees. */
    static final double STEP_DEGREES = 26.0D;
    /** A presence is aimed at when the look direction is within this angle of its centre. */
    static final double SELECT_DEGREES = 11.0D;
    static final long SELECT_FROM_TICKS = 20L;
    static final long CONVERGE_FROM_TICKS = 40L;
    static final long LAPSE_AFTER_TICKS = 200L;

    public enum Gesture { RECALL, CONVERGENCE, COMPOSITION, SELECT, CANCEL }

    private ShamanCommunionPolicy() {}

    /**
     * What releasing the Cœur means after elapsed ticks. Standing: a brief click calls the linked
     * spirits, a hold of a second selects. Sneaking: a brief click recalls, two seconds converge.
     * Past ten seconds the gesture has lapsed.
     */
    public static Gesture gesture(long elapsedTicks, boolean sneaking) {
        if (elapsedTicks < 0L || elapsedTicks > LAPSE_AFTER_TICKS) return Gesture.CANCEL;
        if (sneaking) return elapsedTicks >= CONVERGE_FROM_TICKS ? Gesture.CONVERGENCE : Gesture.RECALL;
        return elapsedTicks >= SELECT_FROM_TICKS ? Gesture.SELECT : Gesture.COMPOSITION;
    }

    /**
     * Centre of the presence at slot (a PRESENCES index). Places spread evenly on an arc facing
     * baseYaw. An empty order lays out every presence at its canonical index; otherwise the slot
     * takes its position in the order among order.size() places.
     */
    public static class_243 presencePosition(class_243 origin, float baseYaw, int slot, List<Integer> order) {
        int place = slot;
        int count = PRESENCES.size();
        if (order != null && !order.isEmpty() && order.contains(slot)) {
            place = order.indexOf(slot);
            count = order.size();
        }
        double yaw = Math.toRadians(baseYaw + (place - (count - 1) / 2.0D) * STEP_DEGREES);
        return origin.method_1031(-Math.sin(yaw) * RADIUS, 0.0D, Math.cos(yaw) * RADIUS);
    }

    /**
     * The visible presence closest to the look direction, within SELECT_DEGREES; -1 when none is
     * aimed at.
     */
    public static int select(class_243 eye, class_243 look, class_243 origin, float baseYaw, int visibleMask,
                             List<Integer> order) {
        if (eye == null || look == null || look.method_1033() == 0.0D) return -1;
        class_243 direction = look.method_1029();
        double bestCosine = Math.cos(Math.toRadians(SELECT_DEGREES));
        int best = -1;
        for (int slot = 0; slot < PRESENCES.size(); slot++) {
            if ((visibleMask & (1 << slot)) == 0) continue;
            class_243 toward = presencePosition(origin, baseYaw, slot, order).method_1020(eye);
            if (toward.method_1033() == 0.0D) continue;
            double cosine = toward.method_1029().method_1026(direction);
            if (cosine > bestCosine) {
                bestCosine = cosine;
                best = slot;
            }
        }
        return best;
    }

    /**
     * Indexes of the visible presences in the player's own order, followed by any visible one the
     * order does not name, in canonical order. Nothing visible gives an empty list.
     */
    public static List<Integer> presentationOrder(List<String> personalOrder, int visibleMask) {
        LinkedHashSet<Integer> order = new LinkedHashSet<>();
        if (personalOrder != null) {
            for (String id : personalOrder) {
                int index = indexOf(id);
                if (index >= 0 && (visibleMask & (1 << index)) != 0) order.add(index);
            }
        }
        for (int index = 0; index < PRESENCES.size(); index++) {
            if ((visibleMask & (1 << index)) != 0) order.add(index);
        }
        return List.copyOf(order);
    }

    /** One bit per known id, at its PRESENCES index; unknown ids are ignored. */
    public static int mask(List<String> ids) {
        int mask = 0;
        if (ids == null) return 0;
        for (String id : ids) {
            int index = indexOf(id);
            if (index >= 0) mask |= 1 << index;
        }
        return mask;
    }

    /** 0 to 3: each full third of the spiritual link adds a stage, a full link gives 3. */
    public static int linkStage(int resource, int maximum) {
        if (maximum <= 0 || resource <= 0) return 0;
        return (int) Math.max(0L, Math.min(3L, 3L * resource / maximum));
    }

    /**
     * Moves id to the end (most recent) of the remembered spirits, then forgets the oldest until
     * at most limit remain (at least one).
     */
    public static List<String> remember(List<String> bound, String id, int limit) {
        List<String> result = new ArrayList<>(bound == null ? List.of() : bound);
        if (id == null || indexOf(id) < 0) return List.copyOf(result);
        result.remove(id);
        result.add(id);
        while (result.size() > Math.max(1, limit)) result.remove(0);
        return List.copyOf(result);
    }

    private static int indexOf(String id) {
        for (int index = 0; index < PRESENCES.size(); index++) {
            if (PRESENCES.get(index).id().equals(id)) return index;
        }
        return -1;
    }
}
