// Stand-in for the game (Yarn: client.network.ClientPlayNetworkHandler), written from the mod's callers.
// Keeps the player list; chat commands go to the hooks that the host sets; game packets go to the server's handler of
// the connected player, and the server's game packets handed to it (see StandInHooks) open handled screens, set
// the interaction manager's game mode, open or close the death screen, fill the player's inventory and open screen
// handler and set blocks on the client's world.
package net.minecraft;

import net.fabricmc.fabric.impl.StandInHooks;

public class class_634 implements class_2602 {
    private final class_310 field_3690; // client
    private final com.mojang.authlib.GameProfile field_3697; // profile
    private final java.util.Map<java.util.UUID, class_640> field_3693 = new java.util.LinkedHashMap<>(); // playerListEntries
    /** Stand-in only: receives each chat command the client sends, without the slash (set by the host). */
    public java.util.function.Consumer<String> commandSink = command -> {};
    /** Stand-in only: receives each chat message the client sends (set by the host). */
    public java.util.function.Consumer<String> chatSink = message -> {};
    /** Stand-in only: the connection to the server (open until disconnected). */
    private final class_2535 connection = new class_2535();

    public class_634(class_310 client, com.mojang.authlib.GameProfile profile) {
        this.field_3690 = client;
        this.field_3697 = profile;
    }

    public com.mojang.authlib.GameProfile method_2879() { return field_3697; } // getProfile

    public class_640 method_2871(java.util.UUID uuid) { return field_3693.get(uuid); } // getPlayerListEntry

    /** Stand-in only: adds a player list entry (as the server's player list packet would). */
    public class_640 addPlayerListEntry(com.mojang.authlib.GameProfile profile) {
        return field_3693.computeIfAbsent(profile.getId(), id -> new class_640(profile, false));
    }

    public void removePlayerListEntry(java.util.UUID uuid) { field_3693.remove(uuid); }

    public java.util.Collection<class_640> method_2880() { return java.util.Collections.unmodifiableCollection(field_3693.values()); } // getPlayerList

    public java.util.Collection<class_640> method_45732() { return method_2880(); } // getListedPlayerListEntries

    public void method_2883(class_2596 packet) { StandInHooks.deliverToServer(this, packet); } // sendPacket

    public void method_45730(String command) { commandSink.accept(command); } // sendChatCommand

    public void method_45729(String content) { chatSink.accept(content); } // sendChatMessage

    public class_637 method_2875() { return null; } // getCommandSource

    public class_2535 method_48296() { return connection; } // getConnection

    @Override
    public void method_11085(class_2668 packet) { // onGameStateChange
        if (packet.method_11491() == class_2668.field_25648 && field_3690.field_1761 != null) {
            field_3690.field_1761.method_2907(class_1934.method_8384((int) packet.method_11492()));
        }
    }

    @Override
    public void method_43596(class_7439 packet) { field_3690.method_44714().method_44736(packet.content(), packet.overlay()); } // onGameMessage

    @Override
    public void method_17587(class_3944 packet) { // onOpenScreen
        class_3929.method_17541(packet.method_17593(), field_3690, packet.method_17592(), packet.method_17594());
    }

    /** The client's own player died: the death screen opens (the game rule for an immediate respawn is not modelled). */
    @Override
    public void method_34075(class_5892 packet) { // onDeathMessage
        if (field_3690.field_1724 != null && packet.method_34144() == field_3690.field_1724.method_5628()) {
            field_3690.method_1507(new class_418(packet.method_34145(), false));
        }
    }

    /** The server respawned the player: its game mode is set and the death screen closes (the player object stays). */
    @Override
    public void method_11117(class_2724 packet) { // onPlayerRespawn
        if (field_3690.field_1761 != null) field_3690.field_1761.method_2907(packet.method_11780());
        if (field_3690.field_1755 instanceof class_418) field_3690.method_1507(null);
    }

    /** A block as the server has it: set on the client's world. */
    @Override
    public void method_11136(class_2626 packet) { field_3690.field_1687.method_41928(packet.method_11309(), packet.method_11308(), 19); } // onBlockUpdate

    /** The slots of the player's inventory (sync id 0) or of its open screen handler, as the server has them. */
    @Override
    public void method_11153(class_2649 packet) { // onInventory
        class_1657 player = field_3690.field_1724;
        class_1703 handler = packet.method_11440() == 0 ? player.field_7498 : player.field_7512;
        if (handler.field_7763 == packet.method_11440()) handler.method_7610(packet.method_37438(), packet.method_11441(), packet.method_37437());
    }

    /** One slot as the server has it: the cursor stack (sync id -1), the inventory's slot (-2), or the handler's slot. */
    @Override
    public void method_11109(class_2653 packet) { // onScreenHandlerSlotUpdate
        class_1657 player = field_3690.field_1724;
        int syncId = packet.method_11452();
        int slot = packet.method_11450();
        class_1799 stack = packet.method_11449();
        if (syncId == -1) player.field_7512.method_34254(stack);
        else if (syncId == -2) player.method_31548().method_5447(slot, stack);
        else if (syncId == 0 && slot >= 0 && slot < player.field_7498.field_7761.size()) player.field_7498.method_7619(slot, packet.method_37439(), stack);
        else if (syncId == player.field_7512.field_7763 && slot >= 0 && slot < player.field_7512.field_7761.size()) player.field_7512.method_7619(slot, packet.method_37439(), stack);
    }
}
