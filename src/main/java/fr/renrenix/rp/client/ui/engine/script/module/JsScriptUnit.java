package fr.renrenix.rp.client.ui.engine.script.module;

import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.script.source.JsSource;

import java.util.Objects;
import java.util.Optional;

/** One classic or module script source reachable from the initial document. */
public record JsScriptUnit(
        JsSource source,
        Optional<UiResourcePath> resourcePath,
        Mode mode,
        int documentOrder,
        int htmlSourceLine
) {
    public JsScriptUnit {
        source = Objects.requireNonNull(source, "source");
        resourcePath = Objects.requireNonNullElse(resourcePath, Optional.empty());
        mode = Objects.requireNonNullElse(mode, Mode.CLASSIC);
        if (documentOrder < 0) {
            throw new IllegalArgumentException("documentOrder cannot be negative");
        }
        htmlSourceLine = Math.max(1, htmlSourceLine);
    }

    public boolean external() {
        return resourcePath.isPresent();
    }

    public enum Mode { CLASSIC, MODULE }
}
