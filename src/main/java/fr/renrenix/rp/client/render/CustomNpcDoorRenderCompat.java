/*
 * Replaces the rendering of customnpcs:npcscripteddoor doors with an animated swing, and falls
 * back to the supplied native render otherwise. render checks the block entity, world and door
 * state, then feeds the open flag to a shared motion tracker. While the openness lies between
 * states, it draws the captured mesh's fixed pass and then its moving pass rotated about the
 * hinge. Meshes, including failed captures, are cached per model pair in a bounded access-order
 * map. Both caches belong to one tracked world and are wiped when that world changes or
 * disappears, and on resource reload.
 */
package fr.renrenix.rp.client.render;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1087;
import net.minecraft.class_1921;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2750;
import net.minecraft.class_2756;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4696;
import net.minecraft.class_638;
import net.minecraft.class_776;
import net.minecraft.class_7833;
import net.minecraft.class_7923;

public final class CustomNpcDoorRenderCompat {
  private static final class_2960 SCRIPTED_DOOR =
      new class_2960("customnpcs", "npcscripteddoor");

  private static final int MAX_MODELS = 128;

  private static final CustomNpcDoorMotionTracker
      MOTIONS =
          new CustomNpcDoorMotionTracker();

  /**
   * Access-ordered, so the first key is the least recently used. An empty Optional records a
   * failed mesh capture, so that capture isn't attempted again until clear.
   */
  private static final LinkedHashMap<
      ModelKey,
      Optional<OpenableMesh>
  > MODELS =
      new LinkedHashMap<>(16, .75F, true);

  /**
   * Weak, so holding it doesn't keep an old client world reachable. Identity with the current
   * world decides whether the caches still apply.
   */
  private static WeakReference<class_638>
      trackedWorld =
          new WeakReference<>(null);

  static {
    ClientTickEvents.END_CLIENT_TICK.register(
        client -> {
          // With no world loaded, leftover motions or meshes are dropped. The emptiness check
          // keeps clear from running every tick.
          if (
              client.field_1687 == null
              && (!MODELS.isEmpty()
              || MOTIONS.size() != 0)
          ) {
            clear();
          }
        }
    );

    // Both chunk load and unload forget tracked motions in that chunk, so a door there starts
    // fresh the next time it is observed.
    ClientChunkEvents.CHUNK_LOAD.register(
        (world, chunk) -> forgetChunk(
            world,
            chunk.method_12004().field_9181,
            chunk.method_12004().field_9180
        )
    );
    ClientChunkEvents.CHUNK_UNLOAD.register(
        (world, chunk) -> forgetChunk(
            world,
            chunk.method_12004().field_9181,
            chunk.method_12004().field_9180
        )
    );

    ResourceManagerHelper
        .get(class_3264.field_14188)
        .registerReloadListener(
            new SimpleSynchronousResourceReloadListener() {
              @Override
              public class_2960 getFabricId() {
                return new class_2960(
                    "renrenix_rp",
                    "custom_npc_door_animation"
                );
              }

              @Override
              public void method_14491(
                  class_3300 manager
              ) {
                clear();
              }
            }
        );
  }

  private CustomNpcDoorRenderCompat() {
  }

