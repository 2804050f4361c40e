// Stand-in for the game (Yarn: block.piston.PistonHandler), written from the mod's callers.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Finds the blocks a piston pushes: the line of non-air blocks in front of it (at most 12); destroyable ones break. */
public class class_2674 {
    private final class_1937 field_12249; // world
    private final class_2338 posFrom;
    private final boolean retracted;
    private final class_2338 posTo;
    private final class_2350 motionDirection;
    private final List<class_2338> movedBlocks = new ArrayList<>();
    private final List<class_2338> brokenBlocks = new ArrayList<>();
    private final class_2350 pistonDirection;

    public class_2674(class_1937 world, class_2338 pos, class_2350 dir, boolean retracted) {
        this.field_12249 = world;
        this.pistonDirection = dir;
        this.retracted = retracted;
        if (retracted) {
            this.motionDirection = dir;
            this.posTo = pos.method_10093(dir);
        } else {
            this.motionDirection = dir.method_10153();
            this.posTo = pos.method_10079(dir, 2);
        }
        this.posFrom = pos;
    }

    public boolean method_11537() { // calculatePush
        movedBlocks.clear();
        brokenBlocks.clear();
        class_2338 cursor = posTo;
        // The game's handler also pulls in blocks stuck to slime or honey blocks and checks each
        // block's movability against world bounds and unbreakable hardness; this stub only walks
        // the straight line in front.
        for (int i = 0; i <= 12; i++) {
            class_2680 state = field_12249.method_8320(cursor);
            if (state.method_26215()) return true;
            class_3619 behavior = state.method_26204().field_23155.pistonBehavior;
            if (behavior == class_3619.field_15971) { brokenBlocks.add(cursor); return true; }
            if (behavior == class_3619.field_15972 || i == 12) return false;
            movedBlocks.add(cursor);
            cursor = cursor.method_10093(motionDirection);
        }
        return false;
    }

    public List<class_2338> method_11541() { return movedBlocks; } // getMovedBlocks

    public List<class_2338> method_11536() { return brokenBlocks; } // getBrokenBlocks

    public class_2350 method_35299() { return motionDirection; } // getMotionDirection
}
