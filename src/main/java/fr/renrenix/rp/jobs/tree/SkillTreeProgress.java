/*
 * Holds a player's persisted skill ranks, the points paid per rank, and an archive of data from an
 * older model. It is filled by deserialization and then repaired. normalize replaces null
 * collections, drops null entries, keeps ranks within 1 to 3, and keeps payments within 0 to 8
 * with at most three per skill. Most public methods call normalize first, so the fields they read
 * are non-null. acquire and remove keep ranks and payments in step, archiveOnce migrates old data
 * once by raising version, and mergeFrom combines two progressions by keeping the larger value
 * field by field.
 */
package fr.renrenix.rp.jobs.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Suivi persistant, indépendant Bukkit, et conservateur face au JSON invalide. */
public final class SkillTreeProgress {
    public static final int VERSION = 2;
    /**
     * Stays 0 for a new object or when the JSON lacks the field, which lets archiveOnce run once.
     */
    private int version;
    private Map<String, Integer> ranks = new LinkedHashMap<>();
    /**
     * Per-skill points paid for each rank in order: index 0 is rank 1.
     */
    private Map<String, List<Integer>> payments = new LinkedHashMap<>();
    private List<String> archivedSkills = new ArrayList<>();
    private List<String> archivedActive = new ArrayList<>();
    private List<String> archivedPassive = new ArrayList<>();
    private String archivedDodge = "";
    private String archivedUltimate = "";
    /**
     * Keyed by the slot names that archiveOverflow writes: "active", "passive", "dodge" and
     * "ultimate".
     */
    private Map<String, List<String>> archivedOverflow = new LinkedHashMap<>();
    private int archivedSpent;

    public void normalize() {
        if (ranks == null) {
            ranks = new LinkedHashMap<>();
        }
        if (payments == null) {
            payments = new LinkedHashMap<>();
        }
        if (archivedSkills == null) {
            archivedSkills = new ArrayList<>();
        }
        if (archivedActive == null) {
            archivedActive = new ArrayList<>();
        }
        if (archivedPassive == null) {
            archivedPassive = new ArrayList<>();
        }
        if (archivedDodge == null) {
            archivedDodge = "";
        }
        if (archivedUltimate == null) {
            archivedUltimate = "";
        }
        if (archivedOverflow == null) {
            archivedOverflow = new LinkedHashMap<>();
        }
        archivedSkills.removeIf(Objects::isNull);
        archivedActive.removeIf(Objects::isNull);
        archivedPassive.removeIf(Objects::isNull);
        archivedOverflow.entrySet().removeIf(
                entry -> entry.getKey() == null || entry.getValue() == null);
        archivedOverflow.replaceAll(
                (slot, ids) -> new ArrayList<>(ids.stream().filter(Objects::nonNull).toList()));
        ranks.entrySet().removeIf(entry -> entry.getKey() == null
                || entry.getValue() == null || entry.getValue() <= 0);
        // Non-positive ranks were removed just above, so every kept rank ends up between 1 and 3.
        ranks.replaceAll((id, rank) -> Math.min(3, rank));
        payments.entrySet().removeIf(entry -> entry.getKey() == null
                || entry.getValue() == null);
        // Keeps at most three entries, clamps each to 0..8 and turns null into 0: [10, -2, null,
        // 4] becomes [8, 0, 0].
        payments.replaceAll((id, values) -> new ArrayList<>(
                values.stream().limit(3).map(value -> Math.max(0,
                        Math.min(8, value == null ? 0 : value))).toList()));
    }

    public int version() {
        return version;
    }

    public int rank(String id) {
        // Does not normalize; it tolerates a null map itself and clamps the result to 0..3.
        Integer value = ranks == null ? null : ranks.get(id);
        return value == null ? 0 : Math.max(0, Math.min(3, value));
    }

    public Map<String, Integer> ranks() {
        normalize();
        return Map.copyOf(ranks);
    }

    public List<String> archivedSkills() {
        normalize();
        return List.copyOf(archivedSkills);
    }

    public int archivedSpent() {
        return archivedSpent;
    }

    public Map<String, List<String>> archivedOverflow() {
        normalize();
        Map<String, List<String>> result = new LinkedHashMap<>();
        archivedOverflow.forEach((slot, ids) -> result.put(slot, List.copyOf(ids)));
        return Map.copyOf(result);
    }

    /** Remplace l'archive des emplacements excédentaires de l'ancien modèle. */
    public void archiveOverflow(List<String> active, List<String> passive,
            List<String> dodge, List<String> ultimate) {
        normalize();
        // Overwrites all four slots with copies, so later changes to the caller's lists do not
        // leak in.
        archivedOverflow.put("active", new ArrayList<>(active));
        archivedOverflow.put("passive", new ArrayList<>(passive));
        archivedOverflow.put("dodge", new ArrayList<>(dodge));
        archivedOverflow.put("ultimate", new ArrayList<>(ultimate));
    }

