/*
 * Brings the mod's data folder up to schema version 3 by running ordered migration steps and
 * recording progress in schema.json. migrate loads the schema record through SafeJsonStorage, runs
 * each step whose target is above the stored version, then stamps the current version and a
 * timestamp and saves. Steps must stay in ascending order because each one raises schema.version,
 * which gates the next check. currentVersion only reads the same file and never migrates.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class DataSchemaManager {
    /**
     * Highest version migrate can reach; a new step needs its own ascending version check and a
     * higher value here.
     */
    public static final int CURRENT_VERSION = 3;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private DataSchemaManager() {}

    /**
     * Example: stored v1 runs steps 2 and 3 and returns Result(1, 3, [catalogue_contenu,
     * diagnostics_et_sante], saved).
     */
    public static synchronized Result migrate(MinecraftServer server) {
        Path root = root(server);
        Schema schema = SafeJsonStorage.load(
                schemaPath(server),
                GSON,
                Schema.class,
                Schema::new,
                Schema::normalize,
                "version des données"
        );
        int initialVersion = schema.version;
        List<String> appliedNow = new ArrayList<>();

        // Newer data is left untouched and not rewritten, yet the Result still reports saved as
        // true.
        if (initialVersion > CURRENT_VERSION) {
            RenrenixRpMod.LOGGER.warn(
                    "Données Renrenix en version future v{} (version prise en charge : v{}). Aucune migration descendante ne sera appliquée.",
                    initialVersion,
                    CURRENT_VERSION
            );
            return new Result(initialVersion, initialVersion, List.of(), true);
        }
        // The first IOException stops every later step.
        try {
        if (schema.version < 1) {
            Files.createDirectories(root.resolve("players"));
            Files.createDirectories(root.resolve("backups"));
            apply(schema, 1, "structure_dossiers", appliedNow);
        }
        if (schema.version < 2) {
            Files.createDirectories(root.resolve("content"));
            // Loading the content catalog is part of step 2, so a fresh install builds it here.
            ContentCatalogManager.load(server);
            apply(schema, 2, "catalogue_contenu", appliedNow);
        }
        if (schema.version < 3) {
            Files.createDirectories(root.resolve("diagnostics"));
            apply(schema, 3, "diagnostics_et_sante", appliedNow);
        }
        } catch (IOException exception) {
            RenrenixRpMod.LOGGER.error("Impossible de migrer les données Renrenix.", exception);
            // The returned version may be partly raised in memory, but nothing is saved, so the
            // next call starts again from the stored version.
            return new Result(initialVersion, schema.version, List.copyOf(appliedNow), false);
        }

        // Also reached when no step ran, so every successful call rewrites the file with a fresh
        // updatedAt.
        schema.version = CURRENT_VERSION;
        schema.updatedAt = Instant.now().toString();
        boolean saved = SafeJsonStorage.save(
                schemaPath(server),
                GSON,
                schema,
                "version des données"
        );
        if (!appliedNow.isEmpty()) {
            RenrenixRpMod.LOGGER.info(
                    "Données Renrenix migrées de v{} vers v{} : {}",
                    initialVersion,
                    schema.version,
                    String.join(", ", appliedNow)
            );
        }
        return new Result(initialVersion, schema.version, List.copyOf(appliedNow), saved);
    }

    public static int currentVersion(MinecraftServer server) {
        return SafeJsonStorage.load(
                schemaPath(server),
                GSON,
                Schema.class,
                Schema::new,
                Schema::normalize,
                "version des données"
        ).version;
    }

    /**
     * Names already recorded are not added twice, but appliedNow always gets the name so the
     * Result lists what this call ran.
     */
    private static void apply(Schema schema, int version, String migration, List<String> appliedNow) {
        schema.version = version;
        if (!schema.appliedMigrations.contains(migration)) {
            schema.appliedMigrations.add(migration);
        }
        appliedNow.add(migration);
    }

    private static Path root(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp");
    }

    private static Path schemaPath(MinecraftServer server) {
        return root(server).resolve("schema.json");
    }

    private static final class Schema {
        int version;
        String updatedAt = "";
        List<String> appliedMigrations = new ArrayList<>();

        /**
         * Repairs null fields left by missing or broken JSON and clamps a negative version to 0 so
         * every step runs.
         */
        void normalize() {
            if (updatedAt == null) updatedAt = "";
            if (appliedMigrations == null) appliedMigrations = new ArrayList<>();
            version = Math.max(0, version);
        }
    }

    public record Result(int fromVersion, int toVersion, List<String> appliedMigrations, boolean saved) {}
}
