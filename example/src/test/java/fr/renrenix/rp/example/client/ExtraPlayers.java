package fr.renrenix.rp.example.client;

import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.example.ClientSession;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1934;
import net.minecraft.class_3222;

/** Players beyond ClientSession's Alice and Bob, joined as GameSession joins a player without a client (inside the game loader). */
final class ExtraPlayers {
    private ExtraPlayers() {
    }

    /** The named player, joined (connection events fired) on first call. */
    static class_3222 joined(ClientSession s, String name) {
        class_3222 online = s.server().method_3760().method_14566(name);
        if (online != null) return online;
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        class_3222 player = s.server().method_3760().join(name, uuid, 0);
        ServerPlayConnectionEvents.INIT.invoker().onPlayInit(player.field_13987, s.server());
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987,
                (channel, buf) -> ServerPlayNetworking.send(player, channel, buf), s.server());
        return player;
    }

    /** The named player joined with a created character (as a seeded profile gives), playing in survival. */
    static class_3222 withCharacter(ClientSession s, String name) {
        class_3222 player = joined(s, name);
        RpProfile profile = RpDataManager.get(player);
        profile.setFirstJoinCompleted(true);
        profile.setGuildCardCreated(true);
        profile.setFirstName(name);
        profile.setLastName("Test");
        player.method_7336(class_1934.field_9215);
        return player;
    }
}
