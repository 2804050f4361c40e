/*
 * Shows a minimal fallback screen with a French explanation and one or two buttons: an optional
 * retry button that opens a freshly supplied screen, and a close button whose label and action
 * both depend on the exit policy and on whether field_1687 is set. The method_25426 override wraps
 * the message and computes the layout that the render override reuses. Buttons are RecoveryButton
 * instances that share the static rounded and withAlpha helpers with the panel drawing. They read
 * the outer keyboardNavigation flag, which the input overrides keep current, to decide when to
 * draw their strong state.
 */
package fr.renrenix.rp.client.ui.screen;

import fr.renrenix.rp.client.ui.theme.RenrenixUiTokens;
import fr.renrenix.rp.utils.RpText;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4597;
import net.minecraft.class_5481;

/**
 * Very small vanilla fallback used when the authored HTML runtime cannot open.
 * It uses no HTML/PilotUi dependency.
 */
public final class PilotRecoveryScreen extends class_437 {
    /**
     * Null when the screen was built without a retry supplier; this hides the retry button, drops
     * its 38 pixels from the layout and selects the message without a retry offer.
     */
    private final Supplier<class_437> retry;
    /**
     * Only the two-argument constructor can set QUIT_GAME; the retry constructor always uses
     * RETURN_TO_CONTEXT, so a QUIT_GAME screen never has a retry button.
     */
    private final ExitPolicy exitPolicy;

    /** Whether closing the recovery screen returns to the game or quits it. */
    public enum ExitPolicy { RETURN_TO_CONTEXT, QUIT_GAME }
    /**
     * Filled by method_25426 and read by the render override, so rendering before method_25426
     * draws only the title and panel.
     */
    private List<class_5481> messageLines = List.of();
    private int contentTop;
    private int controlTop;
    private int contentHeight;
    /**
     * True after a key press and false after mouse movement, a click or a scroll, so a button
     * focused by a click does not keep its highlight once the mouse leaves it.
     */
    private boolean keyboardNavigation;

    public PilotRecoveryScreen(class_2561 feature) { this(feature, ExitPolicy.RETURN_TO_CONTEXT); }

    public PilotRecoveryScreen(class_2561 feature, ExitPolicy exitPolicy) {
        super(Objects.requireNonNull(feature, "feature"));
        this.retry = null;
        this.exitPolicy = Objects.requireNonNull(exitPolicy, "exitPolicy");
    }

    /** Offers a retry button that opens the screen supplied by {@code retry}. */
    public PilotRecoveryScreen(class_2561 feature, Supplier<class_437> retry) {
        super(Objects.requireNonNull(feature, "feature"));
        this.retry = Objects.requireNonNull(retry, "retry");
        this.exitPolicy = ExitPolicy.RETURN_TO_CONTEXT;
    }

    @Override protected void method_25426() {
        // Text is drawn later at this scale, so the wrap width is divided by it to stay in
        // unscaled font units; for example, if text-body were 18, scale 2 with a 400-wide screen
        // gives min(440, 368) / 2 = 184.
        float scale = RenrenixUiTokens.pixels("text-body") / 9F;
        // The QUIT_GAME message is checked first, then whether a retry supplier exists, which
        // yields one of three messages.
        messageLines = field_22793.method_1728(RpText.readable(exitPolicy == ExitPolicy.QUIT_GAME
                ? "Cette étape obligatoire est indisponible. Quittez le jeu, puis reconnectez-vous pour reprendre votre parcours."
                : retry == null
                ? "Cette interface est momentanément indisponible. Revenez au jeu, puis rouvrez l’interaction."
                : "Cette interface est momentanément indisponible. Vous pouvez réessayer son affichage ou quitter le jeu."),
                (int) (Math.min(440, field_22789 - 32) / scale));
        // The 24 pixels above the text match the textTop offset in rendering, and each line takes
        // 19 pixels; for example, 3 lines with a control height of 20 give 24 + 57 + 16 + 20 =
        // 117, or 155 with a retry button.
        contentHeight = 24 + messageLines.size() * 19 + 16
                + RenrenixUiTokens.pixels("control-height-comfort") + (retry == null ? 0 : 38);
        // Centres the block vertically but keeps it at least 12 pixels from the top when it is
        // taller than the screen.
        contentTop = Math.max(12, (field_22790 - contentHeight) / 2);
        // Uses the same prefix as contentHeight, so the first button starts directly below the
        // last message line.
        controlTop = contentTop + 24 + messageLines.size() * 19 + 16;

        int width = Math.min(260, field_22789 - 32), x = (field_22789 - width) / 2, y = controlTop;
        class_4185 closeButton;
        // The supplier is called on every press, so each retry opens a newly supplied screen.
        class_4185 retryButton = retry == null ? null : method_37063(new RecoveryButton(x, y, width,
                RpText.readable("Réessayer l'affichage"), true, button -> { if (field_22787 != null) field_22787.method_1507(retry.get()); }));
        // When there is a retry button, the close button sits 38 pixels below it, which is the
        // same 38 added to contentHeight.
        closeButton = method_37063(new RecoveryButton(
                x, y + (retry == null ? 0 : 38), width,
                RpText.readable(exitPolicy == ExitPolicy.RETURN_TO_CONTEXT && field_22787 != null && field_22787.field_1687 != null
                        ? "Revenir au jeu" : "Quitter le jeu"), false,
                button -> method_25419()));
        // Initial focus goes to retry when it exists, otherwise to the close button.
        method_48265(retryButton == null ? closeButton : retryButton);
    }

