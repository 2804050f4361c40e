// Stand-in for the game (Yarn: server.network.ServerPlayNetworkHandler), written from the mod's callers.
package net.minecraft;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.impl.StandInHooks;

/**
 * A player's connection on the server side: packets go to its connection (if any). A disconnect closes the connection;
 * the server's next tick sees it closed and calls onDisconnected, which fires Fabric's DISCONNECT and removes the player.
 */
public class class_3244 implements class_5629, class_2792 {
    private final net.minecraft.server.MinecraftServer field_14148; // server
    public final class_2535 field_14127; // connection
    public class_3222 field_14140; // player
    /** What the last block use answered: read by the start for a player with no client here, in place of its client's prediction. */
    public class_1269 lastBlockUse = class_1269.field_5811;

    public class_3244(net.minecraft.server.MinecraftServer server, class_2535 connection, class_3222 player) {
        this.field_14148 = server;
        this.field_14127 = connection;
        this.field_14140 = player;
        player.field_13987 = this;
    }

    @Override public boolean method_48106() { return !field_14140.method_14239() && (field_14127 == null || field_14127.method_10758()); } // isConnectionOpen

    public class_3222 method_32311() { return field_14140; } // getPlayer

    /** Sends the packet on the connection; the connected player's client (one process) gets it at once. */
    @Override
    public void method_14364(class_2596<?> packet) { // sendPacket
        if (field_14127 != null) field_14127.method_10743(packet);
        StandInHooks.deliverToClient(field_14140, packet);
    }

    /**
     * A block-breaking action (start, abort, stop) goes to the interaction manager; the use key released stops the
     * player's item use (its release runs); the other actions are not modelled.
     */
    @Override
    public void method_12066(class_2846 packet) { // onPlayerAction
        class_2846.class_2847 action = packet.method_12363();
        if (action == class_2846.class_2847.field_12974) {
            field_14140.method_6075();
            return;
        }
        if (action == class_2846.class_2847.field_12968 || action == class_2846.class_2847.field_12971 || action == class_2846.class_2847.field_12973) {
            field_14140.field_13974.method_14263(packet.method_12362(), action, packet.method_12360(), field_14140.method_51469().method_31600(), packet.method_42079());
        }
    }

    /** A player hits or uses an entity within reach (6 blocks from the eyes to its box). */
    @Override
    public void method_12062(class_2824 packet) { // onPlayerInteractEntity
        class_3218 world = field_14140.method_51469();
        class_1297 target = packet.method_12248(world);
        field_14140.method_5660(packet.method_30007());
        if (target == null || !world.method_8621().method_11952(target.method_24515())) return;
        if (target.method_5829().method_49271(field_14140.method_33571()) >= 36.0D) return;
        // Fabric fires UseEntityCallback / AttackEntityCallback first in each branch: a result other than PASS ends it.
        packet.method_34209(new class_2824.class_5908() {
            @Override public void method_34219(class_1268 hand) {
                if (UseEntityCallback.EVENT.invoker().interact(field_14140, world, hand, target, null) != class_1269.field_5811) return;
                field_14140.method_7287(target, hand);
            }

            @Override public void method_34220(class_1268 hand, class_243 pos) {
                class_3966 hit = new class_3966(target, pos.method_1019(target.method_19538()));
                UseEntityCallback.EVENT.invoker().interact(field_14140, world, hand, target, hit);
            }

            @Override public void method_34218() {
                if (AttackEntityCallback.EVENT.invoker().interact(field_14140, world, class_1268.field_5808, target, null) != class_1269.field_5811) return;
                if (target != field_14140) field_14140.method_7324(target);
            }
        });
    }

