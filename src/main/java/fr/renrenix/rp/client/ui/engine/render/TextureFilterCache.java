package fr.renrenix.rp.client.ui.engine.render;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.class_1044;

/**
 * Applies image sampling filters without resetting a texture's filter every frame and without
 * retaining discarded Minecraft textures. Cache entries use weak keys, while a defensive cap bounds
 * the number of tracked textures.
 */
public final class TextureFilterCache {
    static final int MAX_ENTRIES = 512;
    private static final Map<class_1044, Boolean> STATES = new WeakHashMap<>();

    private TextureFilterCache() {
    }

    /**
     * Calls method_4527 only when the cached state differs or is absent.
     */
    public static synchronized void apply(class_1044 texture, boolean linear) {
        class_1044 safe = Objects.requireNonNull(texture, "texture");
        Boolean previous = STATES.get(safe);
        if (previous != null && previous == linear) {
            return;
        }
        safe.method_4527(linear, false);
        STATES.put(safe, linear);
        trimToMaximum(safe);
    }

    /**
     * Forces the next apply to set the filter again. Null is ignored.
     */
    public static synchronized void invalidate(class_1044 texture) {
        if (texture != null) {
            STATES.remove(texture);
        }
    }

    public static synchronized void clear() {
        STATES.clear();
    }

    static synchronized int size() {
        return STATES.size();
    }

    /**
     * Removes entries in WeakHashMap iteration order, skipping the one just applied, until at most
     * MAX_ENTRIES remain. An evicted texture keeps its filter but gets it set again on the next
     * apply.
     */
    private static void trimToMaximum(class_1044 mostRecent) {
        if (STATES.size() <= MAX_ENTRIES) {
            return;
        }
        Iterator<class_1044> entries = STATES.keySet().iterator();
        while (STATES.size() > MAX_ENTRIES && entries.hasNext()) {
            class_1044 candidate = entries.next();
            if (candidate != mostRecent) {
                entries.remove();
            }
        }
    }
}
