/*
 * Provides a single-line text field whose measuring, scrolling, hit-testing and painting all go
 * through a nested renderer that scales each glyph of RenrenixReadableTextRenderer by a font size
 * and adds letter spacing between glyphs. The field keeps its own viewport start and selection end
 * beside the superclass state. Every selection-end change re-runs ensurePositionVisible, and both
 * method_48579 and cursorAt rebuild the same visible slice with trimRenderedToWidth and the
 * alignment offset, so clicks land where glyphs were painted. Painting swaps the readable
 * renderer's palette for each run and restores the field colours afterwards. Static helpers hold
 * the arithmetic for alignment, opacity, caret blink, selection clamping and read-only key
 * routing.
 */
package fr.renrenix.rp.client.ui;

import fr.renrenix.rp.client.font.RenrenixReadableTextRenderer;
import fr.renrenix.rp.client.ui.engine.render.UiTextSampling;
import fr.renrenix.rp.mixin.TextRendererAccessor;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_377;
import net.minecraft.class_379;
import net.minecraft.class_437;
import net.minecraft.class_4597;
import net.minecraft.class_5224;
import net.minecraft.class_5225;
import net.minecraft.class_5250;
import net.minecraft.class_5348;
import net.minecraft.class_5481;

import org.joml.Matrix4f;

/**
 * Single-line text field that measures and draws its value through
 * {@link NativeTypographyTextRenderer}, which layers font size, letter spacing
 * and line height on top of {@link RenrenixReadableTextRenderer}. The field
 * paints its own background, placeholder, selection, caret and suggestion,
 * supports left/center/right alignment, a read-only mode and password masking.
 */
public final class RenrenixTextFieldWidget extends class_342 {
    /**
     * Pairs the two renderers so both exist before the superclass constructor runs. Java allows no
     * statements before super(...), so the public constructor builds this record in an argument
     * expression. The private constructor then hands the typography part to super and keeps both
     * parts in fields.
     */
    private record Renderers(RenrenixReadableTextRenderer readable,
                             NativeTypographyTextRenderer typography) {
        private static Renderers create(class_327 source) {
            RenrenixReadableTextRenderer readable =
                new RenrenixReadableTextRenderer(source);
            // The typography renderer wraps this same readable instance, so palette changes made
            // later on readableTextRenderer affect what the typography renderer draws.
            return new Renderers(readable, new NativeTypographyTextRenderer(readable));
        }
    }

    /**
     * Render providers for a plain and a masked value. The mask emits exactly
     * one bullet per input code point.
     */
    private static final BiFunction<String, Integer, class_5481>
        PLAIN_TEXT = (visibleText, firstCharacterIndex) -> editableText(visibleText);
    /**
     * Chosen by setPassword. Both ignore the first-character index and normalize to NFC through
     * editableText; the masked one first replaces each code point with a bullet.
     */
    private static final BiFunction<String, Integer, class_5481>
        PASSWORD_TEXT = (visibleText, firstCharacterIndex) ->
            editableText(passwordMask(visibleText));

    /**
     * Shared with typographyTextRenderer. drawWithLocalPalette switches its palette for each
     * painted run and then sets it back to textColor and mutedTextColor.
     */
    private final RenrenixReadableTextRenderer readableTextRenderer;
    private final NativeTypographyTextRenderer typographyTextRenderer;
    private boolean readOnly;
    private boolean password;
    /**
     * Colours are ARGB ints. Drawing scales their alpha by the widget alpha through paintColor,
     * and a run whose painted alpha is zero is skipped.
     */
    private int textColor = 0xFFF4F0E8;
    private int mutedTextColor = 0xFFF4F0E8;
    private int placeholderColor = 0x9EF4F0E8;
    private int caretColor = 0xFFF4F0E8;
    private int selectionBackgroundColor = 0xCC315A8A;
    private int selectionTextColor = 0xFFFFFFFF;
    /**
     * Index of the first char shown in this widget's own viewport. method_48579 and cursorAt clamp
     * it to the value length before use, and ensurePositionVisible moves it.
     */
    private int firstCharacterIndex;
    /**
     * Copy of the selection end recorded by method_1884, clamped to the value length at the time
     * it was set; used to paint the selection and to scroll.
     */
    private int selectionEnd;
    // Wall-clock origin of the caret blink cycle.
    private long caretEpochNanos = System.nanoTime();
    private boolean drawsBackground = true;
    private class_2561 placeholder = class_2561.method_43473();
    /**
     * Null means no suggestion; method_1887 stores whatever it receives.
     */
    private String suggestion;
    /**
     * Always one of left, center or right, because setTextAlignment normalizes every input.
     */
    private String textAlignment = "left";
    /**
     * Receives the edits forwarded by the wrapper installed in method_1863; the wrapper reads this
     * field at call time, so replacing it takes effect at once.
     */
    private Consumer<String> externalChangedListener = ignored -> {};
    /**
     * True only inside restoreEditingState while the text is being replaced, so the wrapper drops
     * that change.
     */
    private boolean internalEditingStateRestore;
    /**
     * Builds both renderers from the given source renderer before delegating to the private
     * constructor.
     */
    public RenrenixTextFieldWidget(class_327 textRenderer, int x, int y, int width, int height,
                                    class_2561 message) {
        this(Renderers.create(textRenderer), x, y, width, height, message);
    }

