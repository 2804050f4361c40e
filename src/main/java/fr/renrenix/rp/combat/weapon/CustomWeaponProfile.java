package fr.renrenix.rp.combat.weapon;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import fr.renrenix.rp.items.RoleEquipmentRules;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.DoublePredicate;

import net.minecraft.class_1304;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1811;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_5134;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * Réglages serveur d'un outil ou d'une arme.
 *
 * Les valeurs sont des données d'items nommées et versionnées. Une donnée absente signifie que
 * le comportement vanilla existant est conservé.
 */
public final class CustomWeaponProfile {

    public static final String ROOT_NBT_KEY = "RenrenixRP";
    /**
     * Every value key has a version key written beside it. Readers reject a present version other
     * than this one, but accept a missing one.
     */
    public static final int DATA_VERSION = 1;

    public static final String RANGE_NBT_KEY = "CustomMeleeRange";
    public static final String RANGE_VERSION_NBT_KEY = "CustomMeleeRangeVersion";
    public static final String WEIGHT_NBT_KEY = "WeaponWeightClass";
    public static final String MOVEMENT_MULTIPLIER_NBT_KEY = "WeaponMovementMultiplier";
    public static final String WEIGHT_VERSION_NBT_KEY = "WeaponWeightVersion";
    /**
     * Vitesse d'attaque souhaitée, exprimée en attaques/seconde.
     *
     * La valeur est convertie en modificateur vanilla de vitesse d'attaque ; les dommages de l'outil ou de l'arme
     * ne sont pas modifiés.
     */
    public static final String ATTACK_SPEED_NBT_KEY = "CustomMeleeAttackSpeed";
    public static final String ATTACK_SPEED_VERSION_NBT_KEY = "CustomMeleeAttackSpeedVersion";
    /** Coût d'endurance de l'arme, borné entre 0 et 100. */
    public static final String STAMINA_COST_NBT_KEY = "CustomWeaponStaminaCost";
    public static final String STAMINA_COST_VERSION_NBT_KEY = "CustomWeaponStaminaCostVersion";
    /** Durabilité maximale personnalisée d'un outil ou d'une arme. */
    public static final String MAX_DURABILITY_NBT_KEY = "CustomWeaponMaxDurability";
    public static final String MAX_DURABILITY_VERSION_NBT_KEY = "CustomWeaponMaxDurabilityVersion";

    /** Portée totale de frappe stockée : 0,5 à 12 blocs. */
    public static final double MIN_RANGE = 0.5D;
    public static final double MAX_RANGE = 12.0D;

    /** Cadence physique : 0,1 à 20 attaques/seconde. La vanilla reste la base quand aucune donnée valide n'existe. */
    public static final double MIN_ATTACK_SPEED = 0.1D;
    public static final double MAX_ATTACK_SPEED = 20.0D;

    /** Le poids de l'arme peut ralentir son porteur, mais pas au point de l'immobiliser. */
    public static final double MIN_MOVEMENT_MULTIPLIER = 0.1D;
    public static final double MAX_MOVEMENT_MULTIPLIER = 1.0D;
    public static final double MIN_STAMINA_COST = 0.0D;
    public static final double MAX_STAMINA_COST = 100.0D;
    public static final int MIN_MAX_DURABILITY = 1;
    public static final int MAX_MAX_DURABILITY = 1_000_000;
    /** Base vanilla servant à convertir les attaques/seconde en modificateur additif de l'attribut joueur. */
    private static final double VANILLA_PLAYER_ATTACK_SPEED_BASE = 4.0D;
    private static final String ATTACK_SPEED_MODIFIER_NAME = "Renrenix weapon attack speed";
    private static final String WEIGHT_MODIFIER_NAME = "Renrenix equipped weapon weight";
    /**
     * Name-based UUIDs come out identical on every run. That lets overrideAttributes find and
     * replace its own modifier instead of piling up new ones.
     */
    private static final UUID ATTACK_SPEED_MODIFIER_ID = stableId("attack_speed/mainhand");
    /**
     * Each hand has its own id, so weights held in both hands add up instead of replacing each
     * other.
     */
    private static final Map<class_1304, UUID> WEIGHT_MODIFIER_IDS = Map.of(
            class_1304.field_6173, stableId("weight/mainhand"),
            class_1304.field_6171, stableId("weight/offhand")
    );

