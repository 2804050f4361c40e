/*
 * Holds fixed pixel geometry for the inventory screen, measured from the panel origin. It also
 * holds a Presentation record that uses the viewport width to decide whether a pouch or quiver
 * drawer is attached beside the panel or drawn over the storage compartment. Slot coordinates mark
 * the top-left of the 16 px content, and slotHitbox widens that by the frame margin.
 * isPointOverSlot and isCoherent both measure slots through slotHitbox. isCoherent checks that the
 * armour, offhand and storage slots fit their compartments without touching the player preview.
 */
package fr.renrenix.rp.client.ui;

/** Layout geometry of the inventory screen. */
public final class RenrenixInventoryLayout {
    public static final int PANEL_WIDTH = 310;
    public static final int PANEL_HEIGHT = 180;
    public static final int MAIN_SECTION_WIDTH = 310;

    // Destination rectangles of the artwork elements.
    public static final RenrenixLayout.Rect POUCH_BUTTON = rect(14, 151, 136, 20);
    public static final RenrenixLayout.Rect QUIVER_BUTTON = rect(160, 151, 136, 20);
    public static final RenrenixLayout.Rect MAIN_HEADER = rect(8, 4, 294, 24);
    public static final RenrenixLayout.Rect INVENTORY_TITLE_PLATE = rect(72, 7, 166, 16);
    public static final RenrenixLayout.Rect MAIN_BODY = rect(8, 30, 294, 114);
    public static final RenrenixLayout.Rect EQUIPMENT_COMPARTMENT = rect(8, 30, 106, 114);
    public static final RenrenixLayout.Rect EQUIPMENT_TITLE_PLATE = rect(14, 35, 94, 12);
    public static final RenrenixLayout.Rect PLAYER_PREVIEW = rect(40, 50, 64, 73);
    public static final RenrenixLayout.Rect STORAGE_COMPARTMENT = rect(120, 30, 182, 114);
    /**
     * Shares the storage compartment rectangle, so the ledger is drawn over the same area as the
     * storage slots.
     */
    public static final RenrenixLayout.Rect LEDGER_PANEL = STORAGE_COMPARTMENT;
    public static final RenrenixLayout.Rect STORAGE_TITLE_PLATE = rect(128, 35, 166, 14);
    public static final RenrenixLayout.Rect LOWER_BINDING = rect(12, 174, 286, 2);

    public static final int SLOT_CONTENT_SIZE = 16;
    public static final int SLOT_FRAME_MARGIN = 1;
    /**
     * Gives 16 + 2 * 1 = 18, which is also the column step used for the storage rows.
     */
    public static final int SLOT_SIZE = SLOT_CONTENT_SIZE + 2 * SLOT_FRAME_MARGIN;

    // Armour column at the left of the player model.
    public static final int ARMOR_X = 17;
    public static final int ARMOR_Y = 52;
    public static final int ARMOR_GAP = 22;
    public static final int OFFHAND_X = 64;
    public static final int OFFHAND_Y = 126;

    // Main inventory and hotbar slots.
    public static final int STORAGE_X = 130;
    public static final int STORAGE_FIRST_Y = 60;
    public static final int STORAGE_ROW_GAP = 22;
    public static final int HOTBAR_Y = 120;

    public static final int POUCH_X = 142;
    public static final int POUCH_Y = 77;
    public static final int POUCH_ROW_GAP = 20;
    /**
     * Both pouch rectangles reuse the storage compartment, matching where a detached drawer is
     * placed.
     */
    public static final RenrenixLayout.Rect POUCH_PANEL = STORAGE_COMPARTMENT;
    public static final RenrenixLayout.Rect POUCH_BODY = STORAGE_COMPARTMENT;
    public static final RenrenixLayout.Rect POUCH_TITLE_PLATE = rect(142, 38, 110, 14);

