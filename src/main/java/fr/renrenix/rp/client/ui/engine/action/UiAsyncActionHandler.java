package fr.renrenix.rp.client.ui.engine.action;

import java.util.Map;
import java.util.concurrent.CompletionStage;

/**
 * Asynchronous semantic action producing a map of named result values.
 */
@FunctionalInterface
public interface UiAsyncActionHandler {
    /**
     * A null result map counts as empty. A null stage makes the action fail.
     */
    CompletionStage<? extends Map<String, ?>> execute(UiActionContext context);
}
