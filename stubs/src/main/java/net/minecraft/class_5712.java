// Stand-in for the game (Yarn: world.event.GameEvent), written from the mod's callers.
package net.minecraft;

/** A vibration-causing event; events are not listened to here. */
public class class_5712 {
    public static final class_5712 field_28168 = new class_5712("block_open", 16); // BLOCK_OPEN
    public static final class_5712 field_28169 = new class_5712("block_close", 16); // BLOCK_CLOSE

    private final String id;
    private final int range;

    public class_5712(String id, int range) { this.id = id; this.range = range; }

    public int method_32941() { return range; } // getRange

    @Override public String toString() { return "Game Event{ " + id + " , " + range + "}"; }

    // world.event.GameEvent$Emitter
    public record class_7397(class_1297 comp_713, class_2680 comp_714) { // sourceEntity, affectedState
    }
}
