// Stand-in for the game (Yarn: network.message.MessageSignatureData), written from the mod's callers.
package net.minecraft;

/** The 256-byte signature of a chat message. */
public record class_7469(byte[] comp_925) { // data
}
