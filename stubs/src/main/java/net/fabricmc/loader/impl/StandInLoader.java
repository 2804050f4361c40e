// Stand-in for the Fabric loader (the FabricLoader instance), written from the mod's callers.
// Only this mod and the platform are present: "renrenix_rp" (read from the fabric.mod.json on the classpath),
// "minecraft", "fabricloader", "java" and "fabric-api" (also answering to "fabric"), at versions that satisfy this mod's
// "depends" as an installed game's would, the shared "renrenix-api" of the stand-ins, and the two companion mods whose
// stand-ins are in stubs/: the voice chat mod ("voicechat", de.maxhenkel.voicechat.standin) and Renrenix Guard
// ("renrenix_guard", fr.renrenix.guard), with the entry points they declare. Every other mod is absent.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class StandInLoader implements FabricLoader {
    public static final StandInLoader INSTANCE = new StandInLoader();
    public static final String MOD_ID = "renrenix_rp";
    /** The folder the game runs in; relative to the working directory unless set by this property. */
    public static final String RUN_DIR_PROPERTY = "renrenix.runDir";
    /** The entry points the Guard's stand-in declares (its fabric.mod.json), by key; the voice chat mod declares none. */
    private static final Map<String, List<String>> GUARD_ENTRYPOINTS =
            Map.of("renrenix_guard:security_sink", List.of("fr.renrenix.guard.RenrenixGuard::onGrant"));

    private volatile EnvType environmentType = EnvType.CLIENT;
    private Map<String, ModContainer> mods;
    /** This mod's fabric.mod.json, empty when none is on the classpath. */
    private JsonObject ownMetadata = new JsonObject();

    private StandInLoader() {
    }

    /** Set by the start example: CLIENT (the default, single player with both sides) or SERVER. */
    public static void setEnvironmentType(EnvType type) {
        INSTANCE.environmentType = type;
    }

    @Override
    public EnvType getEnvironmentType() {
        return environmentType;
    }

    /** True when the JVM runs with -Dfabric.development=true, as the real loader reads it. */
    @Override
    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods().containsKey(id);
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods().get(id));
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return new ArrayList<>(new java.util.LinkedHashSet<>(mods().values()));
    }

    /**
     * The entry points under key: this mod's (each entry of its fabric.mod.json "entrypoints" object, a class name or
     * an object whose "value" is one), then the Guard's. A class name is made with the class's no-argument
     * constructor; "Class::method" (a static method) becomes an instance of the interface type that calls it.
     */
    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        mods();
        List<T> result = new ArrayList<>();
        JsonElement entrypoints = ownMetadata.get("entrypoints");
        JsonElement entries = entrypoints != null && entrypoints.isJsonObject() ? entrypoints.getAsJsonObject().get(key) : null;
        if (entries != null && entries.isJsonArray()) {
            for (JsonElement entry : entries.getAsJsonArray()) {
                String name = entry.isJsonObject() ? string(entry.getAsJsonObject(), "value", null) : entry.getAsString();
                result.add(entrypoint(key, name, type, MOD_ID));
            }
        }
        for (String name : GUARD_ENTRYPOINTS.getOrDefault(key, List.of())) result.add(entrypoint(key, name, type, "renrenix_guard"));
        return result;
    }

    private static <T> T entrypoint(String key, String name, Class<T> type, String provider) {
        try {
            int method = name.indexOf("::");
            Class<?> entryClass = Class.forName(method < 0 ? name : name.substring(0, method), true, classLoader());
            if (method < 0) return type.cast(entryClass.getDeclaredConstructor().newInstance());
            for (java.lang.reflect.Method candidate : entryClass.getMethods()) {
                if (candidate.getName().equals(name.substring(method + 2))) {
                    return java.lang.invoke.MethodHandleProxies.asInterfaceInstance(type,
                            java.lang.invoke.MethodHandles.publicLookup().unreflect(candidate));
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            throw new RuntimeException("Exception while loading entries for entrypoint '" + key + "' provided by '"
                    + provider + "'", failure);
        }
    }

    private static ClassLoader classLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : StandInLoader.class.getClassLoader();
    }

    @Override
    public Path getGameDir() {
        Path dir = Path.of(System.getProperty(RUN_DIR_PROPERTY, "run")).toAbsolutePath().normalize();
        createDirectories(dir);
        return dir;
    }

    @Override
    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        createDirectories(dir);
        return dir;
    }

    private static void createDirectories(Path dir) {
        try {
            Files.createDirectories(dir);
        } catch (IOException failure) {
            throw new java.io.UncheckedIOException("Could not create " + dir, failure);
        }
    }

    private synchronized Map<String, ModContainer> mods() {
        if (mods == null) {
            Map<String, ModContainer> found = new LinkedHashMap<>();
            found.put(MOD_ID, ownContainer());
            found.put("minecraft", new Container("minecraft", "Minecraft", installed("minecraft", "1.20.1"), List.of()));
            found.put("fabricloader", new Container("fabricloader", "Fabric Loader", installed("fabricloader", "0.15.11"), List.of()));
            found.put("java", new Container("java", "Java", System.getProperty("java.specification.version"), List.of()));
            Container api = new Container("fabric-api", "Fabric API", installed("fabric-api", "0.92.2+1.20.1"), List.of());
            found.put("fabric-api", api);
            found.put("fabric", api);
            found.put("renrenix-api", new Container("renrenix-api", "Renrenix API", fr.renrenix.api.RenrenixAPI.version(), List.of()));
            found.put("voicechat", new Container("voicechat", "Simple Voice Chat", "1.0.0", List.of()));
            found.put("renrenix_guard", new Container("renrenix_guard", "Renrenix Guard", "1.0.0", List.of()));
            mods = found;
        }
        return mods;
    }

    /**
     * The version installed of a platform mod that this mod depends on: the lowest one its fabric.mod.json "depends"
     * accepts (the version named by "1.20.1", ">=0.19.3", "^1.2"...), or the given one where it accepts any ("*").
     */
    private String installed(String id, String fallback) {
        JsonElement depends = ownMetadata.get("depends");
        String wanted = depends != null && depends.isJsonObject() ? string(depends.getAsJsonObject(), id, "*") : "*";
        wanted = wanted.replaceFirst("^(>=|=|\\^|~)", "").strip();
        return wanted.isEmpty() || wanted.equals("*") ? fallback : wanted;
    }

    /** This mod's container: id, name and version from its fabric.mod.json, rooted where that file lies. */
    private ModContainer ownContainer() {
        ClassLoader loader = classLoader();
        try {
            Enumeration<URL> urls = loader.getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                JsonObject json;
                try (InputStream in = url.openStream()) {
                    json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                }
                if (!MOD_ID.equals(string(json, "id", null))) continue;
                ownMetadata = json;
                Path origin = originOf(url);
                return new Container(MOD_ID, string(json, "name", MOD_ID), string(json, "version", "0.0.0"),
                        origin == null ? List.of() : List.of(origin));
            }
        } catch (IOException | RuntimeException unreadable) {
            // No readable fabric.mod.json: the mod is still present, without version or root.
        }
        return new Container(MOD_ID, MOD_ID, "0.0.0", List.of());
    }

    private static String string(JsonObject json, String key, String fallback) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    }

    /** The directory or jar that holds the given fabric.mod.json. */
    private static Path originOf(URL url) {
        try {
            URI uri = url.toURI();
            if ("file".equals(uri.getScheme())) return Path.of(uri).getParent();
            if ("jar".equals(uri.getScheme())) {
                String spec = uri.getRawSchemeSpecificPart();
                int bang = spec.indexOf("!/");
                return Path.of(URI.create(bang >= 0 ? spec.substring(0, bang) : spec));
            }
        } catch (Exception unusable) {
            // Left without a root.
        }
        return null;
    }

    static final class Container implements ModContainer, ModMetadata, ModOrigin {
        private final String id;
        private final String name;
        private final Version version;
        private final List<Path> paths;
        private Path root;

        Container(String id, String name, String version, List<Path> paths) {
            this.id = id;
            this.name = name;
            Version parsed;
            try {
                parsed = Version.parse(version);
            } catch (VersionParsingException blank) {
                parsed = new StandInVersion.Plain(version);
            }
            this.version = parsed;
            this.paths = paths;
        }

        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public ModOrigin getOrigin() {
            return this;
        }

        @Override
        public List<Path> getPaths() {
            return Collections.unmodifiableList(paths);
        }

        @Override
        public synchronized Optional<Path> findPath(String file) {
            if (paths.isEmpty()) return Optional.empty();
            if (root == null) {
                Path origin = paths.get(0);
                if (Files.isDirectory(origin)) {
                    root = origin;
                } else {
                    try {
                        FileSystem jar = FileSystems.newFileSystem(origin);
                        root = jar.getPath("/");
                    } catch (IOException unreadable) {
                        return Optional.empty();
                    }
                }
            }
            Path path = root.resolve(file.startsWith("/") ? file.substring(1) : file);
            return Files.exists(path) ? Optional.of(path) : Optional.empty();
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Version getVersion() {
            return version;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
