/*
 * Keeps a per-thread stack of player and weapon frames holding the exact item stack used during an
 * attack. begin pushes a frame, end pops it, and current reads it, so begin and end calls must
 * nest in LIFO order on one thread. clear, active and depth check every frame rather than only the
 * top one. Whenever the deque becomes empty, the ThreadLocal is removed so that no empty deque
 * stays on the thread.
 */
package fr.renrenix.rp.combat.weapon;

import java.util.ArrayDeque;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1799;

/** Cache exact du stack tenu pendant une attaque, indépendamment de la sélection de hotbar. */
public final class AttackWeaponContext {
    private static final ThreadLocal<ArrayDeque<Frame>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private AttackWeaponContext() {}

    public static void begin(UUID playerId, class_1799 weapon) {
        if (playerId != null) {
            // A null weapon is stored as class_1799.field_8037, so a frame never holds null.
            STACK.get().push(new Frame(playerId, weapon == null ? class_1799.field_8037 : weapon));
        }
    }

    public static void end(UUID playerId) {
        ArrayDeque<Frame> stack = STACK.get();
        // The top frame is popped only if it belongs to this player, so an end call for another
        // player changes nothing.
        if (playerId != null && !stack.isEmpty() && playerId.equals(stack.peek().playerId())) {
            stack.pop();
        }
        if (stack.isEmpty()) {
            STACK.remove();
        }
    }

    public static Optional<class_1799> current(UUID playerId) {
        ArrayDeque<Frame> stack = STACK.get();
        if (stack.isEmpty()) {
            STACK.remove();
            return Optional.empty();
        }
        Frame frame = stack.peek();
        // Only the top frame is checked, so if another player's frame is on top, the result is
        // empty even when this player has deeper frames.
        if (playerId == null || !playerId.equals(frame.playerId())) {
            return Optional.empty();
        }
        class_1799 weapon = frame.weapon();
        return weapon == null || weapon.method_7960() ? Optional.empty() : Optional.of(weapon);
    }

    public static void clear(UUID playerId) {
        ArrayDeque<Frame> stack = STACK.get();
        if (playerId != null) {
            // Removes this player's frames at any depth, not just the top one.
            stack.removeIf(frame -> playerId.equals(frame.playerId()));
        }
        if (stack.isEmpty()) {
            STACK.remove();
        }
    }

    public static boolean active(UUID playerId) {
        if (playerId == null) return false;
        return STACK.get().stream().anyMatch(frame -> playerId.equals(frame.playerId()));
    }

    public static int depth(UUID playerId) {
        if (playerId == null) return 0;
        ArrayDeque<Frame> stack = STACK.get();
        int depth = 0;
        for (Frame frame : stack) {
            if (playerId.equals(frame.playerId())) depth++;
        }
        if (stack.isEmpty()) {
            STACK.remove();
        }
        return depth;
    }

    private record Frame(UUID playerId, class_1799 weapon) {
    }
}
