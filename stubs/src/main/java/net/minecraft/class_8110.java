// Stand-in for the game (Yarn: entity.damage.DamageType), written from the mod's callers.
package net.minecraft;

/** A kind of damage: its message id, exhaustion and scaling (the game's record). */
public record class_8110(String comp_1242, float comp_1243) { // msgId, exhaustion
}
