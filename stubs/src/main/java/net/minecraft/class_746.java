// Stand-in for the game (Yarn: client.network.ClientPlayerEntity), written from the mod's callers.
package net.minecraft;

public class class_746 extends class_742 {
    protected final class_310 field_3937; // client
    public final class_634 field_3944; // networkHandler
    public class_744 field_3913 = new class_744(); // input

    /** Stand-in: the client's own player in the given world, talking through the given network handler. */
    public class_746(class_310 client, class_638 world, class_634 networkHandler, com.mojang.authlib.GameProfile profile) {
        super(world, profile);
        this.field_3937 = client;
        this.field_3944 = networkHandler;
    }

    /** Closes the container screen's handler, and tells the server to close its own. */
    @Override
    public void method_7346() { // closeHandledScreen
        field_3944.method_2883(new class_2815(field_7512.field_7763));
        super.method_7346();
    }

    /** Asks the server to respawn the dead player (the death screen's respawn button). */
    public void method_7331() { field_3944.method_2883(new class_2799(class_2799.class_2800.field_12774)); } // requestRespawn
}
