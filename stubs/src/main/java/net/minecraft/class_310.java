// Stand-in for the game (Yarn: client.MinecraftClient), written from the mod's callers.
// One client per process (method_1551), holding the screen, player, world, options, text renderer and the
// plain managers; tasks given to execute() run at once on the caller's thread.
package net.minecraft;

public class class_310 extends class_1255 implements java.util.concurrent.Executor {
    public static final boolean field_1703 = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac"); // IS_SYSTEM_MAC
    private static class_310 field_1700; // instance

    public class_638 field_1687; // world
    public final class_315 field_1690; // options
    public class_1297 field_1692; // targetedEntity
    public final java.io.File field_1697 = new java.io.File(System.getProperty("renrenix.runDir", "run")); // runDirectory (the launcher's game folder)
    public final class_329 field_1705 = new class_329(this); // inGameHud
    public final class_702 field_1713 = new class_702(); // particleManager
    public class_1297 field_1719; // cameraEntity
    public class_746 field_1724; // player
    public class_437 field_1755; // currentScreen
    public class_636 field_1761; // interactionManager
    public class_239 field_1765; // crosshairTarget
    public final class_761 field_1769 = new class_761(); // worldRenderer
    public final class_327 field_1772; // textRenderer
    public final class_757 field_1773 = new class_757(); // gameRenderer
    public final class_309 field_1774 = new class_309(); // keyboard
    private final class_1041 window = new class_1041();
    private final class_1060 textureManager = new class_1060();
    private final class_1144 soundManager = new class_1144();
    private final class_374 toastManager = new class_374();
    private final class_377 fontStorage;
    private final class_3300 resourceManager = new ClasspathResourceManager();
    private final class_1076 languageManager = new class_1076();
    private final class_898 entityRenderDispatcher = new class_898();
    private final class_776 blockRenderManager = new class_776();
    private final class_1092 bakedModelManager = new class_1092();
    private final class_324 blockColors = new class_324();
    private final class_333 narratorManager = new class_333();
    private final class_320 session = new class_320("Player", new java.util.UUID(0L, 0L));
    private final class_276 framebuffer = new class_6367(1708, 960, true, false);
    private final class_7594 field_39770 = new class_7594(this); // messageHandler
    private class_634 networkHandler;
    private class_642 currentServerEntry;
    private class_4071 overlay;
    private boolean paused;
    private int field_1752; // itemUseCooldown
    private volatile boolean running = true;

    /** The options are made here; the host loads options.txt (method_1636) after the client entry points, where the game makes them. */
    public class_310() {
        field_1700 = this;
        this.field_1690 = new class_315(this, field_1697);
        this.fontStorage = new class_377(textureManager, new class_2960("minecraft", "default"));
        this.field_1772 = new class_327(id -> fontStorage, false);
        languageManager.method_14491(resourceManager); // the first resource load
    }

    public static class_310 method_1551() { // getInstance
        if (field_1700 == null) new class_310();
        return field_1700;
    }

    @Override
    public void execute(Runnable task) {
        task.run();
    }

    @Override
    public boolean method_18854() { return true; } // isOnThread

