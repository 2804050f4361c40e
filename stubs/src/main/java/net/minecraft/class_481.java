// Stand-in for the game (Yarn: client.gui.screen.ingame.CreativeInventoryScreen), written from the mod's callers.
package net.minecraft;

public class class_481 extends class_465<class_481.class_483> {
    private static class_1761 field_2896; // selectedTab

    /**
     * Ignores the feature set and operator flag, which the game uses to fill its tabs.
     */
    public class_481(class_1657 player, class_7699 enabledFeatures, boolean operatorTabEnabled) {
        super(new class_481.class_483(player), player.method_31548(), class_2561.method_43473());
        this.field_2792 = 195;
        this.field_2779 = 136;
    }

    @Override
    protected void method_2389(class_332 context, float delta, int mouseX, int mouseY) {} // drawBackground

    private void method_2466(class_1761 group) { field_2896 = group; } // setSelectedTab

    // client.gui.screen.ingame.CreativeInventoryScreen$CreativeScreenHandler
    public static class class_483 extends class_1703 {
        public class_483(class_1657 player) {
            super(null, 0);
        }

        @Override
        public class_1799 method_7601(class_1657 player, int slot) { return class_1799.field_8037; } // quickMove

        @Override
        public boolean method_7597(class_1657 player) { return true; } // canUse
    }
}
