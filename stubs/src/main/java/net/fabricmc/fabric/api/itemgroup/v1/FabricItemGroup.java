// Stand-in for Fabric API (fabric-item-group-api-v1: FabricItemGroup), written from the mod's callers.
package net.fabricmc.fabric.api.itemgroup.v1;

import net.minecraft.class_1761;

public final class FabricItemGroup {
    private FabricItemGroup() {
    }

    /** A new item group builder (the group is placed by its registry entry). */
    public static class_1761.class_7913 builder() {
        return new class_1761.class_7913();
    }
}
