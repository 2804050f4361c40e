/*
 * Picks a colour, label and watermark theme for each document type, and draws themed paper for it
 * with a shadow, base colour, optional texture, frame lines and a small emblem. Callers get a
 * Theme from forType, then pass it to paintPaper for the sheet and to paintWatermark for the faint
 * centred word. Theme keeps the type key, used for the texture path, apart from the Variant, which
 * chooses the paper colours and the emblem. Each shape helper draws at coordinates its caller
 * works out. Nothing is cached or shared between calls, so every frame redraws from scratch.
 */
package fr.renrenix.rp.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import fr.renrenix.rp.client.font.RenrenixTextRenderer;
import fr.renrenix.rp.documents.DocumentTypeKeys;

import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;

final class DocumentVisualTheme {
    /**
     * Pixel size of each reader texture. paintPaperBase passes it as both the region size and the
     * full texture size, starting at 0,0.
     */
    private static final int READER_TEXTURE_WIDTH = 768;
    private static final int READER_TEXTURE_HEIGHT = 384;

    private DocumentVisualTheme() {}

    /**
     * Maps a type string to a fresh Theme. The string is normalized by DocumentTypeKeys first, so
     * the case labels must match normalized keys. Any key not listed gets the "document" theme
     * with variant GENERIC_OFFICIAL and family CERTIFICATE.
     */
    static Theme forType(String type) {
        String clean = DocumentTypeKeys.normalize(type);
        return switch (clean) {
            // Grimoire shares the CONTRACT variant with "contrat", so it gets the same paper
            // colours, edge and emblem. Its accent, label and texture key are its own.
            case "grimoire" -> theme("grimoire", Variant.CONTRACT, Family.CONTRACT, "GRIMOIRE", "ARCANES", 0xFF534674);
            case "lettre" -> theme("lettre", Variant.LETTER, Family.LETTER, "LETTRE", "CORRESPONDANCE", 0xFF6C1B25);
            case "contrat" -> theme("contrat", Variant.CONTRACT, Family.CONTRACT, "CONTRAT", "ENGAGEMENT", 0xFF273F70);
            case "certificat" -> theme("certificat", Variant.CERTIFICATE, Family.CERTIFICATE, "CERTIFICAT", "ATTESTATION", 0xFF5A4B86);
            case "permis" -> theme("permis", Variant.GENERAL_PERMIT, Family.PERMIT, "PERMIS", "AUTORISATION", 0xFF1F6B3A);
            case "permiscommerce" -> theme("permiscommerce", Variant.TRADE_PERMIT, Family.PERMIT, "PERMIS DE COMMERCE", "COMMERCE AUTORISÉ", 0xFF176B5B);
            case "permisarme" -> theme("permisarme", Variant.WEAPON_PERMIT, Family.PERMIT, "PERMIS D'ARME", "PORT AUTORISÉ", 0xFF70422A);
            case "permisvoyage" -> theme("permisvoyage", Variant.TRAVEL_PERMIT, Family.PERMIT, "PERMIS DE VOYAGE", "PASSAGE AUTORISÉ", 0xFF2B5980);
            case "mandat" -> theme("mandat", Variant.WARRANT, Family.WARRANT, "MANDAT", "ORDRE OFFICIEL", 0xFF8A1E1E);
            case "mandatarret" -> theme("mandatarret", Variant.ARREST_WARRANT, Family.WARRANT, "MANDAT D'ARRÊT", "ARRESTATION", 0xFF641111);
            case "acte" -> theme("acte", Variant.PROPERTY_DEED, Family.DEED, "ACTE DE PROPRIÉTÉ", "REGISTRE NOTARIÉ", 0xFF8A5A22);
            case "actelocation" -> theme("actelocation", Variant.RENTAL_DEED, Family.DEED, "ACTE DE LOCATION", "BAIL ENREGISTRÉ", 0xFF6B5930);
            case "actevente" -> theme("actevente", Variant.SALE_DEED, Family.DEED, "ACTE DE VENTE", "CESSION ENREGISTRÉE", 0xFF8B4C2D);
            case "avisrecherche" -> theme("avisrecherche", Variant.WANTED_NOTICE, Family.WANTED, "AVIS DE RECHERCHE", "RECHERCHÉ", 0xFF9A1717);
            case "recu" -> theme("recu", Variant.RECEIPT, Family.RECEIPT, "REÇU", "COMPTABILITÉ", 0xFF604A88);
            case "rapport" -> theme("rapport", Variant.REPORT, Family.REPORT, "RAPPORT", "DOSSIER", 0xFF4D5D73);
            case "decret" -> theme("decret", Variant.DECREE, Family.DECREE, "DÉCRET", "DÉCISION ROYALE", 0xFF56102E);
            // The fallback key "document" gives reader_document as its texture stem.
            // GENERIC_OFFICIAL has no reader raster, though, so that texture is never requested.
            default -> theme("document", Variant.GENERIC_OFFICIAL, Family.CERTIFICATE, "DOCUMENT RP", "RENRENIX", 0xFF8A5A22);
        };
    }

