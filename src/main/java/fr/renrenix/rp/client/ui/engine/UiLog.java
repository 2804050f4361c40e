/*
 * Sends engine log messages through one SLF4J logger and prefixes each one with the engine tag.
 * Verbosity is read from UiExtensions on every debug or info call. diagnostics maps each severity
 * to one of these methods.
 */
package fr.renrenix.rp.client.ui.engine;

import fr.renrenix.rp.client.ui.engine.dom.UiDiagnostic;
import fr.renrenix.rp.client.ui.engine.extension.UiExtensions;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade de journalisation du moteur avec préfixe homogène.
 *
 * <p>Les traces debug et info ne sont émises qu'en journalisation détaillée ;
 * les avertissements et les erreurs le sont toujours.</p>
 */
public final class UiLog {
    public static final String PREFIX = "[Renrenix UI]";

    private static final Logger LOGGER = LoggerFactory.getLogger("renrenix_rp-ui");

    private UiLog() {
    }

    public static void debug(String message, Object... arguments) {
        // The check runs on each call rather than being cached here.
        if (!UiExtensions.verboseLogging()) {
            return;
        }
        // The prefix is joined to the template with a space, and the {} placeholders are left to
        // SLF4J.
        LOGGER.debug(PREFIX + ' ' + message, arguments);
    }

    public static void info(String message, Object... arguments) {
        if (!UiExtensions.verboseLogging()) {
            return;
        }
        LOGGER.info(PREFIX + ' ' + message, arguments);
    }

    public static void warn(String message, Object... arguments) {
        LOGGER.warn(PREFIX + ' ' + message, arguments);
    }

    public static void error(String message, Object... arguments) {
        LOGGER.error(PREFIX + ' ' + message, arguments);
    }

    public static void diagnostics(Collection<UiDiagnostic> diagnostics) {
        // A null collection and null entries are skipped. Each entry is logged as source:line:
        // message, so INFO diagnostics stay hidden unless verbose logging is on.
        if (diagnostics == null) {
            return;
        }
        for (UiDiagnostic diagnostic : diagnostics) {
            if (diagnostic == null) {
                continue;
            }
            String message = "{}:{}: {}";
            Object[] arguments = {diagnostic.source(), diagnostic.line(), diagnostic.message()};
            switch (diagnostic.severity()) {
                case INFO -> info(message, arguments);
                case WARNING -> warn(message, arguments);
                case ERROR -> error(message, arguments);
            }
        }
    }
}