    /**
     * A hand used on a block: within 6 blocks of the eyes (and 8 of the feet), below the build height and inside the
     * world border, the interaction manager uses it; then the client gets the state of the block and of the one beside
     * the clicked face, as the game sends them.
     */
    @Override
    public void method_12046(class_2885 packet) { // onPlayerInteractBlock
        lastBlockUse = class_1269.field_5811;
        class_3218 world = field_14140.method_51469();
        class_1268 hand = packet.method_12546();
        class_3965 hit = packet.method_12543();
        class_2338 pos = hit.method_17777();
        if (field_14140.method_33571().method_1025(class_243.method_24953(pos)) > 36.0D) return;
        if (pos.method_10264() < world.method_31600() && field_14140.method_5649(pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D) < 64.0D
                && world.method_8505(field_14140, pos)) {
            lastBlockUse = field_14140.field_13974.method_14262(field_14140, world, field_14140.method_5998(hand), hand, hit);
        }
        method_14364(new class_2626(world, pos));
        method_14364(new class_2626(world, pos.method_10093(hit.method_17780())));
    }

    /** A hand's item used in the air: the interaction manager uses it unless the hand is empty. */
    @Override
    public void method_12065(class_2886 packet) { // onPlayerInteractItem
        class_1268 hand = packet.method_12551();
        class_1799 stack = field_14140.method_5998(hand);
        if (!stack.method_7960()) field_14140.field_13974.method_14256(field_14140, field_14140.method_51469(), stack, hand);
    }

    /** The selected hotbar slot (0 to 8; others are ignored); an item being used in the main hand stops. */
    @Override
    public void method_12056(class_2868 packet) { // onUpdateSelectedSlot
        int slot = packet.method_12442();
        if (slot < 0 || slot >= 9) return;
        if (field_14140.method_31548().field_7545 != slot && field_14140.method_6058() == class_1268.field_5808) field_14140.method_6021();
        field_14140.method_31548().field_7545 = slot;
    }

    /**
     * A click on a slot of the open screen handler: run on the server's handler unless it is another one, the player a
     * spectator (the client gets the whole contents back) or the handler unusable; then the client gets the slots that
     * changed.
     */
    @Override
    public void method_12076(class_2813 packet) { // onClickSlot
        class_1703 handler = field_14140.field_7512;
        if (handler.field_7763 != packet.method_12194()) return;
        if (field_14140.method_7325()) {
            handler.method_34252();
            return;
        }
        if (!handler.method_7597(field_14140)) return;
        handler.method_7593(packet.method_12192(), packet.method_12193(), packet.method_12195(), field_14140);
        handler.method_7623();
    }

    /** The client closed its container screen: the server closes the handler it has open, if it is that one. */
    @Override
    public void method_12054(class_2815 packet) { // onCloseHandledScreen
        if (field_14140.field_7512.field_7763 == packet.method_36168()) field_14140.method_7346();
    }

    /** The sneak key pressed or released (the other modes are not sent here). */
    @Override
    public void method_12045(class_2848 packet) { // onClientCommand
        switch (packet.method_12365()) {
            case field_12979 -> field_14140.method_5660(true);
            case field_12984 -> field_14140.method_5660(false);
        }
    }

    /** The death screen's respawn: a dead player is respawned by the player manager, on this same connection. */
    @Override
    public void method_12068(class_2799 packet) { // onClientStatus
        if (packet.method_12119() != class_2799.class_2800.field_12774 || field_14140.method_6032() > 0.0F) return;
        field_14140 = field_14148.method_3760().method_14556(field_14140, false);
    }

    public void method_14363(double x, double y, double z, float yaw, float pitch) { field_14140.method_5808(x, y, z, yaw, pitch); } // requestTeleport

    /** Prints the reason and closes the connection; the player leaves at the server's next tick, as in the game. */
    public void method_14367(class_2561 reason) { // disconnect
        System.out.println("[" + field_14140.method_5820() + " disconnected: " + reason.getString() + "]");
        field_14127.method_10747(reason);
    }

    /**
     * On the server thread, once: Fabric API fires DISCONNECT (with the client side's DISCONNECT when this is the player
     * of the client here), then the player is taken off the server.
     */
    @Override public void method_10839(class_2561 reason) { // onDisconnected
        if (field_14140.method_14239()) return;
        if (StandInHooks.isConnected(field_14140)) StandInHooks.playerLeft();
        else ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, field_14148);
        field_14148.method_3760().method_14611(field_14140);
    }
}