    private CustomWeaponProfile() {
    }

    /** Libellés visibles du poids d'arme. */
    public enum WeightClass {
        VERY_LIGHT("tres_leger", "très léger"),
        LIGHT("leger", "léger"),
        NORMAL("normal", "normal"),
        HEAVY("lourd", "lourd"),
        VERY_HEAVY("tres_lourd", "très lourd"),
        CUSTOM("personnalise", "personnalisé");

        private final String id;
        private final String displayName;

        WeightClass(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public String id() {
            return id;
        }

        public String displayName() {
            return displayName;
        }

        public static Optional<WeightClass> parse(String raw) {
            // normalize strips accents and case and turns '-' and ' ' into '_', so "Très-Lourd"
            // matches "tres_lourd". Null gives "" and thus empty. Every id() written by
            // writeWeight parses back to its own constant.
            return switch (normalize(raw)) {
                case "tres_leger", "very_light", "ultralight", "ultra_light" -> Optional.of(VERY_LIGHT);
                case "leger", "light" -> Optional.of(LIGHT);
                case "normal", "moyen", "medium" -> Optional.of(NORMAL);
                case "lourd", "heavy" -> Optional.of(HEAVY);
                case "tres_lourd", "very_heavy", "massif", "massive" -> Optional.of(VERY_HEAVY);
                case "personnalise", "custom" -> Optional.of(CUSTOM);
                default -> Optional.empty();
            };
        }
    }

    /** Poids validé. Le multiplicateur reste borné entre 0,1 et 1,0. */
    public record Weight(WeightClass category, double movementMultiplier) {
        public Weight {
            // Throws rather than clamping. readWeight checks the same rules first so that stored
            // data yields empty instead of an exception.
            if (category == null || !isValidMovementMultiplier(movementMultiplier)) {
                throw new IllegalArgumentException("Poids d'arme invalide.");
            }
        }
    }

    /** Portée corps à corps personnalisée, en blocs, si et seulement si le tag serveur est valide. */
    public static OptionalDouble range(class_1799 stack) {
        return readRange(root(stack));
    }

    /** Cadence personnalisée, en attaques/seconde, si et seulement si le tag serveur est valide. */
    public static OptionalDouble attackSpeed(class_1799 stack) {
        // A ranged item never gets a custom cadence, even when the data is still stored on it.
        if (isRanged(stack)) {
            return OptionalDouble.empty();
        }
        return readAttackSpeed(root(stack));
    }

    /** Poids personnalisé, si et seulement si sa catégorie et son coefficient sont tous deux valides. */
    public static Optional<Weight> weight(class_1799 stack) {
        return readWeight(root(stack));
    }

    /** Coût personnalisé, si et seulement si la donnée stockée est finie et comprise entre 0 et 100. */
    public static OptionalDouble staminaCost(class_1799 stack) {
        return readStaminaCost(root(stack));
    }

    /** Durabilité maximale personnalisée, si et seulement si la donnée stockée est valide. */
    public static OptionalInt maxDurability(class_1799 stack) {
        return readMaxDurability(root(stack));
    }

    /** Interprétation pure d'un tag; le tag absent ou corrompu redonne la portée vanilla. */
    static OptionalDouble readRange(class_2487 root) {
        return readNumber(root, RANGE_NBT_KEY, RANGE_VERSION_NBT_KEY, CustomWeaponProfile::isValidRange);
    }

    /** Interprétation pure de la cadence; le tag absent ou corrompu redonne la vanilla. */
    static OptionalDouble readAttackSpeed(class_2487 root) {
        return readNumber(
                root,
                ATTACK_SPEED_NBT_KEY,
                ATTACK_SPEED_VERSION_NBT_KEY,
                CustomWeaponProfile::isValidAttackSpeed
        );
    }

    /** Interprétation pure du poids; les deux champs doivent être valides. */
    static Optional<Weight> readWeight(class_2487 root) {
        // 8 : tag texte, 99 : tout tag numérique
        if (!validVersion(root, WEIGHT_VERSION_NBT_KEY)
                || !root.method_10573(WEIGHT_NBT_KEY, 8)
                || !root.method_10573(MOVEMENT_MULTIPLIER_NBT_KEY, 99)) {
            return Optional.empty();
        }
        Optional<WeightClass> category = WeightClass.parse(root.method_10558(WEIGHT_NBT_KEY));
        double multiplier = root.method_10574(MOVEMENT_MULTIPLIER_NBT_KEY);
        if (category.isEmpty() || !isValidMovementMultiplier(multiplier)) {
            return Optional.empty();
        }
        return Optional.of(new Weight(category.get(), multiplier));
    }

