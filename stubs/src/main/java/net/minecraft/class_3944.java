// Stand-in for the game (Yarn: network.packet.s2c.play.OpenScreenS2CPacket), written from the host's needs
// (the server player's openHandledScreen sends it, the client's network handler opens the screen).
package net.minecraft;

public class class_3944 implements class_2596<class_2602> {
    private final int field_17436; // syncId
    private final class_3917<?> field_17437; // screenHandlerId
    private final class_2561 field_17438; // name

    public class_3944(int syncId, class_3917<?> type, class_2561 name) {
        this.field_17436 = syncId;
        this.field_17437 = type;
        this.field_17438 = name;
    }

    @Override public void method_11054(class_2602 listener) { listener.method_17587(this); } // apply

    public int method_17592() { return field_17436; } // getSyncId

    public class_3917<?> method_17593() { return field_17437; } // getScreenHandlerType

    public class_2561 method_17594() { return field_17438; } // getName
}
