// Stands in for the Fabric loader's game class loader: defines the game's stand-ins (net.minecraft, com.mojang), the
// Fabric stand-ins (net.fabricmc), the other stand-in APIs (de.maxhenkel) and the mod (fr.renrenix) itself from the
// class files on the classpath, child-first, each passed through the Mixin transformer; the JDK and the served
// libraries (gson, guava, netty, joml, slf4j, log4j, fastutil, asm, Mixin, MixinExtras) and this mixin runtime come
// from the parent, and so does the side (EnvType), shared with the launcher's caller. A class that no class file
// holds may be one Mixin generates (e.g. for @ModifyArgs).
package fr.renrenix.rp.example.mixin;

import java.io.IOException;
import java.io.InputStream;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class MixinClassLoader extends ClassLoader {
    private static final String[] GAME_PACKAGES = {"net.minecraft.", "com.mojang.", "net.fabricmc.", "de.maxhenkel.", "fr.renrenix."};
    private static final String RUNTIME_PACKAGE = MixinClassLoader.class.getPackageName() + ".";
    /** The side is the one class shared with the launcher's caller (it is in MixinLauncher.launch's signature). */
    private static final String SHARED_CLASS = "net.fabricmc.api.EnvType";

    static {
        registerAsParallelCapable();
    }

    /** Set by the launcher once Mixin is started; classes loaded before it are not transformed. */
    IMixinTransformer transformer;

    MixinClassLoader(ClassLoader parent) {
        super("mixin-game", parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                if (isGameClass(name)) {
                    byte[] bytes = classBytes(name);
                    if (bytes == null) throw new ClassNotFoundException(name);
                    loaded = define(name, transformer == null ? bytes : transformer.transformClassBytes(name, name, bytes));
                } else {
                    try {
                        loaded = getParent().loadClass(name);
                    } catch (ClassNotFoundException notInParent) {
                        byte[] generated = transformer == null ? null
                                : transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
                        if (generated == null) throw notInParent;
                        loaded = define(name, generated);
                    }
                }
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    private Class<?> define(String name, byte[] bytes) {
        int dot = name.lastIndexOf('.');
        if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
            definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    private static boolean isGameClass(String name) {
        if (name.startsWith(RUNTIME_PACKAGE) || name.equals(SHARED_CLASS)) return false;
        for (String prefix : GAME_PACKAGES) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    /** The untransformed class file of a class (dotted or internal name) on the classpath, or null. */
    byte[] classBytes(String name) throws ClassNotFoundException {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException unreadable) {
            throw new ClassNotFoundException(name, unreadable);
        }
    }
}
