package fr.renrenix.rp.compat.melodies;

import net.minecraft.class_2487;

/**
 * Immersive Melodies instruments belong to players: mobs neither pick them up, equip them, pose
 * with them nor play notes.
 */
public final class ImmersiveMelodiesEntityPolicy {
    private ImmersiveMelodiesEntityPolicy() {
    }

    public static boolean allowsPerformer(boolean player) {
        return player;
    }

    /**
     * True when the instrument's tick must not run. The stack data does not change the answer:
     * whatever melody it stores, nothing plays in a non-player's hands.
     */
    public static boolean stopNonPlayer(boolean player, class_2487 stackNbt) {
        return !allowsPerformer(player);
    }
}