    // Drawer beside the main panel when attached, otherwise drawn over the storage compartment.
    public static final int DRAWER_WIDTH = 134;
    public static final int DRAWER_GAP = 6;
    public enum Drawer { NONE, POUCH, QUIVER }
    public record Presentation(Drawer drawer, boolean attached) {
        /**
         * Gives 310 with no drawer or a detached drawer, and 310 + 134 + 6 = 450 with an attached
         * drawer.
         */
        public int width() { return PANEL_WIDTH + (drawer == Drawer.NONE || !attached ? 0 : DRAWER_WIDTH + DRAWER_GAP); }
        public RenrenixLayout.Rect drawerRect() { return attached ? rect(PANEL_WIDTH + DRAWER_GAP, 0, DRAWER_WIDTH, PANEL_HEIGHT) : STORAGE_COMPARTMENT; }
        public boolean bagVisible() { return drawer == Drawer.NONE || attached; }
        /**
         * Ids 46–55 show only with the pouch drawer and ids 56–65 only with the quiver drawer.
         * While a detached drawer covers storage, the other ids stay visible only if below 9, in
         * 27–35, or above 44.
         */
        public boolean slotVisible(int id) { if (id >= 46 && id < 56) return drawer == Drawer.POUCH; if (id >= 56 && id < 66) return drawer == Drawer.QUIVER; return bagVisible() || id < 9 || id > 26 && id < 36 || id > 44; }
        /**
         * Centres five 18 px slots in the drawer. Attached: 316 + (134 - 90) / 2 + 1 = 339.
         * Detached: 120 + (182 - 90) / 2 + 1 = 167.
         */
        public int pouchX() { RenrenixLayout.Rect d = drawerRect(); return d.x() + ((d.width() - 5 * SLOT_SIZE) / 2) + SLOT_FRAME_MARGIN; }
        /**
         * Attached gives 0 + 74 = 74, and detached gives 30 + 40 = 70.
         */
        public int pouchY() { return drawerRect().y() + (attached ? 74 : 40); }
        public int quiverX() { return pouchX(); }
        public int quiverY() { return pouchY(); }
    }
    /**
     * The drawer is attached only when the viewport is at least 466 px wide; below that it
     * overlays the storage compartment.
     */
    public static Presentation presentation(int viewportWidth, Drawer drawer) { return new Presentation(drawer, viewportWidth >= 466); }

    private RenrenixInventoryLayout() {}

    public static boolean isCoherent() {
        for (int i = 0; i < 4; i++) {
            // Each armour hitbox must lie inside the equipment compartment and stay clear of the
            // player preview.
            if (!EQUIPMENT_COMPARTMENT.contains(armorSlot(i)) || PLAYER_PREVIEW.overlaps(armorSlot(i))) return false;
        }
        if (!EQUIPMENT_COMPARTMENT.contains(offhandSlot()) || PLAYER_PREVIEW.overlaps(offhandSlot())) return false;
        /*
         * Require all three 18 px rows to fit inside the storage compartment.
         */
        for (int y : new int[]{STORAGE_FIRST_Y, STORAGE_FIRST_Y + STORAGE_ROW_GAP, HOTBAR_Y}) {
            // The ninth slot sits at 130 + 8 * 18 = 274, so its hitbox spans 273 to 291, inside
            // the compartment's 120 to 302.
            for (int i = 0; i < 9; i++) if (!STORAGE_COMPARTMENT.contains(slotHitbox(STORAGE_X + i * SLOT_SIZE, y))) return false;
        }
        return !EQUIPMENT_COMPARTMENT.overlaps(STORAGE_COMPARTMENT);
    }

    /** Slot hitboxes extend one frame pixel around the slot content on each side. */
    public static RenrenixLayout.Rect armorSlot(int index) {
        // The index is clamped to 0–3, so out-of-range indices reuse the top or bottom slot; index
        // 3 gives y = 52 + 66 = 118.
        return slotHitbox(ARMOR_X, ARMOR_Y + Math.max(0, Math.min(3, index)) * ARMOR_GAP);
    }
    public static RenrenixLayout.Rect offhandSlot() { return slotHitbox(OFFHAND_X, OFFHAND_Y); }
    public static RenrenixLayout.Rect slotHitbox(int x, int y) {
        return rect(x - SLOT_FRAME_MARGIN, y - SLOT_FRAME_MARGIN, SLOT_SIZE, SLOT_SIZE);
    }
    public static boolean isPointOverSlot(double mx, double my, int x, int y) {
        RenrenixLayout.Rect r = slotHitbox(x, y);
        // The test is half-open, so a point exactly on right() or bottom() counts as outside, and
        // adjacent hitboxes never both claim one point.
        return mx >= r.x() && mx < r.right() && my >= r.y() && my < r.bottom();
    }
    private static RenrenixLayout.Rect rect(int x, int y, int width, int height) {
        return new RenrenixLayout.Rect(x, y, width, height);
    }
}
