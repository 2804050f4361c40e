/*
 * Registers /showtoast, gated by canUseStaffPanel, which sends a titled notice from
 * GameplayFeedback.customText to the sender, one chosen player, or every online player. copy
 * builds the same titre/message argument chain for each audience, giving four paths: bare, "all",
 * "cible all" and "cible <joueur>". The executor trims, validates, resolves recipients, sends one
 * shared text to each and returns the recipient count.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import fr.renrenix.rp.notifications.GameplayFeedback;
import fr.renrenix.rp.permissions.RenrenixPermissions;

import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class ShowToastCommands {
    /**
     * One shared exception for every validation failure, so the sender sees both limits whichever
     * rule failed.
     */
    private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(
            class_2561.method_43470("Titre requis (64 caractères maximum) et message requis (320 caractères maximum).")
    );

    /**
     * Chooses how copy's executor resolves recipients; PLAYER is only used where a "joueur"
     * argument precedes the chain.
     */
    private enum Audience { SELF, PLAYER, ALL }

    private ShowToastCommands() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("showtoast").requires(RenrenixPermissions::canUseStaffPanel)
                .then(copy(Audience.SELF))
                .then(class_2170.method_9247("all").then(copy(Audience.ALL)))
                .then(class_2170.method_9247("cible")
                        .then(class_2170.method_9247("all").then(copy(Audience.ALL)))
                        .then(class_2170.method_9244("joueur", class_2186.method_9305()).then(copy(Audience.PLAYER)))));
    }

    /**
     * The title is a single string argument, so a multi-word title needs quotes; the message is
     * greedy and takes the rest of the line.
     */
    private static ArgumentBuilder<class_2168, ?> copy(Audience audience) {
        return class_2170.method_9244("titre", StringArgumentType.string())
                .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                        .executes(context -> {
                            class_2168 source = context.getSource();
                            // The permission is checked again at execution and fails with 0 and no
                            // message.
                            if (!RenrenixPermissions.canUseStaffPanel(source)) return 0;
                            String title = StringArgumentType.getString(context, "titre").trim();
                            String message = StringArgumentType.getString(context, "message").trim();
                            // Validation runs before recipients are resolved, so invalid text
                            // throws before anyone receives anything.
                            validate(title, message);
                            List<class_3222> recipients = switch (audience) {
                                case SELF -> List.of(source.method_9207());
                                case PLAYER -> List.of(class_2186.method_9315(context, "joueur"));
                                // The online list is copied into a fixed list; with nobody online
                                // it is empty and the command returns 0.
                                case ALL -> List.copyOf(source.method_9211().method_3760().method_14571());
                            };
                            class_2561 notice = GameplayFeedback.customText(title, message);
                            recipients.forEach(player -> player.method_7353(notice, false));
                            source.method_9226(() -> class_2561.method_43470(audience == Audience.ALL
                                            ? "Notification envoyée à " + recipients.size() + " joueur" + (recipients.size() == 1 ? "" : "s") + " connecté" + (recipients.size() == 1 ? "" : "s") + "."
                                            : "Notification envoyée à " + recipients.get(0).method_7334().getName() + "."), false);
                            // The result is the number of recipients, for example 3 when three
                            // players are online and "all" is used.
                            return recipients.size();
                        }));
    }

    /**
     * Limits count code points rather than chars, so a title of 64 emoji passes although its
     * length() is 128; the caller trims first, so the limits apply to the trimmed text.
     */
    static void validate(String title, String message) throws CommandSyntaxException {
        if (title == null || message == null || title.isBlank() || message.isBlank()
                || title.codePointCount(0, title.length()) > 64
                || message.codePointCount(0, message.length()) > 320) {
            throw INVALID.create();
        }
    }
}
