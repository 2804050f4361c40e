/*
 * Registers the mod's key bindings and a client tick handler that turns their presses into
 * actions: the emote key toggles the emote wheel, and the skill keys pass command strings such as
 * "competences utiliser 1" to run. Bindings live in static fields that stay null until register
 * runs, so the name getters and matchesEmoteKey treat null as unbound. warnings reports unbound
 * keys and keys shared by several bindings.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.client.screen.EmoteWheelScreen;
import fr.renrenix.rp.network.EmoteClientNetworking;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

public final class RenrenixKeybinds {
    private static final String SKILLS_CATEGORY = "key.categories.renrenix_rp.skills";
    private static final String ROLEPLAY_CATEGORY = "key.categories.renrenix_rp.roleplay";

    private static class_304 openSkills, openEmotes;
    private static class_304 dodge, skill1, skill2, skill3, skill4, ultimate;

    private RenrenixKeybinds() {}

    /**
     * Also sets up emote networking; the tick listener added here reads the fields assigned below,
     * so they are set before it can run.
     */
    public static void register() {
        EmoteClientNetworking.register();

        // Competence menu on K, emote wheel on G; the other skill keys start unbound.
        openSkills = register("key.renrenix_rp.open_skills", 75, SKILLS_CATEGORY);
        openEmotes = register("key.renrenix_rp.open_emotes", 71, ROLEPLAY_CATEGORY);
        dodge = register("key.renrenix_rp.skill_dodge", -1, SKILLS_CATEGORY);
        skill1 = register("key.renrenix_rp.skill_1", -1, SKILLS_CATEGORY);
        skill2 = register("key.renrenix_rp.skill_2", -1, SKILLS_CATEGORY);
        skill3 = register("key.renrenix_rp.skill_3", -1, SKILLS_CATEGORY);
        skill4 = register("key.renrenix_rp.skill_4", -1, SKILLS_CATEGORY);
        ultimate = register("key.renrenix_rp.skill_ultimate", -1, SKILLS_CATEGORY);

        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) client -> {
            // Emote state ticks before any key handling, on every tick.
            EmoteClientState.tick(client);
            while (openSkills.method_1436()) run(client, "competences");
            // Like every key loop here, this repeats while method_1436 returns true, handling each
            // press it reports this tick.
            while (openEmotes.method_1436()) {
                // The emote key closes an open wheel, and opens one only when no screen is shown
                // and EmoteClientState.canOpen allows it; otherwise the press is dropped.
                if (client.field_1755 instanceof EmoteWheelScreen) {
                    client.method_1507(null);
                } else if (client.field_1755 == null && EmoteClientState.canOpen(client)) {
                    client.method_1507(new EmoteWheelScreen());
                }
            }
            while (dodge.method_1436()) run(client, "competences esquive");
            while (skill1.method_1436()) run(client, "competences utiliser 1");
            while (skill2.method_1436()) run(client, "competences utiliser 2");
            while (skill3.method_1436()) run(client, "competences utiliser 3");
            while (skill4.method_1436()) run(client, "competences utiliser 4");
            while (ultimate.method_1436()) run(client, "competences ultime");
        });
    }

    /**
     * Wraps creation and registration; defaultKey is a key code, with -1 used for the unbound
     * bindings.
     */
    private static class_304 register(String translationKey, int defaultKey, String category) {
        return KeyBindingHelper.registerKeyBinding(new class_304(
                translationKey,
                class_3675.class_307.field_1668,
                defaultKey,
                category));
    }

    private static void run(class_310 client, String command) {
        // Without both field_1724 and its field_3944 the command is dropped silently.
        if (client.field_1724 != null && client.field_1724.field_3944 != null) {
            client.field_1724.field_3944.method_45730(command);
        }
    }

    /**
     * Slots 1 to 4 map to skill1..skill4; any other slot, such as 0 or 5, returns the unbound
     * label.
     */
    public static String activeSkillKeyName(int slot) {
        return switch (slot) {
            case 1 -> displayName(skill1);
            case 2 -> displayName(skill2);
            case 3 -> displayName(skill3);
            case 4 -> displayName(skill4);
            default -> unboundName();
        };
    }

    public static String openSkillsKeyName() { return displayName(openSkills); }
    public static String openEmotesKeyName() { return displayName(openEmotes); }

    public static boolean matchesEmoteKey(int keyCode, int scanCode) {
        // False before register has set openEmotes.
        return openEmotes != null && openEmotes.method_1417(keyCode, scanCode);
    }

    public static String dodgeKeyName() { return displayName(dodge); }
    public static String ultimateKeyName() { return displayName(ultimate); }

    /** Lists unbound bindings and keys shared by several bindings. */
    public static List<String> warnings() {
        // This fixed order sets the order of the unbound warnings.
        List<BindingInfo> bindings = List.of(
                new BindingInfo("key.renrenix_rp.open_skills", openSkills),
                new BindingInfo("key.renrenix_rp.open_emotes", openEmotes),
                new BindingInfo("key.renrenix_rp.skill_dodge", dodge),
                new BindingInfo("key.renrenix_rp.skill_1", skill1),
                new BindingInfo("key.renrenix_rp.skill_2", skill2),
                new BindingInfo("key.renrenix_rp.skill_3", skill3),
                new BindingInfo("key.renrenix_rp.skill_4", skill4),
                new BindingInfo("key.renrenix_rp.skill_ultimate", ultimate));
        List<String> warnings = new ArrayList<>();
        // Bindings are grouped by their displayed key text; LinkedHashMap keeps conflicts in the
        // order their key first appeared.
        Map<String, List<String>> byKey = new LinkedHashMap<>();
        for (BindingInfo info : bindings) {
            String label = class_2561.method_43471(info.translationKey()).getString();
            // A null or unbound binding only adds an unbound warning and never joins a conflict
            // group.
            if (info.binding() == null || info.binding().method_1415()) {
                warnings.add(label + " : touche non assignée.");
            } else {
                String key = info.binding().method_16007().getString();
                byKey.computeIfAbsent(key, ignored -> new ArrayList<>()).add(label);
            }
        }
        for (Map.Entry<String, List<String>> entry : byKey.entrySet()) {
            // E.g. dodge and skill1 both on R give "Conflit sur R : " followed by their two
            // labels, listed after all unbound warnings.
            if (entry.getValue().size() > 1) {
                warnings.add("Conflit sur " + entry.getKey() + " : "
                        + String.join(", ", entry.getValue()) + ".");
            }
        }
        // The returned list is unmodifiable.
        return List.copyOf(warnings);
    }

    private static String displayName(class_304 binding) {
        // Null, meaning register has not run, and unbound bindings both show the translated
        // unbound text.
        if (binding == null || binding.method_1415()) return unboundName();
        return binding.method_16007().getString();
    }

    private static String unboundName() {
        return class_2561.method_43471("screen.renrenix_rp.skills.key_unbound").getString();
    }

    private record BindingInfo(String translationKey, class_304 binding) {}
}
