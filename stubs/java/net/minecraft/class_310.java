// Stand-in for Minecraft's MinecraftClient (net.minecraft.class_310): one per class loader; the current screen, the player,
// a task queue and the current server entry. No game, no window.
package net.minecraft;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public class class_310 extends class_1255 {
    private static final class_310 INSTANCE = new class_310();

    /** currentScreen */
    public class_437 field_1755;
    /** player (null until the host sets it) */
    public class_746 field_1724;
    /** textRenderer */
    public final class_327 field_1772 = new class_327();
    /** stand-in: the window's scaled size, given to screens on init */
    public int scaledWidth = 480;
    public int scaledHeight = 270;
    /** stand-in: the server the client is connected to (null = none) */
    public class_642 currentServerEntry;

    private class_310() {
    }

    /** getInstance() */
    public static class_310 method_1551() {
        return INSTANCE;
    }

    /** setScreen(Screen): removes the old screen, inits the new one, then fires Fabric's ScreenEvents.AFTER_INIT */
    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        if (old != null) {
            old.method_25432();
        }
        field_1755 = screen;
        if (screen != null) {
            int width = scaledWidth;
            int height = scaledHeight;
            screen.method_25423(this, width, height);
            ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, width, height);
        }
    }

    /** getCurrentServerEntry() */
    public class_642 method_1558() {
        return currentServerEntry;
    }
}
