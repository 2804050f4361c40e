// Stands in for the Fabric loader's handling of mixin errors, written from sponge-mixin's IMixinErrorHandler: the
// stand-in game is not the real game, so a mixin that cannot be applied to it is noted and skipped instead of
// stopping the start. Mixin creates this handler by its name (through the class provider, which gives the launcher's
// own copy of this class, so the notes reach MixinLauncher's summary).
package fr.renrenix.rp.example.mixin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.extensibility.IMixinErrorHandler;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class MixinFailures implements IMixinErrorHandler {
    /** Mixin class name (or target class name) to the reasons it could not be applied, in the order they came. */
    private static final Map<String, List<String>> REASONS = new LinkedHashMap<>();
    private static final Set<String> FAILED_MIXINS = new LinkedHashSet<>();

    @Override
    public ErrorAction onPrepareError(IMixinConfig config, Throwable failure, IMixinInfo mixin, ErrorAction action) {
        fail(mixin, "prepare: " + firstLine(failure));
        return ErrorAction.WARN;
    }

    @Override
    public ErrorAction onApplyError(String targetClassName, Throwable failure, IMixinInfo mixin, ErrorAction action) {
        fail(mixin, "apply to " + targetClassName + ": " + firstLine(failure));
        return ErrorAction.WARN;
    }

    private static synchronized void fail(IMixinInfo mixin, String reason) {
        FAILED_MIXINS.add(mixin.getClassName());
        record(mixin.getClassName(), reason);
    }

    static synchronized void record(String name, String reason) {
        REASONS.computeIfAbsent(name, key -> new ArrayList<>()).add(reason);
    }

    static synchronized Set<String> failedMixins() {
        return new LinkedHashSet<>(FAILED_MIXINS);
    }

    /** One line per mixin (or target class): its first reason. */
    static synchronized void printReasons() {
        REASONS.forEach((name, reasons) -> System.out.println("[mixin]   " + name.substring(name.lastIndexOf('.') + 1)
                + ": " + reasons.get(0)));
    }

    private static String firstLine(Throwable failure) {
        String message = String.valueOf(failure.getMessage());
        for (String tail : new String[] {"\n", " Using refmap", " ["}) {
            int end = message.indexOf(tail);
            if (end >= 0) message = message.substring(0, end);
        }
        return failure.getClass().getSimpleName() + ": " + message;
    }
}
