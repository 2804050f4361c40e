// Stand-in for the shared Renrenix API (fr.renrenix.api), written from the mod's callers.
package fr.renrenix.api.diagnostic;

/** A check whose limit a capability raises: the normal and the effective limit, and why. */
public record GuardCheckAdjustment(String check, String capability, double normalLimit, double effectiveLimit,
        String source, String detail) {
}
