package fr.renrenix.rp.client.screen;

import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Client exit helpers: quitting the game or leaving the current world for a
 * destination screen.
 */
final class RenrenixExitActions {
    private RenrenixExitActions() {
    }

    static void quitClient(class_310 client) {
        if (client != null) client.method_1592();
    }

    /**
     * A null client does nothing. With no world loaded the destination is simply shown; otherwise
     * method_8525() runs on the world before method_18096 switches to the destination.
     */
    static void leaveWorld(class_310 client, class_437 destination) {
        if (client == null) return;
        if (client.field_1687 == null) {
            client.method_1507(destination);
            return;
        }
        var world = client.field_1687;
        world.method_8525();
        client.method_18096(destination);
    }
}