    /**
     * Draws the base sheet and then the variant's decorations inside it. compact shrinks the
     * insets, alphas and shape sizes. Fixed offsets such as y + 18 and y + 19 stay the same in
     * both modes, so rules sit a constant distance below the top edge.
     */
    static void paintPaper(class_332 context, int x, int y, int width, int height, Theme theme, boolean compact) {
        // A null theme falls back to whatever forType resolves for an empty type, so callers may
        // pass null.
        Theme safe = theme == null ? forType("") : theme;
        paintPaperBase(context, x, y, width, height, safe, compact);

        int accent = safe.accent();
        // Two translucent copies of the accent colour. For example, a grimoire accent of
        // 0xFF534674 becomes 0x70534674 as faint (alpha 112) and 0xCC534674 as strong (alpha 204)
        // at full size.
        int faint = withAlpha(accent, compact ? 85 : 112);
        int strong = withAlpha(accent, compact ? 153 : 204);
        int inset = compact ? 4 : 7;

        // The switch uses the variant, not the family. The four permits share permitBase but each
        // adds its own emblem. The three deeds do the same with deedBase.
        switch (safe.variant()) {
            case LETTER -> {
                context.method_25294(x + inset, y + 18, x + width - inset, y + 19, faint);
                // The ornament sits on the rule drawn just above, near its left end.
                ornament(context, x + inset + (compact ? 11 : 16), y + 18, accent, compact ? 2 : 3);
                cornerFold(context, x + width - inset - (compact ? 7 : 11), y + inset, compact ? 7 : 11, faint);
            }
            case CONTRACT -> {
                context.method_49601(x + inset, y + inset, width - inset * 2, height - inset * 2, strong);
                context.method_25294(x + inset + 4, y + 18, x + width - inset - 4, y + 20, faint);
                cornerNodes(context, x, y, width, height, inset, accent, compact ? 2 : 3);
                bracket(context, x + width / 2, y + height - inset - 5, compact ? 14 : 22, faint);
            }
            case CERTIFICATE -> {
                context.method_49601(x + inset, y + inset, width - inset * 2, height - inset * 2, strong);
                // A second frame 3 pixels further in gives the certificate its double border.
                context.method_49601(x + inset + 3, y + inset + 3, width - (inset + 3) * 2, height - (inset + 3) * 2, faint);
                ornament(context, x + width - inset - (compact ? 10 : 15), y + inset + 2, accent, compact ? 3 : 5);
                ribbon(context, x + width / 2, y + height - inset - (compact ? 7 : 10), compact ? 4 : 6, faint);
            }
            case GENERAL_PERMIT -> {
                permitBase(context, x, y, width, height, inset, strong, faint, compact);
                // The identity frame is tucked into the top-right corner. At full size it is 20 by
                // 18, starting 31 pixels in from the right inset.
                identityFrame(context, x + width - inset - (compact ? 22 : 31), y + inset + 4, compact ? 14 : 20, compact ? 12 : 18, faint);
            }
            case TRADE_PERMIT -> {
                permitBase(context, x, y, width, height, inset, strong, faint, compact);
                int ledgerX = x + width - inset - (compact ? 30 : 42);
                int ledgerY = y + inset + 5;
                ledger(context, ledgerX, ledgerY, compact ? 22 : 31, compact ? 15 : 21, faint);
            }
            case WEAPON_PERMIT -> {
                permitBase(context, x, y, width, height, inset, strong, faint, compact);
                int centerX = x + width - inset - (compact ? 13 : 18);
                crossedBlades(context, centerX, y + inset + (compact ? 10 : 14), compact ? 6 : 9, faint);
            }
            case TRAVEL_PERMIT -> {
                permitBase(context, x, y, width, height, inset, strong, faint, compact);
                int routeY = y + height - inset - (compact ? 8 : 12);
                route(context, x + inset + (compact ? 14 : 20), routeY, width - inset * 2 - (compact ? 28 : 40), faint, compact);
            }
            case WARRANT -> {
                // The top band is 10 pixels tall at full size. The short centre bar below it
                // starts where the band ends.
                int band = compact ? 6 : 10;
                context.method_25294(x + inset, y + inset, x + width - inset, y + inset + band, strong);
                context.method_49601(x + inset, y + inset, width - inset * 2, height - inset * 2, faint);
                cornerNodes(context, x, y, width, height, inset, accent, compact ? 3 : 5);
                context.method_25294(x + width / 2 - 1, y + inset + band, x + width / 2 + 1, y + inset + band + (compact ? 7 : 11), faint);
            }
            case ARREST_WARRANT -> {
                int band = compact ? 6 : 10;
                context.method_25294(x + inset, y + inset, x + width - inset, y + inset + band, strong);
                // An arrest warrant adds a matching bottom band, so the sheet is banded top and
                // bottom.
                context.method_25294(x + inset, y + height - inset - band, x + width - inset, y + height - inset, strong);
                context.method_49601(x + inset, y + inset, width - inset * 2, height - inset * 2, faint);
                target(context, x + width - inset - (compact ? 10 : 15), y + inset + band + (compact ? 8 : 12), accent, compact ? 4 : 6);
            }
            case PROPERTY_DEED -> {
                deedBase(context, x, y, width, height, inset, strong, faint);
                diamond(context, x + width - inset - (compact ? 9 : 14), y + inset + (compact ? 7 : 10), compact ? 3 : 5, accent);
            }
            case RENTAL_DEED -> {
                deedBase(context, x, y, width, height, inset, strong, faint);
                int keyX = x + width - inset - (compact ? 11 : 16);
                key(context, keyX, y + inset + (compact ? 8 : 12), compact ? 5 : 7, faint);
                dashedRule(context, x + inset + 7, y + height - inset - (compact ? 7 : 10), width - inset * 2 - 14, faint, compact ? 4 : 6);
            }
            case SALE_DEED -> {
                deedBase(context, x, y, width, height, inset, strong, faint);
                exchangeArrows(context, x + width / 2, y + height - inset - (compact ? 7 : 11), compact ? 13 : 20, accent);
            }
            case WANTED_NOTICE -> {
                context.method_49601(x + inset, y + inset, width - inset * 2, height - inset * 2, strong);
                context.method_49601(x + inset + 2, y + inset + 2, width - (inset + 2) * 2, height - (inset + 2) * 2, faint);
                // The target is placed from the top of the sheet, not from the inset, at y + 23
                // (or y + 18 when compact).
                target(context, x + width - inset - (compact ? 10 : 15), y + (compact ? 18 : 23), accent, compact ? 5 : 8);
                warningCorners(context, x, y, width, height, inset, accent, compact ? 4 : 6);
            }
            case RECEIPT -> {
                perforatedEdges(context, x, y, width, height, inset, faint, compact);
                context.method_25294(x + inset + 6, y + 19, x + width - inset - 6, y + 20, faint);
                dashedRule(context, x + inset + 8, y + height - inset - (compact ? 8 : 12), width - inset * 2 - 16, strong, compact ? 3 : 5);
            }
            case REPORT -> {
                int step = compact ? 15 : 18;
                // Horizontal rules repeat every step pixels from y + 25 while they stay above the
                // bottom inset. At full size with height 100 they land at 25, 43, 61 and 79. The
                // next would be 97, which fails the test against 93. Their alpha stays at 40 in
                // both modes.
                for (int py = y + 25; py < y + height - inset; py += step) {
                    context.method_25294(x + inset, py, x + width - inset, py + 1, withAlpha(accent, 40));
                }
                // A solid spine down the left edge, 8 pixels wide at full size. The tab sits just
                // to its right.
                context.method_25294(x + inset, y + inset, x + inset + (compact ? 5 : 8), y + height - inset, strong);
                reportTab(context, x + inset + (compact ? 8 : 12), y + inset, compact ? 18 : 28, compact ? 5 : 8, faint);
            }
            case DECREE -> {
                int band = compact ? 5 : 8;
                context.method_25294(x + inset, y + inset, x + width - inset, y + inset + band, strong);
                context.method_25294(x + inset, y + height - inset - band, x + width - inset, y + height - inset, strong);
                ornament(context, x + width - inset - (compact ? 10 : 15), y + inset + band + 2, accent, compact ? 3 : 5);
                context.method_49601(x + inset, y + inset, width - inset * 2, height - inset * 2, faint);
                royalNodes(context, x + width / 2, y + height - inset - band - 2, accent, compact ? 3 : 5);
            }
            // Reached only by GENERIC_OFFICIAL, since every other variant has its own case.
            default -> {
                context.method_49601(x + inset, y + inset, width - inset * 2, height - inset * 2, strong);
                ornament(context, x + width - inset - (compact ? 10 : 15), y + inset + 2, accent, compact ? 3 : 5);
            }
        }
    }

