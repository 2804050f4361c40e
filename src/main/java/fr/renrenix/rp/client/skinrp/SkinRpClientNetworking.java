/*
 * Receives skin-state packets, validates each one fully on the network thread, and passes the
 * result to the client thread, which replaces or patches the store in SkinRpClientSkins. Joining a
 * server clears local skins and requests the full state, and disconnecting or stopping clears them
 * again. Nothing is registered when runtime application is off at startup. The receiver and apply
 * both check the flag again, so switching it off later stops packets from taking effect.
 */
package fr.renrenix.rp.client.skinrp;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.client.screen.SkinRpCreatorFlow;
import fr.renrenix.rp.network.SkinRpPackets;
import fr.renrenix.rp.skin.SkinRpAppearance;
import fr.renrenix.rp.skin.SkinRpCatalog;
import fr.renrenix.rp.skin.SkinRpCodec;
import fr.renrenix.rp.skin.SkinRpFeature;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;

public final class SkinRpClientNetworking {
    private SkinRpClientNetworking() {
    }

    public static void register() {
        if (!SkinRpFeature.isRuntimeApplicationEnabled()) {
            return;
        }

        ClientPlayNetworking.registerGlobalReceiver(SkinRpPackets.STATE, (client, handler, buf, responseSender) -> {
            if (!SkinRpFeature.isRuntimeApplicationEnabled()) {
                return;
            }
            // Le paquet est entierement lu sur le thread reseau, puis applique sur le client Minecraft.
            Optional<DecodedState> decoded = decode(buf);
            if (decoded.isEmpty()) {
                RenrenixRpMod.LOGGER.warn("Synchronisation Skin RP client ignoree : paquet invalide");
                return;
            }

            // Store changes are deferred to the client thread. The decoded state is immutable, so
            // it can be handed across.
            client.execute(() -> apply(decoded.get()));
        });

        // Clears skins left from a previous server before asking for the state. The empty request
        // is sent only when the server can receive that channel.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(() -> {
            SkinRpClientSkins.clear();
            if (ClientPlayNetworking.canSend(SkinRpPackets.REQUEST_STATE)) {
                ClientPlayNetworking.send(SkinRpPackets.REQUEST_STATE, new class_2540(Unpooled.buffer()));
            }
        }));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> {
            SkinRpCreatorFlow.clear();
            SkinRpClientSkins.clear();
        }));
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> SkinRpClientSkins.clear());
    }

    /**
     * Reads the whole packet or nothing: protocol version, replace flag, a count from 0 to 150,
     * then a UUID and a presence flag per entry. A present entry adds enabled, has-appearance, a
     * revision and, if flagged, an appearance read by SkinRpCodec. Any bad value, invalid profile,
     * leftover byte or runtime exception (such as reading past the buffer end) returns empty, so a
     * partly valid packet changes nothing.
     */
    static Optional<DecodedState> decode(class_2540 buf) {
        try {
            if (!SkinRpCatalog.isSupportedProtocolVersion(buf.method_10816())) {
                return Optional.empty();
            }
            boolean replace = buf.readBoolean();
            int count = buf.method_10816();
            if (count < 0 || count > 150) {
                return Optional.empty();
            }

            List<DecodedEntry> entries = new ArrayList<>(count);
            Set<UUID> seen = new HashSet<>();
            for (int index = 0; index < count; index++) {
                UUID playerId = buf.method_10790();
                // A UUID repeated in one packet rejects the whole packet instead of letting the
                // later entry win.
                if (!seen.add(playerId)) {
                    return Optional.empty();
                }
                boolean present = buf.readBoolean();
                if (!present) {
                    entries.add(DecodedEntry.removal(playerId));
                    continue;
                }

                boolean enabled = buf.readBoolean();
                boolean hasAppearance = buf.readBoolean();
                long revision = buf.method_10792();
                if (revision < 0) {
                    return Optional.empty();
                }
                SkinRpAppearance appearance = null;
                if (hasAppearance) {
                    Optional<SkinRpAppearance> decodedAppearance = SkinRpCodec.read(buf);
                    if (decodedAppearance.isEmpty()) {
                        return Optional.empty();
                    }
                    appearance = decodedAppearance.get();
                }
                SkinRpClientSkins.Profile profile = new SkinRpClientSkins.Profile(enabled, appearance, revision);
                if (!profile.isValid()) {
                    return Optional.empty();
                }
                entries.add(DecodedEntry.present(playerId, profile));
            }

            // Trailing bytes mean the layout did not match, so the packet is rejected even though
            // every entry parsed.
            if (buf.readableBytes() != 0) {
                return Optional.empty();
            }
            return Optional.of(new DecodedState(replace, List.copyOf(entries)));
        } catch (RuntimeException exception) {
            return Optional.empty();
        }
    }

    private static void apply(DecodedState state) {
        if (!SkinRpFeature.isRuntimeApplicationEnabled()) {
            return;
        }
        // Replace mode swaps the store for exactly the present entries. Removal entries are left
        // out, and revisions are not compared with stored ones.
        if (state.replace()) {
            Map<UUID, SkinRpClientSkins.Profile> replacement = new LinkedHashMap<>();
            for (DecodedEntry entry : state.entries()) {
                if (entry.present()) {
                    replacement.put(entry.uuid(), entry.profile());
                }
            }
            SkinRpClientSkins.replace(replacement);
            return;
        }

        // Incremental updates go through the revision check in update, so older revisions are
        // ignored, while removals always apply.
        for (DecodedEntry entry : state.entries()) {
            if (entry.present()) {
                SkinRpClientSkins.update(entry.uuid(), entry.profile());
            } else {
                SkinRpClientSkins.remove(entry.uuid());
            }
        }
    }

    record DecodedState(boolean replace, List<DecodedEntry> entries) {
    }

    /**
     * Removal entries carry a null profile, so read profile only when present is true.
     */
    record DecodedEntry(UUID uuid, boolean present, SkinRpClientSkins.Profile profile) {
        static DecodedEntry present(UUID uuid, SkinRpClientSkins.Profile profile) {
            return new DecodedEntry(uuid, true, profile);
        }

        static DecodedEntry removal(UUID uuid) {
            return new DecodedEntry(uuid, false, null);
        }
    }
}
