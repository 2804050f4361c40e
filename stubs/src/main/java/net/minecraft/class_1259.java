// Stand-in for the game (Yarn: entity.boss.BossBar), written from the mod's callers.
package net.minecraft;

import java.util.UUID;

/** A boss bar: name, fill (0-1), colour and style. */
public abstract class class_1259 {
    private final UUID field_5772; // uuid
    protected class_2561 field_5777; // name
    protected float field_5774; // percent
    protected class_1259.class_1260 field_5778; // color
    protected class_1259.class_1261 field_5779; // style

    public class_1259(UUID uuid, class_2561 name, class_1259.class_1260 color, class_1259.class_1261 style) {
        this.field_5772 = uuid;
        this.field_5777 = name;
        this.field_5778 = color;
        this.field_5779 = style;
        this.field_5774 = 1.0F;
    }

    public UUID method_5407() { return field_5772; } // getUuid

    public class_2561 method_5414() { return field_5777; } // getName

    public void method_5413(class_2561 name) { this.field_5777 = name; } // setName

    public float method_5412() { return field_5774; } // getPercent

    public void method_5408(float percent) { this.field_5774 = percent; } // setPercent

    public class_1259.class_1260 method_5420() { return field_5778; } // getColor

    public void method_5416(class_1259.class_1260 color) { this.field_5778 = color; } // setColor

    public class_1259.class_1261 method_5415() { return field_5779; } // getStyle

    public void method_5409(class_1259.class_1261 style) { this.field_5779 = style; } // setStyle

    // entity.boss.BossBar$Color
    public enum class_1260 {
        field_5788("pink"), // PINK
        field_5780("blue"), // BLUE
        field_5784("red"), // RED
        field_5785("green"), // GREEN
        field_5782("yellow"), // YELLOW
        field_5783("purple"), // PURPLE
        field_5786("white"); // WHITE

        private final String name;

        class_1260(String name) { this.name = name; }

        public String method_5421() { return name; } // getName
    }

    // entity.boss.BossBar$Style
    public enum class_1261 {
        field_5795("progress"), // PROGRESS
        field_5796("notched_6"), // NOTCHED_6
        field_5791("notched_10"), // NOTCHED_10
        field_5793("notched_12"), // NOTCHED_12
        field_5790("notched_20"); // NOTCHED_20

        private final String name;

        class_1261(String name) { this.name = name; }

        public String method_5425() { return name; } // getName
    }
}
