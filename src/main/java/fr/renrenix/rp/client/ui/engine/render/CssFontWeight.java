package fr.renrenix.rp.client.ui.engine.render;

/** CSS font-weight policy reused by render-bearing CSS components. */
public final class CssFontWeight {
    private CssFontWeight() {
    }

    public static boolean isBold(String rawWeight) {
        // Normalized weights of 600 and above are bold; lower weights render regular.
        return RenrenixFontRegistry.normalizeWeight(rawWeight) >= 600;
    }
}
