/*
 * Plays the grouped sounds of blizzard, lightning and Éther ultimate effects through
 * SpatialMagicSounds. Each public method first calls admit with the number of sounds it intends to
 * play; admit rejects missing contexts, non-finite or out-of-bounds positions and casters that are
 * not in the cast world, fail the world and caster checks or are downed according to DeathManager,
 * then reserves the whole count from the world's MagicEffectSoundBudget, so a group plays
 * completely or not at all. Budgets sit in a WeakHashMap keyed by the world object, so an entry
 * lasts only while that world is still referenced elsewhere.
 */
package fr.renrenix.rp.magic;

import fr.renrenix.rp.data.DeathManager;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_7923;

/** Spatial sounds for widespread magic strikes, rate-limited per world. */
final class MagicEffectAudio {
    private static final Map<class_3218, MagicEffectSoundBudget> BUDGETS = new WeakHashMap<>();

    private MagicEffectAudio() {
    }

    static void blizzard(MagicCastContext context, class_243 center) {
        // Two sounds follow, so two are reserved up front.
        if (!admit(context, center, 2)) return;
        play(context.world(), center, class_3417.field_14806, 0.85F, 0.60F);
        play(context.world(), center, class_3417.field_15165, 0.65F, 0.65F);
    }

    static void lightning(MagicCastContext context, class_243 impact, boolean ether) {
        // The Éther variant adds a second sound, so it reserves 2 instead of 1.
        if (!admit(context, impact, ether ? 2 : 1)) return;
        play(context.world(), impact, class_3417.field_14896, ether ? 1.50F : 1.15F, ether ? 0.65F : 0.95F);
        if (ether) play(context.world(), impact, class_3417.field_23117.comp_349(), 0.65F, 0.55F);
    }

    static void etherUltimate(MagicCastContext context, class_243 center, int age) {
        // A null context or a context without a spell definition plays nothing.
        SpellDefinition spell = context == null ? null : context.spell().definition();
        if (spell == null) return;
        List<MagicEtherSoundScore.Note> notes = MagicEtherSoundScore.at(spell.id(), age);
        // The full note count is reserved before the registry lookups, so a note whose id is not
        // registered still uses part of the tick budget.
        if (notes.isEmpty() || !admit(context, center, notes.size())) return;
        for (MagicEtherSoundScore.Note note : notes) {
            class_2960 id = new class_2960("minecraft", note.sound());
            if (class_7923.field_41172.method_10250(id)) play(context.world(), center, class_7923.field_41172.method_10223(id), note.volume(), note.pitch());
        }
    }

    private static boolean admit(MagicCastContext context, class_243 position, int sounds) {
        // Horizontal coordinates must stay below 3E07 and the vertical one below 20000 in
        // magnitude.
        if (context == null || context.world() == null || context.caster() == null || position == null
                || !Double.isFinite(position.field_1352) || !Double.isFinite(position.field_1351) || !Double.isFinite(position.field_1350)
                || Math.abs(position.field_1352) >= 3E07 || Math.abs(position.field_1350) >= 3E07 || Math.abs(position.field_1351) >= 20000.0
                || !context.world().method_8503().method_18854()
                || context.caster().method_37908() != context.world() || !context.caster().method_5805() || context.caster().method_7325()
                || DeathManager.isDowned(context.caster())) return false;
        // The world's method_8510 value serves as the tick key, so every cast in that world during
        // one tick draws from the same budget.
        return BUDGETS.computeIfAbsent(context.world(), ignored -> new MagicEffectSoundBudget())
                .take(context.world().method_8510(), sounds);
    }

    private static void play(
            class_3218 world,
            class_243 position,
            class_3414 sound,
            float volume,
            float pitch) {
        SpatialMagicSounds.emit(world, position, sound, volume, pitch);
    }
}
