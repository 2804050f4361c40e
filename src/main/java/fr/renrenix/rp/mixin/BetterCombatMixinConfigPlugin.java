/*
 * Decides at mixin load which compatibility mixins in this package apply. onLoad reads the
 * installed mods once through FabricLoader and caches the results in boolean fields.
 * shouldApplyMixin then checks each mixin's class name against those fields, testing special cases
 * first and a general rule last. Version checks are exact string matches, so any other release of
 * a mod disables its mixins.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.compat.CustomNpcDoorCompatibility;
import fr.renrenix.rp.compat.ExternalDoorAnimationCompatibility;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Enables the compatibility mixins only when the matching mods are installed
 * at their supported versions, and disables this pack's openable animations
 * when an external mod owns door animations.
 */
public final class BetterCombatMixinConfigPlugin implements IMixinConfigPlugin {
    /**
     * Compared with equals in isSupportedVersion, so "1.9.0" alone or a later build does not
     * match.
     */
    static final String SUPPORTED_VERSION = "1.9.0+1.20.1";

    /**
     * These are simple class names without a package; isBetterCombatMixin strips the package
     * before the lookup.
     */
    private static final Set<String> BETTER_COMBAT_MIXINS = Set.of(
            "BetterCombatFallbackMixin",
            "BetterCombatOffhandContextMixin",
            "BetterCombatServerAttackPipelineMixin",
            "BetterCombatStackRangeMixin",
            "BetterCombatTargetFinderRangeMixin");
    /**
     * These apply only while no external mod owns door animations. IndigoOpenableAnimationMixin
     * also needs Indigo, because its own branch in shouldApplyMixin returns before the general
     * rule is reached.
     */
    private static final Set<String> OPENABLE_ANIMATION_MIXINS = Set.of(
            "BlockRenderManagerOpenableAnimationMixin",
            "IndigoOpenableAnimationMixin",
            "OpenableChunkHandoffMixin",
            "ClientWorldOpenableAnimationMixin");
    /**
     * Checked before the general rule; these need the exact Sodium version and no external door
     * animations.
     */
    private static final Set<String> SODIUM_OPENABLE_MIXINS = Set.of(
            "SodiumOpenableMeshingMixin",
            "SodiumOpenableBlockMixin",
            "SodiumOpenableUploadMixin",
            "SodiumOpenableSectionMixin",
            "SodiumOpenableOutputMixin");

    /**
     * Cached by onLoad, which the mixin system calls before shouldApplyMixin; each flag is true
     * only when the presence or exact version checked there holds.
     */
    private boolean supportedBetterCombat;
    private boolean externalDoorAnimations;
    private boolean indigoPresent;
    private boolean supportedPolytone;
    private boolean supportedSodium;
    private boolean supportedIndium;
    private boolean supportedEmf;
    private boolean immersiveMelodiesPresent;
    private boolean supportedCustomNpcDoors;

    @Override
    public void onLoad(String mixinPackage) {
        supportedBetterCombat = FabricLoader.getInstance()
                .getModContainer("bettercombat")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .filter(BetterCombatMixinConfigPlugin::isSupportedVersion)
                .isPresent();
        externalDoorAnimations =
                ExternalDoorAnimationCompatibility.ownsDoorAnimations();
        supportedCustomNpcDoors =
                CustomNpcDoorCompatibility.isSupportedInstalledClient();
        indigoPresent = FabricLoader.getInstance()
                .isModLoaded("fabric-renderer-indigo");
        immersiveMelodiesPresent = FabricLoader.getInstance()
                .isModLoaded("immersive_melodies");
        supportedEmf = FabricLoader.getInstance()
                .getModContainer("entity_model_features")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .filter("3.2.4"::equals)
                .isPresent();
        supportedSodium = FabricLoader.getInstance()
                .getModContainer("sodium")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .filter("0.5.13+mc1.20.1"::equals)
                .isPresent();
        // Indium support requires Sodium support first, so a matching Indium with any other Sodium
        // build yields false.
        supportedIndium = supportedSodium
                && FabricLoader.getInstance()
                        .getModContainer("indium")
                        .map(c -> c.getMetadata().getVersion().getFriendlyString())
                        .filter("1.0.36+mc1.20.1"::equals)
                        .isPresent();
        // Polytone counts only when the conquest mod is also loaded and Polytone's version is
        // exactly 1.20-3.5.26.
        supportedPolytone = FabricLoader.getInstance().isModLoaded("conquest")
                && FabricLoader.getInstance().getModContainer("polytone")
                        .map(container -> container.getMetadata().getVersion().getFriendlyString())
                        .filter("1.20-3.5.26"::equals)
                        .isPresent();
    }

    @Override
    public String getRefMapperConfig() {
        // null makes the mixin system use the default refmap.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        if (mixinClassName != null) {
            // lastIndexOf returns -1 for a name without a dot, so adding 1 takes the whole string.
            String simpleName = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
            if ("CustomNpcDoorAnimationMixin".equals(simpleName)) {
                // Example: a supported client with an external door-animation mod gives true &&
                // false, so the mixin is skipped.
                return supportedCustomNpcDoors && !externalDoorAnimations;
            }
            if (simpleName.equals("ImmersiveMelodiesEntityEquiperMixin")
                    || simpleName.equals("ImmersiveMelodiesInstrumentMixin")
                    || simpleName.equals("ImmersiveMelodiesClientMixin")) {
                return immersiveMelodiesPresent;
            }
            if ("EmfNpcFiniteAnimationMixin".equals(simpleName)) {
                return supportedEmf;
            }
            if (SODIUM_OPENABLE_MIXINS.contains(simpleName)) {
                return supportedSodium && !externalDoorAnimations;
            }
            if ("IndiumOpenableBlockMixin".equals(simpleName)) {
                return supportedIndium && !externalDoorAnimations;
            }
        }
        // Matched by suffix with a leading dot, so only a qualified name reaches this branch. A
        // bare simple name falls through to the general rule instead.
        if (mixinClassName != null
                && mixinClassName.endsWith(".IndigoOpenableAnimationMixin")) {
            return indigoPresent && !externalDoorAnimations;
        }
        if (mixinClassName != null
                && mixinClassName.endsWith(".Polytone45DegreeVariantMixin")) {
            return supportedPolytone;
        }
        if (isBetterCombatMixin(mixinClassName)) {
            return supportedBetterCombat;
        }
        // Any other mixin applies, including a null name, unless it is an openable-animation mixin
        // while an external mod owns door animations.
        return !externalDoorAnimations || !isOpenableAnimationMixin(mixinClassName);
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // null means no extra mixin classes are added beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName,
            IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName,
            IMixinInfo mixinInfo) {
    }

    /**
     * A null version yields false because equals is called on the constant.
     */
    public static boolean isSupportedVersion(String version) {
        return SUPPORTED_VERSION.equals(version);
    }

    private static boolean isBetterCombatMixin(String className) {
        if (className == null) {
            return false;
        }

        int separator = className.lastIndexOf('.');
        String simpleName = separator < 0 ? className : className.substring(separator + 1);
        return BETTER_COMBAT_MIXINS.contains(simpleName);
    }

    private static boolean isOpenableAnimationMixin(String className) {
        if (className == null) {
            return false;
        }
        int separator = className.lastIndexOf('.');
        String simpleName = separator < 0 ? className : className.substring(separator + 1);
        return OPENABLE_ANIMATION_MIXINS.contains(simpleName);
    }
}
