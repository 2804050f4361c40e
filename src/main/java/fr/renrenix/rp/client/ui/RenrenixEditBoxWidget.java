/*
 * A multi-line text editor widget built on class_7529 that runs in one of two modes fixed at
 * construction. Legacy mode hands nearly every override to the superclass. Web-fidelity mode draws
 * lines, selection and caret itself through a typography renderer that wraps a shared readable
 * renderer. In web-fidelity mode, font and typography setters save text, cursor, anchor and scroll
 * into an EditingState and restore it, so the model lays the text out again under the new metrics.
 * Input overrides call the superclass first, then fix the pointer position, restart the caret
 * blink and scroll the caret into view; rendering reads per-line ranges that are cached and
 * invalidated on every text change.
 */
package fr.renrenix.rp.client.ui;

import fr.renrenix.rp.client.font.RenrenixReadableTextRenderer;
import fr.renrenix.rp.client.font.RenrenixTextRenderer;
import fr.renrenix.rp.client.ui.engine.render.UiRenderMetrics;
import fr.renrenix.rp.mixin.EditBoxWidgetAccessor;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_7529;
import net.minecraft.class_7530;
import net.minecraft.class_7533;

/**
 * Both public constructors build legacy widgets; createWebFidelity is the only way to obtain
 * web-fidelity mode.
 */
public final class RenrenixEditBoxWidget extends class_7529 {
    /**
     * Chosen once at construction. It gates most overrides and setters, so setters such as
     * setTextColors or setReadOnly silently do nothing on legacy widgets.
     */
    private final boolean webFidelityMode;
    private final class_327 textRenderer;
    private final RenrenixReadableTextRenderer readableTextRenderer;
    /**
     * Null in legacy mode, because Renderers.createLegacy passes null; paths that may run in
     * either mode check for null before using it.
     */
    private final RenrenixTextFieldWidget.NativeTypographyTextRenderer typographyTextRenderer;
    private final class_2561 placeholder;
    /**
     * Zero until setResponsiveViewport is called; while zero, transformedX and transformedY return
     * coordinates unchanged.
     */
    private int viewportWidth;
    private int viewportHeight;
    /**
     * Kept within [0.01, 1] by setResponsiveViewport; any value of at least 0.999 turns the
     * coordinate transform off.
     */
    private float responsiveScale = 1.0F;
    private boolean drawsBackground = true;
    private boolean showCounter = true;
    private boolean readOnly;
    private int textColor = -724760;
    private int mutedTextColor = -4216446;
    private int placeholderColor = -6384984;
    private int caretColor = -724760;
    private int selectionBackgroundColor = -869180790;
    private int selectionTextColor = -1;
    /**
     * Reference time passed to caretVisible together with the current time; resetCaretBlink moves
     * it forward after handled input or on gaining focus.
     */
    private long caretEpochNanos = System.nanoTime();
    /**
     * In web-fidelity mode the listener given to method_44401 is stored here and called through a
     * wrapper, so the wrapper can suppress notifications during an internal reflow.
     */
    private Consumer<String> externalChangeListener = ignored -> {
    };
    /**
     * True only while restoreEditingState replaces the model text, so the wrapped listener skips
     * the external callback for that change.
     */
    private boolean internalTypographyReflow;
    /**
     * Compared by reference in lineRanges: a new String instance from the model forces a rebuild
     * even when its content is equal.
     */
    private String cachedLineText;
    /**
     * Starts at -1, which no real line count matches, so the first lineRanges call builds the
     * cache.
     */
    private int cachedLineCount = -1;
    private TextRange[] cachedLineRanges = new TextRange[0];
    private boolean lineCacheDirty = true;

    public RenrenixEditBoxWidget(class_327 textRenderer, int x, int y, int width, int height, class_2561 placeholder, class_2561 message) {
        this(Renderers.createLegacy(textRenderer), x, y, width, height, placeholder, message, false);
    }

    public RenrenixEditBoxWidget(class_327 textRenderer, int x, int y, int width, int height,
            class_2561 placeholder, class_2561 message, int editableTextColor, int mutedTextColor) {
        // The private constructor takes no colours, so they are stored here after delegation; the
        // readable renderer also receives them directly.
        this(Renderers.createLegacy(textRenderer, editableTextColor, mutedTextColor), x, y, width, height, placeholder, message, false);
        this.textColor = editableTextColor;
        this.mutedTextColor = mutedTextColor;
    }

