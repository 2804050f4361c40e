/*
 * Wraps a call to a block colour provider. When a Block Display or preview context is active on
 * the current thread and the world or position is missing, a NullPointerException from a provider
 * outside net.minecraft. is caught, stored as a Recovery, passed to the listener, and replaced by
 * NEUTRAL_COLOUR. color is the hook entry point and guardedColor holds the decision. The counter,
 * last recovery and listener are static and shared by every thread.
 */
package fr.renrenix.rp.client.compat.render.blockdisplay;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_322;
import net.minecraft.class_7923;

/** Renvoie une teinte neutre quand un provider externe échoue faute de monde ou de position pendant un rendu de Block Display. */
public final class BlockColorContextGuard {
    /**
     * Packed RGB with every channel at 255.
     */
    public static final int NEUTRAL_COLOUR = 0xFFFFFF;
    private static final AtomicLong RECOVERED = new AtomicLong();
    private static volatile Recovery lastRecovery;
    /**
     * Defaults to a no-op, so guardedColor can call accept without a null check.
     */
    private static volatile Consumer<Recovery> recoveryListener = ignored -> { };

    private BlockColorContextGuard() {
    }

    public record Recovery(
            String providerClass,
            String blockId,
            BlockDisplayRenderGuard.Context context,
            boolean nullWorld,
            boolean nullPos,
            int tintIndex,
            int fallbackColour,
            String exceptionClass,
            String exceptionMessage,
            List<String> stack) {
        /**
         * Copies the frames into an unmodifiable list. List.copyOf rejects a null list or null
         * elements.
         */
        public Recovery { stack = List.copyOf(stack); }
    }

    public static void installRecoveryListener(Consumer<Recovery> listener) {
        // Replaces any earlier listener, because only one is kept.
        recoveryListener = Objects.requireNonNull(listener, "listener");
    }

    public static long recoveredCount() {
        return RECOVERED.get();
    }

    public static Recovery lastRecovery() {
        return lastRecovery;
    }

    /**
     * The listener survives a session reset.
     */
    public static void resetSession() {
        RECOVERED.set(0);
        lastRecovery = null;
    }

    /** Point d'entrée du hook : seul un rendu de Block Display sans monde ou sans position est protégé. */
    public static int color(
            class_322 provider,
            class_2680 state,
            class_1920 world,
            class_2338 pos,
            int tintIndex,
            IntSupplier original) {
        // Checks the thread context and the nulls before the registry lookup, so the class name
        // and block id strings are only built on the rare guarded path.
        if (BlockDisplayRenderGuard.current() != null && (world == null || pos == null)) {
            // Passes presence flags, the reverse of the nullWorld and nullPos fields in Recovery.
            return guardedColor(
                    provider.getClass().getName(),
                    class_7923.field_41175.method_10221(state.method_26204()).toString(),
                    world != null,
                    pos != null,
                    tintIndex,
                    original);
        }
        return original.getAsInt();
    }

    static int guardedColor(
            String providerClass,
            String blockId,
            boolean worldPresent,
            boolean posPresent,
            int tintIndex,
            IntSupplier original) {
        BlockDisplayRenderGuard.Context context = BlockDisplayRenderGuard.current();
        // Checks again because guardedColor can also be called directly. Providers from
        // net.minecraft. and calls with both values present run with no catch.
        if (context == null || (worldPresent && posPresent) || !isExternalProvider(providerClass)) {
            return original.getAsInt();
        }
        try {
            return original.getAsInt();
        } catch (NullPointerException failure) {
            // Keeps at most the top 8 frames, each cut to 512 characters, so one incident stays
            // small.
            List<String> stack = Arrays.stream(failure.getStackTrace())
                    .limit(8)
                    .map(frame -> bounded(frame.toString(), 512))
                    .toList();
            Recovery incident = new Recovery(
                    bounded(providerClass, 512),
                    bounded(blockId, 256),
                    context,
                    !worldPresent,
                    !posPresent,
                    tintIndex,
                    NEUTRAL_COLOUR,
                    failure.getClass().getName(),
                    bounded(failure.getMessage(), 1024),
                    stack);
            // The count and the last recovery are updated before the listener runs, so they record
            // the incident even if accept throws.
            RECOVERED.incrementAndGet();
            lastRecovery = incident;
            recoveryListener.accept(incident);
            return NEUTRAL_COLOUR;
        }
    }

    static boolean isExternalProvider(String providerClass) {
        // A null class name counts as not external, so its call runs unguarded.
        return providerClass != null && !providerClass.startsWith("net.minecraft.");
    }

    private static String bounded(String value, int limit) {
        // A missing value, such as a null exception message, is stored as an empty string.
        if (value == null) return "";
        return value.length() <= limit ? value : value.substring(0, limit);
    }
}
