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

    /** A cancel button that drops the connection and goes back to the parent screen. */
    @Override
    protected void method_25426() { // init
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), button -> {
            field_2409 = true;
            if (field_44971 != null) {
                field_44971.cancel(true);
                field_44971 = null;
            }
            if (field_2411 != null) field_2411.method_10747(class_2561.method_43471("connect.aborted"));
            field_22787.method_1507(field_2412);
        }).method_46434(field_22789 / 2 - 100, field_22790 / 4 + 132, 200, 20).method_46431());
    }

    /** The status line above the middle, then the widgets. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { // render
        method_25420(context);
        context.method_27534(field_22793, field_2413, field_22789 / 2, field_22790 / 2 - 50, 0xFFFFFF);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
