/*
 * Runs a model through a native FRAPI block render context only to collect its quads.
 * contextClassName picks the context class from the renderer class name and the installed indium
 * or indigo version, and capture rejects any other pairing. The context's constructor and render
 * method are looked up reflectively and cached per class. collect installs a quad transform that
 * hands every quad to the collector and then drops it. NO_OUTPUT makes any quad that still reaches
 * vertex output fail loudly.
 */
package fr.renrenix.rp.client.render;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.renderer.v1.Renderer;
import net.fabricmc.fabric.api.renderer.v1.mesh.MutableQuadView;
import net.fabricmc.fabric.api.renderer.v1.render.RenderContext;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1087;
import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5819;

/** Receives FRAPI output through a vertex-less context after native bindings are verified. */
final class OpenableFabricCapture {
    /**
     * Access-ordered map that bindingFor trims to two entries, so the least recently used context
     * class is evicted first.
     */
    private static final Map<Class<?>, Binding> BINDINGS = new LinkedHashMap<>(2, 0.75F, true);
    /**
     * Vertex sink that throws on every write, so a quad that escapes the capture transform raises
     * an error instead of being drawn.
     */
    private static final class_4588 NO_OUTPUT = new class_4588() {
        private IllegalStateException unexpected() {
            return new IllegalStateException("Openable capture reached vertex output");
        }

        public class_4588 method_22912(double x, double y, double z) {
            throw unexpected();
        }

        @Override
        public class_4588 method_1336(int r, int g, int b, int a) {
            throw unexpected();
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            throw unexpected();
        }

        public class_4588 method_22917(int u, int v) {
            throw unexpected();
        }

        public class_4588 method_22921(int u, int v) {
            throw unexpected();
        }

        public class_4588 method_22914(float x, float y, float z) {
            throw unexpected();
        }

        @Override
        public void method_1344() {
            throw unexpected();
        }

        public void method_22901(int r, int g, int b, int a) {
            throw unexpected();
        }

        public void method_35666() {
            throw unexpected();
        }
    };

    private OpenableFabricCapture() {
    }

    static void capture(Renderer renderer, class_1920 world, class_1087 model, class_2680 state, class_2338 pos,
            Consumer<MutableQuadView> collector) {
        String contextName = contextClassName(renderer.getClass().getName(),
                version("indium"), version("fabric-renderer-indigo"));
        if (contextName == null) {
            throw new IllegalArgumentException(
                    "Unverified FRAPI capture renderer: " + renderer.getClass().getName());
        }
        try {
            // The class loads through the renderer's own class loader, so it resolves against the
            // same mod that supplied the renderer.
            Class<?> type = Class.forName(contextName, true, renderer.getClass().getClassLoader());
            Binding binding = bindingFor(type);
            // Each capture builds a fresh context, so no transform or render state is shared
            // between captures.
            RenderContext context = (RenderContext) binding.constructor.newInstance();
            collect(context, () -> invoke(binding.render, context, world, model, state, pos, new class_4587(),
                    NO_OUTPUT, false, class_5819.method_43049(42L), 42L, 0), collector);
        } catch (InvocationTargetException failure) {
            // Only the constructor can land here, since invoke unwraps failures from render
            // itself.
            throw propagate(failure.getCause());
        } catch (ReflectiveOperationException failure) {
            throw new IllegalArgumentException("Native FRAPI capture contract unavailable", failure);
        }
    }

    /**
     * Needs an exact match on both the renderer class and its mod version; any other pairing
     * returns null.
     */
    static String contextClassName(String renderer, String indium, String indigo) {
        if (renderer.equals("link.infra.indium.renderer.IndiumRenderer")
                && indium.equals("1.0.36+mc1.20.1")) {
            return "link.infra.indium.renderer.render.NonTerrainBlockRenderContext";
        }
        if (renderer.equals("net.fabricmc.fabric.impl.client.indigo.renderer.IndigoRenderer")
                && indigo.equals("1.5.3+85287f9f77")) {
            return "net.fabricmc.fabric.impl.client.indigo.renderer.render.BlockRenderContext";
        }
        return null;
    }

    /**
     * Returns an empty string when the mod is absent, so that renderer never matches in
     * contextClassName.
     */
    private static String version(String id) {
        return FabricLoader.getInstance().getModContainer(id)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse("");
    }

    private static Binding binding(Class<?> type) {
        // The type check runs before any reflection, so the later cast to RenderContext in capture
        // cannot fail.
        if (!RenderContext.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("Native context does not implement FRAPI");
        }
        try {
            return new Binding(type.getConstructor(), type.getMethod("render", class_1920.class, class_1087.class,
                    class_2680.class, class_2338.class, class_4587.class, class_4588.class, boolean.class,
                    class_5819.class, long.class, int.class));
        } catch (ReflectiveOperationException failure) {
            throw new IllegalArgumentException("Unsupported native capture signature", failure);
        }
    }

    /**
     * Synchronized because BINDINGS is a shared static map whose gets also reorder its entries.
     */
    private static synchronized Binding bindingFor(Class<?> type) {
        Binding result = BINDINGS.get(type);
        if (result == null) {
            result = binding(type);
            BINDINGS.put(type, result);
            while (BINDINGS.size() > 2) {
                BINDINGS.remove(BINDINGS.keySet().iterator().next());
            }
        }
        return result;
    }

    static void invoke(Method method, Object receiver, Object... arguments) {
        try {
            method.invoke(receiver, arguments);
        } catch (InvocationTargetException failure) {
            throw propagate(failure.getCause());
        } catch (ReflectiveOperationException failure) {
            throw new IllegalArgumentException("Native capture invocation failed", failure);
        }
    }

    static void collect(RenderContext context, Runnable render, Consumer<MutableQuadView> collector) {
        RuntimeException[] rejected = new RuntimeException[1];
        // Only the first collector failure is kept and later quads are skipped. Returning false
        // drops every quad after the collector has seen it, so nothing goes on to NO_OUTPUT.
        context.pushTransform(quad -> {
            if (rejected[0] == null) {
                try {
                    collector.accept(quad);
                } catch (RuntimeException failure) {
                    rejected[0] = propagate(failure);
                }
            }
            return false;
        });
        Throwable primary = null;
        try {
            render.run();
        } catch (RuntimeException | Error failure) {
            primary = failure;
            throw failure;
        } finally {
            try {
                context.popTransform();
            } catch (RuntimeException | Error cleanup) {
                if (cleanup instanceof Error fatal) {
                    if (primary != null) {
                        fatal.addSuppressed(primary);
                    }
                    throw fatal;
                }
                if (primary == null) {
                    throw cleanup;
                }
                primary.addSuppressed(cleanup);
            }
        }
        // Reached only after a successful render, so leftover pushes by the model are reported
        // before any collector failure.
        if (context.hasTransform()) {
            throw new IllegalStateException("Model left an unbalanced native transform stack");
        }
        if (rejected[0] != null) {
            throw rejected[0];
        }
    }

    /**
     * Walks the cause chain using an identity set, which stops at cycles, and throws the first
     * Error found. Otherwise it returns the failure itself if it is unchecked, or wraps it in
     * IllegalStateException.
     */
    static RuntimeException propagate(Throwable failure) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable cause = failure; cause != null && seen.add(cause); cause = cause.getCause()) {
            if (cause instanceof Error fatal) {
                throw fatal;
            }
        }
        return failure instanceof RuntimeException runtime
                ? runtime : new IllegalStateException("Native model capture failed", failure);
    }

    private record Binding(Constructor<?> constructor, Method render) {}
}