    /** Interprétation pure du coût maximal; absent, fini hors limites ou corrompu redonne le défaut. */
    static OptionalDouble readStaminaCost(class_2487 root) {
        return readNumber(root, STAMINA_COST_NBT_KEY, STAMINA_COST_VERSION_NBT_KEY, CustomWeaponProfile::isValidStaminaCost);
    }

    /** Interprétation pure de la durabilité maximale; absente ou hors limites redonne le natif. */
    static OptionalInt readMaxDurability(class_2487 root) {
        if (!validVersion(root, MAX_DURABILITY_VERSION_NBT_KEY)
                || !root.method_10573(MAX_DURABILITY_NBT_KEY, 99)) {
            return OptionalInt.empty();
        }
        // Any numeric tag type is accepted here and read as an int.
        int value = root.method_10550(MAX_DURABILITY_NBT_KEY);
        return isValidMaxDurability(value) ? OptionalInt.of(value) : OptionalInt.empty();
    }

    /** La portée de frappe ne s'applique jamais à une arme à distance, même si des données restent présentes. */
    public static OptionalDouble effectiveMeleeRange(class_1799 stack) {
        // Unlike range(), this hides stored range on ranged items. Callers applying melee reach
        // should use this one.
        return isRanged(stack) ? OptionalDouble.empty() : range(stack);
    }

    /** Écrit une portée de mêlée validée dans la racine NBT Renrenix du stack. */
    public static void setRange(class_1799 stack, double range) {
        validateStack(stack);
        // Checks run in order: stack, then ranged, then value. Nothing is written unless all pass.
        if (isRanged(stack)) {
            throw new IllegalArgumentException("La portée de mêlée ne s'applique pas aux armes à distance.");
        }
        if (!isValidRange(range)) {
            throw new IllegalArgumentException("La portée de mêlée est hors limites.");
        }
        writeRange(stack.method_7911(ROOT_NBT_KEY), range);
    }

    /** Écrit une cadence en attaques/seconde. Les armes à distance restent protégées contre cet override. */
    public static void setAttackSpeed(class_1799 stack, double attacksPerSecond) {
        validateStack(stack);
        if (isRanged(stack)) {
            throw new IllegalArgumentException("La cadence de mêlée ne s'applique pas aux armes à distance.");
        }
        if (!isValidAttackSpeed(attacksPerSecond)) {
            throw new IllegalArgumentException("La vitesse d'attaque est hors limites.");
        }
        writeAttackSpeed(stack.method_7911(ROOT_NBT_KEY), attacksPerSecond);
    }

    /** Écrit un poids validé. La pénalité devient active uniquement si l'item est en main. */
    public static void setWeight(class_1799 stack, WeightClass category, double movementMultiplier) {
        validateStack(stack);
        writeWeight(stack.method_7911(ROOT_NBT_KEY), category, movementMultiplier);
    }

    /** Écrit un coût d'endurance validé. */
    public static void setStaminaCost(class_1799 stack, double staminaCost) {
        validateStack(stack);
        writeStaminaCost(stack.method_7911(ROOT_NBT_KEY), staminaCost);
    }

    /**
     * Fixe la durabilité maximale voulue, puis replace l'usure actuelle si elle dépasserait désormais cette limite.
     */
    public static void setMaxDurability(class_1799 stack, int maxDurability) {
        validateStack(stack);
        // Written first: an invalid maximum throws before the wear is touched.
        writeMaxDurability(stack.method_7911(ROOT_NBT_KEY), maxDurability);
        // Wear is clamped to max - 1 so the item keeps at least one point. For example, a new max
        // of 50 with wear 80 leaves wear 49.
        if (stack.method_7919() >= maxDurability) {
            stack.method_7974(maxDurability - 1);
        }
    }

    static void writeRange(class_2487 root, double range) {
        if (root == null || !isValidRange(range)) {
            throw new IllegalArgumentException("La portée de mêlée est hors limites.");
        }
        writeNumber(root, RANGE_NBT_KEY, RANGE_VERSION_NBT_KEY, range);
    }

