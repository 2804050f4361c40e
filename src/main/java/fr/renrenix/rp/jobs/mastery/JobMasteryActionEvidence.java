/*
 * Judges whether an action had a visible effect by comparing nearby entities before and after it.
 * capture() snapshots method_6032, the sum of method_6032 and method_6067, and the effect levels
 * of up to 128 class_3222 or class_1588 entities. meaningful() then compares those same entities
 * afterwards. combatEffect() opens a 15 second window during which effect gains on class_3222
 * entities also count.
 */
package fr.renrenix.rp.jobs.mastery;

import fr.renrenix.rp.entity.TrainingDummyManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_3222;

public final class JobMasteryActionEvidence {

    /**
     * Maps each player to an expiry time in epoch millis; weak keys let an entry go once the
     * player object is no longer referenced.
     */
    private static final Map<class_3222, Long> REAL_COMBAT = new WeakHashMap<>();

    private final List<Before> before;
    private final boolean combat;

    private JobMasteryActionEvidence(List<Before> before, boolean combat) {
        this.before = before;
        this.combat = combat;
    }

    public static void combatEffect(class_3222 player) {
        REAL_COMBAT.put(player, System.currentTimeMillis() + 15_000L);
    }

    public static JobMasteryActionEvidence capture(class_3222 player) {
        boolean combat = REAL_COMBAT.getOrDefault(player, 0L) > System.currentTimeMillis();
        List<Before> before = new ArrayList<>();
        // Searches the player's bounding box grown by 36 in every direction. Training dummies are
        // skipped, and entities that arrive after the capture are never compared.
        for (class_1309 entity : player.method_51469().method_8390(class_1309.class,
                player.method_5829().method_1014(36.0D), e -> e instanceof class_3222 || (Object) e instanceof class_1588)) {
            if (before.size() >= 128) {
                break;
            }
            if (!TrainingDummyManager.isDummy(entity)) {
                before.add(new Before(entity, entity.method_6032(), entity.method_6032() + entity.method_6067(),
                        effects(entity)));
            }
        }
        return new JobMasteryActionEvidence(before, combat);
    }

    public boolean meaningful(int resourceCost) {
        boolean damage = false, healing = false, effect = false;
        for (Before old : before) {
            class_1309 e = old.entity();
            float current = e.method_6032() + e.method_6067();
            // Damage counts only on class_1588 entities, as a drop in the sum of method_6032 and
            // method_6067, while healing counts only as a rise in method_6032 on class_3222
            // entities.
            damage |= (Object) e instanceof class_1588 && current < old.vitality();
            healing |= e instanceof class_3222 && e.method_6032() > old.health();
            // Outside the combat window, only class_1588 entities are checked for effects.
            if (!combat && !((Object) e instanceof class_1588)) {
                continue;
            }
            for (class_1293 active : e.method_6026()) {
                Integer previous = old.effects().get(active.method_5579());
                // An effect counts when its type is new or its method_5578 value rose, for example
                // from 0 to 1; an equal or lower value does not count.
                effect |= previous == null || previous < active.method_5578();
            }
        }
        return eligible(resourceCost, damage, healing, effect);
    }

    /**
     * Requires a resource cost together with an observed outcome: damage, healing or a
     * contextual effect. A resource cost alone is not enough.
     */
    static boolean eligible(int resourceCost, boolean damage, boolean healing, boolean contextualEffect) {
        return resourceCost > 0 && (damage || healing || contextualEffect);
    }

    public static boolean isPassiveSource(String source) {
        return switch (source) {
            // A null source throws NullPointerException from the string switch.
            case "exploration", "presence", "connexion", "afk", "marche", "tick", "playtime" -> true;
            default -> false;
        };
    }

    private static Map<class_1291, Integer> effects(class_1309 entity) {
        Map<class_1291, Integer> result = new HashMap<>();
        for (class_1293 effect : entity.method_6026()) {
            result.put(effect.method_5579(), effect.method_5578());
        }
        return result;
    }

    private record Before(class_1309 entity, float health, float vitality, Map<class_1291, Integer> effects) {}
}
