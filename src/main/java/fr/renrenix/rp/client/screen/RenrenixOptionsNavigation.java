package fr.renrenix.rp.client.screen;

import net.minecraft.class_310;
import net.minecraft.class_429;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_500;

public final class RenrenixOptionsNavigation {
    private RenrenixOptionsNavigation() {
    }

    /**
     * Picks the screen the options menu returns to. Vanilla title, multiplayer
     * and pause screens are replaced by their Renrenix counterparts; other
     * parents are kept, falling back to the currently shown screen and then to
     * the pause or title screen depending on whether a world is loaded.
     */
    public static class_437 resolveParent(class_437 parent) {
        if (parent instanceof class_442 || parent instanceof class_500) return new RenrenixTitleHtmlScreen();
        if (parent instanceof class_433) return new RenrenixPauseHtmlScreen();
        // A vanilla options screen is never reused as the return target.
        if (parent != null && !(parent instanceof class_429) && !(parent instanceof RenrenixOptionsHtmlScreen)) return parent;
        // With no usable parent, the shown screen is mapped the same way. An Renrenix options
        // screen is skipped here too, so the menu never returns to itself.
        var client = class_310.method_1551();
        var current = client == null ? null : client.field_1755;
        if (current instanceof class_442 || current instanceof class_500) return new RenrenixTitleHtmlScreen();
        if (current instanceof class_433) return new RenrenixPauseHtmlScreen();
        if (current != null && !(current instanceof class_429) && !(current instanceof RenrenixOptionsHtmlScreen)) return current;
        // Last fallback: the pause screen when a world is loaded, otherwise the title screen.
        return client != null && client.field_1687 != null ? new RenrenixPauseHtmlScreen()
                : new RenrenixTitleHtmlScreen();
    }
}
