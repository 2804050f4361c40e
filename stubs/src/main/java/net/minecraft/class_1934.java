// Stand-in for the game (Yarn: world.GameMode), written from the mod's callers.
package net.minecraft;

public enum class_1934 implements class_3542 {
    field_9215(0, "survival"), // SURVIVAL
    field_9220(1, "creative"), // CREATIVE
    field_9216(2, "adventure"), // ADVENTURE
    field_9219(3, "spectator"); // SPECTATOR

    private final int id;
    private final String name;

    class_1934(int id, String name) { this.id = id; this.name = name; }

    public int method_8379() { return id; } // getId

    public String method_8381() { return name; } // getName

    @Override public String method_15434() { return name; } // asString

    public boolean method_8386() { return this == field_9220; } // isCreative

    /** The mode with this id (survival for an unknown one). */
    public static class_1934 method_8384(int id) { // byId
        for (class_1934 mode : values()) if (mode.id == id) return mode;
        return field_9215;
    }

}
