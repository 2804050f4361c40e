/*
 * Turns an item stack into an archer weapon profile and checks whether it may be used and fed with
 * ammunition. The category is found first by the exact registry id in the config, then by the
 * config's "#tag" entries, then by built-in tag and item-class fallbacks. The category is then
 * looked up in the configured profiles, and a missing profile yields no weapon. held picks the
 * stack to resolve, and ammunition and allowed check a resolved Weapon.
 */
package fr.renrenix.rp.jobs.archer;

import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.items.RoleEquipmentRules;

import java.util.Optional;

import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_1811;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class ArcherWeaponResolver {
    private ArcherWeaponResolver() {}
    /**
     * Holds a copy of the stack (method_7972), so later changes to the player's stack do not
     * affect it.
     */
    public record Weapon(class_1799 stack, String itemId, String category, ArcherWeaponSettings.Profile profile) {
        public boolean crossbow() { return stack.method_7909() instanceof class_1764; }
        /**
         * Returns the namespace part of the registry id, the text before the colon.
         */
        public String origin() { return itemId.substring(0, itemId.indexOf(':')); }
    }
    public static Optional<Weapon> held(class_3222 player) {
        // The method_6030 stack is preferred, and method_6047 is used only when that stack is
        // empty.
        class_1799 stack = player.method_6030(); if (stack.method_7960()) stack = player.method_6047();
        return resolve(stack, RenrenixConfig.get(player.method_5682()).archerWeapons);
    }
    public static Optional<Weapon> resolve(class_1799 stack, ArcherWeaponSettings settings) {
        if (stack == null || stack.method_7960()) return Optional.empty();
        String id = class_7923.field_41178.method_10221(stack.method_7909()).toString(), category = settings.weaponCategories.get(id);
        // The first "#"-prefixed config entry whose tag matches wins, so the result depends on the
        // map's iteration order.
        if (category == null) for (var e : settings.weaponCategories.entrySet()) if (e.getKey().startsWith("#") && tagged(stack, e.getKey().substring(1))) { category = e.getValue(); break; }
        if (category == null) {
            // The order matters: heavy, long and light bow tags are checked before the generic
            // crossbow and bow checks, and a crossbow is classified before anything falls back to
            // light_bow.
            if (tagged(stack, "renrenix_rp:heavy_bows")) category = "heavy_bow"; else if (tagged(stack, "renrenix_rp:long_bows")) category = "long_bow"; else if (tagged(stack, "renrenix_rp:light_bows")) category = "light_bow";
            else if (stack.method_7909() instanceof class_1764 || common(stack, "crossbows")) category = "crossbow";
            else if (stack.method_7909() instanceof class_1753 || common(stack, "bows")) category = "light_bow";
            else if (stack.method_7909() instanceof class_1811 || tagged(stack, "renrenix_rp:ranged_weapons") || tagged(stack, "renrenix_rp:archer_weapons")) category = "ranged";
        }
        // A matched category with no configured profile still produces an empty result.
        ArcherWeaponSettings.Profile profile = category == null ? null : settings.categories.get(category);
        return profile == null ? Optional.empty() : Optional.of(new Weapon(stack.method_7972(), id, category, profile));
    }
    /**
     * Tries the same key under five tag namespaces, so "bows" also matches c:tools/bows.
     */
    private static boolean common(class_1799 s, String key) { return tagged(s, "renrenix_rp:" + key) || tagged(s, "c:" + key) || tagged(s, "c:tools/" + key) || tagged(s, "forge:" + key) || tagged(s, "archers:" + key); }
    /**
     * An id that fails to parse gives a null key and returns false instead of throwing.
     */
    public static boolean tagged(class_1799 stack, String id) { class_2960 key = class_2960.method_12829(id); return key != null && stack.method_31573(class_6862.method_40092(class_7924.field_41197, key)); }
    public static boolean ammunition(class_3222 player, Weapon weapon) {
        // Returns true straight away when method_31549().field_7477 is set, or for a crossbow that
        // method_7781 reports as true.
        if (player.method_31549().field_7477) return true; if (weapon.crossbow() && class_1764.method_7781(weapon.stack())) return true;
        class_1799 ammo = player.method_18808(weapon.stack()); if (ammo.method_7960()) return false; String rule = weapon.profile.ammunition;
        // The profile rule is either "native" (any found ammo), "#tag" (the ammo must carry the
        // tag) or an exact item id.
        return rule.equals("native") || (rule.startsWith("#") ? tagged(ammo, rule.substring(1)) : class_7923.field_41178.method_10221(ammo.method_7909()).toString().equals(rule));
    }
    public static boolean allowed(class_3222 player, Weapon weapon) { return !RoleEquipmentRules.isForbidden(player, weapon.stack, RoleEquipmentRules.UseContext.USE_ITEM); }
    /**
     * Any category not listed, including unknown ones, is labelled "Accessoires".
     */
    public static String categoryLabel(String category) { return switch (category) { case "light_bow"->"Arcs légers"; case "heavy_bow"->"Arcs lourds"; case "long_bow"->"Arcs longs / spécialisés"; case "crossbow"->"Arbalètes"; case "arrows"->"Flèches"; case "bolts"->"Carreaux"; case "ranged"->"Armes à distance"; default->"Accessoires"; }; }
}
