/*
 * Entity built on class_1299.field_6112 whose method_5773 only advances field_6012 and calls
 * method_31472 once it reaches 20, replacing the base per-tick behaviour.
 */
package fr.renrenix.rp.jobs.archer;

import net.minecraft.class_1299;
import net.minecraft.class_1538;
import net.minecraft.class_3218;

public final class ArcherSkyfallBolt extends class_1538 {
    public ArcherSkyfallBolt(class_3218 world) { super(class_1299.field_6112, world); method_29498(true); }

    @Override
    public void method_5773() { if (++field_6012 >= 20) method_31472(); }
}
