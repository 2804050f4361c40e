// Stand-in for the game (Yarn: entity.attribute.DefaultAttributeContainer), written from the mod's callers.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

/** An entity type's default attributes and base values. */
public class class_5132 {
    private final Map<class_1320, Double> baseValues;

    class_5132(Map<class_1320, Double> baseValues) { this.baseValues = Map.copyOf(baseValues); }

    public static class_5132.class_5133 method_26861() { return new class_5132.class_5133(); } // builder

    public double method_26864(class_1320 attribute) { // getBaseValue
        Double v = baseValues.get(attribute);
        if (v == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return v;
    }

    public boolean method_27310(class_1320 attribute) { return baseValues.containsKey(attribute); } // has

    /** Fills an entity's attribute instances from these defaults. */
    void copyInto(Map<class_1320, class_1324> target) {
        for (Map.Entry<class_1320, Double> e : baseValues.entrySet()) {
            class_1324 instance = new class_1324(e.getKey(), i -> {});
            instance.method_6192(e.getValue());
            target.put(e.getKey(), instance);
        }
    }

    // entity.attribute.DefaultAttributeContainer$Builder
    public static class class_5133 {
        private final Map<class_1320, Double> baseValues = new LinkedHashMap<>();

        public class_5132.class_5133 method_26867(class_1320 attribute) { baseValues.put(attribute, attribute.method_6169()); return this; } // add

        public class_5132.class_5133 method_26868(class_1320 attribute, double baseValue) { baseValues.put(attribute, baseValue); return this; } // add

        public class_5132 method_26866() { return new class_5132(baseValues); } // build
    }
}
