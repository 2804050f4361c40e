// Stand-in for the shared Renrenix API (fr.renrenix.api), written from the mod's callers.
package fr.renrenix.api.diagnostic;

import java.util.List;
import java.util.Optional;

/** A player's monitoring profile, the checks that capabilities adjust, and the last decision. */
public record GuardInspection(String monitoringMode, boolean observationMode, List<GuardCheckAdjustment> adjustments,
        Optional<GuardDecisionDiagnostic> lastDecision) {
}
