// Stand-in for the game (Yarn: client.option.GameOptions), written from the mod's callers.
// The key bindings of the game that the start reaches; load reads the key_ lines of options.txt in the game folder
// (the other options keep their defaults).
package net.minecraft;

public class class_315 {
    private final java.io.File field_1897; // optionsFile
    public boolean field_1842; // hudHidden
    public java.util.List<String> field_1887 = new java.util.ArrayList<>(); // resourcePacks
    public java.util.List<String> field_1846 = new java.util.ArrayList<>(); // incompatibleResourcePacks
    public final class_304 field_1903 = new class_304("key.jump", 32, "key.categories.movement"); // jumpKey
    public final class_304 field_1867 = new class_304("key.sprint", 341, "key.categories.movement"); // sprintKey
    public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.field_1672, 0, "key.categories.gameplay"); // attackKey
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, 1, "key.categories.gameplay"); // useKey
    public final class_304 field_1822 = new class_304("key.inventory", 69, "key.categories.inventory"); // inventoryKey
    public final class_304 field_1890 = new class_304("key.chat", 84, "key.categories.multiplayer"); // chatKey
    public final class_304 field_1907 = new class_304("key.playerlist", 258, "key.categories.multiplayer"); // playerListKey
    public final class_304 field_1845 = new class_304("key.command", 47, "key.categories.multiplayer"); // commandKey
    private final class_7172<Integer> fov = new class_7172<>("options.fov", 70);
    private final class_7172<Double> distortionEffectScale = new class_7172<>("options.screenEffectScale", 1.0D);
    private final class_7172<Double> fovEffectScale = new class_7172<>("options.fovEffectScale", 1.0D);
    private final class_7172<class_4066> particles = new class_7172<>("options.particles", class_4066.field_18197);
    private final class_7172<Boolean> operatorItemsTab = new class_7172<>("options.operatorItemsTab", false);
    private final class_7172<Double> damageTiltStrength = new class_7172<>("options.damageTiltStrength", 1.0D);
    private class_5498 perspective = class_5498.field_26664;

    public class_315(class_310 client, java.io.File optionsDir) {
        this.field_1897 = new java.io.File(optionsDir, "options.txt");
    }

    /** Binds each key binding named by a key_ line (key_TRANSLATION_KEY:KEY) of options.txt, when the file exists. */
    public void method_1636() { // load
        if (!field_1897.isFile()) return;
        try {
            for (String line : java.nio.file.Files.readAllLines(field_1897.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (!line.startsWith("key_") || colon < 0) continue;
                class_304 binding = class_304.byTranslationKey(line.substring(4, colon));
                if (binding != null) binding.method_1422(class_3675.method_15981(line.substring(colon + 1).strip()));
            }
        } catch (java.io.IOException failure) {
            System.out.println("[options] Failed to load options: " + failure);
        }
    }

    public void method_1640() {} // write

    public class_5498 method_31044() { return perspective; } // getPerspective

    public void method_31043(class_5498 perspective) { this.perspective = perspective; } // setPerspective

    public class_7172<Integer> method_41808() { return fov; } // getFov

    public class_7172<Double> method_42453() { return distortionEffectScale; } // getDistortionEffectScale

    public class_7172<Double> method_42454() { return fovEffectScale; } // getFovEffectScale

    public class_7172<class_4066> method_42475() { return particles; } // getParticles

    public class_7172<Boolean> method_47395() { return operatorItemsTab; } // getOperatorItemsTab

    public class_7172<Double> method_48974() { return damageTiltStrength; } // getDamageTiltStrength

    public void method_49598(class_3283 resourcePackManager) {} // refreshResourcePacks
}
