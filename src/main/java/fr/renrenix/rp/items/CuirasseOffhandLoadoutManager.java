/*
 * Keeps a player whose combat job normalizes to "cuirasse" from holding a weapon in one hand while
 * an oversized shield sits in the other. register wires enforce into the end of every server tick,
 * player joins, and the attack and item-use callbacks, where a removal also changes the callback's
 * result. enforce asks CuirasseOffhandPolicy which hand is at fault, moves that stack into other
 * inventory slots and drops what does not fit. It then calls method_7623 on the player's handlers
 * and sends the denial message. isOversizedShield and isWeapon each chain several independent
 * detections and stop at the first one that fires.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.combat.weapon.CustomWeaponProfile;
import fr.renrenix.rp.damage.CustomItemDamage;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.utils.RpText;

import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.Locale;
import java.util.OptionalDouble;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1304;
import net.minecraft.class_1542;
import net.minecraft.class_1766;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3489;
import net.minecraft.class_5134;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/** Keeps cuirasse players from holding a weapon alongside an oversized shield. */
public final class CuirasseOffhandLoadoutManager {
    private static final double OVERSIZED_SHIELD_WEIGHT = 10.0D;
    private static final String DENIED_MESSAGE =
            "Un bouclier surdimensionné doit être utilisé sans arme dans l'autre main.";

    private CuirasseOffhandLoadoutManager() {}

