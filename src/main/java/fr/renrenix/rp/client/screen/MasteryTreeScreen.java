/*
 * Shows one job's skill tree as a screen. It has a header with mastery level, points and
 * experience, a scrollable graph of skill cards in branch columns joined by prerequisite lines,
 * and a detail pane with action buttons for the selected skill. method_25426 recomputes the frame
 * from MasteryTreeLayout and re-adds the buttons, and it runs again after most state changes.
 * Actions go to the server as a SKILL_TREE_ACTION packet; awaiting disables the buttons until
 * applySkillTreeSnapshot brings a new state or five seconds pass. Drawing the graph fills
 * rectangles, which clicks then hit-test against the last drawn positions.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.RenrenixKeybinds;
import fr.renrenix.rp.client.font.UniformFontSelector;
import fr.renrenix.rp.client.ui.RenrenixUi;
import fr.renrenix.rp.client.ui.SkillIconPainter;
import fr.renrenix.rp.client.ui.engine.render.ShapeRenderer;
import fr.renrenix.rp.client.ui.engine.render.UiTextSampling;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.network.SkillTreeGraphCodec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2477;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5348;
import net.minecraft.class_5481;

public final class MasteryTreeScreen extends class_437 implements SkillTreeSnapshotReceiver {
    private static final int GOLD = 0xffe6c86f;
    private static final int GOLD_SOFT = 0xff8b754a;
    private static final int INK = 0xfc0a0d20;
    private static final int TEXT = 0xfff1eadf;
    private static final int MUTED = 0xffb9b0c8;
    private static final int VIOLET = 0xffb89adb;
    /**
     * All text is drawn at this scale, so widths handed to the font are divided by it and measured
     * widths multiplied by it; a 150-pixel area wraps at 100 font units.
     */
    private static final float TEXT_SCALE = 1.5f;
    /**
     * Vertical step between wrapped lines, and the unit in which page keys scroll the detail pane.
     */
    private static final int LINE_HEIGHT = 18;

    /**
     * Replaced wholesale by applySkillTreeSnapshot; every draw and every rebuild reads it fresh.
     */
    private SkillTreeSnapshot.State state;
    /**
     * Id of the selected skill; the empty string means none, and send refuses to act while it is
     * blank.
     */
    private String selected = "";
    /**
     * Branch column shown in compact mode; method_25426 clamps it into range and selectBranch
     * wraps it.
     */
    private int branch;
    /**
     * Graph scroll in pixels; input can push it past the end, and drawGraph clamps it against the
     * content height on the next draw.
     */
    private int scroll;
    private int detailScroll;
    /**
     * In compact mode, true shows the detail pane in place of the graph; the full layout ignores
     * it for drawing.
     */
    private boolean details;
    /**
     * Set by key presses and cleared by clicks and wheel input; each button reads it through
     * withKeyboardNavigation.
     */
    private boolean keyboard;
    /**
     * When true, the action row offers four slot buttons instead of the single assign button; most
     * navigation resets it.
     */
    private boolean slots;
    /**
     * Set by send and cleared by a snapshot or by the timeout in method_25393; while set, the
     * action buttons are disabled.
     */
    private boolean awaiting;
    private long requestAt;
    /**
     * Frame geometry copied from MasteryTreeLayout.Frame on every rebuild, so a size change needs
     * only method_25426 to rerun.
     */
    private int x;
    private int y;
    private int w;
    private int h;
    private int graphX;
    private int graphY;
    private int graphW;
    private int graphH;
    private int detailX;
    private int detailW;
    private boolean compact;
    /**
     * Height measured during the previous draw; scroll clamping and scrollDetails use this value,
     * so they lag one frame behind a content change.
     */
    private int detailContentHeight;
    private int detailClipTop;
    private int detailClipBottom;
    /**
     * Screen y of the first detail line with scroll applied, so the offsets recorded by paragraph
     * do not depend on scroll.
     */
    private int detailOrigin;
    private int pointerX;
    private int pointerY;
    /**
     * Offset of every wrapped detail line from the start of the content, rebuilt on each draw and
     * passed to MasteryTextViewport.scroll.
     */
    private final List<Integer> detailLineOffsets = new ArrayList<>();
    /**
     * Card boxes as {x, y, width, height} in screen coordinates after scroll; insertion order
     * keeps hit-testing in graph order.
     */
    private final Map<String, int[]> rectangles = new LinkedHashMap<>();

    /**
     * Starts on the first skill when there is one; otherwise selected stays empty.
     */
    public MasteryTreeScreen(SkillTreeSnapshot.State state) {
        super(class_2561.method_43470("Maîtrise · " + state.jobName()));
        this.state = state;
        if (!state.skills().isEmpty()) selected = state.skills().get(0).id();
    }

    @Override
    protected void method_25426() {
        method_37067();
        MasteryTreeLayout.Frame frame = MasteryTreeLayout.fit(field_22789, field_22790);
        x = frame.x();
        y = frame.y();
        w = frame.width();
        h = frame.height();
        compact = frame.compact();
        graphX = frame.graphX();
        graphY = frame.graphY();
        graphW = frame.graphWidth();
        graphH = frame.graphHeight();
        detailX = frame.detailX();
        detailW = frame.detailWidth();
        int branchCount = state.graph().branches().size();
        // Keeps branch inside the list after a snapshot shrinks it: branch 3 with 2 branches
        // becomes 1, and with no branches it becomes 0.
        branch = Math.min(branch, Math.max(0, branchCount - 1));
        // In the compact tree view, the left arrow steps back, while both the branch label and the
        // right arrow step forward; selectBranch wraps at both ends.
        if (compact && !details && branchCount > 0) {
            button(x + 12, y + 43, 28, 20, "‹", () -> selectBranch(branch - 1));
            button(x + 44, y + 43, w - 88, 20, state.graph().branches().get(branch), () -> selectBranch(branch + 1));
            button(x + w - 40, y + 43, 28, 20, "›", () -> selectBranch(branch + 1));
        }
        // Baseline of the bottom button row; the assign and slot buttons sit one row higher at
        // bottom - 24.
        int bottom = y + h - 30;
        // With no graph entries, only a close button is added, and no action buttons are built.
        if (state.graph().entries().isEmpty()) {
            button(x + w - 92, bottom, 80, 20, "Fermer", this::method_25419);
            return;
        }
        // The compact tree view offers only a switch to the detail view, which starts at the top
        // of the text.
        if (compact && !details) {
            button(x + 12, bottom, Math.min(160, w - 112), 20, "Voir la compétence", () -> {
                details = true;
                detailScroll = 0;
                method_25426();
            });
        } else {
            SkillTreeGraphCodec.Entry selectedEntry = selectedGraph();
            SkillTreeSnapshot.SkillEntry skill = selectedSkill();
            // In compact mode, actions span the left part of the frame and leave room for the back
            // button; otherwise they align with the detail pane.
            int actionX = compact ? x + 12 : detailX;
            int actionW = compact ? w - 116 : detailW;
            if (slots && skill != null) {
                // Four equal buttons with 4-pixel gaps: actionW 200 gives sw 47, at offsets 0, 51,
                // 102 and 153, ending exactly at 200.
                int sw = (actionW - 12) / 4;
                for (int slot = 1; slot <= 4; slot++) {
                    // A fresh local per loop pass, so each lambda captures its own slot number.
                    int selectedSlot = slot;
                    button(actionX + (slot - 1) * (sw + 4), bottom - 24, sw, 20, "→ " + slot, () -> send("equip", selectedSlot)).field_22763 = !awaiting;
                }
            } else if (skill != null && selectedEntry != null && selectedEntry.rank() > 0 && !skill.kind().equals("PASSIVE")) {
                button(actionX, bottom - 24, actionW, 20, skill.equipped() ? "Retirer du raccourci" : "Assigner une touche", () -> {
                    // Unequip and direct equip send slot 0. DODGE and ULTIMATE have their own keys
                    // (see drawDetails), so only other kinds open the slot chooser.
                    if (skill.equipped()) send("unequip", 0);
                    else if (skill.kind().equals("DODGE") || skill.kind().equals("ULTIMATE")) send("equip", 0);
                    else {
                        slots = true;
                        method_25426();
                    }
                }).field_22763 = !awaiting;
            }
            if (selectedEntry != null) {
                // The label reads "Rang maximal" at maximum rank, else the verb plus the cost:
                // rank 1 of 3 with cost 2 gives "Améliorer · 2 pts". The button is enabled only
                // when canUpgrade is true and no answer is pending.
                String label = selectedEntry.rank() == selectedEntry.maximumRank()
                        ? "Rang maximal"
                        : (selectedEntry.rank() == 0 ? "Apprendre" : "Améliorer") + " · " + selectedEntry.nextCost() + " pts";
                button(actionX, bottom, actionW, 20, awaiting ? "Enregistrement…" : label, () -> send("unlock", 0)).field_22763 = selectedEntry.canUpgrade() && !awaiting;
            }
        }
        // In compact mode, the corner button leads back to the tree from details, clearing the
        // slot chooser, and closes the screen from the tree.
        if (compact) {
            button(x + w - 92, bottom, 80, 20, details ? "Arbre" : "Fermer", () -> {
                if (details) {
                    details = false;
                    slots = false;
                    method_25426();
                } else method_25419();
            });
        } else button(x + 12, bottom, 80, 20, "Fermer", this::method_25419);
    }

    /**
     * Every screen button goes through this helper. It adds an anonymous RenrenixMenuButton that
     * draws with this screen's frame and scaled font, and returns the button so callers can set
     * field_22763.
     */
    private RenrenixMenuButton button(int bx, int by, int bw, int bh, String text, Runnable action) {
        return method_37063(new RenrenixMenuButton(bx, by, bw, bh, text, action) {
            @Override
            protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
                // The hover look shows for a visible keyboard focus or a pointer inside the
                // half-open bounds.
                boolean hover = isFocusVisible()
                        || mouseX >= method_46426() && mouseX < method_46426() + method_25368()
                        && mouseY >= method_46427() && mouseY < method_46427() + method_25364();
                drawButtonFrame(context, method_46426(), method_46427(), method_25368(),
                        method_25364(), hover, field_22763);
                class_2561 caption = MasteryTreeScreen.this.font(method_25369().getString());
                // The caption is trimmed to the width minus 10 pixels of padding, in unscaled
                // units: an 80-wide button allows 46. It is then centered using its scaled width.
                class_5348 fitted = MasteryTreeScreen.this.field_22793.method_1714(caption, Math.max(1, (int) ((method_25368() - 10) / TEXT_SCALE)));
                // field_22763 is the flag passed to drawButtonFrame as active, so disabled buttons
                // get grey text and a grey frame.
                MasteryTreeScreen.this.draw(context, class_2477.method_10517().method_30934(fitted),
                        method_46426() + (method_25368() - MasteryTreeScreen.this.field_22793.method_27525(fitted) * TEXT_SCALE) / 2f,
                        method_46427() + Math.max(5f, (method_25364() - 12) / 2f),
                        field_22763 ? TEXT : 0xffada3b7);
            }
        }.withKeyboardNavigation(() -> keyboard));
    }

    /**
     * Linear search by id; returns null when nothing matches, including when selected is empty.
     */
    private SkillTreeSnapshot.SkillEntry selectedSkill() {
        return state.skills().stream().filter(skill -> skill.id().equals(selected)).findFirst().orElse(null);
    }

    private SkillTreeGraphCodec.Entry selectedGraph() {
        return state.graph().find(selected).orElse(null);
    }

    /**
     * floorMod wraps both ways: with 3 branches, -1 becomes 2 and 3 becomes 0. A selection already
     * in the new column is kept; otherwise the lowest-row entry there is chosen, or "" when the
     * column is empty.
     */
    private void selectBranch(int requested) {
        int count = state.graph().branches().size();
        if (count == 0) return;
        branch = Math.floorMod(requested, count);
        scroll = 0;
        detailScroll = 0;
        slots = false;
        SkillTreeGraphCodec.Entry current = selectedGraph();
        if (current == null || current.column() != branch) {
            selected = state.graph().entries().stream()
                    .filter(entry -> entry.column() == branch)
                    .min(Comparator.comparingInt(SkillTreeGraphCodec.Entry::row))
                    .map(SkillTreeGraphCodec.Entry::id).orElse("");
        }
        method_25426();
    }

    /**
     * The payload order is action name, skill id, then slot as an int. Clicks during a pending
     * request are dropped, and the rebuild at the end disables the buttons at once.
     */
    private void send(String action, int slot) {
        if (awaiting || selected.isBlank()) return;
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10814(action);
        buffer.method_10814(selected);
        buffer.writeInt(slot);
        ClientPlayNetworking.send(RenrenixPackets.SKILL_TREE_ACTION, buffer);
        awaiting = true;
        requestAt = System.currentTimeMillis();
        slots = false;
        method_25426();
    }

    @Override
    public void method_25393() {
        // Re-enable the actions if the server has not answered in time.
        if (awaiting && System.currentTimeMillis() - requestAt > 5_000L) {
            // The rebuild is what gives the buttons back their enabled state and their normal
            // labels.
            awaiting = false;
            method_25426();
        }
    }

    /**
     * Each snapshot clears awaiting, including one that answers another request. The selection
     * survives if its id is still present; otherwise it falls back to the first skill or to empty.
     */
    @Override
    public void applySkillTreeSnapshot(SkillTreeSnapshot.State updated) {
        state = updated;
        awaiting = false;
        if (state.skills().stream().noneMatch(skill -> skill.id().equals(selected))) {
            selected = state.skills().isEmpty() ? "" : state.skills().get(0).id();
        }
        method_25426();
    }

    /**
     * The pointer is stored for hover tests in drawGraph. Without entries, a fixed message is
     * shown. The full layout draws both graph and details, while compact mode draws one of them
     * according to details. super draws the buttons last, over everything else.
     */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        pointerX = mouseX;
        pointerY = mouseY;
        context.method_25294(0, 0, field_22789, field_22790, 0x8004060d);
        ShapeRenderer.roundedRect(context, x + 3, y + 4, w, h, 16, 0x70000000);
        panel(context, x, y, w, h, 16, GOLD, INK);
        ShapeRenderer.roundedBorder(context, x + 4, y + 4, w - 8, h - 8, 12, 1, 0x665e4a37, INK);
        drawHeader(context);
        if (state.graph().entries().isEmpty()) {
            detailClipTop = y + (compact ? 52 : 86);
            detailClipBottom = y + h - 39;
            detailLineOffsets.clear();
            panel(context, x + 14, detailClipTop - 5, w - 28,
                    detailClipBottom - detailClipTop + 10, 10, 0xff655138, 0xff101426);
            int cursor = detailClipTop + 5;
            // Clamps with the content height measured on the previous frame, since this frame has
            // not been measured yet.
            detailScroll = Math.min(detailScroll, Math.max(0, detailContentHeight - (detailClipBottom - detailClipTop)));
            context.method_44379(x + 20, detailClipTop, x + w - 20, detailClipBottom);
            for (class_5481 line : wrap("Le Civil ne possède pas d'arbre de compétences. Choisissez un métier pour développer sa maîtrise. Le rang de Guilde reste une progression indépendante.", w - 40)) {
                // cursor starts 5 pixels below the clip top, so the first offset is 0, the next
                // 18, and so on.
                detailLineOffsets.add(cursor - detailClipTop - 5);
                // Lines scrolled outside the clip are skipped but still counted in the offsets and
                // the height.
                if (MasteryTextViewport.visible(cursor - detailScroll, detailClipTop, detailClipBottom)) {
                    draw(context, line, x + 20, cursor - detailScroll, TEXT);
                }
                cursor += LINE_HEIGHT;
            }
            // Stored for the next frame's clamp and for scrollDetails.
            detailContentHeight = cursor - detailClipTop;
            context.method_44380();
            drawScrollbar(context, x + w - 22, detailClipTop, detailClipBottom - detailClipTop,
                    detailContentHeight, detailScroll);
        } else {
            if (!compact || !details) drawGraph(context);
            if (!compact || details) drawDetails(context);
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }

    /**
     * The compact header shows a small medallion and two fitted lines. The full header adds a
     * title, two badges, experience text and a progress rail.
     */
    private void drawHeader(class_332 context) {
        int centerX = x + (compact ? 28 : 42);
        int centerY = y + (compact ? 23 : 35);
        int size = compact ? 28 : 44;
        RenrenixUi.medallion(context, centerX, centerY, size, VIOLET, true);
        RenrenixUi.fleurDeLys(context, centerX, centerY, size - 10);
        RenrenixUi.medallionFrame(context, centerX, centerY, size, true);
        if (compact) {
            drawFitted(context, state.jobName(), x + 48, y + 9, w - 64, GOLD);
            drawFitted(context, "Niv. " + state.mastery() + " / 20 · " + state.points() + " points",
                    x + 48, y + 27, w - 64, TEXT);
        } else {
            draw(context, "COMPÉTENCES", x + 76, y + 14, GOLD);
            draw(context, state.jobName(), x + 76, y + 36, TEXT);
            int badgeWidth = 148;
            // The badges hang from the right edge: the second starts 160 later and ends at badgeX
            // + 308, which is x + w - 30.
            int badgeX = x + w - 338;
            badge(context, badgeX, y + 14, badgeWidth, 40, "NIVEAU DU MÉTIER", state.mastery() + " / 20");
            badge(context, badgeX + 160, y + 14, badgeWidth, 40, "POINTS DISPONIBLES", Integer.toString(state.points()));
            String experience = state.mastery() >= 20 ? "Maîtrise accomplie"
                    : "XP " + state.experience() + " / " + state.experienceMaximum();
            // The experience text is right-aligned 20 pixels before the badges.
            float experienceLeft = badgeX - 20 - textWidth(experience);
            // Only shown when it does not overlap the job name.
            if (experienceLeft > x + 76 + textWidth(state.jobName()) + 16) {
                draw(context, experience, experienceLeft, y + 36, MUTED);
            }
            context.method_25294(x + 18, y + 67, x + w - 18, y + 68, 0xaa806639);
            int railX = x + 76;
            int railY = y + 58;
            int railWidth = Math.max(40, badgeX - railX - 24);
            ShapeRenderer.roundedRect(context, railX, railY, railWidth, 3, 1, 0xff29233c);
            // The bar is full at mastery 20 or more. Otherwise it shows experience over maximum,
            // clamped to [0, 1], and is empty when the maximum is 0. 30 of 120 on a 200-pixel rail
            // fills 50 pixels.
            float progress = state.mastery() >= 20 ? 1f
                    : state.experienceMaximum() > 0
                    ? Math.max(0f, Math.min(1f, (float) state.experience() / state.experienceMaximum()))
                    : 0f;
            ShapeRenderer.roundedRect(context, railX, railY, Math.round(railWidth * progress), 3, 1, GOLD);
        }
    }

    /**
     * The label is trimmed to the badge width minus 12 and centered; the value is centered at text
     * scale below it.
     */
    private void badge(class_332 context, int bx, int by, int bw, int bh, String label, String value) {
        panel(context, bx, by, bw, bh, 9, 0xff74613b, 0xff13152b);
        drawCenteredFitted(context, label, bx + 6, by + 7, bw - 12, 0xffccb77f);
        drawCentered(context, value, bx + bw / 2f, by + 21, TEXT, TEXT_SCALE);
    }

    private static void panel(class_332 context, int px, int py, int pw, int ph, int radius, int border, int fill) {
        ShapeRenderer.roundedBorder(context, px, py, pw, ph, radius, 1, border, fill);
    }

    /**
     * Hover changes the colors only while the button is active. The radius is min(10, bh / 2), so
     * a 20-high button gets 10. The top highlight line needs a width above 20.
     */
    private static void drawButtonFrame(class_332 context, int bx, int by, int bw, int bh, boolean hover,
                                       boolean active) {
        panel(context, bx, by, bw, bh, Math.min(10, bh / 2),
                active ? (hover ? 0xffffe6a1 : GOLD) : 0xff625641,
                0xff181425);
        ShapeRenderer.roundedVerticalGradient(context, bx + 2, by + 2, bw - 4, bh - 4,
                Math.min(8, bh / 2 - 2),
                active ? (hover ? 0xff885ac2 : 0xff68429a) : 0xff242132,
                active ? 0xff33203f : 0xff181824);
        if (bw > 20) context.method_25294(bx + 10, by + 2, bx + bw - 10, by + 3,
                active ? 0x88e2c5ff : 0x334e465a);
    }

    /**
     * rectangles is rebuilt on every draw, which ties click hit-testing to the last frame drawn.
     * The full layout uses one column per branch, at least one; compact uses a single column
     * holding only the current branch.
     */
    private void drawGraph(class_332 context) {
        rectangles.clear();
        int columns = compact ? 1 : Math.max(1, state.graph().branches().size());
        // Integer division: 500 pixels across 3 branches gives 166-pixel columns and leaves 2
        // pixels unused.
        int cw = graphW / columns;
        panel(context, graphX - 4, graphY - 4, graphW + 8, graphH + 8, 10, 0xff514734, 0xff080d1d);
        if (!compact) {
            for (int index = 0; index < columns; index++) {
                int columnX = graphX + cw * index;
                panel(context, columnX + 3, y + 76, cw - 6, 20, 7, 0xff6c5839, 0xff18172c);
                String name = state.graph().branches().get(index);
                drawCenteredFitted(context, name, columnX + 7, y + 81, cw - 14, GOLD);
                if (index > 0) {
                    context.method_25294(columnX, graphY + 8, columnX + 1, graphY + graphH - 8, 0x553c3352);
                }
            }
        }
        int cardHeight = MasteryTreeLayout.cardHeight(compact);
        // The content height is the lowest card bottom among the visible entries; the wheel and
        // page keys may overshoot, and the clamp just below corrects them.
        int contentHeight = state.graph().entries().stream()
                .filter(entry -> !compact || entry.column() == branch)
                .mapToInt(entry -> rowOffset(entry.row()) + cardHeight)
                .max().orElse(cardHeight);
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentHeight - graphH)));
        for (SkillTreeGraphCodec.Entry entry : state.graph().entries()) {
            if (compact && entry.column() != branch) continue;
            // Each card is inset 6 pixels on both sides of its column; compact mode places every
            // card in column 0.
            rectangles.put(entry.id(), new int[]{
                    graphX + (compact ? 0 : entry.column()) * cw + 6,
                    graphY + rowOffset(entry.row()) - scroll,
                    cw - 12,
                    cardHeight
            });
        }
        context.method_44379(graphX, graphY, graphX + graphW, graphY + graphH);
        // Prerequisite links are drawn first so the cards cover them.
        for (SkillTreeSnapshot.SkillEntry skill : state.skills()) {
            int[] to = rectangles.get(skill.id());
            if (to == null) continue;
            for (String prerequisite : skill.prerequisites()) {
                int[] from = rectangles.get(prerequisite);
                if (from == null) continue;
                // Each link runs down from the bottom center of the prerequisite to the vertical
                // midpoint, across to the target's center, then down to its top, with a dot at the
                // last bend. Prerequisites without a card in this view are skipped.
                int ax = from[0] + from[2] / 2;
                int ay = from[1] + from[3];
                int bx = to[0] + to[2] / 2;
                int by = to[1];
                int mid = (ay + by) / 2;
                // The link color follows whether the dependent skill is unlocked, not the
                // prerequisite.
                int color = skill.unlocked() ? 0xffcfb675 : 0xff554864;
                context.method_25294(ax - 1, Math.min(ay, mid), ax + 1, Math.max(ay, mid) + 1, color);
                context.method_25294(Math.min(ax, bx) - 1, mid - 1, Math.max(ax, bx) + 1, mid + 1, color);
                context.method_25294(bx - 1, Math.min(mid, by), bx + 1, Math.max(mid, by) + 1, color);
                ShapeRenderer.roundedRect(context, bx - 2, mid - 2, 4, 4, 2, color);
            }
        }
        for (SkillTreeSnapshot.SkillEntry skill : state.skills()) {
            int[] box = rectangles.get(skill.id());
            // Cards lying fully outside the graph viewport are neither drawn nor checked for
            // hover.
            if (box == null || box[1] + box[3] < graphY || box[1] > graphY + graphH) continue;
            SkillTreeGraphCodec.Entry graph = state.graph().find(skill.id()).orElseThrow();
            boolean chosen = skill.id().equals(selected);
            // Hover counts only over the part of the card inside the viewport, matching the click
            // bounds check.
            boolean hovered = pointerX >= box[0] && pointerX < box[0] + box[2]
                    && pointerY >= Math.max(graphY, box[1]) && pointerY < Math.min(graphY + graphH, box[1] + box[3]);
            // Border priority: selected, then hovered, then learned, then locked.
            int border = chosen ? 0xfff7d88b : hovered ? GOLD : graph.rank() > 0 ? 0xff9a7ec0 : 0xff54485a;
            panel(context, box[0], box[1], box[2], box[3], 10, border,
                    chosen ? 0xff312144 : 0xff111729);
            panel(context, box[0] + 3, box[1] + 3, box[2] - 6, box[3] - 6, 8,
                    chosen ? 0xaa8e684c : 0x44463a58,
                    chosen ? 0xff251c36 : graph.rank() > 0 ? 0xff17192d : 0xff0e1425);
            if (chosen) context.method_25294(box[0] + 12, box[1] + box[3] - 3, box[0] + box[2] - 12, box[1] + box[3] - 2, GOLD);
            SkillIconPainter.drawMedallion(context, state.jobId(), skill.id(), skill.kind(), box[0] + 24,
                    box[1] + (compact ? 23 : 32), compact ? 22 : 28, GOLD, graph.rank() > 0, chosen);
            // The inner text clip is cut to the graph area; when nothing of the text band is
            // visible, the card's text is skipped.
            int textTop = Math.max(graphY, box[1] + 4);
            int textBottom = Math.min(graphY + graphH, box[1] + box[3] - 3);
            if (textBottom <= textTop) continue;
            context.method_44379(box[0] + 4, textTop, box[0] + box[2] - 4, textBottom);
            // The name wraps to the card width minus the 60-pixel icon area and keeps at most 2
            // lines in compact mode and 3 in the full layout.
            List<class_5481> lines = wrap(skill.name(), box[2] - 60);
            for (int index = 0; index < Math.min(compact ? 2 : 3, lines.size()); index++) {
                draw(context, lines.get(index), box[0] + 49, box[1] + 10 + index * LINE_HEIGHT,
                        graph.rank() > 0 || chosen ? TEXT : 0xffc1b9cd);
            }
            // PASSIVE reads "Passif", ULTIMATE reads "Ultime", and every other kind, DODGE
            // included, reads "Action".
            String stateText = (skill.kind().equals("PASSIVE") ? "Passif" : skill.kind().equals("ULTIMATE") ? "Ultime" : "Action")
                    + " · " + graph.rank() + " / " + graph.maximumRank();
            draw(context, stateText, box[0] + 11, box[1] + box[3] - 16, graph.rank() > 0 ? GOLD : MUTED);
            context.method_44380();
        }
        context.method_44380();
        // The scrollbar appears only when the content is taller than the viewport; drawScrollbar
        // returns early otherwise.
        drawScrollbar(context, graphX + graphW - 1, graphY, graphH, contentHeight, scroll);
        if (!compact) {
            drawFitted(context, "Choisir une compétence · Molette : parcourir",
                    graphX + 100, y + h - 25, graphW - 108, MUTED);
        }
    }

    /**
     * Gathers the rows of the entries visible in this mode on every call and lets
     * MasteryTreeLayout turn row into a pixel offset.
     */
    private int rowOffset(int row) {
        List<Integer> rows = state.graph().entries().stream()
                .filter(entry -> !compact || entry.column() == branch)
                .map(SkillTreeGraphCodec.Entry::row).toList();
        return MasteryTreeLayout.rowOffset(row, rows, compact);
    }

    /**
     * Draws nothing when the selection has no skill or no graph entry. The pane ends 71 pixels
     * above the frame bottom when the assign button row exists (learned and not PASSIVE, the same
     * test as in method_25426), else 47.
     */
    private void drawDetails(class_332 context) {
        SkillTreeSnapshot.SkillEntry skill = selectedSkill();
        SkillTreeGraphCodec.Entry graph = selectedGraph();
        if (skill == null || graph == null) return;
        int paneTop = compact ? y + 47 : y + 76;
        int top = compact ? paneTop + 7 : paneTop + 29;
        int bottom = y + h - (graph.rank() > 0 && !skill.kind().equals("PASSIVE") ? 71 : 47);
        panel(context, detailX - 4, paneTop, detailW + 8, bottom - paneTop + 4, 10,
                0xff78623d, 0xff101426);
        if (!compact) {
            drawCentered(context, "FICHE DE MAÎTRISE", detailX + detailW / 2f, paneTop + 8, GOLD, TEXT_SCALE);
            context.method_25294(detailX + 12, paneTop + 23, detailX + detailW - 12, paneTop + 24, 0x664f405a);
        }
        // The text area is at least 20 pixels high even when the frame is small.
        int available = Math.max(20, bottom - top);
        detailScroll = Math.max(0, Math.min(detailScroll, Math.max(0, detailContentHeight - available)));
        context.method_44379(detailX, top, detailX + detailW, bottom);
        detailClipTop = top;
        detailClipBottom = bottom;
        detailLineOffsets.clear();
        // All positions are shifted by the scroll up front; paragraph then tests each line against
        // the clip.
        int cursor = top + 5 - detailScroll;
        detailOrigin = cursor;
        // Each paragraph returns the y after its last line, and the spacing added here separates
        // blocks.
        cursor = paragraph(context, skill.name(), cursor, GOLD) + 7;
        cursor = paragraph(context, skill.branch() + " · rang " + graph.rank() + " / " + graph.maximumRank(), cursor, VIOLET) + 8;
        cursor = paragraph(context, "ACTUEL", cursor, GOLD) + 3;
        cursor = paragraph(context, graph.currentEffect(), cursor, TEXT) + 9;
        cursor = paragraph(context, "PROCHAIN RANG", cursor, GOLD) + 3;
        cursor = paragraph(context, graph.nextEffect(), cursor, TEXT) + 7;
        // The requirement line appears only below maximum rank.
        if (graph.rank() < graph.maximumRank()) {
            cursor = paragraph(context, "Niveau " + graph.nextMastery() + " · " + graph.nextCost() + " points", cursor, 0xffd1badf) + 7;
        }
        if (!skill.kind().equals("PASSIVE")) {
            cursor = paragraph(context, "Coût : " + skill.resourceCost() + " " + state.resourceName() + " · Récupération : " + skill.cooldownSeconds() + " s", cursor, TEXT) + 7;
            // DODGE and ULTIMATE show their fixed keys. Other active skills show their slot key
            // when activeSlot is above 0, or a prompt to assign one.
            String key = skill.kind().equals("DODGE") ? RenrenixKeybinds.dodgeKeyName()
                    : skill.kind().equals("ULTIMATE") ? RenrenixKeybinds.ultimateKeyName()
                    : skill.activeSlot() > 0 ? RenrenixKeybinds.activeSkillKeyName(skill.activeSlot()) : "À assigner dans les raccourcis";
            cursor = paragraph(context, "Touche : " + key, cursor, 0xffd1badf) + 7;
        } else {
            cursor = paragraph(context, "Effet automatique après apprentissage.", cursor, 0xffd1badf) + 7;
        }
        if (!graph.condition().isBlank()) cursor = paragraph(context, graph.condition(), cursor, TEXT) + 7;
        if (!graph.prerequisiteText().isBlank()) cursor = paragraph(context, "Prérequis : " + graph.prerequisiteText(), cursor, TEXT) + 7;
        if (!graph.exclusiveGroup().isBlank()) {
            cursor = paragraph(context, "Spécialisation : choisissez une seule voie dans ce groupe.", cursor, 0xffd5b978) + 7;
        }
        if (!graph.refusal().isBlank()) cursor = paragraph(context, graph.refusal(), cursor, 0xffcca5b0) + 7;
        // top - detailScroll equals detailOrigin - 5, so the 5-pixel top padding is counted: top
        // 100, scroll 0 and a final cursor of 460 give 360.
        detailContentHeight = cursor - (top - detailScroll);
        context.method_44380();
        drawScrollbar(context, detailX + detailW - 2, top, available, detailContentHeight, detailScroll);
    }

    /**
     * Wraps to the pane width minus 24, records each line's offset, draws only lines inside the
     * clip, and returns the y after the last line.
     */
    private int paragraph(class_332 context, String text, int at, int color) {
        for (class_5481 line : wrap(text, detailW - 24)) {
            detailLineOffsets.add(at - detailOrigin);
            if (MasteryTextViewport.visible(at, detailClipTop, detailClipBottom)) {
                draw(context, line, detailX + 10, at, color);
            }
            at += LINE_HEIGHT;
        }
        return at;
    }

    /**
     * The upper bound is content height minus visible height, computed with the same at-least-20
     * floor as drawDetails.
     */
    private void scrollDetails(int direction, int steps) {
        detailScroll = MasteryTextViewport.scroll(detailScroll, direction, steps,
                detailContentHeight - Math.max(20, detailClipBottom - detailClipTop), detailLineOffsets);
    }

    /**
     * A null value becomes empty text; every string is drawn in the UNIFORM_WITH_ICONS font.
     */
    private class_2561 font(String value) {
        return class_2561.method_43470(value == null ? "" : value)
                .method_27694(style -> style.method_27704(UniformFontSelector.UNIFORM_WITH_ICONS));
    }

    /**
     * The width is converted to unscaled font units, with a floor of 1 so an area that is too
     * narrow still wraps.
     */
    private List<class_5481> wrap(String value, int availableWidth) {
        return field_22793.method_1728(font(value), Math.max(1, (int) (availableWidth / TEXT_SCALE)));
    }

    /**
     * Width in screen pixels at text scale, matching what draw produces.
     */
    private float textWidth(String value) { return field_22793.method_27525(font(value)) * TEXT_SCALE; }

    private void draw(class_332 context, String value, float atX, float atY, int color) {
        draw(context, font(value).method_30937(), atX, atY, color);
    }

    private void draw(class_332 context, class_5481 value, float atX, float atY, int color) {
        drawAtScale(context, value, atX, atY, color, TEXT_SCALE);
    }

    /**
     * Translates to the position and scales, so the text is drawn at the origin. The pop in
     * finally keeps the matrix stack balanced even if drawing throws.
     */
    private void drawAtScale(class_332 context, class_5481 value, float atX, float atY, int color, float scale) {
        context.method_51448().method_22903();
        try {
            context.method_51448().method_46416(atX, atY, 0f);
            context.method_51448().method_22905(scale, scale, 1f);
            context.method_51452();
            field_22793.method_22942(value, 0f, 0f, color, false,
                    context.method_51448().method_23760().method_23761(),
                    UiTextSampling.smoothBuffers(context.method_51450()), class_327.class_6415.field_33993,
                    0, 0x00f000f0);
            context.method_51452();
        } finally {
            context.method_51448().method_22909();
        }
    }

    /**
     * Shifts left by half the scaled width, so the text centers at any scale.
     */
    private void drawCentered(class_332 context, String value, float centerX, float atY, int color, float scale) {
        class_2561 styled = font(value);
        drawAtScale(context, styled.method_30937(),
                centerX - field_22793.method_27525(styled) * scale / 2f, atY, color, scale);
    }

    private void drawFitted(class_332 context, String value, float atX, float atY, int available, int color) {
        class_2561 styled = font(value);
        class_5348 fitted = field_22793.method_1714(styled, Math.max(1, (int) (available / TEXT_SCALE)));
        draw(context, class_2477.method_10517().method_30934(fitted), atX, atY, color);
    }

    /**
     * Trims to the area, then centers the trimmed text inside it using its scaled width.
     */
    private void drawCenteredFitted(class_332 context, String value, int left, int top, int available, int color) {
        class_5348 fitted = field_22793.method_1714(font(value), Math.max(1, (int) (available / TEXT_SCALE)));
        draw(context, class_2477.method_10517().method_30934(fitted),
                left + (available - field_22793.method_27525(fitted) * TEXT_SCALE) / 2f, top, color);
    }

    /**
     * The thumb is proportional to the visible share, with a minimum of 8. available 200, total
     * 800 and offset 300 give a 50-pixel thumb, 150 of travel and position 75.
     */
    private static void drawScrollbar(class_332 context, int left, int top, int available, int total, int offset) {
        if (total <= available || available <= 0) return;
        int thumb = Math.max(8, available * available / total);
        int travel = Math.max(0, available - thumb);
        int position = travel * Math.max(0, offset) / Math.max(1, total - available);
        ShapeRenderer.roundedRect(context, left, top, 2, available, 1, 0xff29223b);
        ShapeRenderer.roundedRect(context, left, top + position, 2, thumb, 1, GOLD_SOFT);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        keyboard = false;
        if (super.method_25402(mx, my, button)) return true;
        if (button != 0 || (compact && details)) return false;
        if (mx < graphX || mx >= graphX + graphW || my < graphY || my >= graphY + graphH) return false;
        for (Map.Entry<String, int[]> entry : rectangles.entrySet()) {
            int[] b = entry.getValue();
            if (mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3]) {
                selected = entry.getKey();
                detailScroll = 0;
                slots = false;
                if (compact) details = true;
                method_25426();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mx, double my, double amount) {
        keyboard = false;
        if (mx < x + 8 || mx >= x + w - 8 || my < y + 43 || my >= y + h - 32) {
            return super.method_25401(mx, my, amount);
        }
        // The detail pane takes the wheel when there is no graph, in the compact detail view, or
        // at or right of detailX in the full layout.
        if (state.graph().entries().isEmpty() || (compact && details) || (!compact && mx >= detailX)) {
            scrollDetails(amount < 0 ? 1 : amount > 0 ? -1 : 0,
                    Math.max(1, (int) Math.ceil(Math.abs(amount))));
            return true;
        }
        if (mx < graphX || mx >= graphX + graphW || my < graphY || my >= graphY + graphH) {
            return super.method_25401(mx, my, amount);
        }
        scroll = Math.max(0, scroll - (int) (amount * 28.0));
        return true;
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        keyboard = true;
        if (key == 256 && compact && details) {
            details = false;
            slots = false;
            method_25426();
            return true;
        }
        if (key == 266 || key == 267) {
            int direction = key == 267 ? 1 : -1;
            if (!state.graph().entries().isEmpty() && compact && !details) {
                scroll = Math.max(0, scroll + direction * Math.max(28, graphH - 16));
            } else scrollDetails(direction, Math.max(1, (detailClipBottom - detailClipTop) / LINE_HEIGHT - 1));
            return true;
        }
        // Branch switching by key works only in the compact tree view.
        if (compact && !details && (key == 263 || key == 262)) {
            selectBranch(branch + (key == 262 ? 1 : -1));
            return true;
        }
        // Keys other than 265 and 264 go to super; these two still move the selection in the full
        // layout.
        if (key != 265 && key != 264) return super.method_25404(key, scan, modifiers);
        if (compact && details) {
            scrollDetails(key == 264 ? 1 : -1, 1);
            return true;
        }
        // Visible entries in reading order: row first, then column.
        List<SkillTreeGraphCodec.Entry> nodes = state.graph().entries().stream()
                .filter(node -> !compact || node.column() == branch)
                .sorted(Comparator.comparingInt(SkillTreeGraphCodec.Entry::row)
                        .thenComparingInt(SkillTreeGraphCodec.Entry::column))
                .toList();
        int index = 0;
        // If the selection is not in the list, index stays 0: 264 then picks the second entry and
        // 265 wraps to the last.
        for (int i = 0; i < nodes.size(); i++) if (nodes.get(i).id().equals(selected)) index = i;
        if (!nodes.isEmpty()) {
            SkillTreeGraphCodec.Entry next = nodes.get(Math.floorMod(index + (key == 264 ? 1 : -1), nodes.size()));
            selected = next.id();
            // Scrolls so the new card's row sits near the middle of the viewport, never above 0.
            scroll = Math.max(0, rowOffset(next.row()) - graphH / 2);
            detailScroll = 0;
            method_25426();
        }
        return true;
    }

    // The game keeps running while this screen is open.
    @Override
    public boolean method_25421() { return false; }
}
