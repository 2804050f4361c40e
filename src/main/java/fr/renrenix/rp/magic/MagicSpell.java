/*
 * Holds one spell's fixed stats and its cast action, reaches its catalogue definition by id
 * through MagicSpells, and builds the French summary line shown to players.
 */
package fr.renrenix.rp.magic;

import fr.renrenix.rp.utils.RpText;

import java.util.Locale;

/** Immutable spell record; the displayed name is made chat-safe. */
public record MagicSpell(String id, String displayName, MagicElement element,
                         MagicTier tier, MagicSpellType type, int manaCost,
                         int cooldownTicks, int range, SpellAction action) {
    public SpellDefinition definition() { return MagicSpells.definition(id); }
    /**
     * Overrides the record accessor, so the stored name stays raw and every read, including
     * summary, gets the chatSafe form.
     */
    @Override public String displayName() { return clean(displayName); }
    public String summary() {
        // Rounds ticks up to whole seconds: 21 ticks gives (21 + 19) / 20 = 2 s, and 20 ticks
        // gives 1 s.
        int recoverySeconds = (MagicCastTimingPolicy.effectiveBaseCooldownTicks(this) + 19) / 20;
        SpellDefinition definition = definition();
        // With no catalogue definition, the tier's default cast time is used; 30 ticks prints as
        // 1,5 under the French locale.
        double castSeconds = (definition == null ? MagicCastTimingPolicy.castTimeTicks(tier) : definition.castTimeTicks()) / 20.0;
        return displayName() + " - " + tier.displayName() + " - " + element.displayName()
                + " - " + type.displayName() + " - " + manaCost + " points de mana - incantation "
                + String.format(Locale.FRANCE, "%.1f", castSeconds) + " s - récupération "
                + recoverySeconds + " s";
    }

    private static String clean(String value) {
        return RpText.chatSafe(value);
    }
    @FunctionalInterface public interface SpellAction { boolean cast(MagicCastContext context); }
}