    /** Écrit la cadence versionnée dans l'espace NBT Renrenix, sans écrire dans `AttributeModifiers`. */
    static void writeAttackSpeed(class_2487 root, double attacksPerSecond) {
        if (root == null || !isValidAttackSpeed(attacksPerSecond)) {
            throw new IllegalArgumentException("La vitesse d'attaque est hors limites.");
        }
        writeNumber(root, ATTACK_SPEED_NBT_KEY, ATTACK_SPEED_VERSION_NBT_KEY, attacksPerSecond);
    }

    /** Écrit les deux champs du poids comme une seule donnée versionnée. */
    static void writeWeight(class_2487 root, WeightClass category, double movementMultiplier) {
        if (root == null) {
            throw new IllegalArgumentException("Un conteneur NBT est requis.");
        }
        Weight value = new Weight(category, movementMultiplier);
        root.method_10569(WEIGHT_VERSION_NBT_KEY, DATA_VERSION);
        root.method_10582(WEIGHT_NBT_KEY, value.category().id());
        root.method_10549(MOVEMENT_MULTIPLIER_NBT_KEY, value.movementMultiplier());
    }

    static void writeStaminaCost(class_2487 root, double staminaCost) {
        if (root == null || !isValidStaminaCost(staminaCost)) {
            throw new IllegalArgumentException("Le coût d'endurance est hors limites.");
        }
        writeNumber(root, STAMINA_COST_NBT_KEY, STAMINA_COST_VERSION_NBT_KEY, staminaCost);
    }

    static void writeMaxDurability(class_2487 root, int maxDurability) {
        if (root == null || !isValidMaxDurability(maxDurability)) {
            throw new IllegalArgumentException("La durabilité maximale est hors limites.");
        }
        root.method_10569(MAX_DURABILITY_VERSION_NBT_KEY, DATA_VERSION);
        root.method_10569(MAX_DURABILITY_NBT_KEY, maxDurability);
    }

    /** Supprime uniquement la portée. `RenrenixRP` est retiré s'il devient totalement vide. */
    public static boolean resetRange(class_1799 stack) {
        return reset(stack, RANGE_NBT_KEY, RANGE_VERSION_NBT_KEY);
    }

    /** Supprime uniquement la cadence et préserve les autres données. */
    public static boolean resetAttackSpeed(class_1799 stack) {
        return reset(stack, ATTACK_SPEED_NBT_KEY, ATTACK_SPEED_VERSION_NBT_KEY);
    }

    /** Supprime le poids et son coefficient, puis nettoie une racine désormais vide. */
    public static boolean resetWeight(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        class_2487 root = stack.method_7941(ROOT_NBT_KEY);
        if (root == null
                || (!root.method_10545(WEIGHT_NBT_KEY) && !root.method_10545(MOVEMENT_MULTIPLIER_NBT_KEY))) {
            return false;
        }
        root.method_10551(WEIGHT_NBT_KEY);
        root.method_10551(MOVEMENT_MULTIPLIER_NBT_KEY);
        root.method_10551(WEIGHT_VERSION_NBT_KEY);
        removeEmptyRoot(stack, root);
        return true;
    }

    public static boolean resetStaminaCost(class_1799 stack) {
        return reset(stack, STAMINA_COST_NBT_KEY, STAMINA_COST_VERSION_NBT_KEY);
    }

    public static boolean resetMaxDurability(class_1799 stack) {
        boolean changed = reset(stack, MAX_DURABILITY_NBT_KEY, MAX_DURABILITY_VERSION_NBT_KEY);
        if (!changed) {
            return false;
        }
        // Once the override is gone, wear is brought back under the native maximum. A native
        // maximum of 0 or less resets wear to 0.
        int nativeMaximum = stack.method_7909().method_7841();
        if (nativeMaximum <= 0) {
            stack.method_7974(0);
        } else if (stack.method_7919() >= nativeMaximum) {
            stack.method_7974(nativeMaximum - 1);
        }
        return true;
    }

