/*
 * Maps a requested property menu page to the page the viewer may actually see, and falls back to a
 * default page when the access flags rule the request out. The shorter overloads pass
 * hasProtectedChests=false and designatedGuild=true.
 */
package fr.renrenix.rp.data;

import java.util.Locale;

public final class PropertyMenuPagePolicy {
	public static final int DEFAULT_PAGE = -1;
	public static final int PLACE_PAGE = 0;
	public static final int BANK_PAGE = 1;
	public static final int GUILD_PAGE = 2;
	public static final int DIPLOMACY_PAGE = 3;

	private PropertyMenuPagePolicy() {
	}

	public static int resolve(int requestedPage, boolean hasGuild, boolean canManageResidents, boolean canViewBank) {
		return resolve(requestedPage, hasGuild, canManageResidents, canViewBank, false);
	}

	public static int resolve(int requestedPage, boolean hasGuild, boolean canManageResidents, boolean canViewBank, boolean hasProtectedChests) {
		return resolve(requestedPage, hasGuild, canManageResidents, canViewBank, hasProtectedChests, true);
	}

	/**
	 * The type match ignores case and surrounding whitespace, and null never matches.
	 */
	public static boolean isGuildType(String type) {
		String value = type == null ? "" : type.strip().toLowerCase(Locale.ROOT);
		return value.equals("guilde") || value.equals("guilde secondaire") || value.equals("maison de guilde");
	}

	public static int resolve(int requestedPage, boolean hasGuild, boolean canManageResidents, boolean canViewBank, boolean hasProtectedChests, boolean designatedGuild) {
		// The fallback uses the same guild-and-designated pair as the guild and diplomacy cases,
		// so a refused guild request falls back to PLACE_PAGE. The bank page is granted by
		// protected chests alone, or by a guild plus bank rights, even without the designated
		// flag.
		int fallback = defaultPage(hasGuild && designatedGuild, canManageResidents);
		return switch (requestedPage) {
			case PLACE_PAGE -> PLACE_PAGE;
			case BANK_PAGE -> hasProtectedChests || hasGuild && canViewBank ? BANK_PAGE : fallback;
			case GUILD_PAGE -> hasGuild && designatedGuild ? GUILD_PAGE : fallback;
			case DIPLOMACY_PAGE -> hasGuild && designatedGuild ? DIPLOMACY_PAGE : fallback;
			default -> fallback;
		};
	}

	/**
	 * canManageResidents is not consulted, so the result is only ever GUILD_PAGE or PLACE_PAGE.
	 */
	private static int defaultPage(boolean hasGuild, boolean canManageResidents) {
		if (hasGuild)
			return GUILD_PAGE;
		return PLACE_PAGE;
	}
}
