// Stand-in for the game (Yarn: client.gui.screen.ingame.InventoryScreen), written from the mod's callers.
package net.minecraft;

public class class_490 extends class_465<class_1723> {
    private final class_507 field_2929 = new class_507(); // recipeBook

    public class_490(class_1657 player) {
        super(player.field_7498, player.method_31548(), class_2561.method_43471("container.crafting"));
        this.field_25267 = 97;
    }

    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) {} // drawBackground

    public static void method_2486(class_332 context, int x, int y, int size, float mouseX, float mouseY, class_1309 entity) {} // drawEntity

    public static void method_48472(class_332 context, int x, int y, int size, org.joml.Quaternionf quaternionf, org.joml.Quaternionf quaternionf2, class_1309 entity) {} // drawEntity
}
