/*
 * Creates and recognizes the item used as the NPC removal tool. create() marks a field_8077 stack
 * with a boolean NBT flag and gives it a formatted custom name. isTool() checks only the item
 * type, the presence of a tag and that flag, so a renamed stack still counts as the tool.
 */
package fr.renrenix.rp.utils;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;

public final class NpcRemovalTool {
    private static final String NBT_MARKER = "RenrenixNpcRemovalTool";

    private NpcRemovalTool() {
    }

    public static class_1799 create() {
        class_1799 stack = new class_1799(class_1802.field_8077);
        stack.method_7948().method_10556(NBT_MARKER, true);
        stack.method_7977(
            class_2561.method_43470("Sceau de dissipation des PNJ")
                .method_27692(class_124.field_1076)
        );
        return stack;
    }

    public static boolean isTool(class_1799 stack) {
        return stack.method_31574(class_1802.field_8077)
            && stack.method_7985()
            && stack.method_7969().method_10577(NBT_MARKER);
    }
}
