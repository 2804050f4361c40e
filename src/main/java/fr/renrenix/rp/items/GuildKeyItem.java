/*
 * Presents a guild key with a fixed display name and a tooltip. When the stack's NBT holds a
 * RenrenixKey compound, the tooltip shows the access type, access name and owner code, plus a
 * revoked line if flagged. A right-click usage hint always ends the tooltip.
 */
package fr.renrenix.rp.items;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;

public final class GuildKeyItem extends class_1792 {

    public GuildKeyItem(final class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_2561 method_7864(final class_1799 stack) {
        return class_2561.method_43470("Clé de Guilde d'Renrenix")
                .method_27692(class_124.field_1065);
    }

    @Override
    public void method_7851(
            final class_1799 stack,
            final class_1937 world,
            final List<class_2561> tooltip,
            final class_1836 context
    ) {
        final class_2487 root = stack.method_7969();
        // Key details appear only when an RenrenixKey compound is present. The usage hint is
        // always added.
        if (root != null && root.method_10545("RenrenixKey")) {
            final class_2487 key = root.method_10562("RenrenixKey");
            // The type goes through `readableType`, and the name and owner lines print the stored
            // strings unchanged.
            tooltip.add(class_2561.method_43470("Accès : " + readableType(key.method_10558("accessType")))
                    .method_27692(class_124.field_1080));
            tooltip.add(class_2561.method_43470(key.method_10558("accessName")).method_27692(class_124.field_1063));
            tooltip.add(class_2561.method_43470("Propriétaire : Code " + key.method_10558("ownerProfileId"))
                    .method_27692(class_124.field_1063));
            // The revoked line is only added when the flag is true. A non-revoked key adds
            // nothing, so the tooltip never says it is valid.
            if (key.method_10577("revoked")) {
                tooltip.add(class_2561.method_43470("Clé révoquée").method_27692(class_124.field_1061));
            }
        }
        tooltip.add(class_2561.method_43470("Faites clic droit sur la porte correspondante.").method_27692(class_124.field_1063));
    }

    /**
     * ROOM, PROPERTY and GUILD become French labels. Any other value falls through unchanged, so
     * an unknown type still produces a readable line instead of being dropped.
     */
    private static String readableType(final String type) {
        return switch (type) {
            case "ROOM" -> "Chambre";
            case "PROPERTY" -> "Propriété";
            case "GUILD" -> "Guilde";
            default -> type;
        };
    }
}
