/*
 * Lets chosen options screens be built and drawn with a French translation set without changing
 * the game's own language. A thread-local chain of Scope objects holds the active set. createFrom
 * opens a French scope around a screen factory and records the resulting screen in a weak set.
 * forScreen later reopens that scope only for recorded screens, so resolve returns the French set
 * inside a scope and the caller's normal set outside it. The French set is built lazily and
 * replaced on each client resource reload by the listener that register installs.
 */
package fr.renrenix.rp.client.language;

import fr.renrenix.rp.client.screen.RenrenixOptionsHtmlScreen;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1078;
import net.minecraft.class_2477;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_410;
import net.minecraft.class_429;
import net.minecraft.class_437;
import net.minecraft.class_4667;
import net.minecraft.class_5375;
import net.minecraft.class_5405;

/** Provides the French options language to native options pages opened through this scope only. */
public final class ScopedOptionsLanguage {
    /**
     * Top of the per-thread scope stack; each Scope links to the one it replaced, so nested scopes
     * unwind in reverse order.
     */
    private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();
    /**
     * Screens admitted to the French scope. Weak keys let closed screens be collected, and all
     * access goes through the synchronized own and owns because WeakHashMap is not thread-safe.
     */
    private static final Set<class_437> OWNED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Volatile so french(client) can read it without the lock; it stays null until the first load
     * or reload.
     */
    private static volatile class_2477 french;
    private static boolean registered;

    private ScopedOptionsLanguage() {}

    public static synchronized void register() {
        // The flag makes repeat calls return without adding a second reload listener.
        if (registered) return;
        registered = true;
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            public class_2960 getFabricId() {
                return new class_2960("renrenix_rp", "scoped_options_french");
            }

            // Runs on each client resource reload and replaces the cached set, so the text follows
            // newly loaded resources.
            public void method_14491(class_3300 manager) {
                french = loadFrench(manager);
            }
        });
    }

    static class_2477 loadFrench(class_3300 manager) {
        return class_1078.method_4675(manager, List.of("en_us", "fr_fr"), false);
    }

    /**
     * Double-checked: the fast path reads the volatile field, and the recheck under the lock stops
     * concurrent first callers from each loading the set.
     */
    private static class_2477 french(class_310 client) {
        class_2477 current = french;
        if (current != null) return current;
        synchronized (ScopedOptionsLanguage.class) {
            if (french == null) french = loadFrench(client.method_1478());
            return french;
        }
    }

    public static void openFrom(RenrenixOptionsHtmlScreen owner, Supplier<? extends class_437> factory) {
        class_437 screen = createFrom(owner, factory);
        class_310.method_1551().method_1507(screen);
    }

    public static class_437 createFrom(RenrenixOptionsHtmlScreen owner, Supplier<? extends class_437> factory) {
        class_310 client = class_310.method_1551();
        // Scopes are thread-local, so a factory run on any thread other than the one method_18854
        // accepts would fall outside the French scope.
        if (owner == null || client == null || !client.method_18854()) {
            throw new IllegalStateException("Native options must open on the client thread");
        }
        // try-with-resources closes the scope even when the factory or the type check throws, so
        // no French scope is left on the thread.
        try (Scope ignored = push(french(client))) {
            class_437 screen = factory.get();
            if (!isNativeOptionsPage(screen)) {
                throw new IllegalArgumentException("Only native options pages belong to this language scope");
            }
            // Only screens that pass the check are recorded; any other screen is rejected before
            // it is owned.
            own(screen);
            return screen;
        }
    }

    public static void adoptChild(class_437 previous, class_437 next) {
        // Ownership passes to the next screen only while a scope is active, the previous screen is
        // owned and the next screen is an options page.
        if (active() != null && owns(previous) && isNativeOptionsPage(next)) own(next);
    }

    /** Game options pages other than class_429 screens count, as do the other listed screen types. */
    public static boolean isNativeOptionsPage(class_437 screen) {
        return (screen instanceof class_4667 && !(screen instanceof class_429)) || screen instanceof class_5375
            || screen instanceof class_410 || screen instanceof class_5405;
    }

    static synchronized void own(class_437 screen) { OWNED.add(screen); }
    public static synchronized boolean owns(class_437 screen) { return screen != null && OWNED.contains(screen); }
    public static Scope forScreen(class_437 screen) {
        class_310 client = class_310.method_1551();
        // The caller must close the returned scope. For an unowned screen, a missing client or the
        // wrong thread it pushes a null language, which also hides any outer French scope until it
        // is closed.
        return push(client != null && client.method_18854() && owns(screen) ? french(client) : null);
    }
    public static Scope forCurrentScreen() {
        class_310 client = class_310.method_1551();
        return forScreen(client == null ? null : client.field_1755);
    }
    public static class_2477 active() {
        Scope scope = ACTIVE.get();
        return scope == null ? null : scope.language;
    }
    /**
     * Inside a French scope, resolve(x) yields the French set; outside any scope it returns x
     * unchanged.
     */
    public static class_2477 resolve(class_2477 normal) {
        class_2477 scoped = active();
        return scoped == null ? normal : scoped;
    }

    static Scope push(class_2477 language) {
        // The new scope remembers the current top, which forms the chain that close() unwinds.
        Scope scope = new Scope(ACTIVE.get(), language);
        ACTIVE.set(scope);
        return scope;
    }

    public static final class Scope implements AutoCloseable {
        private final Thread owner = Thread.currentThread();
        private final Scope previous;
        private final class_2477 language;
        /**
         * Makes close idempotent, so a second close is a no-op rather than an error.
         */
        private boolean closed;

        private Scope(Scope previous, class_2477 language) {
            this.previous = previous;
            this.language = language;
        }

        @Override public void close() {
            if (closed) return;
            // Only the creating thread may close a scope, and only while it is the top, so closing
            // an outer scope first throws.
            if (owner != Thread.currentThread() || ACTIVE.get() != this) {
                throw new IllegalStateException("Options translation scopes must close on their owner in stack order");
            }
            // Closing the outermost scope removes the thread's entry instead of leaving a null
            // value.
            if (previous == null) ACTIVE.remove();
            else ACTIVE.set(previous);
            closed = true;
        }
    }
}
