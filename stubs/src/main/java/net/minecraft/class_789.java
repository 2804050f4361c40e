// Stand-in for the game (Yarn: client.render.model.json.ModelRotation), written from the mod's callers.
package net.minecraft;

public record class_789(org.joml.Vector3f comp_1118, class_2350.class_2351 comp_1119, float comp_1120, boolean comp_1121) { // origin, axis, angle, rescale
}
