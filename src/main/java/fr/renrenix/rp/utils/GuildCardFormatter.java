/*
 * Builds the guild card chat text from either an RpProfile or raw strings, with one line per field
 * joined by newline components. The guild title and role-play title lines appear only when they
 * are non-null and not blank, and so does the trailing housing line. The name, first name,
 * occupation, code, rank and reputation lines always appear, and the code goes through
 * RpText.codeField instead of RpText.field.
 */
package fr.renrenix.rp.utils;

import fr.renrenix.rp.data.RpProfile;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

public final class GuildCardFormatter {
    private GuildCardFormatter() {}

    public static class_5250 fromProfile(RpProfile profile) {
        // The empty housing string means the card has no housing line.
        return fromProfile(profile, "");
    }

    public static class_5250 fromProfile(RpProfile profile, String housing) {
        return build(
            profile.getLastName(),
            profile.getFirstName(),
            profile.getVisibleOccupation(),
            profile.getFormattedCode(),
            profile.getGuildRank(),
            profile.getGuildTitle(),
            profile.getRpTitle(),
            profile.getReputation() + " (" + profile.getReputationTitle() + ")",
            housing
        );
    }

    public static class_5250 build(
            String last,
            String first,
            String occupation,
            String code,
            String rank,
            String guildTitle,
            String rpTitle,
            String reputation) {
        // Passes an empty housing so that this overload produces no housing line.
        return build(last, first, occupation, code, rank, guildTitle, rpTitle, reputation, "");
    }

    public static class_5250 build(
            String last,
            String first,
            String occupation,
            String code,
            String rank,
            String guildTitle,
            String rpTitle,
            String reputation,
            String housing) {
        // method_10852 appends to the same text object, so the conditional steps below add to this
        // chain rather than building a new one.
        class_5250 text = RpText.header("Plaquette de Guilde")
            .method_10852(class_2561.method_43470("\n"))
            .method_10852(RpText.field("Nom", last))
            .method_10852(class_2561.method_43470("\n"))
            .method_10852(RpText.field("Prénom", first))
            .method_10852(class_2561.method_43470("\n"))
            .method_10852(RpText.field("Occupation", occupation))
            .method_10852(class_2561.method_43470("\n"));
        if (guildTitle != null && !guildTitle.isBlank()) {
            text.method_10852(RpText.field("Titre de Guilde", guildTitle)).method_10852(class_2561.method_43470("\n"));
        }
        if (rpTitle != null && !rpTitle.isBlank()) {
            text.method_10852(RpText.field("Titre", rpTitle)).method_10852(class_2561.method_43470("\n"));
        }
        text.method_10852(RpText.codeField("Code", code))
            .method_10852(class_2561.method_43470("\n"))
            .method_10852(RpText.field("Rang", rank))
            .method_10852(class_2561.method_43470("\n"))
            .method_10852(RpText.field("Réputation", reputation));
        // The newline is added before the housing line because the reputation line has none after
        // it. Without housing, the card ends with no trailing newline.
        if (housing != null && !housing.isBlank()) {
            text.method_10852(class_2561.method_43470("\n")).method_10852(RpText.field("Logement", housing));
        }
        return text;
    }
}
