// Stand-in for the game (Yarn: block.ShapeContext), written from the mod's callers.
package net.minecraft;

/** Who a shape is asked for: nobody, or an entity. */
public interface class_3726 {
    static class_3726 method_16194() { return Entity.ABSENT; } // absent

    static class_3726 method_16195(class_1297 entity) { return new Entity(entity); } // of

    boolean method_16193(); // isDescending

    /** The game's EntityShapeContext: the entity (or none) a shape is computed for. */
    final class Entity implements class_3726 {
        static final Entity ABSENT = new Entity(null);
        private final class_1297 entity;

        Entity(class_1297 entity) { this.entity = entity; }

        @Override public boolean method_16193() { return entity != null && entity.method_21752(); }

        public class_1297 method_32480() { return entity; } // getEntity
    }
}
