/*
 * Shows a grimoire volume as a paged book. init builds a scaled reading canvas and layout, wraps
 * the volume's title, stats, function text and prose into typed lines, and hands them to
 * GrimoirePageFlow, which splits them into pages shown one or two at a time. Each line carries a
 * sequence number made of its paragraph index and its offset, so a resize can reopen the page
 * holding the same text. render draws the book, pages, emblem animation and folio under a pose
 * scaled to the canvas, then pops that pose before the buttons draw, so the buttons scale their
 * own coordinates. Opening, turning and closing are timed with System.nanoTime stamps, and tick
 * finishes a close only after its slide-out ends.
 */
package fr.renrenix.rp.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.renrenix.rp.client.RenrenixHudConfig;
import fr.renrenix.rp.client.magic.MagicRankPresentation;
import fr.renrenix.rp.client.magic.MagicSchoolArt;
import fr.renrenix.rp.client.ui.components.RenrenixNativePainter;
import fr.renrenix.rp.client.ui.engine.render.UiTextSampling;
import fr.renrenix.rp.client.ui.layout.GrimoireBookLayout;
import fr.renrenix.rp.client.ui.layout.GrimoireInk;
import fr.renrenix.rp.client.ui.layout.GrimoirePageFlow;
import fr.renrenix.rp.client.ui.layout.GrimoireReadingCanvas;
import fr.renrenix.rp.magic.MagicGrimoireContent;
import fr.renrenix.rp.magic.SpellReferenceContent;
import fr.renrenix.rp.utils.RpText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

public final class GrimoireBookScreen extends class_437 {
    private static final class_2960 BOOK = new class_2960(
            "renrenix_rp",
            "textures/gui/magic/grimoire/illuminated_book.png"
    );
    private final MagicGrimoireContent volume;
    private final MagicSchoolArt art;
    private GrimoireBookLayout layout;
    /**
     * Rebuilt on every init so its size follows the window. It must be set before any FolioButton
     * is built, because the button constructor reads its scale.
     */
    private GrimoireReadingCanvas canvas;
    /**
     * Vertical slide in canvas units. render computes it and drawPage reuses it, so the scissor
     * box moves with the text.
     */
    private int pageOffset;

    /**
     * Sets each line's height and colour in drawPage, and which predicate it satisfies in
     * appendPages.
     */
    private enum Kind {
        TITLE,
        HEADING,
        GRADE,
        BODY,
        PROSE,
        NOTICE,
        SPACE
    }

    private record Line(
            class_5481 text,
            Kind kind,
            int sequence,
            float scale
    ) {
        /**
         * Heights are in canvas units, and drawPage advances by the same value, so pagination and
         * drawing agree. TITLE is 17, HEADING 16, SPACE 6 and every other kind 13.
         */
        int height() {
            return kind == Kind.TITLE ? 17
                    : kind == Kind.HEADING ? 16
                    : kind == Kind.SPACE ? 6
                    : 13;
        }
    }

    /**
     * anchor is the sequence of the page's first line, or of the first input line when the page
     * has no rows.
     */
    private record Page(List<Line> lines, boolean emblem, int anchor) {
    }
    /**
     * Empty until the first init, so that first init anchors at 0.
     */
    private List<Page> pages = List.of();
    /**
     * Index of the first visible page; two-column layouts keep it even.
     */
    private int page;
    private FolioButton previous;
    private FolioButton next;
    /**
     * Nanosecond stamps where 0 means unset. openedAt is set only once, so a reinit does not
     * replay the opening. turnedAt drives the page-turn strip, and closingAt marks a close in
     * progress.
     */
    private long openedAt;
    private long turnedAt;
    private long closingAt;
    /**
     * True after a key press and false after a click; the buttons show their focus look only while
     * it is true.
     */
    private boolean keyboard;
    /**
     * Paragraph counter for lines(), reset at the start of each paginate.
     */
    private int paragraph;

    public GrimoireBookScreen(MagicGrimoireContent volume) {
        super(RpText.readable(volume.title()));
        this.volume = volume;
        this.art = MagicSchoolArt.of(volume.school());
    }

