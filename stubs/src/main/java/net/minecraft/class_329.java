// Stand-in for the game (Yarn: client.gui.hud.InGameHud), written from the mod's callers.
// A frame draws the player list while its key is held, then Fabric's HudRenderCallback (as Fabric API's hook in
// render does). The chat HUD's lines and the action bar message are printed as they arrive ("[to NAME] text"), so
// the frame does not draw them again.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public class class_329 {
    private final class_310 field_2035; // client
    private final class_338 field_2021; // chatHud
    private final class_355 field_2015; // playerListHud

    public class_329(class_310 client) {
        this.field_2035 = client;
        this.field_2021 = new class_338(client);
        this.field_2015 = new class_355(client);
    }

    public class_338 method_1743() { return field_2021; } // getChatHud

    public class_355 method_1750() { return field_2015; } // getPlayerListHud

    /** The action bar message: printed "[to NAME] text" for the client's player. */
    public void method_1758(class_2561 message, boolean tinted) { System.out.println("[to " + playerName() + "] " + message.getString()); } // setOverlayMessage

    /** Stand-in only: the name of the client's player (the session's when none is playing), for what is printed. */
    String playerName() {
        return field_2035.field_1724 != null ? field_2035.field_1724.method_5820() : field_2035.method_1548().method_1676();
    }

    public void method_1753(class_332 context, float tickDelta) { // render
        int width = context.method_51421();
        class_634 handler = field_2035.method_1562();
        boolean listed = handler != null && handler.method_45732().size() > 1;
        field_2015.method_1921(field_2035.field_1690.field_1907.method_1434() && listed);
        if (field_2035.field_1690.field_1907.method_1434() && listed) field_2015.method_1919(context, width, null, null);
        HudRenderCallback.EVENT.invoker().onHudRender(context, tickDelta);
    }
}