  public static void render(
      Object candidate,
      class_2680 modelState,
      class_4587 matrices,
      class_4597 consumers,
      int light,
      int overlay,
      Consumer<class_2680> nativeRender
  ) {
    // Renders natively when any check fails: not a block entity, not in the current client world,
    // method_11015 true, not a full door state, or the block at the entity's position isn't
    // registered as customnpcs:npcscripteddoor.
    if (
        !(candidate instanceof class_2586 tile)
        || !(tile.method_10997()
        instanceof class_638 world)
        || world
        != class_310.method_1551().field_1687
        || tile.method_11015()
        || !isDoorState(modelState)
        || !SCRIPTED_DOOR.equals(
            class_7923.field_41175.method_10221(
                world.method_8320(
                    tile.method_11016()
                ).method_26204()
            )
        )
    ) {
      nativeRender.accept(modelState);
      return;
    }

    // Clears both caches first if this world differs from the tracked one.
    trackWorld(world);

    class_2338 position = tile.method_11016();

    // When the half value is field_12609, the key moves down via method_10074, so both halves of a
    // door can share one motion entry.
    class_2338 lower =
        modelState.method_11654(
            class_2323.field_10946
        ) == class_2756.field_12609
            ? position.method_10074()
            : position;

    // The open flag and half are fixed before the motion shape is built. Otherwise every toggle
    // would change the shape and observe would snap instead of animating, and the two halves would
    // keep resetting each other.
    class_2680 canonical =
        modelState.method_11657(
                class_2323.field_10945,
                false
            )
            .method_11657(
                class_2323.field_10946,
                class_2756.field_12607
            );

    Object modelIdentity =
        class_310.method_1551()
            .method_1541()
            .method_3349(canonical);

    float openness =
        MOTIONS.observe(
            lower.method_10063(),
            new MotionShape(
                canonical,
                modelIdentity
            ),
            modelState.method_11654(
                class_2323.field_10945
            ),
            System.nanoTime()
        );

    // Openness within 0.000001 of the target state means the motion has settled, so the native
    // model is drawn.
    if (Math.abs(
        openness
            - (modelState.method_11654(
            class_2323.field_10945
        )
            ? 1F
            : 0F)
    ) < 0.000001F) {
      nativeRender.accept(modelState);
      return;
    }

    OpenableAnimationMath.Transform hinge =
        hinge(modelState);

    OpenableMesh mesh =
        mesh(
            world,
            position,
            modelState,
            hinge
        );

    // No mesh could be captured for this state, so the door keeps its native look.
    if (mesh == null) {
      nativeRender.accept(modelState);
      return;
    }

    class_1921 nativeLayer =
        class_4696.method_23683(
            modelState,
            false
        );

    // Route every layer request to the door's own block layer.
    class_4597 nativeConsumers =
        layer -> consumers.getBuffer(
            nativeLayer
        );

    // The boolean picks which pass of the captured mesh is drawn. Only the true pass below gets
    // the hinge transform.
    mesh.renderAsEntity(
        false,
        modelState,
        matrices,
        nativeConsumers,
        light,
        overlay
    );

    matrices.method_22903();

    try {
      // The correction offset is scaled by openness: none when closed, all of it when fully open,
      // and half at 0.5.
      matrices.method_22904(
          mesh.correction.field_1352 * openness,
          mesh.correction.field_1351 * openness,
          mesh.correction.field_1350 * openness
      );
      // Translating to the pivot, rotating and translating back rotates about the hinge pivot
      // rather than the origin. The angle scales with openness, so 0.5 applies half of
      // angleDegrees.
      matrices.method_22904(
          hinge.pivotX(),
          hinge.pivotY(),
          hinge.pivotZ()
      );
      matrices.method_22907(
          class_7833.field_40716.rotationDegrees(
              hinge.angleDegrees()
                  * openness
          )
      );
      matrices.method_22904(
          -hinge.pivotX(),
          -hinge.pivotY(),
          -hinge.pivotZ()
      );

      mesh.renderAsEntity(
          true,
          modelState,
          matrices,
          nativeConsumers,
          light,
          overlay
      );
    } finally {
      // Paired with method_22903 above, and runs even if the moving pass throws, so the hinge
      // transforms don't outlast this call.
      matrices.method_22909();
    }
  }

  /**
   * Reports whether a mesh can be captured for this door state, using the same cache as render.
   * The call may clear the caches when the world differs from the tracked one.
   */
  public static boolean canAnimateModel(
      class_638 world,
      class_2338 position,
      class_2680 modelState
  ) {
    if (
        world == null
        || position == null
        || !isDoorState(modelState)
    ) {
      return false;
    }

    trackWorld(world);

    return mesh(
        world,
        position,
        modelState,
        hinge(modelState)
    ) != null;
  }

