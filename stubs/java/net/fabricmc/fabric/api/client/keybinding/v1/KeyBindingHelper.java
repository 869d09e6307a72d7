// Stand-in for Fabric API's KeyBindingHelper: keeps registered key bindings in a list the host can read.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final List<class_304> REGISTERED = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {}

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        if (keyBinding == null) throw new NullPointerException("keyBinding");
        // Duplicates are accepted here; Fabric throws when the same binding or translation key is
        // registered twice.
        REGISTERED.add(keyBinding);
        return keyBinding;
    }

    /** Stand-in: every key binding registered so far, in order. */
    public static List<class_304> registered() { return Collections.unmodifiableList(REGISTERED); }
}
