package fr.renrenix.rp.client.ui.layout;

/** Parchment-ink colors used by the grimoire. */
public final class GrimoireInk {
    public static final int BODY = 0xFF30251F;
    public static final int MUTED = 0xFF655246;

    private GrimoireInk() {
    }

    /** Returns the ink color for a school of magic, with a neutral fallback for unknown schools. */
    public static int element(String school) {
        return switch (school) {
            case "feu" -> 0xFF873D26;
            case "air" -> 0xFF3B5F65;
            case "eau" -> 0xFF245F69;
            case "terre" -> 0xFF466031;
            case "lumiere" -> 0xFF77561E;
            case "tenebres" -> 0xFF614072;
            default -> 0xFF39354F;
        };
    }
}