    @Override public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        // The night fill is drawn only when there is no client or no field_1687.
        if (field_22787 == null || field_22787.field_1687 == null)
            graphics.method_25294(0, 0, field_22789, field_22790, RenrenixUiTokens.color("night"));

        // The panel is at most about 460 wide and keeps a 12-pixel margin; with a width of 600,
        // left is 70 and the border spans 472 pixels starting at x = 64.
        int left = Math.max(12, (field_22789 - 460) / 2), top = contentTop;
        int panelTop = Math.max(2, top - 8), panelBottom = Math.min(field_22790 - 2, top + contentHeight + 8);
        rounded(graphics, left - 6, panelTop, field_22789 - 2 * left + 12, panelBottom - panelTop,
                RenrenixUiTokens.pixels("radius-xl"), RenrenixUiTokens.color("border"));
        // The inner navy fill is inset by one pixel with a radius one smaller, so the border
        // colour shows as a one-pixel outline.
        rounded(graphics, left - 5, panelTop + 1, field_22789 - 2 * left + 10, panelBottom - panelTop - 2,
                RenrenixUiTokens.pixels("radius-xl") - 1, RenrenixUiTokens.color("navy"));
        graphics.method_51452();
        class_4597.class_4598 buffers = graphics.method_51450();
        float titleScale = RenrenixUiTokens.pixels("text-body") / 9F;
        drawCentered(graphics, buffers, RpText.readable("Interface indisponible").method_30937(),
                top, titleScale, RenrenixUiTokens.color("accent-strong"));
        int textTop = top + 24;
        for (class_5481 line : messageLines) {
            drawCentered(graphics, buffers, line, textTop, RenrenixUiTokens.pixels("text-body") / 9F,
                    RenrenixUiTokens.color("text"));
            textTop += 19;
        }
        graphics.method_51452();
        super.method_25394(graphics, mouseX, mouseY, delta);
    }

    private void drawCentered(class_332 graphics, class_4597 buffers,
            class_5481 text, int y, float scale, int color) {
        // The pose is pushed before the text's own translate and scale and popped in finally, so
        // the matrix stack stays balanced even if drawing throws.
        graphics.method_51448().method_22903();
        try {
            // The measured width is multiplied by the scale before centring because the text is
            // drawn after scaling.
            graphics.method_51448().method_46416((field_22789 - field_22793.method_30880(text) * scale) / 2F, y, 0F);
            graphics.method_51448().method_22905(scale, scale, 1F);
            field_22793.method_22942(text, 0F, 0F, color, false, graphics.method_51448().method_23760().method_23761(), buffers,
                    class_327.class_6415.field_33993, 0, 0xF000F0);
        } finally { graphics.method_51448().method_22909(); }
    }

    /**
     * This and the next three overrides only update keyboardNavigation and then defer to the
     * superclass.
     */
    @Override public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        keyboardNavigation = true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }
    @Override public void method_16014(double mouseX, double mouseY) {
        keyboardNavigation = false; super.method_16014(mouseX, mouseY);
    }
    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        keyboardNavigation = false; return super.method_25402(mouseX, mouseY, button);
    }
    @Override public boolean method_25401(double mouseX, double mouseY, double amount) {
        keyboardNavigation = false; return super.method_25401(mouseX, mouseY, amount);
    }

    private final class RecoveryButton extends class_4185 {
        private final boolean primary;
        private RecoveryButton(int x, int y, int width, class_2561 text, boolean primary, class_4185.class_4241 press) {
            super(x, y, width, RenrenixUiTokens.pixels("control-height-comfort"), text, press, field_40754);
            this.primary = primary;
        }
        @Override protected void method_48579(class_332 graphics, int mouseX, int mouseY, float delta) {
            // Inactive buttons are drawn at half their alpha, and fully transparent buttons skip
            // drawing altogether.
            float a = field_22765 * (field_22763 ? 1F : .5F);
            if (a <= 0F) return;
            // A button is highlighted when it is hovered, or when it is focused while
            // keyboardNavigation is true; inactive buttons never are.
            boolean strong = field_22763 && ((keyboardNavigation && method_25370()) || method_49606());
            int border = RenrenixUiTokens.color(strong ? "accent-strong" : "border");
            int top = RenrenixUiTokens.color(primary
                    ? (strong ? "button-hover-top" : "button-top")
                    : (strong ? "surface-hover" : "surface-navy"));
            int radius = RenrenixUiTokens.pixels("control-radius");
            rounded(graphics, method_46426(), method_46427(), field_22758, field_22759, radius, withAlpha(border, a));
            // An opaque night layer goes under the possibly translucent top colour, so what lies
            // beneath the button does not show through.
            rounded(graphics, method_46426() + 1, method_46427() + 1, field_22758 - 2, field_22759 - 2,
                    radius - 1, RenrenixUiTokens.color("night"));
            rounded(graphics, method_46426() + 1, method_46427() + 1, field_22758 - 2, field_22759 - 2,
                    radius - 1, withAlpha(top, a));
            graphics.method_51452();
            class_5481 text = method_25369().method_30937();
            float scale = RenrenixUiTokens.pixels("text-body") / 9F;
            graphics.method_51448().method_22903();
            try {
                // Vertical centring uses 9F × scale as the text height, matching the 9F divisor
                // used for the scale itself.
                graphics.method_51448().method_46416(method_46426() + (field_22758 - PilotRecoveryScreen.this.field_22793.method_30880(text) * scale) / 2F,
                        method_46427() + (field_22759 - 9F * scale) / 2F, 0F);
                graphics.method_51448().method_22905(scale, scale, 1F);
                PilotRecoveryScreen.this.field_22793.method_22942(text, 0F, 0F,
                        withAlpha(RenrenixUiTokens.color("text"), a), false, graphics.method_51448().method_23760().method_23761(),
                        graphics.method_51450(), class_327.class_6415.field_33993, 0, 0xF000F0);
                graphics.method_51452();
            } finally { graphics.method_51448().method_22909(); }
        }
    }

    /**
     * Scales only the top alpha byte by the clamped alpha; for example, 0xFF112233 with 0.5 gives
     * round(127.5) = 128, or 0x80112233.
     */
    private static int withAlpha(int color, float alpha) {
        return (Math.round(((color >>> 24) & 255) * Math.max(0F, Math.min(1F, alpha))) << 24)
                | (color & 0x00FF_FFFF);
    }

    /**
     * Fills a rounded rectangle with one full-width middle band plus r mirrored rows at the top
     * and bottom, each inset to follow a circle of radius r.
     */
    private static void rounded(class_332 g, int x, int y, int w, int h, int r, int c) {
        // The radius is clamped to half the shorter side and never goes below zero, so negative or
        // oversized radii degrade to square or pill shapes.
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        g.method_25294(x, y + r, x + w, y + h - r, c);
        for (int i = 0; i < r; i++) {
            double y2 = r - i - 0.5D;
            // The inset is measured at each row's centre; for r = 4, row 0 has y2 = 3.5 and an
            // inset of ceil(4 − √3.75) = 3, and row 3 has an inset of ceil(4 − √15.75) = 1.
            int inset = (int) Math.ceil(r - Math.sqrt((double) r * r - y2 * y2));
            g.method_25294(x + inset, y + i, x + w - inset, y + i + 1, c);
            g.method_25294(x + inset, y + h - i - 1, x + w - inset, y + h - i, c);
        }
    }

    @Override public void method_25419() {
        if (field_22787 == null) return;
        // With QUIT_GAME, or with RETURN_TO_CONTEXT but no field_1687, control falls through to
        // method_1592.
        if (exitPolicy == ExitPolicy.RETURN_TO_CONTEXT && field_22787.field_1687 != null) {
            field_22787.method_1507(null);
        } else {
            field_22787.method_1592();
        }
    }

    @Override public boolean method_25421() { return false; }
}
