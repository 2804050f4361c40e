// Stand-in for Fabric API (fabric-convention-tags-v1: ConventionalBlockTags), written from the mod's callers.
package net.fabricmc.fabric.api.tag.convention.v1;

import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * Only ores here; Fabric API's class declares many more tags.
 */
public final class ConventionalBlockTags {
    private ConventionalBlockTags() {
    }

    public static final class_6862<class_2248> ORES = register("ores");

    private static class_6862<class_2248> register(String path) {
        return class_6862.method_40092(class_7924.field_41254, new class_2960("c", path));
    }
}
