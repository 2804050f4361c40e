/*
 * Builds a styled class_5250 from a string plus CSS font-family and font-weight values. The family
 * and weight pick a class_2960 provider through RenrenixFontRegistry, and the text is
 * NFC-normalized. A style from class_2583.field_24360 then receives that provider through
 * method_27704 and a bold flag from CssFontWeight.isBold through method_10982. Overloads without a
 * weight use "normal".
 */
package fr.renrenix.rp.client.ui.engine.render;

import java.text.Normalizer;
import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_5250;

/**
 * Converts declarative CSS font intent into stable Renrenix font components.
 */
public final class CssFontFamily {
    private CssFontFamily() {
    }

    public static class_2960 resolveProvider(String rawFamily) {
        return resolveProvider(rawFamily, "normal");
    }

    public static class_2960 resolveProvider(String rawFamily, String rawWeight) {
        return RenrenixFontRegistry.resolve(rawFamily, rawWeight).provider();
    }

    public static class_5250 text(String value, String rawFamily) {
        return text(value, rawFamily, "normal");
    }

    public static class_5250 text(String value, String rawFamily, String rawWeight) {
        return text(value, resolveProvider(rawFamily, rawWeight), rawWeight);
    }

    public static class_5250 text(String value, class_2960 provider, String rawWeight) {
        // NFC gives canonically equivalent character sequences the same composed code points; a
        // null value becomes an empty string.
        String normalized = Normalizer.normalize(
                Objects.requireNonNullElse(value, ""), Normalizer.Form.NFC);
        return class_2561.method_43470(normalized).method_10862(class_2583.field_24360
                .method_27704(Objects.requireNonNull(provider, "provider"))
                .method_10982(CssFontWeight.isBold(rawWeight)));
    }
}
