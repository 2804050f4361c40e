/*
 * Picks a random recording id from the candidates, avoiding the previous one whenever another
 * exists.
 */
package fr.renrenix.rp.npc.voice;

import java.util.List;
import java.util.Objects;
import java.util.random.RandomGenerator;

public final class NpcVoiceSelector {
    private NpcVoiceSelector() {}

    public static String choose(List<String> candidates, String previous, RandomGenerator random) {
        var choices = candidates.stream()
                .filter(Objects::nonNull)
                .filter(s -> !s.isBlank())
                .distinct()
                .toList();
        if (choices.isEmpty()) return "";
        if (choices.size() == 1) return choices.get(0);
        int old = choices.indexOf(previous);
        // Drawing from size-1 and shifting indices at or past old skips previous uniformly: with
        // [a,b,c] and previous b, 0 gives a and 1 gives c.
        int index = random.nextInt(choices.size() - (old >= 0 ? 1 : 0));
        return choices.get(old >= 0 && index >= old ? index + 1 : index);
    }
}