    @Override
    protected void method_25426() {
        // Before repaginating, reads the anchor of the page in view, clamping the index to the old
        // list, so a resize can return to the same text.
        int anchor = pages.isEmpty() ? 0 : pages.get(Math.min(page, pages.size() - 1)).anchor();
        canvas = GrimoireReadingCanvas.at(
                field_22789,
                field_22790,
                field_22787 == null ? 1.0 : field_22787.method_22683().method_4495()
        );
        layout = GrimoireBookLayout.at(canvas.width(), canvas.height());
        pages = paginate();
        page = 0;
        // Picks the last new page whose first line starts at or before the old anchor. For
        // example, an old anchor of 30040 with new anchors 0, 20000 and 30100 gives page 1.
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).anchor() <= anchor) {
                page = i;
            }
        }
        // Two-column spreads start on an even page, so page 3 becomes 2.
        if (layout.columns() == 2) {
            page -= page % 2;
        }
        // Buttons are placed in canvas units; FolioButton converts them to screen units.
        int size = layout.controlWidth();
        int left = layout.x();
        int right = layout.x() + layout.width();
        previous = method_37063(new FolioButton(
                left,
                layout.controlsY(),
                size,
                "Précédent",
                b -> turn(-1)
        ));
        next = method_37063(new FolioButton(
                right - size,
                layout.controlsY(),
                size,
                "Suivant",
                b -> turn(1)
        ));
        // Close is at least 48 wide and centred between the book's left and right edges.
        int closeWidth = Math.max(48, size);
        FolioButton close = method_37063(new FolioButton(
                (left + right - closeWidth) / 2,
                layout.controlsY(),
                closeWidth,
                "Fermer",
                b -> method_25419()
        ));
        // Button activity depends on page and pages, so it is set only after both are final.
        updateButtons();
        method_48265(close);
        // Guarded so that a resize, which runs init again, does not restart the opening animation
        // or replay its sound.
        if (openedAt == 0L) {
            openedAt = System.nanoTime();
            paper(0.92F);
        }
    }

    /**
     * Builds the identity block (title, grade, then mana and cooldown) followed by the body
     * (function sections, ancient words, optional notice). Both are paginated as one list, which
     * starts with the emblem when the layout has room for art.
     */
    private List<Page> paginate() {
        paragraph = 0;
        List<Line> identity = new ArrayList<>();
        List<Line> body = new ArrayList<>();
        lines(identity, volume.title(), Kind.TITLE);
        lines(identity, "", Kind.SPACE);
        // Short layouts (under 175 tall) lack the element heading that drawPage puts above the
        // text on taller ones, so the element is folded into the grade line instead.
        lines(
                identity,
                (layout.height() < 175 ? volume.element() + " · " : "")
                        + volume.rank()
                        + " · "
                        + volume.rarity(),
                Kind.GRADE
        );
        lines(identity, "", Kind.SPACE);
        lines(
                identity,
                volume.mana()
                        + " mana · Recharge "
                        + SpellReferenceContent.time(volume.cooldownTicks()),
                Kind.BODY
        );
        lines(identity, "", Kind.SPACE);
        lines(body, "L’art du sort", Kind.HEADING);
        // Each blank-line-separated part of the function text becomes its own paragraph, followed
        // by a spacer.
        for (String section : volume.function().split("\\n\\n")) {
            lines(body, section, Kind.BODY);
            lines(body, "", Kind.SPACE);
        }
        lines(body, "", Kind.SPACE);
        lines(body, "Paroles anciennes", Kind.HEADING);
        lines(body, "« " + volume.prose() + " »", Kind.PROSE);
        if (volume.ether()) {
            lines(body, "", Kind.SPACE);
            lines(body, "Ce livre ne débloque pas le sort.", Kind.NOTICE);
        }
        List<Page> result = new ArrayList<>();
        identity.addAll(body);
        appendPages(result, identity, layout.artSize() > 0, 0);
        return List.copyOf(result);
    }

    /**
     * Wraps text to the layout's text width with the screen font and adds one Line per wrapped
     * row, all sharing this call's paragraph index. Titles and headings are bold, and a spacer is
     * a single empty row. On the third call of a paginate the base is 20000, so if the first row
     * holds 40 units the second row gets 20040. Offsets must stay below 10000 per paragraph for
     * sequence / 10000 to recover the paragraph.
     */
    private void lines(List<Line> target, String text, Kind kind) {
        // sequence = paragraph index * 10000 + code point offset within the paragraph
        int base = paragraph++ * 10_000;
        if (kind == Kind.SPACE) {
            target.add(new Line(class_5481.field_26385, kind, base, 1.0F));
            return;
        }
        float scale = 1.0F;
        class_2561 styled = RpText.readable(text)
                .method_27694(style -> style.method_10982(
                        kind == Kind.TITLE || kind == Kind.HEADING
                ));
        int offset = 0;
        // Dividing by scale widens the wrap width for scaled-down lines, so they still fill the
        // column once drawn at that scale.
        for (class_5481 line : field_22793.method_1728(
                styled,
                (int) (layout.textWidth() / scale)
        )) {
            target.add(new Line(line, kind, base + offset, scale));
            int[] count = {0};
            // Each visited code point adds its UTF-16 length, 2 for a supplementary character, so
            // offset advances by the row's char count.
            line.accept((index, style, codepoint) -> {
                count[0] += Character.charCount(codepoint);
                return true;
            });
            offset += count[0];
        }
    }

    /**
     * Wraps GrimoirePageFlow.paginate and measures lines with Line::height against the text
     * height. A page carrying the emblem reserves artSize + 8, the same space drawPage skips. Each
     * resulting page becomes a Page anchored on its first line's sequence.
     */
    private void appendPages(
            List<Page> target,
            List<Line> input,
            boolean firstEmblem,
            int offset
    ) {
        // Total height per paragraph index, used below to tell short body paragraphs from long
        // ones.
        HashMap<Integer, Integer> paragraphHeights = new HashMap<>();
        for (Line line : input) {
            paragraphHeights.merge(
                    line.sequence() / 10_000,
                    line.height(),
                    Integer::sum
            );
        }
        // The second predicate accepts every PROSE, NOTICE, TITLE and GRADE line, but accepts BODY
        // lines only when their whole paragraph is at most a third of the text height. With
        // textHeight 150, a three-line paragraph (39) qualifies and a four-line one (52) does not.
        for (GrimoirePageFlow.Page<Line> p : GrimoirePageFlow.paginate(
                input,
                Line::height,
                layout.textHeight(),
                layout.artSize() + 8,
                firstEmblem,
                offset,
                line -> line.kind() == Kind.HEADING,
                line -> line.kind() == Kind.BODY
                        && paragraphHeights.get(line.sequence() / 10_000)
                        <= layout.textHeight() / 3
                        || line.kind() == Kind.PROSE
                        || line.kind() == Kind.NOTICE
                        || line.kind() == Kind.TITLE
                        || line.kind() == Kind.GRADE,
                line -> line.kind() == Kind.SPACE
        )) {
            // A page with no rows takes the first input line's sequence as its anchor.
            target.add(new Page(
                    p.rows(),
                    p.emblem(),
                    p.rows().isEmpty()
                            ? input.get(0).sequence()
                            : p.rows().get(0).sequence()
            ));
        }
    }

    /**
     * Next is active only when a page exists beyond those shown. With 5 pages in two columns, page
     * 4 shows slots 4 and 5, and 4 + 2 < 5 is false.
     */
    private void updateButtons() {
        previous.field_22763 = page > 0;
        next.field_22763 = page + layout.columns() < pages.size();
    }

    /**
     * Moves by a whole spread and clamps between 0 and the last spread start, (size - 1) / columns
     * * columns, so 5 pages in two columns cap at 4. Turns are ignored while closing, and a
     * clamped no-op returns before any sound or timestamp.
     */
    private void turn(int direction) {
        if (closingAt != 0L) {
            return;
        }
        int value = Math.max(
                0,
                Math.min(
                        (pages.size() - 1) / layout.columns() * layout.columns(),
                        page + direction * layout.columns()
                )
        );
        if (value == page) {
            return;
        }
        page = value;
        turnedAt = System.nanoTime();
        // Lower pitch when turning back, higher when turning forward.
        paper(direction < 0 ? 0.93F : 1.04F);
        updateButtons();
    }

    /**
     * Draws the dim backdrop, then the book and its pages inside a pushed pose that is scaled to
     * the canvas and slid by pageOffset. The pose is popped before the superclass draws the
     * buttons in screen units.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        graphics.method_25294(0, 0, field_22789, field_22790, 0xDE080911);
        long now = System.nanoTime();
        boolean reduced = RenrenixHudConfig.get().reduceAnimations;
        // The slide-in takes 180 ms and the slide-out 120 ms. At 90 ms after opening, enter is 0.5
        // and pageOffset is 5. Once opened the offset is 0, and a finished close reaches 8.
        double enter =
                reduced ? 1.0 : Math.min(1.0, (now - openedAt) / 180_000_000.0);
        double exit = closingAt == 0L
                ? 0.0
                : Math.min(1.0, (now - closingAt) / 120_000_000.0);
        pageOffset = (int) Math.round((1.0 - enter) * 10.0 + exit * 8.0);
        graphics.method_51448().method_22903();
        graphics.method_51448().method_22905(
                canvas.scale(),
                canvas.scale(),
                1.0F
        );
        graphics.method_51448().method_46416(0.0F, pageOffset, 0.0F);
        int x = layout.x();
        int y = layout.y();
        int w = layout.width();
        int h = layout.height();
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        // One column stretches the left 768-wide half of the 1536 by 1024 sheet over the book
        // area; two columns use the whole sheet.
        graphics.method_25293(
                BOOK,
                x,
                y,
                w,
                h,
                0.0F,
                0.0F,
                layout.columns() == 2 ? 1536 : 768,
                1024,
                1536,
                1024
        );
        for (int column = 0; column < layout.columns(); column++) {
            drawPage(graphics, column, page + column, now, reduced);
        }
        graphics.method_51448().method_22909();
        super.method_25394(graphics, mouseX, mouseY, delta);
    }

    /**
     * Draws one column: an element heading and ornament on tall layouts, then either a still
     * emblem for a slot past the last page, or the page's lines clipped to the text area, followed
     * by the folio and the page-turn strip.
     */
    private void drawPage(
            class_332 graphics,
            int column,
            int number,
            long now,
            boolean reduced
    ) {
        int px = layout.pageX(column);
        int y = layout.y();
        int pw = layout.pageWidth();
        int ph = layout.height();
        int tx = layout.textX(column);
        int tw = layout.textWidth();
        int cx = layout.textCenter(column);
        int ink = 0xFF30251F;
        int muted = 0xFF655246;
        int accent = GrimoireInk.element(volume.school());
        int rankInk = MagicRankPresentation.bookInk(
                volume.rank(),
                volume.rarity()
        );
        // Uses the same 175 threshold as paginate, which moves the element into the grade line
        // whenever this heading is absent.
        if (ph >= 175) {
            int headingY = layout.textY() - 18;
            center(
                    graphics,
                    nativeLabel(volume.element().toUpperCase(Locale.ROOT)).method_30937(),
                    cx,
                    headingY,
                    accent
            );
            ornament(
                    graphics,
                    cx,
                    headingY + 12,
                    Math.min(48, tw / 3),
                    accent
            );
        }
        // The empty right slot of a final odd spread shows the emblem with reduced passed as true,
        // so it stays still and has no particles.
        if (number >= pages.size()) {
            emblem(graphics, cx, y + ph / 2, Math.min(58, tw / 2), now, true);
            return;
        }
        Page p = pages.get(number);
        int ty = layout.textY();
        // Scissor bounds are in screen units, so canvas coordinates, including the slide offset
        // the pose applies, are multiplied by the scale. Rounding outward keeps edge pixels from
        // being cut.
        graphics.method_44379(
                (int) Math.floor(tx * canvas.scale()),
                (int) Math.floor((layout.textY() - 2 + pageOffset) * canvas.scale()),
                (int) Math.ceil((tx + tw) * canvas.scale()),
                (int) Math.ceil((layout.textBottom() + pageOffset) * canvas.scale())
        );
        if (p.emblem()) {
            emblem(
                    graphics,
                    cx,
                    ty + layout.artSize() / 2,
                    layout.artSize(),
                    now,
                    reduced
            );
            // Skips the same artSize + 8 that appendPages reserved for the emblem.
            ty += layout.artSize() + 8;
        }
        for (Line line : p.lines()) {
            // Titles are centred under their own pushed scale. Other kinds are left-aligned, with
            // the colour chosen by kind.
            if (line.kind() == Kind.TITLE) {
                graphics.method_51448().method_22903();
                graphics.method_51448().method_46416(cx, ty, 0.0F);
                graphics.method_51448().method_22905(
                        line.scale(),
                        line.scale(),
                        1.0F
                );
                center(graphics, line.text(), 0, 0, rankInk);
                graphics.method_51448().method_22909();
            } else {
                ink(
                        graphics,
                        line.text(),
                        tx,
                        ty,
                        line.kind() == Kind.HEADING
                                ? accent
                                : line.kind() == Kind.GRADE
                                ? rankInk
                                : line.kind() == Kind.PROSE
                                ? muted
                                : ink,
                        false
                );
            }
            ty += line.height();
        }
        // Clipping ends here so the folio below the text area stays visible.
        graphics.method_44380();
        center(
                graphics,
                nativeLabel((number + 1) + " / " + pages.size()).method_30937(),
                cx,
                layout.folioY(),
                muted
        );
        // For 180 ms after a turn, a faint strip shrinks toward the page's right edge. With pw 200
        // at half progress it is (200 - 12) * 0.5 = 94 wide, and never less than 1. turnedAt
        // starts at 0, so no strip shows before the first turn.
        double turn =
                reduced ? 1.0 : Math.min(1.0, (now - turnedAt) / 180_000_000.0);
        if (turn < 1.0) {
            int strip = Math.max(1, (int) ((pw - 12) * (1.0 - turn)));
            graphics.method_25294(
                    px + pw - strip - 6,
                    y + 6,
                    px + pw - 6,
                    y + ph - 6,
                    0x20F6E9CF
            );
        }
    }

    /**
     * Draws two rules at half alpha with a 10-unit gap around the centre, then a small cross in
     * full colour in that gap. Masking with 0xFFFFFF and or-ing 0x80000000 replaces the alpha byte
     * with 0x80.
     */
    private void ornament(class_332 graphics, int cx, int y, int radius, int color) {
        graphics.method_25292(cx - radius, cx - 5, y, color & 0xFFFFFF | 0x80_00_00_00);
        graphics.method_25292(cx + 5, cx + radius, y, color & 0xFFFFFF | 0x80_00_00_00);
        graphics.method_25294(cx - 1, y - 2, cx + 2, y + 3, color);
        graphics.method_25294(cx - 2, y - 1, cx + 3, y + 2, color);
    }

    /**
     * Draws the medallion with the school art inset by a tenth of the size (at least 3). Unless
     * reduced, it adds three particles 120 degrees apart, orbiting at 0.48 of the size with a
     * two-unit wobble. t counts seconds since openedAt, so the motion does not restart on a
     * resize.
     */
    private void emblem(
            class_332 graphics,
            int cx,
            int cy,
            int size,
            long now,
            boolean reduced
    ) {
        double t = reduced ? 0.0 : (now - openedAt) / 1_000_000_000.0;
        // Ether volumes jitter one unit to the right during the brief moments when sin(2.1 t)
        // exceeds 0.97.
        int shift = volume.ether() && !reduced && Math.sin(t * 2.1) > 0.97 ? 1 : 0;
        RenrenixNativePainter.medallion(
                graphics,
                cx,
                cy,
                size,
                false
        );
        int inset = Math.max(3, size / 10);
        graphics.method_25293(
                art.texture(),
                cx - size / 2 + inset + shift,
                cy - size / 2 + inset,
                size - inset * 2,
                size - inset * 2,
                0.0F,
                0.0F,
                256,
                256,
                256,
                256
        );
        if (reduced) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            // eau orbits at 0.45 radians per second; every other school orbits at 0.7.
            double a = t * (volume.school().equals("eau") ? 0.45 : 0.7)
                    + i * Math.PI * 2.0 / 3.0;
            double r = size * 0.48 + Math.sin(t + i) * 2.0;
            int dx = (int) (Math.cos(a) * r);
            int dy = (int) (Math.sin(a) * r);
            // Each school shapes its particles differently. feu and tenebres drift upward, eau
            // drips downward, terre sits along the medallion's bottom edge, air sways sideways,
            // and lumiere shows only while sin(1.6 t + i) is above 0.3. Any other school value
            // draws the letters I, V and X.
            switch (volume.school()) {
                case "feu" -> {
                    dy -= (int) (((t + i) % 1.8) * 4.0);
                    graphics.method_25294(cx + dx, cy + dy, cx + dx + 1, cy + dy + 2, art.accent());
                }
                case "eau" -> {
                    dy += (int) (((t * 0.5 + i) % 1.0) * 3.0);
                    graphics.method_25294(cx + dx, cy + dy, cx + dx + 1, cy + dy + 3, art.accent());
                }
                case "terre" -> {
                    int groundY = cy + size / 2
                            + (int) (Math.sin(t * 0.7 + i) * 2.0);
                    graphics.method_25294(cx + dx, groundY, cx + dx + 2, groundY + 1, 0xFFB2A176);
                }
                case "air" -> {
                    dx += (int) (Math.sin(t * 1.4 + i) * 3.0);
                    graphics.method_25294(cx + dx, cy + dy, cx + dx + 3, cy + dy + 1, art.accent());
                }
                case "lumiere" -> {
                    if (Math.sin(t * 1.6 + i) > 0.3) {
                        graphics.method_25294(cx + dx - 1, cy + dy, cx + dx + 2, cy + dy + 1, art.accent());
                        graphics.method_25294(cx + dx, cy + dy - 1, cx + dx + 1, cy + dy + 2, art.accent());
                    }
                }
                case "tenebres" -> {
                    dy -= (int) (((t * 0.5 + i) % 1.0) * 4.0);
                    graphics.method_25294(cx + dx, cy + dy, cx + dx + 2, cy + dy + 2, 0x80746B86);
                }
                default -> {
                    class_2561 rune = nativeLabel(i == 0 ? "I" : i == 1 ? "V" : "X");
                    ink(
                            graphics,
                            rune.method_30937(),
                            cx + dx - 2,
                            cy + dy - 3,
                            0xA0CDD4DE,
                            false
                    );
                }
            }
        }
    }

    /**
     * Centres by shifting left by half the text's font width.
     */
    private void center(
            class_332 graphics,
            class_5481 text,
            int x,
            int y,
            int color
    ) {
        ink(
                graphics,
                text,
                x - field_22793.method_30880(text) / 2,
                y,
                color,
                false
        );
    }

    private class_2561 nativeLabel(String value) {
        return RpText.readable(value);
    }

    /**
     * At a physical scale of 2 or more, the normal text draw is used. Below that, the font writes
     * straight into UiTextSampling.smoothBuffers, with the graphics' pending draws flushed before
     * and after.
     */
    private void ink(
            class_332 graphics,
            class_5481 text,
            int x,
            int y,
            int color,
            boolean shadow
    ) {
        if (canvas.physicalScale() >= 2) {
            graphics.method_51430(field_22793, text, x, y, color, shadow);
            return;
        }
        graphics.method_51452();
        field_22793.method_22942(
                text,
                x,
                y,
                color,
                shadow,
                graphics.method_51448().method_23760().method_23761(),
                UiTextSampling.smoothBuffers(graphics.method_51450()),
                class_327.class_6415.field_33993,
                0,
                15728880
        );
        graphics.method_51452();
    }

    /**
     * Plays the sound at volume 0.16 with the given pitch: 0.92 on open, 0.93 back, 1.04 forward
     * and 0.83 on close. Without a client it does nothing.
     */
    private void paper(float pitch) {
        if (field_22787 != null) {
            field_22787.method_1483().method_4873(
                    class_1109.method_4757(class_3417.field_17481, pitch, 0.16F)
            );
        }
    }

    /**
     * The first call plays the close sound. With reduced animations the screen closes at once;
     * otherwise closingAt starts the 120 ms slide-out, and tick completes the close. Later calls
     * while closing are ignored.
     */
    @Override
    public void method_25419() {
        if (closingAt != 0L) {
            return;
        }
        paper(0.83F);
        if (RenrenixHudConfig.get().reduceAnimations) {
            super.method_25419();
            return;
        }
        closingAt = System.nanoTime();
    }

    /**
     * Completes a pending close once 120 ms have passed, the time render's exit slide takes to
     * reach full. The superclass tick is skipped on that last tick.
     */
    @Override
    public void method_25393() {
        if (closingAt != 0L
                && System.nanoTime() - closingAt >= 120_000_000L) {
            super.method_25419();
            return;
        }
        super.method_25393();
    }

    /**
     * Returning false keeps the game running behind the book.
     */
    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * A click turns off the keyboard focus look on the buttons.
     */
    @Override
    public boolean method_25402(double x, double y, int button) {
        keyboard = false;
        return super.method_25402(x, y, button);
    }

    /**
     * Codes 262 and 267 (right arrow, page down) turn forward, and 263 and 266 (left arrow, page
     * up) turn back. These keys are consumed even when the turn is clamped; other keys go to the
     * superclass.
     */
    @Override
    public boolean method_25404(int key, int scan, int mods) {
        keyboard = true;
        if (key == 262 || key == 267) {
            turn(1);
            return true;
        }
        if (key == 263 || key == 266) {
            turn(-1);
            return true;
        }
        return super.method_25404(key, scan, mods);
    }

    /**
     * Takes position and width in canvas units and scales them to screen units, with a height of
     * 20 canvas units and at least 1 per side. This is needed because buttons render after render
     * pops the canvas pose. It reads canvas, so it can only be built after init sets it.
     */
    private final class FolioButton extends class_4185 {
        FolioButton(
                int x,
                int y,
                int width,
                String label,
                class_4185.class_4241 action
        ) {
            super(
                    Math.round(x * canvas.scale()),
                    Math.round(y * canvas.scale()),
                    Math.max(1, Math.round(width * canvas.scale())),
                    Math.max(1, Math.round(20.0F * canvas.scale())),
                    RpText.readable(label),
                    action,
                    field_40754
            );
        }

        /**
         * Paints the custom frame, with the focus look only during keyboard use, then draws the
         * label centred at canvas scale.
         */
        @Override
        protected void method_48579(class_332 graphics, int mouseX, int mouseY, float delta) {
            RenrenixNativePainter.button(graphics, method_46426(), method_46427(), method_25368(), field_22759, false, field_22763, method_49606(), method_25370() && keyboard);
            class_2561 display = nativeLabel(method_25369().getString());
            // Below 60 canvas units of width, every label except Fermer is replaced by an arrow: <
            // for Précédent and > otherwise.
            if (method_25368() / canvas.scale() < 60.0F
                    && !display.getString().equals("Fermer")) {
                display = nativeLabel(display.getString().equals("Précédent") ? "<" : ">");
            }
            double guiFactor = field_22787 == null ? 1.0 : field_22787.method_22683().method_4495();
            // Snaps the label centre to the physical pixel grid. With a GUI factor of 2, a centre
            // of 50.3 becomes round(100.6) / 2 = 50.5.
            float labelX = (float) (Math.round((method_46426() + method_25368() / 2.0) * guiFactor) / guiFactor);
            // Centres an 8-unit-tall line, scaled by the canvas, within the button's height.
            float labelY = (float) (Math.round((method_46427() + (field_22759 - 8.0F * canvas.scale()) / 2.0) * guiFactor) / guiFactor);
            graphics.method_51448().method_22903();
            graphics.method_51448().method_46416(labelX, labelY, 0.0F);
            graphics.method_51448().method_22905(canvas.scale(), canvas.scale(), 1.0F);
            // Light text for an active button, greyed text for an inactive one.
            center(graphics, display.method_30937(), 0, 0, field_22763 ? 0xFFF2E3BE : 0xFF918677);
            graphics.method_51448().method_22909();
        }
    }
}
