package fr.renrenix.rp.client.magic.visual;

import java.lang.reflect.Method;

/**
 * Reflective Iris guard for the custom magic shader: reports whether a shader
 * pack is in use and whether the shadow pass is being rendered.
 */
public final class MagicShaderCompatibility {
    private record IrisCalls(Object instance, Method shaderPack, Method shadow) {}

    /**
     * Resolved once when the class loads. Null means Iris is absent; null methods mean Iris is
     * present but cannot be queried.
     */
    private static final IrisCalls IRIS = findIris();

    private MagicShaderCompatibility() {}

    static boolean shaderPackActive() {
        return query(IRIS == null ? null : IRIS.shaderPack(), true);
    }

    public static boolean shadowPass() {
        return query(IRIS == null ? null : IRIS.shadow(), false);
    }

    /** Custom shaders are used only without a shader pack and outside the shadow pass. */
    static boolean useCustomShader(boolean packActive, boolean shadowPass, boolean customShaderAvailable) {
        return customShaderAvailable && !packActive && !shadowPass;
    }

    /**
     * Without Iris the answer is false. If Iris is present but its call fails, the conservative
     * value is used: a shader pack counts as active, and the shadow pass does not.
     */
    private static boolean query(Method method, boolean conservative) {
        if (IRIS == null) return false;
        if (method == null) return conservative;
        try { return Boolean.TRUE.equals(method.invoke(IRIS.instance())); }
        catch (ReflectiveOperationException | RuntimeException ignored) {
            return conservative;
        }
    }

    private static IrisCalls findIris() {
        // The current package name is tried first, then the legacy one.
        for (String name : new String[]{"net.irisshaders.iris.api.v0.IrisApi", "net.coderbot.iris.api.v0.IrisApi"}) {
            try {
                Class<?> api = Class.forName(name);
                Object instance = api.getMethod("getInstance").invoke(null);
                return new IrisCalls(instance, api.getMethod("isShaderPackInUse"),
                        api.getMethod("isRenderingShadowPass"));
            } catch (ClassNotFoundException ignored) {
                // Try the legacy package, then conclude that Iris is absent.
            } catch (ReflectiveOperationException | LinkageError brokenApi) {
                // Iris is present but not safely queryable: preserve the user's pack.
                return new IrisCalls(null, null, null);
            }
        }
        return null;
    }
}