    private RenrenixTextFieldWidget(Renderers renderers, int x, int y, int width, int height,
                                     class_2561 message) {
        // The superclass measures and draws with the typography renderer, so its own layout sees
        // the font size and the letter spacing.
        super(renderers.typography(), x, y, width, height, message);
        this.readableTextRenderer = renderers.readable();
        this.typographyTextRenderer = renderers.typography();
        // Installs the unmasked provider; setPassword swaps it later.
        method_1854(PLAIN_TEXT);
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setPassword(boolean password) {
        // Returning early leaves the installed provider untouched when the flag does not change.
        if (this.password == password) {
            return;
        }
        this.password = password;
        method_1854(password ? PASSWORD_TEXT : PLAIN_TEXT);
    }

    public void setTextColors(int textColor, int mutedTextColor) {
        this.textColor = textColor;
        this.mutedTextColor = mutedTextColor;
        // Pushes the colours to the superclass as well, and makes them the resting palette of the
        // readable renderer that drawWithLocalPalette restores to.
        super.method_1868(textColor);
        super.method_1860(mutedTextColor);
        readableTextRenderer.setPalette(textColor, mutedTextColor);
    }

    public void setPlaceholderColor(int placeholderColor) {
        this.placeholderColor = placeholderColor;
    }

    public void setEditingColors(int caretColor, int selectionBackgroundColor,
                                 int selectionTextColor) {
        this.caretColor = caretColor;
        this.selectionBackgroundColor = selectionBackgroundColor;
        this.selectionTextColor = selectionTextColor;
    }

    public void setFontProvider(class_2960 provider) {
        // setFontProvider reports whether anything changed; the viewport is recomputed only then.
        if (readableTextRenderer.setFontProvider(provider)) {
            method_1884(selectionEnd); // re-evaluate the viewport with the new glyph widths
        }
    }

    /**
     * Routes the normal text layer of this field through the smooth sampling
     * buffers when enabled.
     */
    public void setSmoothTextSampling(boolean smooth) {
        // Read in GlyphDrawVisitor.prepare, so the setting takes effect from the next draw call.
        typographyTextRenderer.smoothTextSampling = smooth;
    }

    public void setTypography(double fontSize, double letterSpacing, double lineHeight) {
        // Only a change that survives clamping and the 1e-6 equality check triggers a rescroll,
        // since the same values give the same widths.
        if (typographyTextRenderer.setTypography(fontSize, letterSpacing, lineHeight)) {
            method_1884(selectionEnd); // the horizontal scroll position is derived from prefix widths
        }
    }

    public void setTextAlignment(String alignment) {
        // Unknown or null input becomes left. For example, " Right " becomes right and "justify"
        // becomes left.
        textAlignment = normalizeTextAlignment(alignment);
    }

    @Override
    public void method_1863(Consumer<String> changedListener) {
        // A null listener is replaced by a no-op, so the wrapper never needs a null check.
        externalChangedListener =
            Objects.requireNonNullElse(changedListener, ignored -> {});
        // The superclass only ever sees this wrapper, which filters out the changes caused by
        // restoreEditingState.
        super.method_1863(value -> {
            if (!internalEditingStateRestore) {
                externalChangedListener.accept(value);
            }
        });
    }

    /**
     * Snapshots the value, cursor, selection end and viewport start. The record clamps negatives
     * to zero but not to the length; restoreEditingState does that against the restored text.
     */
    public EditingState captureEditingState() {
        return new EditingState(
            method_1882(), method_1881(), selectionEnd, firstCharacterIndex);
    }

    public void restoreEditingState(EditingState state) {
        if (state == null) {
            return;
        }
        // A restored value is not a user edit: the external change listener is
        // suppressed while the text is put back.
        internalEditingStateRestore = true;
        try {
            // An identical value is skipped, so the superclass text is not touched when nothing
            // changed.
            if (!method_1882().equals(state.text())) {
                method_1852(state.text());
            }
        } finally {
            // Reset in finally, so a failing set cannot leave later user edits muted.
            internalEditingStateRestore = false;
        }
        // Cursor, anchor and viewport are clamped against the length after the text is put back.
        // For example, a cursor of 12 on a 5-char value becomes 5.
        int length = method_1882().length();
        method_1875(net.minecraft.class_3532.method_15340(state.cursor(), 0, length));
        // Setting the anchor goes through the override, which scrolls to it. The viewport start
        // assigned next overrides that scroll with the saved one.
        method_1884(net.minecraft.class_3532.method_15340(state.anchor(), 0, length));
        firstCharacterIndex = net.minecraft.class_3532.method_15340(
            state.viewportStart(), 0, length);
        resetCaretBlink();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Keys are handled only when field_22763 and field_22764 are set and the field has focus.
        // Otherwise false lets the screen take the key.
        if (!this.field_22763 || !this.field_22764 || !method_25370()) {
            return false;
        }
        boolean handled;
        if (!readOnly) {
            handled = super.method_25404(keyCode, scanCode, modifiers);
        } else {
            // A read-only field still handles navigation, select-all and copy
            // through the stock field, consumes every mutating key without
            // touching its value, and declines all other keys so the screen
            // can handle them.
            ReadOnlyKeyAction action = readOnlyKeyAction(
                keyCode,
                class_437.method_25439(keyCode),
                class_437.method_25438(keyCode),
                class_437.method_25437(keyCode),
                class_437.method_25436(keyCode));
            // For example, Ctrl+A is delegated, Ctrl+V and backspace are consumed, and an ordinary
            // letter key is ignored.
            handled = switch (action) {
                case DELEGATE -> super.method_25404(keyCode, scanCode, modifiers);
                case CONSUME -> true;
                case IGNORE -> false;
            };
        }
        if (handled) {
            // Any handled key restarts the caret blink with a visible caret.
            resetCaretBlink();
        }
        return handled;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!this.field_22763 || !this.field_22764 || !method_25370()) {
            return false;
        }
        // In read-only mode every typed character is reported as handled without reaching the
        // superclass, so the value cannot change.
        boolean handled = readOnly || super.method_25400(chr, modifiers);
        if (handled) {
            resetCaretBlink();
        }
        return handled;
    }

    @Override
    public void method_25365(boolean focused) {
        // Focus cannot be gained while field_22763 is false, but it can always be lost.
        if (focused && !this.field_22763) {
            return;
        }
        // Computed before super changes the focus, so the blink restarts only on a real gain of
        // focus, not on repeated focus calls.
        boolean changed = focused != method_25370();
        super.method_25365(focused);
        if (focused && changed) {
            resetCaretBlink();
        }
    }

    // Mouse click: place the caret.
    public void method_25348(double mouseX, double mouseY) {
        // method_1883 receives the index hit-tested by cursorAt, which uses this widget's own
        // viewport and alignment rather than the superclass layout.
        method_1883(cursorAt(mouseX));
        resetCaretBlink();
    }

    // Mouse drag: extend the selection.
    protected void method_25349(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Same gating as key input, so a drag on an unfocused or inactive field does nothing.
        if (!this.field_22763 || !this.field_22764 || !method_25370()) {
            return;
        }
        // Only the cursor moves while the anchor stays where the click put it, which extends the
        // selection.
        method_1875(cursorAt(mouseX));
        // Moving only the cursor does not scroll the viewport, so a drag past
        // the edge scrolls it here.
        ensurePositionVisible(method_1881());
        resetCaretBlink();
    }

    /**
     * Maps a pointer x to a char index in the value.
     */
    private int cursorAt(double mouseX) {
        // Converts the pointer to an x relative to the text area. It subtracts the widget's left
        // edge, then 4 px of inner padding when a background is drawn, then the alignment offset
        // of the visible slice.
        int localX = net.minecraft.class_3532.method_15357(mouseX) - method_46426();
        if (drawsBackground) {
            localX -= 4;
        }
        String value = method_1882();
        int first = net.minecraft.class_3532.method_15340(
            firstCharacterIndex, 0, value.length());
        // Rebuilds exactly the slice and offset that method_48579 paints, so hit-testing and
        // drawing agree.
        String visible = trimRenderedToWidth(
            value.substring(first), method_1859(), false);
        int visibleEnd = first + visible.length();
        localX -= horizontalTextOffset(
            textAlignment, method_1859(), renderedWidth(visible),
            first > 0 || visibleEnd < value.length());
        // A pointer left or right of the slice steps one code point beyond it when more text
        // exists on that side, which lets a drag pull hidden text into view.
        int outside = cursorOutsideViewport(
            value, first, visibleEnd, localX, method_1859());
        if (outside >= 0) {
            return outside;
        }
        // Otherwise the caret goes after the longest visible prefix whose width fits the pointer's
        // x. With 6-px glyphs and 1 px letter spacing, x = 13 fits two glyphs (6 + 1 + 6), so the
        // caret lands at first + 2.
        return first + trimRenderedToWidth(
            visible, Math.max(0, localX), false).length();
    }

    /**
     * Returns the index one code point beyond the visible slice when the
     * pointer lies left or right of it and more text exists on that side, or
     * -1 when the pointer is inside the viewport.
     */
    static int cursorOutsideViewport(String value, int firstVisible, int visibleEnd,
                                     int localX, int innerWidth) {
        // Null becomes empty, and both bounds are clamped so first ≤ end ≤ length. For "abcdef"
        // with slice [2, 5), localX = -3 returns 1 and a localX beyond the width returns 6. A
        // pointer left of a slice that starts at 0 gives -1.
        String safe = Objects.requireNonNullElse(value, "");
        int first = net.minecraft.class_3532.method_15340(firstVisible, 0, safe.length());
        int end = net.minecraft.class_3532.method_15340(visibleEnd, first, safe.length());
        if (localX < 0 && first > 0) {
            return safe.offsetByCodePoints(first, -1);
        }
        // A negative inner width counts as zero.
        if (localX > Math.max(0, innerWidth) && end < safe.length()) {
            return safe.offsetByCodePoints(end, 1);
        }
        return -1;
    }

    /**
     * Tracks the selection end and keeps it inside this widget's own viewport.
     */
    @Override
    public void method_1884(int position) {
        // The superclass keeps its own selection state; this override also records the clamped end
        // here and scrolls to it.
        super.method_1884(position);
        String value = method_1882();
        selectionEnd = net.minecraft.class_3532.method_15340(position, 0, value.length());
        // Also called from the superclass constructor, before the renderers
        // have been assigned.
        if (readableTextRenderer == null) {
            return;
        }
        ensurePositionVisible(selectionEnd);
    }