    public static RenrenixEditBoxWidget createWebFidelity(class_327 textRenderer, int x, int y, int width, int height,
            class_2561 placeholder, class_2561 message, int editableTextColor, int mutedTextColor) {
        // The typography renderer is built around the same readable renderer. That is why the draw
        // helpers change the palette on readableTextRenderer before drawing through
        // typographyTextRenderer.
        RenrenixEditBoxWidget widget = new RenrenixEditBoxWidget(Renderers.createWebFidelity(textRenderer, editableTextColor, mutedTextColor), x, y, width, height, placeholder, message, true);
        widget.textColor = editableTextColor;
        widget.mutedTextColor = mutedTextColor;
        return widget;
    }

    private RenrenixEditBoxWidget(Renderers renderers, int x, int y, int width, int height, class_2561 placeholder,
            class_2561 message, boolean webFidelityMode) {
        // The renderer passed to the superclass is the same one stored in textRenderer, so
        // superclass measuring and the legacy placeholder drawing use one renderer.
        super(webFidelityMode ? renderers.typography() : renderers.readable(), x, y, width, height, class_2561.method_43473(), message);
        this.webFidelityMode = webFidelityMode;
        this.textRenderer = webFidelityMode ? renderers.typography() : renderers.readable();
        this.readableTextRenderer = renderers.readable();
        this.typographyTextRenderer = renderers.typography();
        // A null placeholder is replaced here, so later getString calls need no null check.
        this.placeholder = placeholder == null ? class_2561.method_43473() : placeholder;
    }

    public void setDrawsBackground(boolean drawsBackground) {
        this.drawsBackground = drawsBackground;
    }

    public void setPlaceholderColor(int placeholderColor) {
        this.placeholderColor = placeholderColor;
    }

    /**
     * Updates the fields and the readable palette. The draw helpers restore this palette after
     * each temporary swap, so it stays the resting state.
     */
    public void setTextColors(int editableTextColor, int mutedTextColor) {
        if (!webFidelityMode) return;
        this.textColor = editableTextColor;
        this.mutedTextColor = mutedTextColor;
        this.readableTextRenderer.setPalette(editableTextColor, mutedTextColor);
    }

    public void setEditingColors(int caretColor, int selectionBackgroundColor, int selectionTextColor) {
        if (!webFidelityMode) return;
        this.caretColor = caretColor;
        this.selectionBackgroundColor = selectionBackgroundColor;
        this.selectionTextColor = selectionTextColor;
    }

    public void setFontProvider(class_2960 provider) {
        if (!webFidelityMode) return;
        // Reflows only when the readable renderer reports a change, which avoids replacing the
        // model text for nothing.
        if (!this.readableTextRenderer.setFontProvider(provider)) return;
        this.reflowEditor();
    }

    public void setTypography(double fontSize, double letterSpacing, double lineHeight) {
        if (!webFidelityMode) return;
        if (!this.typographyTextRenderer.setTypography(fontSize, letterSpacing, lineHeight)) return;
        this.reflowEditor();
    }

    public void setSmoothTextSampling(boolean smooth) {
        // Legacy widgets have no typography renderer.
        if (this.typographyTextRenderer == null) return;
        this.typographyTextRenderer.smoothTextSampling = webFidelityMode && smooth;
    }

    /**
     * Round-trips through capture and restore: the same text is set back on the model under the
     * new renderer metrics, then cursor, selection anchor and scroll are reapplied.
     */
    private void reflowEditor() {
        EditingState state = this.captureEditingState();
        if (state == null) return;
        this.restoreEditingState(state);
    }

    /**
     * When the model is unreachable, falls back to the superclass text with cursor and anchor both
     * at the end. Otherwise the anchor is the selection end opposite the cursor. For selection [3,
     * 8], cursor 3 gives anchor 8 and cursor 8 gives anchor 3; with no selection, begin and end
     * equal the cursor, so the anchor does too.
     */
    public EditingState captureEditingState() {
        class_7530 editor = this.editorModel();
        if (editor == null) {
            String value = this.method_44405();
            return new EditingState(value, value.length(), value.length(), this.method_44387());
        }
        long selection = EditBoxModelView.selectionBounds(editor);
        int cursor = editor.method_44424();
        int selectionBegin = rangeBegin(selection);
        int selectionEnd = rangeEnd(selection);
        int anchor = cursor == selectionBegin ? selectionEnd : selectionBegin;
        return new EditingState(editor.method_44421(), cursor, anchor, this.method_44387());
    }

