/*
 * Holds one player's shaman spirit state and moves it through a class_2540 buffer in two layouts.
 * The canonical constructor copies the list and map, fills a missing ether cooldown with zero and
 * rejects any out-of-range field, so instances built directly and instances built by read meet the
 * same bounds. write covers only the five base types and encodes spirits and posture as indexes
 * into the fixed lists. readExtended must be paired with writeExtended: it calls read first, then
 * reads the ether slot and cooldown that follow.
 */
package fr.renrenix.rp.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2540;

public record ShamanSpiritSnapshot(boolean available, int mastery, int limit, int resource, int maxResource, int summonCost, List<String> activeIds, String posture, boolean posturesUnlocked, boolean convergenceUnlocked, long convergenceRemainingSeconds, boolean convergenceActive, boolean afkDormant, Map<String, Long> summonRemainingSeconds, int convergenceCost) {
    /**
     * The order here is the wire format: write sends each active spirit and each cooldown by
     * position in this list, and read maps the bytes back, so reordering or inserting entries
     * breaks decoding.
     */
    public static final List<String> TYPES = List.of("feu", "foudre", "terre", "eau", "soin");
    /**
     * ether appears only in this list, and the constructor requires the cooldown keys to equal
     * this set exactly.
     */
    public static final List<String> ALL_TYPES = List.of("feu", "foudre", "terre", "eau", "soin", "ether");
    public static final List<String> POSTURES = List.of("protection", "combat", "soutien");
    public static final int MAX_RESOURCE = 10000;
    /**
     * Seven days in seconds; it fits in an int, which the int casts in write and writeExtended
     * rely on.
     */
    public static final long MAX_COOLDOWN_SECONDS = 604800L;

    public ShamanSpiritSnapshot {
        activeIds = List.copyOf(activeIds);
        var cooldowns = new LinkedHashMap<>(summonRemainingSeconds);
        // Cooldown maps without an ether entry get a ready ether summon.
        if (cooldowns.keySet().equals(Set.copyOf(TYPES))) cooldowns.put("ether", 0L);
        summonRemainingSeconds = Map.copyOf(cooldowns);
        // The key check runs after the ether fill above, so a map missing any base type or holding
        // an extra key fails. For example, resource 150 with maxResource 100 throws.
        if (mastery < 1 || mastery > 20 || limit < 1 || limit > 3 || resource < 0 || maxResource < 1 || maxResource > MAX_RESOURCE || resource > maxResource || summonCost < 0 || summonCost > MAX_RESOURCE || convergenceCost < 0 || convergenceCost > MAX_RESOURCE || activeIds.size() > 3 || activeIds.stream().anyMatch(id -> !ALL_TYPES.contains(id)) || activeIds.stream().distinct().count() != activeIds.size() || !POSTURES.contains(posture) || convergenceRemainingSeconds < 0 || convergenceRemainingSeconds > MAX_COOLDOWN_SECONDS || !summonRemainingSeconds.keySet().equals(Set.copyOf(ALL_TYPES)) || summonRemainingSeconds.values().stream().anyMatch(value -> value < 0 || value > MAX_COOLDOWN_SECONDS)) throw new IllegalArgumentException("Invalid spirit state");
    }

    /**
     * Only the five base cooldowns are passed here, and the constructor adds ether at zero.
     */
    public static ShamanSpiritSnapshot unavailable() { return new ShamanSpiritSnapshot(false, 1, 1, 0, 1, 0, List.of(), "protection", false, false, 0, false, false, Map.of("feu", 0L, "foudre", 0L, "terre", 0L, "eau", 0L, "soin", 0L), 0); }
    /**
     * The ALL_TYPES check comes before the map lookup, so get always finds the key and the unboxed
     * comparison never meets null.
     */
    public boolean canSummon(String type) { return available && ALL_TYPES.contains(type) && !activeIds.contains(type) && activeIds.size() < limit && resource >= summonCost && !convergenceActive && summonRemainingSeconds.get(type) == 0L; }