    /**
     * Adjusts firstCharacterIndex, starting from the current viewport, so that the position falls
     * inside the slice that fits the inner width; the result is clamped to [0, length].
     */
    private void ensurePositionVisible(int position) {
        String value = method_1882();
        int target = net.minecraft.class_3532.method_15340(position, 0, value.length());
        // Clamped first because the value may have shrunk since the viewport was last set, and
        // substring would throw on a start past the end.
        firstCharacterIndex = Math.min(firstCharacterIndex, value.length());
        int innerWidth = method_1859();
        String visible = trimRenderedToWidth(value.substring(firstCharacterIndex),
            innerWidth, false);
        int visibleEnd = firstCharacterIndex + visible.length();
        if (target == firstCharacterIndex) {
            firstCharacterIndex -= trimRenderedToWidth(
                value, innerWidth, true).length();
        } else if (target > visibleEnd) {
            // When the target lies past the slice, the start moves right by the number of chars
            // the target overshoots. For example, a slice ending at 10 with target 13 moves the
            // start by 3.
            firstCharacterIndex += target - visibleEnd;
        } else if (target <= firstCharacterIndex) {
            // When the target lies before the start, the start moves back to the target itself.
            firstCharacterIndex -= firstCharacterIndex - target;
        }
        // The final clamp keeps the start inside the value whichever branch ran.
        firstCharacterIndex = net.minecraft.class_3532.method_15340(
            firstCharacterIndex, 0, value.length());
    }

    @Override
    public void method_1858(boolean drawsBackground) {
        // Mirrored locally because painting and hit-testing apply the 4-px padding only when a
        // background is drawn.
        super.method_1858(drawsBackground);
        this.drawsBackground = drawsBackground;
    }

    @Override
    public void method_47404(class_2561 placeholder) {
        super.method_47404(placeholder);
        // A null placeholder is stored as method_43473's text, so painting can call getString
        // without a null check.
        this.placeholder = placeholder == null ? class_2561.method_43473() : placeholder;
    }

    @Override
    public void method_1887(String suggestion) {
        super.method_1887(suggestion);
        // Kept locally because method_48579 paints the suggestion itself, after the value.
        this.suggestion = suggestion;
    }

    /**
     * Paints in this order: background, placeholder, selection fill, value runs, caret,
     * suggestion.
     */
    public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        if (!this.field_22764) {
            return;
        }
        if (drawsBackground) {
            // The border colour depends on focus. The border rectangle extends one pixel past each
            // edge, and the opaque black fill drawn next leaves only that one-pixel ring visible.
            int border = method_25370() ? -1 : -6250336;
            context.method_25294(method_46426() - 1, method_46427() - 1, method_46426()
                + method_25368() + 1, method_46427() + method_25364() + 1, border);
            context.method_25294(method_46426(), method_46427(), method_46426()
                + method_25368(), method_46427() + method_25364(), 0xFF000000);
        }

        int contentX = drawsBackground ? method_46426() + 4 : method_46426();
        // Centring uses the renderer's rounded pixel sizes. With a height of 20, line height 11
        // and font size 9, lineTop is y + 4 and the glyph top is lineTop + 1. Without a background
        // the line sits at the top edge.
        int lineHeight = typographyTextRenderer.lineHeightPixels();
        int glyphHeight = typographyTextRenderer.fontSizePixels();
        int lineTop = drawsBackground
            ? method_46427() + Math.max(0, (method_25364() - lineHeight) / 2)
            : method_46427();
        int contentY = lineTop + Math.max(0, (lineHeight - glyphHeight) / 2);
        String value = method_1882();
        int first = net.minecraft.class_3532.method_15340(
            firstCharacterIndex, 0, value.length());
        String visibleText = trimRenderedToWidth(
            value.substring(first), method_1859(), false);
        int visibleEnd = first + visibleText.length();
        int valueX = contentX + horizontalTextOffset(
            textAlignment, method_1859(), renderedWidth(visibleText),
            first > 0 || visibleEnd < value.length());

        // Drawn only for an empty value and a non-blank placeholder. Its alignment offset passes
        // no clipping because the placeholder is never scrolled.
        if (shouldDrawPlaceholder(value, placeholder.getString())) {
            int paintedPlaceholderColor = paintColor(placeholderColor);
            int placeholderX = contentX + horizontalTextOffset(
                textAlignment, method_1859(), renderedWidth(placeholder.getString()),
                false);
            drawWithLocalPalette(context, class_2561.method_43470(placeholder.getString()),
                placeholderX, contentY, paintedPlaceholderColor,
                paintedPlaceholderColor);
        }

        int cursor = method_1881();
        // The selection is clamped to the visible slice, so the fill and the three runs never
        // index outside the painted text.
        SelectionRange visibleSelection = visibleSelectionRange(
            cursor, selectionEnd, first, visibleText.length());
        int rangeStart = visibleSelection.start();
        int rangeEnd = visibleSelection.end();
        if (rangeStart < rangeEnd) {
            // The fill spans from the width of the unselected visible prefix to the width of the
            // prefix through the selection end, over the full line height.
            int selectionX = valueX + renderedWidth(value.substring(first, rangeStart));
            int selectionRight = valueX + renderedWidth(value.substring(first, rangeEnd));
            context.method_25294(selectionX, lineTop, selectionRight, lineTop + lineHeight,
                paintColor(selectionBackgroundColor));
        }

        // With a selection the visible text is drawn as three runs (before,
        // selected, after) so the selected run gets its own colour.
        if (rangeStart < rangeEnd) {
            String before = value.substring(first, rangeStart);
            String selected = value.substring(rangeStart, rangeEnd);
            String after = value.substring(rangeEnd, first + visibleText.length());
            int selectionX = valueX + renderedWidth(value.substring(first, rangeStart));
            int selectionRight = valueX + renderedWidth(value.substring(first, rangeEnd));
            // Each run is drawn on its own, so the letter spacing between the last glyph of one
            // run and the first of the next would be lost. It is added back, rounded, only when
            // both neighbouring runs are non-empty.
            int selectedX = selectionX + interRunSpacing(!before.isEmpty(), !selected.isEmpty());
            int afterX = selectionRight + interRunSpacing(!selected.isEmpty(), !after.isEmpty());
            drawWithLocalPalette(context, before, valueX, contentY,
                paintColor(textColor), paintColor(textColor));
            drawWithLocalPalette(context, selected, selectedX, contentY,
                paintColor(selectionTextColor), paintColor(selectionTextColor));
            drawWithLocalPalette(context, after, afterX, contentY,
                paintColor(textColor), paintColor(textColor));
        } else {
            drawWithLocalPalette(context, visibleText, valueX, contentY,
                paintColor(textColor), paintColor(textColor));
        }

