// Stand-in for Fabric API (fabric-convention-tags-v1: ConventionalItemTags), written from the mod's callers.
package net.fabricmc.fabric.api.tag.convention.v1;

import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * Only ten tags are declared in this stub; Fabric API's class declares many more, each likewise a
 * c namespace tag key.
 */
public final class ConventionalItemTags {
    private ConventionalItemTags() {
    }

    public static final class_6862<class_1792> INGOTS = register("ingots");
    public static final class_6862<class_1792> RAW_ORES = register("raw_ores");
    public static final class_6862<class_1792> GEMS = register("gems");
    public static final class_6862<class_1792> DUSTS = register("dusts");
    public static final class_6862<class_1792> COAL = register("coal");
    public static final class_6862<class_1792> DIAMONDS = register("diamonds");
    public static final class_6862<class_1792> EMERALDS = register("emeralds");
    public static final class_6862<class_1792> LAPIS = register("lapis");
    public static final class_6862<class_1792> QUARTZ = register("quartz");
    public static final class_6862<class_1792> REDSTONE_DUSTS = register("redstone_dusts");

    private static class_6862<class_1792> register(String path) {
        return class_6862.method_40092(class_7924.field_41197, new class_2960("c", path));
    }
}
