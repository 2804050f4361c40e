// Stand-in for the game (Yarn: item.SwordItem), written from the mod's callers.
package net.minecraft;

/** A sword: in the main hand it adds its attack damage and attack speed to its holder's. */
public class class_1829 extends class_1792 {
    private static final java.util.UUID ATTACK_DAMAGE_MODIFIER_ID = java.util.UUID.nameUUIDFromBytes("weapon attack damage".getBytes());
    private static final java.util.UUID ATTACK_SPEED_MODIFIER_ID = java.util.UUID.nameUUIDFromBytes("weapon attack speed".getBytes());
    private final com.google.common.collect.Multimap<class_1320, class_1322> attributeModifiers;

    /** The stand-in has no tool materials: attackDamage is the sword's and its material's together (iron: 3 + 2). */
    public class_1829(float attackDamage, float attackSpeed, class_1792.class_1793 settings) {
        super(settings);
        this.attributeModifiers = com.google.common.collect.ImmutableMultimap.of(
                class_5134.field_23721, new class_1322(ATTACK_DAMAGE_MODIFIER_ID, "Weapon modifier", attackDamage, class_1322.class_1323.field_6328),
                class_5134.field_23723, new class_1322(ATTACK_SPEED_MODIFIER_ID, "Weapon modifier", attackSpeed, class_1322.class_1323.field_6328));
    }

    @Override
    public com.google.common.collect.Multimap<class_1320, class_1322> method_7844(class_1304 slot) { // getAttributeModifiers
        return slot == class_1304.field_6173 ? attributeModifiers : super.method_7844(slot);
    }
}
