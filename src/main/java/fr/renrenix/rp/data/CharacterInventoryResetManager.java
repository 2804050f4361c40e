package fr.renrenix.rp.data;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.mixin.PlayerManagerInvoker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Empties the four item stores of a character being reset (inventory with equipment, ender chest,
 * coin pouch and archer quiver), for an online player in memory then on disk, for an offline one in
 * its player data file.
 */
public final class CharacterInventoryResetManager {
    /** Player data keys of the four stores; the pouch key matches PlayerEntityCoinPouchMixin. */
    static final List<String> ITEM_KEYS = List.of(
            "Inventory", "EnderItems", "RenrenixCoinPouch", ArcherQuiverStorage.PLAYER_NBT_KEY);

    private CharacterInventoryResetManager() {
    }

    /**
     * False, changing nothing, while the player holds a stack on the cursor: that stack would
     * escape the reset. Otherwise closes any container screen, so nothing moves during the reset.
     */
    public static boolean prepareOpenScreen(class_3222 player) {
        if (player == null || !player.field_7512.method_34255().method_7960()) return false;
        if (player.field_7512 != player.field_7498) {
            player.method_7346();
        }
        return true;
    }

    /**
     * Online: clears in memory, resyncs and writes the player data. Offline: removes the four
     * keys from the player data file; a player with no file has nothing to clear. False when the
     * write fails.
     */
    public static boolean clearAndPersist(MinecraftServer server, UUID playerId) {
        class_3222 online = server.method_3760().method_14602(playerId);
        if (online != null) {
            online.method_31548().method_5448();
            online.method_7274().method_5448();
            ((CoinPouchHolder) online).renrenixRp$getCoinPouch().method_5448();
            ((ArcherQuiverHolder) online).renrenixRp$getArcherQuiver().method_5448();
            LimitedInventoryManager.sync(online);
            MoneyManager.sync(online);
            ((PlayerManagerInvoker) server.method_3760()).renrenixRp$savePlayerData(online);
            return true;
        }
        Path file = server.method_27050(class_5218.field_24182).resolve(playerId + ".dat");
        if (!Files.isRegularFile(file)) return true;
        try {
            class_2487 playerData = class_2507.method_30613(file.toFile());
            boolean changed = false;
            for (String key : ITEM_KEYS) {
                if (playerData.method_10545(key)) {
                    playerData.method_10551(key);
                    changed = true;
                }
            }
            if (!changed) return true;
            Path temporary = file.resolveSibling(playerId + ".dat.tmp");
            class_2507.method_30614(playerData, temporary.toFile());
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException | RuntimeException exception) {
            RenrenixRpMod.LOGGER.error("Inventaires hors ligne de {} non réinitialisés.", playerId, exception);
            return false;
        }
    }
}
