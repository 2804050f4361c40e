/*
 * Describes a data-driven spell and rejects at construction any definition outside fixed limits,
 * so every instance has passed these checks. The other methods read only the validated fields to
 * classify the spell, label its effects and produce a MagicSpell that runs through
 * MagicRuntime::cast. Nested Effect records validate their own status, duration and amplifier.
 */
package fr.renrenix.rp.magic;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public record SpellDefinition(
        String id, String name, MagicElement school, MagicTier rank, String behavior, int manaCost,
        int cooldownTicks, int castTimeTicks, int range, float damage, double radius, double projectileSpeed,
        int durationTicks, List<Effect> effects, String visual, String sound, String animation,
        String rpDescription, String gameplayDescription) {
    public static final int MAX_RANGE = 48;
    public static final float MAX_DAMAGE = 40;
    /**
     * 2400 ticks; the same cap applies to spell durations and to effect durations.
     */
    public static final int MAX_DURATION_TICKS = 20 * 120;
    public static final int MAX_DESCRIPTION_LENGTH = 768;
    /**
     * behavior must be one of these exact uppercase strings, because healing and type switch on
     * them.
     */
    public static final Set<String> BEHAVIORS = Set.of("PROJECTILE", "RAY", "CONE", "BURST", "WALL", "ZONE", "DASH", "BLINK",
            "HEAL", "CLEANSE", "SHIELD", "DETECT", "LIGHT", "PULL", "PUSH", "LIFT", "MARK", "DISPEL", "RIFT", "PHASE", "ECHO");
    /**
     * Each status here has a label in effectsDescription.
     */
    public static final Set<String> STATUSES = Set.of("burn", "wet", "frost", "electrified", "slow", "shadow",
            "weakness", "protection", "veil", "drain", "mark", "light");

    public SpellDefinition {
        // Ids are 2 to 64 characters: a lowercase letter followed by 1 to 63 lowercase letters,
        // digits or underscores.
        if (id == null || !id.matches("[a-z][a-z0-9_]{1,63}")) {
            throw new IllegalArgumentException("Invalid spell id");
        }
        if (name == null || name.isBlank() || name.length() > 64) {
            throw new IllegalArgumentException(id + ": name");
        }
        // school and rank must already be canonical values; a legacy alias is refused, not
        // converted.
        if (school == null || school != school.canonical()) {
            throw new IllegalArgumentException(id + ": legacy school");
        }
        if (rank == null || rank != rank.canonical()) {
            throw new IllegalArgumentException(id + ": legacy rank");
        }
        if (!BEHAVIORS.contains(behavior)) {
            throw new IllegalArgumentException(id + ": behavior");
        }
        // Each numeric field is range-checked: non-finite floats and doubles are refused,
        // projectile speed must be strictly positive, and the radius cap depends on the id through
        // MagicUltimatePolicy.maximumRadius.
        if (manaCost < 1 || manaCost > 500 || cooldownTicks < 20 || cooldownTicks > 12_000
                || castTimeTicks < 1 || castTimeTicks > 200 || range < 0 || range > MAX_RANGE
                || !Float.isFinite(damage) || damage < 0 || damage > MAX_DAMAGE
                || !Double.isFinite(radius) || radius < 0 || radius > MagicUltimatePolicy.maximumRadius(id)
                || !Double.isFinite(projectileSpeed) || projectileSpeed <= 0 || projectileSpeed > 3
                || durationTicks < 0 || durationTicks > MAX_DURATION_TICKS) {
            throw new IllegalArgumentException(id + ": bounds");
        }
        // The effect list is replaced by an unmodifiable copy, with null becoming empty, so later
        // changes to the caller's list do not reach the record.
        effects = List.copyOf(effects == null ? List.of() : effects);
        if (effects.size() > 6) {
            throw new IllegalArgumentException(id + ": effects");
        }
        // visual, sound and animation must each be 1 to 40 lowercase letters or underscores.
        for (String value : List.of(visual, sound, animation)) if (!value.matches("[a-z_]{1,40}")) {
            throw new IllegalArgumentException(id + ": presentation profile");
        }
        // Descriptions may be empty but not null, and no longer than 768 characters.
        if (rpDescription == null || gameplayDescription == null
                || rpDescription.length() > MAX_DESCRIPTION_LENGTH
                || gameplayDescription.length() > MAX_DESCRIPTION_LENGTH) {
            throw new IllegalArgumentException(id + ": description");
        }
    }

    /**
     * Only the ETHER school counts as restricted.
     */
    public boolean restricted() {
        return school == MagicElement.ETHER;
    }

    public boolean healing() {
        return behavior.equals("HEAL") || behavior.equals("CLEANSE");
    }

    public boolean hasEffect(String status) {
        return effects.stream().anyMatch(effect -> effect.status().equals(status));
    }

    /**
     * Repeated statuses produce one label. Example: effects burn, burn, frost give Brûlure ·
     * Givre.
     */
    public String effectsDescription() {
        return effects.stream().map(effect -> switch (effect.status()) {
            case "burn" -> "Brûlure";
            case "wet" -> "Humide";
            case "frost" -> "Givre";
            case "electrified" -> "Électrifié";
            case "slow" -> "Ralentissement";
            case "shadow" -> "Obscurcissement";
            case "weakness" -> "Affaiblissement";
            case "protection" -> "Protection";
            case "veil" -> "Voile";
            case "drain" -> "Absorption limitée";
            case "mark" -> "Marque";
            case "light" -> "Vision nocturne";
            // Not reached for constructed effects, because Effect admits only STATUSES entries and
            // each one has a case above.
            default -> "";
        }).distinct().collect(java.util.stream.Collectors.joining(" · "));
    }

    public MagicSpellType type() {
        return switch (behavior) {
            case "HEAL", "CLEANSE" -> MagicSpellType.RENFORT;
            case "SHIELD", "WALL", "PHASE" -> MagicSpellType.DEFENSE;
            case "DETECT", "DASH", "BLINK", "LIGHT" -> MagicSpellType.UTILITAIRE;
            case "PULL", "LIFT", "MARK" -> MagicSpellType.ALTERATION;
            // DISPEL and ECHO count as attacks only when damage is above zero; unlisted behaviors
            // such as PROJECTILE or BURST are always attacks.
            case "DISPEL", "ECHO" -> damage > 0 ? MagicSpellType.ATTAQUE : MagicSpellType.UTILITAIRE;
            default -> MagicSpellType.ATTAQUE;
        };
    }

    /**
     * Only id, name, school, rank, type, mana cost, cooldown and range are passed to MagicSpell,
     * with MagicRuntime::cast as its action.
     */
    MagicSpell asSpell() {
        return new MagicSpell(id, name, school, rank, type(), manaCost, cooldownTicks, range, MagicRuntime::cast);
    }

    public record Effect(String status, int durationTicks, int amplifier) {
        public Effect {
            // An effect needs a status from STATUSES, a duration of 0 to 2400 ticks and an
            // amplifier of 0 to 2.
            if (!STATUSES.contains(status) || durationTicks < 0 || durationTicks > MAX_DURATION_TICKS
                    || amplifier < 0 || amplifier > 2) {
                throw new IllegalArgumentException("Invalid magic effect");
            }
        }
    }
}
