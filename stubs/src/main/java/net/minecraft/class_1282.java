// Stand-in for the game (Yarn: entity.damage.DamageSource), written from the mod's callers.
package net.minecraft;

/** A hit: its damage type, the direct source (e.g. an arrow) and the attacker, and where it came from. */
public class class_1282 {
    private final class_6880<class_8110> type;
    private final class_1297 attacker;
    private final class_1297 source;
    private final class_243 position;

    public class_1282(class_6880<class_8110> type, class_1297 source, class_1297 attacker, class_243 position) {
        this.type = type;
        this.attacker = attacker;
        this.source = source;
        this.position = position;
    }

    public class_1282(class_6880<class_8110> type, class_1297 source, class_1297 attacker) { this(type, source, attacker, null); }

    public class_1282(class_6880<class_8110> type, class_243 position) { this(type, null, null, position); }

    public class_1282(class_6880<class_8110> type, class_1297 attacker) { this(type, attacker, attacker); }

    public class_1282(class_6880<class_8110> type) { this(type, null, null, null); }

    public class_1297 method_5526() { return source; } // getSource

    public class_1297 method_5529() { return attacker; } // getAttacker

    public String method_5525() { return type.comp_349().comp_1242(); } // getName

    /**
     * Always true in this stub; in the game it follows the damage type's scaling setting and, for
     * one of those settings, the kind of attacker.
     */
    public boolean method_5514() { return true; } // isScaledWithDifficulty

    public boolean method_5530() { return attacker instanceof class_1657 player && player.method_31549().field_7477; } // isSourceCreativePlayer

    public class_243 method_5510() { return position != null ? position : source != null ? source.method_19538() : null; } // getPosition

    public class_243 method_48791() { return position; } // getStoredPosition

    public boolean method_48789(class_6862<class_8110> tag) { return type.method_40220(tag); } // isIn

    public boolean method_49708(class_5321<class_8110> typeKey) { return type.method_40225(typeKey); } // isOf

    public class_8110 method_48792() { return type.comp_349(); } // getType

    public class_6880<class_8110> method_48793() { return type; } // getTypeRegistryEntry

    public class_2561 method_5506(class_1309 killed) { // getDeathMessage
        String key = "death.attack." + method_5525();
        // Has no named-item variant and no fallback to the killed entity's last attacker, both of
        // which the game's death message uses.
        return attacker == null ? class_2561.method_43469(key, killed.method_5476()) : class_2561.method_43469(key + ".player", killed.method_5476(), attacker.method_5476());
    }

    @Override public String toString() { return "DamageSource (" + method_5525() + ")"; }
}
