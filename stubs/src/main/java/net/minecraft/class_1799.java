// Stand-in for the game (Yarn: item.ItemStack), written from the mod's callers.
package net.minecraft;

/** An item, a count and an optional NBT compound. The NBT layout is the game's ("Damage", "display.Name", ...). */
public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799((class_1935) null); // EMPTY

    private final class_1792 item;
    private int count;
    private class_2487 nbt;

    public class_1799(class_1935 item) { this(item, 1); }

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? null : item.method_8389();
        this.count = count;
    }

    private class_1799(class_1935 item, int count, class_2487 nbt) {
        this(item, count);
        this.nbt = nbt;
    }

    /** Reads {id, Count, tag} as written by method_7953. */
    public static class_1799 method_7915(class_2487 nbt) { // fromNbt
        try {
            class_1792 item = class_7923.field_41178.method_10223(new class_2960(nbt.method_10558("id")));
            class_1799 stack = new class_1799(item, nbt.method_10571("Count"));
            if (nbt.method_10573("tag", 10)) stack.nbt = nbt.method_10562("tag").method_10707();
            return stack;
        } catch (RuntimeException e) {
            return field_8037;
        }
    }

    public class_2487 method_7953(class_2487 out) { // writeNbt
        class_2960 id = class_7923.field_41178.method_10221(method_7909());
        out.method_10582("id", id == null ? "minecraft:air" : id.toString());
        out.method_10567("Count", (byte) count);
        if (nbt != null) out.method_10566("tag", nbt.method_10707());
        return out;
    }

    public boolean method_7960() { // isEmpty
        return this == field_8037 || item == null || item == class_1802.field_8162 || count <= 0;
    }

    public class_1792 method_7909() { return method_7960() ? class_1802.field_8162 : item; } // getItem
    public boolean method_31574(class_1792 item) { return method_7909() == item; } // isOf
    public boolean method_31573(class_6862<class_1792> tag) { return method_7909().method_40131().method_40220(tag); } // isIn
    public java.util.stream.Stream<class_6862<class_1792>> method_40133() { return method_7909().method_40131().method_40228(); } // streamTags
    public int method_7947() { return method_7960() ? 0 : count; } // getCount
    public void method_7939(int count) { this.count = count; } // setCount
    public void method_7933(int amount) { method_7939(count + amount); } // increment
    public void method_7934(int amount) { method_7933(-amount); } // decrement
    public int method_7914() { return method_7909().method_7882(); } // getMaxCount
    public boolean method_7946() { return method_7914() > 1 && (!method_7963() || !method_7986()); } // isStackable

    /** The stack ticks in an entity's inventory: its item's inventoryTick. */
    public void method_7917(class_1937 world, class_1297 entity, int slot, boolean selected) { // inventoryTick
        if (item != null) item.method_7888(this, world, entity, slot, selected);
    }

    public class_2487 method_7969() { return nbt; } // getNbt
    public boolean method_7985() { return nbt != null; } // hasNbt
    public void method_7980(class_2487 nbt) { this.nbt = nbt; } // setNbt

    public class_2487 method_7948() { // getOrCreateNbt
        if (nbt == null) nbt = new class_2487();
        return nbt;
    }

    public class_2487 method_7941(java.lang.String key) { // getSubNbt
        return nbt != null && nbt.method_10573(key, 10) ? nbt.method_10562(key) : null;
    }

    public class_2487 method_7911(java.lang.String key) { // getOrCreateSubNbt
        if (nbt != null && nbt.method_10573(key, 10)) return nbt.method_10562(key);
        class_2487 sub = new class_2487();
        method_7948().method_10566(key, sub);
        return sub;
    }

    public void method_7983(java.lang.String key) { // removeSubNbt
        if (nbt != null && nbt.method_10545(key)) {
            nbt.method_10551(key);
            if (nbt.method_33133()) nbt = null;
        }
    }

    // ---- durability

    public int method_7936() { return method_7909().method_7841(); } // getMaxDamage
    public boolean method_7963() { return !method_7960() && method_7909().method_7841() > 0 && (nbt == null || !nbt.method_10577("Unbreakable")); } // isDamageable
    public int method_7919() { return nbt == null ? 0 : nbt.method_10550("Damage"); } // getDamage
    public void method_7974(int damage) { method_7948().method_10569("Damage", Math.max(0, damage)); } // setDamage
    public boolean method_7986() { return method_7963() && method_7919() > 0; } // isDamaged

    /** Adds damage; at the maximum the breakCallback runs and the stack shrinks by one. */
    public <T extends class_1309> void method_7956(int amount, T entity, java.util.function.Consumer<T> breakCallback) { // damage
        if (!method_7963() || amount <= 0) return;
        int damage = method_7919() + amount;
        method_7974(damage);
        if (damage >= method_7936()) {
            if (breakCallback != null) breakCallback.accept(entity);
            method_7934(1);
            method_7974(0);
        }
    }

    /** The durability bar's length, 0 to 13. */
    public int method_31579() { // getItemBarStep
        return Math.round(13.0F - method_7919() * 13.0F / Math.max(1, method_7936()));
    }

    /** The durability bar's colour (RGB), from green (intact) to red (worn out). */
    public int method_31580() { // getItemBarColor
        float left = Math.max(0.0F, (method_7936() - (float) method_7919()) / Math.max(1, method_7936()));
        return java.awt.Color.HSBtoRGB(left / 3.0F, 1.0F, 1.0F) & 0xFFFFFF;
    }

    // ---- use and hits

    public class_1269 method_7981(class_1838 context) { return method_7909().method_7884(context); } // useOnBlock

    public class_1269 method_7920(class_1657 user, class_1309 entity, class_1268 hand) { return method_7909().method_7847(this, user, entity, hand); } // useOnEntity

    /** After the attacker hit the target with this stack: the item's postHit. */
    public void method_7979(class_1309 target, class_1657 attacker) { method_7909().method_7873(this, target, attacker); } // postHit

    // ---- names

    /** The custom name (display.Name, a text JSON) or the item's name. */
    public class_2561 method_7964() { // getName
        class_2487 display = method_7941("display");
        if (display != null && display.method_10573("Name", 8)) {
            try {
                class_2561 name = class_2561.class_2562.method_10877(display.method_10558("Name"));
                if (name != null) return name;
            } catch (RuntimeException ignored) {
            }
            display.method_10551("Name");
        }
        return method_7909().method_7864(this);
    }

    public boolean method_7938() { // hasCustomName
        class_2487 display = method_7941("display");
        return display != null && display.method_10573("Name", 8);
    }

    public class_1799 method_7977(class_2561 name) { // setCustomName
        class_2487 display = method_7911("display");
        if (name != null) display.method_10582("Name", class_2561.class_2562.method_10867(name));
        else display.method_10551("Name");
        return this;
    }

    /** The name, then the lines the item adds. */
    public java.util.List<class_2561> method_7950(class_1657 player, class_1836 context) { // getTooltip
        java.util.List<class_2561> lines = new java.util.ArrayList<>();
        lines.add(method_7964());
        method_7909().method_7851(this, player == null ? null : player.method_37908(), lines, context);
        return lines;
    }

    public boolean method_7951(class_2680 state) { return method_7909().method_7856(state); } // isSuitableFor

    public int method_7935() { return method_7909().method_7881(this); } // getMaxUseTime
    public class_1839 method_7976() { return method_7909().method_7853(this); } // getUseAction

    public boolean method_7958() { return method_7909().method_7886(this); } // hasGlint
    public java.util.Optional<Object> method_32347() { return java.util.Optional.empty(); } // getTooltipData

    /** The item's attribute modifiers in that slot (the stack's own "AttributeModifiers" list is not read here). */
    public com.google.common.collect.Multimap<class_1320, class_1322> method_7926(class_1304 slot) { // getAttributeModifiers
        return method_7909().method_7844(slot);
    }

    // ---- copies and comparisons

    public class_1799 method_7972() { // copy
        if (method_7960()) return field_8037;
        return new class_1799(item, count, nbt == null ? null : nbt.method_10707());
    }

    public class_1799 method_46651(int count) { // copyWithCount
        if (method_7960()) return field_8037;
        class_1799 copy = method_7972();
        copy.method_7939(count);
        return copy;
    }

    /** Takes up to amount items off this stack into a new stack. */
    public class_1799 method_7971(int amount) { // split
        int n = Math.min(amount, method_7947());
        class_1799 part = method_46651(n);
        method_7934(n);
        return part;
    }

    /** Same item and equal NBT (the count is not compared). */
    public static boolean method_31577(class_1799 a, class_1799 b) { // canCombine
        return a.method_31574(b.method_7909()) && (a.method_7960() && b.method_7960() || java.util.Objects.equals(a.nbt, b.nbt));
    }

    /** Same item, count and NBT. */
    public static boolean method_7973(class_1799 a, class_1799 b) { // areEqual
        if (a == b) return true;
        return a.method_7947() == b.method_7947() && method_31577(a, b);
    }

    @Override
    public java.lang.String toString() { return method_7947() + " " + method_7909(); }
}