    /**
     * Call once at start-up; every call registers a further set of listeners, so a second call
     * would run each check twice.
     */
    public static void register() {
        // Runs for every online player on every tick, so for cuirasse players both hands go
        // through the full shield and weapon detection, reflection included, each tick.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (class_3222 player : server.method_3760().method_14571()) {
                enforce(player);
            }
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> enforce(handler.field_14140)));
        // Only the side where world.method_8608() is false acts. The result switches from
        // field_5811 to field_5814 only when enforce actually emptied a hand.
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (!world.method_8608() && player instanceof class_3222 serverPlayer
                    && enforce(serverPlayer)) {
                return class_1269.field_5814;
            }
            return class_1269.field_5811;
        });
        // Uses the same gate as the attack hook. On a removal, the stack now in the used hand,
        // which may be the emptied one, is wrapped with method_22431 instead of method_22430.
        UseItemCallback.EVENT.register((player, world, hand) -> {
            if (!world.method_8608() && player instanceof class_3222 serverPlayer
                    && enforce(serverPlayer)) {
                return class_1271.method_22431(serverPlayer.method_5998(hand));
            }
            return class_1271.method_22430(player.method_5998(hand));
        });
    }

    /**
     * Returns true only when a stack was taken out of a hand. Null players, players for whom
     * method_14239() is true, and any other job return false with nothing changed.
     */
    static boolean enforce(class_3222 player) {
        if (player == null || player.method_14239()) return false;
        String job = JobType.normalize(RpDataManager.get(player).getCombatJob());
        if (!"cuirasse".equals(job)) return false;

        class_1799 mainHand = player.method_6047();
        class_1799 offHand = player.method_6079();
        // Both hands are classified before the policy is asked. Because isWeapon rejects every
        // shield, two shields never clash, while a sword in the main hand with an oversized shield
        // in the off hand empties the main hand.
        CuirasseOffhandPolicy.Removal removal = CuirasseOffhandPolicy.forbiddenWeaponHand(
                job, isOversizedShield(mainHand), isWeapon(mainHand),
                isOversizedShield(offHand), isWeapon(offHand));
        class_1268 removedHand = switch (removal) {
            case MAIN_HAND -> class_1268.field_5808;
            case OFF_HAND -> class_1268.field_5810;
            case NONE -> null;
        };
        if (removedHand == null) return false;

        // The copy is taken before the hand is set to field_8037, so the removed stack outlives
        // the clearing.
        class_1799 returned = player.method_5998(removedHand).method_7972();
        player.method_6122(removedHand, class_1799.field_8037);
        returnOutsideEquippedHands(player, returned);
        // Whatever returnOutsideEquippedHands could not place is dropped in the world rather than
        // lost; a null drop result gets no further handling.
        if (!returned.method_7960()) {
            class_1542 protectedDrop = player.method_7328(returned, false);
            if (protectedDrop != null) {
                protectedDrop.method_48349(player.method_5667());
                protectedDrop.method_6975();
            }
        }
        // method_7623 runs on field_7498 and, when it is a different object, on field_7512 as
        // well, so the same handler is never called twice.
        player.field_7498.method_7623();
        if (player.field_7512 != player.field_7498) {
            player.field_7512.method_7623();
        }
        player.method_7353(RpText.error(DENIED_MESSAGE), true);
        return true;
    }

    /**
     * Walks slot indexes from 0 across field_7547, skipping the index in selected. A slot
     * qualifies when it is empty, or, if method_7986 is false for the returned stack, when
     * method_31577 pairs the slot's stack with it. The loop stops once returned reports empty, so
     * placement is expected to shrink the copy passed in.
     */
    private static void returnOutsideEquippedHands(class_3222 player, class_1799 returned) {
        int selected = player.method_31548().field_7545;
        for (int slot = 0; slot < player.method_31548().field_7547.size() && !returned.method_7960();
                slot++) {
            class_1799 existing = player.method_31548().method_5438(slot);
            if (slot != selected && (existing.method_7960()
                    || (!returned.method_7986() && class_1799.method_31577(existing, returned)))) {
                player.method_31548().method_7367(slot, returned);
            }
        }
    }
    /**
     * A stack must first count as a shield for RoleEquipmentRules, so no heavy weapon is ever
     * taken for one. After that, checked in order, any of five tags, either NBT flag, a VERY_HEAVY
     * custom weight, a known id, a reflected weight of at least 10, or a name match marks it
     * oversized.
     */
    public static boolean isOversizedShield(class_1799 stack) {
        if (!RoleEquipmentRules.isShield(stack)) return false;
        if (stack.method_31573(Tags.OVERSIZED_SHIELDS) || stack.method_31573(Tags.COMMON_HEAVY_SHIELDS)
                || stack.method_31573(Tags.COMMON_OVERSIZED_SHIELDS)
                || stack.method_31573(Tags.FORGE_HEAVY_SHIELDS)
                || stack.method_31573(Tags.FORGE_OVERSIZED_SHIELDS)) return true;
        class_2487 nbt = stack.method_7969();
        if (nbt != null && (nbt.method_10577("RenrenixOversizedShield")
                || nbt.method_10577("OversizedShield"))) return true;
        if (CustomWeaponProfile.weight(stack)
                .map(CustomWeaponProfile.Weight::category)
                .filter(category -> category == CustomWeaponProfile.WeightClass.VERY_HEAVY)
                .isPresent()) return true;
        class_1792 item = stack.method_7909();
        class_2960 id = class_7923.field_41178.method_10221(item);
        if (id != null && isKnownOversizedShield(id.method_12836(), id.method_12832())) return true;
        // Example: a getWeight returning 12.5 marks the shield oversized, while 9.5 leaves the
        // decision to the name check below.
        OptionalDouble runtimeWeight = reflectedShieldWeight(item);
        if (runtimeWeight.isPresent()
                && runtimeWeight.getAsDouble() >= OVERSIZED_SHIELD_WEIGHT) return true;
        return looksLikeOversizedShield(id == null ? "" : id.method_12832(),
                item.getClass().getSimpleName());
    }

    /**
     * getDeclaredMethod sees only methods declared on one class, hence the walk from the item's
     * class upward, stopping before Object. Subclass methods win over superclass ones, and within
     * a class the names are tried in the order listed. The first finite, non-negative number is
     * returned; other values, missing methods and failures move on to the next candidate.
     */
    private static OptionalDouble reflectedShieldWeight(class_1792 item) {
        if (item == null) return OptionalDouble.empty();
        for (Class<?> type = item.getClass(); type != null && type != Object.class;
                type = type.getSuperclass()) {
            for (String methodName : new String[] {"getWeight", "getShieldWeight", "shieldWeight"}) {
                try {
                    Method method = type.getDeclaredMethod(methodName);
                    if (method.getParameterCount() != 0
                            || !Number.class.isAssignableFrom(box(method.getReturnType()))
                            || !method.trySetAccessible()) continue;
                    Object value = method.invoke(item);
                    if (value instanceof Number number
                            && Double.isFinite(number.doubleValue())
                            && number.doubleValue() >= 0.0D) {
                        return OptionalDouble.of(number.doubleValue());
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Items without a readable weight method are skipped.
                }
            }
        }
        return OptionalDouble.empty();
    }

    /**
     * Maps numeric primitives to their wrappers so Number.isAssignableFrom accepts a method
     * returning double; boolean, char and void stay primitive and so fail that check.
     */
    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return type;
    }

    /**
     * Only one namespace qualifies. Hyphens become underscores before the suffix test, so
     * "iron-heatershield" matches "_heatershield". "corruptedroundshield" is listed on its own
     * because it lacks the underscore that the "_roundshield" suffix needs.
     */
    static boolean isKnownOversizedShield(String namespace, String itemPath) {
        String cleanNamespace = normalize(namespace);
        String cleanPath = normalize(itemPath).replace('-', '_');
        if (!"magistuarmory".equals(cleanNamespace)) return false;
        return cleanPath.endsWith("_heatershield")
                || cleanPath.endsWith("_ellipticalshield")
                || cleanPath.endsWith("_roundshield")
                || cleanPath.endsWith("_pavese")
                || cleanPath.endsWith("_kiteshield")
                || cleanPath.equals("corruptedroundshield");
    }

    /**
     * Shields are never weapons here. Any category other than ALL or OTHER counts at once; failing
     * that, a class_1766 item, any of five class_3489 tags, or any custom damage or weapon-profile
     * value does. Last, the attribute map for class_1304.field_6173 is checked for
     * class_5134.field_23721, and a RuntimeException there counts as not a weapon.
     */
    public static boolean isWeapon(class_1799 stack) {
        if (stack == null || stack.method_7960() || RoleEquipmentRules.isShield(stack)) return false;
        RoleEquipmentRules.WeaponCategory category = RoleEquipmentRules.classify(stack);
        if (category != RoleEquipmentRules.WeaponCategory.ALL
                && category != RoleEquipmentRules.WeaponCategory.OTHER) return true;
        if (stack.method_7909() instanceof class_1766
                || stack.method_31573(class_3489.field_42611) || stack.method_31573(class_3489.field_42612)
                || stack.method_31573(class_3489.field_42614) || stack.method_31573(class_3489.field_42615)
                || stack.method_31573(class_3489.field_42613) || CustomItemDamage.get(stack).isPresent()
                || CustomItemDamage.getCritical(stack).isPresent()
                || CustomWeaponProfile.range(stack).isPresent()
                || CustomWeaponProfile.attackSpeed(stack).isPresent()
                || CustomWeaponProfile.weight(stack).isPresent()
                || CustomWeaponProfile.staminaCost(stack).isPresent()
                || CustomWeaponProfile.maxDurability(stack).isPresent()) {
            return true;
        }
        try {
            return stack.method_7926(class_1304.field_6173)
                    .containsKey(class_5134.field_23721);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static boolean looksLikeOversizedShield(String itemPath, String className) {
        String descriptor = normalize((itemPath == null ? "" : itemPath)
                + " " + splitCamelCase(className)).replace('_', ' ').replace('-', ' ');
        // Both spaced and joined spellings are listed because camel-splitting turns
        // "TowerShieldItem" into "tower shield", while a path such as "towershield" keeps the
        // words joined. "pavise" and "pavois" must be whole tokens, so "oak_pavise" matches but a
        // longer word merely containing them does not.
        return descriptor.contains("great shield") || descriptor.contains("greatshield")
                || descriptor.contains("tower shield") || descriptor.contains("towershield")
                || descriptor.contains("giant shield") || descriptor.contains("huge shield")
                || descriptor.contains("grand bouclier") || descriptor.contains("gros bouclier")
                || descriptor.contains("enorme bouclier")
                || descriptor.contains("heater shield") || descriptor.contains("heatershield")
                || descriptor.contains("elliptical shield")
                || descriptor.contains("ellipticalshield")
                || descriptor.contains("kite shield") || descriptor.contains("kiteshield")
                || hasToken(descriptor, "pavise") || hasToken(descriptor, "pavois");
    }

    private static String splitCamelCase(String value) {
        return value == null ? "" : value.replaceAll("([a-z0-9])([A-Z])", "$1 $2");
    }

    private static String normalize(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The descriptor is already lowercase, so splitting on anything outside a-z and 0-9 yields its
     * words; an empty leading piece never equals a token.
     */
    private static boolean hasToken(String descriptor, String token) {
        for (String part : descriptor.split("[^a-z0-9]+")) if (part.equals(token)) return true;
        return false;
    }

    private static final class Tags {
        private static final class_6862<class_1792> OVERSIZED_SHIELDS =
                class_6862.method_40092(class_7924.field_41197, new class_2960("renrenix_rp", "oversized_shields"));
        private static final class_6862<class_1792> COMMON_HEAVY_SHIELDS =
                class_6862.method_40092(class_7924.field_41197, new class_2960("c", "shields/heavy"));
        private static final class_6862<class_1792> COMMON_OVERSIZED_SHIELDS =
                class_6862.method_40092(class_7924.field_41197, new class_2960("c", "shields/oversized"));
        private static final class_6862<class_1792> FORGE_HEAVY_SHIELDS =
                class_6862.method_40092(class_7924.field_41197, new class_2960("forge", "shields/heavy"));
        private static final class_6862<class_1792> FORGE_OVERSIZED_SHIELDS =
                class_6862.method_40092(class_7924.field_41197, new class_2960("forge", "shields/oversized"));
    }
}
