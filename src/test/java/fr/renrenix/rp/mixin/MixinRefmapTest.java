/*
 * Reads the mixin config from the classpath and checks, for each mixin class listed under mixins,
 * client or server, that each game member it names by a readable (non-intermediary) name has a key
 * in that class's entry of the refmap mappings. Class bytes are read with ASM, skipping code, so
 * only annotations are seen. The visitors share a found list and a one-element remap flag: a
 * @Mixin with remap = false drops the whole class, and an annotation, or an annotation nested in
 * it, with remap = false drops its own strings. Each missing pair is reported in one assertion.
 */
package fr.renrenix.rp.mixin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Every Yarn-named target string of every listed mixin has an intermediary entry in the refmap. */
class MixinRefmapTest {
    private static JsonObject read(String resource) throws Exception {
        // A leading slash resolves the name from the classpath root; a missing resource makes the
        // test error rather than pass.
        try (var reader = new InputStreamReader(MixinRefmapTest.class.getResourceAsStream("/" + resource), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    @Test
    void everyYarnNamedTargetIsMapped() throws Exception {
        JsonObject config = read("renrenix_rp.mixins.json");
        // The refmap's file name comes from the config's refmap key, and only its mappings object
        // is used.
        JsonObject mappings = read(config.get("refmap").getAsString()).getAsJsonObject("mappings");
        List<String> missing = new ArrayList<>();
        for (String side : new String[] {"mixins", "client", "server"}) {
            if (!config.has(side)) continue;
            for (var mixin : config.getAsJsonArray(side)) {
                // The package and the listed name are joined and every dot becomes a slash, so
                // sub-packages in the entry work too: "a.b" plus "c.D" gives "a/b/c/D".
                String internal = (config.get("package").getAsString() + "." + mixin.getAsString()).replace('.', '/');
                // A class without its own entry is checked against an empty object, so each
                // reference it holds is reported.
                JsonObject mapped = mappings.has(internal) ? mappings.getAsJsonObject(internal) : new JsonObject();
                for (String reference : yarnReferences(internal)) {
                    if (!mapped.has(reference)) missing.add(mixin.getAsString() + ": " + reference);
                }
            }
        }
        // Comparing with an empty list makes the failure message print every "Mixin: reference"
        // pair at once.
        assertEquals(List.of(), missing);
    }

    /** The method, target, accessor and invoker strings of a mixin that name game members by Yarn name. */
    private static List<String> yarnReferences(String internalName) throws Exception {
        byte[] bytes;
        // ClassLoader resource names take no leading slash, unlike Class.getResourceAsStream in
        // read.
        try (var in = MixinRefmapTest.class.getClassLoader().getResourceAsStream(internalName + ".class")) {
            bytes = in.readAllBytes();
        }
        List<String> found = new ArrayList<>();
        boolean[] unmapped = {false};
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                // Only @Mixin is read at class level, and its collector has the class flag, so it
                // records only targets strings.
                if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) return null;
                return new Collector(null, found, unmapped);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                        // ClassReader visits class annotations before methods, so a class-level
                        // remap = false is already known here and silences every method
                        // annotation. && binds tighter than ||, so only annotations from the mixin
                        // and mixinextras packages pass.
                        if (unmapped[0] || !annotation.startsWith("Lorg/spongepowered/asm/mixin/")
                                && !annotation.startsWith("Lcom/llamalad7/mixinextras/")) return null;
                        // For @Accessor and @Invoker the method name is passed on so that a target
                        // can be derived when no value is given.
                        boolean accessor = annotation.endsWith("/Accessor;") || annotation.endsWith("/Invoker;");
                        List<String> own = new ArrayList<>();
                        // Strings go to a private list because remap may be visited after them;
                        // they reach found only in visitEnd, once the flag is final.
                        return new Collector(accessor ? name : null, own, null) {
                            @Override
                            public void visitEnd() {
                                // super.visitEnd runs first so that a derived accessor name is
                                // already in own before the copy.
                                super.visitEnd();
                                // remapOff here is the flag of this anonymous collector, and own
                                // also holds strings from nested annotations, so remap = false on
                                // the outer annotation drops those too.
                                if (!remapOff) found.addAll(own);
                            }
                        };
                    }
                };
            }
        }, ClassReader.SKIP_CODE);
        return unmapped[0] ? List.of() : found;
    }

    /** Gathers the Yarn-named strings of one annotation and the annotations nested in it. */
    private static class Collector extends AnnotationVisitor {
        final String accessorMethod;
        final List<String> out;
        final boolean[] classRemapOff;
        boolean remapOff;
        boolean accessorValueSeen;

        Collector(String accessorMethod, List<String> out, boolean[] classRemapOff) {
            super(Opcodes.ASM9);
            this.accessorMethod = accessorMethod;
            this.out = out;
            this.classRemapOff = classRemapOff;
        }

        @Override
        public void visit(String name, Object value) {
            // The remap flag is checked before the string test, since its value is a Boolean.
            if ("remap".equals(name) && Boolean.FALSE.equals(value)) {
                remapOff = true;
                // Only the class-level collector holds the shared flag, so only @Mixin(remap =
                // false) silences the whole class.
                if (classRemapOff != null) classRemapOff[0] = true;
            }
            if (!(value instanceof String text)) return;
            if (classRemapOff != null) {
                // Class names in targets are dotted; net.minecraft.class_ names are already
                // intermediary, so only other net.minecraft names need a mapping.
                if ("targets".equals(name) && text.startsWith("net.minecraft.") && !text.startsWith("net.minecraft.class_")) {
                    out.add(text);
                }
            } else if (accessorMethod != null && "value".equals(name)) {
                // The flag is set even for an intermediary value, so visitEnd derives no name when
                // any value was given.
                accessorValueSeen = true;
                if (!text.startsWith("field_") && !text.startsWith("method_")) out.add(text);
            } else if ("method".equals(name) && isYarnMethod(text)) {
                out.add(text);
            } else if ("target".equals(name) && text.startsWith("Lnet/minecraft/") && !text.startsWith("Lnet/minecraft/class_")) {
                out.add(text);
            }
        }

        @Override
        public AnnotationVisitor visitArray(String name) {
            Collector parent = this;
            return new AnnotationVisitor(Opcodes.ASM9) {
                @Override
                public void visit(String ignored, Object value) {
                    parent.visit(name, value);
                }

                @Override
                public AnnotationVisitor visitAnnotation(String ignored, String descriptor) {
                    // Annotations inside an array, such as several @At entries, go through the
                    // same nested handling as a direct one.
                    return parent.visitAnnotation(name, descriptor);
                }
            };
        }

        @Override
        public AnnotationVisitor visitAnnotation(String name, String descriptor) {
            // A nested annotation buffers its strings so that its own remap = false can drop them
            // before they reach the parent.
            List<String> nested = new ArrayList<>();
            Collector parent = this;
            return new Collector(null, nested, null) {
                @Override
                public void visitEnd() {
                    if (!remapOff) parent.out.addAll(nested);
                }
            };
        }

        @Override
        public void visitEnd() {
            // With no value and remap on, the target is derived from the method name: getMaxHealth
            // gives maxHealth and invokeTick gives tick.
            if (accessorMethod != null && !accessorValueSeen && !remapOff) {
                // The ^ anchor strips only a leading prefix, and the first matching alternative
                // wins.
                String field = accessorMethod.replaceFirst("^(get|is|set|call|invoke)", "");
                out.add(Character.toLowerCase(field.charAt(0)) + field.substring(1));
            }
        }

        private static boolean isYarnMethod(String text) {
            return !text.startsWith("method_") && !text.startsWith("<") && !text.startsWith("lambda$");
        }
    }
}