  private static OpenableMesh mesh(
      class_638 world,
      class_2338 position,
      class_2680 state,
      OpenableAnimationMath.Transform hinge
  ) {
    class_776 renderer =
        class_310.method_1551()
            .method_1541();

    // Both variants differ only in the open flag, so the closed and open models describe the same
    // door.
    class_2680 closed =
        state.method_11657(
            class_2323.field_10945,
            false
        );

    class_2680 open =
        state.method_11657(
            class_2323.field_10945,
            true
        );

    class_1087 closedModel =
        renderer.method_3349(closed);

    class_1087 openModel =
        renderer.method_3349(open);

    if (
        closedModel == null
        || openModel == null
    ) {
      return null;
    }

    // Keyed by the closed state plus both models, so the state's open flag never splits the cache.
    ModelKey key =
        new ModelKey(
            closed,
            closedModel,
            openModel
        );

    Optional<OpenableMesh> cached =
        MODELS.get(key);

    // get returns null only for an absent key, since stored values are Optionals; a failed capture
    // is stored as an empty one.
    if (cached == null) {
      cached =
          Optional.ofNullable(
              OpenableMesh.captureNativeDoor(
                  state,
                  closedModel,
                  openModel,
                  hinge
              )
          );

      MODELS.put(key, cached);

      // Evicts from the front, the least recently used end, until at most 128 entries remain.
      while (MODELS.size() > MAX_MODELS) {
        MODELS.remove(
            MODELS.keySet()
                .iterator()
                .next()
        );
      }
    }

    return cached.orElse(null);
  }

  private static boolean isDoorState(
      class_2680 state
  ) {
    // A state qualifies only if its block is a class_2323 and it has all four properties, so the
    // property reads in render and hinge find them.
    return state != null
        && state.method_26204()
        instanceof class_2323
        && state.method_28498(
            class_2323.field_10945
        )
        && state.method_28498(
            class_2323.field_10938
        )
        && state.method_28498(
            class_2323.field_10941
        )
        && state.method_28498(
            class_2323.field_10946
        );
  }

  private static OpenableAnimationMath.Transform
  hinge(class_2680 state) {
    // The facing maps to OpenableAnimationMath.Cardinal by constant name, and a name with no
    // matching constant makes valueOf throw IllegalArgumentException. The hinge value field_12586
    // maps to RIGHT, and anything else to LEFT.
    return OpenableAnimationMath.door(
        OpenableAnimationMath.Cardinal.valueOf(
            state.method_11654(
                    class_2323.field_10938
                )
                .name()
        ),
        state.method_11654(
            class_2323.field_10941
        )
            == class_2750.field_12586
            ? OpenableAnimationMath.Hinge.RIGHT
            : OpenableAnimationMath.Hinge.LEFT,
        1
    );
  }

  private static void trackWorld(
      class_638 world
  ) {
    // Compared by identity. A different world clears both caches before it is tracked, so
    // positions and models from the previous world are never reused.
    if (trackedWorld.get() != world) {
      clear();

      trackedWorld =
          new WeakReference<>(world);
    }
  }

  private static void forgetChunk(
      class_638 world,
      int x,
      int z
  ) {
    if (trackedWorld.get() != world) {
      return;
    }

    // Unpacks each key and compares its block coordinates, shifted right by 4, with the chunk
    // coordinates. The arithmetic shift floors, so block x -1 falls in chunk -1 and block x 17 in
    // chunk 1.
    MOTIONS.forgetIf(key -> {
      class_2338 position =
          class_2338.method_10092(key);

      return position.method_10263() >> 4 == x
          && position.method_10260() >> 4 == z;
    });
  }

  /**
   * Resetting the tracked world as well means the next door seen re-tracks its world without a
   * second clear.
   */
  private static void clear() {
    MOTIONS.clear();
    MODELS.clear();

    trackedWorld =
        new WeakReference<>(null);
  }

  /**
   * Identifies a door for motion purposes: a change in either component resets the animation in
   * observe.
   */
  private record MotionShape(
      class_2680 state,
      Object model
  ) {
  }

  private record ModelKey(
      class_2680 state,
      class_1087 closed,
      class_1087 open
  ) {
  }
}
