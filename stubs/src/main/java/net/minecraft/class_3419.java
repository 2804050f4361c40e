// Stand-in for the game (Yarn: sound.SoundCategory), written from the mod's callers.
package net.minecraft;

public enum class_3419 {
    field_15250("master"), // MASTER
    field_15253("music"), // MUSIC
    field_15247("record"), // RECORDS
    field_15252("weather"), // WEATHER
    field_15245("block"), // BLOCKS
    field_15251("hostile"), // HOSTILE
    field_15254("neutral"), // NEUTRAL
    field_15248("player"), // PLAYERS
    field_15256("ambient"), // AMBIENT
    field_15246("voice"); // VOICE

    private final java.lang.String name;

    class_3419(java.lang.String name) { this.name = name; }

    public java.lang.String method_14840() { return name; } // getName
}
