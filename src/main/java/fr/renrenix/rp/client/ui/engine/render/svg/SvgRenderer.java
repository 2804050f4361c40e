/*
 * Compiles an element subtree into an SvgScene at the origin, caches it, and draws it through
 * UiVectorBatch after translating the pose to (x, y). The cache key holds the root, its size, its
 * opacity and a recursive fingerprint of tag, attributes and resolved style values, so a change to
 * any of these compiles a new scene. Position is not part of the key because it is applied only as
 * a translation.
 */
package fr.renrenix.rp.client.ui.engine.render.svg;

import fr.renrenix.rp.client.ui.engine.css.ResolvedStyles;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.svg.SvgScene;
import fr.renrenix.rp.client.ui.engine.svg.SvgSceneCompiler;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_332;

public final class SvgRenderer {
    private final SvgSceneCompiler compiler = new SvgSceneCompiler();
    private final UiVectorBatch batch = new UiVectorBatch();
    /**
     * Access-ordered map capped at 128 scenes; the least recently used scene is evicted first.
     */
    private final Map<Key, SvgScene> cache = new LinkedHashMap<>(64, .75F, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Key, SvgScene> eldest) {
            return size() > 128;
        }
    };

    public int render(class_332 context, UiElement root, ResolvedStyles styles,
                      double x, double y, double width, double height, double opacity) {
        // Size and opacity are baked into the compiled scene, so they must be part of the key.
        Key key = new Key(root, fingerprint(root, styles), width, height, opacity);
        SvgScene scene = cache.computeIfAbsent(key,
                ignored -> compiler.compile(root, styles, 0, 0, width, height, opacity));
        // The push is matched by a pop in finally, so the translation never leaks even if drawing
        // throws.
        context.method_51448().method_22903();
        try {
            context.method_51448().method_22904(x, y, 0);
            return batch.draw(context, scene);
        } finally {
            context.method_51448().method_22909();
        }
    }

    public void clear() {
        cache.clear();
    }

    private static long fingerprint(UiElement element, ResolvedStyles styles) {
        // Combines the tag, attributes and resolved style values with a factor of 31, then folds
        // in each child's fingerprint in document order.
        long result = 31L * element.tagName().hashCode() + element.attributes().hashCode();
        result = 31L * result + styles.get(element).values().hashCode();
        for (UiElement child : element.childElements()) result = 31L * result + fingerprint(child, styles);
        return result;
    }

    private record Key(UiElement root, long fingerprint, double width, double height, double opacity) {}
}