        // The caret is drawn only when the cursor lies within the slice and the blink phase is on;
        // its x is the width of the visible text before it.
        if (cursor >= first && cursor <= first + visibleText.length()
            && caretVisible(method_25370(), caretEpochNanos, System.nanoTime())) {
            int caretX = valueX + renderedWidth(value.substring(first, cursor));
            drawRenrenixCaret(
                context, caretX, contentY, contentY + glyphHeight,
                paintColor(caretColor), currentGuiScale());
        }
        // The suggestion is shown only with the cursor at the end of the value and a muted colour
        // whose own alpha is non-zero. It is placed right after the visible text, one letter
        // spacing away.
        if (suggestion != null && cursor >= value.length() && mutedTextColor >>> 24 != 0) {
            int suggestionX = valueX + renderedWidth(visibleText)
                + interRunSpacing(!visibleText.isEmpty(), !suggestion.isEmpty());
            int paintedMutedTextColor = paintColor(mutedTextColor);
            drawWithLocalPalette(context, class_2561.method_43470(suggestion), suggestionX, contentY,
                paintedMutedTextColor, paintedMutedTextColor);
        }
    }

    /**
     * Applies the widget alpha to a colour.
     */
    private int paintColor(int color) {
        return withOpacity(color, field_22765);
    }

    /**
     * Scales the colour's alpha by the opacity clamped to [0, 1].
     */
    static int withOpacity(int color, float opacity) {
        // Opacity is clamped to [0, 1]. For example, alpha 0xCC at opacity 0.5 gives round(204 ×
        // 0.5) = 102, so 0x66 replaces the alpha and the RGB is kept. Opacity 2 behaves as 1.
        double clean = Math.max(0.0, Math.min(1.0, opacity));
        int paintedAlpha = (int) Math.round((color >>> 24) * clean);
        return (paintedAlpha << 24) | (color & 0xFFFFFF);
    }

    /**
     * Null counts as empty for the value and as blank for the placeholder, so a whitespace-only
     * placeholder is never drawn.
     */
    static boolean shouldDrawPlaceholder(String value, String placeholder) {
        return Objects.requireNonNullElse(value, "").isEmpty()
            && !Objects.requireNonNullElse(placeholder, "").isBlank();
    }

    static String normalizeTextAlignment(String alignment) {
        String normalized = Objects.requireNonNullElse(alignment, "left")
            .trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "center", "right" -> normalized;
            default -> "left";
        };
    }

    /**
     * Applies the field's alignment only while the entire rendered value is the
     * visible slice. Once the value overflows, the viewport must remain stable
     * and therefore remains anchored to the left edge.
     */
    static int horizontalTextOffset(String alignment, int innerWidth, int renderedWidth,
                                    boolean viewportClipped) {
        // For example, an inner width of 100 and a text width of 40 leave 60 free, giving 30 for
        // center and 60 for right. Text at least as wide as the area, or a clipped slice, gets 0.
        int available = Math.max(0, innerWidth);
        int painted = Math.max(0, renderedWidth);
        if (viewportClipped || painted >= available) {
            return 0;
        }
        int free = available - painted;
        return switch (normalizeTextAlignment(alignment)) {
            case "center" -> free / 2;
            case "right" -> free;
            default -> 0;
        };
    }

    /**
     * Paints the caret.
     *
     * <p>At GUI scale 1 the caret is a one-pixel fill. At larger scales it is
     * a core one physical pixel wide, centred in its logical column, with a
     * faint band of the same width on either side.</p>
     */
    static void drawRenrenixCaret(class_332 context, double cellX, int top, int bottom,
                                   int color, double guiScale) {
        // Nothing is drawn without a context, for an empty or inverted vertical span, or for a
        // fully transparent colour.
        if (context == null || bottom <= top || color >>> 24 == 0) {
            return;
        }
        double scale = sanitizedGuiScale(guiScale);
        if (scale <= 1.0001) {
            // At scale 1 the caret x is rounded to the nearest whole logical pixel.
            int x = (int) Math.round(cellX);
            context.method_25294(x, top, x + 1, bottom, color);
            return;
        }

        // At scale 2, for example, the core is 0.5 wide starting at cellX + 0.25, and the bands
        // start at cellX - 0.25 and cellX + 0.75, each 0.5 wide. The core is drawn last so it lies
        // over the bands.
        double coreWidth = caretCoreWidth(scale);
        double coreLeft = caretCoreLeft(cellX, scale);
        double fringeWidth = coreWidth;
        int fringeColor = caretFringeColor(color);
        drawCaretBand(context, coreLeft - fringeWidth, fringeWidth, top, bottom, fringeColor);
        drawCaretBand(context, coreLeft + coreWidth, fringeWidth, top, bottom, fringeColor);
        drawCaretBand(context, coreLeft, coreWidth, top, bottom, color);
    }

    /** Width of one physical pixel in logical units. */
    static double caretCoreWidth(double guiScale) {
        return 1.0 / sanitizedGuiScale(guiScale);
    }

    /** Centres the physical-pixel core inside its logical caret column. */
    static double caretCoreLeft(double cellX, double guiScale) {
        return cellX + (1.0 - caretCoreWidth(guiScale)) / 2.0;
    }

    /**
     * Derives the side bands from the configured caret colour at reduced
     * opacity.
     */
    static int caretFringeColor(int color) {
        // A fully opaque colour gets alpha round(255 × 0.26) = 66, with the same RGB.
        return withOpacity(color, 0.26F);
    }

    private static void drawCaretBand(class_332 context, double left, double width,
                                      int top, int bottom, int color) {
        if (width <= 0.0 || color >>> 24 == 0) {
            return;
        }
        // The integer fill cannot express fractional positions. So the pose matrix is pushed,
        // translated to the band's left and top, and scaled to its width and height, and a unit
        // square is filled. The pop in finally keeps a failure from leaving the matrix
        // transformed.
        context.method_51448().method_22903();
        try {
            context.method_51448().method_22904(left, top, 0.0);
            context.method_51448().method_22905((float) width, bottom - top, 1.0F);
            context.method_25294(0, 0, 1, 1, color);
        } finally {
            context.method_51448().method_22909();
        }
    }

    static double currentGuiScale() {
        class_310 client = class_310.method_1551();
        // Falls back to 1 when no client or window is available, and sends the window's scale
        // through the same sanitizer.
        return client == null || client.method_22683() == null
            ? 1.0
            : sanitizedGuiScale(client.method_22683().method_4495());
    }

    private static double sanitizedGuiScale(double guiScale) {
        // NaN, infinities, zero and negative values all become 1, which keeps the division in
        // caretCoreWidth finite.
        return Double.isFinite(guiScale) && guiScale > 0.0 ? guiScale : 1.0;
    }

    private static class_5481 editableText(String raw) {
        // Normalizing to NFC here and in renderedWidth keeps the drawn and the measured text on
        // the same code points.
        String normalized = Normalizer.normalize(
            Objects.requireNonNullElse(raw, ""), Normalizer.Form.NFC);
        return class_2561.method_43470(normalized).method_30937();
    }

    private int renderedWidth(String raw) {
        String normalized = Normalizer.normalize(
            Objects.requireNonNullElse(raw, ""), Normalizer.Form.NFC);
        // With the password flag set, the renderer measures one bullet per code point instead of
        // the real glyphs.
        return typographyTextRenderer.getWidth(normalized, password);
    }

    /**
     * Returns the longest prefix (or suffix when {@code backwards}) of the
     * value whose rendered width fits {@code maximumWidth}, measuring bullets
     * for a password field.
     */
    private String trimRenderedToWidth(String raw, int maximumWidth, boolean backwards) {
        String value = Objects.requireNonNullElse(raw, "");
        // An empty value or a non-positive budget yields an empty string.
        if (value.isEmpty() || maximumWidth <= 0) {
            return "";
        }
        double width = 0.0;
        int glyphs = 0;
        int cursor = backwards ? value.length() : 0;
        while (backwards ? cursor > 0 : cursor < value.length()) {
            int codePoint = backwards
                ? value.codePointBefore(cursor) : value.codePointAt(cursor);
            // Masked fields measure bullets, so the slice matches the painted bullets rather than
            // the hidden characters.
            int paintedCodePoint = password ? '•' : codePoint;
            // Letter spacing is added only between glyphs, never before the first. With 6-px
            // glyphs, spacing 1 and a 20-px budget, the widths 6, 13 and 20 are accepted, then 27
            // stops the loop with three glyphs taken.
            double next = width
                + (glyphs == 0 ? 0.0 : typographyTextRenderer.letterSpacing)
                + typographyTextRenderer.untrackedAdvance(paintedCodePoint,
                    net.minecraft.class_2583.field_24360);
            // The 1e-6 tolerance lets a width equal to the budget, up to floating-point error,
            // still fit.
            if (next > maximumWidth + 1.0E-6) {
                break;
            }
            width = next;
            // Steps by whole code points, so surrogate pairs are never split.
            cursor += (backwards ? -1 : 1) * Character.charCount(codePoint);
            glyphs++;
        }
        return backwards ? value.substring(cursor) : value.substring(0, cursor);
    }

    /**
     * Rounds the letter spacing to whole pixels because run positions are ints; spacing is added
     * only between two non-empty runs.
     */
    private int interRunSpacing(boolean hasPrefix, boolean hasNext) {
        return hasPrefix && hasNext
            ? (int) Math.round(typographyTextRenderer.letterSpacing) : 0;
    }

    /**
     * Three overloads share this pattern for component text, ordered text and raw strings. Each
     * skips a transparent colour and switches the palette for one draw. The field palette is
     * restored in finally, so a failing draw cannot leave another colour behind.
     */
    private void drawWithLocalPalette(class_332 context, class_2561 text, int x, int y,
                                      int color, int paletteColor) {
        if (color >>> 24 == 0) {
            return;
        }
        readableTextRenderer.setPalette(paletteColor, paletteColor);
        try {
            context.method_27535(typographyTextRenderer, text, x, y, color);
        } finally {
            // Restore the field palette on the shared readable renderer.
            readableTextRenderer.setPalette(textColor, mutedTextColor);
        }
    }

    private void drawWithLocalPalette(class_332 context, class_5481 text, int x, int y,
                                      int color, int paletteColor) {
        if (color >>> 24 == 0) {
            return;
        }
        readableTextRenderer.setPalette(paletteColor, paletteColor);
        try {
            context.method_35720(typographyTextRenderer, text, x, y, color);
        } finally {
            readableTextRenderer.setPalette(textColor, mutedTextColor);
        }
    }

    private void drawWithLocalPalette(class_332 context, String text, int x, int y,
                                      int color, int paletteColor) {
        if (color >>> 24 == 0) {
            return;
        }
        readableTextRenderer.setPalette(paletteColor, paletteColor);
        try {
            String normalized = Normalizer.normalize(
                    Objects.requireNonNullElse(text, ""), Normalizer.Form.NFC);
            // Raw strings go through drawPlain, which masks with bullets when the field is a
            // password, so the before, selected and after runs are masked the same way they are
            // measured.
            typographyTextRenderer.drawPlain(
                    context, normalized, password, x, y, color);
        } finally {
            readableTextRenderer.setPalette(textColor, mutedTextColor);
        }
    }

    /**
     * Restarts the caret blink cycle with the caret visible.
     */
    private void resetCaretBlink() {
        caretEpochNanos = System.nanoTime();
    }

    /**
     * The caret blinks on wall-clock time: visible for one half period,
     * hidden for the next.
     */
    static boolean caretVisible(boolean focused, long epochNanos, long nowNanos) {
        if (!focused) return false;
        // A clock reading earlier than the epoch counts as zero elapsed time, which shows the
        // caret.
        long elapsed = nowNanos >= epochNanos ? nowNanos - epochNanos : 0L;
        // For example, 450 ms elapsed is half period 1 (odd), so the caret is hidden; 700 ms is
        // half period 2, so it is shown. An unfocused field never shows it.
        return elapsed / CARET_BLINK_HALF_PERIOD_NANOS % 2L == 0L;
    }

    /**
     * 300 ms per phase, giving a 600 ms full blink cycle.
     */
    static final long CARET_BLINK_HALF_PERIOD_NANOS = 300_000_000L;

    static SelectionRange visibleSelectionRange(int cursor, int selectionEnd,
                                                int firstVisible, int visibleLength) {
        // Both ends of the selection are clamped into [firstVisible, firstVisible +
        // visibleLength]. For example, cursor 2 and end 12 with a viewport starting at 5 and 4
        // visible chars give (5, 9). A selection entirely before the viewport collapses to (5, 5).
        int viewportStart = Math.max(0, firstVisible);
        int viewportEnd = viewportStart + Math.max(0, visibleLength);
        int start = Math.min(viewportEnd, Math.max(viewportStart,
            Math.min(cursor, selectionEnd)));
        int end = Math.min(viewportEnd, Math.max(viewportStart,
            Math.max(cursor, selectionEnd)));
        // A collapsed range comes back with start == end, so callers test start < end.
        return end > start
            ? new SelectionRange(start, end)
            : new SelectionRange(start, start);
    }

    protected class_5250 method_25360() {
        // A password field narrates its mask instead of its value.
        return class_2561.method_43469("gui.narrate.editBox",
            method_25369(), narratedValue(method_1882(), password));
    }

    /**
     * The mask of a password value: one bullet per code point. Shared by the
     * painted text and the narration.
     */
    public static String passwordMask(String visibleText) {
        // Counts code points, so a character made of a surrogate pair yields one bullet, not two.
        String safe = Objects.requireNonNullElse(visibleText, "");
        return "•".repeat(safe.codePointCount(0, safe.length()));
    }

    /**
     * What the narration reports: the raw value for a plain field, its mask
     * for a password.
     */
    static String narratedValue(String value, boolean password) {
        // A null value narrates as empty.
        String safe = Objects.requireNonNullElse(value, "");
        return password ? passwordMask(safe) : safe;
    }

    /**
     * Decides how a read-only field treats a key: select-all, copy and
     * navigation keys are delegated to the stock handler; paste, cut,
     * backspace, delete and enter are consumed; everything else is ignored.
     */
    static ReadOnlyKeyAction readOnlyKeyAction(int keyCode, boolean selectAll, boolean copy,
                                               boolean paste, boolean cut) {
        // Delegation is tested first, so a key that meets a delegate condition is never consumed.
        if (selectAll || copy || isNavigationKey(keyCode)) {
            return ReadOnlyKeyAction.DELEGATE;
        }
        if (paste || cut || isMutationKey(keyCode)) {
            return ReadOnlyKeyAction.CONSUME;
        }
        return ReadOnlyKeyAction.IGNORE;
    }

    // Right, left, down, up, page up, page down, home and end.
    private static boolean isNavigationKey(int keyCode) {
        return keyCode >= 262 && keyCode <= 269;
    }

    // Backspace, delete, enter and keypad enter.
    private static boolean isMutationKey(int keyCode) {
        return keyCode == 259 || keyCode == 261 || keyCode == 257 || keyCode == 335;
    }

    /**
     * Text renderer that draws and measures each glyph of the readable
     * renderer at its own font size, with letter spacing between glyphs and a
     * configurable line height.
     */
    static final class NativeTypographyTextRenderer extends class_327 {
        /**
         * scale is fontSize / DEFAULT_FONT_SIZE, so the default size draws glyphs at scale 1.
         */
        private static final double DEFAULT_FONT_SIZE = 9.0;
        private static final double MAX_FONT_SIZE = 256.0;
        /**
         * Letter spacing may range from minus the font size to four times the font size.
         */
        private static final double MAX_TRACKING_FACTOR = 4.0;
        private final RenrenixReadableTextRenderer source;
        private final TextRendererAccessor sourceAccessor;
        /**
         * Copied from the source through the accessor and passed to every glyph lookup.
         */
        private final boolean validateAdvance;
        private final class_5225 typographyHandler;
        /**
         * These helpers are reused across calls to avoid allocation. Each carries per-call state,
         * so nested measuring or drawing through the same instance would overwrite it.
         */
        private final MeasurementVisitor measurementVisitor = new MeasurementVisitor();
        private final GlyphDrawVisitor glyphDrawVisitor = new GlyphDrawVisitor();
        private final PlainStringOrderedText plainString = new PlainStringOrderedText();
        private double fontSize = DEFAULT_FONT_SIZE;
        /**
         * Glyph scale factor, kept equal to fontSize / DEFAULT_FONT_SIZE by setTypography.
         */
        private double scale = 1.0;
        private double letterSpacing;
        private double lineHeight = DEFAULT_FONT_SIZE;
        /**
         * Set by the field. When true, draws on the field_33993 layer go through
         * UiTextSampling.smoothBuffers.
         */
        boolean smoothTextSampling;

        NativeTypographyTextRenderer(RenrenixReadableTextRenderer source) {
            // The superclass is built on the source's font storage lookup and advance-validation
            // flag, read through TextRendererAccessor, so glyphs resolve as they do in the source.
            super(fontStorageAccessor(source), validateAdvance(source));
            this.source = Objects.requireNonNull(source, "source");
            this.sourceAccessor = accessor(source);
            this.validateAdvance = sourceAccessor.renrenix$getValidateAdvance();
            // The handler measures with the scaled per-glyph advance. Its method_27485 override
            // sends wrapping to wrapPlainText, so line breaks account for letter spacing.
            this.typographyHandler = new class_5225(this::untrackedAdvance) {
                public void method_27485(String text, int maximumWidth, class_2583 style,
                                         boolean retainTrailingWordSplit,
                                         class_5225.class_5229 consumer) {
                    NativeTypographyTextRenderer.this.wrapPlainText(
                        Objects.requireNonNullElse(text, ""), maximumWidth,
                        Objects.requireNonNullElse(style, class_2583.field_24360),
                        retainTrailingWordSplit, consumer);
                }
            };
        }

        boolean setTypography(double requestedFontSize, double requestedLetterSpacing,
                              double requestedLineHeight) {
            // Non-finite inputs take the fallback, then every value is clamped. Size 18 gives
            // scale 2 and allows spacing in [-18, 72]; a NaN line height then becomes 18 × 1.25 =
            // 22.5. A NaN size becomes 9.
            double nextFontSize = finiteClamp(requestedFontSize, 1.0, MAX_FONT_SIZE,
                DEFAULT_FONT_SIZE);
            double nextSpacing = finiteClamp(requestedLetterSpacing, -nextFontSize,
                nextFontSize * MAX_TRACKING_FACTOR, 0.0);
            double nextLineHeight = finiteClamp(requestedLineHeight, 1.0, 1024.0,
                nextFontSize * 1.25);
            // Returns false when all three values match the current ones within 1e-6, letting
            // callers skip a rescroll.
            if (nearlyEqual(fontSize, nextFontSize) && nearlyEqual(letterSpacing, nextSpacing)
                && nearlyEqual(lineHeight, nextLineHeight)) {
                return false;
            }
            fontSize = nextFontSize;
            scale = nextFontSize / DEFAULT_FONT_SIZE;
            letterSpacing = nextSpacing;
            lineHeight = nextLineHeight;
            return true;
        }

        /**
         * Both pixel sizes round to the nearest integer and never go below 1.
         */
        int fontSizePixels() {
            return Math.max(1, (int) Math.round(fontSize));
        }

        int lineHeightPixels() {
            return Math.max(1, (int) Math.round(lineHeight));
        }

        double lineHeight() {
            return lineHeight;
        }

        int interRunSpacing(boolean hasPrefix, boolean hasNext) {
            return hasPrefix && hasNext ? (int) Math.round(letterSpacing) : 0;
        }

        @Override
        public class_5225 method_27527() {
            return typographyHandler;
        }

        /**
         * Plain strings are measured glyph by glyph with the default style and letter spacing
         * between glyphs, then rounded up.
         */
        @Override
        public int method_1727(String text) {
            String safe = Objects.requireNonNullElse(text, "");
            return ceilWidth(measurePlain(safe, class_2583.field_24360));
        }

        /**
         * A masked width is the bullet advance times the code point count, plus the spacing
         * between them.
         */
        int getWidth(String text, boolean masked) {
            String safe = Objects.requireNonNullElse(text, "");
            return ceilWidth(masked
                ? measureMapped(safe, class_2583.field_24360, '•')
                : measurePlain(safe, class_2583.field_24360));
        }

        /**
         * Indices are clamped so begin ≤ end ≤ length; an inverted range measures as zero width.
         */
        int getWidth(String text, int beginIndex, int endIndex) {
            String safe = Objects.requireNonNullElse(text, "");
            int begin = class_3532.method_15340(beginIndex, 0, safe.length());
            int end = class_3532.method_15340(endIndex, begin, safe.length());
            return ceilWidth(measurePlain(safe, begin, end, class_2583.field_24360));
        }

        /**
         * Reuses the shared plainString wrapper; with masked set, each code point is handed to the
         * draw as a bullet.
         */
        int drawPlain(class_332 context, String text, boolean masked, int x, int y, int color) {
            String safe = Objects.requireNonNullElse(text, "");
            plainString.prepare(safe, 0, safe.length(), class_2583.field_24360, masked);
            return context.method_35720(this, plainString, x, y, color);
        }

        /**
         * Draws only the clamped [begin, end) slice, never masked.
         */
        int drawPlainRange(class_332 context, String text, int beginIndex, int endIndex,
                           int x, int y, int color) {
            String safe = Objects.requireNonNullElse(text, "");
            int begin = class_3532.method_15340(beginIndex, 0, safe.length());
            int end = class_3532.method_15340(endIndex, begin, safe.length());
            plainString.prepare(safe, begin, end, class_2583.field_24360, false);
            return context.method_35720(this, plainString, x, y, color);
        }

        @Override
        public int method_27525(class_5348 text) {
            if (text == null) {
                return 0;
            }
            // Takes the source's unscaled width, scales it, then adds letter spacing once per gap
            // between code points. For example, natural 15 at scale 2 with five code points and
            // spacing 2 gives 30 + 8 = 38.
            double natural = source.method_27527().method_27488(text) * scale;
            return ceilWidth(trackedWidth(natural,
                text.getString().codePointCount(0, text.getString().length()),
                letterSpacing));
        }

        @Override
        public int method_30880(class_5481 text) {
            if (text == null) {
                return 0;
            }
            // The visitor is reset first because it is shared across calls.
            measurementVisitor.reset();
            text.accept(measurementVisitor);
            return ceilWidth(measurementVisitor.width);
        }

        @Override
        public String method_27523(String text, int width) {
            return method_27524(text, width, false);
        }

        /**
         * Returns the longest prefix, or suffix when backwards, whose tracked width fits; an empty
         * input or a non-positive width gives an empty string.
         */
        public String method_27524(String text, int width, boolean backwards) {
            String safe = Objects.requireNonNullElse(text, "");
            if (safe.isEmpty() || width <= 0) {
                return "";
            }
            return backwards ? trimBackwards(safe, width) : trimForwards(safe, width);
        }

        /**
         * Plain strings are wrapped in the shared plainString and drawn glyph by glyph through
         * method_22942.
         */
        @Override
        public int method_27521(String text, float x, float y, int color, boolean shadow,
                                Matrix4f matrix, class_4597 vertexConsumers,
                                class_327.class_6415 layerType, int backgroundColor, int light) {
            String safe = Objects.requireNonNullElse(text, "");
            plainString.prepare(safe, 0, safe.length(), class_2583.field_24360, false);
            return method_22942(plainString, x, y, color, shadow, matrix, vertexConsumers,
                layerType, backgroundColor, light);
        }

        @Override
        public int method_27522(String text, float x, float y, int color, boolean shadow,
                                Matrix4f matrix, class_4597 vertexConsumers,
                                class_327.class_6415 layerType, int backgroundColor, int light,
                                boolean mirror) {
            String safe = Objects.requireNonNullElse(text, "");
            // When mirror is set, the text is first transformed by the source's method_1721.
            return method_27521(mirror ? source.method_1721(safe) : safe, x, y, color, shadow,
                matrix, vertexConsumers, layerType, backgroundColor, light);
        }

        @Override
        public int method_30882(class_2561 text, float x, float y, int color, boolean shadow,
                                Matrix4f matrix, class_4597 vertexConsumers,
                                class_327.class_6415 layerType, int backgroundColor, int light) {
            // A null component draws the empty ordered text class_5481.field_26385.
            return method_22942(text == null ? class_5481.field_26385 : text.method_30937(),
                x, y, color, shadow, matrix, vertexConsumers, layerType, backgroundColor, light);
        }

        @Override
        public int method_22942(class_5481 text, float x, float y, int color, boolean shadow,
                                Matrix4f matrix, class_4597 vertexConsumers,
                                class_327.class_6415 layerType, int backgroundColor, int light) {
            // A null text draws nothing and returns x rounded.
            if (text == null) {
                return Math.round(x);
            }
            glyphDrawVisitor.prepare(x, y, color, shadow, matrix, vertexConsumers, layerType,
                backgroundColor, light);
            try {
                text.accept(glyphDrawVisitor);
                // Returns the x after the last glyph, rounded up.
                return (int) Math.ceil(glyphDrawVisitor.cursor);
            } finally {
                // The matrix, buffers and layer are dropped after each draw, so the visitor keeps
                // no references to per-frame objects.
                glyphDrawVisitor.clear();
            }
        }

        /**
         * Same fitting loop as trimRenderedToWidth but never masked: glyphs are taken while the
         * tracked width stays within the limit plus 1e-6.
         */
        private String trimForwards(String value, int maximumWidth) {
            double width = 0.0;
            int cursor = 0;
            int glyphs = 0;
            while (cursor < value.length()) {
                int codePoint = value.codePointAt(cursor);
                double next = width + (glyphs == 0 ? 0.0 : letterSpacing)
                    + untrackedAdvance(codePoint, class_2583.field_24360);
                if (next > maximumWidth + 1.0E-6) {
                    break;
                }
                width = next;
                cursor += Character.charCount(codePoint);
                glyphs++;
            }
            return value.substring(0, cursor);
        }

        /**
         * Mirror of trimForwards that walks from the end with codePointBefore and returns the
         * fitting suffix.
         */
        private String trimBackwards(String value, int maximumWidth) {
            double width = 0.0;
            int cursor = value.length();
            int glyphs = 0;
            while (cursor > 0) {
                int codePoint = value.codePointBefore(cursor);
                double next = width + (glyphs == 0 ? 0.0 : letterSpacing)
                    + untrackedAdvance(codePoint, class_2583.field_24360);
                if (next > maximumWidth + 1.0E-6) {
                    break;
                }
                width = next;
                cursor -= Character.charCount(codePoint);
                glyphs++;
            }
            return value.substring(cursor);
        }

        private double measurePlain(String value, class_2583 style) {
            return measurePlain(value, 0, value.length(), style);
        }

        /**
         * Spacing is added before every glyph except the first, so n glyphs get n - 1 gaps.
         */
        private double measurePlain(String value, int beginIndex, int endIndex, class_2583 style) {
            double width = 0.0;
            int glyphs = 0;
            int codePoint;
            for (int cursor = beginIndex; cursor < endIndex; cursor += Character.charCount(codePoint)) {
                codePoint = value.codePointAt(cursor);
                if (glyphs++ > 0) {
                    width += letterSpacing;
                }
                width += untrackedAdvance(codePoint, style);
            }
            return width;
        }

        // Width of the value when every code point is painted as paintedCodePoint.
        private double measureMapped(String value, class_2583 style, int paintedCodePoint) {
            // Counts the code points once and multiplies, instead of looking up the same glyph for
            // every character. For example, advance 5, four glyphs and spacing 1 give 20 + 3 = 23.
            int glyphCount = value.codePointCount(0, value.length());
            if (glyphCount == 0) {
                return 0.0;
            }
            double advance = untrackedAdvance(paintedCodePoint, style);
            return advance * glyphCount + letterSpacing * (glyphCount - 1);
        }

        // Scaled advance of one glyph, without letter spacing.
        private float untrackedAdvance(int codePoint, class_2583 style) {
            // A null style falls back to the default style.
            class_2583 safeStyle = style == null ? class_2583.field_24360 : style;
            // Looks up the font storage for the style's font id, then the glyph for the code
            // point, and scales its style-dependent advance by the font scale.
            class_377 storage = sourceAccessor.renrenix$getFontStorage(safeStyle.method_27708());
            class_379 glyph = storage.method_2011(codePoint, validateAdvance);
            return (float) (glyph.method_16798(safeStyle.method_10984()) * scale);
        }

        /**
         * Wraps at the last whitespace before the limit, honours line feeds and
         * splits words that do not fit on a line by code point.
         */
        private void wrapPlainText(String value, int maximumWidth, class_2583 style,
                                   boolean retainTrailingWordSplit,
                                   class_5225.class_5229 consumer) {
            Objects.requireNonNull(consumer, "consumer");
            // A non-positive limit is treated as 1, so each glyph ends up on its own line.
            int limit = Math.max(1, maximumWidth);
            int lineStart = 0;
            int cursor = 0;
            int lastSpace = -1;
            int afterLastSpace = -1;
            double width = 0.0;
            int glyphs = 0;
            while (cursor < value.length()) {
                int codePoint = value.codePointAt(cursor);
                int nextCursor = cursor + Character.charCount(codePoint);
                // A line feed ends the line before it and belongs to neither line; all counters
                // restart.
                if (codePoint == '\n') {
                    consumer.accept(style, lineStart, cursor);
                    lineStart = nextCursor;
                    cursor = nextCursor;
                    lastSpace = -1;
                    afterLastSpace = -1;
                    width = 0.0;
                    glyphs = 0;
                    continue;
                }
                double nextWidth = width + (glyphs == 0 ? 0.0 : letterSpacing)
                    + untrackedAdvance(codePoint, style);
                // Overflow on a glyph that is not the first of its line breaks the line. At a
                // whitespace glyph the break falls there and the space is dropped; otherwise it
                // falls at the last space seen on this line, and failing that just before the
                // glyph.
                if (nextWidth > limit && cursor > lineStart) {
                    boolean breakingSpace = Character.isWhitespace(codePoint);
                    int lineEnd = breakingSpace ? cursor
                        : lastSpace >= lineStart ? lastSpace : cursor;
                    int nextStart = breakingSpace ? nextCursor
                        : lastSpace >= lineStart ? afterLastSpace : cursor;
                    // retainTrailingWordSplit makes the emitted line run on to the next line's
                    // start, including the space. With 6-px glyphs, a 20-px limit and "ab cd", "c"
                    // would reach 24, so [0, 2) is emitted, or [0, 3) with the flag. The next line
                    // starts at 3.
                    consumer.accept(style, lineStart, retainTrailingWordSplit ? nextStart : lineEnd);
                    lineStart = nextStart;
                    // The cursor rewinds to the new line start, so the glyphs after the last space
                    // are measured again on the new line.
                    cursor = nextStart;
                    lastSpace = -1;
                    afterLastSpace = -1;
                    width = 0.0;
                    glyphs = 0;
                    continue;
                }
                width = nextWidth;
                glyphs++;
                if (Character.isWhitespace(codePoint)) {
                    lastSpace = cursor;
                    afterLastSpace = nextCursor;
                }
                cursor = nextCursor;
                // Width over the limit can only remain here for the first glyph of a line, because
                // any later glyph that overflows is broken off above.
                if (nextWidth > limit) {
                    // A single glyph wider than the line gets a line of its own.
                    consumer.accept(style, lineStart, cursor);
                    lineStart = cursor;
                    lastSpace = -1;
                    afterLastSpace = -1;
                    width = 0.0;
                    glyphs = 0;
                }
            }
            // Emits the remainder after the last break; an empty value, or one ending in a line
            // feed, emits nothing more.
            if (lineStart < value.length()) {
                consumer.accept(style, lineStart, value.length());
            }
        }

        /**
         * Adds spacing for glyphCount - 1 gaps; zero or negative counts give zero width.
         */
        static double trackedWidth(double naturalWidth, int glyphCount, double letterSpacing) {
            if (glyphCount <= 0) {
                return 0.0;
            }
            return naturalWidth + Math.max(0, glyphCount - 1) * letterSpacing;
        }

        private static int ceilWidth(double value) {
            // Rounds up after subtracting 1e-6, so floating noise such as 10.0000001 stays 10
            // instead of becoming 11; negative results become 0.
            return Math.max(0, (int) Math.ceil(value - 1.0E-6));
        }

        private static boolean nearlyEqual(double left, double right) {
            return Math.abs(left - right) < 1.0E-6;
        }

        private static double finiteClamp(double value, double minimum, double maximum,
                                          double fallback) {
            // Non-finite values take the fallback, which is then clamped too.
            double safe = Double.isFinite(value) ? value : fallback;
            return Math.max(minimum, Math.min(maximum, safe));
        }

        /**
         * Static so it can be called in the super(...) argument list, before any instance field
         * exists.
         */
        private static Function<class_2960, class_377> fontStorageAccessor(
                RenrenixReadableTextRenderer source) {
            TextRendererAccessor bridge = accessor(source);
            return bridge::renrenix$getFontStorage;
        }

        private static boolean validateAdvance(RenrenixReadableTextRenderer source) {
            return accessor(source).renrenix$getValidateAdvance();
        }

        /**
         * The cast throws ClassCastException unless the renderer's class implements
         * TextRendererAccessor.
         */
        private static TextRendererAccessor accessor(class_327 renderer) {
            return (TextRendererAccessor) renderer;
        }

        /**
         * Accumulates the tracked width of ordered text with the same gap rule as measurePlain,
         * using each glyph's own style.
         */
        private final class MeasurementVisitor implements class_5224 {
            private double width;
            private int glyphs;

            private void reset() {
                width = 0.0;
                glyphs = 0;
            }

            @Override
            public boolean accept(int index, class_2583 style, int codePoint) {
                if (glyphs++ > 0) {
                    width += letterSpacing;
                }
                width += untrackedAdvance(codePoint, style);
                // Returning true asks the ordered text to keep visiting.
                return true;
            }
        }

        /**
         * Draws every glyph through the readable renderer with its own scaled
         * matrix, advancing by the scaled advance plus letter spacing.
         */
        private final class GlyphDrawVisitor implements class_5224 {
            /**
             * Reused for every glyph: set from the caller's matrix, then translated and scaled.
             */
            private final Matrix4f glyphMatrix = new Matrix4f();
            private final SingleGlyphOrderedText singleGlyph = new SingleGlyphOrderedText();
            private float y;
            private int color;
            private boolean shadow;
            private Matrix4f matrix;
            private class_4597 vertexConsumers;
            private class_327.class_6415 layerType;
            private int backgroundColor;
            private int light;
            /**
             * Pen x in caller units. It advances by the scaled advance plus spacing, so after a
             * draw it holds the end x.
             */
            private float cursor;
            private int glyphs;

            private void prepare(float x, float y, int color, boolean shadow, Matrix4f matrix,
                                 class_4597 vertexConsumers, class_327.class_6415 layerType,
                                 int backgroundColor, int light) {
                this.cursor = x;
                this.y = y;
                this.color = color;
                this.shadow = shadow;
                this.matrix = matrix;
                // Smooth buffers are substituted only for that layer and only when
                // smoothTextSampling is set; other layers keep the caller's buffers.
                this.vertexConsumers = smoothTextSampling
                    && layerType == class_327.class_6415.field_33993
                    ? UiTextSampling.smoothBuffers(vertexConsumers)
                    : vertexConsumers;
                this.layerType = layerType;
                this.backgroundColor = backgroundColor;
                this.light = light;
                this.glyphs = 0;
            }

            private void clear() {
                matrix = null;
                vertexConsumers = null;
                layerType = null;
            }

            @Override
            public boolean accept(int index, class_2583 style, int codePoint) {
                if (glyphs++ > 0) {
                    cursor += (float) letterSpacing;
                }
                // The source draws each glyph at origin (0, 0) under a matrix translated to the
                // pen and scaled by the font scale. The source's glyph metrics grow with the font
                // size, while positions stay in caller units.
                glyphMatrix.set(matrix).translate(cursor, y, 0.0F)
                    .scale((float) scale, (float) scale, 1.0F);
                singleGlyph.prepare(codePoint, style == null ? class_2583.field_24360 : style);
                // The source receives one code point at a time through singleGlyph, so positioning
                // between glyphs is decided here, not by the source.
                source.method_22942(singleGlyph, 0.0F, 0.0F, color, shadow, glyphMatrix,
                    vertexConsumers, layerType, backgroundColor, light);
                // The advance uses the same untrackedAdvance as measurement, keeping drawn and
                // measured widths equal.
                cursor += untrackedAdvance(codePoint, style);
                return true;
            }
        }

        /**
         * A reusable one-glyph text that reports index 0; prepare must run before each draw.
         */
        private static final class SingleGlyphOrderedText implements class_5481 {
            private int codePoint;
            private class_2583 style = class_2583.field_24360;

            private void prepare(int codePoint, class_2583 style) {
                this.codePoint = codePoint;
                this.style = style;
            }

            @Override
            public boolean accept(class_5224 visitor) {
                return visitor.accept(0, style, codePoint);
            }
        }

        /**
         * Reusable ordered text over a range of a string, optionally painting
         * every code point as a bullet.
         */
        private static final class PlainStringOrderedText implements class_5481 {
            /**
             * Indices are String char offsets; the visitor instead sees a visual index counting
             * code points from 0.
             */
            private String value = "";
            private int beginIndex;
            private int endIndex;
            private class_2583 style = class_2583.field_24360;
            private boolean masked;

            private void prepare(String value, int beginIndex, int endIndex, class_2583 style,
                                 boolean masked) {
                this.value = value;
                this.beginIndex = beginIndex;
                this.endIndex = endIndex;
                this.style = style;
                this.masked = masked;
            }

            @Override
            public boolean accept(class_5224 visitor) {
                int visualIndex = 0;
                int codePoint;
                for (int cursor = beginIndex; cursor < endIndex; cursor += Character.charCount(codePoint)) {
                    codePoint = value.codePointAt(cursor);
                    // Stops when the visitor returns false and reports that to the caller.
                    if (!visitor.accept(visualIndex++, style, masked ? '•' : codePoint)) {
                        return false;
                    }
                }
                return true;
            }
        }
    }

    /**
     * How a read-only field treats a key: DELEGATE to the stock handler,
     * CONSUME without changing the value, or IGNORE so the screen gets it.
     */
    enum ReadOnlyKeyAction { DELEGATE, CONSUME, IGNORE }

    /**
     * Half-open char range [start, end); start == end means no selected text is visible.
     */
    record SelectionRange(int start, int end) {}

    public record EditingState(String text, int cursor, int anchor,
                               int viewportStart) {
        /**
         * Null text becomes empty and negative indices become 0. Upper bounds are left to
         * restoreEditingState, which knows the restored length.
         */
        public EditingState {
            text = Objects.requireNonNullElse(text, "");
            cursor = Math.max(0, cursor);
            anchor = Math.max(0, anchor);
            viewportStart = Math.max(0, viewportStart);
        }
    }
}