    /**
     * Without a model only the text is restored. With one, the listener flag marks the text
     * replacement as internal so external listeners don't see a reflow as an edit, and the finally
     * block clears the flag even if the set throws.
     */
    public void restoreEditingState(EditingState state) {
        if (state == null) return;
        class_7530 editor = this.editorModel();
        if (editor == null) {
            this.method_44400(state.text());
            return;
        }
        // Invalidated both before and after the set, so no stale ranges can be read at any point
        // around the replacement.
        this.invalidateLineCache();
        this.internalTypographyReflow = true;
        try {
            editor.method_44414(state.text());
        } finally {
            this.internalTypographyReflow = false;
            this.invalidateLineCache();
        }
        // method_44417 sets the mode flag that correctPointerCursor feeds with
        // selectingDuringMove. Moving to the anchor with it off and then to the cursor with it on
        // spans the range between them; switching it off again stops later moves from extending.
        editor.method_44417(false);
        editor.method_44412(class_7533.field_39535, state.anchor());
        editor.method_44417(true);
        editor.method_44412(class_7533.field_39535, state.cursor());
        editor.method_44417(false);
        // Scroll is reapplied after the text. ensureCaretVisible can then change it if the caret
        // would sit outside the viewport.
        this.method_44382(state.scrollY());
        if (this.typographyTextRenderer != null) {
            this.ensureCaretVisible();
        }
    }

    @Override
    public void method_44401(Consumer<String> changeListener) {
        if (!webFidelityMode) {
            super.method_44401(changeListener);
            return;
        }
        this.externalChangeListener = Objects.requireNonNullElse(changeListener, ignored -> {});
        super.method_44401(value -> {
            this.invalidateLineCache();
            if (!this.internalTypographyReflow) this.externalChangeListener.accept(value);
        });
    }

    @Override
    public void method_44400(String text) {
        if (!webFidelityMode) {
            super.method_44400(text);
            return;
        }
        // The cache is invalidated before the superclass sets the text, and the caret is then
        // scrolled into view.
        this.invalidateLineCache();
        super.method_44400(text);
        if (this.typographyTextRenderer != null) {
            this.ensureCaretVisible();
        }
    }

