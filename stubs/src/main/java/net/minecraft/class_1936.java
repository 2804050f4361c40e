// Stand-in for the game (Yarn: world.WorldAccess), written from the mod's callers.
package net.minecraft;

public interface class_1936 extends class_1924, class_4538, class_3746, class_1945 {
    net.minecraft.server.MinecraftServer method_8503(); // getServer

    class_1267 method_8407(); // getDifficulty

    class_1266 method_8404(class_2338 pos); // getLocalDifficulty

    long method_8510(); // getTime

    void method_39279(class_2338 pos, class_2248 block, int delay); // scheduleBlockTick

    void method_8396(class_1657 except, class_2338 pos, class_3414 sound, class_3419 category, float volume, float pitch); // playSound

    void method_8406(class_2394 parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ); // addParticle

    void method_8444(class_1657 player, int eventId, class_2338 pos, int data); // syncWorldEvent

    default void method_20290(int eventId, class_2338 pos, int data) { method_8444(null, eventId, pos, data); } // syncWorldEvent

    void method_32888(class_5712 event, class_243 emitterPos, class_5712.class_7397 emitter); // emitGameEvent

    default void method_33596(class_1297 entity, class_5712 event, class_2338 pos) { // emitGameEvent
        method_32888(event, class_243.method_24953(pos), new class_5712.class_7397(entity, null));
    }

    default void method_8408(class_2338 pos, class_2248 block) {} // updateNeighbors

    @Override default class_2338 method_8598(class_2902.class_2903 heightmap, class_2338 pos) { return class_4538.super.method_8598(heightmap, pos); } // getTopPosition
}
