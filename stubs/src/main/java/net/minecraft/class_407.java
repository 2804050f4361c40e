// Stand-in for the game (Yarn: client.gui.screen.ConfirmLinkScreen), written from the mod's callers.
package net.minecraft;

public class class_407 extends class_410 {
    private final String field_2371; // link

    /**
     * The link-trusted flag is ignored here; the game uses it to choose the dialog's title and
     * warning text.
     */
    public class_407(it.unimi.dsi.fastutil.booleans.BooleanConsumer callback, String link, boolean linkTrusted) {
        super(callback, class_2561.method_43471("chat.link.confirm"), class_2561.method_43470(link));
        this.field_2371 = link;
    }

    public static void method_49623(String url, class_437 parent, boolean linkTrusted) { // open
        class_310 client = class_310.method_1551();
        // Both answers only return to the parent here; the game also opens the URL in the system's
        // browser when the player confirms.
        client.method_1507(new class_407(confirmed -> client.method_1507(parent), url, linkTrusted));
    }
}
