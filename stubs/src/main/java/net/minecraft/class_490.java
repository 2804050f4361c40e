// Stand-in for the game (Yarn: client.gui.screen.ingame.InventoryScreen), written from the mod's callers.
package net.minecraft;

public class class_490 extends class_465<class_1723> {
    private final class_507 field_2929 = new class_507(); // recipeBook

    public class_490(class_1657 player) {
        super(player.field_7498, player.method_31548(), class_2561.method_43471("container.crafting"));
        this.field_25267 = 97;
    }

    /** Centres the inventory, shifted right of the recipe book when it is open. */
    @Override
    protected void method_25426() { // init
        super.method_25426();
        if (field_2929.method_2605()) this.field_2776 += 77;
    }

    /** A slot click (the game's also tells the recipe book, which holds no recipes here). */
    @Override
    protected void method_2383(class_1735 slot, int slotId, int button, class_1713 actionType) { // onMouseClick
        super.method_2383(slot, slotId, button, actionType);
    }

    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) {} // drawBackground

    /** The title only (the player inventory has no second label). */
    @Override
    protected void method_2388(class_332 context, int mouseX, int mouseY) { // drawForeground
        context.method_51439(field_22793, field_22785, field_25267, field_25268, 0x404040, false);
    }

    /** The background, the slots and labels, then the tooltip of the slot under the mouse. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) { // render
        method_25420(context);
        super.method_25394(context, mouseX, mouseY, delta);
        method_2380(context, mouseX, mouseY);
    }

    public static void method_2486(class_332 context, int x, int y, int size, float mouseX, float mouseY, class_1309 entity) {} // drawEntity

    public static void method_48472(class_332 context, int x, int y, int size, org.joml.Quaternionf quaternionf, org.joml.Quaternionf quaternionf2, class_1309 entity) {} // drawEntity
}
