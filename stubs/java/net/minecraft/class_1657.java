// Stand-in for Minecraft's PlayerEntity (net.minecraft.class_1657): the messages the player is shown are recorded.
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public abstract class class_1657 extends class_1297 {
    /** stand-in: every message this player got, in order (overlay ones too) */
    public final List<class_2561> receivedMessages = new CopyOnWriteArrayList<>();
    /** stand-in: called for each message as it arrives (may be null) */
    public volatile Consumer<class_2561> messageListener;

    protected class_1657(UUID uuid, String name) {
        super(uuid, name);
    }

    /** sendMessage(Text message, boolean overlay) */
    public void method_7353(class_2561 message, boolean overlay) {
        receivedMessages.add(message);
        Consumer<class_2561> listener = messageListener;
        if (listener != null) {
            listener.accept(message);
        }
    }

    /** sendMessage(Text) */
    public void method_43496(class_2561 message) {
        method_7353(message, false);
    }
}