    /** Réinitialise toutes les fonctionnalités connues, en laissant toute autre donnée intacte. */
    public static boolean resetAll(class_1799 stack) {
        // Each reset gets its own variable so all five run. A chained || would stop after the
        // first that returns true.
        boolean range = resetRange(stack);
        boolean attackSpeed = resetAttackSpeed(stack);
        boolean weight = resetWeight(stack);
        boolean staminaCost = resetStaminaCost(stack);
        boolean maxDurability = resetMaxDurability(stack);
        return range || attackSpeed || weight || staminaCost || maxDurability;
    }

    /**
     * Construit la table immuable des attributs d'un stack pour un slot donné.
     *
     * Le modificateur de cadence ne concerne que la main principale : il transforme la valeur de base
     * joueur vanilla (4 attaques/s) en la cadence voulue. Les dommages ne sont jamais changés.
     */
    public static Multimap<class_1320, class_1322> overrideAttributes(
            Multimap<class_1320, class_1322> original,
            class_1304 slot,
            class_1799 stack
    ) {
        if (original == null || slot == null || stack == null || stack.method_7960()) {
            // The very same instance is returned whenever nothing applies.
            return original;
        }
        OptionalDouble speed = slot == class_1304.field_6173 ? attackSpeed(stack) : OptionalDouble.empty();
        // Weight applies in either hand. Cadence applies to field_6173 only.
        Optional<Weight> configuredWeight = slot == class_1304.field_6173 || slot == class_1304.field_6171
                ? weight(stack)
                : Optional.empty();
        if (speed.isEmpty() && configuredWeight.isEmpty()) {
            return original;
        }
        ImmutableMultimap.Builder<class_1320, class_1322> attributes = ImmutableMultimap.builder();
        UUID weightId = WEIGHT_MODIFIER_IDS.get(slot);
        for (Map.Entry<class_1320, class_1322> entry : original.entries()) {
            // With a custom speed, every class_5134.field_23723 entry from the original is
            // dropped, so the custom value replaces the item's own rather than stacking. For
            // movement, only this slot's own id is dropped; other modifiers stay.
            if ((speed.isPresent() && class_5134.field_23723.equals(entry.getKey()))
                    || (weightId != null
                    && class_5134.field_23719.equals(entry.getKey())
                    && weightId.equals(entry.getValue().method_6189()))) {
                continue;
            }
            attributes.put(entry);
        }
        if (speed.isPresent()) {
            attributes.put(class_5134.field_23723, new class_1322(
                    ATTACK_SPEED_MODIFIER_ID,
                    ATTACK_SPEED_MODIFIER_NAME,
                    speed.getAsDouble() - VANILLA_PLAYER_ATTACK_SPEED_BASE,
                    class_1322.class_1323.field_6328
            ));
        }
        configuredWeight.ifPresent(value -> {
            // The amount is multiplier - 1, so 0.7 gives -0.3. A multiplier of exactly 1.0 adds no
            // modifier at all.
            if (weightId != null && value.movementMultiplier() < MAX_MOVEMENT_MULTIPLIER) {
                attributes.put(class_5134.field_23719, new class_1322(
                        weightId,
                        WEIGHT_MODIFIER_NAME,
                        value.movementMultiplier() - MAX_MOVEMENT_MULTIPLIER,
                        class_1322.class_1323.field_6331
                ));
            }
        });
        return attributes.build();
    }

    /** Les armes à distance sont reconnues par leur classe Minecraft, par tag Renrenix explicite ou par classification. */
    public static boolean isRanged(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        // Three independent signals: the item class, the renrenix_rp:ranged_weapons tag, or a
        // BOW/CROSSBOW classification.
        if (stack.method_7909() instanceof class_1811 || isExplicitlyTaggedRanged(stack)) {
            return true;
        }
        RoleEquipmentRules.WeaponCategory category = RoleEquipmentRules.classify(stack);
        return category == RoleEquipmentRules.WeaponCategory.BOW
                || category == RoleEquipmentRules.WeaponCategory.CROSSBOW;
    }

    public static boolean isExplicitlyTaggedRanged(class_1799 stack) {
        return stack != null && !stack.method_7960() && stack.method_31573(Tags.RANGED_WEAPON_TAG);
    }

    /**
     * Tags is initialized on first use, not when CustomWeaponProfile loads.
     */
    private static final class Tags {
        private static final class_6862<class_1792> RANGED_WEAPON_TAG = class_6862.method_40092(
                class_7924.field_41197,
                new class_2960("renrenix_rp", "ranged_weapons")
        );
    }

