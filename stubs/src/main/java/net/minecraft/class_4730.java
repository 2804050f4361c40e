// Stand-in for the game (Yarn: client.util.SpriteIdentifier), written from the mod's callers.
package net.minecraft;

public class class_4730 {
    private final class_2960 field_21769; // atlas
    private final class_2960 field_21770; // texture

    public class_4730(class_2960 atlas, class_2960 texture) {
        this.field_21769 = atlas;
        this.field_21770 = texture;
    }

    public class_2960 method_24144() { return field_21769; } // getAtlasId

    public class_2960 method_24147() { return field_21770; } // getTextureId

    public class_1058 method_24148() { return class_310.method_1551().method_1554().method_24153(field_21769).method_4608(field_21770); } // getSprite

    @Override
    public boolean equals(Object o) {
        return o instanceof class_4730 other && field_21769.equals(other.field_21769) && field_21770.equals(other.field_21770);
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(field_21769, field_21770); }
}
