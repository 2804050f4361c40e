// Stand-in for the game (Yarn: entity.boss.ServerBossBar), written from the mod's callers.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** A boss bar shown to a set of players (the showing itself is the client's). */
public class class_3213 extends class_1259 {
    private final Set<class_3222> players = new LinkedHashSet<>();
    private boolean visible = true;

    public class_3213(class_2561 displayName, class_1259.class_1260 color, class_1259.class_1261 style) {
        super(java.util.UUID.randomUUID(), displayName, color, style);
    }

    public void method_14088(class_3222 player) { players.add(player); } // addPlayer

    public void method_14089(class_3222 player) { players.remove(player); } // removePlayer

    public void method_14094() { players.clear(); } // clearPlayers

    public boolean method_14093() { return visible; } // isVisible

    public void method_14091(boolean visible) { this.visible = visible; } // setVisible

    public Collection<class_3222> method_14092() { return java.util.Collections.unmodifiableSet(players); } // getPlayers
}
