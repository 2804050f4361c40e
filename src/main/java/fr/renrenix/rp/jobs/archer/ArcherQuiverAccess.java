/*
 * Decides whether a player may use the quiver. The player must wear the renrenix_rp:archer_top
 * item in the slot checked by equipped, be alive and not be a spectator. Then the client-side
 * world consults the registered predicate, while the server requires an active archer job.
 */
package fr.renrenix.rp.jobs.archer;

import fr.renrenix.rp.jobs.combat.JobCombatSupport;

import java.util.function.Predicate;

import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public final class ArcherQuiverAccess {
    private static final class_2960 CHEST = new class_2960("renrenix_rp", "archer_top");
    /**
     * Denies everyone on the client until a predicate is registered.
     */
    private static Predicate<class_1657> clientPermission = player -> false;

    private ArcherQuiverAccess() {}
    public static void clientPermission(Predicate<class_1657> permission) { clientPermission = permission; }

    public static boolean equipped(class_1657 player) {
        // The item is looked up in the registry by identifier on every call and compared to the
        // stack in that slot.
        return player != null && !player.method_6118(class_1304.field_6174).method_7960()
                && player.method_6118(class_1304.field_6174)
                .method_31574(class_7923.field_41178.method_10223(CHEST));
    }

    /** On the client the registered permission decides; on the server the active archer job does. */
    public static boolean enabled(class_1657 player) {
        if (!equipped(player) || !player.method_5805() || player.method_7325()) return false;
        return player.method_37908().field_9236
                ? clientPermission.test(player)
                : player instanceof class_3222 server && JobCombatSupport.active(server, "archer");
    }
}
