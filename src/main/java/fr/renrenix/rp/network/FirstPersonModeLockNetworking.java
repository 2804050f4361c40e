/*
 * Sends a player a single boolean on the firstperson_staff_mode channel, telling whether
 * RenrenixPermissions treats them as staff.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.permissions.RenrenixPermissions;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** Indique au client si le joueur fait partie du staff, pour le verrou du mode première personne. */
public final class FirstPersonModeLockNetworking {
    public static final class_2960 STAFF_MODE_STATE =
            new class_2960("renrenix_rp", "firstperson_staff_mode");

    private FirstPersonModeLockNetworking() {
    }

    public static void send(class_3222 target) {
        // Null targets and clients without this channel receive nothing, so callers need no check
        // of their own.
        if (target == null || !ServerPlayNetworking.canSend(target, STAFF_MODE_STATE)) {
            return;
        }
        class_2540 payload = PacketByteBufs.create();
        payload.writeBoolean(RenrenixPermissions.isStaff(target));
        ServerPlayNetworking.send(target, STAFF_MODE_STATE, payload);
    }
}
