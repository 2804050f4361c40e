// Stand-in for the game (Yarn: entity.SpawnReason), written from the mod's callers.
package net.minecraft;

public enum class_3730 {
    field_16459, // NATURAL
    field_16472, // CHUNK_GENERATION
    field_16469, // SPAWNER
    field_16474, // STRUCTURE
    field_16466, // BREEDING
    field_16471, // MOB_SUMMONED
    field_16463, // JOCKEY
    field_16467, // EVENT
    field_16468, // CONVERSION
    field_16460, // REINFORCEMENT
    field_16461, // TRIGGERED
    field_16465, // BUCKET
    field_16470, // SPAWN_EGG
    field_16462, // COMMAND
    field_16464, // DISPENSER
    field_16527 // PATROL
}
