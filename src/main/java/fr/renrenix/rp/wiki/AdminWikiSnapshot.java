package fr.renrenix.rp.wiki;

import java.util.List;

import net.minecraft.class_2540;

/**
 * Catalogue des commandes transmis sur le réseau, borné en nombre d'entrées, de syntaxes et d'octets.
 */
public record AdminWikiSnapshot(List<Entry> entries) {
    public static final int MAX_ENTRIES = 256;
    public static final int MAX_USAGES = 8_192;
    public static final int MAX_BYTES = 786_432;
    private static final int VERSION = 1;

    public AdminWikiSnapshot {
        entries = List.copyOf(entries);
        if ((entries.size() > MAX_ENTRIES)
                || (entries.stream().mapToInt(item -> item.usages().size()).sum() > MAX_USAGES)) {
            throw new IllegalArgumentException("Catalogue de commandes trop volumineux");
        }
    }

    public record Entry(
        String root,
        String title,
        String category,
        String summary,
        List<String> aliases,
        List<Usage> usages
    ) {
        public Entry {
            root = text(root, 80);
            title = text(title, 120);
            category = text(category, 80);
            summary = text(summary, 800);
            aliases = List.copyOf(aliases);
            usages = List.copyOf(usages);
            if ((aliases.size() > 64) || (usages.size() > MAX_USAGES)) {
                throw new IllegalArgumentException("Entrée trop volumineuse");
            }
            aliases.forEach(alias -> text(alias, 80));
        }
    }

    public record Usage(
        String syntax,
        String description,
        List<Parameter> parameters,
        String example
    ) {
        public Usage {
            syntax = text(syntax, 768);
            description = text(description, 800);
            parameters = List.copyOf(parameters);
            example = text(example, 768);
            if (parameters.size() > 32) {
                throw new IllegalArgumentException("Trop de paramètres");
            }
        }
    }

    public record Parameter(String name, String description) {
        public Parameter {
            name = text(name, 80);
            description = text(description, 320);
        }
    }

    public void write(class_2540 out) {
        // La taille est mesurée en octets réellement écrits dans le tampon.
        int start = out.writerIndex();
        try {
            out.method_10804(VERSION);
            out.method_10804(entries.size());
            for (var entry : entries) {
                out.method_10788(entry.root(), 80);
                out.method_10788(entry.title(), 120);
                out.method_10788(entry.category(), 80);
                out.method_10788(entry.summary(), 800);
                out.method_10804(entry.aliases().size());
                for (String alias : entry.aliases()) {
                    out.method_10788(alias, 80);
                }
                out.method_10804(entry.usages().size());
                for (var usage : entry.usages()) {
                    out.method_10788(usage.syntax(), 768);
                    out.method_10788(usage.description(), 800);
                    out.method_10788(usage.example(), 768);
                    out.method_10804(usage.parameters().size());
                    for (var parameter : usage.parameters()) {
                        out.method_10788(parameter.name(), 80);
                        out.method_10788(parameter.description(), 320);
                    }
                    // Vérification avant d'ajouter la syntaxe suivante : l'encodeur ne produit
                    // jamais un paquet qu'il serait lui-même incapable de relire.
                    if (out.writerIndex() - start > MAX_BYTES) {
                        throw new IllegalArgumentException("Catalogue réseau trop volumineux");
                    }
                }
                if (out.writerIndex() - start > MAX_BYTES) {
                    throw new IllegalArgumentException("Catalogue réseau trop volumineux");
                }
            }
        } catch (RuntimeException failure) {
            out.writerIndex(start);
            throw failure;
        }
    }

    public static AdminWikiSnapshot read(class_2540 in) {
        if (in.readableBytes() > MAX_BYTES) {
            throw new IllegalArgumentException("Catalogue réseau trop volumineux");
        }
        if (in.method_10816() != VERSION) {
            throw new IllegalArgumentException("Version de catalogue inconnue");
        }
        int entryCount = count(in, MAX_ENTRIES);
        int usageCount = 0;
        var entries = new java.util.ArrayList<Entry>(entryCount);
        for (int i = 0; i < entryCount; i++) {
            String root = in.method_10800(80);
            String title = in.method_10800(120);
            String category = in.method_10800(80);
            String summary = in.method_10800(800);
            int aliasCount = count(in, 64);
            var aliases = new java.util.ArrayList<String>(aliasCount);
            for (int a = 0; a < aliasCount; a++) aliases.add(in.method_10800(80));
            int usageTotal = count(in, MAX_USAGES);
            usageCount += usageTotal;
            if (usageCount > MAX_USAGES) {
                throw new IllegalArgumentException("Trop de syntaxes");
            }
            var usages = new java.util.ArrayList<Usage>(usageTotal);
            for (int u = 0; u < usageTotal; u++) {
                String syntax = in.method_10800(768);
                String description = in.method_10800(800);
                String example = in.method_10800(768);
                int parameterCount = count(in, 32);
                var parameters = new java.util.ArrayList<Parameter>(parameterCount);
                for (int a = 0; a < parameterCount; a++) {
                    parameters.add(new Parameter(in.method_10800(80), in.method_10800(320)));
                }
                usages.add(new Usage(syntax, description, parameters, example));
            }
            entries.add(new Entry(root, title, category, summary, aliases, usages));
        }
        if (in.isReadable()) throw new IllegalArgumentException("Données après le catalogue");
        return new AdminWikiSnapshot(entries);
    }

    private static int count(class_2540 in, int maximum) {
        int value = in.method_10816();
        if (value < 0 || value > maximum) {
            throw new IllegalArgumentException("Nombre d'éléments invalide");
        }
        return value;
    }

    private static String text(String value, int maximum) {
        if ((value == null) || (value.length() > maximum) || (value.indexOf('\u0000') >= 0)) {
            throw new IllegalArgumentException("Texte de catalogue invalide");
        }
        return value;
    }
}
