// Stand-in for the game (Yarn: server.network.ServerPlayerEntity), written from the mod's callers.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.impl.StandInHooks;

/**
 * A player on the server. Messages it receives are printed as "[to NAME] text" (by its client for the player of the
 * client side); its permission
 * level is the server's for its profile; its game mode lives in its interaction manager.
 */
public class class_3222 extends class_1657 {
    public class_3244 field_13987; // networkHandler
    public final net.minecraft.server.MinecraftServer field_13995; // server
    public final class_3225 field_13974; // interactionManager
    public int field_13967; // pingMilliseconds
    private class_1297 cameraEntity;
    private boolean disconnected;
    private int screenHandlerSyncId;
    /** Sends what the player's screen handlers hold to its client: the whole contents, then each changed slot. */
    private final class_5916 field_29180 = new class_5916() { // screenHandlerSyncHandler
        @Override public void method_34263(class_1703 handler, class_2371<class_1799> stacks, class_1799 cursorStack, int[] properties) {
            if (field_13987 != null) field_13987.method_14364(new class_2649(handler.field_7763, handler.method_37422(), stacks, cursorStack));
        }

        @Override public void method_34261(class_1703 handler, int slot, class_1799 stack) {
            if (field_13987 != null) field_13987.method_14364(new class_2653(handler.field_7763, handler.method_37422(), slot, stack));
        }

        @Override public void method_34262(class_1703 handler, class_1799 stack) {
            if (field_13987 != null) field_13987.method_14364(new class_2653(-1, handler.method_37421(), -1, stack));
        }
    };

    public class_3222(net.minecraft.server.MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, world.method_43126(), 0.0F, profile);
        this.field_13995 = server;
        this.field_13974 = new class_3225(this);
        this.cameraEntity = this;
        field_13974.method_14261(server.method_3790(), null);
        method_14235(field_7498); // its inventory is kept in step with its client from the start (whole when a client joins)
    }

    public class_3218 method_51469() { return (class_3218) method_37908(); } // getServerWorld

    @Override public net.minecraft.server.MinecraftServer method_5682() { return field_13995; } // getServer

    // ---- messages

    @Override
    public void method_43496(class_2561 message) { method_7353(message, false); } // sendMessage

    /**
     * To the player of the client side: the game message packet, which its client shows (and prints); to another
     * player: printed "[to NAME] text".
     */
    @Override
    public void method_7353(class_2561 message, boolean overlay) { // sendMessage
        if (StandInHooks.hasClient(this)) field_13987.method_14364(new class_7439(message, overlay));
        else System.out.println("[to " + method_5820() + "] " + message.getString());
    }

    public void method_43502(class_2561 message, boolean overlay) { method_7353(message, overlay); } // sendMessageToClient

    @Override public boolean method_9200() { return method_51469().method_8450().method_8355(class_1928.field_19400); } // shouldReceiveFeedback

    @Override public boolean method_9202() { return true; } // shouldTrackOutput

    @Override public boolean method_9201() { return true; } // shouldBroadcastConsoleToOps

    // ---- permission and game mode

    @Override protected int method_5691() { return field_13995.method_3835(method_7334()); } // getPermissionLevel

    @Override public boolean method_5687(int permissionLevel) { return method_5691() >= permissionLevel; } // hasPermissionLevel

    public boolean method_7336(class_1934 gameMode) { // changeGameMode
        if (!field_13974.method_30118(gameMode)) return false;
        if (gameMode == class_1934.field_9219) method_5848();
        else method_14224(this);
        field_13987.method_14364(new class_2668(class_2668.field_25648, gameMode.method_8379()));
        method_7355();
        return true;
    }

    @Override public boolean method_7337() { return field_13974.method_14257() == class_1934.field_9220; } // isCreative

    @Override public boolean method_7325() { return field_13974.method_14257() == class_1934.field_9219; } // isSpectator

    // ---- camera, teleport, connection

    public class_1297 method_14242() { return cameraEntity == null ? this : cameraEntity; } // getCameraEntity

    public void method_14224(class_1297 entity) { this.cameraEntity = entity == null ? this : entity; } // setCameraEntity

    /** Moves the player to the world and position (another world: it leaves the old one, then Fabric's AFTER_PLAYER_CHANGE_WORLD). */
    public void method_14251(class_3218 targetWorld, double x, double y, double z, float yaw, float pitch) { // teleport
        method_14224(this);
        method_5848();
        if (targetWorld != method_37908()) {
            class_3218 old = method_51469();
            old.onEntityRemoved(this);
            method_5808(x, y, z, yaw, pitch);
            setWorld(targetWorld);
            targetWorld.method_18213(this);
            ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.invoker().afterChangeWorld(this, old, targetWorld);
        } else {
            method_5808(x, y, z, yaw, pitch);
        }
    }

    public boolean method_14239() { return disconnected; } // isDisconnected

    public void method_14231() { this.disconnected = true; method_5848(); } // onDisconnect

    // ---- screens

    /** Opens the factory's screen handler (the client side is another part's). */
    @Override
    public OptionalInt method_17355(class_3908 factory) { // openHandledScreen
        if (factory == null) return OptionalInt.empty();
        if (field_7512 != field_7498) method_7346();
        screenHandlerSyncId = screenHandlerSyncId % 100 + 1;
        class_1703 handler = factory.createMenu(screenHandlerSyncId, method_31548(), this);
        if (handler == null) return OptionalInt.empty();
        field_13987.method_14364(new class_3944(handler.field_7763, handler.method_17358(), factory.method_5476()));
        method_14235(handler);
        this.field_7512 = handler;
        return OptionalInt.of(screenHandlerSyncId);
    }

    /** The opened handler's contents go to the client, whole, and then each change at the player's ticks. */
    public void method_14235(class_1703 handler) { // onScreenHandlerOpened
        handler.method_34248(field_29180);
    }

    @Override
    public void method_7346() { // closeHandledScreen
        field_7512.method_7595(this);
        super.method_7346();
    }

    // ---- tick, death, respawn

    public void method_14226() {} // playerTick

    /** A tick; then the client is sent what changed in the player's inventory and open screen handler. */
    @Override
    public void method_5773() { // tick
        super.method_5773();
        method_14226();
        field_7498.method_7623();
        if (field_7512 != field_7498) field_7512.method_7623();
    }

    /** Copies what a respawned player keeps from the old one: everything when alive, else its game modes and ender chest. */
    public void method_14203(class_3222 oldPlayer, boolean alive) { // copyFrom
        if (alive) method_5651(oldPlayer.method_5647(new class_2487()));
        field_13974.method_14261(oldPlayer.field_13974.method_14257(), oldPlayer.field_13974.method_30119());
        this.field_7486 = oldPlayer.method_7274();
    }

    @Override
    public void method_6078(class_1282 source) { // onDeath
        super.method_6078(source);
        class_2561 message = source.method_5506(this);
        field_13987.method_14364(new class_5892(method_5628(), message));
        field_13995.method_3760().method_43514(message, false);
    }

    @Override
    public void method_7324(class_1297 target) { // attack
        if (method_7325()) { method_14224(target); return; }
        super.method_7324(target);
    }
}
