/*
 * Decides when to reload world rendering by feeding client events into a shared
 * ClientRenderStabilizationSchedule and calling field_1769.method_3279 when its tick returns true.
 * Join, or a new field_1687 instance, schedules the join milestones; resource reloads schedule a
 * settled reload; disconnect resets. Each tick reports whether field_1687 and field_1724 exist and
 * whether method_18506 is null. Join, disconnect and resource reloads also invalidate the texture
 * availability caches of three UI classes.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.client.screen.RenrenixMenuStyle;
import fr.renrenix.rp.client.ui.VersionedGuiArtwork;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_638;

public final class ClientRenderStabilizer {
    private static final class_2960 RESOURCE_RELOAD_ID =
            new class_2960("renrenix_rp", "render_stabilizer");
    private static final ClientRenderStabilizationSchedule SCHEDULE =
            new ClientRenderStabilizationSchedule();

    private static class_638 observedWorld;
    /**
     * Prevents a second set of listeners and a duplicate resource reload listener when register is
     * called again.
     */
    private static boolean registered;

    private ClientRenderStabilizer() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;

        ClientPlayConnectionEvents.JOIN.register((ClientPlayConnectionEvents.Join) (
                handler, sender, client) -> client.execute(() -> onJoin(client)));
        ClientPlayConnectionEvents.DISCONNECT.register(
                (ClientPlayConnectionEvents.Disconnect) (handler, client) -> reset());
        ClientTickEvents.END_CLIENT_TICK.register(ClientRenderStabilizer::tick);
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(
                new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public class_2960 getFabricId() {
                        return RESOURCE_RELOAD_ID;
                    }

                    @Override
                    public void method_14491(class_3300 resourceManager) {
                        // The caches are cleared at once in the reload callback, while the
                        // schedule request is queued through client.execute.
                        invalidateTextureAvailabilityCaches();
                        class_310 client = class_310.method_1551();
                        client.execute(
                                ClientRenderStabilizer::requestResourcesReloaded);
                    }
                });
    }

    public static void requestRecovery() {
        SCHEDULE.requestRecovery();
    }

    public static void requestBiomeRefresh() {
        SCHEDULE.requestBiomeRefresh();
    }

    public static void requestResourcesReloaded() {
        SCHEDULE.requestResourcesReloaded();
    }

    private static void onJoin(class_310 client) {
        invalidateTextureAvailabilityCaches();
        // Recording field_1687 here keeps the next tick from treating it as a world change and
        // scheduling the join milestones a second time.
        observedWorld = client.field_1687;
        SCHEDULE.requestJoinOrWorldChange();
    }

    private static void tick(class_310 client) {
        if (client.field_1687 == null || client.field_1724 == null) {
            // Forgetting the world makes the first tick with a world count as a change, and
            // passing false drops every pending milestone.
            observedWorld = null;
            SCHEDULE.tick(false, client.method_18506() == null);
            return;
        }

        // Reference comparison, so any new field_1687 instance restarts the join milestones.
        if (client.field_1687 != observedWorld) {
            observedWorld = client.field_1687;
            SCHEDULE.requestJoinOrWorldChange();
        }

        if (SCHEDULE.tick(true, client.method_18506() == null)) {
            // Runs only when a due milestone found unhandled changes or convergence was due.
            client.field_1769.method_3279();
        }
    }

    private static void reset() {
        invalidateTextureAvailabilityCaches();
        observedWorld = null;
        SCHEDULE.reset();
    }

    private static void invalidateTextureAvailabilityCaches() {
        RenrenixHudRenderer.invalidateTextureAvailabilityCache();
        RenrenixMenuStyle.invalidateTextureAvailabilityCache();
        VersionedGuiArtwork.invalidateAvailabilityCache();
    }
}