    public void setReadOnly(boolean readOnly) {
        if (!webFidelityMode) return;
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public void setShowCounter(boolean showCounter) {
        this.showCounter = showCounter;
    }

    public void setResponsiveViewport(int width, int height, float scale) {
        this.viewportWidth = Math.max(1, width);
        this.viewportHeight = Math.max(1, height);
        // Clamps the size to at least 1 and the scale to [0.01, 1]: for example, a scale of 1.5
        // becomes 1.0, which disables the transform, and 0 becomes 0.01.
        this.responsiveScale = Math.max(0.01F, Math.min(1.0F, scale));
    }

    /**
     * Reports whether a scroll in this direction would move. A positive amount needs current > 0,
     * and a negative amount needs current below the maximum: with maximum 40 and current 0, +1
     * gives false and -1 gives true. Zero amount or no scroll range gives false; in web-fidelity
     * mode, so does field_22763 or field_22764 being false.
     */
    public boolean canScroll(double verticalAmount) {
        if (this.webFidelityMode && (!this.field_22763 || !this.field_22764)) return false;
        int maximum = this.method_44390();
        if (maximum <= 0 || verticalAmount == 0.0D) return false;
        double current = this.method_44387();
        return verticalAmount > 0.0D ? current > 0.0D : current < maximum;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!webFidelityMode) return super.method_25404(keyCode, scanCode, modifiers);
        // Key input needs both widget flags and focus. When read-only, readOnlyKeyAction
        // classifies the key from the four class_437 checks: DELEGATE lets the superclass act,
        // CONSUME swallows it, and IGNORE reports it unhandled.
        if (!this.field_22763 || !this.field_22764 || !this.method_25370()) return false;
        final boolean handled;
        if (!this.readOnly) {
            handled = super.method_25404(keyCode, scanCode, modifiers);
        } else {
            RenrenixTextFieldWidget.ReadOnlyKeyAction action = RenrenixTextFieldWidget.readOnlyKeyAction(keyCode,
                    class_437.method_25439(keyCode), class_437.method_25438(keyCode),
                    class_437.method_25437(keyCode), class_437.method_25436(keyCode));
            handled = switch (action) {
                case DELEGATE -> super.method_25404(keyCode, scanCode, modifiers);
                case CONSUME -> true;
                case IGNORE -> false;
            };
        }
        // Only handled keys restart the blink and scroll the caret into view, so unhandled keys
        // leave the view alone.
        if (handled) {
            this.resetCaretBlink();
        }
        if (handled) {
            this.ensureCaretVisible();
        }
        return handled;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!webFidelityMode) return super.method_25400(chr, modifiers);
        if (!this.field_22763 || !this.field_22764 || !this.method_25370()) return false;
        // When read-only, the superclass is not called, so the character is never inserted but
        // still counts as handled and resets the blink.
        boolean handled = this.readOnly || super.method_25400(chr, modifiers);
        if (handled) {
            this.resetCaretBlink();
        }
        if (handled) {
            this.ensureCaretVisible();
        }
        return handled;
    }

    @Override
    public void method_25365(boolean focused) {
        if (!webFidelityMode) {
            super.method_25365(focused);
            return;
        }
        // Refuses to take focus while field_22763 is false. The blink resets only on a change from
        // unfocused to focused, so re-focusing an already focused widget keeps the blink phase.
        if (focused && !this.field_22763) return;
        boolean changed = focused != this.method_25370();
        super.method_25365(focused);
        if (focused && changed) {
            this.resetCaretBlink();
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!webFidelityMode) return super.method_25402(mouseX, mouseY, button);
        // The superclass places the cursor first. correctPointerCursor then moves it again using
        // typography line heights, extending the selection when class_437.method_25442 is true.
        boolean handled = super.method_25402(mouseX, mouseY, button);
        if (handled) {
            this.correctPointerCursor(mouseX, mouseY, button, class_437.method_25442());
            this.resetCaretBlink();
            this.ensureCaretVisible();
        }
        return handled;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!webFidelityMode) return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
        boolean handled = super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
        if (handled) {
            // Drags pass true, so moving the pointer extends the selection from the existing
            // anchor.
            this.correctPointerCursor(mouseX, mouseY, button, true);
            this.resetCaretBlink();
            this.ensureCaretVisible();
        }
        return handled;
    }

    protected void method_52233(class_332 context, int x, int y, int width, int height) {
        if (this.drawsBackground) RenrenixUi.field(context, x, y, width, height);
    }

    protected int method_44381() {
        // Inset used on each side of the content: text starts this far from the left and top
        // edges, and it is subtracted twice for inner width and height.
        return 7;
    }

    protected boolean method_44392() {
        return hasScrollableRange(this.method_44391(), this.method_25364());
    }

    /**
     * For example, contents 60 and widget 64 give 64 > 64, false; contents 61 gives true.
     */
    static boolean hasScrollableRange(int contentsHeight, int widgetHeight) {
        return contentsHeight + 4 > widgetHeight;
    }

    @Override
    public int method_44391() {
        if (!webFidelityMode) return super.method_44391();
        class_7530 editor = this.editorModel();
        int lines = editor == null ? 1 : Math.max(1, editor.method_44430());
        // Line count, at least 1, times the typography line height: for example, 3 lines at 12 px
        // give 36.
        return this.typographyTextRenderer.lineHeightPixels() * lines;
    }

    @Override
    protected double method_44393() {
        if (!webFidelityMode) return super.method_44393();
        // Half the typography line height: a 12-unit line gives 6.0.
        return this.typographyTextRenderer.lineHeight() / 2.0D;
    }

    public void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        if (!webFidelityMode) {
            this.renderLegacyButton(context, mouseX, mouseY, delta);
            return;
        }
        if (!this.field_22764) return;
        this.method_44386(context);
        int left = this.transformedX(this.method_46426() + 1);
        int top = this.transformedY(this.method_46427() + 1);
        int right = this.transformedX(this.method_46426() + this.method_25368() - 1);
        int bottom = this.transformedY(this.method_46427() + this.method_25364() - 1);
        // Clips to the widget inset by 1 pixel in transformed coordinates. Math.max keeps the box
        // at least 1 pixel wide and tall even when scaling collapses it.
        context.method_44379(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom));
        UiRenderMetrics.clipChange();
        context.method_51448().method_22903();
        // The finally block pops the matrix and the clip and records the clip change, so an
        // exception while drawing contents does not leave either stack unbalanced.
        try {
            context.method_51448().method_22904(0.0D, -this.method_44387(), 0.0D);
            this.method_44389(context, mouseX, mouseY, delta);
        } finally {
            context.method_51448().method_22909();
            context.method_44380();
            UiRenderMetrics.clipChange();
        }
        // Drawn after the clip is removed, so it can paint outside the content box.
        this.method_44384(context);
    }

    /**
     * Same sequence as the web-fidelity path, but without try/finally protection or clip-change
     * counting.
     */
    private void renderLegacyButton(class_332 context, int mouseX, int mouseY, float delta) {
        if (!this.field_22764) return;
        this.method_44386(context);
        int left = this.transformedX(this.method_46426() + 1);
        int top = this.transformedY(this.method_46427() + 1);
        int right = this.transformedX(this.method_46426() + this.method_25368() - 1);
        int bottom = this.transformedY(this.method_46427() + this.method_25364() - 1);
        context.method_44379(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom));
        context.method_51448().method_22903();
        context.method_51448().method_22904(0.0D, -this.method_44387(), 0.0D);
        this.method_44389(context, mouseX, mouseY, delta);
        context.method_51448().method_22909();
        context.method_44380();
        this.method_44384(context);
    }

    @Override
    protected void method_44389(class_332 context, int mouseX, int mouseY, float delta) {
        if (!webFidelityMode) {
            this.renderLegacyContents(context, mouseX, mouseY, delta);
            return;
        }
        // The palette is temporarily set to the painted placeholder colour for both slots and
        // restored to the stored colours in the finally block.
        if (RenrenixTextFieldWidget.shouldDrawPlaceholder(this.method_44405(), this.placeholder.getString())) {
            int paintedPlaceholderColor = this.paintColor(this.placeholderColor);
            this.readableTextRenderer.setPalette(paintedPlaceholderColor, paintedPlaceholderColor);
            try {
                // Centres glyphs in the line: a 14-pixel line with 10-pixel glyphs gives an offset
                // of 2; a negative difference is clamped to 0.
                int glyphOffset = Math.max(0, (this.typographyTextRenderer.lineHeightPixels()
                        - this.typographyTextRenderer.fontSizePixels()) / 2);
                context.method_51439(this.typographyTextRenderer, class_2561.method_43470(this.placeholder.getString()),
                        this.method_46426() + this.method_44381(), this.method_46427() + this.method_44381() + glyphOffset,
                        paintedPlaceholderColor, false);
            } finally {
                this.readableTextRenderer.setPalette(this.textColor, this.mutedTextColor);
            }
        }
        class_7530 editor = this.editorModel();
        // Without model access, the superclass draws the contents, placeholder included or not.
        if (editor == null) {
            super.method_44389(context, mouseX, mouseY, delta);
            return;
        }

        String value = editor.method_44421();
        long selection = EditBoxModelView.selectionBounds(editor);
        int selectionBegin = rangeBegin(selection);
        int selectionEnd = rangeEnd(selection);
        boolean hasSelection = editor.method_44435();
        int cursor = editor.method_44424();
        int cursorLine = editor.method_44432();
        int contentX = this.method_46426() + this.method_44381();
        int lineHeight = this.typographyTextRenderer.lineHeightPixels();
        int glyphHeight = this.typographyTextRenderer.fontSizePixels();
        int glyphOffset = Math.max(0, (lineHeight - glyphHeight) / 2);
        int lineY = this.method_46427() + this.method_44381();
        int lineIndex = 0;

        // lineY advances for every line, visible or not, so lines below the viewport keep their
        // positions.
        for (TextRange line : this.lineRanges(editor)) {
            boolean lineVisible = this.method_44383(lineY, lineY + lineHeight);
            int selectedStart = Math.max(selectionBegin, line.beginIndex());
            int selectedEnd = Math.min(selectionEnd, line.endIndex());
            // The bounds are inclusive: selection [5, 12] intersects line [10, 20], and a line
            // ending exactly at 5 also intersects with an empty selected range.
            boolean intersectsSelection = hasSelection
                    && selectionBegin <= line.endIndex()
                    && selectionEnd >= line.beginIndex();
            if (lineVisible && intersectsSelection) {
                int selectionX = contentX + this.typographyTextRenderer.getWidth(value, line.beginIndex(), selectedStart);
                // When the selection continues past this line's end, the highlight runs to the
                // right inner edge, marking the line break as selected.
                int selectionRight = selectionEnd > line.endIndex()
                        ? this.method_46426() + this.method_25368() - this.method_44381()
                        : contentX + this.typographyTextRenderer.getWidth(value, line.beginIndex(), selectedEnd);
                if (selectionRight > selectionX) {
                    context.method_25294(selectionX, lineY, selectionRight, lineY + lineHeight,
                            this.paintColor(this.selectionBackgroundColor));
                }
            }

            if (lineVisible) {
                // Split into before, selected and after runs. The x of each later run adds the
                // interRunSpacing returned for whether text exists on both sides of that boundary.
                if (intersectsSelection && selectedStart < selectedEnd) {
                    boolean hasBefore = selectedStart > line.beginIndex();
                    boolean hasSelected = selectedEnd > selectedStart;
                    boolean hasAfter = line.endIndex() > selectedEnd;
                    int selectionX = contentX + this.typographyTextRenderer.getWidth(value, line.beginIndex(), selectedStart);
                    int selectionRight = contentX + this.typographyTextRenderer.getWidth(value, line.beginIndex(), selectedEnd);
                    int selectedX = selectionX + this.typographyTextRenderer.interRunSpacing(hasBefore, hasSelected);
                    int afterX = selectionRight + this.typographyTextRenderer.interRunSpacing(hasSelected, hasAfter);
                    this.drawNormalText(context, value, line.beginIndex(), selectedStart, contentX, lineY + glyphOffset);
                    this.drawSelectedText(context, value, selectedStart, selectedEnd, selectedX, lineY + glyphOffset);
                    this.drawNormalText(context, value, selectedEnd, line.endIndex(), afterX, lineY + glyphOffset);
                } else {
                    // Unselected visible lines are drawn in one call from the cached substring.
                    this.drawNormalText(context, line.text(), contentX, lineY + glyphOffset);
                }
            }

            // Both the line index and the index range are checked, because at a line boundary the
            // cursor index equals one line's end and the next line's begin; method_44432 picks
            // one. The thickness argument is the GUI scale times responsiveScale.
            if (lineVisible && lineIndex == cursorLine && cursor >= line.beginIndex() && cursor <= line.endIndex()
                    && RenrenixTextFieldWidget.caretVisible(this.method_25370(), this.caretEpochNanos, System.nanoTime())) {
                int caretX = contentX + this.typographyTextRenderer.getWidth(value, line.beginIndex(), cursor);
                RenrenixTextFieldWidget.drawRenrenixCaret(context, caretX, lineY + glyphOffset,
                        lineY + glyphOffset + glyphHeight, this.paintColor(this.caretColor),
                        RenrenixTextFieldWidget.currentGuiScale() * this.responsiveScale);
            }
            lineY += lineHeight;
            lineIndex++;
        }
    }

    private void renderLegacyContents(class_332 context, int mouseX, int mouseY, float delta) {
        // The placeholder shows only for empty text, no focus and a non-blank placeholder. Its box
        // height is textRenderer.field_2000 plus 2.
        if (this.method_44405().isEmpty() && !this.method_25370() && !this.placeholder.getString().isBlank()) {
            RenrenixTextRenderer.drawLeftStyledInBox(context, this.textRenderer, this.placeholder,
                    this.method_46426() + this.method_44381(), this.method_46427() + this.method_44381(),
                    Math.max(1, this.method_25368() - this.method_44381() * 2),
                    Math.max(1, this.textRenderer.field_2000 + 2), this.placeholderColor, false,
                    RenrenixTextRenderer.Size.SMALL);
        } else {
            super.method_44389(context, mouseX, mouseY, delta);
        }
    }

    /**
     * Paints the colour through the widget's opacity and skips drawing entirely when the resulting
     * alpha byte is zero. The palette is swapped for the draw and restored to the unpainted stored
     * colours in the finally block.
     */
    private void drawNormalText(class_332 context, String value, int x, int y) {
        int paintedTextColor = this.paintColor(this.textColor);
        if ((paintedTextColor & 0xFF000000) == 0) return;
        int paintedMutedTextColor = this.paintColor(this.mutedTextColor);
        this.readableTextRenderer.setPalette(paintedTextColor, paintedMutedTextColor);
        try {
            context.method_25303(this.typographyTextRenderer, value, x, y, paintedTextColor);
        } finally {
            this.readableTextRenderer.setPalette(this.textColor, this.mutedTextColor);
        }
    }

    private void drawNormalText(class_332 context, String value, int beginIndex, int endIndex, int x, int y) {
        int paintedTextColor = this.paintColor(this.textColor);
        // Also skips empty or inverted ranges, so callers can pass boundary runs without checking
        // them.
        if ((paintedTextColor & 0xFF000000) == 0 || beginIndex >= endIndex) return;
        int paintedMutedTextColor = this.paintColor(this.mutedTextColor);
        this.readableTextRenderer.setPalette(paintedTextColor, paintedMutedTextColor);
        try {
            this.typographyTextRenderer.drawPlainRange(context, value, beginIndex, endIndex, x, y, paintedTextColor);
        } finally {
            this.readableTextRenderer.setPalette(this.textColor, this.mutedTextColor);
        }
    }

    private void drawSelectedText(class_332 context, String value, int x, int y) {
        int paintedSelectionTextColor = this.paintColor(this.selectionTextColor);
        if ((paintedSelectionTextColor & 0xFF000000) == 0) return;
        this.readableTextRenderer.setPalette(paintedSelectionTextColor, paintedSelectionTextColor);
        try {
            context.method_25303(this.typographyTextRenderer, value, x, y, paintedSelectionTextColor);
        } finally {
            this.readableTextRenderer.setPalette(this.textColor, this.mutedTextColor);
        }
    }

    private void drawSelectedText(class_332 context, String value, int beginIndex, int endIndex, int x, int y) {
        int paintedSelectionTextColor = this.paintColor(this.selectionTextColor);
        if ((paintedSelectionTextColor & 0xFF000000) == 0 || beginIndex >= endIndex) return;
        // Both palette slots get the selection colour, so muted segments look the same as the rest
        // inside a selection.
        this.readableTextRenderer.setPalette(paintedSelectionTextColor, paintedSelectionTextColor);
        try {
            this.typographyTextRenderer.drawPlainRange(context, value, beginIndex, endIndex, x, y, paintedSelectionTextColor);
        } finally {
            this.readableTextRenderer.setPalette(this.textColor, this.mutedTextColor);
        }
    }

    private int paintColor(int color) {
        // Applies field_22765 through withOpacity; every drawn colour in web-fidelity mode passes
        // through here.
        return RenrenixTextFieldWidget.withOpacity(color, this.field_22765);
    }

    private class_7530 editorModel() {
        try {
            // A failing accessor cast or link yields null, and each caller then falls back to
            // superclass behaviour or returns early.
            return ((EditBoxWidgetAccessor) (Object) this).renrenix$getEditBox();
        } catch (LinkageError | ClassCastException exception) {
            return null;
        }
    }

    private TextRange[] lineRanges(class_7530 editor) {
        String value = editor.method_44421();
        int lineCount = editor.method_44430();
        // Rebuilds when marked dirty, when the model returns a different String instance or when
        // the line count changes. Otherwise the same array is reused across frames, so callers
        // must not modify it.
        if (this.lineCacheDirty || this.cachedLineText != value || this.cachedLineCount != lineCount) {
            this.cachedLineRanges = EditBoxModelView.copyLines(editor, lineCount);
            this.cachedLineText = value;
            this.cachedLineCount = lineCount;
            this.lineCacheDirty = false;
        }
        return this.cachedLineRanges;
    }

    private void invalidateLineCache() {
        this.lineCacheDirty = true;
    }

    private static int rangeBegin(long packed) {
        // Reverses selectionBounds: the high 32 bits hold the begin and the low 32 bits the end,
        // so (3, 8) packs to 0x0000000300000008.
        return (int) (packed >>> 32);
    }

    private static int rangeEnd(long packed) {
        return (int) packed;
    }

    private void correctPointerCursor(double mouseX, double mouseY, int button, boolean selectingDuringMove) {
        // Acts only for button 0 inside the half-open widget bounds, so presses outside the box
        // keep the superclass placement.
        if (button != 0
                || mouseX < this.method_46426()
                || mouseX >= this.method_46426() + this.method_25368()
                || mouseY < this.method_46427()
                || mouseY >= this.method_46427() + this.method_25364()) {
            return;
        }

        class_7530 editor = this.editorModel();
        if (editor == null) return;

        // x is clamped to the inner width; y is made content-relative by adding the scroll amount.
        double localX = Math.max(0.0D, Math.min(this.method_25368() - (double) this.method_44381() * 2.0D,
                mouseX - this.method_46426() - this.method_44381()));
        double physicalY = Math.max(0.0D, mouseY - this.method_46427() - this.method_44381() + this.method_44387());
        // Map the typography line position back onto the native line grid the editor model expects.
        double vanillaLineY = physicalY / Math.max(1.0D, this.typographyTextRenderer.lineHeight())
                * TextRendererAccessorDefaults.NATIVE_LINE_HEIGHT;
        // The selection flag is set only for this move and then reset from the live
        // class_437.method_25442 state. For example, physicalY 30 with a 15-pixel line maps to
        // 18.0 on the 9-unit grid.
        editor.method_44417(selectingDuringMove);
        editor.method_44410(localX, vanillaLineY);
        editor.method_44417(class_437.method_25442());
    }

    private void ensureCaretVisible() {
        class_7530 editor = this.editorModel();
        if (editor == null) return;

        double lineHeight = this.typographyTextRenderer.lineHeightPixels();
        double caretTop = editor.method_44432() * lineHeight;
        double caretBottom = caretTop + lineHeight;
        double viewport = Math.max(lineHeight, this.method_25364() - (double) this.method_44381() * 2.0D);
        double scroll = this.method_44387();
        // Scrolls up to the caret top when it is above the view, and down just far enough to show
        // its bottom when it is below.
        if (caretTop < scroll) {
            this.method_44382(caretTop);
        } else if (caretBottom > scroll + viewport) {
            this.method_44382(caretBottom - viewport);
        }
    }

    private void resetCaretBlink() {
        this.caretEpochNanos = System.nanoTime();
    }

    /**
     * Pairs the readable renderer with the typography renderer; legacy pairs leave typography
     * null.
     */
    private record Renderers(RenrenixReadableTextRenderer readable, RenrenixTextFieldWidget.NativeTypographyTextRenderer typography) {
        private static Renderers createLegacy(class_327 source) {
            RenrenixReadableTextRenderer readable = new RenrenixReadableTextRenderer(source);
            return new Renderers(readable, null);
        }

        private static Renderers createLegacy(class_327 source, int editableTextColor, int mutedTextColor) {
            RenrenixReadableTextRenderer readable = new RenrenixReadableTextRenderer(source, editableTextColor, mutedTextColor);
            return new Renderers(readable, null);
        }

        private static Renderers createWebFidelity(class_327 source, int editableTextColor, int mutedTextColor) {
            RenrenixReadableTextRenderer readable = new RenrenixReadableTextRenderer(source, editableTextColor, mutedTextColor);
            return new Renderers(readable, new RenrenixTextFieldWidget.NativeTypographyTextRenderer(readable));
        }
    }
    private static final class TextRendererAccessorDefaults {
        /**
         * Line grid that method_44410 receives y positions on; correctPointerCursor scales
         * typography rows onto it.
         */
        private static final double NATIVE_LINE_HEIGHT = 9.0D;
    }

    /**
     * begin is inclusive and end exclusive, matching the substring stored in text.
     */
    private record TextRange(int beginIndex, int endIndex, String text) {
    }

    public record EditingState(String text, int cursor, int anchor, double scrollY) {
        /**
         * Normalises values: null text becomes empty, and negative cursor, anchor and scroll
         * become 0.
         */
        public EditingState {
            text = Objects.requireNonNullElse(text, "");
            cursor = Math.max(0, cursor);
            anchor = Math.max(0, anchor);
            scrollY = Math.max(0.0D, scrollY);
        }
    }

    /**
     * Subclasses class_7530 to host the static helpers that read a model's selection and line
     * spans.
     */
    private static final class EditBoxModelView extends class_7530 {
        private EditBoxModelView(class_327 renderer) {
            super(renderer, 1);
        }

        // Packs the selection begin into the high 32 bits and the end into the low 32 bits.
        private static long selectionBounds(class_7530 editor) {
            class_7530.class_7531 selection = editor.method_44427();
            // Masking the end prevents sign extension; without it a negative end would overwrite
            // the begin bits.
            return ((long) selection.comp_862() << 32) | (selection.comp_863() & 0xFFFFFFFFL);
        }

        private static TextRange[] copyLines(class_7530 editor, int expectedCount) {
            // Sized to the expected count, doubled if the model yields more and trimmed if fewer.
            // An expected count of 0 starts empty and grows to 1 on the first line.
            TextRange[] result = new TextRange[Math.max(0, expectedCount)];
            int index = 0;
            String value = editor.method_44421();
            for (class_7530.class_7531 line : editor.method_44434()) {
                if (index == result.length) {
                    result = Arrays.copyOf(result, Math.max(1, result.length * 2));
                }
                result[index++] = new TextRange(line.comp_862(), line.comp_863(), value.substring(line.comp_862(), line.comp_863()));
            }
            return index == result.length ? result : Arrays.copyOf(result, index);
        }
    }

    @Override
    protected void method_44384(class_332 context) {
        // With the counter hidden, the scrollbar is still drawn by renderScrollbarOnly.
        if (this.showCounter) {
            super.method_44384(context);
        } else {
            renderScrollbarOnly(context);
        }
    }

    private void renderScrollbarOnly(class_332 context) {
        if (!this.method_44392()) {
            return;
        }

        int maximumScroll = this.method_44390();
        if (maximumScroll <= 0) {
            return;
        }

        int paddedContentsHeight = this.method_44391() + 4;
        // The thumb height is height squared over padded contents, clamped to [32, height]. Height
        // 64 with contents 156 gives 4096 / 160 = 25, raised to 32.
        int thumbHeight = class_3532.method_15340((int) ((float) (this.method_25364() * this.method_25364()) / (float) paddedContentsHeight), 32, this.method_25364());
        // Thumb position is proportional to scroll: scroll 0 puts it at the top, and maximum
        // scroll puts its bottom at the widget bottom.
        int thumbY = Math.max(this.method_46427(), this.method_46427() + (int) this.method_44387() * (this.method_25364() - thumbHeight) / maximumScroll);
        // Drawn just right of the widget, 6 pixels wide, with an inner fill inset by 1 pixel.
        int thumbX = this.method_46426() + this.method_25368();
        context.method_25294(thumbX, thumbY, thumbX + 6, thumbY + thumbHeight, -1257634032);
        context.method_25294(thumbX + 1, thumbY + 1, thumbX + 5, thumbY + thumbHeight - 1, -691624853);
    }

    private int transformedX(int x) {
        if (this.viewportWidth <= 0 || this.responsiveScale >= 0.999F) return x;
        // Scales about the viewport centre: viewport 400, scale 0.5 and x 100 give 200 + (-100 ×
        // 0.5) = 150.
        return (int) Math.round(this.viewportWidth / 2.0D + (x - this.viewportWidth / 2.0D) * this.responsiveScale);
    }

    private int transformedY(int y) {
        if (this.viewportHeight <= 0 || this.responsiveScale >= 0.999F) return y;
        // Same centre scaling as transformedX, applied against the viewport height.
        return (int) Math.round(this.viewportHeight / 2.0D + (y - this.viewportHeight / 2.0D) * this.responsiveScale);
    }
}
