// Stand-in for the game (Yarn: client.render.entity.FlyingItemEntityRenderer), written from the mod's callers.
package net.minecraft;

public class class_953<T extends class_1297> extends class_897<T> {
    public class_953(class_5617.class_5618 context) {
        super(context);
    }

    @Override
    public class_2960 method_3931(T entity) { return class_1059.field_5275; } // getTexture
}