    public void write(class_2540 buf) {
        buf.writeBoolean(available); buf.writeByte(mastery); buf.writeByte(limit); buf.method_10804(resource); buf.method_10804(maxResource); buf.method_10804(summonCost);
        // Ether is dropped here while the other spirits keep their relative order; writeExtended
        // sends ether's position separately.
        List<String> legacyActive = activeIds.stream().filter(TYPES::contains).toList();
        buf.writeByte(legacyActive.size()); legacyActive.forEach(id -> buf.writeByte(TYPES.indexOf(id)));
        buf.writeByte(POSTURES.indexOf(posture)); buf.writeBoolean(posturesUnlocked); buf.writeBoolean(convergenceUnlocked); buf.method_10804((int) convergenceRemainingSeconds); buf.writeBoolean(convergenceActive); buf.writeBoolean(afkDormant); TYPES.forEach(id -> buf.method_10804(summonRemainingSeconds.get(id).intValue()));
        buf.method_10804(convergenceCost);
    }
    // Slot 255 means no ether spirit is active.
    public void writeExtended(class_2540 buf) { write(buf); int slot = activeIds.indexOf("ether"); buf.writeByte(slot < 0 ? 255 : slot); buf.method_10804(summonRemainingSeconds.get("ether").intValue()); }

    public static ShamanSpiritSnapshot read(class_2540 buf) {
        // readFlag accepts only 0 or 1, unlike a plain boolean read, and the count is capped
        // before a list is sized from it.
        boolean available = readFlag(buf); int mastery = buf.readUnsignedByte(); int limit = buf.readUnsignedByte(); int resource = buf.method_10816(); int maxResource = buf.method_10816(); int cost = buf.method_10816(); int count = buf.readUnsignedByte(); if (count > 3) throw new IllegalArgumentException("Too many spirits");
        List<String> active = new ArrayList<>(count); for (int i = 0; i < count; i++) active.add(index(TYPES, buf.readUnsignedByte()));
        String posture = index(POSTURES, buf.readUnsignedByte()); boolean posturesUnlocked = readFlag(buf); boolean convergenceUnlocked = readFlag(buf);
        long cooldown = buf.method_10816(); boolean converging = readFlag(buf); boolean dormant = readFlag(buf); LinkedHashMap<String, Long> summonCooldowns = new LinkedHashMap<>(); TYPES.forEach(id -> summonCooldowns.put(id, (long) buf.method_10816()));
        // The final argument is read last because Java evaluates arguments left to right. The
        // five-entry cooldown map gets ether at zero from the constructor.
        return new ShamanSpiritSnapshot(available, mastery, limit, resource, maxResource, cost, active, posture, posturesUnlocked, convergenceUnlocked, cooldown, converging, dormant, summonCooldowns, buf.method_10816());
    }
    public static ShamanSpiritSnapshot readExtended(class_2540 buf) {
        ShamanSpiritSnapshot legacy = read(buf); int etherSlot = buf.readUnsignedByte(); ArrayList<String> active = new ArrayList<>(legacy.activeIds);
        // write removed ether but kept the other spirits in order, so inserting ether at the sent
        // index restores the list. For example, [feu, ether, eau] travels as [feu, eau] with slot
        // 1, and add(1, "ether") gives [feu, ether, eau] again.
        if (etherSlot != 255) {
            // The slot may equal the size, which appends, but may not go past it. A list that
            // already holds three spirits has no room left.
            if (etherSlot > active.size() || active.size() >= 3) throw new IllegalArgumentException("Invalid Ether spirit slot");
            active.add(etherSlot, "ether");
        }
        // This replaces the zero ether cooldown that the constructor added inside read.
        LinkedHashMap<String, Long> cooldowns = new LinkedHashMap<>(legacy.summonRemainingSeconds); cooldowns.put("ether", (long) buf.method_10816());
        return new ShamanSpiritSnapshot(legacy.available, legacy.mastery, legacy.limit, legacy.resource, legacy.maxResource, legacy.summonCost, active, legacy.posture, legacy.posturesUnlocked, legacy.convergenceUnlocked, legacy.convergenceRemainingSeconds, legacy.convergenceActive, legacy.afkDormant, cooldowns, legacy.convergenceCost);
    }
    /**
     * These helpers are package-visible, so the state payload decodes its flags with the same
     * strict check.
     */
    static boolean readFlag(class_2540 buf) { int flag = buf.readUnsignedByte(); if (flag > 1) throw new IllegalArgumentException("Invalid spirit flag"); return flag == 1; }
    static String index(List<String> values, int index) { if (index < 0 || index >= values.size()) throw new IllegalArgumentException("Unknown spirit value"); return values.get(index); }
}
