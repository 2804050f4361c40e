/*
 * Caches a summary of the local player's profile for display. requestFresh marks the cache stale
 * and sends REQUEST_PAUSE_PROFILE with an empty payload. update fills the fields and sets loaded,
 * so isLoaded distinguishes stale data from fresh data. clear empties everything.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.network.RenrenixPackets;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_310;

public final class ClientProfileSummary {
    private static boolean loaded;
    private static boolean created;
    private static String name = "";
    private static String occupation = "";
    private static String guildRank = "";
    private static String playerCode = "";

    private ClientProfileSummary() {
    }

    public static void requestFresh() {
        class_310 client = class_310.method_1551();
        // Without field_1724 or its field_3944, no request is sent and the cached data is wiped
        // instead.
        if (client.field_1724 == null || client.field_1724.field_3944 == null) {
            clear();
            return;
        }
        // Earlier values stay readable, but isLoaded reports false until update runs.
        loaded = false;
        ClientPlayNetworking.send(RenrenixPackets.REQUEST_PAUSE_PROFILE, new class_2540(Unpooled.buffer()));
    }

    public static void update(boolean profileCreated, String firstName, String lastName,
                              String visibleOccupation, String rank, String code) {
        created = profileCreated;
        // Trimmed parts are joined by a space and trimmed again so a missing part leaves no stray
        // space; e.g. null and " Dupont " give "Dupont".
        name = (safe(firstName) + " " + safe(lastName)).trim();
        occupation = safe(visibleOccupation);
        guildRank = safe(rank);
        playerCode = safe(code);
        loaded = true;
    }

    public static void clear() {
        loaded = false;
        created = false;
        name = "";
        occupation = "";
        guildRank = "";
        playerCode = "";
    }

    public static boolean isLoaded() {
        return loaded;
    }

    public static boolean isCreated() {
        return created;
    }

    public static String name() {
        return name;
    }

    public static String occupation() {
        return occupation;
    }

    public static String guildRank() {
        return guildRank;
    }

    public static String playerCode() {
        return playerCode;
    }

    private static String safe(String value) {
        // Turns null into "", so the getters never return null.
        return value == null ? "" : value.trim();
    }
}
