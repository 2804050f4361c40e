/*
 * Keeps routine entity-death lines out of the server console by denying them at every Log4j
 * filtering point. install() fetches the current core LoggerContext and attaches one shared
 * instance to the configuration, the root logger, every logger config and each AbstractAppender,
 * then refreshes the loggers. Each filter overload pulls a level and a text out of its arguments
 * and hands them to decide(). decide() returns DENY only for INFO messages matching a death
 * pattern and NEUTRAL for everything else, so the other filters still get to judge.
 */
package fr.renrenix.rp.utils;

import java.util.Locale;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;

/**
 * Filtre les messages verbeux de la console serveur,
 * notamment les messages de mort automatique d'entités.
 */
public final class ConsoleNoiseFilter extends AbstractFilter {
    private ConsoleNoiseFilter() {
        super(Result.DENY, Result.NEUTRAL);
    }

    public static void install() {
        // If the context is not a core LoggerContext there is nowhere to attach the filter, so
        // installation stops silently.
        if (!(LogManager.getContext(false) instanceof LoggerContext loggerContext)) return;
        Configuration configuration = loggerContext.getConfiguration();
        ConsoleNoiseFilter filter = new ConsoleNoiseFilter();

        // Le filtre est attaché à la configuration, aux loggers et aux appenders.
        configuration.addFilter(filter);
        configuration.getRootLogger().addFilter(filter);
        for (LoggerConfig loggerConfig : configuration.getLoggers().values()) {
            loggerConfig.addFilter(filter);
        }
        configuration.getAppenders()
            .values()
            .forEach(appender -> {
                if (appender instanceof AbstractAppender abstractAppender) {
                    abstractAppender.addFilter(filter);
                }
            });
        // Without this refresh, existing loggers keep their old configuration and would not
        // consult the newly added filters.
        loggerContext.updateLoggers();
    }

    @Override
    public Result filter(LogEvent event) {
        return event == null || event.getMessage() == null
            ? Result.NEUTRAL
            : decide(event.getLevel(), event.getMessage().getFormattedMessage());
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, Message message, Throwable throwable) {
        // A null message becomes a null text, which decide() turns into NEUTRAL.
        return decide(level, message == null ? null : message.getFormattedMessage());
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, Object message, Throwable throwable) {
        return decide(level, message == null ? null : String.valueOf(message));
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, String message, Object... params) {
        // The text matched here is the unformatted pattern, so placeholders are not substituted; a
        // death line whose wording arrives only through parameters will not match here.
        return decide(level, message);
    }

    private static Result decide(Level level, String rawMessage) {
        // Any level other than INFO passes through, so a WARN line saying "Zombie died, message:
        // 'x'" is still logged.
        if (!Level.INFO.equals(level) || rawMessage == null) return Result.NEUTRAL;

        // Lowercasing with Locale.ROOT keeps the matching independent of the server locale and of
        // the message's casing. For example, "Villager Died, Message: 'fell'" becomes "villager
        // died, message: 'fell'" and matches the first pattern.
        String message = rawMessage.toLowerCase(Locale.ROOT);
        boolean automaticEntityDeath = message.contains(" died, message: '")
            || message.contains(" died, message: \"")
            || (message.startsWith("named entity ") && message.contains(" died: "))
            || (message.contains("class_1646[") && message.contains(" died"));

        return automaticEntityDeath ? Result.DENY : Result.NEUTRAL;
    }
}
