/*
 * Keeps in memory, per player UUID, a two-corner selection picked with a marked item, and builds
 * and recognizes that item. setFirst and setSecond store a corner as the class_243 from
 * method_24954 and confirm it to the player. Both go through selectionInCurrentWorld, which ties
 * the selection to the player's current world id. getComplete is the gate for callers that need
 * both corners. Nothing is persisted: clear drops one player and clearRuntime drops all.
 */
package fr.renrenix.rp.data;

import fr.renrenix.rp.utils.RpText;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class DungeonSelectionManager {
    /**
     * Boolean NBT flag that marks a stack as the tool.
     */
    private static final String TOOL_KEY = "RenrenixDungeonTool";

    /**
     * Entries live until clear or clearRuntime removes them.
     */
    private static final Map<UUID, Selection> SELECTIONS = new HashMap<>();

    private DungeonSelectionManager() {
    }

    /**
     * Builds a class_1802.field_8303 stack with a custom name and TOOL_KEY set to true in the
     * compound from method_7948.
     */
    public static class_1799 createTool() {
        class_1799 stack = new class_1799(class_1802.field_8303);

        stack.method_7977(
                class_2561.method_43470("Outil de sélection Renrenix").method_27692(class_124.field_1065)
        );

        stack.method_7948().method_10556(TOOL_KEY, true);

        return stack;
    }

    /**
     * Both the item type and the TOOL_KEY flag must match; a stack whose method_7969 is null is
     * rejected.
     */
    public static boolean isTool(class_1799 stack) {
        if (stack == null || !stack.method_31574(class_1802.field_8303)) {
            return false;
        }

        class_2487 nbt = stack.method_7969();
        return nbt != null && nbt.method_10577(TOOL_KEY);
    }

    public static void setFirst(class_3222 player, class_2338 pos) {
        Selection selection = selectionInCurrentWorld(player);
        selection.first = class_243.method_24954(pos);

        player.method_7353(
                RpText.success("Position 1 définie : " + format(class_243.method_24954(pos))),
                false
        );
    }

    public static void setSecond(class_3222 player, class_2338 pos) {
        Selection selection = selectionInCurrentWorld(player);
        selection.second = class_243.method_24954(pos);

        player.method_7353(
                RpText.success("Position 2 définie : " + format(class_243.method_24954(pos))),
                false
        );
    }

    /**
     * Returns null when the player has never picked a corner or was cleared.
     */
    public static Selection get(class_3222 player) {
        return SELECTIONS.get(player.method_5667());
    }

    public static Selection getComplete(class_3222 player) {
        Selection selection = get(player);

        // Missing or half-finished selections return null after an error message, so callers only
        // need a null check.
        if (selection == null || !selection.isComplete()) {
            player.method_7353(
                    RpText.error("Sélection incomplète. Utilisez l'outil : clic gauche = position 1, clic droit = position 2."),
                    false
            );
            return null;
        }

        return selection;
    }

    public static void clear(class_3222 player) {
        SELECTIONS.remove(player.method_5667());
    }

    public static void clearRuntime() {
        SELECTIONS.clear();
    }

    /**
     * Creates an empty selection on first use; its world stays "" until selectionInCurrentWorld
     * sets it.
     */
    private static Selection selection(class_3222 player) {
        return SELECTIONS.computeIfAbsent(player.method_5667(), ignored -> new Selection());
    }

    private static Selection selectionInCurrentWorld(class_3222 player) {
        Selection selection = selection(player);
        String currentWorld = player.method_37908().method_27983().method_29177().toString();

        // Switching worlds discards the previously picked corners.
        if (!selection.world.isBlank() && !selection.world.equals(currentWorld)) {
            selection.first = null;
            selection.second = null;
        }

        selection.world = currentWorld;
        return selection;
    }

    /**
     * Uses Locale.ROOT and no decimals, so a corner at 10, 64, -3 prints as "10 64 -3".
     */
    private static String format(class_243 pos) {
        return String.format(
                Locale.ROOT,
                "%.0f %.0f %.0f",
                pos.field_1352,
                pos.field_1351,
                pos.field_1350
        );
    }

    public static class Selection {
        private String world = "";
        private class_243 first;
        private class_243 second;

        public boolean isComplete() {
            return first != null && second != null;
        }

        public String world() {
            return world;
        }

        public class_243 first() {
            return first;
        }

        public class_243 second() {
            return second;
        }

        /**
         * Gives both corners joined by " -> ", or a fixed notice while the selection is
         * incomplete.
         */
        public String text() {
            if (!isComplete()) {
                return "Sélection incomplète";
            }

            return format(first) + " -> " + format(second);
        }
    }
}