    /** Archive l'héritage existant une seule fois. */
    public boolean archiveOnce(List<String> skills, List<String> active, List<String> passive,
            String dodge, String ultimate, int spent) {
        normalize();
        // Once version reaches VERSION, every later call returns false and leaves the archive as
        // it is; loaded data already at version 2 counts as migrated.
        if (version >= VERSION) {
            return false;
        }
        archivedSkills.addAll(skills);
        archivedActive.addAll(active);
        archivedPassive.addAll(passive);
        archivedDodge = dodge;
        archivedUltimate = ultimate;
        archivedSpent = Math.max(0, spent);
        version = VERSION;
        return true;
    }

    public boolean acquire(String id, int nextRank, int paid) {
        normalize();
        // Ranks are bought one at a time: at rank 1 only nextRank 2 is accepted. The rank cannot
        // exceed 3, and paid must be 0 to 8, the same range normalize clamps payments to.
        if (id == null || id.isBlank() || nextRank != rank(id) + 1
                || nextRank > 3 || paid < 0 || paid > 8) {
            return false;
        }
        ranks.put(id, nextRank);
        List<Integer> ledger = payments.computeIfAbsent(id, ignored -> new ArrayList<>());
        // Pads missing earlier entries with 0 so this payment lands at index nextRank - 1: buying
        // rank 2 with an empty ledger gives [0, paid].
        while (ledger.size() < nextRank - 1) {
            ledger.add(0);
        }
        ledger.add(paid);
        return true;
    }

    public int remove(String id) {
        normalize();
        ranks.remove(id);
        List<Integer> ledger = payments.remove(id);
        // Refund is the sum of the recorded payments, for example [3, 5] gives 8. It is 0 when
        // nothing was recorded. Only this id is removed.
        return ledger == null ? 0 : ledger.stream().mapToInt(Integer::intValue).sum();
    }

    public void clear() {
        normalize();
        // Only learned ranks and payments are cleared; the archive and version stay.
        ranks.clear();
        payments.clear();
    }

    public SkillTreeProgress copy() {
        normalize();
        SkillTreeProgress copy = new SkillTreeProgress();
        copy.version = version;
        copy.ranks.putAll(ranks);
        // Payment lists and archive lists are copied, so changing the copy leaves this object
        // untouched.
        payments.forEach((id, values) -> copy.payments.put(id, new ArrayList<>(values)));
        copy.archivedSkills.addAll(archivedSkills);
        copy.archivedActive.addAll(archivedActive);
        copy.archivedPassive.addAll(archivedPassive);
        copy.archivedDodge = archivedDodge;
        copy.archivedUltimate = archivedUltimate;
        copy.archivedSpent = archivedSpent;
        archivedOverflow.forEach(
                (slot, ids) -> copy.archivedOverflow.put(slot, new ArrayList<>(ids)));
        return copy;
    }

    /** Fusion monotone avec une autre progression. */
    public void mergeFrom(SkillTreeProgress incoming) {
        if (incoming == null) {
            return;
        }
        normalize();
        incoming.normalize();
        // Every value grows only: version, each rank, each payment index and archivedSpent take
        // the larger value. For example, ranks {a=1, b=2} merged with {a=2} give {a=2, b=2}, and
        // payments [3] merged with [2, 4] give [3, 4].
        version = Math.max(version, incoming.version);
        incoming.ranks.forEach((id, rank) -> ranks.merge(id, rank, Math::max));
        incoming.payments.forEach((id, ledger) -> {
            List<Integer> ours = payments.computeIfAbsent(id, ignored -> new ArrayList<>());
            for (int index = 0; index < ledger.size(); index++) {
                if (ours.size() <= index) {
                    ours.add(ledger.get(index));
                } else {
                    ours.set(index, Math.max(ours.get(index), ledger.get(index)));
                }
            }
        });
        // Archive lists are unioned, keeping the local order and appending incoming ids not
        // already present.
        for (String skill : incoming.archivedSkills) {
            if (!archivedSkills.contains(skill)) {
                archivedSkills.add(skill);
            }
        }
        for (String skill : incoming.archivedActive) {
            if (!archivedActive.contains(skill)) {
                archivedActive.add(skill);
            }
        }
        for (String skill : incoming.archivedPassive) {
            if (!archivedPassive.contains(skill)) {
                archivedPassive.add(skill);
            }
        }
        // A non-blank local slot is kept even if incoming holds a different id.
        if (archivedDodge.isBlank()) {
            archivedDodge = incoming.archivedDodge;
        }
        if (archivedUltimate.isBlank()) {
            archivedUltimate = incoming.archivedUltimate;
        }
        archivedSpent = Math.max(archivedSpent, incoming.archivedSpent);
        // Overflow lists are unioned per slot; slots missing locally are created.
        incoming.archivedOverflow.forEach((slot, ids) -> {
            List<String> ours = archivedOverflow.computeIfAbsent(slot, ignored -> new ArrayList<>());
            for (String id : ids) {
                if (!ours.contains(id)) {
                    ours.add(id);
                }
            }
        });
    }
}
