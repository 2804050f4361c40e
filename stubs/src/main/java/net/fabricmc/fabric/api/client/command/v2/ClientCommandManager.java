// Stand-in for Fabric API (fabric-command-api-v2: ClientCommandManager), written from the mod's callers.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.fabricmc.fabric.impl.StandInHooks;

public final class ClientCommandManager {
    private ClientCommandManager() {
    }

    /** The dispatcher of the current connection (built when the client joins), or null outside a world. */
    public static CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() {
        return StandInHooks.clientCommandDispatcher();
    }

    public static LiteralArgumentBuilder<FabricClientCommandSource> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }
}
