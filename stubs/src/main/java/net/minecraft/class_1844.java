// Stand-in for the game (Yarn: potion.PotionUtil), written from the mod's callers.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** A stack's potion ("Potion": its id) and custom effects ("CustomPotionEffects"), in its NBT. */
public class class_1844 {
    public static List<class_1293> method_8067(class_1799 stack) { return method_8066(stack.method_7969()); } // getPotionEffects

    public static List<class_1293> method_8066(class_2487 nbt) { // getPotionEffects
        List<class_1293> effects = new ArrayList<>(method_8057(nbt).method_8049());
        method_8058(nbt, effects);
        return effects;
    }

    public static List<class_1293> method_8068(class_1799 stack) { // getCustomPotionEffects
        List<class_1293> effects = new ArrayList<>();
        method_8058(stack.method_7969(), effects);
        return effects;
    }

    public static void method_8058(class_2487 nbt, List<class_1293> list) { // getCustomPotionEffects
        if (nbt == null || !nbt.method_10573("CustomPotionEffects", 9)) return;
        class_2499 effects = nbt.method_10554("CustomPotionEffects", 10);
        for (int i = 0; i < effects.size(); i++) {
            class_1293 effect = class_1293.method_5583(effects.method_10602(i));
            if (effect != null) list.add(effect);
        }
    }

    public static class_1842 method_8063(class_1799 stack) { return method_8057(stack.method_7969()); } // getPotion

    public static class_1842 method_8057(class_2487 nbt) { // getPotion
        if (nbt == null) return class_1847.field_8984;
        // This stub looks the id up as an exact string among the two entries of class_1847.BY_ID,
        // so "minecraft:water" finds water but "water" gives the empty potion; the game parses the
        // id and reads its full potion registry.
        class_1842 potion = class_1847.BY_ID.get(nbt.method_10558("Potion"));
        return potion != null ? potion : class_1847.field_8984;
    }

    public static class_1799 method_8061(class_1799 stack, class_1842 potion) { // setPotion
        if (potion == class_1847.field_8984) {
            stack.method_7983("Potion");
        } else {
            for (Map.Entry<String, class_1842> e : class_1847.BY_ID.entrySet()) {
                // A potion missing from BY_ID writes nothing here and leaves any old "Potion" tag
                // in place.
                if (e.getValue() == potion) stack.method_7948().method_10582("Potion", e.getKey());
            }
        }
        return stack;
    }

    public static class_1799 method_8056(class_1799 stack, Collection<class_1293> effects) { // setCustomPotionEffects
        if (effects.isEmpty()) return stack;
        class_2487 nbt = stack.method_7948();
        class_2499 list = nbt.method_10554("CustomPotionEffects", 9);
        for (class_1293 effect : effects) list.add(effect.method_5582(new class_2487()));
        nbt.method_10566("CustomPotionEffects", list);
        return stack;
    }
}
