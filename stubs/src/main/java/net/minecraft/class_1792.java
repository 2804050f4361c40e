// Stand-in for the game (Yarn: item.Item), written from the mod's callers.
package net.minecraft;

/** An item type: its settings (max count, durability, rarity) and the behaviour hooks that item classes override. */
public class class_1792 implements class_1935 {
    private final int maxCount;
    private final int maxDamage;
    private final class_1814 rarity;
    private final class_1792 recipeRemainder;
    private java.lang.String translationKey;

    public class_1792(class_1792.class_1793 settings) {
        this.maxCount = settings.maxCount;
        this.maxDamage = settings.maxDamage;
        this.rarity = settings.rarity;
        this.recipeRemainder = settings.recipeRemainder;
    }

    @Override public class_1792 method_8389() { return this; } // asItem

    /** The item's entry in the item registry (a detached one when the item is not registered). */
    public class_6880.class_6883<class_1792> method_40131() { // getRegistryEntry
        class_6880.class_6883<class_1792> entry = class_7923.field_41178.referenceOf(this);
        return entry != null ? entry : new class_6880.class_6883<>(null, this);
    }

    public int method_7882() { return maxCount; } // getMaxCount
    public int method_7841() { return maxDamage; } // getMaxDamage
    public boolean method_7846() { return maxDamage > 0; } // isDamageable
    /**
     * The game raises the rarity of an enchanted stack (common or uncommon to rare, rare to epic);
     * this stub ignores the stack.
     */
    public class_1814 method_7862(class_1799 stack) { return rarity; } // getRarity
    public boolean method_7857() { return recipeRemainder != null; } // hasRecipeRemainder
    public class_1792 method_7858() { return recipeRemainder; } // getRecipeRemainder

    /** "item.namespace.path" from the registry id. */
    public java.lang.String method_7876() { // getTranslationKey
        if (translationKey == null) translationKey = class_156.method_646("item", class_7923.field_41178.method_10221(this));
        return translationKey;
    }

    public java.lang.String method_7866(class_1799 stack) { return method_7876(); } // getTranslationKey
    public class_2561 method_7848() { return class_2561.method_43471(method_7876()); } // getName
    public class_2561 method_7864(class_1799 stack) { return class_2561.method_43471(method_7866(stack)); } // getName
    public class_1799 method_7854() { return new class_1799(this); } // getDefaultStack

    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) { // use
        // The game starts eating here when the item is food and the user can eat; this stub always
        // passes.
        return class_1271.method_22430(user.method_5998(hand));
    }

    public class_1269 method_7884(class_1838 context) { return class_1269.field_5811; } // useOnBlock
    public class_1269 method_7847(class_1799 stack, class_1657 user, class_1309 entity, class_1268 hand) { return class_1269.field_5811; } // useOnEntity
    public class_1799 method_7861(class_1799 stack, class_1937 world, class_1309 user) { return stack; } // finishUsing
    public void method_7840(class_1799 stack, class_1937 world, class_1309 user, int remainingUseTicks) {} // onStoppedUsing
    public void method_7852(class_1937 world, class_1309 user, class_1799 stack, int remainingUseTicks) {} // usageTick
    /**
     * For food the game returns the eat action and a nonzero use time; these two return one fixed
     * action and zero for every item.
     */
    public class_1839 method_7853(class_1799 stack) { return class_1839.field_8952; } // getUseAction
    public int method_7881(class_1799 stack) { return 0; } // getMaxUseTime
    public boolean method_7873(class_1799 stack, class_1309 target, class_1309 attacker) { return false; } // postHit
    public boolean method_7878(class_1799 stack, class_1799 ingredient) { return false; } // canRepair
    public void method_7888(class_1799 stack, class_1937 world, class_1297 entity, int slot, boolean selected) {} // inventoryTick
    public void method_7851(class_1799 stack, class_1937 world, java.util.List<class_2561> tooltip, class_1836 context) {} // appendTooltip

    public boolean method_7856(class_2680 state) { return false; } // isSuitableFor

    /** What the item adds to its holder's attributes while in that slot (a sword: attack damage and speed). */
    public com.google.common.collect.Multimap<class_1320, class_1322> method_7844(class_1304 slot) { // getAttributeModifiers
        return com.google.common.collect.ImmutableMultimap.of();
    }

    public boolean method_7886(class_1799 stack) { // hasGlint
        class_2487 nbt = stack.method_7969();
        return nbt != null && !nbt.method_10554("Enchantments", 10).isEmpty();
    }

    @Override
    public java.lang.String toString() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return id == null ? super.toString() : id.method_12832();
    }

    // item.Item$Settings
    public static class class_1793 {
        int maxCount = 64;
        int maxDamage;
        class_1814 rarity = class_1814.field_8906;
        class_1792 recipeRemainder;

        public class_1793() {}

        public class_1792.class_1793 method_7889(int maxCount) { // maxCount
            if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack.");
            this.maxCount = maxCount;
            return this;
        }

        public class_1792.class_1793 method_7895(int maxDamage) { // maxDamage
            this.maxDamage = maxDamage;
            this.maxCount = 1;
            return this;
        }

        public class_1792.class_1793 method_7898(int maxDamage) { return this.maxDamage == 0 ? method_7895(maxDamage) : this; } // maxDamageIfAbsent

        public class_1792.class_1793 method_7894(class_1814 rarity) { this.rarity = rarity; return this; } // rarity
        public class_1792.class_1793 method_7896(class_1792 remainder) { this.recipeRemainder = remainder; return this; } // recipeRemainder
    }
}
