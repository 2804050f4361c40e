// Stand-in for the game (Yarn: block.Block), written from the mod's callers.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** A block kind: its states (from its properties) and default state; states get global raw ids. */
public class class_2248 extends class_4970 implements class_1935 {
    private static final List<class_2680> STATE_IDS = new ArrayList<>();
    private static final java.util.Map<class_2680, Integer> RAW_IDS = new java.util.IdentityHashMap<>();
    protected final class_2689<class_2248, class_2680> field_10647; // stateManager
    private class_2680 defaultState;
    private class_1792 cachedItem;

    public class_2248(class_4970.class_2251 settings) {
        super(settings);
        class_2689.class_2690<class_2248, class_2680> builder = new class_2689.class_2690<>(this);
        method_9515(builder);
        this.field_10647 = builder.method_11668(class_2248::method_9564, class_2680::new);
        // Raw ids go out as each block is built, in construction order and whether or not the
        // block is ever registered, whereas the game numbers states only for registered blocks.
        synchronized (STATE_IDS) {
            for (class_2680 state : field_10647.method_11662()) {
                RAW_IDS.put(state, STATE_IDS.size());
                STATE_IDS.add(state);
            }
        }
        method_9590(field_10647.method_11664());
    }

    public static int method_9507(class_2680 state) { // getRawIdFromState
        if (state == null) return 0;
        // An unknown state gives -1 here, whereas the game gives 0 for it, as it does for null.
        synchronized (STATE_IDS) { Integer id = RAW_IDS.get(state); return id == null ? -1 : id; }
    }

    public static class_2680 method_9531(int rawId) { // getStateFromRawId
        synchronized (STATE_IDS) {
            return rawId >= 0 && rawId < STATE_IDS.size() ? STATE_IDS.get(rawId) : class_2246.field_10124.method_9564();
        }
    }

    /** A box in sixteenths of a block. */
    public static class_265 method_9541(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) { // createCuboidShape
        return class_259.method_1081(minX / 16.0D, minY / 16.0D, minZ / 16.0D, maxX / 16.0D, maxY / 16.0D, maxZ / 16.0D);
    }

    /** Drops the stack as an item entity at the block (server side, when not empty). */
    public static void method_9577(class_1937 world, class_2338 pos, class_1799 stack) { // dropStack
        // The game also checks the doTileDrops game rule and adds a small random offset to the
        // spawn point, and this stub does neither.
        if (world.field_9236 || stack.method_7960()) return;
        class_1542 item = new class_1542(world, pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D, stack);
        item.method_6988();
        world.method_8649(item);
    }

    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {} // appendProperties

    protected final void method_9590(class_2680 state) { this.defaultState = state; } // setDefaultState

    public final class_2680 method_9564() { return defaultState; } // getDefaultState

    public class_2689<class_2248, class_2680> method_9595() { return field_10647; } // getStateManager

    public class_2680 method_9605(class_1750 context) { return method_9564(); } // getPlacementState

    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, class_1309 placer, class_1799 itemStack) {} // onPlaced

    public void method_9576(class_1937 world, class_2338 pos, class_2680 state, class_1657 player) {} // onBreak

    public void method_9496(class_2680 state, class_1937 world, class_2338 pos, class_5819 random) {} // randomDisplayTick

    public class_6880.class_6883<class_2248> method_40142() { // getRegistryEntry
        return class_7923.field_41175.method_40264(class_7923.field_41175.method_29113(this).orElseThrow()).orElseThrow();
    }

    public String method_9539() { // getTranslationKey
        class_2960 id = class_7923.field_41175.method_10221(this);
        return "block." + id.method_12836() + "." + id.method_12832().replace('/', '.');
    }

    public class_5250 method_9518() { return class_2561.method_43471(method_9539()); } // getName

    /** The block item registered for this block, or air. */
    @Override
    public class_1792 method_8389() { // asItem
        if (cachedItem == null) {
            for (class_1792 item : class_7923.field_41178) {
                if (item instanceof class_1747 blockItem && blockItem.method_7711() == this) { cachedItem = item; break; }
            }
        }
        return cachedItem != null ? cachedItem : class_1802.field_8162;
    }

    @Override
    public String toString() {
        java.util.Optional<class_5321<class_2248>> key = class_7923.field_41175.method_29113(this);
        return "Block{" + key.map(k -> k.method_29177().toString()).orElse(getClass().getSimpleName()) + "}";
    }
}
