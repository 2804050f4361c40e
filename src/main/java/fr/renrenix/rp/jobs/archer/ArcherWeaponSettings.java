/*
 * Holds the tunable archer combat settings: global timers and ultimate figures, one weapon profile
 * per category, a map from item ids or #tags to category, and a shop list. Fields start at
 * playable defaults, but loaded values are only trusted after the top-level normalize() runs. That
 * call clamps every number, swaps null or non-finite values for fallbacks, restores missing
 * built-in categories, then normalizes each profile and shop entry. Categories are settled before
 * weaponCategories is filtered, because mappings naming an unknown category are dropped.
 */
package fr.renrenix.rp.jobs.archer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class ArcherWeaponSettings {
    public boolean enabled = true;
    public int armSeconds = 12;
    public int markSeconds = 12;
    public double markMultiplier = 1.15;
    public int suppressionTicks = 60;
    public int rainArrows = 12;
    public double rainRadius = 3.5;
    public double rainArrowDamage = 2.0;
    public double ultimateDamageCap = 30.0;
    /**
     * Keyed by category name; the defaults provide light_bow, heavy_bow, long_bow, crossbow and
     * ranged.
     */
    public Map<String, Profile> categories = defaults();
    /**
     * Maps an item id or a #tag to a key of categories; normalize() drops entries whose key fails
     * that pattern or whose value is not a category.
     */
    public Map<String, String> weaponCategories = new LinkedHashMap<>();
    public List<ShopEntry> shop = defaultShop();

    /**
     * The only skill ids a profile may list; Profile.normalize() filters against it.
     */
    public static final List<String> SKILLS = List.of(
            "tir-charge", "fleche-reperage", "piege-ralentissant", "repli-rapide",
            "esquive-archer", "concentration", "volee-celeste"
    );

    public static final class Profile {
        public double weight = 2.0D;
        public double chargeTicks = 20.0D;
        public double range = 32.0D;
        public double damageMultiplier = 1.0D;
        public double recoil = 0.0D;
        public double aimingMobility = 0.85D;
        public int penetration = 1;
        public String ammunition = "native";
        public List<String> skills = new ArrayList<>(SKILLS);

        public Profile() {
        }

        public Profile(double weight, double charge, double range, double damage, double recoil, double mobility,
                       int penetration) {
            this.weight = weight;
            this.chargeTicks = charge;
            this.range = range;
            this.damageMultiplier = damage;
            this.recoil = recoil;
            this.aimingMobility = mobility;
            this.penetration = penetration;
        }

        public void normalize() {
            weight = bound(weight, 0.1D, 20.0D, 2.0D);
            chargeTicks = bound(chargeTicks, 5.0D, 100.0D, 20.0D);
            range = bound(range, 6.0D, 64.0D, 32.0D);
            damageMultiplier = bound(damageMultiplier, 0.25D, 2.0D, 1.0D);
            recoil = bound(recoil, 0.0D, 0.6D, 0.0D);
            aimingMobility = bound(aimingMobility, 0.4D, 1.0D, 0.85D);
            // Integer clamp into 0..4, so 7 becomes 4 and -2 becomes 0.
            penetration = Math.max(0, Math.min(4, penetration));
            ammunition = ammunition == null ? "native" : ammunition.trim();
            // Accepts "native" or namespace:path with an optional leading #; anything else,
            // including an empty string after trimming, falls back to "native".
            if (!ammunition.equals("native") && !ammunition.matches("#?[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                ammunition = "native";
            }
            // Null restores the full skill list; otherwise unknown ids and duplicates are removed
            // in order, and toList() leaves the result unmodifiable.
            skills = skills == null
                    ? new ArrayList<>(SKILLS)
                    : skills.stream().filter(SKILLS::contains).distinct().toList();
        }
    }

    public static final class ShopEntry {
        public String item = "minecraft:arrow";
        public String category = "arrows";
        public String description = "";
        public String requiredJob = "";
        public String coinType = "argent";
        public int amount = 1;
        public int buyPrice = 1;
        public int sellPrice = 0;
        public int requiredMastery = 1;
        /**
         * The clamp in normalize() keeps -1 as the lowest allowed value.
         */
        public int stock = -1;
        public boolean available = true;

        public ShopEntry() {
        }

        public ShopEntry(String item, String category, int amount, int buy, int sell, String description) {
            this.item = item;
            this.category = category;
            this.amount = amount;
            this.buyPrice = buy;
            this.sellPrice = sell;
            this.description = description;
        }

        public void normalize() {
            // Unlike ammunition, no # prefix is allowed here; an invalid or null id becomes
            // minecraft:air rather than removing the entry.
            if (item == null || !item.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                item = "minecraft:air";
            }
            category = category == null ? "accessories" : category.trim();
            // Keeps at most the first 240 characters.
            description = description == null ? "" : description.substring(0, Math.min(240, description.length()));
            requiredJob = requiredJob == null ? "" : requiredJob.trim().toLowerCase(Locale.ROOT);
            // Only null is replaced; the value is not trimmed or checked.
            coinType = coinType == null ? "argent" : coinType;
            amount = Math.max(1, Math.min(64, amount));
            buyPrice = Math.max(0, Math.min(100000, buyPrice));
            sellPrice = Math.max(0, Math.min(100000, sellPrice));
            requiredMastery = Math.max(1, Math.min(20, requiredMastery));
            stock = Math.max(-1, Math.min(100000, stock));
        }
    }

    public void normalize() {
        armSeconds = Math.max(3, Math.min(30, armSeconds));
        markSeconds = Math.max(3, Math.min(20, markSeconds));
        markMultiplier = bound(markMultiplier, 1.0D, 1.3D, 1.15D);
        suppressionTicks = Math.max(10, Math.min(100, suppressionTicks));
        rainArrows = Math.max(4, Math.min(16, rainArrows));
        rainRadius = bound(rainRadius, 2.0D, 5.0D, 3.5D);
        rainArrowDamage = bound(rainArrowDamage, 0.5D, 4.0D, 2.0D);
        ultimateDamageCap = bound(ultimateDamageCap, 8.0D, 48.0D, 30.0D);
        // Works on a copy, then putIfAbsent re-adds any default category that is missing or mapped
        // to null, so loaded data can override built-ins but never delete them.
        categories = categories == null ? defaults() : new LinkedHashMap<>(categories);
        defaults().forEach(categories::putIfAbsent);
        // Drops null keys and values that remain after the refill, before profiles are normalized.
        categories.entrySet().removeIf(e -> e.getKey() == null || e.getValue() == null);
        categories.values().forEach(Profile::normalize);
        weaponCategories = weaponCategories == null ? new LinkedHashMap<>() : new LinkedHashMap<>(weaponCategories);
        weaponCategories.entrySet().removeIf(e -> e.getKey() == null
                || !e.getKey().matches("#?[a-z0-9_.-]+:[a-z0-9_./-]+")
                || !categories.containsKey(e.getValue()));
        shop = shop == null ? defaultShop() : new ArrayList<>(shop);
        shop.removeIf(Objects::isNull);
        // Keeps only the first 128 non-null entries, in list order.
        shop = new ArrayList<>(shop.stream().limit(128).toList());
        shop.forEach(ShopEntry::normalize);
    }

    /**
     * Builds a new map on each call, so callers may change the result freely.
     */
    public static Map<String, Profile> defaults() {
        Map<String, Profile> profiles = new LinkedHashMap<>();
        profiles.put("light_bow", new Profile(1.0D, 14.0D, 28.0D, 0.85D, 0.02D, 1.0D, 0));
        profiles.put("heavy_bow", new Profile(4.0D, 30.0D, 40.0D, 1.20D, 0.18D, 0.65D, 2));
        profiles.put("long_bow", new Profile(3.0D, 24.0D, 52.0D, 1.10D, 0.10D, 0.75D, 2));
        profiles.put("crossbow", new Profile(3.0D, 25.0D, 40.0D, 1.15D, 0.12D, 0.80D, 2));
        profiles.put("ranged", new Profile(2.0D, 20.0D, 32.0D, 1.0D, 0.0D, 0.85D, 1));
        return profiles;
    }

    private static List<ShopEntry> defaultShop() {
        return new ArrayList<>(List.of(
                new ShopEntry("minecraft:bow", "light_bow", 1, 18, 5,
                        "Arc léger — tir rapide, mobilité élevée."),
                new ShopEntry("minecraft:crossbow", "crossbow", 1, 28, 8,
                        "Arbalète — conservez son chargement natif. Utilise des flèches vanilla."),
                new ShopEntry("minecraft:arrow", "arrows", 16, 3, 1,
                        "Flèches — arcs et arbalètes vanilla.")
        ));
    }

    /**
     * Non-finite input (NaN or infinity) returns the fallback; anything else is clamped, so
     * bound(25, 0.1, 20, 2) gives 20 and bound(NaN, 0.1, 20, 2) gives 2.
     */
    static double bound(double value, double min, double max, double fallback) {
        return Double.isFinite(value) ? Math.max(min, Math.min(max, value)) : fallback;
    }
}
