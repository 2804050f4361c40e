/*
 * Coin item with a fixed integer value, display name and formatting colour set at construction.
 * Every stack of one coin item shows the same coloured name and a tooltip with its value, and
 * getValue exposes that value to other code.
 */
package fr.renrenix.rp.items;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;

public class RenrenixCoinItem extends class_1792 {
    /**
     * Value of one coin; nothing here multiplies it by the stack count.
     */
    private final int value;
    private final class_124 color;

    private final String displayName;

    public RenrenixCoinItem(class_1792.class_1793 settings, int value, class_124 color, String displayName) {
        super(settings);

        this.value = value;
        this.color = color;
        this.displayName = displayName;
    }

    public int getValue() {
        return value;
    }

    @Override
    public class_2561 method_7864(class_1799 stack) {
        // The name comes from the stored display name rather than a translation key, so it does
        // not change with the client language.
        return class_2561.method_43470(displayName).method_27692(color);
    }

    @Override
    public boolean method_7886(class_1799 stack) {
        return false;
    }

    @Override
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        tooltip.add(class_2561.method_43470("Monnaie astrakanienne").method_27692(class_124.field_1063));
        tooltip.add(class_2561.method_43470("Valeur : " + value).method_27692(class_124.field_1080));
    }
}
