/*
 * Keeps a map keyed by UUID of vanished players, holding the invisible, silent and invulnerable
 * flags they had before. All three flags are set while a player is vanished and restored
 * afterwards. Hiding works by sending each non-staff viewer a class_7828 packet carrying the UUID
 * and a class_2716 packet carrying the entity id; staff receive neither. tick reapplies this every
 * 20 calls, and syncFor covers one viewer. set(player, false) resends the list entry and spawn
 * packet to non-staff viewers.
 */
package fr.renrenix.rp.data;

import fr.renrenix.rp.permissions.RenrenixPermissions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2596;
import net.minecraft.class_2703;
import net.minecraft.class_2716;
import net.minecraft.class_3222;
import net.minecraft.class_7828;
import net.minecraft.server.MinecraftServer;

/** Disparition staff : invisible pour les joueurs, mais normal pour l'équipe. */
public final class VanishManager {
    /**
     * A key's presence is the vanished flag; the value is used only to restore the original flags.
     */
    private static final Map<UUID, SavedState> VANISHED = new HashMap<>();
    /**
     * Counts tick calls and resets while nobody is vanished, so a new vanish starts a fresh
     * 20-call cycle.
     */
    private static int syncTicker = 0;

    private VanishManager() {
    }

    public static boolean isVanished(class_3222 player) { return VANISHED.containsKey(player.method_5667()); }

    public static boolean toggle(class_3222 player) { return set(player, !isVanished(player)); }

    /**
     * Returns the new vanished state. Original flags are saved only on the first enable, so
     * re-enabling never overwrites them with the hidden values.
     */
    public static boolean set(class_3222 player, boolean enabled) {
        if (enabled) {
            if (!isVanished(player)) VANISHED.put(player.method_5667(), new SavedState(player.method_5767(), player.method_5701(), player.method_5655()));
            applyHiddenState(player);
            hideFromNonStaff(player.method_5682(), player);
            return true;
        }
        SavedState state = VANISHED.remove(player.method_5667());
        // Disabling a player who is not vanished changes nothing.
        if (state == null) return false;
        player.method_5648(state.invisible());
        player.method_5803(state.silent());
        player.method_5684(state.invulnerable());
        showToPlayers(player.method_5682(), player);
        return false;
    }

    /**
     * Restores the saved flags but, unlike set(player, false), sends no show packets.
     */
    public static void clear(class_3222 player) {
        SavedState state = VANISHED.remove(player.method_5667());
        if (state != null) {
            player.method_5648(state.invisible());
            player.method_5803(state.silent());
            player.method_5684(state.invulnerable());
        }
    }

    public static void clearRuntime() { VANISHED.clear(); }

    /** Masque les joueurs disparus auprès d'un joueur non staff. */
    public static void syncFor(class_3222 viewer) {
        MinecraftServer server = viewer.method_5682();
        if (server == null || RenrenixPermissions.isStaff(viewer)) return;
        for (class_3222 vanished : server.method_3760().method_14571()) {
            if (vanished != viewer && isVanished(vanished)) hideFromViewer(viewer, vanished);
        }
    }

    /** Toutes les 20 ticks, oublie les joueurs déconnectés et réapplique la discrétion. */
    public static void tick(MinecraftServer server) {
        if (VANISHED.isEmpty()) {
            syncTicker = 0;
            return;
        }
        if (++syncTicker < 20) return;
        syncTicker = 0;
        // Entries whose UUID method_14602 no longer finds are dropped, along with their saved
        // flags, before hiding is reapplied.
        VANISHED.keySet().removeIf(id -> server.method_3760().method_14602(id) == null);
        for (class_3222 player : server.method_3760().method_14571()) {
            if (isVanished(player)) {
                applyHiddenState(player);
                hideFromNonStaff(server, player);
            }
        }
    }

    private static void applyHiddenState(class_3222 player) {
        player.method_5648(true);
        player.method_5803(true);
        player.method_5684(true);
    }

    private static void hideFromNonStaff(MinecraftServer server, class_3222 vanished) {
        for (class_3222 viewer : server.method_3760().method_14571()) {
            if (viewer != vanished && !RenrenixPermissions.isStaff(viewer))
                hideFromViewer(viewer, vanished);
        }
    }

    private static void hideFromViewer(class_3222 viewer, class_3222 vanished) {
        viewer.field_13987.method_14364(new class_7828(List.of(vanished.method_5667())));
        viewer.field_13987.method_14364(new class_2716(new int[]{vanished.method_5628()}));
    }

    private static void showToPlayers(MinecraftServer server, class_3222 player) {
        class_2703 tabPacket = class_2703.method_43886(List.of(player));
        for (class_3222 viewer : server.method_3760().method_14571()) {
            if (viewer == player || RenrenixPermissions.isStaff(viewer)) continue;
            viewer.field_13987.method_14364((class_2596) tabPacket);
            // The spawn packet goes only when method_5858 is at most 128 * 128 = 16384; viewers
            // farther away get only the list entry.
            if (viewer.method_5858(player) <= 128.0 * 128.0)
                viewer.field_13987.method_14364(player.method_18002());
        }
    }

    private record SavedState(boolean invisible, boolean silent, boolean invulnerable) {
    }
}
