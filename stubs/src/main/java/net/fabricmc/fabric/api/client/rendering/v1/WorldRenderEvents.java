// Stand-in for Fabric API (fabric-rendering-v1: WorldRenderEvents), written from the mod's callers.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_239;

public final class WorldRenderEvents {
    private WorldRenderEvents() {
    }

    public static final Event<Start> START = EventFactory.createArrayBacked(Start.class, listeners -> context -> {
        for (Start listener : listeners) listener.onStart(context);
    });

    public static final Event<BeforeEntities> BEFORE_ENTITIES = EventFactory.createArrayBacked(BeforeEntities.class, listeners -> context -> {
        for (BeforeEntities listener : listeners) listener.beforeEntities(context);
    });

    public static final Event<AfterEntities> AFTER_ENTITIES = EventFactory.createArrayBacked(AfterEntities.class, listeners -> context -> {
        for (AfterEntities listener : listeners) listener.afterEntities(context);
    });

    /** The outline is drawn only when every listener returns true. */
    public static final Event<BeforeBlockOutline> BEFORE_BLOCK_OUTLINE = EventFactory.createArrayBacked(BeforeBlockOutline.class,
            listeners -> (context, hitResult) -> {
                for (BeforeBlockOutline listener : listeners) {
                    if (!listener.beforeBlockOutline(context, hitResult)) return false;
                }
                return true;
            });

    public static final Event<AfterTranslucent> AFTER_TRANSLUCENT = EventFactory.createArrayBacked(AfterTranslucent.class, listeners -> context -> {
        for (AfterTranslucent listener : listeners) listener.afterTranslucent(context);
    });

    public static final Event<Last> LAST = EventFactory.createArrayBacked(Last.class, listeners -> context -> {
        for (Last listener : listeners) listener.onLast(context);
    });

    @FunctionalInterface
    public interface Start {
        void onStart(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface BeforeEntities {
        void beforeEntities(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface AfterEntities {
        void afterEntities(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface BeforeBlockOutline {
        boolean beforeBlockOutline(WorldRenderContext context, class_239 hitResult);
    }

    @FunctionalInterface
    public interface AfterTranslucent {
        void afterTranslucent(WorldRenderContext context);
    }

    @FunctionalInterface
    public interface Last {
        void onLast(WorldRenderContext context);
    }
}
