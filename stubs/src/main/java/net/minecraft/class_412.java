// Stand-in for the game (Yarn: client.gui.screen.ConnectScreen), written from the mod's callers.
package net.minecraft;

// Stand-in: no network here; connecting shows the screen and stays there.
public class class_412 extends class_437 {
    private volatile class_2535 field_2411; // connection
    private volatile boolean field_2409; // connectingCancelled
    private final class_437 field_2412; // parent
    private class_2561 field_2413 = class_2561.method_43471("connect.connecting"); // status
    private io.netty.channel.ChannelFuture field_44971; // future

    private class_412(class_437 parent) {
        super(class_2561.method_43471("connect.connecting"));
        this.field_2412 = parent;
    }

    public static void method_36877(class_437 screen, class_310 client, class_639 address, class_642 info, boolean quickPlay) { // connect
        client.method_1507(new class_412(screen));
    }

    @Override
    public boolean method_25422() { return false; } // shouldCloseOnEsc
}
