// Stand-in for the game (Yarn: network.packet.c2s.play.PlayerInteractEntityC2SPacket), written from the mod's callers.
package net.minecraft;

/** A click on an entity: attack, interact with a hand, or interact at a point (relative to the entity). */
public class class_2824 implements class_2596<class_2792> {
    private final int entityId;
    private final boolean playerSneaking;
    private final java.util.function.Consumer<class_2824.class_5908> type;

    private class_2824(int entityId, boolean playerSneaking, java.util.function.Consumer<class_2824.class_5908> type) {
        this.entityId = entityId;
        this.playerSneaking = playerSneaking;
        this.type = type;
    }

    public static class_2824 method_34206(class_1297 entity, boolean sneaking) { return new class_2824(entity.method_5628(), sneaking, class_2824.class_5908::method_34218); } // attack
    public static class_2824 method_34207(class_1297 entity, boolean sneaking, class_1268 hand) { return new class_2824(entity.method_5628(), sneaking, h -> h.method_34219(hand)); } // interact
    public static class_2824 method_34208(class_1297 entity, boolean sneaking, class_1268 hand, class_243 pos) { return new class_2824(entity.method_5628(), sneaking, h -> h.method_34220(hand, pos)); } // interactAt

    public class_1297 method_12248(class_3218 world) { return world.method_8469(entityId); } // getEntity
    public boolean method_30007() { return playerSneaking; } // isPlayerSneaking
    public void method_34209(class_2824.class_5908 handler) { type.accept(handler); } // handle

    @Override public void method_11054(class_2792 listener) { listener.method_12062(this); } // apply

    // network.packet.c2s.play.PlayerInteractEntityC2SPacket$Handler
    public interface class_5908 {
        void method_34219(class_1268 hand); // interact
        void method_34220(class_1268 hand, class_243 pos); // interactAt
        void method_34218(); // attack
    }
}
