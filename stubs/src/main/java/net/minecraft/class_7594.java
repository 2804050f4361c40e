// Stand-in for the game (Yarn: client.network.message.MessageHandler), written from the host's needs (the client's
// network handler hands it the game messages). Fabric API's ClientReceiveMessageEvents.ALLOW_GAME is asked first, as
// Fabric's hook in onGameMessage does; an allowed message goes to the action bar (overlay) or to the chat HUD.
package net.minecraft;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;

public class class_7594 {
    private final class_310 field_39779; // client

    public class_7594(class_310 client) {
        this.field_39779 = client;
    }

    public void method_44736(class_2561 message, boolean overlay) { // onGameMessage
        if (!ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(message, overlay)) return;
        if (overlay) field_39779.field_1705.method_1758(message, false);
        else field_39779.field_1705.method_1743().method_1812(message);
    }
}
