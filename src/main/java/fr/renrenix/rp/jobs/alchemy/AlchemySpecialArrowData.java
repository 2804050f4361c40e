/*
 * Stores and reads an Alchemist special-arrow id in a stack's tag under ARROW_ID_KEY. write
 * accepts only ids that ArcherSpecialArrowRegistry finds and whose crafting profession is
 * "alchimiste". read returns the normalized stored id, or "".
 */
package fr.renrenix.rp.jobs.alchemy;

import fr.renrenix.rp.jobs.archer.ArcherSpecialArrowRegistry;

import net.minecraft.class_1799;

/** Reads and writes the Alchemist special arrow id stored in an item's NBT. */
public final class AlchemySpecialArrowData {
    public static final String ARROW_ID_KEY = "RenrenixAlchemyArrowId";
    private AlchemySpecialArrowData() {}

    public static String read(class_1799 stack) {
        // A null, empty or untagged stack gives "".
        if (stack == null || stack.method_7960() || !stack.method_7985() || stack.method_7969() == null) return "";
        return AlchemyInfusionState.normalizeId(stack.method_7969().method_10558(ARROW_ID_KEY));
    }

    public static boolean write(class_1799 stack, String rawId) {
        String id = AlchemyInfusionState.normalizeId(rawId);
        ArcherSpecialArrowRegistry.Definition definition = ArcherSpecialArrowRegistry.find(id).orElse(null);
        // The registry lookup runs before the stack checks, and the definition's enabled flag is
        // not checked here.
        if (stack == null || stack.method_7960() || definition == null
                || !"alchimiste".equals(definition.craftingProfession())) return false;
        // The normalized id is stored, not the raw one, so read returns it in the same form.
        stack.method_7948().method_10582(ARROW_ID_KEY, id);
        return true;
    }
}
