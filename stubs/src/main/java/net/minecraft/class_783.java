// Stand-in for the game (Yarn: client.render.model.json.ModelElementFace), written from the mod's callers.
package net.minecraft;

public class class_783 {
    public final class_2350 field_4225; // cullFace
    public final int field_4226; // tintIndex
    public final String field_4224; // textureId
    public final class_787 field_4227; // textureData

    public class_783(class_2350 cullFace, int tintIndex, String textureId, class_787 textureData) {
        this.field_4225 = cullFace;
        this.field_4226 = tintIndex;
        this.field_4224 = textureId;
        this.field_4227 = textureData;
    }
}