    public static boolean isValidRange(double value) {
        // isFinite rejects NaN and infinities before the bounds. The same pattern holds in each
        // validator below.
        return Double.isFinite(value) && value >= MIN_RANGE && value <= MAX_RANGE;
    }

    public static boolean isValidAttackSpeed(double value) {
        return Double.isFinite(value)
                && value >= MIN_ATTACK_SPEED
                && value <= MAX_ATTACK_SPEED;
    }

    public static boolean isValidMovementMultiplier(double value) {
        return Double.isFinite(value)
                && value >= MIN_MOVEMENT_MULTIPLIER
                && value <= MAX_MOVEMENT_MULTIPLIER;
    }

    public static boolean isValidStaminaCost(double value) {
        return Double.isFinite(value)
                && value >= MIN_STAMINA_COST
                && value <= MAX_STAMINA_COST;
    }

    public static boolean isValidMaxDurability(int value) {
        return value >= MIN_MAX_DURABILITY && value <= MAX_MAX_DURABILITY;
    }

    /** Durabilité maximale réellement active; sans donnée valide, Minecraft conserve sa valeur native. */
    public static int effectiveMaxDurability(class_1799 stack, int nativeMaximum) {
        return maxDurability(stack).orElse(nativeMaximum);
    }

    /** Formate une valeur numérique sans jamais dépendre de la locale du client. */
    public static String format(double value) {
        // BigDecimal.valueOf throws on NaN and infinities, so those become "?".
        if (!Double.isFinite(value)) {
            return "?";
        }
        // toPlainString avoids exponents and uses '.' regardless of locale. For example, 100.0
        // gives "100" and 2.50 gives "2.5".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    private static OptionalDouble readNumber(
            class_2487 root,
            String valueKey,
            String versionKey,
            final DoublePredicate validator
    ) {
        // Type 99 accepts any numeric tag, so an int written by hand still reads as a double.
        if (!validVersion(root, versionKey) || !root.method_10573(valueKey, 99)) {
            return OptionalDouble.empty();
        }
        double value = root.method_10574(valueKey);
        return validator.test(value) ? OptionalDouble.of(value) : OptionalDouble.empty();
    }

    private static boolean validVersion(class_2487 root, String versionKey) {
        // A null root makes every reader return empty. A version key that is present but
        // non-numeric is rejected.
        return root != null
                && (!root.method_10545(versionKey)
                || (root.method_10573(versionKey, 99) && root.method_10550(versionKey) == DATA_VERSION));
    }

    private static class_2487 root(class_1799 stack) {
        // Null or empty stacks give a null root, which every read method treats as "no data".
        return stack == null || stack.method_7960() ? null : stack.method_7941(ROOT_NBT_KEY);
    }

    private static void writeNumber(class_2487 root, String valueKey, String versionKey, double value) {
        root.method_10569(versionKey, DATA_VERSION);
        root.method_10549(valueKey, value);
    }

    private static boolean reset(class_1799 stack, String valueKey, String versionKey) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        class_2487 root = stack.method_7941(ROOT_NBT_KEY);
        if (root == null || !root.method_10545(valueKey)) {
            return false;
        }
        root.method_10551(valueKey);
        root.method_10551(versionKey);
        removeEmptyRoot(stack, root);
        return true;
    }

    private static void removeEmptyRoot(class_1799 stack, class_2487 root) {
        // The RenrenixRP compound is removed once the last key is gone, so a reset item carries
        // no empty leftover.
        if (root != null && root.method_33133()) {
            stack.method_7983(ROOT_NBT_KEY);
        }
    }

    private static void validateStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            throw new IllegalArgumentException("Une arme ou un outil non vide est requis.");
        }
    }

    private static UUID stableId(String path) {
        // nameUUIDFromBytes gives a version-3 UUID derived from "renrenix_rp:weapon/" + path.
        return UUID.nameUUIDFromBytes(("renrenix_rp:weapon/" + path).getBytes(StandardCharsets.UTF_8));
    }

    private static String normalize(String value) {
        // After NFD, combining marks (\p{M}) are the accents. Stripping them leaves the base
        // letters.
        String plain = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .trim()
                .toLowerCase(Locale.ROOT);
        return plain.replace('-', '_').replace(' ', '_');
    }
}