    /**
     * Draws the theme's watermark word centred, fitted into a band across the middle of the sheet.
     * It draws on top of whatever is already painted, so callers call it after paintPaper.
     */
    static void paintWatermark(class_332 context, class_327 textRenderer, int x, int y, int width, int height, Theme theme, boolean compact) {
        Theme safe = theme == null ? forType("") : theme;
        // The compact mode uses the larger side margin, 42 pixels per side against 28, which
        // narrows the box by 84 pixels in all.
        int horizontalInset = compact ? 42 : 28;
        int watermarkHeight = compact ? 16 : 22;
        // The band is centred vertically but never sits higher than 34 pixels below the top (29
        // when compact). Height 200 gives y + 89, since (200 - 22) / 2 = 89. Height 50 gives 14,
        // so the floor of 34 wins.
        int watermarkY = y + Math.max(compact ? 29 : 34, (height - watermarkHeight) / 2);
        // The accent is drawn at alpha 48 (36 when compact), so the word stays faint beneath the
        // document text.
        RenrenixTextRenderer.drawCenteredFittedInBox(
                context,
                textRenderer,
                safe.watermark(),
                x + horizontalInset,
                watermarkY,
                width - horizontalInset * 2,
                watermarkHeight,
                withAlpha(safe.accent(), compact ? 36 : 48),
                false,
                RenrenixTextRenderer.Size.TITLE
        );
    }

