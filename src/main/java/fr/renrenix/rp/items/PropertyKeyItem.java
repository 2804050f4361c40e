/*
 * Defines the property key item. create writes the property id, name and a clamped owner code into
 * the stack's NBT, and the display name and tooltip read that stored name back. Access checks pair
 * a player-code check with GuildKeyManager key verification, keyed by the property id as a decimal
 * string. Three removal helpers scan the player's method_31548 inventory, clear matching key
 * stacks, and run the update calls only when something was cleared.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.data.GuildKeyManager;
import fr.renrenix.rp.data.PropertyManager;
import fr.renrenix.rp.data.RpDataManager;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class PropertyKeyItem extends class_1792 {
    private static final String PROPERTY_ID = "PropertyId";
    private static final String PROPERTY_NAME = "PropertyName";
    private static final String OWNER_CODE = "OwnerCode";

    public PropertyKeyItem(class_1792.class_1793 settings) {
        super(settings);
    }

    public static class_1799 create(PropertyManager.Property property, int code) {
        class_1799 stack = new class_1799(ModItems.CLE_PROPRIETE);
        class_2487 nbt = stack.method_7948();
        nbt.method_10569(PROPERTY_ID, property.id);
        nbt.method_10582(PROPERTY_NAME, property.name);
        // The code is clamped to 0..9999, so create(p, 12345) stores 9999 and create(p, -3) stores
        // 0. The removal helpers compare against this stored value.
        nbt.method_10569(OWNER_CODE, Math.max(0, Math.min(9999, code)));
        stack.method_7977(class_2561.method_43470("Clé " + property.name).method_27692(class_124.field_1065));
        return stack;
    }

    /**
     * Both must hold: PropertyManager must accept the player's current code for the property, and
     * the stack must verify through GuildKeyManager. The stack's own OwnerCode is not read here.
     */
    public static boolean matches(class_1799 stack, PropertyManager.Property property, class_3222 player) {
        return PropertyManager.hasAccessCode(player.method_5682(), property, RpDataManager.get(player).getPlayerCode())
                && GuildKeyManager.verify(stack, player, GuildKeyManager.AccessType.PROPERTY,
                Integer.toString(property.id));
    }

    public static boolean hasKey(class_3222 player, PropertyManager.Property property) {
        return hasKeyForCode(player, property.id, RpDataManager.get(player).getPlayerCode());
    }

    /**
     * Returns false at once when code differs from the player's current code, without asking
     * GuildKeyManager.
     */
    public static boolean hasKeyForCode(class_3222 player, int propertyId, int code) {
        return RpDataManager.get(player).getPlayerCode() == code
                && GuildKeyManager.hasValidKey(player, GuildKeyManager.AccessType.PROPERTY,
                Integer.toString(propertyId));
    }

    public static boolean normalizeKeysForPropertyAndCode(class_3222 player, int propertyId, int code) {
        // Computed before the scan because the scan clears every key matching both id and code.
        // The caller learns whether a valid key was held, and the inventory ends without those
        // keys.
        boolean kept = hasKeyForCode(player, propertyId, code);
        boolean changed = false;
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            class_2487 nbt = stack.method_7969();
            // Stacks without NBT are skipped; a key is cleared only when both PropertyId and
            // OwnerCode equal the arguments.
            if (stack.method_31574(ModItems.CLE_PROPRIETE) && nbt != null
                    && nbt.method_10550(PROPERTY_ID) == propertyId && nbt.method_10550(OWNER_CODE) == code) {
                player.method_31548().method_5447(slot, class_1799.field_8037);
                changed = true;
            }
        }
        // Runs only when a slot was cleared, so an inventory without matching keys triggers none
        // of these calls.
        if (changed) {
            player.method_31548().method_5431();
            player.field_7498.method_7623();
            player.field_7512.method_7623();
        }
        return kept;
    }

    public static void removeKeysForPropertyAndCode(class_3222 player, int propertyId, int code) {
        boolean changed = false;
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            class_2487 nbt = stack.method_7969();
            if (stack.method_31574(ModItems.CLE_PROPRIETE) && nbt != null
                    && nbt.method_10550(PROPERTY_ID) == propertyId && nbt.method_10550(OWNER_CODE) == code) {
                player.method_31548().method_5447(slot, class_1799.field_8037);
                changed = true;
            }
        }
        if (changed) {
            player.method_31548().method_5431();
            player.field_7498.method_7623();
            player.field_7512.method_7623();
        }
    }

    /**
     * Clears this property's keys whatever their OwnerCode, unlike the two helpers above.
     */
    public static void removeKeysForProperty(class_3222 player, int propertyId) {
        boolean changed = false;
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            class_2487 nbt = stack.method_7969();
            if (stack.method_31574(ModItems.CLE_PROPRIETE) && nbt != null && nbt.method_10550(PROPERTY_ID) == propertyId) {
                player.method_31548().method_5447(slot, class_1799.field_8037);
                changed = true;
            }
        }
        if (changed) {
            player.method_31548().method_5431();
            player.field_7498.method_7623();
            player.field_7512.method_7623();
        }
    }

    @Override
    public class_2561 method_7864(class_1799 stack) {
        // Stacks without a stored PropertyName, such as ones not built by create, fall back to the
        // generic label.
        class_2487 nbt = stack.method_7969();
        if (nbt != null && nbt.method_10545(PROPERTY_NAME))
            return class_2561.method_43470("Clé " + nbt.method_10558(PROPERTY_NAME)).method_27692(class_124.field_1065);
        return class_2561.method_43470("Clé de Propriété").method_27692(class_124.field_1065);
    }

    @Override
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        class_2487 nbt = stack.method_7969();
        if (nbt != null && nbt.method_10545(PROPERTY_NAME))
            tooltip.add(class_2561.method_43470("Propriété : " + nbt.method_10558(PROPERTY_NAME)).method_27692(class_124.field_1080));
        tooltip.add(class_2561.method_43470("Faites clic droit sur la porte correspondante.").method_27692(class_124.field_1063));
    }
}
