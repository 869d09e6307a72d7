// Stand-in for Minecraft's KeyBinding (net.minecraft.class_304): presses are queued by the host (press()) and consumed by wasPressed.
package net.minecraft;

public class class_304 {
    private final String translationKey;
    private final class_3675.class_307 type;
    private final int code;
    private final String category;
    private int queuedPresses;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.type = type;
        this.code = code;
        this.category = category;
    }

    /** wasPressed(): consumes one queued press */
    public synchronized boolean method_1436() {
        if (queuedPresses == 0) {
            return false;
        }
        queuedPresses--;
        return true;
    }

    /** stand-in: queues one press */
    public synchronized void press() {
        queuedPresses++;
    }

    /** stand-in: the GLFW key code it was made with */
    public int boundKey() {
        return code;
    }

    /** stand-in: its translation key */
    public String translationKey() {
        return translationKey;
    }
}
