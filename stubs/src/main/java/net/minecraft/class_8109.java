// Stand-in for the game (Yarn: entity.damage.DamageSources), written from the mod's callers.
package net.minecraft;

/** Makes damage sources of the game's damage types (the registry's, loaded at server start). */
public class class_8109 {
    private final class_5455 registryManager;

    public class_8109(class_5455 registryManager) { this.registryManager = registryManager; }

    private class_6880<class_8110> entry(class_5321<class_8110> key) {
        if (registryManager == null) return new class_6880.class_6883<>(key, new class_8110(key.method_29177().method_12832(), 0.1F)); // a client world: no server data
        return registryManager.method_30530(class_7924.field_42534).method_40290(key);
    }

    public class_1282 method_48795(class_5321<class_8110> key) { return new class_1282(entry(key)); } // create

    public class_1282 method_48796(class_5321<class_8110> key, class_1297 attacker) { return new class_1282(entry(key), attacker); } // create

    public class_1282 method_48797(class_5321<class_8110> key, class_1297 source, class_1297 attacker) { return new class_1282(entry(key), source, attacker); } // create

    public class_1282 method_48802(class_1657 attacker) { return method_48796(class_8111.field_42320, attacker); } // playerAttack

    public class_1282 method_48812(class_1309 attacker) { return method_48796(class_8111.field_42360, attacker); } // mobAttack

    public class_1282 method_48803(class_1665 arrow, class_1297 attacker) { return method_48797(class_8111.field_42321, arrow, attacker); } // arrow

    public class_1282 method_48831() { return method_48795(class_8111.field_42349); } // magic

    public class_1282 method_48815(class_1297 source, class_1297 attacker) { return method_48797(class_8111.field_42329, source, attacker); } // indirectMagic

    public class_1282 method_48830() { return method_48795(class_8111.field_42348); } // generic

    public class_1282 method_51847() { return method_48795(class_8111.field_44869); } // genericKill
}
