// Stand-in for the shared Renrenix API (fr.renrenix.api), written from the mod's callers.
package fr.renrenix.api.diagnostic;

import java.time.Instant;

/** One decision of a check: the value observed against the limits, and the capability that applied. */
public record GuardDecisionDiagnostic(String check, String decision, double observed, double normalLimit,
        double effectiveLimit, String capability, String source, String detail, Instant timestamp) {
}