    public void method_1507(class_437 screen) { // setScreen
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) {
            class_304.method_1437();
            screen.method_25423(this, window.method_4486(), window.method_4502());
            screen.method_49589();
        }
    }

    public class_1041 method_22683() { return window; } // getWindow

    public class_3300 method_1478() { return resourceManager; } // getResourceManager

    public java.nio.file.Path method_1479() { return field_1697.toPath().resolve("resourcepacks"); } // getResourcePackDir

    public class_3283 method_1520() { return null; } // getResourcePackManager

    public class_1144 method_1483() { return soundManager; } // getSoundManager

    public class_1060 method_1531() { return textureManager; } // getTextureManager

    public class_374 method_1566() { return toastManager; } // getToastManager

    public class_1076 method_1526() { return languageManager; } // getLanguageManager

    public class_898 method_1561() { return entityRenderDispatcher; } // getEntityRenderDispatcher

    public class_776 method_1541() { return blockRenderManager; } // getBlockRenderManager

    public class_1092 method_1554() { return bakedModelManager; } // getBakedModelManager

    public class_324 method_1505() { return blockColors; } // getBlockColors

    public class_333 method_44713() { return narratorManager; } // getNarratorManager

    public class_320 method_1548() { return session; } // getSession

    public class_276 method_1522() { return framebuffer; } // getFramebuffer

    public java.util.function.Function<class_2960, class_1058> method_1549(class_2960 atlasId) { return id -> null; } // getSpriteAtlas

    public class_634 method_1562() { return networkHandler; } // getNetworkHandler

    /** Stand-in only: sets the play network handler once the player joins. */
    public void setNetworkHandler(class_634 networkHandler) { this.networkHandler = networkHandler; }

    public class_642 method_1558() { return currentServerEntry; } // getCurrentServerEntry

    /**
     * Stand-in only: the resource load that the game begins as its client is made and ends before the client runs (here
     * after the client entry points): the game renderer's programs, and the baked model manager's part, prepared on the
     * game's worker threads. As in the game with no resource pack to drop, a load that fails at the start is fatal: its
     * error is thrown.
     */
    public void loadResources() {
        field_1773.method_34538(resourceManager);
        try {
            bakedModelManager.reload(resourceManager, java.util.concurrent.ForkJoinPool.commonPool()).join();
        } catch (java.util.concurrent.CompletionException failure) {
            throw failure.getCause() instanceof RuntimeException cause ? cause : failure;
        }
    }

    public class_1297 method_1560() { return field_1719 != null ? field_1719 : (class_1297) (Object) field_1724; } // getCameraEntity

    public class_4071 method_18506() { return overlay; } // getOverlay

    public boolean method_1493() { return paused; } // isPaused

    public float method_1488() { return 1.0F; } // getTickDelta

    public boolean method_1496() { return false; } // isIntegratedServerRunning

    public class_1132 method_1576() { return null; } // getServer

    public class_3695 method_16011() { return null; } // getProfiler

    public void method_1592() { running = false; } // scheduleStop

    public boolean method_22108() { return running; } // isRunning

    public class_7594 method_44714() { return field_39770; } // getMessageHandler

    /** One client tick between Fabric's START_CLIENT_TICK and END_CLIENT_TICK: the keys, when no screen is open. */
    public void method_1574() { // tick
        if (field_1755 == null) method_1508();
    }

    /** The game menu (with its buttons), when no screen is open. */
    public void method_20539(boolean pause) { // openPauseMenu
        if (field_1755 == null) method_1507(new class_433(!pause));
    }

    public void method_29041(String text) { method_1507(new class_408(text)); } // openChatScreen

    /**
     * The key presses of one tick: the inventory key opens the inventory, the chat key the chat (the command key with
     * "/"); each press of the use key uses the item, and holding it uses the item again once the use cooldown (4 ticks)
     * is over.
     */
    private void method_1508() { // handleInputEvents
        if (field_1752 > 0) field_1752--;
        if (field_1724 == null) return;
        while (field_1690.field_1822.method_1436()) method_1507(new class_490(field_1724));
        while (field_1690.field_1890.method_1436()) method_29041("");
        if (field_1755 == null && field_1690.field_1845.method_1436()) method_29041("/");
        while (field_1690.field_1904.method_1436()) method_1583();
        if (field_1690.field_1904.method_1434() && field_1752 == 0 && !field_1724.method_6115()) method_1583();
    }

    /** Uses the main hand's item, then the off hand's, until one use is accepted. */
    private void method_1583() { // doItemUse
        if (field_1761 == null || field_1724 == null) return;
        field_1752 = 4;
        for (class_1268 hand : class_1268.values()) {
            if (field_1724.method_5998(hand).method_7960()) continue;
            class_1269 result = field_1761.method_2919(field_1724, hand);
            if (result.method_23665()) {
                if (result.method_23666()) field_1724.method_6104(hand);
                return;
            }
        }
    }

    /** Whether the entity is drawn with an outline: when it glows. */
    public boolean method_27022(class_1297 entity) { return entity.method_5851(); } // hasOutline

    /** The window's size changed: the open screen is laid out again for it. */
    public void method_15993() { // onResolutionChanged
        if (field_1755 != null) field_1755.method_25410(this, window.method_4486(), window.method_4502());
    }

    public void method_18096(class_437 screen) { // disconnect
        field_1687 = null;
        field_1724 = null;
        networkHandler = null;
        method_1507(screen);
    }

    /** Reads assets/<namespace>/<path> from the classpath (the mod's own resources). */
    static final class ClasspathResourceManager extends class_3300 {
        private final ClassLoader loader = class_310.class.getClassLoader();

        @Override
        public java.util.Optional<class_3298> method_14486(class_2960 id) { // getResource
            java.net.URL url = loader.getResource("assets/" + id.method_12836() + "/" + id.method_12832());
            return url == null ? java.util.Optional.empty() : java.util.Optional.of(new class_3298("classpath", url::openStream));
        }

        @Override
        public java.util.Set<String> method_14487() { // getAllNamespaces
            java.util.Set<String> namespaces = new java.util.TreeSet<>();
            try {
                for (java.net.URL root : java.util.Collections.list(loader.getResources("assets"))) {
                    if ("file".equals(root.getProtocol())) {
                        java.io.File[] dirs = new java.io.File(root.toURI()).listFiles(java.io.File::isDirectory);
                        if (dirs != null) for (java.io.File dir : dirs) namespaces.add(dir.getName());
                    } else if (root.openConnection() instanceof java.net.JarURLConnection jar) {
                        for (java.util.jar.JarEntry entry : java.util.Collections.list(jar.getJarFile().entries())) {
                            String[] parts = entry.getName().split("/");
                            if (parts.length > 2 && parts[0].equals("assets")) namespaces.add(parts[1]);
                        }
                    }
                }
            } catch (java.io.IOException | java.net.URISyntaxException e) {
                throw new IllegalStateException("Could not list the asset namespaces", e);
            }
            return namespaces;
        }
    }
}
