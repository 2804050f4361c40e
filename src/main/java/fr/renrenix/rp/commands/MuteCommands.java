/*
 * Registers the staff-only /mute, /mutelist and /unmute commands. Mute validates the type word and
 * the duration string, then asks MuteManager to record the mute. Only after a successful change
 * does it reply to staff, warn the target and write a staff log line. Unmute identifies the player
 * by a plain word, so the suggestions come from MuteManager's active mutes rather than from online
 * players. Mutelist pages through MuteManager.list.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.data.MuteDuration;
import fr.renrenix.rp.data.MuteManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_3222;

public final class MuteCommands {
	/**
	 * Rows per /mutelist page.
	 */
	private static final int PAGE_SIZE = 6;
	/**
	 * These lists only feed tab completion. Any other word still reaches Type.parse or
	 * MuteDuration.parseMillis, which do the real validation.
	 */
	private static final List<String> TYPE_NAMES = List.of("vocal", "textuel", "les_deux");
	private static final List<String> DURATION_EXAMPLES = List.of("30s", "30m", "1h", "6h", "1j", "7j");
	private static final SuggestionProvider<class_2168> TYPE_SUGGESTIONS =
			(context, builder) -> class_2172.method_9265(TYPE_NAMES, builder);
	private static final SuggestionProvider<class_2168> DURATION_SUGGESTIONS =
			(context, builder) -> class_2172.method_9265(DURATION_EXAMPLES, builder);
	/**
	 * Evaluated each time suggestions are requested, so they follow the current set of active
	 * mutes.
	 */
	private static final SuggestionProvider<class_2168> ACTIVE_MUTE_SUGGESTIONS =
			(context, builder) -> class_2172.method_9265(MuteManager.suggestions(), builder);

	private MuteCommands() {
	}

	/**
	 * The mute target is resolved as an online player from the entity argument. Unmute takes a raw
	 * word, so it can also name someone who is not connected.
	 */
	public static void register(CommandDispatcher<class_2168> dispatcher) {
		dispatcher.register(class_2170.method_9247("mute")
				.requires(RenrenixPermissions::isStaff)
				.then(class_2170.method_9244("joueur", class_2186.method_9305())
						.then(class_2170.method_9244("type", StringArgumentType.word())
								.suggests(TYPE_SUGGESTIONS)
								.then(class_2170.method_9244("temps", StringArgumentType.word())
										.suggests(DURATION_SUGGESTIONS)
										.executes(context -> mute(
												context.getSource(),
												class_2186.method_9315(context, "joueur"),
												StringArgumentType.getString(context, "type"),
												StringArgumentType.getString(context, "temps")
										))))));
		dispatcher.register(class_2170.method_9247("mutelist")
				.requires(RenrenixPermissions::isStaff)
				.executes(context -> list(context.getSource(), 1))
				.then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
						.executes(context -> list(context.getSource(), IntegerArgumentType.getInteger(context, "page")))));
		dispatcher.register(class_2170.method_9247("unmute")
				.requires(RenrenixPermissions::isStaff)
				.then(class_2170.method_9244("joueur", StringArgumentType.word())
						.suggests(ACTIVE_MUTE_SUGGESTIONS)
						.executes(context -> unmute(context.getSource(), StringArgumentType.getString(context, "joueur")))));
	}

	private static int mute(
			class_2168 source,
			class_3222 target,
			String rawType,
			String rawDuration
	) {
		// The type is checked before the duration, so a command with both wrong only reports the
		// type.
		MuteManager.Type type = MuteManager.Type.parse(rawType);
		if (type == null) {
			CommandSupport.reply(source, RpText.error("Type invalide. Utilisez vocal, textuel ou les_deux."));
			return 0;
		}
		long duration = MuteDuration.parseMillis(rawDuration);
		// A result of zero or less is treated as a parse failure; per the message, the unit
		// suffixes are s, m, h, j or d with a 365-day maximum.
		if (duration <= 0) {
			CommandSupport.reply(source, RpText.error("Durée invalide. Utilisez s, m, h, j ou d (maximum 365j)."));
			return 0;
		}

		MuteManager.ChangeResult result = MuteManager.mute(
				source.method_9211(),
				target,
				type,
				duration,
				CommandSupport.actor(source)
		);
		if (!result.success()) {
			CommandSupport.reply(source, RpText.error(result.message()));
			return 0;
		}

		String durationLabel = MuteDuration.format(duration);
		String playerName = target.method_7334().getName();
		CommandSupport.reply(source, RpText.success(
				playerName + " est muet " + typeLabel(type) + " pendant " + durationLabel + "."
		));
		target.method_7353(RpText.warning(
				"Vous êtes muet " + typeLabel(type) + " pendant " + durationLabel + "."
		), false);
		// Logs the UUID and the raw duration in milliseconds instead of the display name and
		// label, so log entries stay exact.
		CommandSupport.staffLog(source, "mute target=" + target.method_5845() + " type=" + type.id() + " duration=" + duration);
		return 1;
	}

	private static int unmute(class_2168 source, String target) {
		MuteManager.ChangeResult result = MuteManager.unmute(
				source.method_9211(),
				target,
				CommandSupport.actor(source)
		);
		if (!result.success()) {
			CommandSupport.reply(source, RpText.error(result.message()));
			return 0;
		}

		MuteManager.MuteState removed = result.state();
		CommandSupport.reply(source, RpText.success(
				"Mute vocal et textuel retiré pour " + removed.displayName() + "."
		));
		// The player is looked up by the removed state's UUID; it is null when offline, and then
		// only the staff member gets a reply.
		class_3222 online = source.method_9211().method_3760().method_14602(removed.uuid());
		if (online != null) {
			online.method_7353(RpText.success("Votre mute vocal et textuel a été retiré."), false);
		}
		CommandSupport.staffLog(source, "unmute target=" + removed.uuid());
		return 1;
	}

	/**
	 * Pages are counted by ceiling division. With 13 mutes, pages = (13+5)/6 = 3, and a request
	 * for page 5 is clamped to 3, giving from=12 and to=13, one row. An empty list still yields a
	 * header showing "1/1". The return value is the total number of mutes, not the rows shown.
	 */
	private static int list(class_2168 source, int requestedPage) {
		List<MuteManager.MuteState> mutes = MuteManager.list(source.method_9211());
		int pages = Math.max(1, (mutes.size() + PAGE_SIZE - 1) / PAGE_SIZE);
		int page = Math.min(requestedPage, pages);
		int from = Math.min((page - 1) * PAGE_SIZE, mutes.size());
		int to = Math.min(from + PAGE_SIZE, mutes.size());
		long now = System.currentTimeMillis();

		CommandSupport.reply(source, RpText.header("Mutes actifs · page " + page + "/" + pages));
		if (mutes.isEmpty()) {
			CommandSupport.reply(source, RpText.info("Aucun mute actif."));
			return 1;
		}
		for (MuteManager.MuteState mute : mutes.subList(from, to)) {
			CommandSupport.reply(source, RpText.field(
					mute.displayName() + " (" + mute.uuid() + ")",
					activeChannels(mute, now)
			));
		}
		return mutes.size();
	}

	/**
	 * Each channel is checked against the same timestamp as the rest of the listing. If neither
	 * channel is still active at that instant, the field text is empty.
	 */
	private static String activeChannels(MuteManager.MuteState mute, long now) {
		List<String> channels = new ArrayList<>();
		if (mute.textMuted(now)) {
			channels.add("textuel " + MuteDuration.format(mute.textRemaining(now)));
		}
		if (mute.voiceMuted(now)) {
			channels.add("vocal " + MuteDuration.format(mute.voiceRemaining(now)));
		}
		return String.join(" · ", channels);
	}

	/**
	 * The switch has no default, so adding a Type constant requires a new case here before the
	 * code compiles.
	 */
	private static String typeLabel(MuteManager.Type type) {
		return switch (type) {
			case VOCAL -> "vocalement";
			case TEXTUEL -> "textuellement";
			case LES_DEUX -> "vocalement et textuellement";
		};
	}
}
