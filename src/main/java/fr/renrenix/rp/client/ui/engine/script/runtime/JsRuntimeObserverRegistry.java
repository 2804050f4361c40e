/*
 * Chooses which JsRuntimeObserver each runtime gets: create() asks the current factory for a new
 * observer, install swaps in another factory, and useProductionObserver restores the logging one.
 */
package fr.renrenix.rp.client.ui.engine.script.runtime;

import fr.renrenix.rp.client.ui.engine.UiLog;
import fr.renrenix.rp.client.ui.engine.script.debug.JsRuntimeDiagnostic;

import java.util.Objects;
import java.util.function.Supplier;

public final class JsRuntimeObserverRegistry {

    private static final Supplier<? extends JsRuntimeObserver> PRODUCTION_FACTORY = ProductionObserver::new;
    /**
     * Volatile, so a factory swapped on one thread is seen by create() on another; observers
     * already created keep the one they got.
     */
    private static volatile Supplier<? extends JsRuntimeObserver> factory = PRODUCTION_FACTORY;

    private JsRuntimeObserverRegistry() {
    }

    public static JsRuntimeObserver create() {
        // Each call asks the factory anew, so a factory that returns a shared instance shares its
        // state across runtimes; a null result is rejected here.
        return Objects.requireNonNull(factory.get(), "observer factory returned null");
    }

    public static void install(Supplier<? extends JsRuntimeObserver> developmentFactory) {
        factory = Objects.requireNonNull(developmentFactory, "developmentFactory");
    }

    public static void useProductionObserver() {
        factory = PRODUCTION_FACTORY;
    }

    private static final class ProductionObserver implements JsRuntimeObserver {

        @Override
        public void console(JsRuntimeObserver.ConsoleLevel level, String text) {
            JsRuntimeObserver.ConsoleLevel safeLevel = Objects.requireNonNullElse(level, JsRuntimeObserver.ConsoleLevel.LOG);
            if (safeLevel == JsRuntimeObserver.ConsoleLevel.WARN) {
                UiLog.warn("JavaScript console: {}", Objects.requireNonNullElse(text, ""));
            } else if (safeLevel == JsRuntimeObserver.ConsoleLevel.ERROR) {
                UiLog.error("JavaScript console: {}", Objects.requireNonNullElse(text, ""));
            }
        }

        @Override
        public void diagnostic(JsRuntimeDiagnostic diagnostic) {
            JsRuntimeDiagnostic safe = Objects.requireNonNull(diagnostic, "diagnostic");
            UiLog.error("JavaScript {} failure [{}]: {}", safe.phase(), safe.errorName(), safe.message());
        }

    }

}
