/*
 * Holds the palette and measurement constants the design renderer reads, plus withAlpha for
 * replacing a color's alpha. The spacing steps are multiples of GRID, so changing GRID rescales
 * every SPACE_ value, ROW_HEIGHT and ICON_SIZE together.
 */
package fr.renrenix.rp.client.ui.design;

/**
 * Shared visual tokens for the client interface. Colors are ARGB and measurements follow an 8 px grid.
 */
public final class RenrenixTokens {
    public static final int CANVAS = 0xFF0D0715;
    public static final int SHELL = 0xFF170C24;
    public static final int PANEL = 0xFF221331;
    public static final int PANEL_RAISED = 0xFF2D193E;
    public static final int CONTROL = 0xFF38204A;
    public static final int CONTROL_HOVER = 0xFF4A285F;
    public static final int CONTROL_SELECTED = 0xFF5B2F73;
    public static final int CONTROL_PRESSED = 0xFF281334;

    public static final int GOLD = 0xFFD9AE5F;
    public static final int GOLD_BRIGHT = 0xFFF0CF82;
    public static final int GOLD_MUTED = 0xFF9A7942;
    public static final int GOLD_DARK = 0xFF5E492B;
    public static final int VIOLET = 0xFF824AA0;
    public static final int VIOLET_SOFT = 0xFFB27BCF;

    public static final int TEXT = 0xFFF2EDF4;
    public static final int TEXT_MUTED = 0xFFBDB3C2;
    public static final int TEXT_DISABLED = 0xFF988E9F;
    public static final int DANGER = 0xFFE58087;
    public static final int SUCCESS = 0xFF78C99A;
    /**
     * WARNING holds the same value as GOLD_BRIGHT, so the two draw identically.
     */
    public static final int WARNING = 0xFFF0CF82;

    public static final int HAIRLINE = 0xFF6A4B73;
    public static final int HAIRLINE_SOFT = 0xFF432C4A;
    /**
     * SHADOW and the two veil colors are the only ones here whose top alpha byte is not 0xFF.
     */
    public static final int SHADOW = 0xA0000000;
    public static final int SCREEN_VEIL_TOP = 0xB80D0715;
    public static final int SCREEN_VEIL_BOTTOM = 0xE00D0715;

    public static final int GRID = 8;
    public static final int HALF_GRID = 4;
    public static final int SPACE_1 = GRID;
    public static final int SPACE_2 = GRID * 2;
    public static final int SPACE_3 = GRID * 3;
    public static final int SPACE_4 = GRID * 4;
    public static final int SPACE_5 = GRID * 5;
    public static final int SPACE_6 = GRID * 6;

    /**
     * The renderer derives chamfer cuts from RADIUS_MEDIUM: 5 for shells, 4 for panels and
     * controls, 2 or 3 for inner borders; RADIUS_SMALL is the separator diamond radius and the
     * corner tick inset.
     */
    public static final int RADIUS_SMALL = 3;
    public static final int RADIUS_MEDIUM = 5;
    public static final int RADIUS_LARGE = 7;
    public static final int BORDER = 1;
    public static final int FOCUS_RING = 2;

    public static final int MIN_HIT_TARGET = 24;
    public static final int BUTTON_HEIGHT = 32;
    public static final int ROW_HEIGHT = GRID * 6;
    public static final int ICON_SIZE = GRID * 4;
    public static final int BREAKPOINT_COMPACT = 640;
    public static final int BREAKPOINT_WIDE = 880;
    public static final int MAX_SHELL_WIDTH = 1536;
    public static final int MAX_SHELL_HEIGHT = 920;

    private RenrenixTokens() {
    }

    /** Applies a clamped alpha channel to an RGB color. */
    public static int withAlpha(int rgb, int alpha) {
        // Bits above the low 24 of rgb are dropped and alpha is clamped to 0..255 before shifting,
        // so withAlpha(GOLD, 300) gives a top byte of 0xFF and withAlpha(GOLD, -5) gives 0, each
        // keeping GOLD's low 24 bits.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0x00FFFFFF);
    }
}
