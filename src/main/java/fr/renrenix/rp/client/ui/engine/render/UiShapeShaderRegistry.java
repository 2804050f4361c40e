/*
 * Tracks the analytic shape shader through Fabric's core shader registration. register hooks the
 * callback once, and the armed callback registers SHADER_ID with UiShapeVertexFormat.FORMAT,
 * storing the shader when it loads. beginResourceReload clears the shader and re-arms the
 * callback. disableAfterRenderFailure also clears it, so isAvailable turns false. A warning is
 * logged at most once until a later successful load resets FAILURE_LOGGED.
 */
package fr.renrenix.rp.client.ui.engine.render;

import fr.renrenix.rp.client.ui.engine.UiLog;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.rendering.v1.CoreShaderRegistrationCallback;
import net.minecraft.class_2960;
import net.minecraft.class_5944;

/** Owns the analytic UI shape shader lifecycle. */
public final class UiShapeShaderRegistry {
  public static final class_2960 SHADER_ID =
      new class_2960("renrenix_rp", "ui_shape");

  private static final AtomicBoolean REGISTERED = new AtomicBoolean();
  private static final AtomicBoolean REGISTRATION_PENDING = new AtomicBoolean();
  private static final AtomicBoolean FAILURE_LOGGED = new AtomicBoolean();

  private static volatile class_5944 shader;

  private UiShapeShaderRegistry() {}

  public static void register() {
    // Only the first call adds the listener; later calls return at once.
    if (!REGISTERED.compareAndSet(false, true)) {
      return;
    }
    CoreShaderRegistrationCallback.EVENT.register(
        context -> {
          // Only the first callback after startup or after beginResourceReload registers the
          // shader; later ones return without clearing what is stored.
          if (!REGISTRATION_PENDING.compareAndSet(false, true)) {
            return;
          }
          // Cleared before registering so isAvailable stays false until the load callback stores
          // the new shader.
          shader = null;
          try {
            context.register(
                SHADER_ID,
                UiShapeVertexFormat.FORMAT,
                loaded -> {
                  shader = loaded;
                  FAILURE_LOGGED.set(false);
                  UiLog.info("Analytic UI shape shader loaded");
                });
          } catch (IOException exception) {
            reportUnavailable("could not load", exception);
          }
        });
  }

  public static void beginResourceReload() {
    shader = null;
    // Lets the next registration callback register the shader again.
    REGISTRATION_PENDING.set(false);
  }

  public static boolean isRegistered() {
    return REGISTERED.get();
  }

  /** Returns true once the shader has been loaded. */
  public static boolean isAvailable() {
    return shader != null;
  }

  public static Optional<class_5944> shader() {
    return Optional.ofNullable(shader);
  }

  static void disableAfterRenderFailure(RuntimeException exception) {
    shader = null;
    reportUnavailable("failed while drawing", exception);
  }

  /**
   * compareAndSet lets only the first failure log, until a successful load sets the flag back to
   * false.
   */
  private static void reportUnavailable(String reason, Exception exception) {
    if (FAILURE_LOGGED.compareAndSet(false, true)) {
      UiLog.warn(
          "Analytic UI shape shader {}; using compatibility fallback ({})",
          reason,
          exception.toString());
    }
  }
}
