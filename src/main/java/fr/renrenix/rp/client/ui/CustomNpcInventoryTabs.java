/*
 * Removes three tab widgets, recognised by their exact runtime class names, from a class_490
 * screen through the ScreenAccessor view of its widget lists. capture() only removes widgets
 * already present, so it has to run after the screen has added them.
 */
package fr.renrenix.rp.client.ui;

import fr.renrenix.rp.mixin.ScreenAccessor;

import net.minecraft.class_490;

public final class CustomNpcInventoryTabs {
    private static final String PREFIX = "noppes.npcs.client.gui.player.tabs.";

    private final class_490 screen;

    public CustomNpcInventoryTabs(class_490 screen) {
        this.screen = screen;
    }

    public void capture() {
        ScreenAccessor access = (ScreenAccessor) screen;
        // The same filter runs on all three lists, so a matching widget is not left behind in any
        // of them.
        access.renrenixRp$getChildren().removeIf(CustomNpcInventoryTabs::isNativeTab);
        access.renrenixRp$getDrawables().removeIf(CustomNpcInventoryTabs::isNativeTab);
        access.renrenixRp$getSelectables().removeIf(CustomNpcInventoryTabs::isNativeTab);
    }

    private static boolean isNativeTab(Object widget) {
        return widget != null && isNativeTabClass(widget.getClass().getName());
    }

    /**
     * Matching is by exact name, so subclasses and other classes in that package stay.
     */
    static boolean isNativeTabClass(String name) {
        return "noppes.npcs.client.gui.player.tabs.InventoryTabVanilla".equals(name)
                || "noppes.npcs.client.gui.player.tabs.InventoryTabFactions".equals(name)
                || "noppes.npcs.client.gui.player.tabs.InventoryTabQuests".equals(name);
    }

}