    /**
     * Every theme shares the same two ink colours. Only the accent and the strings differ per
     * type.
     */
    private static Theme theme(String key, Variant variant, Family family, String label, String watermark, int accent) {
        return new Theme(key, variant, family, label, watermark, accent, 0xFF170B05, 0xFF2B170C);
    }

    /**
     * Draws the sheet in layers: an offset shadow, the solid paper colour, an optional texture
     * with a light wash, the outer edge, an inner highlight frame, and two thin rules. The order
     * matters, because each layer paints over the one before it.
     */
    private static void paintPaperBase(class_332 context, int x, int y, int width, int height, Theme theme, boolean compact) {
        int shadow = compact ? 2 : 4;
        int inset = compact ? 3 : 5;
        // The shadow is offset down and right by 4 pixels (2 when compact), so only its right and
        // bottom strips show past the paper.
        context.method_25294(x + shadow, y + shadow, x + width + shadow, y + height + shadow, compact ? 0x36000000 : 0x52000000);
        context.method_25294(x, y, x + width, y + height, theme.paperColor());
        // Compact sheets never draw the texture. Letter and generic themes never draw it either,
        // because hasReaderRaster is false for them.
        if (!compact && theme.hasReaderRaster()) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Blending with a shader alpha of 0.42 lets the paper colour show through the texture.
            RenderSystem.setShaderColor(1F, 1F, 1F, 0.42F);
            try {
                context.method_25293(theme.readerTexture(), x, y, width, height, 0F, 0F, READER_TEXTURE_WIDTH, READER_TEXTURE_HEIGHT, READER_TEXTURE_WIDTH, READER_TEXTURE_HEIGHT);
            } finally {
                RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
                RenderSystem.disableBlend();
            }
            // A very faint light wash over the textured area, inside the inset.
            context.method_25294(x + inset, y + inset, x + width - inset, y + height - inset, 0x12FFF4D6);
        }
        context.method_49601(x, y, width, height, theme.paperEdge());
        // The highlight is drawn as a translucent frame at the inner inset, then as a top rule.
        // The edge colour is reused translucently for the bottom rule.
        context.method_49601(x + inset, y + inset, width - inset * 2, height - inset * 2, withAlpha(theme.paperHighlight(), compact ? 114 : 154));
        context.method_25294(x + inset + 5, y + inset + 4, x + width - inset - 5, y + inset + 5, withAlpha(theme.paperHighlight(), compact ? 52 : 72));
        context.method_25294(x + inset + 5, y + height - inset - 5, x + width - inset - 5, y + height - inset - 4, withAlpha(theme.paperEdge(), compact ? 48 : 68));
    }

    /**
     * Common base for all four permit variants: a solid strong stripe down the left inset, and a
     * two-pixel rule at y + 19 that starts 4 pixels right of the stripe.
     */
    private static void permitBase(class_332 context, int x, int y, int width, int height, int inset, int strong, int faint, boolean compact) {
        int stripe = compact ? 5 : 8;
        context.method_25294(x + inset, y + inset, x + inset + stripe, y + height - inset, strong);
        context.method_25294(x + inset + stripe + 4, y + 19, x + width - inset, y + 21, faint);
    }

    /**
     * Common base for the three deed variants: two-pixel strong columns at both side insets, and a
     * one-pixel rule at y + 19 kept 6 pixels clear of each inset.
     */
    private static void deedBase(class_332 context, int x, int y, int width, int height, int inset, int strong, int faint) {
        context.method_25294(x + inset, y + inset, x + inset + 2, y + height - inset, strong);
        context.method_25294(x + width - inset - 2, y + inset, x + width - inset, y + height - inset, strong);
        context.method_25294(x + inset + 6, y + 19, x + width - inset - 6, y + 20, faint);
    }

    /**
     * A frame with one thin inner rule 3 pixels below its top. The rule's alpha is reset to 85,
     * whatever the incoming colour's alpha was.
     */
    private static void identityFrame(class_332 context, int x, int y, int width, int height, int color) {
        context.method_49601(x, y, width, height, color);
        context.method_25294(x + 3, y + 3, x + width - 3, y + 4, withAlpha(color, 85));
    }

    /**
     * A frame split by one vertical line a third of the way across and one horizontal line at half
     * height.
     */
    private static void ledger(class_332 context, int x, int y, int width, int height, int color) {
        context.method_49601(x, y, width, height, color);
        context.method_25294(x + width / 3, y, x + width / 3 + 1, y + height, color);
        context.method_25294(x, y + height / 2, x + width, y + height / 2 + 1, color);
    }

    /**
     * Two diagonals crossing at the centre, drawn cell by cell. Radius 9 gives 19 cells on each
     * diagonal. The 3 by 3 squares at both horizontal ends act as hilts.
     */
    private static void crossedBlades(class_332 context, int centerX, int centerY, int radius, int color) {
        for (int offset = -radius; offset <= radius; offset++) {
            context.method_25294(centerX + offset, centerY + offset, centerX + offset + 1, centerY + offset + 1, color);
            context.method_25294(centerX + offset, centerY - offset, centerX + offset + 1, centerY - offset + 1, color);
        }
        context.method_25294(centerX - radius - 2, centerY - 1, centerX - radius + 1, centerY + 2, color);
        context.method_25294(centerX + radius - 1, centerY - 1, centerX + radius + 2, centerY + 2, color);
    }

    /**
     * A dashed line with a square node at each end and a diamond at the midpoint. With node 3, the
     * left node spans x - 1 to x + 3 because node / 2 is 1.
     */
    private static void route(class_332 context, int x, int y, int width, int color, boolean compact) {
        int dash = compact ? 4 : 6;
        dashedRule(context, x, y, width, color, dash);
        int node = compact ? 3 : 4;
        context.method_25294(x - node / 2, y - node / 2, x + node, y + node, color);
        context.method_25294(x + width - node, y - node / 2, x + width + node / 2, y + node, color);
        diamond(context, x + width / 2, y, compact ? 2 : 3, color);
    }

    /**
     * Rows shrink from the left as offset grows, from the full size at the top down to one pixel.
     * Size 11 gives a triangle hugging the right side.
     */
    private static void cornerFold(class_332 context, int x, int y, int size, int color) {
        for (int offset = 0; offset < size; offset++) {
            context.method_25294(x + offset, y + offset, x + size, y + offset + 1, color);
        }
    }

    /**
     * A horizontal bar with 5-pixel-tall end ticks, from y - 2 to y + 3, at both ends.
     */
    private static void bracket(class_332 context, int centerX, int y, int halfWidth, int color) {
        context.method_25294(centerX - halfWidth, y, centerX + halfWidth, y + 1, color);
        context.method_25294(centerX - halfWidth, y - 2, centerX - halfWidth + 1, y + 3, color);
        context.method_25294(centerX + halfWidth - 1, y - 2, centerX + halfWidth, y + 3, color);
    }

    /**
     * A diamond with two tails hanging below it, from centerY + radius to centerY + 2 * radius. A
     * 2-pixel gap is left around centerX.
     */
    private static void ribbon(class_332 context, int centerX, int centerY, int radius, int color) {
        diamond(context, centerX, centerY, radius, color);
        context.method_25294(centerX - radius, centerY + radius, centerX - 1, centerY + radius * 2, color);
        context.method_25294(centerX + 1, centerY + radius, centerX + radius, centerY + radius * 2, color);
    }

    /**
     * Builds a diamond one row at a time. Each row's half-span shrinks by one per row away from
     * the centre. Radius 3 gives row widths of 1, 3, 5, 7, 5, 3 and 1.
     */
    private static void diamond(class_332 context, int centerX, int centerY, int radius, int color) {
        for (int offset = -radius; offset <= radius; offset++) {
            int span = radius - Math.abs(offset);
            context.method_25294(centerX - span, centerY + offset, centerX + span + 1, centerY + offset + 1, color);
        }
    }

    /**
     * A square bow 2 * radius wide, a stem running down from its bottom edge, and one tooth
     * pointing right at centerY + 2 * radius.
     */
    private static void key(class_332 context, int centerX, int centerY, int radius, int color) {
        context.method_49601(centerX - radius, centerY - radius, radius * 2, radius * 2, color);
        context.method_25294(centerX, centerY + radius, centerX + 1, centerY + radius * 2 + 2, color);
        context.method_25294(centerX, centerY + radius * 2, centerX + radius, centerY + radius * 2 + 1, color);
    }

    /**
     * Two parallel bars, 4 pixels apart, with a head at the right end of the upper bar and at the
     * left end of the lower bar, so they point opposite ways.
     */
    private static void exchangeArrows(class_332 context, int centerX, int centerY, int halfWidth, int color) {
        context.method_25294(centerX - halfWidth, centerY - 2, centerX + halfWidth, centerY - 1, color);
        context.method_25294(centerX - halfWidth, centerY + 2, centerX + halfWidth, centerY + 3, color);
        context.method_25294(centerX + halfWidth - 3, centerY - 4, centerX + halfWidth, centerY + 1, color);
        context.method_25294(centerX - halfWidth, centerY, centerX - halfWidth + 3, centerY + 5, color);
    }

    /**
     * Two-pixel-thick L shapes at the top-left and bottom-right inner corners only. Each arm is
     * size pixels long.
     */
    private static void warningCorners(class_332 context, int x, int y, int width, int height, int inset, int color, int size) {
        context.method_25294(x + inset, y + inset, x + inset + size, y + inset + 2, color);
        context.method_25294(x + inset, y + inset, x + inset + 2, y + inset + size, color);
        context.method_25294(x + width - inset - size, y + height - inset - 2, x + width - inset, y + height - inset, color);
        context.method_25294(x + width - inset - 2, y + height - inset - size, x + width - inset, y + height - inset, color);
    }

    /**
     * Pairs of 2 by 2 marks down both side insets, every 10 pixels (8 when compact), starting 2
     * pixels below the top inset.
     */
    private static void perforatedEdges(class_332 context, int x, int y, int width, int height, int inset, int color, boolean compact) {
        for (int py = y + inset + 2; py < y + height - inset; py += compact ? 8 : 10) {
            context.method_25294(x + inset, py, x + inset + 2, py + 2, color);
            context.method_25294(x + width - inset - 2, py, x + width - inset, py + 2, color);
        }
    }

    /**
     * Dashes of length dash, separated by equal gaps. The last dash is clipped at x + width. With
     * width 15 and dash 6, dashes cover 0 to 6 and 12 to 15. Zero or negative width draws nothing.
     */
    private static void dashedRule(class_332 context, int x, int y, int width, int color, int dash) {
        // Clamping to 1 keeps the loop step positive, so a zero or negative dash cannot stall the
        // loop.
        int safeDash = Math.max(1, dash);
        for (int px = x; px < x + width; px += safeDash * 2) {
            context.method_25294(px, y, Math.min(x + width, px + safeDash), y + 1, color);
        }
    }

    /**
     * A solid tab with a small square, at alpha 85, hanging under its right end.
     */
    private static void reportTab(class_332 context, int x, int y, int width, int height, int color) {
        context.method_25294(x, y, x + width, y + height, color);
        context.method_25294(x + width - 3, y + height, x + width, y + height + 3, withAlpha(color, 85));
    }

    /**
     * A centre diamond with two smaller ones at three radii to each side. The smaller radius never
     * drops below 1. Radius 3 gives side diamonds of radius 1 at plus and minus 9.
     */
    private static void royalNodes(class_332 context, int centerX, int centerY, int color, int radius) {
        diamond(context, centerX, centerY, radius, color);
        diamond(context, centerX - radius * 3, centerY, Math.max(1, radius - 2), color);
        diamond(context, centerX + radius * 3, centerY, Math.max(1, radius - 2), color);
    }

    /**
     * Squares of the given size inside all four inner corners.
     */
    private static void cornerNodes(class_332 context, int x, int y, int width, int height, int inset, int color, int size) {
        context.method_25294(x + inset, y + inset, x + inset + size, y + inset + size, color);
        context.method_25294(x + width - inset - size, y + inset, x + width - inset, y + inset + size, color);
        context.method_25294(x + inset, y + height - inset - size, x + inset + size, y + height - inset, color);
        context.method_25294(x + width - inset - size, y + height - inset - size, x + width - inset, y + height - inset, color);
    }

    /**
     * A plus sign whose arms reach radius pixels out from the centre in each direction.
     */
    private static void ornament(class_332 context, int centerX, int centerY, int color, int radius) {
        context.method_25294(centerX - radius, centerY, centerX + radius + 1, centerY + 1, color);
        context.method_25294(centerX, centerY - radius, centerX + 1, centerY + radius + 1, color);
    }

    /**
     * A square of side 2 * radius around the centre, crossed by lines that reach 2 pixels past it
     * on every side.
     */
    private static void target(class_332 context, int centerX, int centerY, int color, int radius) {
        context.method_49601(centerX - radius, centerY - radius, radius * 2, radius * 2, color);
        context.method_25294(centerX - radius - 2, centerY, centerX + radius + 2, centerY + 1, color);
        context.method_25294(centerX, centerY - radius - 2, centerX + 1, centerY + radius + 2, color);
    }

    /**
     * Replaces the top byte of an ARGB colour and keeps the RGB bits. Because shift binds tighter
     * than the bitwise operators, this reads as (alpha << 24) | (color & 0xFFFFFF). Alpha must be
     * 0 to 255, or it spills past the top byte.
     */
    private static int withAlpha(int color, int alpha) {
        return alpha << 24 | color & 0x00FFFFFF;
    }

    /**
     * A coarser grouping than Variant. For example, all four permit variants map to PERMIT, and
     * the GENERIC_OFFICIAL fallback maps to CERTIFICATE.
     */
    enum Family {
        LETTER,
        CONTRACT,
        CERTIFICATE,
        PERMIT,
        WARRANT,
        DEED,
        WANTED,
        RECEIPT,
        REPORT,
        DECREE
    }

    /**
     * Chooses the decoration in paintPaper and the colours in the Theme accessors. Each accessor
     * switch covers every constant, so adding one means adding a case to each.
     */
    enum Variant {
        LETTER,
        CONTRACT,
        CERTIFICATE,
        GENERAL_PERMIT,
        TRADE_PERMIT,
        WEAPON_PERMIT,
        TRAVEL_PERMIT,
        WARRANT,
        ARREST_WARRANT,
        PROPERTY_DEED,
        RENTAL_DEED,
        SALE_DEED,
        WANTED_NOTICE,
        RECEIPT,
        REPORT,
        DECREE,
        GENERIC_OFFICIAL
    }

    /**
     * The type key names the texture. The variant picks the paper colours. The accent comes from
     * forType per type key, so two keys with one variant can still differ in accent.
     */
    record Theme(String key, Variant variant, Family family, String label, String watermark, int accent, int ink, int mutedInk) {
        String readerAssetStem() {
            return "reader_" + key;
        }

        /**
         * Decides whether paintPaperBase draws the texture. A theme with any other variant needs
         * its texture file to exist.
         */
        boolean hasReaderRaster() {
            return variant != Variant.LETTER && variant != Variant.GENERIC_OFFICIAL;
        }

        /**
         * Resolves to textures/gui/document/readers/reader_<key>.png in the renrenix_rp
         * namespace. For example, "permisarme" gives reader_permisarme.png. The path is keyed by
         * the theme key, not the variant, so "grimoire" and "contrat" need separate files although
         * both use CONTRACT.
         */
        class_2960 readerTexture() {
            return new class_2960("renrenix_rp", "textures/gui/document/readers/" + readerAssetStem() + ".png");
        }

        int paperColor() {
            return switch (variant) {
                case LETTER -> 0xFFF3E4C2;
                case CONTRACT -> 0xFFE8D7B8;
                case CERTIFICATE -> 0xFFF5E8C8;
                case GENERAL_PERMIT -> 0xFFE6E0BA;
                case TRADE_PERMIT -> 0xFFE0E4C3;
                case WEAPON_PERMIT -> 0xFFE4D2B8;
                case TRAVEL_PERMIT -> 0xFFDDE3C7;
                case WARRANT -> 0xFFE8D0B8;
                case ARREST_WARRANT -> 0xFFE2C6AE;
                case PROPERTY_DEED -> 0xFFEAD7B7;
                case RENTAL_DEED -> 0xFFE6DCC0;
                case SALE_DEED -> 0xFFE9D3B5;
                case WANTED_NOTICE -> 0xFFDDC3A2;
                case RECEIPT -> 0xFFEFE3CB;
                case REPORT -> 0xFFDDD7C6;
                case DECREE -> 0xFFE8D4BD;
                case GENERIC_OFFICIAL -> 0xFFDFD0B8;
            };
        }

        /**
         * The edge is chosen by variant, while the accent is chosen by type key. Grimoire
         * therefore has the contract's blue edge but its own purple accent. For letter, arrest
         * warrant, wanted notice and generic, the edge also differs from the accent.
         */
        int paperEdge() {
            return switch (variant) {
                case LETTER -> 0xFF84532E;
                case CONTRACT -> 0xFF273F70;
                case CERTIFICATE -> 0xFF5A4B86;
                case GENERAL_PERMIT -> 0xFF1F6B3A;
                case TRADE_PERMIT -> 0xFF176B5B;
                case WEAPON_PERMIT -> 0xFF70422A;
                case TRAVEL_PERMIT -> 0xFF2B5980;
                case WARRANT -> 0xFF8A1E1E;
                case ARREST_WARRANT -> 0xFF541010;
                case PROPERTY_DEED -> 0xFF8A5A22;
                case RENTAL_DEED -> 0xFF6B5930;
                case SALE_DEED -> 0xFF8B4C2D;
                case WANTED_NOTICE -> 0xFF7E1414;
                case RECEIPT -> 0xFF604A88;
                case REPORT -> 0xFF4D5D73;
                case DECREE -> 0xFF56102E;
                case GENERIC_OFFICIAL -> 0xFF745225;
            };
        }

        int paperHighlight() {
            return switch (variant) {
                case LETTER -> 0xFFFFF2D2;
                case CONTRACT -> 0xFFF7E8C9;
                case CERTIFICATE -> 0xFFFFF7DE;
                case GENERAL_PERMIT -> 0xFFF4F0CC;
                case TRADE_PERMIT -> 0xFFF0F4D8;
                case WEAPON_PERMIT -> 0xFFF4E3CB;
                case TRAVEL_PERMIT -> 0xFFEEF5DA;
                case WARRANT -> 0xFFF9E0C8;
                case ARREST_WARRANT -> 0xFFF1D3BD;
                case PROPERTY_DEED -> 0xFFF8E6C9;
                case RENTAL_DEED -> 0xFFF5EACF;
                case SALE_DEED -> 0xFFF8E1C7;
                case WANTED_NOTICE -> 0xFFEBCFAE;
                case RECEIPT -> 0xFFFFF2DB;
                case REPORT -> 0xFFEDE8D8;
                case DECREE -> 0xFFF7E2CD;
                case GENERIC_OFFICIAL -> 0xFFEEDDC5;
            };
        }

        /**
         * Dark base colour, one per variant.
         */
        int chromeColor() {
            return switch (variant) {
                case LETTER -> 0xFF261316;
                case CONTRACT -> 0xFF10182A;
                case CERTIFICATE -> 0xFF211832;
                case GENERAL_PERMIT -> 0xFF10251A;
                case TRADE_PERMIT -> 0xFF0D2623;
                case WEAPON_PERMIT -> 0xFF291A13;
                case TRAVEL_PERMIT -> 0xFF102333;
                case WARRANT -> 0xFF2A1114;
                case ARREST_WARRANT -> 0xFF210A0C;
                case PROPERTY_DEED -> 0xFF2A2014;
                case RENTAL_DEED -> 0xFF252217;
                case SALE_DEED -> 0xFF2B1B15;
                case WANTED_NOTICE -> 0xFF24100F;
                case RECEIPT -> 0xFF211B2C;
                case REPORT -> 0xFF18202B;
                case DECREE -> 0xFF260F1C;
                case GENERIC_OFFICIAL -> 0xFF211A14;
            };
        }

        /**
         * Variants flagged here get a light title ink in titleInk. All others use the shared dark
         * ink.
         */
        boolean darkTitle() {
            return switch (variant) {
                case LETTER, CONTRACT, WEAPON_PERMIT, WARRANT, ARREST_WARRANT, REPORT, DECREE -> true;
                default -> false;
            };
        }

        /**
         * Returns the light colour for dark-title variants. Otherwise it returns the ink set in
         * theme(), which is the same for every theme.
         */
        int titleInk() {
            return darkTitle() ? 0xFFFFE7A0 : ink;
        }
    }
}
