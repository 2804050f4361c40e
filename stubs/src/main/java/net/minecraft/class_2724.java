// Stand-in for the game (Yarn: network.packet.s2c.play.PlayerRespawnS2CPacket), written from the host's needs (the
// player manager's respawnPlayer sends it, the client's network handler takes the respawn). Only the game mode is
// carried: the client's world and player stay (the dimension and the rest are not modelled).
package net.minecraft;

public class class_2724 implements class_2596<class_2602> {
    private final class_1934 field_12434; // gameMode

    public class_2724(class_1934 gameMode) { this.field_12434 = gameMode; }

    @Override public void method_11054(class_2602 listener) { listener.method_11117(this); } // apply

    public class_1934 method_11780() { return field_12434; } // getGameMode
}
