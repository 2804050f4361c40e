/*
 * Decides which music to block, using only the namespace of the sound id. The namespaces blocked
 * are minecraft, conquest and conquestrefabricated. The in-world variant also requires the
 * caller's inWorld flag and category field_15253.
 */
package fr.renrenix.rp.client.sound;

/** Identifie les musiques vanilla et Conquest à bloquer pendant que le joueur est en jeu. */
public final class VanillaMusicSuppressionPolicy {
    private VanillaMusicSuppressionPolicy() {
    }

    public static boolean blocks(net.minecraft.class_5195 music) {
        // A null music or a null method_27279 means nothing to block.
        if (music == null || music.method_27279() == null) return false;
        net.minecraft.class_3414 event = music.method_27279().comp_349();
        return event != null && blocks(event.method_14833());
    }

    static boolean blocks(net.minecraft.class_2960 soundId) {
        // Only the namespace counts, so any path under a listed namespace matches.
        return soundId != null && switch (soundId.method_12836()) {
            case "minecraft", "conquest", "conquestrefabricated" -> true;
            default -> false;
        };
    }

    public static boolean blocksInWorld(boolean inWorld, net.minecraft.class_1113 sound) {
        return sound != null && blocksInWorld(inWorld, sound.method_4775(), sound.method_4774());
    }

    static boolean blocksInWorld(boolean inWorld, net.minecraft.class_2960 soundId,
                                 net.minecraft.class_3419 category) {
        return inWorld && category == net.minecraft.class_3419.field_15253 && blocks(soundId);
    }
}
