// Stand-in for the game (Yarn: client.network.ClientCommandSource), written from the mod's callers.
package net.minecraft;

public class class_637 {
}
