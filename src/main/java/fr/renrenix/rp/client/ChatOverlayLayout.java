/*
 * Positioning constants and helpers that place channel tabs, the suggestion window and command
 * messages, measured up from the screen height.
 */
package fr.renrenix.rp.client;

public final class ChatOverlayLayout {
    public static final int TAB_LEFT = 5;
    public static final int TAB_WIDTH = 48;
    public static final int TAB_HEIGHT = 18;
    public static final int TAB_RADIUS = 9;
    public static final int TAB_GAP = 5;
    public static final int TAB_BOTTOM_OFFSET = 35;

    public static final int SUGGESTION_GAP = 4;
    public static final int SUGGESTION_ANCHOR_BOTTOM_OFFSET = 36;
    public static final int COMMAND_MESSAGE_BASE_OFFSET = 37;

    private ChatOverlayLayout() {
    }

    public static int tabY(int screenHeight) {
        // Clamped to 2 for short screens; e.g. height 30 gives 2 rather than -5.
        return Math.max(2, screenHeight - TAB_BOTTOM_OFFSET);
    }

    public static int tabsWidth(int visibleChannels) {
        int count = Math.max(0, visibleChannels);
        if (count == 0) {
            return 0;
        }
        // Tab widths plus the gaps between them; e.g. 3 tabs give 3*48 + 2*5 = 154.
        return count * TAB_WIDTH + (count - 1) * TAB_GAP;
    }

    static int suggestionWindowBottom(int screenHeight) {
        // E.g. height 200 gives 200 - 36 - 3 = 161.
        return screenHeight - SUGGESTION_ANCHOR_BOTTOM_OFFSET - 3;
    }

    static int commandMessageBottom(int screenHeight) {
        // Works out to screenHeight - 39; e.g. height 200 also gives 161.
        return screenHeight - 14 - COMMAND_MESSAGE_BASE_OFFSET + 12;
    }
}
