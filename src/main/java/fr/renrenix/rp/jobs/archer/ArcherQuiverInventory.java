/*
 * Exposes a player's ten-slot quiver storage to ranged-weapon code. scan lists each arrow stack as
 * a Family with a one-item copy, its count and an authorization flag, and resolve picks one quiver
 * slot as the ammunition to use. Both build on supported, which accepts bow and crossbow items
 * outside the ebwizardry namespace. resolve returns an empty stack whenever the weapon's own
 * held-ammunition lookup already finds something, so that ammunition takes priority over the
 * quiver.
 */
package fr.renrenix.rp.jobs.archer;

import fr.renrenix.rp.data.ArcherQuiverHolder;
import fr.renrenix.rp.data.ArcherQuiverStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.class_1657;
import net.minecraft.class_1744;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_1811;
import net.minecraft.class_7923;

public final class ArcherQuiverInventory {
    private ArcherQuiverInventory() {}

    /**
     * slot is the quiver index offset by 56, so index 0 reports 56 and index 9 reports 65.
     */
    public record Family(int slot, class_1799 example, int count, boolean usable) {}

    public static ArcherQuiverStorage storage(class_1657 player) { return ((ArcherQuiverHolder) player).renrenixRp$getArcherQuiver(); }

    public static boolean supported(class_1799 weapon) {
        return !weapon.method_7960() && (weapon.method_7909() instanceof class_1753 || weapon.method_7909() instanceof class_1764)
                && !class_7923.field_41178.method_10221(weapon.method_7909()).method_12836().equals("ebwizardry");
    }

    public static boolean compatible(class_1799 weapon, class_1799 ammunition) {
        return supported(weapon) && !ammunition.method_7960() && ammunition.method_7909() instanceof class_1744
                && ((class_1811) weapon.method_7909()).method_19268().test(ammunition);
    }

    public static boolean explicitHandAmmo(class_1657 player, class_1799 weapon) {
        if (!supported(weapon)) return false;
        return !class_1811.method_18815(
                player, ((class_1811) weapon.method_7909()).method_20310()).method_7960();
    }

    public static List<Family> scan(class_1657 player, class_1799 weapon, Predicate<class_1799> authorized) {
        List<Family> families = new ArrayList<>();
        ArcherQuiverStorage storage = storage(player);
        for (int index = 0; index < 10; ++index) {
            class_1799 stack = storage.method_5438(index);
            if (stack.method_7960() || !(stack.method_7909() instanceof class_1744)) continue;
            // Single-item copy used for display, separate from the storage stack's count.
            class_1799 example = stack.method_7972();
            example.method_7939(1);
            // Authorization is tested on the real stack, and unauthorized families are still
            // listed but flagged unusable.
            families.add(new Family(56 + index, example, stack.method_7947(), authorized.test(stack)));
        }
        return List.copyOf(families);
    }

    public static class_1799 resolve(class_1657 player, class_1799 weapon, int slot,
                                     Predicate<class_1799> authorized) {
        // Unlike Family.slot, this slot is the raw index 0–9.
        if (slot < 0 || slot >= 10 || !supported(weapon)
                || explicitHandAmmo(player, weapon)) return class_1799.field_8037;
        class_1799 stack = storage(player).method_5438(slot);
        return compatible(weapon, stack) && authorized.test(stack) ? stack : class_1799.field_8037;
    }

    public static class_1799 heldWeapon(class_1657 player) {
        // An item in use wins; otherwise the main hand if supported, else the off hand, which may
        // be unsupported or empty.
        if (!player.method_6030().method_7960()) return player.method_6030();
        return supported(player.method_6047()) ? player.method_6047() : player.method_6079();
    }
}
