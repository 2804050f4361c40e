// Stands in for the Fabric loader's start of Mixin and its class loading (the part of its launcher that applies the
// mods' mixins to the game classes as they load), written from sponge-mixin's and MixinExtras' public interfaces.
// Usage, as the first line of the example's main (the second call, from the copy of main run inside, returns false):
//     if (MixinLauncher.launch(EnvType.CLIENT, SinglePlayerExample.class.getName(), args)) return;
// It starts Mixin (with MixinExtras) on the mod's mixin configs for that side, goes to the DEFAULT phase, applies every
// mixin at once to its targets, prints a one-line summary of the mixins that could not be applied (the stand-in game
// is not the real game; -Drenrenix.mixinDetails=true prints the reason of each), then runs main(args) of the main class
// loaded through the mixin class loader, with that loader as the thread's context class loader.
package fr.renrenix.rp.example.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.fabricmc.api.EnvType;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.service.MixinService;

public final class MixinLauncher {
    private static final String MOD_ID = "renrenix_rp";

    /** The class loader of the launched game; null until launch. */
    static MixinClassLoader loader;

    private MixinLauncher() {
    }

    /**
     * Runs mainClassName's main(args) with the mod's mixins applied, and returns true once it has returned; returns
     * false at once when called again from inside (the caller then goes on with its own work).
     */
    public static boolean launch(EnvType env, String mainClassName, String[] args) throws Exception {
        if (loader != null) return false;
        ClassLoader parent = MixinLauncher.class.getClassLoader();
        loader = new MixinClassLoader(parent);
        Thread.currentThread().setContextClassLoader(loader);
        // The stand-in game lacks some of the game's injection points: their mixins are noted and skipped, not fatal
        // (the service serves each injector's require as an expect, which countInjections checks).
        System.setProperty("mixin.ignoreRequired", "true");
        System.setProperty("mixin.debug.countInjections", "true");
        MixinBootstrap.init();
        ExampleMixinService service = (ExampleMixinService) MixinService.getService();
        loader.transformer = service.createTransformer(); // MixinExtras registers its extensions into it
        MixinExtrasBootstrap.init();
        // The loader knows the side before the configs are read: the config plugin asks FabricLoader.
        loader.loadClass("net.fabricmc.loader.impl.StandInLoader").getMethod("setEnvironmentType", EnvType.class)
                .invoke(null, env);
        List<String> configNames = configNames(parent);
        Map<String, Integer> defaultRequire = new HashMap<>();
        for (String name : configNames) {
            JsonObject json = read(parent.getResource(name));
            JsonObject injectors = json.getAsJsonObject("injectors");
            defaultRequire.put(json.get("package").getAsString() + ".",
                    injectors != null && injectors.has("defaultRequire") ? injectors.get("defaultRequire").getAsInt() : 0);
            Mixins.addConfiguration(name);
        }
        service.defaultRequire = defaultRequire;
        // Mixin takes the queued configs away when it selects them: kept here for the summary.
        List<Config> configs = new ArrayList<>(Mixins.getConfigs());
        for (Config config : configs) {
            config.getConfig().decorate(FabricUtil.KEY_MOD_ID, MOD_ID);
            config.getConfig().decorate(FabricUtil.KEY_COMPATIBILITY, FabricUtil.COMPATIBILITY_LATEST);
        }
        Mixins.registerErrorHandlerClass(MixinFailures.class.getName());
        MixinEnvironment.Side side = env == EnvType.CLIENT ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER;
        MixinEnvironment.getCurrentEnvironment().setSide(side);
        MixinEnvironment.getDefaultEnvironment().setSide(side);
        service.gotoPhase(MixinEnvironment.Phase.DEFAULT);

        // The first class through the transformer makes Mixin select the configs (the plugin's onLoad runs here).
        Class<?> mainClass = loader.loadClass(mainClassName);
        applyAll(configs);
        printSummary(configNames, env, parent);

        try {
            mainClass.getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException failure) {
            throw failure.getCause() instanceof Exception cause ? cause : failure;
        }
        return true;
    }

    /** The mixin configs that fabric.mod.json of this mod names. */
    private static List<String> configNames(ClassLoader parent) throws IOException {
        List<String> names = new ArrayList<>();
        for (URL url : java.util.Collections.list(parent.getResources("fabric.mod.json"))) {
            JsonObject json = read(url);
            if (!MOD_ID.equals(json.get("id").getAsString()) || !json.has("mixins")) continue;
            for (JsonElement config : json.getAsJsonArray("mixins")) {
                names.add(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
            }
        }
        return names;
    }

    private static JsonObject read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Loads (without initialising) every target class of the selected mixins, which applies them. */
    private static void applyAll(List<Config> configs) {
        for (Config config : configs) {
            for (String target : config.getConfig().getTargets()) {
                try {
                    Class.forName(target.replace('/', '.'), false, loader);
                } catch (ClassNotFoundException | LinkageError absent) {
                    MixinFailures.record(target, "target class not loadable: " + absent);
                }
            }
        }
    }

    /** One line: how many of the configs' mixins for this side applied, failed, or were left out by the plugin. */
    private static void printSummary(List<String> configNames, EnvType env, ClassLoader parent) throws IOException {
        Set<String> listed = new LinkedHashSet<>();
        for (String name : configNames) {
            JsonObject json = read(parent.getResource(name));
            for (String key : env == EnvType.CLIENT ? List.of("mixins", "client") : List.of("mixins", "server")) {
                if (!json.has(key)) continue;
                for (JsonElement mixin : json.getAsJsonArray(key)) listed.add(json.get("package").getAsString() + "." + mixin.getAsString());
            }
        }
        // Mixin notes a mixin in its own class info once it has been applied to a target.
        Set<String> applied = new LinkedHashSet<>();
        for (String name : listed) if (!Mixins.getMixinsForClass(name).isEmpty()) applied.add(name);
        Set<String> failed = MixinFailures.failedMixins();
        applied.removeAll(failed);
        int skipped = (int) listed.stream().filter(name -> !applied.contains(name) && !failed.contains(name)).count();
        System.out.println("[mixin] " + String.join(", ", configNames) + " (" + env + "): " + applied.size() + " applied, "
                + failed.size() + " could not be applied" + (failed.isEmpty() ? "" : " " + simpleNames(failed)) + ", "
                + skipped + " left out by the config plugin or without target"
                + (failed.isEmpty() || Boolean.getBoolean("renrenix.mixinDetails") ? "" : " (-Drenrenix.mixinDetails=true for the reasons)"));
        if (Boolean.getBoolean("renrenix.mixinDetails")) MixinFailures.printReasons();
    }

    private static List<String> simpleNames(Set<String> classNames) {
        return classNames.stream().map(name -> name.substring(name.lastIndexOf('.') + 1)).toList();
    }
}
