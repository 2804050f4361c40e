/*
 * Maps an Éther ultimate spell id and an age value to the notes due at exactly that age, with an
 * empty list for any other age, for an unknown spell or for a negative age. Each spell combines
 * repeating cues at a fixed interval with one-off cues at fixed ages, and echo_du_cataclysme steps
 * through six distinct pairs. MagicEffectAudio.etherUltimate reserves one sound per returned note,
 * so a step of the score never asks for more than two.
 */
package fr.renrenix.rp.magic;

import java.util.List;

/** Fixed sound cues for the phases of Éther ultimate spells. */
final class MagicEtherSoundScore {
    record Note(String sound, float volume, float pitch) {
    }

    private MagicEtherSoundScore() {
    }

    static List<Note> at(String spell, int age) {
        if (spell == null || age < 0) return List.of();
        return switch (spell) {
            // The charge repeats at ages 40, 80, 120, 160 and 200 and grows louder with age, from
            // about 0.273 at 40 to about 0.407 at 200, before the closing pair at 240.
            case "ether_point_zero" -> age == 240 ? notes("block.respawn_anchor.deplete", 0.95F, 0.50F, "block.amethyst_block.break", 0.65F, 0.60F)
                    : age >= 40 && age < 210 && (age - 40) % 40 == 0 ? notes("block.sculk.charge", 0.24F + age / 1200F, 0.50F, "block.note_block.basedrum", 0.18F, 0.50F) : List.of();
            // Only two single moments: a pair at age 20 and a lone chime at 80.
            case "ether_horizon_brise" -> age == 20 ? notes("block.glass.break", 0.30F, 0.80F, "entity.enderman.teleport", 0.20F, 0.90F)
                    : age == 80 ? List.of(new Note("block.amethyst_block.chime", 0.16F, 1.20F)) : List.of();
            case "ether_echo_du_cataclysme" -> echo(age);
            case "ether_extinction_magique" -> age == 40 ? notes("block.beacon.deactivate", 0.48F, 0.50F, "block.fire.extinguish", 0.30F, 0.55F)
                    : age == 220 ? List.of(new Note("block.sculk_sensor.clicking_stop", 0.18F, 0.50F)) : List.of();
            // The repeating pair plays at 60, 120, 180, 240 and 300, and integer division raises
            // the chime pitch by 0.05 each time, from 0.60 at 60 to 0.80 at 300; the closing pair
            // follows at 320.
            case "ether_memoire_du_monde" -> age == 320 ? notes("block.conduit.deactivate", 0.42F, 0.60F, "block.amethyst_block.resonate", 0.50F, 0.55F)
                    : age >= 60 && age < 330 && (age - 60) % 60 == 0 ? notes("entity.illusioner.mirror_move", 0.32F, 0.60F, "block.amethyst_block.chime", 0.36F, 0.55F + 0.05F * (age / 60)) : List.of();
            // The repeating pair plays at 40, 100, 160, 220 and 280, then the closing pair at 300.
            case "ether_reecriture_du_monde" -> age == 300 ? notes("block.amethyst_block.break", 0.62F, 0.70F, "entity.enderman.teleport", 0.42F, 0.60F)
                    : age >= 40 && age <= 280 && (age - 40) % 60 == 0 ? notes("entity.illusioner.mirror_move", 0.42F, 0.65F, "block.glass.hit", 0.35F, 0.55F) : List.of();
            default -> List.of();
        };
    }

    private static List<Note> echo(int age) {
        // Only ages 60, 120 and so on up to 360 pass, which gives stage indices 0 through 5, one
        // for each pair below.
        if (age < 60 || age >= 420 || (age - 60) % 60 != 0) return List.of();
        return switch ((age - 60) / 60) {
            case 0 -> notes("item.firecharge.use", 0.75F, 0.70F, "entity.blaze.burn", 0.44F, 0.75F);
            case 1 -> notes("entity.player.splash.high_speed", 0.65F, 0.70F, "block.glass.break", 0.45F, 0.80F);
            case 2 -> notes("block.deepslate.break", 0.75F, 0.60F, "block.gravel.break", 0.60F, 0.65F);
            case 3 -> notes("item.trident.riptide_2", 0.70F, 0.70F, "entity.lightning_bolt.impact", 0.65F, 0.80F);
            case 4 -> notes("block.amethyst_block.resonate", 0.60F, 0.85F, "block.note_block.chime", 0.45F, 0.75F);
            case 5 -> notes("block.sculk_catalyst.bloom", 0.56F, 0.55F, "block.beacon.deactivate", 0.40F, 0.60F);
            default -> List.of();
        };
    }

    /**
     * Builds the two-note list that every cue except the single chimes uses.
     */
    private static List<Note> notes(String first, float firstVolume, float firstPitch, String second, float secondVolume, float secondPitch) {
        return List.of(new Note(first, firstVolume, firstPitch), new Note(second, secondVolume, secondPitch));
    }
}
