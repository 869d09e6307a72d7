// Stand-in for Fabric API's ScreenEvents (AFTER_INIT); fired by the stand-in class_310.method_1507 (setScreen).
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_437;

public final class ScreenEvents {
    private ScreenEvents() {}

    public static final Event<AfterInit> AFTER_INIT = Event.create(listeners -> (client, screen, scaledWidth, scaledHeight) -> {
        for (AfterInit l : listeners) l.afterInit(client, screen, scaledWidth, scaledHeight);
    });

    @FunctionalInterface
    public interface AfterInit { void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight); }
}
